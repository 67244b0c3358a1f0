/*
 * Sends one HTTP/1.1 request over a raw socket and parses the reply into an HttpResponse, with an
 * optional single retry that adds Basic or Digest credentials after a 401. The constructors and
 * init parse the target into host, port and URI and set defaults; setters then adjust method,
 * body, content type, credentials and timeouts before sendRequest is called. sendRequest0 writes
 * the request line and headers, then reads the status line, header lines and body through the
 * static read helpers. Debug output goes through isPrintOn/print, which is controlled by a system
 * property and a static PrintWriter shared by every instance.
 */
package com.zennotec.cp.impl.sys.ncc.onvif.port;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility for make HTTP connection requests via Socket
 *
 */
public class HttpConnection {
    /**
     * Boolean system property; when true, print echoes each trace message to standard output with
     * an "[HTTP] " prefix.
     */
    public static final String PROPERTY_PRINT_ON_KEY = "cameras.http.printOn";
    public static final String PROPERTY_CONNECT_TIMEOUT_KEY = "cameras.http.connect.timeout";
    public static final String PROPERTY_REQUEST_TIMEOUT_KEY = "cameras.http.request.timeout";

    /**
     * Milliseconds applied as the socket read timeout, so it limits each blocking read rather than
     * the whole exchange.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 40000;
    public static final int DEFAULT_CONNECT_TIMEOUT = 5000;

    public static final String NEW_LINE = "\r\n";

    private String host;
    private int port;

    private String username, password;

    private String uri;

    private String method;

    private String contentType;

    private String requestData;

    /**
     * Sent verbatim as the Authorization header; generateAuthorizationHeader replaces it during a
     * 401 retry.
     */
    private String authorizationHeader;

    private int requestTimeout, connectTimeout;

    /**
     * Off by default (init clears it); when off, sendRequest returns a 401 as is.
     */
    private boolean retryOnUnauhtorized;
    private String authorizationType;

    /**
     * Static, so setting it routes trace output from every connection in the JVM to one writer.
     */
    public static PrintWriter printWriter = null;

    public HttpConnection(String host, int port, String uri) {
        if (host == null)
            throw new IllegalArgumentException("Invalid host");

        // -1 is the "no port" value, so it is mapped to the HTTP default before the URL is built.
        if (port == -1)
            port = 80;

        try {
            StringBuffer sb = new StringBuffer();
            sb.append("http://").append(host).append(":").append(port);

            if (uri != null && uri.length() > 0)
                sb.append(uri);

            init(new URL(sb.toString()));
            return;
        } catch (MalformedURLException me) {
            throw new IllegalArgumentException(me.getMessage());
        }
    }

    public HttpConnection(String url) {
        try {
            init(new URL(url));
            return;
        } catch (MalformedURLException me) {
            throw new IllegalArgumentException("Invalid URL: " + url);
        }
    }

