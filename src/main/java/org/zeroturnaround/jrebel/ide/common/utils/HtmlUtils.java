/*
 * Builds HTML fragments by concatenating strings. The helpers wrap text in inline-styled spans,
 * headers, links or an html root, and they nest: h3 wraps fat around largeText, giving three spans
 * around the text, and jRebel and fullJRebelHtml wrap that result again in html. extractAllLinks
 * works the other way and collects the href values of anchor tags found in a text.
 */
package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML Utilities
 */
public enum HtmlUtils {

  /**
   * No constants: the enum only holds static methods and cannot be instantiated.
   */
  ;

  /**
   * Built once at class load from the String overload of color(); jRebel and fullJRebelHtml use it
   * as header text.
   */
  public static final String JREBEL_COLORED = color("J", "#00FF00") + "Rebel";

  /**
   * Group 1 captures the href value up to whitespace, '>' or a quote, with optional quotes around
   * it; matching is case-insensitive, so A and HREF match too.
   */
  private static final Pattern PATTERN_HTML_AHREF = Pattern.compile("\\<\\s*a\\s*(?:[\\S]*\\s)*?\\s*?href\\s*=\\s*\\\"?([^\\s>\"]+)\\\"?\\s*?\\>",
      Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

  /**
   * Extract HTML &lta href=&gt; from HTML Text
   * 
   * @param text
   * @return
   */
  public static String[] extractAllLinks(String text) {
    final Matcher m = PATTERN_HTML_AHREF.matcher(text);
    final List<String> result = new ArrayList<String>();
    // Each find resumes after the previous match, so every anchor adds one entry in document
    // order; a text without anchors gives an empty array.
    while (m.find()) {
      result.add(m.group(1));
    }
    return result.toArray(new String[result.size()]);
  }

  public static String html(String str) {
    return "<html>" + str + "</html>";
  }


  public static String jRebel() {
    return html(h3(HtmlUtils.JREBEL_COLORED));
  }

  /**
   * Big header
   * 
   * @param str
   * @return
   */
  public static String h1(String str) {
    return "<h1 style=\"margin:0;\">" + str + "</h1>";
  }

  /**
   * Middle header
   * 
   * @param str
   * @return
   */
  public static String h2(String str) {
    return "<h2 style=\"margin:0;\">" + str + "</h2>";
  }

  /**
   * Small header
   * 
   * @param str
   * @return
   */
  public static String h3(String str) {
    // Despite the name it emits no heading tag, only bold 11px text inside a margin-free span.
    return "<span style=\"margin:0;\">" + fat(largeText(str)) + "</span>";
  }

  public static String color2HtmlHex(Color color) {
    // getRGB packs alpha into the top byte; for an opaque color the hex string has eight digits
    // and substring(2) drops the alpha pair, e.g. pure green 0xFF00FF00 becomes #00ff00.
    return "#" + Integer.toHexString(color.getRGB()).substring(2);
  }

  public static String color(String str, Color color) {
    return "<span style=\"color:" + color2HtmlHex(color) + ";\">" + str + "</span>";
  }


  public static String color(String str, String color) {
    return "<span style=\"color:" + color + ";\">" + str + "</span>";
  }

  public static String largeText(String str) {
    return textSize(str, 11);
  }

  public static String textSize(String str, int size) {
    return "<span style=\"font-size:" + size + "px;\">" + str + "</span>";
  }

  public static String smallFat(String str) {
    return fat(textSize(str, 10));
  }

  /**
   * Gives bold font to text
   * 
   * @param str
   * @return
   */
  public static String fat(String str) {
    return "<span style=\"font-weight:bold;\">" + str + "</span>";
  }

  /**
   * Text with <i>JRebel</i> in it
   * 
   * @param before
   * @param after
   * @return
   */
  public static String fullJRebelHtml(String before, String after) {
    return html(largeText(before) + h3(JREBEL_COLORED) + largeText(after));
  }

  public static String link(String href, String text) {
    return "<a href=\"" + href + "\">" + text + "</a>";
  }

  /** count non-breaking spaces */
  public static String whiteSpace(int count) {
    StringBuilder result = new StringBuilder();
    // Zero or negative counts give an empty string.
    for (int i = 0; i < count; i++)
      result.append("&nbsp;");
    return result.toString();
  }

}
