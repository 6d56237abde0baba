package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * Basic Assertion checks
 */
public enum Assertions {

  /**
   * An enum with no constants cannot be instantiated, so it only holds static helpers.
   */
  ;

  /**
   * @param message to fail with if assert fails
   * @param objectToCheck object to test if it is null
   */
  public static void assertNull(String message, Object objectToCheck) {
    // Throws IllegalStateException, unlike assertNotNull, which throws NullPointerException.
    if (objectToCheck != null) {
      throw new IllegalStateException(message);
    }
  }

  /**
   * @param message to fail with if assert fails
   * @param objectToCheck object to test if it is not null
   */
  public static void assertNotNull(String message, Object objectToCheck) {
    if (objectToCheck == null) {
      throw new NullPointerException(message);
    }
  }

  /**
   * @param message to fail with if assert fails
   * @param objectsToCheck objects to test if they are null
   */
  public static void assertNotNull(String message, Object... objectsToCheck) {
    // The cast picks the single-object overload, so a null array is rejected without recursing
    // here.
    assertNotNull(message, (Object) objectsToCheck);

    for (Object obj : objectsToCheck) {
      if (obj == null) {
        throw new NullPointerException(message);
      }
    }
  }

  /**
   * @param message to fail with if assert fails
   * @param etalon object to test appropriate
   * @param toCheck object to test if they are the same
   */
  public static void assertSame(String message, Object etalon, Object toCheck) {
    // A null etalon throws NullPointerException. The comparison is by identity, not equals.
    assertNotNull("Etalon must not be null", etalon);
    if (etalon != toCheck) {
      throw new IllegalArgumentException(message);
    }
  }
}
