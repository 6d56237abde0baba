package org.zeroturnaround.javarebel;

/**
 * Kinds of licence that the licensing engine tells apart. UNLICENSED stands for no licence at all.
 */
public enum LicenceType {
  EVALUATION, PERSONAL, BASE, ENTERPRISE, FLOATING, DEDICATED, FULL, MANAGED, UNLICENSED
}
