package com.zennotec.cp.sys.ncc;

import com.zennotec.cp.impl.sys.lib.SysLibLog;
import com.zalnoren.util.encode.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Helper class to send HTTP GET and POST requests to network 
 * cameras and receive HTTP responses.
 */

public class NetworkCameraRequest {
	
	/**
	 * Every debug call in this class is guarded by SysLibLog.isDebugOn with this level, so the log
	 * message string is only built when debug output at this level is enabled.
	 */
	public final static int LOG_LEVEL = 7;

	/**
	 * Log entry header that is displayed for method invocations of this 
	 * component
	 */
	private final static String HEADER = "NCC";
     
    /**
     * Signals a byte[] response type for sendRequest.
     */
     public final static byte BYTE_ARRAY_RESPONSE_TYPE = 0;
     
    /**
     * Signals a String response type for sendRequest.
     */
     public final static byte STRING_RESPONSE_TYPE = 1;
    
     /**
     * Signals a InputStream response type for sendRequest.
     */
     public final static byte STREAM_RESPONSE_TYPE = 2;
     
    /**
     * Buffer to use for reading response
     */      
    private final static int BUFFER_SIZE = 1024 * 2;
    
    /**
     * Signals a GET request.
     */
    public static byte GET_HTTP_REQUEST = 1;
    
    /**
     * Signals a POST request.
     */
    public static byte POST_HTTP_REQUEST = 2;
                
	/**
	 * Creates the URL, invokes the request as would a Web Browser using GET type submission
	 * and returns the specified response object.
	 * @param responseType Any of the types defined as public constants of this 
	 * class
	 * @param urlStr HTTP URL for producing HTTP GET request
	 * @return A String, byte[], or InputStream (depending on the
	 * responseType constant) conatining the HTTP response
	 * @exception NetworkCameraException Request could not be sent or the
	 * response could not be read or parsed
	 */
	public static Object sendRequest (byte responseType, String urlStr) 
		throws NetworkCameraException 
	{
        // Create new URL
        URL url = createURL(urlStr);
        
        // A null authorization means the request is sent without credentials.
        return processGetRequest(responseType, url, null);
	}

	/**
	 * Creates the URL, invokes the request as would a Web Browser using GET type submission
	 * and returns the specified response object.
     * @param responseType Any of the types defined as public constants of this class
     * @param host
     * @param port
     * @param requestURI
     * @param requestParams
     * @return A String, byte[], or InputStream (depending on the
     * responseType constant) conatining the HTTP response
     * @throws NetworkCameraException Request could not be sent or the
     * response could not be read or parsed
	 */
	public static Object sendRequest (byte responseType, String host, int port, 
	                                  String requestURI, Properties requestParams) 
        throws NetworkCameraException 
    {
        // Create URL manually
        URL url = createURL(host, port, requestURI, requestParams);
        
        return processGetRequest(responseType, url, null);
    }

	/**
	 * Creates the URL, invokes the request as would a Web Browser using GET type submission
	 * and returns the specified response object. Authorization parameters are base 64 encoded 
	 * and passed using HTTP BASIC method.
	 * @param responseType Any of the types defined as public constants of this class
	 * @param urlStr HTTP URL for producing HTTP GET request
	 * @param authorizationBase64 autherization base 64
	 * @return A String, byte[], or InputStream (depending on the
	 * responseType constant) conatining the HTTP response
	 * @exception NetworkCameraException Request could not be sent or the
	 * response could not be read or parsed
	 */
	public static Object sendRequest (byte responseType, String urlStr, String authorizationBase64) 
		throws NetworkCameraException 
	{
        // Create new URL
        URL url = createURL(urlStr);
        
        return processGetRequest(responseType, url, authorizationBase64);
	}

