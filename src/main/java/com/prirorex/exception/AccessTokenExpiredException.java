package com.prirorex.exception;

/**
 * 登录信息过期异常
 */
public class AccessTokenExpiredException extends RuntimeException {
}
