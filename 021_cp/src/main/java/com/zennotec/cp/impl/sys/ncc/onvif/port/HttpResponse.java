/*
 * Holds the result of one HttpConnection exchange: the status code, the raw body bytes, the header
 * map with lower-case keys, the elapsed milliseconds, and the authorization header and type that
 * produced it. HttpConnection.sendRequest reads the authorization type to decide whether to retry
 * after a 401.
 */
package com.zennotec.cp.impl.sys.ncc.onvif.port;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HttpResponse {
    /**
     * Lower case because HttpConnection lowercases every header name before storing it.
     */
    public static final String HEADER_WWW_AUTHENTICATE_KEY="www-authenticate";
    private int responseCode;
    private byte[] response;

    private Map headers;

    private String authorizationHeader;

    private String authorizationType;

    private long executionTime;

    public HttpResponse(int responseCode, byte[] response, Map headers, long executionTime) {
        this.responseCode = responseCode;
        this.response = response;
        this.headers = headers;
        this.executionTime =executionTime;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getResponse() {
        return response;
    }

    public String getResponseData(String encoding)
            throws UnsupportedEncodingException {
        // Decodes the raw body with the named charset; an unknown name throws
        // UnsupportedEncodingException.
        return new String(response, encoding);
    }

    public String getHeaderValue(String key) {
        if (headers == null)
            return null;

        // The key must be in lower case to match the stored names; an absent header gives null.
        return (String)headers.get(key);
    }

    public Map getHeaders() {
        return headers;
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

    public long getExecutionTime()
    {
        // Milliseconds from just before connecting until the response was built.
        return executionTime;

    }

    public String toString()
    {
        return "code: " + responseCode + " authroization: " + authorizationType + " time: " + executionTime + " Length: " + response.length;
    }
}
