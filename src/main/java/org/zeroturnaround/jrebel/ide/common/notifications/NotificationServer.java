/*
 * Runs a minimal HTTP listener on the loopback interface and passes each request body to a
 * NotificationProtocol. getInstance keeps one server per id in a shared map. start submits an
 * accept loop to a single daemon thread, which binds the socket and then serves one connection at
 * a time through communicate, readData and respond. stop clears the run flag, removes the instance
 * from the map and closes the socket, which breaks the loop out of its blocking accept.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Simple HTTP server that listens on specified port and handles incoming notifications.
 */
public class NotificationServer {
  private static final Log log		= JRebelClientAdapter.getInstance().getLogger(NotificationServer.class);
  /**
   * Tried first when no port is configured; if it is taken, the OS picks a free port.
   */
  private static final int DEFAULT_NOTIFICATION_PORT = 17434;
  /**
   * A plain HashMap, so every access holds the class lock, either through the synchronized static
   * methods or the synchronized block in stop.
   */
  private static Map<String, NotificationServer> instances = new HashMap<String, NotificationServer>();

  private String serverId;
  private NotificationProtocol protocol;
  private ExecutorService executor;
  private ServerSocket serverSocket;
  /**
   * run and port are written on the executor thread and read from callers' threads, hence
   * volatile.
   */
  private volatile boolean run = true;
  private volatile int port = 0;

  private NotificationServer(String serverId) {
    this.serverId = serverId;
    protocol = new NotificationProtocol(serverId);
    // A single thread runs the whole accept loop, so request handling is strictly sequential.
    executor = Executors.newSingleThreadExecutor(threadFactory(serverId));
  }

  private static ThreadFactory threadFactory(String serverId) {
    return new BasicThreadFactory.Builder()
        .namingPattern("jr-notificationServer-" + serverId + "-%d")
        .daemon(true)
        .build();
  }

  public static synchronized NotificationServer getInstance() {
    return getInstance("singleton");
  }

  /**
   * Returns the cached server for the id or creates and registers a new one; creating does not
   * start it.
   */
  public static synchronized NotificationServer getInstance(String serverId) {
    if (instances.containsKey(serverId)) {
      return instances.get(serverId);
    }

    NotificationServer newServer = new NotificationServer(serverId);
    instances.put(serverId, newServer);
    return newServer;
  }

  /**
   * After stop, the executor is shut down and this instance is no longer in the map, so restart by
   * fetching a new instance from getInstance.
   */
  public void start() {
    log.debug("NotificationServer start");
    run = true;
    executor.execute(getRunnable());
  }

  public void stop() {
    log.debug("NotificationServer stop on port {}", port);
    // Closing the socket makes the pending accept throw SocketException; because run is already
    // false, the loop then breaks without logging an error.
    if(run) {
      synchronized (NotificationServer.class) {
        instances.remove(this.serverId);
      }
      run = false;
      executor.shutdown();
      try {
        if (serverSocket != null)
          serverSocket.close();
        serverSocket = null;
      } catch(Exception e) { }
    }
  }
  
  public String getNotificationUrl() {
    // Stays null until the loop has bound a socket, and again after a failed bind resets port to
    // 0.
    return port > 0 ? "http://localhost:" + Integer.toString(port) : null;
  }

  private Runnable getRunnable () {
    return new Runnable () {
      @Override
      public void run() {
        try {
          port = getUserConfiguredPort();
          if (port == 0) {
            serverSocket = findOpenSocket();
          }
          else {
            serverSocket = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
          }
          // Reads the bound port back, because asking for port 0 lets the OS choose it.
          port = serverSocket.getLocalPort();
          log.info("Using port " + port + " for notification server.");
        }
        catch (Exception e) {
          log.error("Couldn't listen on port " + port, e);
          port = 0;
          // Clearing run skips the accept loop entirely when binding failed.
          run = false;
        }
        while (run && !Thread.currentThread().isInterrupted()) {
          Socket clientSocket;
          try {
            clientSocket = serverSocket.accept();
            log.debug("NotificationServer got connection");
          }
          catch (SocketException e) {
            if (run) {
              log.info("Notification server socket interrupted: " + e.getMessage());
              log.error(e);
            }
            break;
          }
          catch (IOException e) {
            log.error(e);
            // Any other I/O failure on accept drops that attempt and keeps listening.
            continue;
          }
          try {
            // Runs on the loop thread, so a slow client delays every later connection.
            communicate(clientSocket);
          }
          catch (IOException e) {
            log.error(e);
          }
        }
        log.debug("NotificationServer shutting down. port {}", port);
        // Needed when the loop ended through interruption rather than stop, which already closed
        // the socket.
        try {
          if (serverSocket != null && !serverSocket.isClosed())
            serverSocket.close();
        } catch(Exception e) { }
      }
    };
  }

