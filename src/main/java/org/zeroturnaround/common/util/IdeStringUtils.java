package org.zeroturnaround.common.util;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Utilities for working with Strings in general
 *
 *
 */
public abstract class IdeStringUtils {

  /**
   * Combined with abstract, this prevents any instance; all members are static.
   */
  private IdeStringUtils() {
  }

  /**
   * Matches opening br, p, a or title tags, with attributes that contain no '<'. "<br>" and "<p
   * class='x'>" match, "<br/>" does not.
   */
  private static final Pattern PATTERN_OFTEN_HTML_ELEMENTS = Pattern.compile("\\<\\s*br(?:\\s[^\\<]*)?\\>|\\<\\s*p(?:\\s[^\\<]*)?\\>|\\<\\s*a(?:\\s[^\\<]*)?\\>|\\<\\s*title(?:\\s[^\\<]*)?\\>", Pattern.CASE_INSENSITIVE);
  /**
   * Without DOTALL, '.' does not cross line breaks, so html and its closing tag must be on one
   * line. Surrounding whitespace is allowed.
   */
  private static final Pattern PATTERN_WELL_FORMED_HTML = Pattern.compile("^\\s*<\\s*html(?:\\s[^\\<]*)?\\>.*<\\s*\\/\\s*html\\s*>\\s*$", Pattern.CASE_INSENSITIVE);
  /**
   * An '&' followed by non-space characters up to ';', for example "&lt;" or "&#39;". "a & b;"
   * does not match because of the space.
   */
  private static final Pattern PATTERN_HTML_ESCAPED_CHARS = Pattern.compile("\\&\\S+\\;", Pattern.CASE_INSENSITIVE);

  /**
   * Greedy and single-line: the group runs to the last closing tag on the same line.
   */
  private static final Pattern PATTERN_HTML_TITLE = Pattern.compile("\\<\\s*title(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*title\\s*\\>", Pattern.CASE_INSENSITIVE);
  private static final Pattern PATTERN_HTML_BODY = Pattern.compile("\\<\\s*body(?:\\s[^\\<]*)?\\>(.*)\\<\\s*\\/\\s*body\\s*\\>", Pattern.CASE_INSENSITIVE);

  public static final String GROOVY_PROJECT_CLASS_DIR = "grails.project.class.dir";
  public static final String GROOVY_PROJECT_TEST_CLASS_DIR = "grails.project.test.class.dir";
  public static final String GROOVY_PROJECT_TARGET_WORK_DIR = "grails.project.work.dir";

  /**
   * Returns the input string with an ellipse appended if more than the given length.
   */
  public static String ellipsify(String text, int maxLength) {
    // The cut keeps maxLength characters and then adds "...", so the result can be maxLength + 3
    // long. ("abcdef", 4) gives "abcd...".
    return (text.length() <= maxLength ? text : text.substring(0, maxLength) + "...");
  }

  /**
   * Returns the input string with an ellipse appended if more than a default length.
   */
  public static String ellipsify(String text) {
    return ellipsify(text, 40);
  }

  /**
   * Extracts and returns the text content of the <title> element in the given html
   *
   * @param text     The text to extract from
   * @param defaultTitle if nothing found this will be returned
   * @return the html title content (unescaped) or defaultTitle
   */
  public static String extractHtmlTitleContent(String text, String defaultTitle) {
    return extractHtmlTagContent(text, defaultTitle, PATTERN_HTML_TITLE);
  }

  /**
   * Extracts and returns the text content of the <body> element in the given html
   * @param text         The text to extract from
   * @param defaultValue if nothing found this will be returned
   * @return the html body content (unescaped) or defaultValue
   */
  public static String extractHtmlBodyContent(String text, String defaultValue) {
    return extractHtmlTagContent(text, defaultValue, PATTERN_HTML_BODY);
  }

  private static String extractHtmlTagContent(String text, String defaultValue, Pattern pattern) {
    String result = defaultValue;
    Matcher matcher = pattern.matcher(text);
    if (matcher.find()) {
      result = matcher.group(1);
      // Unescaping is done only when something entity-like is present.
      result = hasHtmlEscapedChars(result) ? StringEscapeUtils.unescapeHtml4(result) : result;
    }
    return result;
  }

  /**
   * Checks if supplied html string contains escaped chars (i.e. &lt;)
   */
  public static boolean hasHtmlEscapedChars(String text) {
    return PATTERN_HTML_ESCAPED_CHARS.matcher(text).find();
  }

  /**
   * Check if the text seems to have HTML document content.
   *
   * @return
   *  true if the given text is HTML that starts with &lt;HTML&gt; and ends with &lt;/HTML&gt; (case is ignored)
   */
  public static boolean isWellFormedHtml(@NotNull String text) {
    return PATTERN_WELL_FORMED_HTML.matcher(text).find();
  }

