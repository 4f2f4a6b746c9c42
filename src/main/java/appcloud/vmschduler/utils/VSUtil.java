/*
 * A null-or-empty test: any other type counts as not empty, including an array, a map or a string
 * of spaces.
 */
package appcloud.vmschduler.utils;

import java.util.Collection;

public class VSUtil {
	/**
	 * True for null, an empty collection and an empty string.
	 */
	public static boolean isEmpty(Object value) {
		return value == null || (value instanceof Collection && ((Collection<?>) value).isEmpty())
				|| (value instanceof String && ((String) value).isEmpty());
	}
}
