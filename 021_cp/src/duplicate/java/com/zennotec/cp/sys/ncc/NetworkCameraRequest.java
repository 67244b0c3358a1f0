package com.zennotec.cp.sys.ncc;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zalnoren.util.encode.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Static methods to send HTTP requests to a camera and obtain the request response. The code supports HTTP basic authentication.
 * NetworkCameraException adds a more detailed error reason, so if login fails due to an 'unauthorized' error, an exception is
 * thrown with error code NetworkCameraException.UNAUTHORIZED_HTTP_ERROR_CODE.
 *
 */
public class NetworkCameraRequest {

    /**
     * The logging level used
     */
    public static final int LOG_LEVEL = 4;
    /**
     * Request to return a byte array response type. Used in <code>sendRequest</code> methods.
     */
    public static final byte BYTE_ARRAY_RESPONSE_TYPE = 0;
    /**
     * Request to return a string response type. Used in <code>sendRequest</code> methods.
     */
    public static final byte STRING_RESPONSE_TYPE = 1;
    /**
     * Request to return a stream response type. Used in <code>sendRequest</code> methods.
     */
    public static final byte STREAM_RESPONSE_TYPE = 2;
    /*
     * The size of the internal buffer used to read.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Send a request without authentication to camera and return a response as an object. The response type depends on the specified
     * type, as it can be a byte[], String or InputStream. If null is returned no response body was returned because no read data
     * was available.
     *
     * @param responseType The response type {byte[], String or InputStream}
     * @param urlStr URL including protocol, host and port
     * @return The request response as an Object or null if response body does not exist, because no read data was available
     * @exception NetworkCameraException Thrown if network error occurred or response not valid
     */
    public static Object sendRequest(byte responseType, String urlStr) throws NetworkCameraException {
        // The URL string must carry the protocol itself. A malformed string raises
        // NetworkCameraException with GENENERAL_HTTP_ERROR_CODE.
        URL url = createURL(urlStr);
        return processRequest(responseType, url, null);
    }

    /**
     * Send a request to camera and return a response as an object. The method uses <code>createURL</code> methods to construct the
     * URL used. The response type depends on the specified type, as it can be a byte[], String or InputStream. If null is returned
     * no response body was returned because no read data was available.
     *
     * @param responseType The response type {byte[], String or InputStream}
     * @param host The IP or computer address of the camera. It can include the protocol prefix though it is not needed
     * @param port The port on which the camera http server listens
     * @param requestURI The URI of the request e.g. /axis-cgi/camera/camcontrol.cgi
     * @param requestParams The parameters sent as part of the URI, e.g. camera=1&rcommand=stop
     * @return The request response as an Object or null if response body does not exist, because no read data was available
     * @exception NetworkCameraException Thrown if network error occurred or response not valid
     */
    public static Object sendRequest(byte responseType, String host, int port, String requestURI, Properties requestParams)
            throws NetworkCameraException {
        URL url = createURL(host, port, requestURI, requestParams);
        return processRequest(responseType, url, null);
    }

    /**
     * Send a request with authentication to camera and return a response as an object. The response type depends on the specified
     * type, as it can be a byte[], String or InputStream. If null is returned no response body was returned because no read data
     * was available.
     *
     * @param responseType The response type {byte[], String or InputStream}
     * @param urlStr URL including protocol, host, port and request parameters
     * @param authorizationBase64 The authorizationString to use (base 64 for username:password). Can be null.
     * @return The request response as an Object or null if response body does not exist, because no read data was available
     * @exception NetworkCameraException Thrown if network error occurred or response not valid
     */
    public static Object sendRequest(byte responseType, String urlStr, String authorizationBase64) throws NetworkCameraException {
        URL url = createURL(urlStr);
        return processRequest(responseType, url, authorizationBase64);
    }

    /**
     * Send a request with authentication to camera and return a response as an object. The method uses <code>createURL</code>
     * methods to construct the URL used. The response type depends on the specified type, as it can be a byte[], String or
     * InputStream. If null is returned no response body was returned because no read data was available.
     *
     * @param responseType The response type {byte[], String or InputStream}
     * @param host The IP or computer address of the camera. It can include the protocol prefix though it is not needed
     * @param port The port on which the camera http server listens
     * @param requestURI The URI of the request e.g. /axis-cgi/camera/camcontrol.cgi
     * @param requestParams The parameters sent as part of the URI, e.g. camera=1&rcommand=stop
     * @param authorizationBase64 The authorizationString to use (base 64 for username:password). Can be null
     * @return The request response as an Object or null if response body does not exist, because no read data was available
     * @exception NetworkCameraException Thrown if network error occurred or response not valid
     */
    public static Object sendRequest(byte responseType, String host, int port, String requestURI, Properties requestParams,
            String authorizationBase64) throws NetworkCameraException {
        URL url = createURL(host, port, requestURI, requestParams);
        return processRequest(responseType, url, authorizationBase64);
    }

