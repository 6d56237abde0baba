/*
 * Parses XML from strings or files into DOM documents, creates empty documents, and writes
 * documents back out through a JAXP Transformer to files, streams or strings. String parsing logs
 * any failure and returns null. File loading and all writing wrap failures in RuntimeException.
 * The overloads without a Transformer call getDefaultTransformer, which builds a new identity
 * transformer on every call. The debug helpers build a one-line text of a node's name, text
 * content and attributes.
 */
package org.zeroturnaround.common.xml;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class XmlUtil {

  /**
   * Logger from the JRebel client adapter; loadXml is the only method that writes to it.
   */
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(XmlUtil.class);

  /**
   * Parses the whole string as one document with namespace awareness off, so element names keep
   * their prefixes as written. A configuration, syntax or read failure is logged and gives a null
   * return, so callers must check for null.
   */
  public static Document loadXml(String text) {
    try {
      DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
      df.setNamespaceAware(false);
      // do not resolve external entities or DTDs when parsing in-memory text
      df.setFeature("http://xml.org/sax/features/external-general-entities", false);
      df.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // This feature name belongs to the Apache Xerces parser. A parser that does not know it
      // throws ParserConfigurationException here, which also ends as a null return.
      df.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      DocumentBuilder dc = df.newDocumentBuilder();
      return dc.parse(new InputSource(new StringReader(text)));
    } catch (ParserConfigurationException e) {
      log.error(e);
      return null;
    } catch (SAXException e) {
      log.error(e);
      return null;
    } catch (IOException e) {
      log.error(e);
      return null;
    }
  }

  /**
   * Returns an empty, namespace-unaware document for building nodes into; a configuration failure
   * gives null with nothing logged.
   */
  public static Document newDoc() {
    try {
      DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
      df.setNamespaceAware(false);

      DocumentBuilder dc = df.newDocumentBuilder();
      return dc.newDocument();
    } catch (ParserConfigurationException e) {
      return null;
    }
  }

  /**
   * Unlike loadXml, this parses with namespace awareness on and installs the resolver only when
   * one is given. Any failure, checked or unchecked, is rethrown as RuntimeException with the
   * cause attached.
   */
  public static Document loadXmlFile(File xmlFile, EntityResolver resolver) {
    try {
      DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
      df.setNamespaceAware(true);

      DocumentBuilder dc = df.newDocumentBuilder();
      if (resolver != null) {
        dc.setEntityResolver(resolver);
      }

      return parseDocument(xmlFile, dc);
    } catch (Exception e) {
      throw new RuntimeException("Xml file loading failed!", e);
    }
  }

  /**
   * If the first parse throws MalformedURLException, the resolver is removed so the parser's
   * default entity handling applies, and the file is parsed again from the start. Failures of the
   * second attempt propagate to loadXmlFile.
   */
  private static Document parseDocument(File xmlFile, DocumentBuilder dc)
      throws SAXException, IOException {
    try {
      return dc.parse(xmlFile);
    } catch (MalformedURLException e) {
      dc.setEntityResolver(null);
      return dc.parse(xmlFile);
    }
  }

  public static Document loadXmlFile(File xmlFile) {
    return loadXmlFile(xmlFile, null);
  }

  /**
   * The caller's transformer decides output properties such as indentation and encoding;
   * TransformerException is rethrown unchecked.
   */
  public static void writeXmlFile(Document document, File outputFile, Transformer transformer) {
    try {
      transformer.transform(new DOMSource(document) , new StreamResult(outputFile) );
      return;
    } catch (TransformerException e) {
      throw new RuntimeException("XML transformation exception!" , e);
    }
  }
  
  public static String writeXmlToString(Document document, Transformer transformer) {
    try {
      // characters, not bytes: the transformer may encode bytes in the document's own encoding
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(document) , new StreamResult(out));
      return out.toString();
    } catch (TransformerException e) {
      throw new RuntimeException("XML transformation exception!" , e);
    }
  }

  /**
   * The stream is not flushed or closed here, so the caller keeps ownership of it.
   */
  public static void writeXml(Document document, OutputStream stream, Transformer transformer) {
    try {
      transformer.transform(new DOMSource(document), new StreamResult(stream));
      return;
    } catch (TransformerException e) {
      throw new RuntimeException("XML transformation exception!" , e);
    }    
  }

  public static String writeXmlToString(Document document) {
    return writeXmlToString(document, getDefaultTransformer());
  }

  public static void writeXmlFile(Document document, File outputFile) {
    writeXmlFile(document, outputFile, getDefaultTransformer());
  }

  /**
   * newTransformer with no stylesheet gives an identity transform that copies the DOM unchanged. A
   * new factory and transformer are made per call, so callers never share one.
   */
  public static Transformer getDefaultTransformer() {
    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      return factory.newTransformer();
    } catch(TransformerConfigurationException e) {
      throw new RuntimeException("Exception when initializing XML transformer!" , e);
    }
  }

  public static void debugNodes(List<Node> nodes) {
    for (Node node : nodes) {
      debugNode(node);
    }
  }

  /**
   * Expects an element node, because getAttributes returns null for other node types such as text.
   * Each attribute gets a leading space. For example, <item id="1">x</item> yields " -- node
   * [NAME=item ; TEXT-CONTENT=x ; ATTRS=[ id="1"]]".
   */
  public static void debugNode(Node node) {
    NamedNodeMap attrs = node.getAttributes();
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0, len = attrs.getLength(); i < len; i++) {
      sb.append(" ");
      Node attr = attrs.item(i);
      sb.append(attr.getNodeName()).append("=\"").append(attr.getNodeValue()).append("\"");
    }
    sb.append("]");
    debug(" -- node [NAME=" + node.getNodeName() + " ; TEXT-CONTENT=" + node.getTextContent() + " ; ATTRS=" + sb.toString() + "]");
  }

  
  private static void debug(String msg) {
  }

}
