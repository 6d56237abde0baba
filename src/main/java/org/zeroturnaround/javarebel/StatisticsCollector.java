package org.zeroturnaround.javarebel;

/**
 * Takes usage items (a type, a key and a value) and hands each one to the listeners registered for
 * its type.
 */
public interface StatisticsCollector {

  void addItemAddedListener(ItemAddedListener listener);

  /**
   * Passes the item to every listener whose {@link ItemAddedListener#getType()} equals the type.
   */
  void addItem(String type, String key, String value);

  /**
   * Receives the items of one type, e.g. "property", "server", "module", "app-size" or "debugger".
   */
  interface ItemAddedListener {

    void itemAdded(String key, String value);

    String getType();
  }
}
