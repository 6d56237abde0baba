/*
 * Collects the JVM launch-argument changes that start a program with the agent. Each builder
 * method adds one kind of argument to a single ArgChanges owned by the instance and returns the
 * builder, so calls can be chained before getChanges is read. makeProxyArgs forwards SOCKS proxy
 * system properties, and the HTTP proxy that the client settings pick for the license server URL,
 * but only when forwarding is switched on. getHost and shouldProxy are static helpers: one
 * extracts a host from a URL, the other matches a host against a pipe-separated list of non-proxy
 * patterns.
 */
package org.zeroturnaround.jrebel.client.args;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.net.URL;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelNativeAgent;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrap;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

public class RebelArgsBuilder {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelArgsBuilder.class);

  /**
   * Every add and merge writes into this one object, and getChanges returns this same reference,
   * so builder calls made after getChanges still change the returned result.
   */
  private final ArgChanges changes = new ArgChanges();
  private final JRebel rebel;

  public RebelArgsBuilder(@NotNull JRebel rebel) {
    this.rebel = rebel;
  }

  public RebelArgsBuilder javaagent() {
    changes.add(RebelArgs.agent(rebel.getJarFile()));
    return this;
  }

  public RebelArgsBuilder nativeAgent(boolean vm64bit) {
    JRebelNativeAgent nativeAgent = rebel.getNativeAgent();

    // The lookup depends on the current OS and the requested bitness; when no library exists, this
    // throws instead of adding an agent argument that has no file.
    Maybe<File> agentLib = nativeAgent.agentLibForCurrentOS(vm64bit);
    if (! agentLib.isDefined()) {
      throw new IllegalStateException("Trying to use native agent without native library present.");
    }

    changes.add(RebelArgs.nativeAgent(agentLib.get()));
    return this;
  }

  public RebelArgsBuilder bootClasspathWithAgentJar(JRebelBootstrap bootstrapJarPath) {
    // Builds a boot classpath entry from the bootstrap file plus the agent jar, unlike
    // bootClasspathWithoutAgentJar, which adds the bootstrap's own arguments as given.
    changes.add(RebelArgs.bootClasspath(bootstrapJarPath.toFile(), rebel.getJarFile()));
    return this;
  }

  public RebelArgsBuilder bootClasspathWithoutAgentJar(JRebelBootstrap bootstrapJarPath) {
    changes.add(bootstrapJarPath.getArguments());
    return this;
  }

  public RebelArgsBuilder noverify() {
    changes.add(RebelArgs.NOVERIFY);
    return this;
  }

  public RebelArgsBuilder rebelWorkspacePath(File path) {
    changes.add(RebelArgs.rebelWorkspacePath(path));
    return this;
  }

  public RebelArgsBuilder rebelMetadataPath(File path) {
    changes.add(RebelArgs.rebelMetadataPath(path));
    return this;
  }

  public RebelArgsBuilder notificationUrl(String url) {
    changes.add(RebelArgs.notificationUrl(url));
    return this;
  }

  @Deprecated
  public RebelArgsBuilder proxySettings(JRebelConfiguration config) {
    // The proxy arguments come entirely from makeProxyArgs and global configuration.
    changes.merge(makeProxyArgs());

    return this;
  }

  static ArgChanges makeProxyArgs() {
    ArgChanges changes = new ArgChanges();

    // Forwarding stays off unless the property is explicitly true, so the default result is an
    // empty change set.
    if (!RebelConf.getBooleanOrDefault("rebel.ide.forward_proxy_args", false)) {
      log.info("Disabled forwarding proxy properties!");
      return changes;
    }

    try {
      String urlStr = RebelConf.getProperty("rebel.license.url");
      // Without a license URL there is no target to look up a proxy for, so the SOCKS properties
      // are skipped as well.
      if (urlStr == null) {
        log.debug("No License Server URL - Disabled forwarding proxy properties!");
        return changes;
      }

      // A malformed URL throws here and lands in the catch below; nothing has been added yet at
      // that point.
      URL theUrl = new URL(urlStr);

      String socksProxyHost = System.getProperty("socksProxyHost");
      String socksProxyPort = System.getProperty("socksProxyPort");
      String socksProxyUser = System.getProperty("java.net.socks.username");
      String socksProxyPass = System.getProperty("java.net.socks.password");

      // Credentials are forwarded only in pairs: host with port, and user with password; a lone
      // value is ignored.
      if (socksProxyHost != null && socksProxyPort != null) {
        log.info("Detected system defined SOCKS proxy");

        changes.add(RebelArgs.socksProxyHost(socksProxyHost));
        changes.add(RebelArgs.socksProxyPort(socksProxyPort));

        if (socksProxyUser != null && socksProxyPass != null) {
          log.info("Detected system defined SOCKS proxy name and password");
          changes.add(RebelArgs.socksProxyUser(socksProxyUser));
          changes.add(RebelArgs.socksProxyPass(socksProxyPass));
        }
      }

      JRebelClientSettings clientSettings = JRebelClientAdapter.getInstance().getClientSettings();
      ProxySettings proxySettings = clientSettings.getProxyFor(theUrl);
      if (proxySettings == null) {
        log.info("Proxy settings object is null");
      } else {
        log.info("Forward proxy parameters : {}:{}", proxySettings.proxyHost, proxySettings.proxyPort);

        changes.add(RebelArgs.httpProxyHost(proxySettings.proxyHost));
        changes.add(RebelArgs.httpProxyPort(Integer.toString(proxySettings.proxyPort)));

        // User and password are added independently, so either one may be present without the
        // other.
        if (proxySettings.needsAuthentication()) {
          if (proxySettings.proxyUser != null) {
            changes.add(RebelArgs.httpProxyUser(proxySettings.proxyUser));
          }
          if (proxySettings.proxyPassword != null) {
            changes.add(RebelArgs.httpProxyPass(proxySettings.proxyPassword));
          }
        }
      }
    } catch (Exception e)  {
      // Any failure is logged, and whatever changes were collected before it are still returned,
      // so the result may be partial.
      log.error(e);
    }

    return changes;
  }

  @Nullable
  static String getHost(@Nullable String url) {
    if (url == null) {
      return null;
    }

    // Returns null for a null or unparsable URL.
    try {
      return new URL(url).getHost();
    } catch (Exception e) {
      log.error("Error parsing url " + url, e);
      return null;
    }
  }


  static boolean shouldProxy(
      @Nullable String host,
      @Nullable String proxyHost,
      @Nullable String proxyPort,
      @Nullable String nonProxyHosts
  ) {

    log.info("Host - {} Proxy - {}:{} NonProxyHosts - {}", host, proxyHost, proxyPort, nonProxyHosts);

    if (proxyHost == null || proxyPort == null) {
      return false;
    }

    // An absent or empty exclusion list means every host goes through the proxy.
    if (nonProxyHosts == null || nonProxyHosts.length() == 0) {
      return true;
    }

    StringTokenizer tokenizer = new StringTokenizer(nonProxyHosts, "|");
    while (tokenizer.hasMoreTokens()) {
      String pattern = tokenizer.nextToken();
      // Example: "*.example.com" becomes ".*\.example\.com", so "a.example.com" matches as a whole
      // string and bypasses the proxy.
      pattern = pattern.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*");
      // A null host matches no pattern, so it is proxied whenever a proxy host and port are set.
      if (host != null && host.matches(pattern)) {
        return false;
      }
    }

    return true;
  }


  public void merge(ArgChanges otherChanges) {
    // Merges into the same accumulator used by the chained builder methods.
    changes.merge(otherChanges);
  }

  public ArgChanges getChanges() {
    return changes;
  }
}
