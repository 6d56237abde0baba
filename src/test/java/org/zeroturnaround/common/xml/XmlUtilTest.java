package org.zeroturnaround.common.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XmlUtilTest {

  @Test
  void rebelXmlEditedThroughFileAndStringRoundTrips(@TempDir Path dir) throws Exception {
    File file = Files.writeString(dir.resolve("rebel.xml"), "<application><classpath><dir name=\"/a\"/></classpath></application>").toFile();
    Document doc = XmlUtil.loadXmlFile(file);
    Element dir2 = doc.createElement("dir");
    dir2.setAttribute("name", "/b");
    doc.getElementsByTagName("classpath").item(0).appendChild(dir2);
    XmlUtil.writeXmlFile(doc, file);

    Document again = XmlUtil.loadXml(XmlUtil.writeXmlToString(XmlUtil.loadXmlFile(file)));
    assertEquals("/b", ((Element) again.getElementsByTagName("dir").item(1)).getAttribute("name"));
    assertNull(XmlUtil.loadXml("<application>"));
  }
}
