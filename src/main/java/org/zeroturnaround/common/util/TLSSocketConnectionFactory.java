/*
 * Wraps the socket factory of a TLS SSLContext that uses the platform defaults and forwards every
 * cipher-suite query and socket creation to it unchanged. The delegate is built once in the
 * constructor and never replaced.
 */
package org.zeroturnaround.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the platform's TLS implementation, for HttpClientBuilder.
 */
public class TLSSocketConnectionFactory extends SSLSocketFactory {

  private final SSLSocketFactory delegate;

  public TLSSocketConnectionFactory() throws GeneralSecurityException {
    SSLContext context = SSLContext.getInstance("TLS");
    // With null arguments, init uses the default key managers, trust managers and SecureRandom, so
    // server certificates are checked against the default trust store.
    context.init(null, null, null);
    delegate = context.getSocketFactory();
  }

  public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }

  public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }

  /**
   * Layers TLS over a socket that is already connected, such as one opened through a proxy;
   * autoClose decides whether closing the TLS socket also closes the underlying one.
   */
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    return delegate.createSocket(s, host, port, autoClose);
  }

  public Socket createSocket(String host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return delegate.createSocket(host, port, localHost, localPort);
  }

  public Socket createSocket(InetAddress host, int port) throws IOException {
    return delegate.createSocket(host, port);
  }

  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return delegate.createSocket(address, port, localAddress, localPort);
  }
}
