/*
 * Collection size that treats null as empty.
 */
package com.lge.lib.util;

import java.util.Collection;

public final class ListUtil {
	private ListUtil() {
	}

	public static int size(Collection<?> list) {
		return list != null ? list.size() : 0;
	}
}
