package com.talnolio.jrebel.ide.common;

/**
 * Text values that the IDE keeps for the plug-in, for the whole IDE or for one module. Setting null
 * removes a value.
 */
public interface IdeStorage {

  String getString(String key);

  void setString(String key, String value);
}
