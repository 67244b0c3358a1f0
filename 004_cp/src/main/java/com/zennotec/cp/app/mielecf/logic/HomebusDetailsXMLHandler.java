package com.zennotec.cp.app.mielecf.logic;

import com.zennotec.cp.app.mielecf.MieleAppliance;
import com.zennotec.cp.app.mielecf.MieleConstants;
import com.zennotec.cp.app.mielecf.app.MieleApplianceWrapper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * This class implements the SAX Default Handler for the HomebusDetailsConnection.
 * It has the XML state machine of the parsing process.
 */
public class HomebusDetailsXMLHandler extends DefaultHandler {

	/**
	 * The key tag.
	 */
	public static final String KEY_TAG = "key";

	/**
	 * The action tag.
	 */
	public static final String ACTION_TAG = "action";

	/**
	 * The ERROR tag.
	 */
	public static final String ERROR_TAG = "error";

	/**
	 * The ERROR TYPE tag.
	 */
	public static final String ERRORTYPE_TAG = "error-type";

	/**
	 * The MESSAGE tag.
	 */
	public static final String MESSAGE_TAG = "message";

	/**
	 * Field current.
	 */
	private MieleAppliance current;

	/**
	 * Field counter.
	 */
	private int counter = 0;

	/**
	 * Field error.
	 */private boolean error = false;
	private boolean parseMessage = false;
	private String errMessage;

	/**
	 * Field aCtrl.
	 */
	private MieleApplianceWrapper aCtrl;

	/**
	 * Constructor for HomebusDetailsXMLHandler.
	 * @param wrapper appliance used for resource lookups.
	 */
	public HomebusDetailsXMLHandler(MieleApplianceWrapper wrapper) {
		aCtrl = wrapper;
	}
	
	public MieleAppliance getApplianceInfo() {
		return current;
	}

	/**
	 * Method startDocument.
	 * @throws SAXException
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		super.startDocument();
		counter = 0;
		error = false;
		parseMessage = false;
		// Reset per document so a reused handler does not carry the keys, errors or message text
		// of the previous parse.
		errMessage = new String();
		current = new MieleAppliance();
	}

	/**
	 * Method endDocument.
	 * @throws SAXException
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	/**
	 * Method startElement.
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes
	 * @throws SAXException
	 * @see org.xml.sax.ContentHandler#startElement(String, String, String, Attributes)
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			try {
			// After an <error> element, key and action tags are ignored for the rest of the
			// document.
			if (qName.equals(ERROR_TAG)) {
				error = true;
				return;
			}
			
			if (error == false) {
				String variableName;
				// Check the key element
				if (qName.equals(KEY_TAG)) {
					// Position counts only the <key> tags that have a name, in document order. The
					// 1st is the appliance name and the 2nd is the state text.
					counter++;
					variableName = attributes.getValue("name");
					String variableValue = attributes.getValue("value");
					if (variableName == null) {
						// A rethrown SAXException aborts the whole parse. Other exceptions are
						// only printed.
						throw new SAXException("Not valid <key> tag!");
					}

					// The name of the appliance is the first value key
					if (counter == 1) {
						current.name = variableValue;
					}

					// The appliance state is the second key value
					if (counter == 2) {
						current.stateText = variableValue;
					}

					// Take it only if it is not "-" present
					if (!"-".equals(variableValue))
					{
						String nameVal[] = { variableName, variableValue };
						current.props.add(nameVal);
					}
					return;
				}

				// Check the action element
				if (qName.equals(ACTION_TAG)) {
					variableName = attributes.getValue("name");
					String variableURL = attributes.getValue("URL");
					String nameURL[] = { variableName, variableURL };
					current.actions.add(nameURL);
					return;
				}
			}
			
			// Additional parsing if error appeared
			if (error == true && (qName.equals(MESSAGE_TAG) || qName.equals(ERRORTYPE_TAG))) {
			    // Text collection starts only inside a message or error-type element within an
			    // error.
			    parseMessage = true;
			    return;
			}
		} catch (SAXException saxe) {
			throw saxe;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Method characters.
	 * @param ch
	 * @param start
	 * @param length
	 * @throws SAXException
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
	    if (parseMessage) {
	        // Concatenates because SAX may split one text node across several characters() calls.
	        errMessage = errMessage.concat(new String(ch, start, length));
	    }
	}

	/**
	 * Method endElement.
	 * @param uri
	 * @param localName
	 * @param qName
	 * @throws SAXException
	 * @see org.xml.sax.ContentHandler#endElement(String, String, String)
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			if (qName.equals(MESSAGE_TAG)) {
			    parseMessage = false;
			    current.errors.add(errMessage);
			    errMessage = new String();
			}
			else if (qName.equals(ERRORTYPE_TAG)) {
			    parseMessage = false;
			    // Only the error type "appliance_missing", compared ignoring case and surrounding
			    // whitespace, replaces the state with the not-available texts.
			    if ("appliance_missing".equalsIgnoreCase(errMessage.trim()) == true) {
				    current.stateText = MieleConstants.getResource("NA_STATE", aCtrl);
				    current.props.add(new String[] {MieleConstants.getResource("STATE", aCtrl), MieleConstants.getResource("NO_SUCH_DEVICE_STATE", aCtrl)});
			    }
			    errMessage = new String();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Method debug.
	 * @param message
	 */
	private void debug(String message) {
	}
}
