/*
 * Stand-in for the http URL connection of IBM's J9 class library
 * (com.ibm.oti.net.www.protocol.http), the base of 143's HttpProxyConnection: a small HTTP/1.0
 * client. The socket comes from openSocket(), which connects to getHostName():getHostPort(); while
 * usingProxy() is true those name the proxy (system properties http.proxyHost, http.proxyPort) and
 * the request line carries the absolute URL, else they name the URL's host and the request line
 * its path. No redirects are followed.
 */
package com.ibm.oti.net.www.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpURLConnection extends java.net.HttpURLConnection {

  private final int defaultPort;
  private Map<String, List<String>> requestProperties;
  private Socket socket;
  private ByteArrayOutputStream requestBody;
  private boolean sent;
  private List<String> headerKeys = new ArrayList<String>();
  private List<String> headerValues = new ArrayList<String>();
  private InputStream body;
  private IOException failure;

  protected HttpURLConnection(URL url, int port) {
    super(url);
    this.defaultPort = port;
  }

  /**
   * The host the socket connects to: the proxy while usingProxy() is true, else the URL's host.
   */
  protected String getHostName() {
    return usingProxy() ? System.getProperty("http.proxyHost") : url.getHost();
  }

  /**
   * The port the socket connects to: the proxy's (default 80) while usingProxy() is true, else
   * the URL's or the default port.
   */
  protected int getHostPort() {
    if (usingProxy()) {
      return Integer.getInteger("http.proxyPort", 80).intValue();
    }
    return url.getPort() < 0 ? defaultPort : url.getPort();
  }

  public boolean usingProxy() {
    String host = System.getProperty("http.proxyHost");
    return host != null && host.length() > 0;
  }

  protected Socket openSocket() throws IOException {
    Socket s = new Socket();
    s.connect(new InetSocketAddress(getHostName(), getHostPort()), getConnectTimeout());
    s.setSoTimeout(getReadTimeout());
    return s;
  }

  public void connect() throws IOException {
    if (connected) {
      return;
    }
    requestProperties = getRequestProperties();
    socket = openSocket();
    connected = true;
  }

  public OutputStream getOutputStream() throws IOException {
    if (!doOutput) {
      throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
    }
    if (sent) {
      throw new ProtocolException("Cannot write output after reading input.");
    }
    if ("GET".equals(method)) {
      method = "POST";
    }
    if (requestBody == null) {
      requestBody = new ByteArrayOutputStream();
    }
    return requestBody;
  }

  public InputStream getInputStream() throws IOException {
    if (!doInput) {
      throw new ProtocolException("Cannot read from URLConnection if doInput=false (call setDoInput(true))");
    }
    exchange();
    if (failure != null) {
      throw failure;
    }
    return body;
  }

  public InputStream getErrorStream() {
    return failure != null ? body : null;
  }

  public String getHeaderField(int n) {
    try {
      exchange();
    } catch (IOException e) {
      return null;
    }
    return n >= 0 && n < headerValues.size() ? headerValues.get(n) : null;
  }

  public String getHeaderFieldKey(int n) {
    try {
      exchange();
    } catch (IOException e) {
      return null;
    }
    return n >= 0 && n < headerKeys.size() ? headerKeys.get(n) : null;
  }

  public String getHeaderField(String name) {
    try {
      exchange();
    } catch (IOException e) {
      return null;
    }
    for (int i = headerKeys.size() - 1; i > 0; i--) {
      if (headerKeys.get(i).equalsIgnoreCase(name)) {
        return headerValues.get(i);
      }
    }
    return null;
  }

  public Map<String, List<String>> getHeaderFields() {
    try {
      exchange();
    } catch (IOException e) {
      return Collections.emptyMap();
    }
    Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
    for (int i = 0; i < headerKeys.size(); i++) {
      List<String> values = map.get(headerKeys.get(i));
      if (values == null) {
        values = new ArrayList<String>();
        map.put(headerKeys.get(i), values);
      }
      values.add(headerValues.get(i));
    }
    return Collections.unmodifiableMap(map);
  }

  public void disconnect() {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      // closed anyway
    }
  }

  /**
   * Sends the request once and reads the status line and the headers of the response.
   */
  private synchronized void exchange() throws IOException {
    if (sent) {
      return;
    }
    connect();
    sent = true;
    StringBuffer request = new StringBuffer();
    String target;
    if (usingProxy()) {
      target = url.getRef() == null ? url.toExternalForm() : url.toExternalForm().substring(0, url.toExternalForm().indexOf('#'));
    } else {
      target = url.getFile().length() == 0 ? "/" : url.getFile();
    }
    request.append(method).append(' ').append(target).append(" HTTP/1.0\r\n");
    request.append("Host: ").append(url.getHost());
    if (url.getPort() >= 0 && url.getPort() != defaultPort) {
      request.append(':').append(url.getPort());
    }
    request.append("\r\n");
    for (Iterator<Map.Entry<String, List<String>>> i = requestProperties.entrySet().iterator(); i.hasNext();) {
      Map.Entry<String, List<String>> e = i.next();
      if (e.getKey() != null && !e.getKey().equalsIgnoreCase("Host")) {
        for (Iterator<String> v = e.getValue().iterator(); v.hasNext();) {
          request.append(e.getKey()).append(": ").append(v.next()).append("\r\n");
        }
      }
    }
    // setFixedLengthStreamingMode and setChunkedStreamingMode have no effect in this stub. The
    // whole body is buffered and sent with its own Content-Length only when the response is first
    // asked for, whereas the platform's http connection streams the body in those modes as it is
    // written.
    byte[] content = requestBody == null ? null : requestBody.toByteArray();
    if (content != null) {
      request.append("Content-Length: ").append(content.length).append("\r\n");
    }
    request.append("\r\n");
    OutputStream out = socket.getOutputStream();
    out.write(request.toString().getBytes("ISO-8859-1"));
    if (content != null) {
      out.write(content);
    }
    out.flush();

    InputStream in = socket.getInputStream();
    String status = readLine(in);
    if (status == null || !status.startsWith("HTTP/")) {
      throw new IOException("Invalid HTTP response: " + status);
    }
    headerKeys.add(null);
    headerValues.add(status);
    String line;
    while ((line = readLine(in)) != null && line.length() > 0) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        headerKeys.add(line.substring(0, colon).trim());
        headerValues.add(line.substring(colon + 1).trim());
      }
    }
    int sp = status.indexOf(' ');
    try {
      responseCode = Integer.parseInt(status.substring(sp + 1, sp + 4));
    } catch (RuntimeException e) {
      throw new IOException("Invalid HTTP response: " + status);
    }
    responseMessage = status.length() > sp + 5 ? status.substring(sp + 5) : "";

    long length = -1;
    String contentLength = getHeaderField("Content-Length");
    if (contentLength != null) {
      try {
        length = Long.parseLong(contentLength);
      } catch (NumberFormatException e) {
        // read to the end
      }
    }
    if ("HEAD".equals(method) || responseCode == HTTP_NO_CONTENT || responseCode == HTTP_NOT_MODIFIED) {
      length = 0;
    }
    body = new Body(in, length);
    if (responseCode >= 400) {
      if (responseCode == HTTP_NOT_FOUND || responseCode == HTTP_GONE) {
        failure = new FileNotFoundException(url.toString());
      } else {
        failure = new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
      }
    }
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuffer sb = new StringBuffer();
    int c;
    while ((c = in.read()) != -1 && c != '\n') {
      if (c != '\r') {
        sb.append((char) c);
      }
    }
    return c == -1 && sb.length() == 0 ? null : sb.toString();
  }

  /**
   * The response body: at most length bytes (all up to the end when length is negative); closing
   * it closes the socket.
   */
  private class Body extends FilterInputStream {

    private long left;

    Body(InputStream in, long length) {
      super(in);
      this.left = length;
    }

    public int read() throws IOException {
      if (left == 0) {
        return -1;
      }
      int c = super.read();
      if (c != -1 && left > 0) {
        left--;
      }
      return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (left == 0) {
        return -1;
      }
      int n = super.read(b, off, left > 0 ? (int) Math.min(len, left) : len);
      if (n > 0 && left > 0) {
        left -= n;
      }
      return n;
    }

    public int available() throws IOException {
      return left == 0 ? 0 : (int) Math.min(super.available(), left < 0 ? Integer.MAX_VALUE : left);
    }

    public void close() throws IOException {
      disconnect();
    }
  }
}
