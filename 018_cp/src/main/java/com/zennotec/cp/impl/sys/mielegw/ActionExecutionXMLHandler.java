/*
 * Turns the gateway's reply to an action request into an ActionExecutionInfo while a SAX parser
 * streams it. An ok or error element creates the result. Each text element raises its flag and
 * clears the shared buffer, characters appends while any flag is up, and the matching end tag
 * stores the text on the result. Because endElement writes into info, the ok or error element must
 * precede its children.
 */
package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.cp.sys.mielegw.ActionExecutionInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ActionExecutionXMLHandler
	extends DefaultHandler
{
	/**
	 * Created by the ok or error element; if neither appears it stays null, and getInfo returns
	 * null.
	 */
	private ActionExecutionInfo info;
	
	private boolean errorTypeFlag;
	private boolean actionFlag;
	private boolean messageFlag;
	private boolean cuTypeFlag;
	private boolean cuIdFlag;
	
	/**
	 * Shared buffer for the open element, reset at each start tag so earlier text does not leak
	 * in.
	 */
	private String text;
	
	public void startElement(String uri,String localName,String qName,Attributes attributes)
		throws SAXException
	{
		if("ok".equalsIgnoreCase(qName))
		{
			//<ok/> tag parsed
			info=new ActionExecutionInfo(0);
		}
		else if("error".equalsIgnoreCase(qName))
		{
			//<error> tag parsed
			info=new ActionExecutionInfo(1);
		}
		else if("action".equalsIgnoreCase(qName))
		{
			actionFlag=true;
			text="";
		}
		else if("error-type".equalsIgnoreCase(qName))
		{
			errorTypeFlag=true;
			text="";
		}
		else if("cu-type".equalsIgnoreCase(qName))
		{
			cuTypeFlag=true;
			text="";
		}
		else if("cu-id".equalsIgnoreCase(qName))
		{
			cuIdFlag=true;
			text="";
		}
		else if("message".equalsIgnoreCase(qName))
		{
			messageFlag=true;
			text="";
		}
		else if("action-id".equalsIgnoreCase(qName))
		{
			actionFlag=true;
			text="";
		}
	}
	
	public void characters(char[] ch,int start,int length)
		throws SAXException
	{
		if(actionFlag||
			errorTypeFlag||
			cuTypeFlag||
			cuIdFlag||
			messageFlag)
		{
			// SAX may split one element's text across several calls, so chunks are appended rather
			// than replaced.
			text=text.concat(new String(ch,start,length));
		}
	}
	
	public void endElement(String uri,String localName,String qName)
		throws SAXException
	{
		if("action".equalsIgnoreCase(qName))
		{
			actionFlag=false;
			info.setAction(text);
		}
		else if("error-type".equalsIgnoreCase(qName))
		{
			errorTypeFlag=false;
			info.setErrorType(text);
		}
		else if("cu-type".equalsIgnoreCase(qName))
		{
			cuTypeFlag=false;
			info.setCuType(text);
		}
		else if("cu-id".equalsIgnoreCase(qName))
		{
			cuIdFlag=false;
			info.setCuId(text);
		}
		else if("message".equalsIgnoreCase(qName))
		{
			messageFlag=false;
			info.setMessage(text);
		}
	}
	
	public ActionExecutionInfo getInfo()
	{
		return(info);
	}
}
