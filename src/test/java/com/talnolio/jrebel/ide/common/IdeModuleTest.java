/*
 * Checks that IdeModule's rebel.xml and generation-setting methods keep their state only in the
 * module's IdeStorage: a second module built over the same map must see everything the first one
 * wrote. Before anything is stored, the saved content is null, IDE generation is on and
 * no-autoconvert is off.
 */
package com.talnolio.jrebel.ide.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

class IdeModuleTest {

  /**
   * One map per test instance, shared by every module() call, standing in for the project's stored
   * settings.
   */
  private final Map<String, String> values = new HashMap<>();

  /** A module whose storage is the map above, as a fresh module of the same IDE project would see it. */
  private IdeModule module() {
    IdeStorage storage = new IdeStorage() {
      public String getString(String key) { return values.get(key); }
      public void setString(String key, String value) { values.put(key, value); }
    };
    return new IdeModule() {
      public IdeStorage storage() { return storage; }
      public boolean isJRebelEnabled() { return true; }
      public boolean isRemoteServerSupportEnabled() { return false; }
      public void disableRemoteServerSupport() { }
      public String getName() { return "m"; }
    };
  }

  @Test
  void savedRebelXmlAndGenerationSettingsAreKeptInModuleStorage() {
    IdeModule module = module();
    assertNull(module.getSavedRebelXmlContent());
    assertTrue(module.isIdeRebelXmlGenerationType());
    assertFalse(module.isExternalGenerationNoAutoconvert());

    module.setSavedRebelXml("<application/>", BuildTool.GRADLE);
    module.setRebelXmlGenerationType(false);
    module.setExternalGenerationNoAutoconvert(true);

    // The fresh module reads only from the map, so these checks pass only if the setters wrote
    // through storage.
    IdeModule reopened = module();
    assertEquals("<application/>", reopened.getSavedRebelXmlContent());
    assertEquals(BuildTool.GRADLE, reopened.getSavedRebelXmlBuildTool());
    assertFalse(reopened.isIdeRebelXmlGenerationType());
    assertTrue(reopened.isExternalGenerationNoAutoconvert());

    // The clear is made through the reopened module and checked through the first one, again only
    // through the shared map.
    reopened.clearSavedRebelXml();
    assertNull(module.getSavedRebelXmlContent());
    assertNull(module.getSavedRebelXmlBuildTool());
  }
}
