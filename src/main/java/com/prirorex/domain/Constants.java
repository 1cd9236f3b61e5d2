/*
 * String codes telling whether an evidence record needs confirmation by the first party.
 */
package com.prirorex.domain;

public class Constants {
	/**
	 * 电子存证需要第一方确认
	 */
	public static final String NEED_CONFIRM = "1";
	/**
	 * 电子存证不需要第一方确认
	 */
	public static final String NOT_NEED_CONFIRM = "0";
}