	/**
	 * Creates the URL, invokes the request as would a Web Browser using GET type submission
	 * and returns the specified response object. Authorization parameters are base 64 encoded 
	 * and passed using HTTP BASIC method.
	 * @param responseType Any of the types defined as public constants
	 * @param host
	 * @param port
	 * @param requestURI
	 * @param requestParams
	 * @param authorizationBase64 autherization base 64
	 * @return A String, byte[], or InputStream (depending on the
	 * responseType constant) conatining the HTTP response
	 * @exception NetworkCameraException Request could not be sent or the
	 * response could not be read or parsed
	 */
	public static Object sendRequest (byte responseType, String host, int port, 
	                                  String requestURI, Properties requestParams, 
	                                  String authorizationBase64) 
        throws NetworkCameraException 
    {
        // Create URL manually
        URL url = createURL(host, port, requestURI, requestParams);
        
        return processGetRequest(responseType, url, authorizationBase64);
	}

	/**
	 * Creates the URL, invokes the request as would a Web Browser using GET type submission
	 * and returns the specified response object. Authorization parameters are base 64 encoded 
	 * and passed using HTTP BASIC method.
	 * @param responseType Any of the types defined as public constants of this class
	 * @param urlStr HTTP URL for producing HTTP GET request
	 * @param username autherization user
	 * @param password autherization password
	 * @return A String, byte[], or InputStream (depending on the
	 * responseType constant) conatining the HTTP response
	 * @exception NetworkCameraException Request could not be sent or the
	 * response could not be read or parsed
	 */
	public static Object sendRequest (byte responseType, String urlStr, String username, String password) 
		throws NetworkCameraException 
	{
        // Create new URL
        URL url = createURL(urlStr);
        
        // Encode user and pass with Base64
        String authorizationBase64 = encodeBase64(username, password);
        
        // encodeBase64 returns null when either username or password is null, so such a call is
        // sent without credentials rather than failing.
        return processGetRequest(responseType, url, authorizationBase64);
	}

	/**
	 * Creates the URL, invokes the request as would a Web Browser using GET type submission
	 * and returns the specified response object. Authorization parameters are base 64 encoded 
	 * and passed using HTTP BASIC method.
	 * @param responseType Any of the types defined as public constants
	 * @param host
	 * @param port
	 * @param requestURI
	 * @param requestParams
	 * @param username autherization user
	 * @param password autherization password
	 * @return A String, byte[], or InputStream (depending on the
	 * responseType constant) conatining the HTTP response
	 * @exception NetworkCameraException Request could not be sent or the
	 * response could not be read or parsed
	 */
	public static Object sendRequest (byte responseType, String host, int port, 
	                                  String requestURI, Properties requestParams, 
	                                  String username, String password) 
        throws NetworkCameraException 
    {
        // Create URL manually
        URL url = createURL(host, port, requestURI, requestParams);
        
        // Encode user and pass with Base64
        String authorizationBase64 = encodeBase64(username, password);
        
        return processGetRequest(responseType, url, authorizationBase64);
	}

    /**
     * Creates the URL, invokes the request using POST type submission
     * and returns the specified response object.
     * @param responseType Any of the types defined as public constants of 
     * this class
     * @param host
     * @param port
     * @param requestURI
     * @param requestParams name value pairs of parameters to be submitted
     * @param authorizationBase64
     * @param postData
     * @param mimeType
     * @return A String, byte[], InputStream (depending on 
     * responseType constant) containing the HTTP response
     * @throws com.zennotec.cp.sys.ncc.NetworkCameraException Request could not be
     * sent or the
     * response could not be read or parsed
     */
	public static Object sendPostRequest (byte responseType, String host, int port, 
                                          String requestURI, Properties requestParams, 
                                          String authorizationBase64, 
                                          String postData, String mimeType) 
        throws NetworkCameraException 
    {
        // Create URL
        URL url = createURL(host, port, requestURI, null);

        // The URL is built without a query string here. The request parameters travel separately
        // to the POST connection, so they are not also appended to the URL.
        return processPostRequest(responseType, url, requestParams, authorizationBase64, postData, mimeType);
	}
	
    /**
     * Encodes the given username and password according to Base64.
     * @param username
     * @param password
     * @return the Base 64 encoded String, or null if one of the parameters is null
     */
    public static String encodeBase64(String username, String password) {
        // Stays null unless both username and password are given. Callers pass it on unchanged,
        // and null means no authorization.
        String authorizationBase64 = null;
        if (username != null && password != null) {
            // Encode user and pass with Base64
            byte[] bytes = new String(username + ":" +password).getBytes();
            authorizationBase64 = new String(Base64.encode(bytes));                 
            
            // Drop the last two characters of the encoded output
            authorizationBase64 = authorizationBase64.substring(0, authorizationBase64.length() - 2);
        }
        
        return authorizationBase64;
    }

