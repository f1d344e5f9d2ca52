/*
 * Joins the items of a list into one comma-separated string.
 */
package com.tplus.transform.util;

import java.util.List;

public class ListUtil {
	/**
	 * Returns the items joined with commas.
	 */
	public static String toCSV(List list) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			// The separator goes only between items, so [x, y] gives "x, y" with no trailing
			// comma.
			if (i > 0) {
				buffer.append(", ");
			}
			buffer.append(list.get(i));
		}
		return buffer.toString();
	}
}
