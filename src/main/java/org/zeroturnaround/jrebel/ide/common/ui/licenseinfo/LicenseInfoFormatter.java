/*
 * Maps the SDK's licence type and source constants to the labels that the licence information
 * panel shows.
 */
package org.zeroturnaround.jrebel.ide.common.ui.licenseinfo;

import static org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo.*;

/**
 * Names of the licence type and source codes, as the licence information panel shows them.
 */
public class LicenseInfoFormatter {

  public static String translateLicenseType(int type) {
    switch (type) {
      case LICENSE_TYPE_EVALUATION:
        return "Evaluation";
      case LICENSE_TYPE_PERSONAL:
        return "Personal";
      case LICENSE_TYPE_BASE:
        return "Base";
      case LICENSE_TYPE_ENTERPRISE:
        return "Enterprise";
      case LICENSE_TYPE_FLOATING:
        return "Floating";
      case LICENSE_TYPE_DEDICATED:
        return "Dedicated";
      case LICENSE_TYPE_FULL:
        return "Full";
      case LICENSE_TYPE_MANAGED:
        return "Managed";
      default:
        // Any type code not listed above, including unknown ones, reads Unlicensed.
        return "Unlicensed";
    }
  }

  public static String translateLicenseSource(int source) {
    switch (source) {
      case LICENSE_SOURCE_MYJREBEL:
        return "Activation code";
      case LICENSE_SOURCE_LSERVER2:
        return "License server";
      case LICENSE_SOURCE_FILE:
        return "License file";
      default:
        // Any source code not listed above reads None.
        return "None";
    }
  }
}
