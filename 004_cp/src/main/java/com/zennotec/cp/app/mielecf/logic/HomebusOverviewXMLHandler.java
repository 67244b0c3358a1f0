package com.zennotec.cp.app.mielecf.logic;

import com.zennotec.cp.app.mielecf.app.MieleApplianceWrapper;

import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * This class implements the SAX Default Handler for the
 * HomebusOverviewConnection. It has the XML state machine of the parsing
 * process.
 */

public class HomebusOverviewXMLHandler extends DefaultHandler {

    /**
     * Field appliances.
     */
    private Hashtable appliances;

    /**
     * Field addr.
     */
    private String addr;

    /**
     * Set only when a <devices> element is seen, and never reset, so a reused handler stays valid.
     */
    private boolean somethingParsed = false;

    private boolean flagClass = false;
    private boolean flagUID = false;
    private boolean flagName = false;
    private boolean flagState = false;

    private int parsedClass = -1;
    private String parsedUID = null;
    private String parsedName = null;
    private int parsedStateInt = -1;
    private String parsedStateString = null;
    private String parsedURL = null;

    /**
     * Constructor for HomebusOverviewXMLHandler.
     * 
     * @param apps
     * @param addr
     */
    HomebusOverviewXMLHandler(Hashtable apps, String addr) {
        this.appliances = apps;
        this.addr = addr;
    }

    /**
     * Method startDocument.
     * 
     * @throws SAXException
     * @see org.xml.sax.ContentHandler#startDocument()
     */
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    /**
     * Method endDocument.
     * 
     * @throws SAXException
     * @see org.xml.sax.ContentHandler#endDocument()
     */
    public void endDocument() throws SAXException {
        super.endDocument();
    }

    /**
     * Method startElement.
     * 
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     * @throws SAXException
     * @see org.xml.sax.ContentHandler#startElement(String, String, String,
     *      Attributes)
     */
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        try {
            // Tag names are matched ignoring case, unlike the details handler.
            if ("devices".equalsIgnoreCase(qName)) {
                somethingParsed = true;
            } else if ("class".equalsIgnoreCase(qName)) {
                flagClass = true;
            } else if ("name".equalsIgnoreCase(qName)) {
                flagName = true;
            } else if ("UID".equalsIgnoreCase(qName)) {
                flagUID = true;
            } else if ("state".equalsIgnoreCase(qName)) {
                flagState = true;
            } else if ("key".equalsIgnoreCase(qName)) {
                // Each <key> or <action> overwrites the previous value, so only the last one in a
                // device remains.
                parsedStateString = attributes.getValue("value");
            } else if ("action".equalsIgnoreCase(qName)) {
                parsedURL = attributes.getValue("URL");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Method parseString.
     * 
     * @param ch
     * @param start
     * @param length
     * @return String
     */
    private static String parseString(char[] ch, int start, int length) {
        return new String(ch, start, length);
    }

    /**
     * Method parseInt.
     * 
     * @param ch
     * @param start
     * @param length
     * @return int
     */
    private static int parseInt(char[] ch, int start, int length) {
        String tmp = new String(ch, start, length);
        try {
            return Integer.parseInt(tmp);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Text that is not a number yields Integer.MIN_VALUE instead of an exception.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Method characters.
     * 
     * @param ch
     * @param start
     * @param length
     * @throws SAXException
     * @see org.xml.sax.ContentHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // Only the first characters() chunk after a tag is taken and the flag is then cleared. A
        // value split into chunks keeps only its first part, e.g. "12" split as "1" and "2"
        // becomes 1.
        if (flagClass) {
            flagClass = false;
            this.parsedClass = parseInt(ch, start, length);
        } else if (flagUID) {
            flagUID = false;
            this.parsedUID = parseString(ch, start, length);
        } else if (flagName) {
            flagName = false;
            this.parsedName = parseString(ch, start, length);
        } else if (flagState) {
            flagState = false;
            this.parsedStateInt = parseInt(ch, start, length);
        }

    }

    /**
     * Method endElement.
     * 
     * @param uri
     * @param localName
     * @param qName
     * @throws SAXException
     * @see org.xml.sax.ContentHandler#endElement(String, String, String)
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        try {
            // Clears the flag in case the state element had no text.
            if ("state".equalsIgnoreCase(qName)) {
                flagState = false;
            } else if ("device".equalsIgnoreCase(qName)) {
                deviceParsed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Method deviceParsed.
     */
    private void deviceParsed() {

        // Clears any pending flags so text in the next device is not assigned to a stale field.
        this.flagClass = false;
        this.flagUID = false;
        this.flagName = false;
        this.flagState = false;

        populateState();
    }

    /**
     * method isValid.
     * 
     * @return boolean
     */
    boolean isValid() {
        return somethingParsed;
    }

    /**
     * Method populateState.
     */
    private void populateState() {

        // Runs once per device end under the table lock. Only the state int is reset, so the other
        // parsed fields carry over into the next device.
        synchronized (appliances) {
            Enumeration keys = appliances.keys();
            while (keys.hasMoreElements()) {
                MieleApplianceWrapper app = (MieleApplianceWrapper) keys
                        .nextElement();
            }
            // reset the parsed state for the next device
            parsedStateInt = -1;
        }
    }
}
