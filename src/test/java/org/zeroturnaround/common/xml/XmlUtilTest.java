/*
 * Checks XmlUtil's load and write round trips. A rebel.xml is loaded from a file, edited as a DOM
 * and written back, then reloaded through a string with the edit still in place. Malformed input
 * gives null, and non-ASCII text keeps its characters whatever encoding the document declares.
 */
package org.zeroturnaround.common.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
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
    Element addedDir = doc.createElement("dir");
    addedDir.setAttribute("name", "/b");
    // Appended after the existing dir, so the added element is item 1 when the document is read
    // back.
    doc.getElementsByTagName("classpath").item(0).appendChild(addedDir);
    XmlUtil.writeXmlFile(doc, file);

    Document again = XmlUtil.loadXml(XmlUtil.writeXmlToString(XmlUtil.loadXmlFile(file)));
    assertEquals("/b", ((Element) again.getElementsByTagName("dir").item(1)).getAttribute("name"));
    // An unclosed root element gives null instead of throwing.
    assertNull(XmlUtil.loadXml("<application>"));
  }

  @Test
  void nonAsciiTextKeepsItsCharactersWhateverTheEncodingDeclared(@TempDir Path dir) throws Exception {
    String latin1 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>";
    // Written in ISO-8859-1, so the é is one byte, as the declaration says; loading must decode by
    // that declaration.
    File file = Files.write(dir.resolve("latin1.xml"), latin1.getBytes(StandardCharsets.ISO_8859_1)).toFile();
    assertTrue(XmlUtil.writeXmlToString(XmlUtil.loadXmlFile(file)).contains("<a>caf\u00e9</a>"));
    // From a String the characters are already decoded, even though the declaration still names
    // ISO-8859-1.
    assertEquals("caf\u00e9", XmlUtil.loadXml(latin1).getDocumentElement().getTextContent());
  }
}
