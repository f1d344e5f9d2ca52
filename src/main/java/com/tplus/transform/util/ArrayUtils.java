package com.tplus.transform.util;

import java.lang.reflect.Array;

public class ArrayUtils {
	/**
	 * Returns a new array of a's component type holding a's items and then b's.
	 */
	public static Object[] add(Object[] a, Object[] b) {
		Object[] result = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