  /**
   * Best-effort 'knowledge' whether given text is representing HTML content similar to isWellFormedHtml() but
   *  operating with more relaxed rules
   *
   * @return
   *  true if the input is HTML that likely can be rendered on the screen
   */
  public static boolean hasHtmlElements(@NotNull String text) {
    return PATTERN_WELL_FORMED_HTML.matcher(text).find() ||
            // most likely not HTML, unless some junk inside html tags and escaped characters
            PATTERN_HTML_ESCAPED_CHARS.matcher(text).find() || PATTERN_OFTEN_HTML_ELEMENTS.matcher(text).find();
  }

  public static String replaceWithHtmlLineBreaks(String html) {
    return html.replace("\r\n", "<br/>").replace("\n", "<br/>").replace("\r", "<br/>");
  }

  /**
   * @param buildConfigFile
   * @param groovyParameterName
   * @return groovyParameterValue or null if not found
   */
  public static String extractSingleStringGroovyParameterValue(
          String buildConfigFile,
          String groovyParameterName
  ) {
    // \Q..\E makes dots in the name literal. The first matching line wins, and the value runs to
    // the end of the line with any quotes and trailing spaces. `grails.project.class.dir = "x"`
    // yields `"x"`, which unquoteString strips.
    Matcher matcher = Pattern.compile("^\\s*\\Q" + groovyParameterName + "\\E\\s*=\\s*(.*)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE)
            .matcher(buildConfigFile);
    String result = null;
    if (matcher.find()) {
      result = matcher.group(1);
    }
    return result;
  }

  /**
   * @param buildConfigFile
   * @param groovyParameterName
   * @return groovyParameterValue or null if not found
   * @throws IOException
   */
  public static String extractSingleStringGroovyParameterValue(
          File buildConfigFile,
          String groovyParameterName
  ) throws IOException {
    return extractSingleStringGroovyParameterValue(FileUtils.readFileToString(buildConfigFile),
            groovyParameterName);
  }

  /**
   * Removes the surrounding double quotes of a "quoted string".
   *
   * @param str a quoted string
   * @return unquoted string or source string
   */
  public static String unquoteString(String str) {
    // A lone '"' is kept, because a single character is both the start and the end. '""' becomes
    // empty.
    if (str != null && str.length() > 1 &&
            str.startsWith("\"") && str.endsWith("\"")) {
      str = str.substring(1, str.length() - 1);
    }
    return str;
  }

  /**
   * Extracts from JSON exception a text message and extract json message field. If it fails then return source text.
   *
   * @param fieldName JSON field name. For double quotes is used no single quotes.
   * @param text      possible JSON with specified field.
   * @return The value of the extracted field or source text
   */
  public static @NotNull String extractJSONFieldIfDetected(@NotNull String fieldName, @NotNull String text) {
    // Input example: detail={"errorMessage":"No Object found for this Id"}
    // The field value is either an object (group 1) or a quoted string (group 2)
    final String regex = String.format("^.*\\{.*\\\"%s\\\"\\s*\\:\\s*(?:\\{(.*?)(?<!\\\\)\\}|\\\"(.*?)(?<!\\\\)\\\").*\\}.*$", fieldName);
    // fieldName goes into the pattern unescaped and matches in any case. '.' does not cross lines,
    // so the object must sit on one line.
    final Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    final Matcher matcher = pattern.matcher(text);

    if (matcher.find()) {
      String group1 = matcher.group(1);
      String group2 = matcher.group(2);
      // Group 1 is an object value without its braces; group 2 is a string value without its
      // quotes. The example above gives "No Object found for this Id".
      return StringEscapeUtils.unescapeJson(group1 == null ? group2 : group1);
    }
    return text; //Return input String
  }

  /**
   * Shorten file path to string:
   * "first...<sep>last" where first is as many leading characters of the parent path as fit and last is the file name.
   *
   * @param file empty, file name or complete file
   * @return shortened path or the same string as input
   */
  public static String shortenFilePath(@NotNull File file, int maxLength) {
    return shortenFilePath(file.getAbsolutePath(), File.separator, maxLength);
  }

  static String shortenFilePath(String filePath, String separator, int maxLenght) {
    int lastSlash = filePath.lastIndexOf(separator);
    String parentPath = lastSlash < 0 ? null : filePath.substring(0, lastSlash);
    String fileName = lastSlash < 0 ? filePath : filePath.substring(lastSlash+1, filePath.length());
    // A path with no separator is returned unchanged even when longer than maxLength.
    if (filePath.length() > maxLenght && parentPath != null) {
      String spacer = "..." + separator;
      // When the name plus "..." and separator already fill the limit, only the name is returned,
      // which may still exceed maxLength.
      if (fileName.length() + spacer.length() >= maxLenght) {
        return fileName;
      }
      // For "/home/user/project/File.java" with "/" and 20: the limit leaves 20 - 9 - 4 = 7 parent
      // characters, giving "/home/u.../File.java" at exactly 20.
      return parentPath.substring(0, maxLenght - fileName.length() - spacer.length()) + spacer + fileName;
    }
    return filePath;
  }
}