    /**
     * Creates a GET connection, invokes the request and returns 
     * the specified response object.
     * @param responseType Any of the types defined as public constants of 
     * this class.
     * @param url
     * @param authorizationBase64
     * @return the response object, or null if there is no content
     * @throws com.zennotec.cp.sys.ncc.NetworkCameraException
     */
    private static Object processGetRequest(byte responseType, URL url, String authorizationBase64) 
        throws NetworkCameraException 
    {
        // Open GET connection
        CameraHttpConnection conn = openGetConnection(url, authorizationBase64);
        // openGetConnection returns null only for a 204 response. Other failures throw, so a null
        // result here always means the server sent no content.
        if (conn == null) {
			if (SysLibLog.isDebugOn(LOG_LEVEL)) {
				SysLibLog.debug(HEADER, LOG_LEVEL, "No content for read");
			}
            return null;
        }
        
        // Return the specified response object
        Object returnResponseObject;
        // Every branch reads the whole body into memory and disconnects before returning. The
        // stream type is therefore a ByteArrayInputStream over bytes already read, not a live
        // connection stream. An unknown responseType falls back to a byte array.
        switch (responseType) {
            case BYTE_ARRAY_RESPONSE_TYPE: {
                byte[] responseBytes = readResponse(conn);
                conn.disconnect();
                returnResponseObject = responseBytes;
                break;
            }
            case STRING_RESPONSE_TYPE: {
                byte[] responseBytes = readResponse(conn);
                conn.disconnect();
                // The bytes are decoded with the platform default charset.
                returnResponseObject =  new String(responseBytes);
                break;
            }
            case STREAM_RESPONSE_TYPE: {
                byte[] responseBytes = readResponse(conn);
                conn.disconnect();
                returnResponseObject = new ByteArrayInputStream(responseBytes);
                break;
            }
            default: {
                byte[] responseBytes = readResponse(conn);
                conn.disconnect();
                returnResponseObject = responseBytes;
                break;
            }
        }
        
        return returnResponseObject;
    }

    /**
     * Creates a POST connection, invokes the request as would a Web Browser 
     * using POST type submission
     * and returns the specified response object.
     * @param responseType Any of the types defined as public constants of 
     * this class
     * @param url
     * @param requestParams name value pairs of parameters to be submitted
     * @param authorizationBase64
     * @param postData the POST data (contents of the POST request)
     * @param mimeType the type of the POST request to create
     * @return A String, byte[], InputStream (depending on 
     * responseType constant) containing the HTTP response
     * @throws com.zennotec.cp.sys.ncc.NetworkCameraException Request could not be
     * sent or the
     * response could not be read or parsed
     */
    private static Object processPostRequest(byte responseType, URL url, 
                                             Properties requestParams, String authorizationBase64, 
                                             String postData, 
                                             String mimeType) 
        throws NetworkCameraException 
    {
        // Open POST connection
        CameraHttpConnection conn = openPostConnection(url, encodeRequestParameters(requestParams), authorizationBase64, 
                                                postData, mimeType);
        // A null connection means a 204 response, the same as on the GET path. Errors are thrown
        // instead of returned.
        if (conn == null) {
			if (SysLibLog.isDebugOn(LOG_LEVEL)) {
				SysLibLog.debug(HEADER, LOG_LEVEL, "No content for read");
			}
            return null;
        }
        
        // Return the specified response object
        Object returnResponseObject;
        // This follows the same rules as the GET path. The body is fully buffered and the
        // connection is closed before the result is built, and an unknown type yields a byte
        // array.
        switch (responseType) {
            case BYTE_ARRAY_RESPONSE_TYPE: {
                byte[] responseBytes = readResponse(conn);
                conn.disconnect();
                returnResponseObject = responseBytes;
                break;
            }
            case STRING_RESPONSE_TYPE: {
                byte[] responseBytes = readResponse(conn);
                conn.disconnect();
                returnResponseObject =  new String(responseBytes);
                break;
            }
            case STREAM_RESPONSE_TYPE: {
                byte[] responseBytes = readResponse(conn);
                conn.disconnect();
                returnResponseObject = new ByteArrayInputStream(responseBytes);
                break;
            }
            default: {
                byte[] responseBytes = readResponse(conn);
                conn.disconnect();
                returnResponseObject = responseBytes;
                break;
            }
        }
        
        return returnResponseObject;
    }
    
