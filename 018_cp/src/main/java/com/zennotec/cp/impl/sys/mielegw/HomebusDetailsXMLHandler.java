/*
 * Fills a HomebusDevice from the gateway's details XML while a SAX parser streams it. Each key
 * element becomes an InfoLine and each action element an ActionInfo, both built from attributes.
 * Once an error element is seen, later keys and actions are ignored, and the text of message and
 * error-type elements is collected instead. Each message's text is added to the device as an
 * error. State is reset at startDocument, so one instance can parse several documents for the same
 * device.
 */
package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.cp.sys.mielegw.ActionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.InfoLine;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the homebus data from the XML supplied by Miele Gateway.
 * 
 */
public class HomebusDetailsXMLHandler
	extends DefaultHandler
{
	public final static String KEY_TAG="key";
	public final static String ACTION_TAG="action";
	public final static String ERROR_TAG="error";
	public final static String ERRORTYPE_TAG="error-type";
	public final static String MESSAGE_TAG="message";
	
	private HomebusDevice device;
	
	/**
	 * Once set, this stays true for the rest of the document; only startDocument clears it.
	 */
	private boolean error=false;
	private boolean parseMessage=false;
	private String errMessage;
	
	public HomebusDetailsXMLHandler(HomebusDevice device)
	{
		super();
		
		this.device=device;
	}

	@Override
	public void startDocument()
		throws SAXException
	{
		super.startDocument();
		
		error=false;
		parseMessage=false;
		// Starts as an empty string rather than null so characters can concat onto it.
		errMessage="";
	}

	@Override
	public void endDocument()
		throws SAXException
	{
		super.endDocument();
	}

	@Override
	public void startElement(String uri,String localName,String qName,Attributes attributes)
		throws SAXException
	{
		try
		{
			if(qName.equals(ERROR_TAG))
			{
				// error
				error=true;
			}
			else if(!error&&qName.equals(KEY_TAG))
			{
				// key
				String name=attributes.getValue("name");
				String value=attributes.getValue("value");
				if(name==null)
				{
					// A key without a name aborts the whole parse, because the catch below
					// rethrows SAXException instead of printing it.
					throw new SAXException("Not valid <key> tag!");
				}
				
				String type=attributes.getValue("type");
				String group=attributes.getValue("group");
				String line=attributes.getValue("line");
				String raw=attributes.getValue("raw");
				
				// Group is passed before type here, the reverse of the order in which the
				// attributes were read.
				device.addInfoLine(new InfoLine(name,value,group,type,line,raw));
			}
			else if(!error&&qName.equals(ACTION_TAG))
			{
				// action
				String name=attributes.getValue("name");
				String url=attributes.getValue("URL");
				String type=attributes.getValue("type");
				String line=attributes.getValue("line");
				
				device.addActionInfo(new ActionInfo(name,url,type,line));
			}
			else if(error&&(qName.equals(MESSAGE_TAG)||qName.equals(ERRORTYPE_TAG)))
			{
				parseMessage=true;
			}
		}
		catch(SAXException saxe)
		{
			// SAXExceptions propagate so the parser stops; any other exception while building
			// entries is printed and parsing continues.
			throw saxe;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void characters(char[] ch,int start,int length)
		throws SAXException
	{
		if(parseMessage)
		{
			// Text may arrive in several chunks, so pieces are appended until the end tag.
			errMessage=errMessage.concat(new String(ch,start,length));
		}
	}

	@Override
	public void endElement(String uri,String localName,String qName)
		throws SAXException
	{
		try
		{
			if(qName.equals(MESSAGE_TAG))
			{
				parseMessage=false;
				device.addError(errMessage);
				// Cleared so the next message does not start with this one's text.
				errMessage="";
			}
			else if(qName.equals(ERRORTYPE_TAG))
			{
				parseMessage=false;
				if("appliance_missing".equalsIgnoreCase(errMessage.trim()))
				{
				}
				errMessage="";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
