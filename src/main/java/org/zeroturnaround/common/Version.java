package org.zeroturnaround.common;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted version number such as 2024.1.2, with an optional qualifier after a dash, such as
 * 2024.1.2-SNAPSHOT. A snapshot comes before the release of the same numbers.
 */
public class Version {

  private static final Pattern RELEASE = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
  private static final Pattern QUALIFIED = Pattern.compile("([0-9]+(?:\\.[0-9]+)*)(?:-(.+))?");

  private final String text;
  private final int[] numbers;
  private final String qualifier;

  public Version(String text) {
    Matcher m = QUALIFIED.matcher(text.trim());
    if (!m.matches())
      throw new IllegalArgumentException("Not a version: " + text);
    this.text = text.trim();
    this.numbers = Arrays.stream(m.group(1).split("\\.")).mapToInt(Integer::parseInt).toArray();
    this.qualifier = m.group(2);
  }

  /** Three dot-separated numbers and nothing else. */
  public static boolean isValidVersionFormat(String text) {
    return isValidVersionFormat(text, false);
  }

  /** As {@link #isValidVersionFormat(String)}; with allowQualifier a "-qualifier" may follow. */
  public static boolean isValidVersionFormat(String text, boolean allowQualifier) {
    if (text == null)
      return false;
    Matcher m = QUALIFIED.matcher(text);
    return m.matches() && RELEASE.matcher(m.group(1)).matches() && (allowQualifier || m.group(2) == null);
  }

  public boolean isSnapshot() {
    return qualifier != null && qualifier.toUpperCase().contains("SNAPSHOT");
  }

  public boolean isBefore(Version other) {
    return compareTo(other) < 0;
  }

  private int compareTo(Version other) {
    for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
      int a = i < numbers.length ? numbers[i] : 0;
      int b = i < other.numbers.length ? other.numbers[i] : 0;
      if (a != b)
        return Integer.compare(a, b);
    }
    // a qualified version (snapshot, milestone) comes before its release
    if (qualifier == null || other.qualifier == null)
      return qualifier == null ? (other.qualifier == null ? 0 : 1) : -1;
    return qualifier.compareTo(other.qualifier);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version) o) == 0;
  }

  @Override
  public int hashCode() {
    int n = numbers.length;
    while (n > 0 && numbers[n - 1] == 0)
      n--;
    return 31 * Arrays.hashCode(Arrays.copyOf(numbers, n)) + (qualifier == null ? 0 : qualifier.hashCode());
  }

  @Override
  public String toString() {
    return text;
  }
}
