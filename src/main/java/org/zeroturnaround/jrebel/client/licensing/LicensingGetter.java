package org.zeroturnaround.jrebel.client.licensing;

/**
 * Gives the licensing client that the licence watcher asks.
 */
public interface LicensingGetter {
  JRebelLicensing getLicensing();
}
