package org.zeroturnaround.jrebel.client.xmlgen;

import org.jetbrains.annotations.Nullable;

/**
 * The build tool a rebel.xml was generated for. Stored by {@link #getName()} and read back with {@link #find(String)}.
 */
public enum BuildTool {
  MAVEN("maven"),
  GRADLE("gradle");

  private final String name;

  BuildTool(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the tool with the given name, or null for null or an unknown name
   */
  @Nullable
  public static BuildTool find(@Nullable String name) {
    for (BuildTool tool : values()) {
      if (tool.name.equals(name)) {
        return tool;
      }
    }
    return null;
  }
}
