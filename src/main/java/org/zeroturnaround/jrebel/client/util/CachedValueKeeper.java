package org.zeroturnaround.jrebel.client.util;

import java.util.concurrent.Callable;

/**
 * Keeps the value that a loader gave for a while, and asks it again once the value is older than
 * that. A loader that fails gives the default value.
 */
public class CachedValueKeeper<T> {

  private final long maxAgeMillis;
  private final T defaultValue;
  private final Callable<T> loader;
  private T value;
  private long loadedAt;
  private boolean loaded;

  public CachedValueKeeper(long maxAgeMillis, T defaultValue, Callable<T> loader) {
    this.maxAgeMillis = maxAgeMillis;
    this.defaultValue = defaultValue;
    this.loader = loader;
  }

  public synchronized T get() {
    long now = System.currentTimeMillis();
    if (!loaded || now - loadedAt > maxAgeMillis) {
      try {
        value = loader.call();
      }
      catch (Exception e) {
        value = defaultValue;
      }
      loadedAt = now;
      loaded = true;
    }
    return value;
  }
}
