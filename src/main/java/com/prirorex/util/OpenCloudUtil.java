/*
 * Signs request parameters and builds a signed page address. createLinkString sorts the keys and
 * joins the non-blank values as key=value pairs separated by &, leaving out sign and sign_type.
 * buildSign appends the secret to that string and hashes it into hex with the algorithm named by
 * sign_type. validSign rebuilds the signature and compares it with the one given. populateViewUrl
 * reads the app id, secret and base url from PrirorexConfig, adds the parameters to the address
 * URL-encoded, and signs their raw values.
 */
package com.prirorex.util;

import com.prirorex.PrirorexConfig;
import com.prirorex.domain.AccessToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class OpenCloudUtil {

	/**
	 * 构建签名
	 * @param param
	 * @param clientSecret
	 * @return 签名的加密密文
	 */
	public static String buildSign(Map<String, ? extends Object> param,
			String clientSecret) {
		// The cast needs a String value. A missing or unknown sign_type falls through to MD5.
		String signType = (String) param.get("sign_type");
		String sign = null;
		if ("SHA-1".equalsIgnoreCase(signType)) {
			// Example: with {b=2, a=1} and secret s, the hashed text is "a=1&b=2s", with the
			// secret appended directly and no separator.
			sign = DigestUtils.sha1Hex(createLinkString(param) + clientSecret);
		} else if ("SHA-256".equalsIgnoreCase(signType)) {
			sign = DigestUtils
					.sha256Hex(createLinkString(param) + clientSecret);
		} else {
			sign = DigestUtils.md5Hex(createLinkString(param) + clientSecret);
		}
		return sign;
	}

	/**
	 * 拼装待签名字符串
	 * @param params
	 * @return 拼装的待签名字符串
	 */
	public static String createLinkString(Map<String, ? extends Object> params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		// Sorting makes the signed string independent of the map's iteration order. The natural
		// String order is case-sensitive, so uppercase keys sort before lowercase ones.
		Collections.sort(keys);

		StringBuilder builder = new StringBuilder();
		for (int i = 0, size = keys.size(); i < size; i++) {
			String key = keys.get(i);
			Object o = params.get(key);
			// Null and blank values are left out. The trim is used only for this test, so a value
			// is appended untrimmed.
			if (o != null) {
				String value = o.toString();
				// 拼接时，排除sign和sign_type
				if ((value != null) && (!value.trim().equals(""))
						&& (!key.equalsIgnoreCase("sign"))
						&& (!key.equalsIgnoreCase("sign_type"))) {
					builder.append(key).append("=").append(value);
					builder.append("&");
				}
			}
		}
		// 去最后一个字符&
		int length = builder.length();
		if (length > 0) {
			// Drops the trailing &. If no pair was appended, the result is an empty string.
			builder.delete(length - 1, length);
		}

		return builder.toString();
	}

	/**
	 * 验证签名的合法性
	 * 
	 * @param map
	 * @param secret
	 * @param sign
	 */
	public static boolean validSign(Map<String, Object> map, String secret,
			String sign) {
		// The comparison ignores case, so uppercase and lowercase hex digests both match. A null
		// sign gives false.
		return buildSign(map, secret).equalsIgnoreCase(sign);
	}

	/**
	 * 下载文件时的 filename 转换一下
	 * @param name
	 * @return 转换后的字符串
	 */
	public static String translateFileName(String name) {
		if ((name == null) || (name.equals("")))
			return name;
		// The regex removes every "attachment;filename=", double quote and semicolon. For example,
		// attachment;filename="a.txt" becomes a.txt.
		return name.replaceAll("attachment;filename=|\"|;", "");
	}

	/**
	 * 普通网页的url连接拼装
	 * @param accessToken
	 * @param param
	 * @param prefix
	 * @return 到达预览页面的 url
	 */
	public static String populateViewUrl(AccessToken accessToken, Map<String, Object> param,
			String prefix) {
		String appKey = PrirorexConfig.getValue("app.id");
		String appSecret = PrirorexConfig.getValue("app.secret");

		StringBuilder builder = new StringBuilder(
				PrirorexConfig.getValue("url"));
		String token = accessToken.getAccessToken();
		builder.append(prefix).append("?access_token=").append(token);
		long time = System.currentTimeMillis();
		Map<String, String> params = new HashMap<String, String>();
		// Values go into the address URL-encoded but into params unencoded, so the signature
		// covers the raw values.
		for (Map.Entry<String, Object> entry : param.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			// A null value is left out of the address, as buildSign leaves it out of the sign.
			if (value == null) {
				continue;
			}
			try {
				builder.append("&").append(key).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
			params.put(key, value.toString());
		}
		builder.append("&t=").append(time);
		builder.append("&app_key=").append(appKey);
		String signType = PrirorexConfig.getSignType();
		builder.append("&sign_type=").append(signType);
		// Every value added to the address is also put into the signed map, including
		// access_token. sign_type is put there only to choose the algorithm, because
		// createLinkString skips it.
		params.put("t", String.valueOf(time));
		params.put("access_token", token);
		params.put("app_key", appKey);
		params.put("sign_type", signType);
		builder.append("&sign=").append(buildSign(params, appSecret));
		return builder.toString();
	}

}
