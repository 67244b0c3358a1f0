/*
 * Sends ONVIF SOAP requests to one camera service endpoint over an HttpConnection and turns the
 * replies into OnvifResponse objects. Each constructor calls init, which configures the connection
 * for POST with credentials and optional timeouts from system properties. sendRequest wraps the
 * body in an envelope and adds a WS-Security header when SOAP authorization is on and credentials
 * exist. It posts the result and parses the reply, mapping HTTP 401, SOAP faults, timeouts and
 * other failures to CameraException. setCameraTimestamp should be called once the camera's clock
 * is known; until then the header timestamps use the local clock. Debug output goes to stdout
 * while the printOn system property is true.
 */
package com.zennotec.cp.impl.sys.ncc.onvif.port;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.w3c.dom.Node;

public class OnvifRequest
{
    public static final String PROPERTY_PRINT_ON_KEY = "cameras.onvif.printOn";
    public static final String PROPERTY_CONNECT_TIMEOUT_KEY = "cameras.onvif.connect.timeout";
    public static final String PROPERTY_REQUEST_TIMEOUT_KEY = "cameras.onvif.request.timeout";
    
    public static final String DEFAULT_ONVIF_SERVICE_URI = "/onvif/device_service";
    
    public static final String ONVIF_CONTENT_TYPE = "application/soap+xml; charset=utf-8;";
    
    // http connection
    private HttpConnection conn;
    
    // onvif SOAP security
    private long cameraTimestamp;
    /**
     * Local time, in milliseconds, taken together with cameraTimestamp; the time elapsed since it
     * is added to the camera time when building headers.
     */
    private long fwTimestamp;
    /**
     * When true and credentials are present, each request carries a WS-Security header. It is
     * enabled by default in init.
     */
    private boolean useSOAPAuthorization;