    public void setRetryOnUnauthorized(boolean retry) {
        this.retryOnUnauhtorized = retry;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setAuthorizationInfo(String authorizationHeader,
            String authorizationType) {
        this.authorizationHeader = authorizationHeader;
        this.authorizationType = authorizationType;
    }

    public String getAuthorizationHeader() {
        return this.authorizationHeader;
    }

    public String getAuthorizationType() {
        return this.authorizationType;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setUserData(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setURI(String uri) {
        // A null URI becomes "/" so the request line still has a target.
        if (uri == null)
            uri = "/";
        this.uri = uri;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;

    }

    public boolean hasUserData() {
        // An empty password counts as present, but an empty username does not.
        return (username != null && username.length() > 0 && password != null);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Sends the request and, after a 401, resends it once with credentials when retrying is
     * enabled, a username is set and the server sent WWW-Authenticate.
     */
    public HttpResponse sendRequest() throws Exception {
        HttpResponse response = sendRequest0();

        if (response.getResponseCode() == 401 && retryOnUnauhtorized
                && hasUserData()) {
            String wwwAuthenticateHeader = response
                    .getHeaderValue(HttpResponse.HEADER_WWW_AUTHENTICATE_KEY);
            if (wwwAuthenticateHeader != null) {

                String prevAuthorizationType = response.getAuthorizationType();
                // The response copies this connection's authorization type, so null means the
                // first attempt went out without generated credentials; after the retry the type
                // is set, which limits the retry to one. If the challenge is neither "Digest " nor
                // "Basic ", the header stays unchanged and the request is still resent.
                if (prevAuthorizationType == null) {
                    generateAuthorizationHeader(wwwAuthenticateHeader);

                    if (isPrintOn())
                        print("Retry request");
                    response = sendRequest0();

                }

            }
        }

        return response;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(method).append(" ").append("http://");
        if (username != null && password != null)
            sb.append(username).append(":").append("****").append("@");
        sb.append(host).append(":").append(port);
        sb.append(uri);
        return sb.toString();
    }

    // private methods
    private void init(URL url) {
        this.host = url.getHost();
        this.port = url.getPort();
        if (this.port == -1)
            this.port = 80;
        // getFile keeps the query string, so "/a?b=1" is sent as the request target unchanged.
        this.uri = url.getFile();
        if (uri == null || uri.length() == 0)
            uri = "/";
        this.method = "GET";

        this.contentType = null;
        // Integer.getInteger reads the system property and falls back to the default when it is
        // absent or not a number.
        this.connectTimeout = Integer.getInteger(PROPERTY_CONNECT_TIMEOUT_KEY,
                DEFAULT_CONNECT_TIMEOUT).intValue();
        this.requestTimeout = Integer.getInteger(PROPERTY_REQUEST_TIMEOUT_KEY,
                DEFAULT_REQUEST_TIMEOUT).intValue();
        this.retryOnUnauhtorized = false;

    }

    private HttpResponse sendRequest0() throws Exception {

        if (isPrintOn())
            print("Sending request: " + toString() + " {"
                    + this.authorizationType + "} retryOnUnauhtorized: "
                    + retryOnUnauhtorized);

        StringBuffer sb = new StringBuffer();
        // Request line such as "GET /onvif/device_service HTTP/1.1", each line ending in CRLF.
        sb.append(method).append(" ").append(uri).append(" HTTP/1.1")
                .append(NEW_LINE);
        sb.append("HOST: ").append(host).append(NEW_LINE);

        if (authorizationHeader != null)
            sb.append("Authorization: ").append(authorizationHeader)
                    .append(NEW_LINE);

        sb.append("Accept: */*").append(NEW_LINE);

        if (contentType != null)
            sb.append("Content-Type: ").append(contentType).append(NEW_LINE);
        if (requestData != null)
            sb.append("Content-Length: ").append(requestData.getBytes().length).append(
                    NEW_LINE);

        // Asking the server to close lets readContent read to end of stream when no usable
        // Content-Length arrives.
        sb.append("Connection: Close").append(NEW_LINE);

        // The blank line ends the header block; the body, if any, follows in a separate write.
        sb.append(NEW_LINE);

        Socket s = new Socket();
        InputStream is = null;
        OutputStream os = null;
        // Timing starts before connecting, so the recorded execution time covers connect, send and
        // the full read.
        long t1 = System.currentTimeMillis();
        try {

            if (isPrintOn())
                print("Connecting " + host + ":" + port + ". Connect timeout: "
                        + connectTimeout);
            s.connect(new InetSocketAddress(host, port), this.connectTimeout);

            if (isPrintOn())
                print("Connected " + host + ":" + port
                        + ". Request timeout: " + requestTimeout);
            s.setSoTimeout(requestTimeout);

            os = s.getOutputStream();
            is = s.getInputStream();

            if (isPrintOn())
                print("Request Headers: " + NEW_LINE + sb);
            os.write(sb.toString().getBytes());
            os.flush();

            if (requestData != null) {
                if (isPrintOn())
                    print("Request Data: " + NEW_LINE + requestData);
                os.write(requestData.getBytes());
                os.flush();
            }

            if (isPrintOn())
                print("Reading response: ");

            // The first line is the status line, for example "HTTP/1.1 401 Unauthorized".
            String line = readHeaderLine(is);

            int responseCode = readResponseCode(line);
            int contentLength = -1;

            Map headers = new HashMap();

            if (isPrintOn())
                print("Response Headers: ");

            // Header lines are read until the first empty line; readHeaderLine also returns an
            // empty string at end of stream, which stops the loop.
            while ((line = readHeaderLine(is)).length() != 0) {
                if (isPrintOn())
                    print(line);
                try
                {
                    int index = line.indexOf(":");
                    if (index != -1) {
                        String headerKey = line.substring(0, index).trim();
                        String headerValue = line.substring(index + 1,
                                line.length()).trim();
                            // Keys are stored in lower case, so lookups through
                            // HttpResponse.getHeaderValue must use lower-case names; a repeated
                            // header keeps only its last value.
                            headers.put(headerKey.toLowerCase(), headerValue);
                            if (headerKey
                                    .equalsIgnoreCase("Content-Length")) {
                                try {
                                    // A value that does not parse leaves contentLength at -1, and
                                    // the body is then read until the server closes.
                                    contentLength = Integer
                                            .parseInt(headerValue);

                                } catch (Exception ex) {
                                }
                        }
                    }

                }
                catch(Exception ex)
                {

                }
            }

            byte[] content = readContent(is, contentLength);

            if (isPrintOn()) {
                print("Response Code: " + responseCode + " Content-Length: "
                        + contentLength + " ResponseData:" + NEW_LINE
                        + new String(content));
            }

            long exucutionTime = 0;

            exucutionTime = System.currentTimeMillis() - t1;
            HttpResponse response = new HttpResponse(responseCode, content,
                    headers, exucutionTime);

            // The response records which credentials produced it; sendRequest relies on this to
            // decide whether to retry.
            response
                    .setAuthorizationInfo(authorizationHeader, authorizationType);

            return response;
        } catch (Exception ex) {
            if (isPrintOn())
                print("Connection failed " + host + ":" + port + ". Reason: "
                        + ex.getMessage());
            // The exception is logged and rethrown, and the finally block still closes the streams
            // and socket.
            throw ex;
        } finally {

            if (isPrintOn()) {
                long executionTime = System.currentTimeMillis() - t1;
                print("Request time: " + executionTime + " mils");

            }

            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }

            try {
                s.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Builds credentials from the server's challenge; Digest uses the current method and URI, so
     * these must be set before sendRequest.
     */
    private void generateAuthorizationHeader(String wwwAuthenticateHeader) {
        if (wwwAuthenticateHeader == null) {
            this.authorizationHeader = HttpSecurityHelper
                    .generateBasicAuthorization(this.username, this.password);
            this.authorizationType = "basic";
        } else if (wwwAuthenticateHeader.startsWith("Digest ")) {
            this.authorizationHeader = HttpSecurityHelper
                    .generateDigestAuthorization(this.username, this.password,
                            wwwAuthenticateHeader, this.method, this.uri);

            this.authorizationType = "digest";
        } else if (wwwAuthenticateHeader.startsWith("Basic ")) {
            this.authorizationHeader = HttpSecurityHelper
                    .generateBasicAuthorization(this.username, this.password);

            this.authorizationType = "basic";
        }
    }

    private static boolean isPrintOn() {
        // Tracing is active if a writer is installed or the property is set; the messages are
        // built only when this returns true.
        return printWriter != null || Boolean.getBoolean(PROPERTY_PRINT_ON_KEY);
    }

    private static void print(String msg) {
        if (Boolean.getBoolean(PROPERTY_PRINT_ON_KEY))
            System.out.println("[HTTP] " + msg);
        if (printWriter != null) {
            try {
                printWriter.println(msg);
            } catch (Exception e) {
            }
        }
    }

    public static void setPrintWriter(PrintWriter _printWriter) {
        printWriter = _printWriter;
    }

    /**
     * Reads bytes one at a time up to LF or CRLF and casts each byte to a char, which suits ASCII
     * header text; the terminator is not included.
     */
    private static String readHeaderLine(InputStream in) throws IOException {
        StringBuffer currentLine = new StringBuffer();
        int byteRead;
        while ((byteRead = in.read()) != -1) {
            switch (byteRead) {
            case 10:
                return currentLine.toString();
            case 13:
                int next = in.read();
                if (next == 10)
                    return currentLine.toString();
                break;
            }
            currentLine.append((char) byteRead);
        }

        return currentLine.toString();
    }

    /**
     * Skips the protocol token and parses the second token, so "HTTP/1.1 200 OK" gives 200; a line
     * with one token or a non-numeric code throws.
     */
    private static int readResponseCode(String line) throws IOException {
        if (line == null)
            throw new IOException("No response");

        StringTokenizer sTok = new StringTokenizer(line, " ");
        sTok.nextToken();
        return Integer.parseInt(sTok.nextToken());

    }

    /**
     * With a positive length, reads exactly that many bytes in chunks of up to 1024; for example,
     * 2500 is read as 1024, 1024 and 452, and an early end of stream throws. Otherwise, including
     * a length of 0, it reads until the socket is closed.
     */
    private static byte[] readContent(InputStream in, int dataLenght)
            throws IOException {
        int buffSize = 1024;
        if (dataLenght > 0) {
            int total = 0;
            byte[] buffer = new byte[buffSize];
            ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(
                    dataLenght, buffSize));

            while (total < dataLenght) {

                int read;

                read = in.read(buffer, 0, Math.min(buffSize, dataLenght - total));

                if (read == -1)
                    throw new IOException("Unexpected end of stream");

                data.write(buffer, 0, read);
                total += read;

            }

            return data.toByteArray();
        } else {
            byte[] buffer = new byte[buffSize];
            int count = 0;
            ByteArrayOutputStream cacheOut = new ByteArrayOutputStream();

            while ((count = in.read(buffer, 0, buffSize)) != -1) {
                cacheOut.write(buffer, 0, count);
            }

            return cacheOut.toByteArray();
        }

    }

}
