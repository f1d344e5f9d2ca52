package com.tplus.transform.util;

import java.util.regex.Pattern;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String[] split(String s, char separator) {
		return s.split(Pattern.quote(String.valueOf(separator)));
	}

	/**
	 * Returns the part of s before the first separator, or all of s where there is none.
	 */
	public static String leftStr(String s, String separator) {
		int index = s.indexOf(separator);
		return index == -1 ? s : s.substring(0, index);
	}
}
