/*
 * Turns device SOAP response text into plain values: a date-time string, an array of service
 * addresses, Profile objects and lists of Resolution. Most entry points first reject empty or
 * fault text with checkResponse. Next, parse builds a namespace-aware DOM and returns the first
 * element with the expected response name. The getNode and getNodeValue helpers then walk down
 * from that element, matching local names under any namespace prefix. A missing element comes back
 * as null rather than an exception, so gaps become null fields until a numeric parse or an
 * explicit check rejects them.
 */
package com.zennotec.cp.impl.sys.ncc.onvif;

import com.zennotec.cp.impl.sys.activator.Activator;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class OnvifDOMParser {

	
	/**
	 * Values are joined exactly as they appear in the XML, with no zero padding, so Hour 9 and
	 * Minute 5 give "9:5". If Time or Date is absent, each value under it is null, and
	 * StringBuffer appends that as the text "null".
	 */
	public static String parseUTCDateTime(String soapResponse) throws Exception {
		checkResponse(soapResponse);
		Node parent = parse(soapResponse, "GetSystemDateAndTimeResponse");
		if (parent == null) throw new Exception("Not found GetSystemDateAndTimeResponse tag!");
		Node utcDateTimeTag = getNode("UTCDateTime", parent);
		if (utcDateTimeTag == null) throw new Exception("Not found UTCDateTime tag!");
		
		// Parse time data
		Node timeParent = getNode("Time", utcDateTimeTag);
		String hour = getNodeValue("Hour", timeParent);
		String minute = getNodeValue("Minute", timeParent);
		String second = getNodeValue("Second", timeParent);
		
		//Parse date data
		Node dateParent = getNode("Date", utcDateTimeTag);
		String year = getNodeValue("Year", dateParent);
		String month = getNodeValue("Month", dateParent);
		String day = getNodeValue("Day", dateParent);
		
		return 	new StringBuffer().append(year).append("-").append(month).append("-").append(day)
		.append(" ").append(hour).append(":").append(minute).append(":").append(second).toString();
	}
	
	/**
	 * Skips checkResponse, so fault or empty text goes straight to parse. The array order is fixed
	 * as device, media, imaging, PTZ, and callers index it by position. Any address that is absent
	 * is null in its slot.
	 */
	public static String[] parseCapabilities(String soapResponse) throws Exception {
		Node parent = parse(soapResponse, "GetCapabilitiesResponse");
		if (parent == null) throw new Exception("Not found GetCapabilitiesResponse tag!");
		Node capabilities = getNode("Capabilities", parent);
		// get device uri
		String deviceURL = getNodeValue(new String[]{"Device","XAddr"}, capabilities);
		// get media uri
		String mediaURL = getNodeValue(new String[]{"Media","XAddr"}, capabilities);
		// get imaging uri
		String imagingURL = getNodeValue(new String[]{"Imaging","XAddr"}, capabilities);
		// get ptz uri
		String ptzURL = getNodeValue(new String[]{"PTZ","XAddr"}, capabilities);
		return new String[]{deviceURL, mediaURL, imagingURL, ptzURL};
	}
	
	/**
	 * getNodes searches every descendant, so Profiles elements at any depth are collected in
	 * document order. Profiles without a Name, which makes createProfile return null, are dropped.
	 * Profiles without a VideoEncoderConfiguration are also dropped.
	 */
	public static ArrayList parseProfiles(String soapResponse) throws Exception {
		checkResponse(soapResponse);
		Node parent = parse(soapResponse, "GetProfilesResponse");
		if (parent == null) throw new Exception("Not found GetProfilesResponse tag!");
		ArrayList list = new ArrayList();
		NodeList profilesTag = getNodes("Profiles", parent);
		// getNodes returns null when no Profiles element exists; that yields an empty list.
		if (profilesTag == null) return list;
		for(int i=0;i < profilesTag.getLength(); i++){
			Node profileTag = profilesTag.item(i);
			String id = getAttribute(profileTag, "token");
			Profile profile = createProfile(profileTag, id);
			if (profile != null && profile.videoEncoderConfiguration) {
				list.add(profile);
			}
		}
		return list;
	}
	
	/**
	 * Returns null when the node is null or has no Name. When VideoEncoderConfiguration exists,
	 * Width, Height and Quality must be present and numeric, or the parse throws out of this
	 * method. PTZ bounds that fail to parse are only printed, and their step field is not
	 * assigned.
	 */
	public static Profile createProfile(Node profileTag, String id) {
		if (profileTag == null) return null;
		String name = getNodeValue("Name", profileTag);
		if (name == null) return null;
		Profile profile = new Profile();
		profile.id = id;
		profile.name = name;
		
		Node videoConfiguration = getNode("VideoEncoderConfiguration", profileTag);
		if (videoConfiguration != null) {
			profile.videoEncoderConfiguration = true;
			profile.videoToken = getAttribute(videoConfiguration, "token");
			profile.videoName = getNodeValue("Name", videoConfiguration);
			profile.videoUseCount = getNodeValue("UseCount", videoConfiguration);
			profile.encoding = getNodeValue("Encoding", videoConfiguration);
			// get resolution details
			Node resolution = getNode("Resolution", videoConfiguration);
			// Resolution is looked up anywhere under the video configuration, and its Width and
			// Height text goes straight to Integer.parseInt.
			profile.width = Integer.parseInt(getNodeValue("Width",resolution));
			profile.height = Integer.parseInt(getNodeValue("Height",resolution));
			// Quality is read as a double and then truncated, so "4.7" becomes 4.
			profile.quality = Double.valueOf(getNodeValue("Quality", videoConfiguration)).intValue();
			// get multicast details
			Node multicastConfiguration = getNode("Multicast", videoConfiguration);
			// If there is no Multicast element, every multicast field is null, because each lookup
			// on a null parent returns null.
			profile.videoMulticastType = getNodeValue(new String[]{"Address", "Type"}, multicastConfiguration);
			profile.videoMulticastIP4Address = getNodeValue(new String[]{"Address", "IPv4Address"}, multicastConfiguration);
			profile.videoMulticastPort = getNodeValue("Port", multicastConfiguration);
			profile.videoMulticastTTL = getNodeValue("TTL", multicastConfiguration);
			profile.videoMulticastAutoStart = getNodeValue("AutoStart", multicastConfiguration);
			
		} else {
			profile.videoEncoderConfiguration = false;
		}
		
		Node ptzConfiguration = getNode("PTZConfiguration", profileTag);
		if (ptzConfiguration != null)
		{
			profile.ptzConfiguration = true;
			
			// get pan tilt data
			Node panTiltRange = getNode(new String[]{"PanTiltLimits","Range"}, ptzConfiguration);
			// If PanTiltLimits/Range is missing, the X and Y bounds below are null and the steps
			// use the default range.
			profile.panTiltRange =  ((panTiltRange != null) ? true : false);
			profile.panTiltXMin = getNodeValue(new String[]{"XRange", "Min"}, panTiltRange);
			profile.panTiltXMax = getNodeValue(new String[]{"XRange", "Max"}, panTiltRange);
			try {
				// A missing bound falls back to -1 for Min and 1 for Max. With both missing, the
				// step is (1 - (-1)) / 20 = 0.1. Text that is not numeric throws, and the catch
				// leaves the step unassigned.
				double xMin = (profile.panTiltXMin != null) ? Double.parseDouble(profile.panTiltXMin) : -1.0D;
				double xMax = (profile.panTiltXMax != null) ? Double.parseDouble(profile.panTiltXMax) : 1.0D;
				
				// step is a twentieth of the whole range
				profile.panTiltXStep = (xMax-xMin)/20.0D;
				
			} catch (Exception e) {e.printStackTrace();}
			
			profile.panTiltYMin = getNodeValue(new String[]{"YRange", "Min"}, panTiltRange);
			profile.panTiltYMax = getNodeValue(new String[]{"YRange", "Max"}, panTiltRange);
			try {
				// The Y axis follows the same defaults and divisor, so bounds of -0.5 and 0.5 give
				// a step of 0.05.
				double yMin = (profile.panTiltYMin != null) ? Double.parseDouble(profile.panTiltYMin) : -1.0D;
				double yMax = (profile.panTiltYMax != null) ? Double.parseDouble(profile.panTiltYMax) : 1.0D;
				profile.panTiltYStep = (yMax-yMin)/20.0D;
			} catch (Exception e) {e.printStackTrace();}
			
			// get zoom
			Node zoomRange = getNode(new String[]{"ZoomLimits","Range"}, ptzConfiguration);
			profile.zoomRange =  ((zoomRange != null) ? true : false);
			profile.zoomXMin = getNodeValue(new String[]{"XRange", "Min"}, zoomRange);
			profile.zoomXMax = getNodeValue(new String[]{"XRange", "Max"}, zoomRange);
			try {
				// The zoom range uses the same -1 to 1 defaults, so Min 0 and Max 1 give a zoom
				// step of 0.05.
				double xMin = (profile.zoomXMin != null) ? Double.parseDouble(profile.zoomXMin) : -1.0D;
				double xMax = (profile.zoomXMax != null) ? Double.parseDouble(profile.zoomXMax) : 1.0D;
				profile.zoomXStep = (xMax-xMin)/20.0D;
			} catch (Exception e) {e.printStackTrace();}
			
		}
		else {
			profile.ptzConfiguration = false;
		}
		return profile;
	}	
				
	/**
	 * Unlike parseProfiles, this returns the profile even when it has no video encoder
	 * configuration. It returns null if the Profile has no Name.
	 */
	public static Profile parseProfile(String soapResponse) throws Exception {
		checkResponse(soapResponse);
		Node parent = parse(soapResponse, "GetProfileResponse");
		if (parent == null) throw new Exception("Not found GetProfileResponse tag!");
		Node profileTag = getNode("Profile", parent);
		if (profileTag == null) throw new Exception("Can not parse profile.");
		String id = getAttribute(profileTag, "token");
		return createProfile(profileTag, id);
	}
	
	/**
	 * The encoding argument names the child of Options that is searched, so "H264" selects
	 * Options/H264. If that element is absent, the list comes back empty.
	 */
	public static ArrayList parseProfileResolutions(String soapResponse, String encoding) throws Exception {
		checkResponse(soapResponse);
		Node parent = parse(soapResponse, "GetVideoEncoderConfigurationOptionsResponse");
		if (parent == null) throw new Exception("Not found GetVideoEncoderConfigurationOptionsResponse tag!");
		ArrayList list = new ArrayList();
		Node encodingTag = getNode(new String[]{"Options", encoding}, parent);
		if (encodingTag == null) return list;
		NodeList resolutions = getNodes("ResolutionsAvailable", encodingTag);
		for (int i=0; i< resolutions.getLength(); i++)
		{
			Node res = resolutions.item(i);
			String width = getNodeValue("Width", res);
			String height = getNodeValue("Height", res);
			// Width and Height inside each ResolutionsAvailable must be integer text, or
			// Integer.parseInt throws.
			list.add(new Resolution(Integer.parseInt(width), Integer.parseInt(height)));
		}
		return list;
	}
	
	public static String getSnapshotUri(String soapResponse) throws Exception {
		checkResponse(soapResponse);
		Node parent = parse(soapResponse, "GetSnapshotUriResponse"); 
		if (parent == null) throw new Exception("Not found GetSnapshotUriResponse tag!");
		// get uri
		String uri = getNodeValue(new String[]{"MediaUri","Uri"}, parent);
		if (uri == null) throw new Exception("Can not find uri tag!");
		return uri;
	}
	
	public static String geStreamtUri(String soapResponse) throws Exception {
		checkResponse(soapResponse);
		Node parent = parse(soapResponse, "GetStreamUriResponse"); 
		if (parent == null) throw new Exception("Not found GetStreamUriResponse tag!");
		// get uri
		String uri = getNodeValue(new String[]{"MediaUri","Uri"}, parent);
		if (uri == null) throw new Exception("Can not find uri tag!");
		return uri;
	}
	
	/**
	 * Configures the factory obtained from Activator, parses the whole text, and returns the first
	 * element anywhere in it whose local name equals parent. It returns null when there is no such
	 * element.
	 */
	private static Node parse(String soapResponse, String parent) throws Exception{
		DocumentBuilderFactory dbf = Activator.getDocumentBuilderFactory();
		if (dbf == null) throw new Exception("Can not parse soap message. Missing DocumentBuilderFactory!");
		
		NodeList parentNode = null;
		
		try {    
			// Namespace awareness is required for getElementsByTagNameNS("*", name) to match local
			// names whatever prefix the device uses.
			dbf.setNamespaceAware(true);
			// responses come from remote devices: refuse DTDs and external entities
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// Used when the factory does not support the doctype feature, so that entity
				// references are at least left unexpanded.
				dbf.setExpandEntityReferences(false);
			}
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        // The handler drops the parser's error, fatal error and warning reports instead of
	        // passing them to the default reporting.
	        db.setErrorHandler(new ErrorHandler(){

				public void error(SAXParseException exception) throws SAXException {
				}

				public void fatalError(SAXParseException exception) throws SAXException {
				}

				public void warning(SAXParseException exception) throws SAXException {
				}
	        	
	        });
	        StringReader strReader = new StringReader(soapResponse);
	        Document doc = db.parse(new InputSource(strReader));
	        strReader.close();
	        // normalize merges adjacent text nodes, so getNodeValue's first child holds the whole
	        // text of a leaf element.
	        doc.getDocumentElement().normalize();
	        parentNode = doc.getElementsByTagNameNS("*", parent);
    
		} catch (Exception e) {
			e.printStackTrace();
			// Every parser or I/O failure becomes a plain Exception carrying the original message.
			throw new Exception("Failed to parse. Reason: "+e.getMessage());
		}
		
		if (parentNode == null || parentNode.getLength() == 0) return null;
		return parentNode.item(0);
	}

	/**
	 * Searches all descendants, not only direct children, and returns null instead of an empty
	 * list. The cast assumes parent is an Element.
	 */
	private static NodeList getNodes(String tag, Node parent) {
		if (parent == null) return null;
		Element e = (Element)parent;
		NodeList children = e.getElementsByTagNameNS("*", tag);
		return (children.getLength() == 0) ? null : children;
	}
	
	private static Node getNode(String tag, Node parent) {
		if (parent == null) return null;
		NodeList nl = getNodes(tag, parent);
		return (nl == null) ? null : nl.item(0);
	}
	
	/**
	 * Each step takes the first descendant match under the previous result, so {"Device","XAddr"}
	 * finds the first XAddr inside the first Device. A null anywhere in the path ends the walk
	 * with null.
	 */
	private static Node getNode(String[] tags, Node parent) {
		Node tmp = parent;
		for (int i = 0; i<tags.length; i++) {
			if (tmp == null) return null;
			tmp = getNode(tags[i], tmp);
		}
		return tmp;
	}
	
	/**
	 * Returns the value of the first child node: the text of a leaf element. It returns null for
	 * an empty element, and also when the first child is an element, since element nodes have no
	 * value.
	 */
	private static String getNodeValue(String[] tags, Node parent) {
		Node node = getNode(tags, parent);
		if (node == null) return null;
		NodeList nl = node.getChildNodes();
		if (nl.getLength() == 0) return null;
		return nl.item(0).getNodeValue();
	}
	
	private static String getNodeValue(String tag, Node parent) {
		Node node = getNode(tag, parent);
		if (node == null) return null;
		NodeList nl = node.getChildNodes();
		if (nl.getLength() == 0) return null;
		return nl.item(0).getNodeValue();
	}
	
	/**
	 * Returns null for a null node or a node without attributes.
	 */
	private static String getAttribute(Node node, String attr) {
		if (node == null) return null;
		String attribute = null;
		if (node.hasAttributes()) {
			NamedNodeMap attrs = node.getAttributes();
			Node n = attrs.getNamedItem(attr);
			attribute = n.getNodeValue();
		}
		return attribute;
	}
	
	/**
	 * The fault test is a plain substring search for the literal prefix SOAP-ENV:Fault, so it
	 * relies on that exact prefix in the text.
	 */
	private static void checkResponse(String soapResponse) throws Exception {
		// Check if message is valid
		if (soapResponse == null || soapResponse.trim().length() == 0) throw new Exception("Empty response");
		if (soapResponse.indexOf("SOAP-ENV:Fault") != -1) throw new Exception("Fault SOAP response");
	}
	
}
