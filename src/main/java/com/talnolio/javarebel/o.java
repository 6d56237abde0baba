package com.talnolio.javarebel;

/**
 * Makes licences of the signed licences that the licence server and myJRebel send. A signed
 * licence is taken only once its signature checks out with the vendor's public key, which this build
 * does not hold, so each is refused.
 */
class o {
  static m a(v lease) throws h {
    return verified(lease.lease);
  }

  static m a(as answer) throws h {
    return verified(answer.license);
  }

  private static m verified(byte[] signed) throws h {
    throw new h(signed == null ? "No license was sent." : "The license signature cannot be verified.");
  }
}
