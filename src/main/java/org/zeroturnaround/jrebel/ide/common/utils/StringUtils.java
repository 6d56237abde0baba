/*
 * Helper routines for text that may hold HTML, a build-file assignment or a JSON fragment. The
 * HTML checks and extractors share the precompiled patterns below, and the two public extractors
 * both delegate to extractHtmlTagContent. extractJSONFieldIfDetected finds a quoted field value
 * and hands it to unescapeJSON, which decodes its escape sequences. An enum with no constants
 * cannot be instantiated, so only the static methods are used.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;

public enum StringUtils {
  ;

  private static final Pattern PATTERN_OFTEN_HTML_ELEMENTS = Pattern.compile("\\<\\s*br(?:\\s[^\\<]*)?\\>|\\<\\s*p(?:\\s[^\\<]*)?\\>|\\<\\s*a(?:\\s[^\\<]*)?\\>|\\<\\s*title(?:\\s[^\\<]*)?\\>", Pattern.CASE_INSENSITIVE);
  /**
   * Anchored at both ends and without DOTALL, so '.' stops at line breaks: "<html><b>x</b></html>"
   * matches, but the same markup with a line break between the html tags does not.
   */
  private static final Pattern PATTERN_WELL_FORMED_HTML     = Pattern.compile("^\\s*<\\s*html(?:\\s[^\\<]*)?\\>.*<\\s*\\/\\s*html\\s*>\\s*$", Pattern.CASE_INSENSITIVE);
  private static final Pattern PATTERN_HTML_ESCAPED_CHARS   = Pattern.compile("\\&\\S+\\;", Pattern.CASE_INSENSITIVE);

  /**
   * Group 1 is greedy and cannot cross a line break, so the content must sit on one line and runs
   * to the last closing tag on that line.
   */
  private static final Pattern PATTERN_HTML_TITLE = Pattern.compile("\\<\\s*title(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*title\\s*\\>", Pattern.CASE_INSENSITIVE);
  private static final Pattern PATTERN_HTML_BODY  = Pattern.compile("\\<\\s*body(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*body\\s*\\>", Pattern.CASE_INSENSITIVE);

  public static String extractHtmlTitleContent(String text, String defaultTitle) {
    return extractHtmlTagContent(text, defaultTitle, PATTERN_HTML_TITLE);
  }

  public static String extractHtmlBodyContent(String text, String defaultValue) {
    return extractHtmlTagContent(text, defaultValue, PATTERN_HTML_BODY);
  }

  /**
   * The default comes back unchanged when nothing matches. Otherwise the first match's group 1 is
   * returned.
   */
  private static String extractHtmlTagContent(String text, String defaultValue, Pattern pattern) {
    String result = defaultValue;
    Matcher matcher = pattern.matcher(text);
    if (matcher.find()) {
      result = matcher.group(1);
      // Entities such as "&amp;" are unescaped only when something entity-like is present.
      result = hasHtmlEscapedChars(result) ? StringEscapeUtils.unescapeHtml(result) : result;
    }
    return result;
  }

  public static boolean hasHtmlEscapedChars(String text) {
    return PATTERN_HTML_ESCAPED_CHARS.matcher(text).find();
  }

  public static boolean isWellFormedHtml(String text) {
    Assertions.assertNotNull("String must not be null", text);
    return PATTERN_WELL_FORMED_HTML.matcher(text).find();
  }

  /**
   * True if any one of three checks hits, e.g. "a<br>b" or "&lt;" counts, while "<b>x</b>" alone
   * does not, since b is not among the listed tags.
   */
  public static boolean hasHtmlElements(String text) {
    Assertions.assertNotNull("String must not be null", text);
    return PATTERN_WELL_FORMED_HTML.matcher(text).find()
                 || PATTERN_HTML_ESCAPED_CHARS.matcher(text).find()
                 || PATTERN_OFTEN_HTML_ELEMENTS.matcher(text).find();
  }

  public static String replaceWithHtmlLineBreaks(String html) {
    // CRLF is replaced first so that it yields one <br/> rather than two.
    return html.replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>");
  }

  public static String extractSingleStringGroovyParameterValue(String buildConfigFile, String groovyParameterName) {
    // \Q..\E makes the name literal, and MULTILINE anchors each line. For the line "version =
    // "1.2"", the result is ""1.2"" with its quotes kept, which unquoteString can strip. Trailing
    // spaces stay in the group because the greedy (.*) takes them before \s*. Returns null when no
    // line matches.
    Matcher matcher = Pattern.compile("^\\s*\\Q" + groovyParameterName + "\\E\\s*=\\s*(.*)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE).matcher(buildConfigFile);
    String result = null;
    if(matcher.find()) {
      result = matcher.group(1);
    }
    return result;
  }

  public static String extractSingleStringGroovyParameterValue(File buildConfigFile, String groovyParameterName) throws IOException {
    return extractSingleStringGroovyParameterValue(FileUtils.readFileToString(buildConfigFile), groovyParameterName);
  }

  public static String unquoteString(String value) {
    // Length above 1 keeps a lone quote from being treated as both the opening and the closing
    // quote. Two quotes become the empty string, and null passes through.
    if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1);
    }
    return value;
  }

  public static String extractJSONFieldIfDetected(String fieldName, String text) {
    // Requires '{' before and '}' after on the same line. The lazy group ends at the first quote
    // not preceded by a backslash: for {"msg":"a \"b\""} it captures a \"b\", which is decoded to
    // a "b". The raw text is returned when no match is found.
    Pattern pattern = Pattern.compile(String.format("^.*\\{.*\\\"%s\\\"\\s*\\:\\s*\\\"(.*?)(?<!\\\\)\\\".*\\}.*$", fieldName), Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(text);
    if (matcher.find()) {
      return unescapeJSON(matcher.group(1));
    }
    return text;
  }

  public static String unescapeJSON(String text) {
    StringBuilder builder = new StringBuilder();
    boolean special = false;
    StringBuilder codeBuffer = new StringBuilder();
    for (char ch : text.toCharArray()) {
      if (codeBuffer.length() != 0) {
        codeBuffer.append(ch);
        if (codeBuffer.length() == 5) {
          int code = Integer.parseInt(codeBuffer.substring(1), 16);
          builder.append((char)code);
          codeBuffer.setLength(0);
        }
      } else if (special) {
        switch (ch) {
          case 'u': codeBuffer.append(ch); break;
          case '"':
          case '\'':
          case '\\':
          case '/': builder.append(ch); break;
          case 'b': builder.append('\b'); break;
          case 'f': builder.append('\f'); break;
          case 'n': builder.append('\n'); break;
          case 'r': builder.append('\r'); break;
          case 't': builder.append('\t'); break;
          // An unknown escape keeps only the character, so "\x" becomes "x".
          default: builder.append(ch); break;
        }
        special = false;
      } else if (ch == '\\') {
        special = true;
      } else {
        builder.append(ch);
      }
    }
    if (codeBuffer.length() != 0 || special) {
      throw new IllegalArgumentException("Detected wrong escaped char in JSON [" + text + ']');
    }
    return builder.toString();
  }
}
