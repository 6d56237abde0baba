package org.zeroturnaround.jrebel.ide.common.fsobserver;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * API for cfgproviders, that are called {@link FSFolderObserver} to determine paths and extensions of interests.<br>
 * 
 * 
 */
public interface FSController {
	/**
	 * When is true - additional debugging msgs may be issued during remoting<br>
	 * 
	 * 
	 */
	boolean isDebugMode();
	
	/**
	 * True if {@link FSFolderObserver} should ignore the notifications about the given folder.<br>
	 * Performance of that method is important.<br>
	 * 
	 * @param file folder which may be ignored to avoid fs events notifications
	 */
	boolean isFolderIgnorable(@NotNull FSFolderObserver fsobserver, @NotNull File file);

	/**
	 * True if {@link FSFolderObserver} should ignore the notifications about the given file.<br>
	 * Performance of that method is important.<br>
	 * 
	 * @param file file which may be ignored to avoid fs events notifications
	 */
	boolean isFileIgnorable(@NotNull FSFolderObserver fsobserver, @NotNull File file);

	/**
	 * Allows to expose some clients/agents, objects from standalone or jrebel agent.
	 * 
	 * 
	 * @param clazz interface/abstract class
	 * @param <T> type of expected object
	 * @return object of T class from clientadapter.<br>
	 *         If it is impossible to use that form of expose, please override
	 */
	@Nullable
	<T> T lookup(@NotNull Class<T> clazz);
}
