package org.zeroturnaround.jrebel.ide.common;

/**
 * Lets platforms inform the backend about the theme being used.
 */
public abstract class ThemeSupport {

	/**
	 * Defaults to light mode until a platform installs its own instance through setInstance.
	 */
	private static ThemeSupport instance = new ThemeSupport() {
		@Override
		public boolean isLightMode() {
			return true;
		}
	};

	public abstract boolean isLightMode();

	public static ThemeSupport getInstance() {
		return instance;
	}

	public static void setInstance(ThemeSupport custom) {
		instance = custom;
	}

}