  /**
   * First tries default port open.
   * If default port is occupied, asks OS to gives use port.
   */
  private static ServerSocket findOpenSocket() throws Exception {
    // Loopback only, so the port is reachable only from this machine.
    ServerSocket result = getSocketWithDefaultPort();
    if (result == null) {
      result = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
    }
    return result;
  }

  private static ServerSocket getSocketWithDefaultPort() {
    try {
      // An IOException here usually means the port is in use; it falls through to return null, and
      // the caller then asks for an OS-chosen port.
      return new ServerSocket(DEFAULT_NOTIFICATION_PORT, 0, InetAddress.getLoopbackAddress());
    } catch (IOException e) {
      // not interesting
    } catch (Exception e) {
      log.error("Unexpected error while testing port {} for free port: {}", DEFAULT_NOTIFICATION_PORT, e.getMessage());
    }
    return null;
  }

  private int getUserConfiguredPort() {
    try {
      String notificationUrl = JRebelConfiguration.getDefault().getCustomProperty("rebel.notification.url");
      if (notificationUrl == null)
        return 0;

      URI uri = new URI(notificationUrl);
      int port = uri.getPort();
      if (port <= 0)
        return 0;

      return port;
    }
    catch (Exception e) {
      log.error(e);
    }
    return 0;
  }

  private void communicate(Socket clientSocket) throws IOException {
    PrintWriter out = null;
    BufferedReader in = null;
    try {
      out = new PrintWriter(clientSocket.getOutputStream(), true);
      in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
      String post = readData(in);
      log.debug("NotificationServer received [" + post +"]");
      // The body is processed before the reply is written; the finally block closes both streams
      // and the socket even if either step throws.
      protocol.processInput(post, true);
      respond(out);
    } finally { 
      IOUtils.closeQuietly(out);
      IOUtils.closeQuietly(in);
      clientSocket.close();
    }
  }


  private void respond(PrintWriter out) {
    // The reply has an empty body and carries no result from processing the request.
    out.write( //NOTE ServerSocket always responds with this 
      "HTTP/1.0 200 OK\r\n" +
      "\r\n" 
    );
    out.flush();
  }

  /**
   * Scans header lines and keeps the digits of the last Content-Length header; "Content-Length:
   * 42" strips to "42". The first line with no letter or digit, normally the blank line after the
   * headers, starts the body read. If no such line arrives, the result is empty.
   */
  private String readData(BufferedReader in) throws IOException {
    StringBuilder post = new StringBuilder();
    String inputLine;
    int content = 0;
    while ((inputLine = in.readLine()) != null) {
      if (inputLine.toLowerCase().startsWith("content-length")) {
        try {
          content = Integer.parseInt(inputLine.replaceAll("\\D+", ""));
        } catch (NumberFormatException e) {
          throw new IOException("Bad request header: " + inputLine, e);
        }
      }

      // This blank line is what separates the headers from the body.
      if (!inputLine.matches(".*[\\p{Alnum}].*")) {
        // content-length counts the bytes of the UTF-8 body, which may be more than its characters
        for (int i = 0; i < content; ) {
          int c = in.read();
          if (c < 0) {
            break;
          }
          post.append((char) c);
          // Estimates UTF-8 bytes per char: ASCII counts 1, below 0x800 counts 2, each half of a
          // surrogate pair counts 2, and anything else counts 3. For a body "aé" with
          // Content-Length 3, 'a' brings i to 1 and 'é' brings it to 3, so reading stops.
          i += c < 0x80 ? 1 : c < 0x800 || Character.isSurrogate((char) c) ? 2 : 3;
        }
        // Anything after the declared body length is left unread.
        break;
      }
    }
    return post.toString();
  }

}
