package org.zeroturnaround.jrebel.ide.common.support;

/**
 * Tells long-running support work (zipping, uploading) whether the user has cancelled it.
 */
public interface CancelFlagProvider {

  boolean isCancelled();

}
