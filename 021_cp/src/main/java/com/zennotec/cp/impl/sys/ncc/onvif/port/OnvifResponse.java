/*
 * Holds the result of one ONVIF request: the raw HTTP response, its parsed SOAP Body node and the
 * time the whole request took. It is filled once in the constructor and read through getters, with
 * the data read back as UTF-8.
 */
package com.zennotec.cp.impl.sys.ncc.onvif.port;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Node;

public class OnvifResponse
{
    private HttpResponse httpResponse; 
    private Node parsedSOAPData;
    private long executionTime;
    
    public OnvifResponse(HttpResponse httpResponse, Node parsedSOAPData, long executionTime)
    {
        this.httpResponse = httpResponse;
        this.parsedSOAPData = parsedSOAPData;
        this.executionTime = executionTime;
    }

    public int getHTTPResponseCode()
    {
        return httpResponse.getResponseCode();
    }
    
    public String getHTTPResponseData() throws UnsupportedEncodingException
    {
        return httpResponse.getResponseData("UTF-8");
    }
    
    /**
     * Null when the reply had no SOAP Body element.
     */
    public Node getSOAPResponseData()
    {
        return parsedSOAPData;
    }
    
    public String toString()
    {
        // The length is the size of the raw response array, not the decoded text.
        return "{code: " + getHTTPResponseCode() + " length: " + httpResponse.getResponse().length + " time: " + executionTime + "}";
    }
}
