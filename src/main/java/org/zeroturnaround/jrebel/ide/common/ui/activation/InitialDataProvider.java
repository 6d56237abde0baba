/*
 * Builds the starting form data for the license panel. It first reinitialises the default JRebel
 * configuration for the given JRebel jar, then takes each setting's configured value or its
 * default. It adds an activation code read from stored preferences.
 */
package org.zeroturnaround.jrebel.ide.common.ui.activation;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel.Mode;

public class InitialDataProvider {

	public static JRebelLicenseActivationPanel.Data getInitialData(File jrebelJarFile) {
		conf().reinit(jrebelJarFile);
		final String activationCode = getActivationCode();
		final File licenseFile = conf().licenseFile().getValueOrDefault();
		final String licenseServerAddress = conf().licenseServerUrl().getValueOrDefault();
		final String email = conf().licenseServerEmail().getValueOrDefault();
		final boolean useIDEProxySettings = conf().passProxySettings().getValueOrDefault();
		final Mode mode;
		// Preference values 0, 1 and 2 map to license file, license server and activation code;
		// any other number also falls back to activation code.
		switch (conf().preferredLicense().getValueOrDefault()) {
			case 0:
				mode = Mode.LICENSE_FILE;
				break;
			case 1:
				mode = Mode.LICENSE_SERVER;
				break;
			case 2:
				mode = Mode.ACTIVATION_CODE;
				break;
			default:
				mode = Mode.ACTIVATION_CODE;
		}
		return new JRebelLicenseActivationPanel.Data(
				mode,
				activationCode,
				licenseFile,
				licenseServerAddress,
				email,
				useIDEProxySettings
		);
	}

	private static String getActivationCode() {
		final byte[] authToken = PreferencesWrapper.getInstance().getPrefs().getBytes("jr_authentication_token");
		// The stored token bytes are shown as Base64 text; when no token is stored the code is an
		// empty string.
		return authToken == null ? "" : Base64.encodeBase64String(authToken);
	}

	private static JRebelConfiguration conf() {
		return JRebelConfiguration.getDefault();
	}

}
