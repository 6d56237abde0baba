/*
 * Immutable message text paired with a display type; AbstractActivationPanel uses the type to
 * choose the icon, the color and the form state.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;

public class ActivationPanelMessage {

	public enum Type {
		ERROR, IN_PROGRESS, SUCCESS;
	}

	private final String text;

	private final Type type;

	public ActivationPanelMessage(String text, Type type) {
		this.text = text;
		this.type = type;
	}

	public ActivationPanelMessage(LicensingStatus licensingStatus) {
		String text;
		Type type;
		// An activation status takes precedence over a general error. A pending or timed-out
		// activation counts as in progress, a confirmed one as success, and any other state as an
		// error. With neither an activation status nor an error, the license is reported as valid.
		if (licensingStatus.hasActivationStatus()) {
			final ActivationStatus activationStatus = licensingStatus.getActivationStatus();
			text = activationStatus.getMessage();
			if (activationStatus.isPending() || activationStatus.isTimeout()) {
				type = Type.IN_PROGRESS;
			}
			else if (activationStatus.isConfirmed()) {
				type = Type.SUCCESS;
			}
			else {
				type = Type.ERROR;
			}
		}
		else if (licensingStatus.hasError()) {
			text = licensingStatus.error;
			type = Type.ERROR;
		}
		else {
			text = "Your license is valid";
			type = Type.SUCCESS;
		}

		this.text = text;
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public Type getType() {
		return type;
	}
}