	/**
	 * Opens an HTTP connection to the given URL for GET request.
	 * @param url
	 * @param authorizationBase64
	 * @return the open connection, or null if there is no content
	 * @exception NetworkCameraException Unable to establish connection
	 */
	private static CameraHttpConnection openGetConnection (URL url, String authorizationBase64) 
	    throws NetworkCameraException 
	{
		if (SysLibLog.isDebugOn(LOG_LEVEL)) {
			SysLibLog.debug(HEADER, LOG_LEVEL, "Open GET HTTP connection to " + url);
		}
        
		// Reset connection
		CameraHttpConnection conn = null;

		// Open connection
		try {
			// Any exception from opening the connection, runtime ones included, is wrapped in a
			// NetworkCameraException with code 5. The POST path uses the same code.
			conn = new CameraHttpConnection(url, authorizationBase64);
		} 
		catch (Exception e) {
			throw new NetworkCameraException("Open connection to " + url + " failed. Reason: " + e.getMessage(), (byte) 5);
		}

		// Establish connection
		if (hasContent(conn)) {
			return conn;
		} 
		else {
			return null;
		}
	}

	/**
	 * Opens an HTTP connection to the given URL for POST request
	 * @param url
	 * @param requestParamsEncoded
	 * @param authorizationBase64
	 * @param postData
	 * @param mimeType
	 * @return the open connection, or null if there is no content
	 * @exception NetworkCameraException Unable to establish connection
	 */
    private static CameraHttpConnection openPostConnection (URL url, String requestParamsEncoded, String authorizationBase64,
        String postData, String mimeType) 
        throws NetworkCameraException 
    {
        if (SysLibLog.isDebugOn(LOG_LEVEL)) {
			SysLibLog.debug(HEADER, LOG_LEVEL, "Open POST HTTP connection to " + url);
        }

        // Reset connection
        CameraHttpConnection conn = null;
        
        // Open connection
        try {
            // The encoded parameters are handed to the connection together with the POST data and
            // MIME type instead of being placed in the URL. The parameter string is null when no
            // parameters were given.
            conn = new CameraHttpConnection(url, requestParamsEncoded, authorizationBase64, 
                                             postData, mimeType);
        }
        catch(Exception e) {
            throw new NetworkCameraException("Open connection to " + url + " failed. Reason: " + e.getMessage(), (byte) 5);
        }

        // Establish connection
        if (hasContent(conn)) {
            return conn;
        }
        else {
            return null;
        }
    }
	
	/**
	 * Processes the response code of an established HTTP connection.
	 * @param conn
	 * @return true if the response has content that can be read, false otherwise
	 * @exception NetworkCameraException Request error
	 */
	private static boolean hasContent (CameraHttpConnection conn) 
	    throws NetworkCameraException 
	{
		// Check response code
		int responseCode = conn.getResponseCode();
		// Only 200 and 304 count as readable and 204 as empty. 401 and 404 get their own error
		// codes, and any other status, other 2xx and 3xx codes included, throws with code 1.
		switch (responseCode) {
			case 200: {
				return true;
            }
			case 204: {
				return false;
            }
			case 304: {
				return true;
            }
			case 401: {
				throw new NetworkCameraException("Request failed. Unauthorized request", (byte) 2);
            }
			case 404: {
				throw new NetworkCameraException("Request failed. Reason: HTTP response code " + responseCode, (byte) 8);
            }
			default: {
				throw new NetworkCameraException("Request failed. Reason: HTTP response code " + responseCode, (byte) 1);
            }
        }
	}
    
