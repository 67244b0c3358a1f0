package com.zennotec.cp.sys.ncc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * A minimal HTTP connection implemented with Java net classes directly. It sends a single HTTP/1.0 GET request,
 * reads the response code and skips the response headers, which are not stored. Subclasses can inspect the headers
 * through <code>foundResponseHeader</code>.
 *
 */
public class CameraHttpConnection {
    /**
     * Opened in the constructor and kept open after the headers are read, so the body can be read
     * through getInputStream until disconnect.
     */
    private Socket s;
    /**
     * Stays -1 when the status line cannot be parsed.
     */
    int code = -1;
    /**
     * Create a new HTTP connection to url and send a GET request.
     *
     * @param url The URL to connect to
     * @param authorizationBase64 The authorizationString to use (base 64 for username:password). Can be null.
     * @exception IOException Thrown if cannot connect
     */
    public CameraHttpConnection(URL url, String authorizationBase64) throws IOException {
      // The connect attempt is limited to 2000 ms by the factory, which connects on a helper
      // thread. A plain Socket constructor could block for much longer.
      ConnectTimeOutSocketFactory sfact = new ConnectTimeOutSocketFactory(2000);
      String host = url.getHost();
      // A URL with no explicit port reports -1, which is mapped to the HTTP default of 80.
      int port = url.getPort() == -1 ? 80 : url.getPort();
      // Throws IOException on timeout, on connect failure, or when a connect to the same host is
      // still pending.
      s = sfact.createSocket(host, port); 
      // Set the readTimeout so that reading will not get stuck.
      s.setSoTimeout(2000);
      // No buffering is added beyond PrintWriter, so nothing is sent until the flush below.
      OutputStream os = s.getOutputStream();
      // The OutputStreamWriter uses the platform default charset for the request line and headers.
      PrintWriter pr = new PrintWriter(new OutputStreamWriter(os));
      String query = url.getQuery();
      // HTTP/1.0 makes the server close the connection after the body, so the body can be read
      // until end of stream without a Content-Length.
      pr.println("GET "+ url.getPath() + (query != null ? "?" + query : "") + " HTTP/1.0");
      // The port is always written into the Host header, including the default 80.
      pr.println("Host: " + url.getHost()+":"+port);
      if (authorizationBase64 != null) {
                pr.println("Authorization: Basic " + authorizationBase64);
      }
      // The empty line ends the request headers; the request is not complete without it.
      pr.println("");
      pr.flush();
      // readHeaders
      String header = readLine().trim();
      // The status line, e.g. "HTTP/1.0 200 OK", gives 200 from its second space-separated token.
      code = readResponseCode(header);
      // Headers are skipped until the empty line that ends them, which leaves the stream at the
      // first byte of the body. readLine never returns null, so the loop ends only on an empty
      // line or an IOException.
      while ((header != null) && (header.length() !=0)) {
        header = readLine().trim();
        // Also called once with the final empty line.
        foundResponseHeader(header);
      } 
    }

    /*
     * Override this to do something constructive
     * with the headers as they are encountered.
     */
    protected void foundResponseHeader(String header) {
    }

    /**
     * Returns -1 if the status line was missing or malformed.
     */
    public int getResponseCode() {
      return code;
    }
    
    /**
     * Returns the socket stream itself, positioned at the body after construction. Every call
     * returns the same socket stream.
     */
    public InputStream getInputStream() throws IOException {
      return s.getInputStream();
    }
      
    /**
     * Reads byte by byte so that no body bytes are buffered away from the stream before the
     * headers end. On "\r" the next byte is consumed on the assumption that it is "\n". Returns ""
     * at end of stream, so a closed connection ends the header loop.
     */
    private String readLine() throws IOException {
      StringBuffer sb = new StringBuffer(50);
      int ch = -1;
      while ((ch = getInputStream().read()) != -1) {
        if (ch == '\r') {
          ch = getInputStream().read();
          break;
        }
        if (ch == '\n') {
          break;
        }
        // Each byte is mapped straight to a char, which only holds for single-byte header text.
        sb.append((char) ch);
      }
      return sb.toString();
    }
    /**
     * Returns -1 for a null line, a line with fewer than two tokens, or a second token that is not
     * a number.
     */
    private int readResponseCode(String line) {
      if (line != null) {
        try {
	  StringTokenizer sTok = new StringTokenizer(line, " ");
	  sTok.nextToken();
	  return Integer.parseInt(sTok.nextToken());
        } catch (Exception ex) {
          System.out.println("FAILED TO READ response code from line: " + line);
          return -1;
        }
      }
      System.out.println("FAILED TO READ response code from line: " + line);
      return -1;
    }
    /**
     * Closing also ends the socket's input and output streams; close errors are ignored.
     */
    public void disconnect() {
      try {
	s.close();
      } catch (IOException ex) {
      }
    }
}
