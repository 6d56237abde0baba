package org.zeroturnaround.http;

import java.net.URL;

public interface ProxyProvider {

  /** The proxy to reach the URL through, or null to connect directly. */
  ProxySettings getProxyFor(URL url);
}