    public OnvifRequest(String host, int port, String username, String password, String uri)
    {
        if(host == null) {
            throw new IllegalArgumentException("Invalid host");
        } else if(port == -1) {
            port = 80;
        }
        
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("http://").append(host).append(":").append(port);
            if(uri != null && uri.length() > 0) {
                sb.append(uri);
            }
            
            init(new URL(sb.toString()), username, password);
        } catch (MalformedURLException me) {
            throw new IllegalArgumentException(me.getMessage());
        }
    }
    
    public OnvifRequest(String url, String username, String password)
    {
        try {
            init(new URL(url), username, password);
        } catch (MalformedURLException me) {
            throw new IllegalArgumentException("Invalid URL: " + url);
        }
    }
    
    public void setAuthorizationInfo(String authorizationHeader, String authorizationType)
    {
        conn.setAuthorizationInfo(authorizationHeader, authorizationType);
    }
    
    /**
     * Returns null until the connection holds an authorization header; otherwise it returns
     * {header, type}.
     */
    public String[] getAuthorizationInfo()
    {
        String header = conn.getAuthorizationHeader();
        String type = conn.getAuthorizationType();
        
        if(header != null) {
            return new String[] { header, type };
        } else {
            return null;
        }
    }
    
    /**
     * Update onvif service url. Url can be specified as a absolute url - "http://server:80/service" or as relative url 
     * - "/service". 
     * 
     * @param url onvif service url
     * @throws IllegalArgumentException
     */
    public void setServiceURL(String url)
    {
        // A null url throws NullPointerException. For an absolute URL only its path and query are
        // kept, so the host and port set at construction remain in use.
        try {
            if(url.startsWith("/")) {
                conn.setURI(url);
            } else {
                conn.setURI(new URL(url).getFile());
            }
        } catch (MalformedURLException me) {
            throw new IllegalArgumentException("Invalid URL: " + url);
        }
    }
    
    public void enableSOAPAuthorization(boolean enabled)
    {
        this.useSOAPAuthorization = enabled;
    }
    
    public OnvifResponse sendRequest(String soapBody, String command, String commandWSDL) throws CameraException
    {
        return sendRequestInternal(soapBody, command, commandWSDL);
    }
    
    /**
     * A 401 status throws at once, before the body is parsed. Any other non-200 status also
     * throws, because parseOnvifFault always returns a fault object. The sub-code is compared as
     * exact text, prefix included, so only "ter:NotAuthorized" maps to UNAUTHORIZED. The
     * IllegalArgumentException catch covers the empty-body case raised by parseSOAPResponse. A
     * CameraException thrown inside is rethrown unchanged, which keeps its code from being
     * rewrapped as COMMUNICATION_ERROR.
     */
    private OnvifResponse sendRequestInternal(String soapBody, String command, String commandWSDL) throws CameraException
    {
        try {
            long t1 = System.currentTimeMillis();
            
            if(isPrintOn()) {
                print("Sending onvif request: " + toString() + " command: " + command + "\r\n" + soapBody);
            }
            
            // With an action, the header becomes the fixed type followed by '
            // action="<commandWSDL>"'; without one, the action parameter is left off.
            String contentType = ONVIF_CONTENT_TYPE + (commandWSDL != null ? " action=\"" + commandWSDL + "\"" : "");
            String requsetData = generateSOAPRequest(soapBody);
            
            conn.setContentType(contentType);
            conn.setRequestData(requsetData);
            HttpResponse httpResponse = conn.sendRequest();
            
            if(isPrintOn()) {
                print("Received response: code=" + httpResponse.getResponseCode() + " authroization=" + getAuthorizationDetails() + " time=" + httpResponse.getExecutionTime());
            }
            
            int code = httpResponse.getResponseCode();
            
            if(code == 401) {
                throw new CameraException("OnvifRequest failed. Unauthorized(HTTP). Request: " + toString() + " {" + command + "}", CameraException.UNAUTHORIZED, null);
            }
            
            Node parsedSOAPData = parseSOAPResponse(httpResponse);
            
            if(code != 200) {
                Node faultResponse = OnvifParser.getNode("Fault", parsedSOAPData);
                OnvifFault fault = parseOnvifFault(code, faultResponse);
                if(fault != null) {
                     if("ter:NotAuthorized".equals(fault.getSubCode())) {
                         throw new CameraException("OnvifRequest failed. Unauthorized(SOAP). Request: " + toString() + " {" + command + "}", CameraException.UNAUTHORIZED, null);
                     } else {
                         throw new CameraException("OnvifRequest failed! Fault: " + fault + " Request: " + toString() + " {" + command + "}", CameraException.COMMUNICATION_ERROR, null);
                     }
                }
            }
            
            // The time covers building, sending and parsing, measured from the start of this
            // method.
            long executionTime = System.currentTimeMillis() - t1;
            return new OnvifResponse(httpResponse, parsedSOAPData, executionTime);
        } catch (IllegalArgumentException iae) {
            throw new CameraException("OnvifRequest failed. Missing response. Request: " + toString() + " {" + command + "}", CameraException.COMMUNICATION_ERROR, null);
        } catch (SocketTimeoutException se) {
            throw new CameraException("OnvifRequest failed. Timeout. Request: " + toString() + " {" + command + "}", CameraException.TIMEOUT, null);
        } catch (CameraException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CameraException("OnvifRequest failed. Reson: " + e.getMessage() + " Request: " + toString() + " {" + command + "}", CameraException.COMMUNICATION_ERROR, e);
        }
    }
    
    /**
     * Later security headers use cameraTimestamp + (now - fwTimestamp). For example, camera 1000,
     * reference 400 and now 700 give 1300. Passing -1 as cameraTimestamp switches back to the
     * local clock.
     */
    public void setCameraTimestamp(long cameraTimestamp, long fwTimestamp)
    {
        this.cameraTimestamp = cameraTimestamp;
        this.fwTimestamp = fwTimestamp;
        
        if(isPrintOn()) {
            print("Set camera timestamp: " + HttpSecurityHelper.generateUTCDate(cameraTimestamp));
        }
    }
    
    public String getAuthorizationDetails()
    {
        // Gives text such as "soap/Digest" or "null/null"; a missing part prints as the literal
        // "null".
        String soap = useSOAPAuthorization ? "soap" : null;
        String http = conn.getAuthorizationType();
        return soap + "/" + http;
    }
    
    public String toString()
    {
        return conn.toString();
    }
    
    /// private
    
    private void init(URL url, String username, String password)
    {
        // A URL without a port gets 80. getFile keeps both the path and the query string as the
        // request URI.
        String host = url.getHost();
        int port = url.getPort();
        if(port == -1) {
            port = 80;
        }
        
        String uri = url.getFile();
        
        conn = new HttpConnection(host, port, uri);
        conn.setUserData(username, password);
        conn.setMethod("POST");
        conn.setRetryOnUnauthorized(true);
        
        // init properties
        String connectTimeout = System.getProperty(PROPERTY_CONNECT_TIMEOUT_KEY);
        String requestTimeout = System.getProperty(PROPERTY_REQUEST_TIMEOUT_KEY);
        
        // A timeout value that is not an integer throws NumberFormatException out of the
        // constructor.
        if(connectTimeout != null) {
            conn.setConnectTimeout(Integer.parseInt(connectTimeout));
        }
        
        if(requestTimeout != null) {
            conn.setRequestTimeout(Integer.parseInt(requestTimeout));
        }
        
        // -1 marks the camera clock as unknown, so generateSOAPAuthorization falls back to
        // System.currentTimeMillis.
        cameraTimestamp = -1;
        fwTimestamp = 1;
        useSOAPAuthorization = true;
        
        if(isPrintOn()) {
            print("Init onvif request: " + conn);
        }
    }
    
    private String generateSOAPRequest(String soapBody)
    {
        // The security header, which may be empty, goes between SOAP_START and SOAP_BODY, and the
        // caller's body goes before SOAP_END.
        StringBuffer sb = new StringBuffer();
        sb.append(OnvifControl.SOAP_START);
        sb.append(generateSOAPAuthorization());
        sb.append(OnvifControl.SOAP_BODY);
        sb.append(soapBody);
        sb.append(OnvifControl.SOAP_END);
        return sb.toString();
    }
    
    private String generateSOAPAuthorization()
    {
        // Gives no header when SOAP authorization is off or the connection has no credentials.
        if(!useSOAPAuthorization || !conn.hasUserData()) {
            return "";
        }
        
        long timestamp = 0;
        
        if(cameraTimestamp != -1) {
            long timePassed = System.currentTimeMillis() - fwTimestamp;
            timestamp = cameraTimestamp + timePassed;
            
            if(isPrintOn()) {
                print("Use SOAP timestamp: " + HttpSecurityHelper.generateUTCDate(timestamp) + " (" + timePassed + " delta)");
            }
        } else {
            timestamp = System.currentTimeMillis();
            
            if(isPrintOn()) {
                print("WARNNING: Use current timestamp");
            }
        }
        
        // If the header cannot be built, the request is still sent, with an empty header instead.
        try {
            return HttpSecurityHelper.generateSecuritySOAPHeader(conn.getUsername(), conn.getPassword(), timestamp);
        } catch (Exception e) {
            if(isPrintOn()) {
                print("ERROR generating security header");
                e.printStackTrace();
            }
            
            return "";
        }
    }
    
    /**
     * The body is decoded as UTF-8. An empty or missing body throws IllegalArgumentException,
     * which sendRequestInternal reports as a missing response. A reply without a Body element
     * returns null.
     */
    private Node parseSOAPResponse(HttpResponse httpResponse) throws Exception
    {
        int responseCode = httpResponse.getResponseCode();
        String response = httpResponse.getResponseData("UTF-8");
            
        if(isPrintOn()) {
            print("Parsing response. Code: " + responseCode + ". Length: " + (response != null ? response.length() : 0));
        }
        
        if(response == null || response.length() == 0) {
            throw new IllegalArgumentException("Missing response");
        }
        
        long t1 = System.currentTimeMillis();
        
        Node node = null; 
        
        try {
            node = OnvifParser.parseSOAPMessage(response);
        } catch (Exception e) {
            throw new Exception("Parsing exception: " + e.getMessage());
        }
        
        long t2 = System.currentTimeMillis();

        if(isPrintOn()) {
            print("Parsing finished time:" + (t2 - t1));
        }
        
        return node;
    }
    
    /**
     * Never returns null. A missing fault element gives "n/a" for all three parts. A missing
     * sub-element gives null for that part, because getNodeValue returns null rather than
     * throwing; "n/a" appears only when a lookup throws.
     */
    private static OnvifFault parseOnvifFault(int code, Node faultResponse)
    {
        if(faultResponse == null) {
            return new OnvifFault(code, "n/a", "n/a", "n/a");
        }
        
        String subCode = null;
        String reason = null;
        String detail = null;
        
        try {
            subCode = OnvifParser.getNodeValue(new String[] { "Code", "Subcode", "Value" }, faultResponse);
        } catch (Exception e) {
            subCode = "n/a";
        }
        
        try {
            reason = OnvifParser.getNodeValue(new String[] { "Reason", "Text" }, faultResponse);
        } catch (Exception e) {
            reason = "n/a";
        }
        
        try {
            detail =  OnvifParser.getNodeValue(new String[] { "Detail", "Text" }, faultResponse);
        } catch (Exception e) {
            detail = "n/a";
        }
        
        return new OnvifFault(code, subCode, reason, detail);
    }
    
    private boolean isPrintOn()
    {
        // Reads the system property on every call, so output can be switched on or off while
        // running; only "true", in any case, enables it.
        return Boolean.getBoolean(PROPERTY_PRINT_ON_KEY);
    }
    
    private void print(String msg)
    {
        System.out.println("[ONVIF] " + msg);
    }
}
