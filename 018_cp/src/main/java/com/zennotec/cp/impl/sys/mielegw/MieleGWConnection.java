package com.zennotec.cp.impl.sys.mielegw;

import java.io.IOException;
import java.net.URL;

/**
 * This is the Connection class used to talk to the Miele Gateway.
 *
 */
public class MieleGWConnection extends SimpleHttpConnection {
    /**
     * The content type prefix we expect to see in the HTTP header when we talk to the Miele GW devices.
     */
    private static final String HEADER_CONTENT_TYPE = "content-type:"; // NOI18N

    /**
     * The stored value of content type found in the header.
     */
    private String headerContentType;

    /**
     * Constructs a new MieleGW Connection.
     *
     * @param address the address of the device to communicate to
     * @param authorizationBase64 security information (if any) as it should appear in the Authorization header.
     * @throws IOException if any network error occurs.
     */
    public MieleGWConnection(URL address, String authorizationBase64) throws IOException {
        // The parent constructor reads the headers and calls foundResponseHeader before this
        // object's own field initialisers would run; headerContentType has none, so the value set
        // there survives.
        super(address, authorizationBase64); // We call the parent constructor and it will issue the HTTP GET
        // then we handle the foundResponseHeader and will store content type.
    }

    /**
     * Overrides the parent method to intercept the processing of the HTTP header.
     *
     * @param header the header which was read
     */
    protected void foundResponseHeader(String header) {
        super.foundResponseHeader(header);

        // Matched case-insensitively because header names differ in case between servers; the
        // stored value keeps any leading space after the colon.
        if ((header != null) && (header.toLowerCase().startsWith(HEADER_CONTENT_TYPE))) {
            // For "Content-Type: text/xml" this stores " text/xml", which is why isXMLContent
            // searches with indexOf rather than comparing.
            headerContentType = header.substring(HEADER_CONTENT_TYPE.length());
        }
    }

    /**
     * Returns the content type of the message.
     * We expect this to be text/xml for the Miele gateway.
     *
     * @return the content type (e.g. as in the HTTP resoponse header)
     */
    public String getContentType() {
        return headerContentType;
    }

    /**
     * Check if this is an xml based content.
     *
     * @return true if xml content type
     */
    public boolean isXMLContent() {
        return (headerContentType != null) && (headerContentType.toLowerCase().indexOf("text/xml") != -1); // NOI18N
    }
}
