package org.zeroturnaround.javarebel;

/**
 * Gives the licence view that is current when it is asked.
 */
public interface SDKLicenceInfoProvider {
  Licensing.SDKLicenseInfo getLicenceInfo();
}
