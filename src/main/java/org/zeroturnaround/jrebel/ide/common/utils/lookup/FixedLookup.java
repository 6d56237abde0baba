/*
 * Keeps a fixed set of objects and answers type queries by scanning them in order. lookup returns
 * the first object whose runtime class is assignable to the requested type, and lookupAll returns
 * every match.
 */
package org.zeroturnaround.jrebel.ide.common.utils.lookup;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.utils.Assertions;

public class FixedLookup implements Lookup {

	private final Object[] array;

	/**
	 * @param arr Must not be null and must not contain null items
	 */
	FixedLookup(@NotNull Object... arr) {
		Assertions.assertNotNull("Must not contain null", arr);
		// This is a shallow copy, so later changes to the caller's array don't affect lookups, but
		// the items themselves are shared.
		this.array = arr.clone();
	}

	@Override
	@Nullable
	public <T> T lookup(@NotNull Class<T> klazz) {
		T result = null;
		for (Object obj : array) {
			if (klazz.isAssignableFrom(obj.getClass())) {
				result = klazz.cast(obj);
				break;
			}
		}
		return result;
	}

	@Override
	@Nullable
	public <T> Collection<T> lookupAll(@NotNull Class<T> klazz) {
		// This method never returns null: when nothing matches, the result is an empty list, and
		// matches keep the array's order.
		Collection<T> result = new ArrayList<T>();
		for (Object obj : array) {
			if (klazz.isAssignableFrom(obj.getClass())) {
				result.add(klazz.cast(obj));
			}
		}
		return result;
	}
}
