/*
 * Reports whether any given string is null, empty or whitespace only; with no arguments it returns
 * false.
 */
package com.prirorex.util;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {

    /**
     * 任意一个值为空白时返回 true
     */
    public static boolean isBlank(String... values) {
        for (String value : values) {
            if (StringUtils.isBlank(value)) {
                return true;
            }
        }
        return false;
    }
}
