/*
 * Checks a form field value as an email address by passing it to the shared Apache Commons
 * EmailValidator instance.
 */
package org.zeroturnaround.jrebel.ide.common.ui;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * Uses Apache Commons Validator
 */
public class EmailFormFieldVerifier extends TextFormFieldVerifier {

	@Override
	public boolean isValid(String s) {
		final EmailValidator validator = EmailValidator.getInstance();
		return validator.isValid(s);
	}
}
