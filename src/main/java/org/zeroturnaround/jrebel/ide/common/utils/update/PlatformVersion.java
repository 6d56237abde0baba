package org.zeroturnaround.jrebel.ide.common.utils.update;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Version of the IDE platform, such as 2019.3.4. The deprecated versions in the version-info JSON
 * may name it whole or by a shorter prefix (2019.3, 2019).
 */
public class PlatformVersion {

  private final String version;

  public PlatformVersion(@NotNull String version) {
    this.version = version;
  }

  /**
   * @return the version and each of its shorter dotted prefixes, longest first
   */
  @NotNull
  public List<String> getMatchableVersions() {
    List<String> result = new ArrayList<>();
    for (String v = version; ; v = v.substring(0, v.lastIndexOf('.'))) {
      result.add(v);
      if (v.indexOf('.') < 0) {
        return result;
      }
    }
  }
}