    /**
     * Send a request with authentication to camera and return a response as an object. The response type depends on the specified
     * type, as it can be a byte[], String or InputStream. If null is returned no response body was returned because no read data
     * was available.
     *
     * @param responseType The response type {byte[], String or InputStream}
     * @param urlStr URL including protocol, host, port and request parameters
     * @param username The username to use for authentication
     * @param password The password to use for authentication
     * @return The request response as an Object or null if response body does not exist, because no read data was available
     * @exception NetworkCameraException Thrown if network error occurred or response not valid
     */
    public static Object sendRequest(byte responseType, String urlStr, String username, String password)
            throws NetworkCameraException {
        // The credentials are encoded on every call. If either is null, no Authorization header is
        // sent.
        URL url = createURL(urlStr);
        String authorizationBase64 = encodeBase64(username, password);
        return processRequest(responseType, url, authorizationBase64);
    }

    /**
     * Send a request with authentication to camera and return a response as an object. The method uses <code>createURL</code>
     * methods to construct the URL used. The response type depends on the specified type, as it can be a byte[], String or
     * InputStream. If null is returned no response body was returned because no read data was available.
     *
     * @param responseType The response type {byte[], String or InputStream}
     * @param host The IP or computer address of the camera. It can include the protocol prefix though it is not needed
     * @param port The port on which the camera http server listens
     * @param requestURI The URI of the request e.g. /axis-cgi/camera/camcontrol.cgi
     * @param requestParams The parameters sent as part of the URI, e.g. camera=1&rcommand=stop
     * @param username The username to use for authentication
     * @param password The password to use for authentication
     * @return The request response as an Object or null if response body does not exist, because no read data was available
     * @exception NetworkCameraException Thrown if network error occurred or response not valid
     */
    public static Object sendRequest(byte responseType, String host, int port, String requestURI, Properties requestParams,
            String username, String password) throws NetworkCameraException {
        // Same as the overload above, but with the URL built from its parts.
        URL url = createURL(host, port, requestURI, requestParams);
        String authorizationBase64 = encodeBase64(username, password);
        return processRequest(responseType, url, authorizationBase64);
    }

    /**
     * Method to encode a username and password into a string in base64 format. It is used to construct Basic Authentication along
     * with the HTTP 1.0 protocol used.
     *
     * @param username The username to use for authentication
     * @param password The password to use for authentication
     * @return A string containing a base64 encoding (without new line character) of username:password or null if either username
     * or password is null
     */
    public static String encodeBase64(String username, String password) {
        // Both values must be non-null; an empty string is still encoded here. Example: "user" and
        // "pass" give the Base64 of "user:pass".
        if (username != null && password != null) {
            // getBytes uses the platform default charset, so non-ASCII credentials depend on the
            // platform.
            byte[] bytes = (new String(username + ":" + password)).getBytes();
            String authorizationBase64 = new String(Base64.encode(bytes));
            // Assumes the encoder always adds exactly one trailing newline. If it did not, the
            // last Base64 character would be cut off.
            authorizationBase64 = authorizationBase64.substring(0, authorizationBase64.length() - 1); // There's a new line character
            return authorizationBase64;
        } else {
            return null;
        }
    }

    /**
     * The whole body is read and the connection closed before returning, for every response type,
     * so even STREAM_RESPONSE_TYPE returns an in-memory stream. Returns null only for 204.
     */
    private static Object processRequest(byte responseType, URL url, String authorizationBase64) throws NetworkCameraException {
        CameraHttpConnection conn = openConnection(url, authorizationBase64);
        // A null connection here means a 204 No Content response.
        if (conn == null) {
            if (Logger.isDebugOn(LOG_LEVEL)) {
                Logger.debug(LOG_LEVEL, "No content for read");
            }
            return null;
        } else {
            switch (responseType) {
                case BYTE_ARRAY_RESPONSE_TYPE:
                    byte[] responseBytes = readResponse(conn);
                    conn.disconnect();
                    return responseBytes;
                case STRING_RESPONSE_TYPE:
                    responseBytes = readResponse(conn);
                    conn.disconnect();
                    // Decoded with the platform default charset.
                    return new String(responseBytes);
                case STREAM_RESPONSE_TYPE:
                    responseBytes = readResponse(conn);
                    conn.disconnect();
                    return new ByteArrayInputStream(responseBytes);
            }
        }
        // Default return
        byte[] responseBytes = readResponse(conn);
        conn.disconnect();
        return responseBytes;
    }

