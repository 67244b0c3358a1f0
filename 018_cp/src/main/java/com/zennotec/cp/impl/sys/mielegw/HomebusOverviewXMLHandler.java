/*
 * Collects MieleAppliance entries from the gateway's overview XML. Start tags for class, UID and
 * name raise a flag; the next characters call reads the text and lowers the flag. The action tag's
 * URL attribute is read directly. Each device end tag builds an appliance from the latest values
 * and appends it. isValid reports whether a devices element appeared, and getOverviewApps copies
 * the collected list into an array.
 */
package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.cp.sys.mielegw.MieleAppliance;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the overview XML supplied by the Miele Gateway.
 * The format is:
 * <pre>
 * <?xml version="1.0" encoding="iso-8859-1"?>
 * <miele-homebus>
 *   <devices>
 *     <device>
 *       <class>7</class>
 *       <UID>000236123456</UID>
 *       <name>WFL020</name>
 *       <action URL="http://example.com/devices/000236123456/details"/>
 *     </device>
 *     <device id="2">
 *       <class>6</class>
 *       <UID>000052987654</UID>
 *       <name>TKG740</name>
 *       <action URL="http://example.com/devices/000052987654/details"/>
 *     </device>
 *   </devices>
 * </miele-homebus>
 * </pre>
 * 
 */
public class HomebusOverviewXMLHandler
	extends DefaultHandler
{
	/**
	 * Lets callers tell an empty devices list from a document of another format; it turns true at
	 * the devices element even if no device follows.
	 */
	private boolean somethingParsed=false;
	
	private boolean flagClass=false;
	private boolean flagUID=false;
	private boolean flagName=false;
	
	/**
	 * Stays -1 until a class is read; class text that is not an integer becomes Integer.MIN_VALUE.
	 */
	private int parsedClass=-1;
	private String parsedUID=null;
	private String parsedName=null;
	private String parsedURL=null;
	
	private Vector parsedApps=new Vector(10);
	
	HomebusOverviewXMLHandler()
	{
		super();
	}

	@Override
	public void startDocument()
		throws SAXException
	{
		super.startDocument();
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
			if("devices".equalsIgnoreCase(qName))
			{
				somethingParsed=true;
			}
			else if("class".equalsIgnoreCase(qName))
			{
				flagClass=true;
			}
			else if("name".equalsIgnoreCase(qName))
			{
				flagName=true;
			}
			else if("UID".equalsIgnoreCase(qName))
			{
				flagUID=true;
			}
			else if("action".equalsIgnoreCase(qName))
			{
				parsedURL=attributes.getValue("URL");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private static String parseString(char[] ch,int start,int length)
	{
		return(new String(ch,start,length));
	}
	
	private static int parseInt(char[] ch,int start,int length)
	{
		String tmp=new String(ch,start,length);
		try
		{
			return(Integer.parseInt(tmp));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Sentinel for text that is not an integer: "7a", or " 7 " with spaces, both fail
		// Integer.parseInt and end up here.
		return(Integer.MIN_VALUE);
	}
	
	@Override
	public void characters(char[] ch,int start,int length)
		throws SAXException
	{
		// Each flag is lowered on the first characters call, so only the first chunk of an
		// element's text is kept.
		if(flagClass)
		{
			flagClass=false;
			parsedClass=parseInt(ch,start,length);
		}
		else if(flagUID)
		{
			flagUID=false;
			parsedUID=parseString(ch,start,length);
		}
		else if(flagName)
		{
			flagName=false;
			parsedName=parseString(ch,start,length);
		}
	}

	@Override
	public void endElement(String uri,String localName,String qName)
		throws SAXException
	{
		try
		{
			if("device".equalsIgnoreCase(qName))
			{
				deviceParsed();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void deviceParsed()
	{
		// An empty class, UID or name element gets no characters call, so its flag stays up;
		// clearing flags here stops it from capturing text in the next device.
		flagClass=false;
		flagUID=false;
		flagName=false;
		
		MieleAppliance app=new MieleAppliance(parsedClass,parsedUID,parsedName,parsedURL);
		debug("parsed device: "+app);
		parsedApps.add(app);
	}
	
	boolean isValid()
	{
		return(somethingParsed);
	}
	
	private void debug(String msg)
	{
		// Prints only when the JVM system property bje.miele.debug is set to "true", because
		// Boolean.getBoolean reads system properties.
		if(Boolean.getBoolean("bje.miele.debug"))
		{
			System.out.println(msg);
		}
	}
	
	/**
	 * Builds a new array on each call, so callers can change it without touching the handler's
	 * list.
	 */
	public MieleAppliance[] getOverviewApps()
	{
		MieleAppliance[] apps=new MieleAppliance[parsedApps.size()];
		parsedApps.copyInto(apps);
		
		return(apps);
	}
}
