/*
 * Holds one statistics collector for the whole class loader and hands it out, dispatching each
 * added item to the listeners whose type matches.
 */
package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives the one statistics collector of the process.
 */
public class StatisticsCollectorFactory {

  private static final StatisticsCollector INSTANCE = new StatisticsCollector() {

    // The copy-on-write list lets addItem iterate over a snapshot, so listeners may be registered
    // from other threads, or during dispatch, without a ConcurrentModificationException.
    private final List<ItemAddedListener> listeners = new CopyOnWriteArrayList<ItemAddedListener>();

    @Override
    public void addItemAddedListener(ItemAddedListener listener) {
      listeners.add(listener);
    }

    @Override
    public void addItem(String type, String key, String value) {
      for (ItemAddedListener listener : listeners) {
        // Matching is exact and case-sensitive, and type must not be null; a listener whose
        // getType() is null never receives items.
        if (type.equals(listener.getType())) {
          listener.itemAdded(key, value);
        }
      }
    }
  };

  public static StatisticsCollector getInstance() {
    return INSTANCE;
  }
}