    /**
     * Returns null only for 204. Any other status besides 200 and 304 throws, and that exception
     * is the only error path besides the connect failure.
     */
    private static CameraHttpConnection openConnection(URL url, String authorizationBase64) throws NetworkCameraException {
        if (Logger.isDebugOn(LOG_LEVEL)) {
            Logger.debug(LOG_LEVEL, "Open connection to " + url);
        }

        CameraHttpConnection conn = null;
        try {
            // Any failure while connecting or reading headers, including the -1 response code of a
            // bad status line, first shows here or in hasContent.
            conn = new CameraHttpConnection(url, authorizationBase64);
        } catch (Exception e) {
            throw new NetworkCameraException("Open connection to " + url + " failed. Reason: " + e.getMessage(),
                    NetworkCameraException.CONNECTION_FAILED_ERROR_CODE);
        }

        // The socket is not closed when this returns null or when hasContent throws.
        if (hasContent(conn)) {
            return conn;
        } else {
            return null;
        }
    }

    /**
     * A bad status line gives -1, which falls to the default case and is reported as a general
     * HTTP error.
     */
    private static boolean hasContent(CameraHttpConnection conn) throws NetworkCameraException {
        int responseCode = conn.getResponseCode();

        switch (responseCode) {
            case 200: // OK
                return true;
            case 204: // No Content
                return false;
            // A 304 is treated as a body to read, which will usually be empty.
            case 304: // Not Modified
                return true;
            case 401: // Unauthorized
                throw new NetworkCameraException("Request failed. Unauthorized request",
                        NetworkCameraException.UNAUTHORIZED_HTTP_ERROR_CODE);
            case 404: // Not Found
                throw new NetworkCameraException("Request failed. Reason: HTTP response code " + responseCode,
                        NetworkCameraException.HTTP_404_NOT_FOUND_ERROR_CODE);
            default:
                throw new NetworkCameraException("Request failed. Reason: HTTP response code " + responseCode,
                        NetworkCameraException.GENENERAL_HTTP_ERROR_CODE);
        }
    }

    private static URL createURL(String urlStr) throws NetworkCameraException {
        try {
            return new URL(urlStr);
        } catch (MalformedURLException e) {
            throw new NetworkCameraException("Malformed URL: " + urlStr, NetworkCameraException.GENENERAL_HTTP_ERROR_CODE);
        }
    }

    private static URL createURL(String host, int port, String requestURI, Properties requestParams) throws NetworkCameraException {
        StringBuffer sb = new StringBuffer();

        // Make sure host starts with http
        if (!host.startsWith("http://")) {
            host = "http://" + host;
        }
        sb.append(host);

        // Make sure port is included
        sb.append(":").append(port);

        // Make sure requestURI starts with /
        if (!requestURI.startsWith("/")) {
            requestURI = "/" + requestURI;
        }
        sb.append(requestURI);

        if (requestParams != null) {
            sb.append("?");
            Enumeration e = requestParams.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                String value = requestParams.getProperty(key);
                sb.append(key).append("=").append(value);

                if (e.hasMoreElements()) {
                    sb.append("&");
                }
            }
        }

        String urlStr = sb.toString();

        try {
            return new URL(urlStr);
        } catch (MalformedURLException e) {
            throw new NetworkCameraException("Malformed URL: " + urlStr, NetworkCameraException.GENENERAL_HTTP_ERROR_CODE);
        }
    }

    /**
     * Reads until the server closes the connection, which HTTP/1.0 guarantees after the body. A
     * read that waits more than the 2000 ms socket timeout fails with NetworkCameraException.
     */
    private static byte[] readResponse(CameraHttpConnection conn) throws NetworkCameraException {
        InputStream in = null;
        byte[] cachedBytes = null;
        // The content length is not known in advance, so read until the end of the stream.
        try {
            // Bytes are copied in chunks of BUFFER_SIZE (2048) into an in-memory buffer, so the
            // whole body is held in memory.
            byte[] data = new byte[BUFFER_SIZE];
            in = conn.getInputStream();
            ByteArrayOutputStream cacheOut = new ByteArrayOutputStream();
            BufferedOutputStream dest = new BufferedOutputStream(cacheOut, BUFFER_SIZE);

            int count;

            while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
                dest.write(data, 0, count);
            }
            dest.flush();
            // Closing the ByteArrayOutputStream has no effect, so toByteArray below still works
            // after the close.
            dest.close();

            cachedBytes = cacheOut.toByteArray();
        } catch (IOException e) {
            throw new NetworkCameraException("Failed to read response. Reason: " + e.getMessage(),
                    NetworkCameraException.GENENERAL_HTTP_ERROR_CODE);
        }

        return cachedBytes;
    }
}
