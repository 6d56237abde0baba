package org.zeroturnaround.jrebel.ide.common.utils.lookup;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds objects by type, e.g. the services a platform hands to a {@link org.zeroturnaround.jrebel.ide.common.fsobserver.FSFolderObserver}.
 */
public interface Lookup {

	/**
	 * @return the first object of the given type, or null when there is none
	 */
	@Nullable
	<T> T lookup(@NotNull Class<T> klazz);

	/**
	 * @return all objects of the given type
	 */
	<T> Collection<T> lookupAll(@NotNull Class<T> klazz);
}
