package com.talnolio.jrebel.ide.common;

/** The agent that the client runs applications with. */
public enum CoreType {
  LEGACY,
  JREBEL6
}
