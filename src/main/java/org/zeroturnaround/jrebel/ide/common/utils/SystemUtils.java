package org.zeroturnaround.jrebel.ide.common.utils;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * Some common utilities for system calls and Java operations as well as operations on Net and URL-s.
 */
public final class SystemUtils {

  private SystemUtils() {
  }

  /**
   * Read once, at class load.
   */
  private static final String systemLineSeparator = System.getProperty("line.separator");

  /** The system line-separator - depends on an operation system JRebel is run */
  public static String lineSeparator() {
    return systemLineSeparator == null ? //Any Java must have this property
            "\r\n" : systemLineSeparator;
  }

  /** Supposing this method is called, the Java7 should be running */
  public static void assertJava7() {
    try {
      // Probes a class that exists only from Java 7. It throws unchecked so callers need no throws
      // clause.
      Class.forName("java.nio.file.FileSystems");
    } catch (ClassNotFoundException ex) {
      throw new RuntimeException("It is not Java 7, a NIO class is not detected");// runtime, just in case
    }
  }

  /**
   * Open web-browser with a link. The error logging is silenced.
   */
  public static void silentBrowseLink(String url) {
    try {
      browseLink(url);
    } catch (Exception ex) {
      // Silently ignoring, there is not much we can do otherwise
    }
  }

  /**
   * Open web-browser with a link. The error may occur if URL is not valid.
   */
  public static void browseLink(String url) throws IOException {
    try {
      // URISyntaxException is rewrapped so callers handle a single IOException.
      URI uri = new URI(url);
      browseLink(uri);
    } catch (URISyntaxException ex) {
      throw new IOException("Wrong URI format [" + url + ']', ex);
    }
  }

  /**
   * Open web-browser with a link.
   */
  public static void browseLink(URI uri) throws IOException {
    // Throws unchecked on headless systems. Without BROWSE support and outside Linux nothing
    // happens and no error is raised. The xdg-open process is not waited for.
    Desktop desktop = Desktop.getDesktop();
    if (desktop.isSupported(Desktop.Action.BROWSE)) {
      desktop.browse(uri);
    } else if (org.apache.commons.lang.SystemUtils.IS_OS_LINUX) {
      // Desktop browsing is unsupported here, fall back to xdg-open on Linux
      Runtime runtime = Runtime.getRuntime();
      runtime.exec(new String[]{"xdg-open", uri.toASCIIString()});
    }
  }

  /**
   * Returns current call stack as String, ready for logging
   */
  public static String getCallStack(String message) {
    StackTraceElement[] stacktraces = Thread.currentThread().getStackTrace();
    StringBuilder buffer = new StringBuilder();
    if (stacktraces != null) {
      if (stacktraces.length > 2) {
        // Starting at index 2 skips getStackTrace and this method, so entry "1:" is the direct
        // caller.
        for (int i = 2; i < stacktraces.length; i++) {
          buffer.append(i - 1).append(':')
                  .append(stacktraces[i].toString()).append('\n');
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Check if a non-local network address is available whose host name equals its address
   */
  public static boolean isNetworkAvailable() {
    try {
      Enumeration<NetworkInterface> netInterfaces;
      netInterfaces = NetworkInterface.getNetworkInterfaces();
      while (netInterfaces.hasMoreElements()) {
        NetworkInterface ni = netInterfaces.nextElement();
        Enumeration<InetAddress> interfaceAddress = ni.getInetAddresses();
        while (interfaceAddress.hasMoreElements()) {
          InetAddress address = interfaceAddress.nextElement();
          // getHostName may do a reverse lookup for each address and can block. It returns the
          // textual address when no name is resolved.
          if (!address.isAnyLocalAddress() //We don't care about local interface,
                  && !address.isLoopbackAddress() //such as 127.0.0.*
                  && !address.isSiteLocalAddress() //such as 10.0.0.* or 192.168.*.*
                  && !address.isLinkLocalAddress() //such as 169.254.*.* or fe80::
                  && address.getHostName().equals(address.getHostAddress())) {//The host name equals the address
            return true;
          }
        }
      }
    } catch (SocketException e) {
      return false;
    }
    return false;
  }

  /** System-reserved file names that must not be used as-is */
  private static final String[] disallowedPathNames = new String[]{
          "CON", "PRN",
          "AUX", "CLOCK$", "NUL",
          "COM1", "COM2", "COM3", "COM4",
          "LPT1", "LPT2", "LPT3", "LPT4",
          "LST",
          "KEYBD$", "SCREEN$", "$IDLE$", "CONFIG$",};

  /**
   * Method which takes arbitrary file name, and makes it acceptable for any filesystem and URL,
   *  in deterministic way.
   * It also makes sure, that we won't end up with system-reserved file names like CON.
   */
  public static String ensurePathAndURLSafeName(String source) {
    // Examples: "a.b*c" gives "a_2Eb_2Ac"; "a b" gives "a+b" from URLEncoder, then "a__b"; "é"
    // gives "%C3%A9", then "_C3_A9". Distinct inputs can collide: "_C3_A9" also maps to "_C3_A9".
    boolean disallowedName = false;
    if (source == null || source.isEmpty()) {
      return "_";
    }
    //Reserved names get wrapped in underscores
    for (String s : disallowedPathNames) {
      // Whole-name, case-insensitive match only. "con.txt" is not caught here, but its dot becomes
      // "_2E". Example: "clock$" gives "_clock_24_".
      if (s.equalsIgnoreCase(source)) {
        disallowedName = true;
        break;
      }
    }
    if (disallowedName) {
      return '_' + source.replace("$", "_24") + '_';
    }
    // After URLEncoder and this mapping, the output holds only letters, digits, '-' and '_'.
    StringBuilder builder = new StringBuilder(source.length());
    try {
      String urlEncoded = URLEncoder.encode(source, "UTF-8");
      for (char ch : urlEncoded.toCharArray()) {
        switch (ch) {
          // URLEncoder leaves this unescaped, that is not what we expect.
          case '*': {
            builder.append("_2A");
            break;
          }
          // Encoded is more readable and better suits for paths as well.
          case '.': {
            builder.append("_2E");
            break;
          }
          case '+': {
            builder.append("__");
            break;
          }
          case '%': {
            builder.append('_');
            break;
          }
          case '~': {
            builder.append("_7E");
            break;
          }
          case '[': {
            builder.append("_5B");
            break;
          }
          case ']': {
            builder.append("_5D");
            break;
          }
          default: {
            builder.append(ch);
          }
        }
      }
    } catch (UnsupportedEncodingException ex) {
      // Every Java platform must support UTF-8, so this is not expected to run.
      throw new RuntimeException("Can't find UTF-8 charset!", ex);
    }
    return builder.toString();
  }
}
