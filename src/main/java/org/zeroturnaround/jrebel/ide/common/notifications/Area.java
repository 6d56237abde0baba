/*
 * Areas a notification can be tagged with; toString prints the chosen area.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

public enum Area {

  UNDEFINED, CORE, IDE, REMOTING, LICENSING, JREBEL;
}
