/*
 * Runs a JDK HttpServer on loopback that answers /hello with the request URI, and a LoopbackProxy
 * thread that records each request line and forwards the request to that server. The system proxy
 * properties are saved before each test and restored after it. read() first checks that exactly
 * one URLStreamHandlerService for http is registered and that it is a ProxyHandlerServiceImpl. It
 * then opens the URL, expects an HttpProxyConnection and reads the body. The tests use the body
 * and the proxy's recorded requests to tell whether a request went through the proxy or went
 * direct.
 */
package com.zennotec.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zennotec.cp.launcher.Panel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.service.url.URLStreamHandlerService;

/**
 * The http URL handler service reads URLs through the proxy that the system properties name,
 * except for hosts of the non-proxy list. A loopback server and a loopback proxy play the web.
 */
public class ProxyHandlerTest {

  private HttpServer server;
  private LoopbackProxy proxy;
  /**
   * These are the four system properties the tests change. saved holds their values from before
   * each test, with null where a property was unset.
   */
  private static final String[] SETTINGS = {"http.proxyHost", "http.proxyPort", "http.nonProxyHost", "http.proxyEnable"};
  private String[] saved = new String[SETTINGS.length];

  @Before
  public void startServerAndProxy() throws Exception {
    for (int i = 0; i < SETTINGS.length; i++) {
      saved[i] = System.getProperty(SETTINGS[i]);
    }
    // Port 0 lets the system pick a free port. A backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/hello", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        // The body echoes the path and query that reached the server, so "/hello?a=1" answers
        // "hello /hello?a=1".
        byte[] body = ("hello " + exchange.getRequestURI()).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    server.start();
    proxy = new LoopbackProxy();
    System.setProperty("http.proxyHost", "127.0.0.1");
    // Each test starts with the proxy set to this loopback proxy. Only the non-proxy list or
    // http.proxyEnable can then make a request go direct.
    System.setProperty("http.proxyPort", String.valueOf(proxy.port()));
  }

  @After
  public void stopServerAndProxy() throws Exception {
    for (int i = 0; i < SETTINGS.length; i++) {
      if (saved[i] == null) {
        // clearProperty is used where the property was unset, because setProperty does not accept
        // a null value.
        System.clearProperty(SETTINGS[i]);
      } else {
        System.setProperty(SETTINGS[i], saved[i]);
      }
    }
    // Closing the proxy's server socket makes its blocked accept throw, which ends the proxy
    // thread's loop.
    proxy.close();
    server.stop(0);
  }

  private static void handlerRegistered() throws Exception {
    ServiceReference[] refs = Panel.context().getServiceReferences(URLStreamHandlerService.class.getName(),
        "(url.handler.protocol=http)");
    // Exactly one handler may serve the http protocol, so the connection cannot come from some
    // other service.
    assertEquals(1, refs.length);
    assertTrue(Panel.context().getService(refs[0]) instanceof ProxyHandlerServiceImpl);
  }

  private String read(String path) throws Exception {
    handlerRegistered();
    // the framework hands http URLs to the registered handler service
    URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    assertTrue(connection instanceof HttpProxyConnection);
    assertEquals(200, connection.getResponseCode());
    InputStream in = connection.getInputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Copies the body byte by byte until read returns -1 at the end of the stream.
    for (int c = in.read(); c != -1; c = in.read()) {
      out.write(c);
    }
    in.close();
    return out.toString("UTF-8");
  }

  @Test
  public void urlIsReadThroughTheProxy() throws Exception {
    System.setProperty("http.nonProxyHost", "www.example.org");
    assertEquals("hello /hello?a=1", read("/hello?a=1"));
    assertEquals(1, proxy.requests.size());
    // The proxy receives the absolute URL and HTTP/1.0 in the request line, as a client sends it
    // to a proxy.
    assertEquals("GET http://127.0.0.1:" + server.getAddress().getPort() + "/hello?a=1 HTTP/1.0", proxy.requests.get(0));
  }

  @Test
  public void nonProxyHostsAndADisabledProxyGoDirect() throws Exception {
    // the default list holds 127.0.0.1 and localhost
    assertEquals("hello /hello", read("/hello"));
    // Entries are separated by semicolons. The wildcard entry 127.0.0.* matches the loopback host,
    // so this request goes direct.
    System.setProperty("http.nonProxyHost", "www.example.org;127.0.0.*");
    assertEquals("hello /hello", read("/hello"));
    System.setProperty("http.nonProxyHost", "www.example.org");
    // With the proxy disabled, even a host outside the non-proxy list goes direct.
    System.setProperty("http.proxyEnable", "false");
    assertEquals("hello /hello", read("/hello"));
    // None of the three reads above may have reached the proxy.
    assertTrue(proxy.requests.toString(), proxy.requests.isEmpty());
  }

  /**
   * A plain HTTP proxy on loopback: takes "GET http://host:port/path HTTP/1.0" requests, records
   * their request line and forwards them to the host.
   */
  static class LoopbackProxy implements Runnable {
    /**
     * The proxy thread adds to this list while the test thread reads it, hence a copy-on-write
     * list.
     */
    final List<String> requests = new CopyOnWriteArrayList<String>();
    private final ServerSocket socket;

    LoopbackProxy() throws IOException {
      socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
      Thread t = new Thread(this, "loopback proxy");
      // A daemon thread, so a proxy still blocked in accept cannot keep the JVM alive.
      t.setDaemon(true);
      t.start();
    }

    int port() {
      return socket.getLocalPort();
    }

    void close() throws IOException {
      socket.close();
    }

    public void run() {
      // After close(), accept throws, the exception is caught below and this test then sees the
      // socket closed.
      while (!socket.isClosed()) {
        try (Socket client = socket.accept()) {
          InputStream in = client.getInputStream();
          String requestLine = line(in);
          // The request line is recorded before forwarding, so it is counted even if forwarding
          // fails.
          requests.add(requestLine);
          StringBuffer headers = new StringBuffer();
          // Reads headers up to the blank line that ends them. line() also returns an empty string
          // at the end of the stream, which ends the loop there too.
          for (String h = line(in); h.length() > 0; h = line(in)) {
            headers.append(h).append("\r\n");
          }
          String[] parts = requestLine.split(" ");
          URL target = new URL(parts[1]);
          try (Socket server = new Socket(target.getHost(), target.getPort())) {
            OutputStream out = server.getOutputStream();
            out.write((parts[0] + " " + target.getFile() + " " + parts[2] + "\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
            out.flush();
            // Copies the server's reply to the client until the server's stream ends. Both sockets
            // are then closed by the try blocks.
            server.getInputStream().transferTo(client.getOutputStream());
          }
        } catch (IOException e) {
          // closed, or a bad request
        }
      }
    }

    private static String line(InputStream in) throws IOException {
      StringBuffer sb = new StringBuffer();
      // Reads up to the line feed and drops carriage returns, so "GET / HTTP/1.0\r\n" gives "GET /
      // HTTP/1.0".
      for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
        if (c != '\r') {
          sb.append((char) c);
        }
      }
      return sb.toString();
    }
  }
}
