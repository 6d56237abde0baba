package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The host an activation screen runs in.
 */
public enum IDEContextType {
  STANDALONE, ECLIPSE, MYECLIPSE, RAD, IDEA, NETBEANS, JDEVELOPER
}
