/*
 * Holds the SDK settings in one static Properties table. The table is filled once, when the class
 * loads, from prirorex.properties on the context class loader, and can be changed later through
 * updateProperties. getSignType falls back to MD5 and isIdleConnectManager falls back to true,
 * while other keys have no default.
 */
package com.prirorex;

import com.prirorex.exception.PrirorexConfigException;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrirorexConfig {
	private static final Logger log = LoggerFactory.getLogger(PrirorexConfig.class);
	public static final String APP_KEY = "app.id";
	public static final String APP_SECRET = "app.secret";
	public static final String URL = "url";
	public static final String TIME_OUT = "time_out";
	public static final String SIGN_TYPE = "sign.type";
	private static final String IDLE_CONNECT_MANAGER = "idle.manager";
	private static Properties props = new Properties();

	static {
		// When the resource is absent, the stream is null and load fails. The catch turns that
		// failure, or any read error, into a warning and leaves the table empty, so each key must
		// then be set through updateProperties.
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("prirorex.properties")) {
			props.load(in);
		} catch (Exception e) {
			log.warn("load prirorex properties fail,must use PrirorexConfig#updateProperties init value.");
		}
	}

	/**
	 * A missing key throws PrirorexConfigException, while getTimeOut returns null instead.
	 */
	public static String getValue(String key) {
		String property = props.getProperty(key);
		if(property == null) {
			throw new PrirorexConfigException();
		}
		return property;
	}

	public static String getTimeOut() {
		return props.getProperty(TIME_OUT);
	}

	public static String getSignType() {
		String signType = props.getProperty(SIGN_TYPE);
		if(signType != null) {
			return signType;
		}
		return "MD5";
	}

	public static boolean isIdleConnectManager() {
		String property = props.getProperty(IDLE_CONNECT_MANAGER);
		if(property == null) {
			return true;
		}
		try {
			// Boolean.valueOf returns true only for "true" in any letter case, so text such as
			// "yes" or "1" yields false instead of reaching the catch.
			return Boolean.valueOf(property);
		}catch (Exception e) {
			return true;
		}
	}

	/**
	 * Adds or replaces one key in the shared static table, so every later read sees the new value
	 * instead of the file's value.
	 */
	public static void updateProperties(String key, String value) {
		if(props == null) {
			props = new Properties();
		}
		props.setProperty(key, value);
	}
}
