/*
 * Converts configuration trees to and from XML text. parseXML runs a stream through one shared
 * ConfigXMLParser and returns the root ConfigNode it builds, turning any failure into an
 * IOException. writeXML writes a node's opening config tag and its properties, sorted by key, as
 * property elements with key, value and type attributes. It then passes each non-null child to
 * ConfigNode.toXML and closes the tag.
 */
package com.zennotec.cp.sys.utils;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPScene;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zalnoren.util.xml.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class XMLUtils
{
	public static final String	NEW_LINE	= "\r\n";
	/**
	 * Despite the name, this is a double-quote character, so attributes come out as key="...".
	 */
	public static final char	SINGLE_QUOTE	= '\"';

	public static final String	START_CONFIG_TAG	= "<config";
	public static final String	START_PROPERTY_TAG	= "<property";

	public static final byte[]	END_CONFIG_TAG_BYTES	= "</config>\r\n".getBytes();

	/**
	 * Shared across calls and created lazily; parseXML is synchronized so only one call uses the
	 * parser's state at a time.
	 */
	public static ConfigXMLParser	parser					= null;

	public static synchronized ConfigNode parseXML(InputStream io) throws IOException
	{
		if (parser == null)
			parser = new ConfigXMLParser();

		try
		{
			XMLParser.parseXML(io, parser, 1);
			return parser.parseConfig(null);
		}
		catch (Exception e)
		{
			// Only the message of the caught exception is carried into the IOException.
			throw new IOException(e.getMessage());
		}
		finally
		{
			// Cleared after each parse, including when parsing throws, so the shared parser holds
			// no nodes from a previous document.
			parser.clear();
		}
	}

	public static void writeXML(OutputStream out, ConfigNode configNode) throws IOException
	{
		// A null node produces no output at all, not even an empty config element.
		if (configNode == null)
			return;

		StringBuffer sb = new StringBuffer();

		// Write out start of the config
		sb.append(START_CONFIG_TAG);
		String name = configNode.getName();
		if (name != null)
			sb.append(" name=").append(SINGLE_QUOTE).append(ConfigUtils.escapeText(name)).append(SINGLE_QUOTE);
		sb.append(">").append(NEW_LINE);

		// write out properties
		if (configNode.propertiesSize() > 0)
		{
			// A TreeSet orders the keys, so properties are always written in sorted key order:
			// keys "b" then "a" are written as "a" then "b".
			SortedSet sortedKeys = new TreeSet();
			Enumeration keys = configNode.propertyKeys();
			while (keys.hasMoreElements())
			{
				sortedKeys.add(keys.nextElement());
			}
			Iterator keyIterator = sortedKeys.iterator();
			while (keyIterator.hasNext())
			{
				String key = (String)keyIterator.next();
				Object value = configNode.getProperty(key);
				String valueStr;
				String type = ConfigUtils.getPropertyTypeAsString(value);

				// The type string picks how the value is turned into text. The same string is also
				// written out as the type attribute.
				if (type == "byte[]")
				{
					valueStr = ConfigUtils.toHex((byte[])value);
				}
				else if (type == "DP2Bit")
				{
					valueStr = ((DP2Bit)value).getAsString();
				}
				else if (type == "DPDate")
				{
					valueStr = ((DPDate)value).getAsString();
				}
				else if (type == "DPDimming")
				{
					valueStr = ((DPDimming)value).getAsString();
				}
				else if (type == "DPScene")
				{
					valueStr = ((DPScene)value).getAsString();
				}
				else if (type == "DPTime")
				{
					valueStr = ((DPTime)value).getAsString();
				}
				else if (type == "DPLanguage")
				{
					valueStr = ((DPLanguage)value).getAsString();
				}
				else if (type == "short[]")
				{
					valueStr = ConfigUtils.arrayToString((short[])value);
				}
				else
				{
					// Any other type is written through its toString form.
					valueStr = value.toString();
				}

				sb.append(START_PROPERTY_TAG);
				sb.append(" key=").append(SINGLE_QUOTE).append(ConfigUtils.escapeText(key)).append(SINGLE_QUOTE);
				sb.append(" value=").append(SINGLE_QUOTE).append(ConfigUtils.escapeText(valueStr)).append(
						SINGLE_QUOTE);

				sb.append(" type=").append(SINGLE_QUOTE).append(type).append(SINGLE_QUOTE);

				sb.append("/>").append(NEW_LINE);
			}
		}

		// send the start of the xml to the output stream
		out.write(sb.toString().getBytes("utf-8"));

		// now send the rest of the config to the output stream
		for (int i = 0; i < configNode.getChildrenCount(); i++)
		{

			// Null children are skipped rather than written.
			ConfigNode child = configNode.getChildAt(i);
			if (child != null)
			{
				ConfigNode.toXML(child, out);
			}
		}
		// The closing tag is written only after every child has been written, so children nest
		// inside this element.
		out.write(END_CONFIG_TAG_BYTES);
	}
}
