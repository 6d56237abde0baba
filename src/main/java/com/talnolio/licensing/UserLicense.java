package com.talnolio.licensing;

import java.io.Serializable;

/**
 * A signed user licence. A licence file or a trial token is this object in Java serialized form, so
 * its class name shows in the decoded bytes; the licensing engine tells such a key apart by that.
 */
public class UserLicense implements Serializable {
  private static final long serialVersionUID = 1L;
}
