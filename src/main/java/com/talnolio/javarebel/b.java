package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * The licence server keeps the activation pending (fault codes 12 to 16): the settings are stored
 * all the same, so that the state can be asked again later.
 */
class b extends Licensing.ActivationException {
  private static final long serialVersionUID = 1L;

  b(int faultCode, LicensingMessage message) {
    super(faultCode, null, message);
  }
}