    /**
     * Creates an URL object from the passed String.
     * @param urlStr
     * @return the created URL
     * @exception NetworkCameraException Unable to create URL
     */
    private static URL createURL (String urlStr) 
        throws NetworkCameraException 
    {
        URL url;
        try {
            url = new URL(urlStr);
        } 
        catch (MalformedURLException e) {
            throw new NetworkCameraException("Malformed URL: " + urlStr, (byte) 1);
        }
		return url;
    }

    /**
     * Creates an URL object from the passed host, port, requestURI
     * @param host the hostname
     * @param port
     * @param requestURI
     * @param requestParams name value pairs of parameters to be submitted
     * @return the created URL
     * @exception NetworkCameraException Unable to create URL
     */
    private static URL createURL (String host, int port, String requestURI, Properties requestParams) 
        throws NetworkCameraException 
    {
        // Create URL manually
        StringBuffer sb = new StringBuffer();
        
        if (!host.startsWith("http://")) {
            host = "http://" + host;
        }
        sb.append(host);
        
        // Append port
        sb.append(":").append(port);
        
        // With a null URI the URL ends right after the port number.
        if (requestURI != null) {
            
            // Append URI
            if (!requestURI.startsWith("/")) {
                requestURI = "/" + requestURI;
            }
            sb.append(requestURI);
        }
        
        // Append properties
        if (requestParams != null && requestParams.size() > 0) {
            // The query is only added when there is at least one parameter, so no bare "?" is ever
            // appended.
            sb.append("?").append(encodeRequestParameters(requestParams));                
        }
        String urlStr = sb.toString();
        
        URL url;
        try {
            url = new URL(urlStr);
        } 
        catch (MalformedURLException e) {
            throw new NetworkCameraException("Malformed URL: " + urlStr, (byte) 1);
        }
		return url;
    }

    /**
     * Encodes the name value pairs of parameters to be submitted, in a format
     * ready and suitable for use in HTTP requests.
     * @param requestParams name value pairs of parameters to be submitted
     * @return the encoded parameters
     */
    private static String encodeRequestParameters(Properties requestParams) {
        // Returns null rather than an empty string, so callers can tell that there are no
        // parameters.
        if (requestParams == null || requestParams.size() == 0) {
            return null;
        }
        
        StringBuffer sb = new StringBuffer();
        // Pairs come out in Properties key enumeration order, not insertion order. {a=1, b=2} may
        // give "a=1&b=2" or "b=2&a=1". Keys and values are appended as given, without
        // percent-escaping, and a key that is not a String fails the cast.
        for (Enumeration e = requestParams.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            String value = requestParams.getProperty(key);
            sb.append(key).append("=").append(value);

            // "&" goes only between pairs, so the result never ends with a separator.
            if (e.hasMoreElements()) {
                sb.append("&");
            }
        }
        
        return sb.toString();
    }

	/**
	 * Reads and caches the content of the response message body from an open connection.
	 * @param conn
	 * @return the cached content as byte array.
	 * @exception NetworkCameraException Unable to read response
	 */
	private static byte[] readResponse (CameraHttpConnection conn) 
	    throws NetworkCameraException 
	{
		try {
			// The body is read in chunks of BUFFER_SIZE (2048 bytes), but all of it is kept in
			// memory.
			byte data[] = new byte[BUFFER_SIZE];
			BufferedInputStream in = new BufferedInputStream (conn.getInputStream());
			 
			// Create byte array output stream
			ByteArrayOutputStream cacheOut = new ByteArrayOutputStream();
			BufferedOutputStream dest = new BufferedOutputStream(cacheOut, BUFFER_SIZE);
			
			// Read cached stream
			int count;
			// Reading stops only at end of stream (-1), so an endless response such as a
			// continuous MJPEG stream would never return from here.
			while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
			    dest.write(data, 0, count);
			}
			
			// Fill output stream
			dest.flush();
			// Closing flushes the buffered stream into cacheOut. Closing a ByteArrayOutputStream
			// has no effect, so toByteArray still returns the full content afterwards.
			dest.close();
			return cacheOut.toByteArray();
		} 
		catch (IOException e) {
			throw new NetworkCameraException("Failed to read response. Reason: " + e.getMessage(), (byte) 1);
		}
	}
}
