/*
 * Stand-in for the vendor's servers, for running and testing the client on this machine: one
 * HTTP server on 127.0.0.1 whose handlers (one class each, in this folder) take the requests that
 * the client sends to the licence server, the trial service, the metrics collector, the support
 * upload and the update site. Start: StubServer <port> [data folder].
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class StubServer {

  private final HttpServer server;
  private final File dataDir;

  public StubServer(int port, File dataDir) throws IOException {
    this.dataDir = dataDir;
    dataDir.mkdirs();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    // each stand-in registers its contexts here
    new LicenseServerStub(this);
    new TrialServiceStub(this);
    new MyJRebelStub(this);
    new CollectorStub(this);
    new SupportStub(server, dataDir);
    new UpdateSiteStub(server, dataDir);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + getPort();
  }

  public File getDataDir() {
    return dataDir;
  }

  public HttpServer getHttpServer() {
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
    File dataDir = new File(args.length > 1 ? args[1] : "target/stub-data");
    StubServer stub = new StubServer(port, dataDir);
    stub.start();
    System.out.println("Stand-ins listening on " + stub.getBaseUrl() + ", data in " + dataDir.getAbsolutePath());
  }
}
