package com.talnolio.jrebel.ide.common;

/** The IDE that hosts the client. */
public enum IDEType {
  ECLIPSE,
  INTELLIJ,
  NETBEANS,
  JDEVELOPER,
  STANDALONE
}
