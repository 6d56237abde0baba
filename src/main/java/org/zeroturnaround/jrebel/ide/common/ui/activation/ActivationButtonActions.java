/*
 * Holds the label, enabled flag, visible flag and click listener of the three dialog buttons as
 * plain data, with no Swing components. Code changes defaultAction, closeAction or
 * alternativeAction and then calls fireButtonsChangedEvent, which tells the Listener to copy the
 * state onto the real buttons. Nothing is pushed to the buttons automatically. disposeDialog is an
 * empty hook for the owner to override.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.awt.event.ActionListener;

public class ActivationButtonActions {

	public interface Listener {

		public void onButtonsChanged();
	}

	public class ActivateButtonAction {

		private String name = "";
		private boolean enabled;
		private boolean visible;
		private ActionListener listener;

		/**
		 * Labels the button Close and makes it enabled and visible with the given listener.
		 */
		public void assignOk(ActionListener listener) {
			this.name = "Close";
			this.enabled = true;
			this.visible = true;
			this.listener = listener;
		}

		/**
		 * Called from this class's constructor. In standalone mode the button reads Close,
		 * otherwise it reads Open JRebel Configuration.
		 */
		private void assignClose(boolean isStandalone, ActionListener listener) {
			this.name = isStandalone ? "Close" : "Open JRebel Configuration";
			this.enabled = true;
			this.visible = true;
			this.listener = listener;
		}

		public void assignActivateJRebel(ActionListener listener) {
			this.name = "Activate JRebel";
			this.enabled = true;
			this.visible = true;
			this.listener = listener;
		}

		public void assignExtendMyTrial(ActionListener listener) {
			this.name = "Contact us";
			this.enabled = true;
			this.visible = true;
			this.listener = listener;
		}

		public void assignBuyALicense(ActionListener listener) {
			this.name = "Buy a license";
			this.enabled = true;
			this.visible = true;
			this.listener = listener;
		}

		public void assignEnterALicense(ActionListener listener) {
			this.name = "Enter a license";
			this.enabled = true;
			this.visible = true;
			this.listener = listener;
		}

		public void assignChangeLicense(ActionListener listener) {
			this.name = "Change license";
			this.enabled = true;
			this.visible = true;
			this.listener = listener;
		}

		public void enable() {
			setEnabled(true);
		}

		public void disable() {
			setEnabled(false);
		}

		/**
		 * Enabling or disabling also makes the button visible again, which undoes an earlier hide.
		 */
		public void setEnabled(boolean enabled) {
			this.visible = true;
			this.enabled = enabled;
		}

		public void hide() {
			this.visible = false;
		}

		public String getName() {
			return name;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public boolean isVisible() {
			return visible;
		}

		public ActionListener getListener() {
			return listener;
		}
	}

	public void disposeDialog() {
	};

	public ActivateButtonAction defaultAction = new ActivateButtonAction();
	public ActivateButtonAction closeAction = new ActivateButtonAction();
	public ActivateButtonAction alternativeAction = new ActivateButtonAction();

	private final Listener changedListener;

	/**
	 * The default action starts with an empty name and is disabled and hidden until a tab assigns
	 * it. The alternative action is hidden explicitly, and the close action is ready at once.
	 */
	public ActivationButtonActions(boolean isStandalone, Listener changedListener, ActionListener closeListener) {
		this.changedListener = changedListener;
		closeAction.assignClose(isStandalone, closeListener);
		alternativeAction.hide();
	}

	public void fireButtonsChangedEvent() {
		changedListener.onButtonsChanged();
	}
}
