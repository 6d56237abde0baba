/*
 * Callbacks a score prompt's code can invoke when shown, cancelled, or scored.
 */
package org.zeroturnaround.jrebel.ide.common.nps;

public interface NPSListener {

  void onShow();

  void onCancel();

  void onSelected(int selectedScore);

}
