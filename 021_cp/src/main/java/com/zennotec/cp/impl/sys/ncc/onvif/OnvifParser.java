/*
 * Pulls date-time, profile, resolution and URI values out of SOAP response text by plain string
 * searching, with no XML parser. Each lookup finds the first "<prefix:Tag" in the text and cuts up
 * to the next matching closing tag, so the responses must use the fixed tt: and trt: prefixes.
 * Only getResponseNode retries the search without the prefix. Repeated elements are read in a loop
 * that cuts each consumed element off the front of the text and searches again. main reads a
 * response from a local file and prints what parseProfiles returns.
 */
package com.zennotec.cp.impl.sys.ncc.onvif;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

public class OnvifParser {
	
	public static String parseUTCDateTime(String soapResponse) throws Exception {
		checkResponse(soapResponse);
		
		// The search covers the whole response, so the first tt:UTCDateTime wins, and each later
		// lookup searches only the inner text of the element found before it.
		String utcDateTimeTag = getNode("tt:UTCDateTime", soapResponse);
		if (utcDateTimeTag == null) throw new Exception("Not found tt:UTCDateTime tag!");
		
		// Parse time data
		String timeTag = getNode("tt:Time", utcDateTimeTag);
		String hour = getNode("tt:Hour", timeTag);
		String minute = getNode("tt:Minute", timeTag);
		String second = getNode("tt:Second", timeTag);
		
		//Parse date data
		String dateTag = getNode("tt:Date", utcDateTimeTag);
		String year = getNode("tt:Year", dateTag);
		String month = getNode("tt:Month", dateTag);
		String day = getNode("tt:Day", dateTag);
		
		// Missing parts arrive as null and are appended as "null". Values are not padded, so Day 3
		// stays "3".
		return 	new	StringBuffer().append(year).append("-").append(month).append("-").append(day)
					.append(" ").append(hour).append(":").append(minute).append(":").append(second).toString();
	}
	
	public static ArrayList parseProfiles(String soapResponse) throws Exception {
		checkResponse(soapResponse);
		ArrayList list = new ArrayList();
		
		// Get valid Profiles tag
		String profiles = getResponseNode("trt:GetProfilesResponse", soapResponse, true);
		if (profiles == null) throw new Exception("Not found GetProfilesResponse tag");

		for (;;) {
			
			// The false flag keeps the full element, opening and closing tags included, so the
			// cut below ends exactly at its closing tag.
			String profileNode = getNode("trt:Profiles", profiles, false);
			if (profileNode == null) break;
			
			String id = getAttribute("token", profileNode);
			Profile profile = createProfile(profileNode, id);
			if (profile != null && profile.videoEncoderConfiguration) {
				list.add(profile);
			}
			// The cut runs through the end of the found Profiles element, so any whitespace or
			// text before it is removed too.
			profiles = profiles.substring(profiles.indexOf(profileNode) + profileNode.length(), profiles.length());
		}
				
		return list;
	}
	
	/**
	 * The text passed in may be a single Profiles element or a whole response, and each tt: lookup
	 * takes the first match anywhere in it. The element order of the input therefore decides which
	 * Name or configuration is used.
	 */
	public static Profile createProfile(String soapResponse, String id) {
		if (soapResponse == null) return null;
		String name = getNode("tt:Name", soapResponse);
		if (name == null) return null;
		Profile profile = new Profile();
		profile.id = id;
		profile.name = name;
		
		// VideoEncoderConfiguration
		String videoConfiguration = getNode("tt:VideoEncoderConfiguration", soapResponse);
		if (videoConfiguration != null) {
			// getTag returns only the opening tag with its attributes, so the token is read from
			// VideoEncoderConfiguration itself and not from a nested element.
			String tag = getTag("tt:VideoEncoderConfiguration", soapResponse);
			profile.videoEncoderConfiguration = true;
			profile.videoToken = getAttribute("token", tag);
			profile.videoName = getNode("tt:Name", videoConfiguration);
			profile.videoUseCount = getNode("tt:UseCount", videoConfiguration);
			profile.encoding = getNode("tt:Encoding", videoConfiguration);
			String resolution = getNode("tt:Resolution", videoConfiguration);
			profile.width = Integer.parseInt(getNode("tt:Width", resolution));
			profile.height = Integer.parseInt(getNode("tt:Height", resolution));
			// Quality is parsed as a double and then truncated, so "4.7" becomes 4.
			profile.quality = Double.valueOf(getNode("tt:Quality", videoConfiguration)).intValue();
			
			// Get multicast tags
			String multicastConfiguration = getNode("tt:Multicast", videoConfiguration);
			profile.videoMulticastType = getChild(new String[]{"tt:Address", "tt:Type"}, multicastConfiguration);
			profile.videoMulticastIP4Address = getChild(new String[]{"tt:Address", "tt:IPv4Address"}, multicastConfiguration);
			profile.videoMulticastPort = getNode("tt:Port", multicastConfiguration);
			profile.videoMulticastTTL = getNode("tt:TTL", multicastConfiguration);
			profile.videoMulticastAutoStart = getNode("tt:AutoStart", multicastConfiguration);
			
		} else {
			profile.videoEncoderConfiguration = false;
		}
		
		// Only the presence of PTZConfiguration is recorded; no pan, tilt or zoom ranges are read
		// on this path.
		String ptzConfiguration = getNode("tt:PTZConfiguration", soapResponse);
		profile.ptzConfiguration = (ptzConfiguration != null) ? true : false;
		return profile;
	}
	
	/**
	 * The whole response is passed to createProfile. The token comes from the full trt:Profile
	 * element text, where the first token attribute is the one in its opening tag.
	 */
	public static Profile parseProfile(String soapResponse) throws Exception {
		checkResponse(soapResponse);
		
		String tt_GetProfileResponse = getNode("trt:Profile", soapResponse, false);
		if (tt_GetProfileResponse == null) throw new Exception("Can not parse profile.");
		String id = getAttribute("token", tt_GetProfileResponse);
		return createProfile(soapResponse, id);
	}
	
	public static String getSnapshotUri(String soapResponse) throws Exception {
		checkResponse(soapResponse);
		
		// Get MediaUri/Uri tag
		String tt_Uri = getChild(new String[]{"trt:MediaUri","tt:Uri"}, soapResponse);
		if (tt_Uri == null) throw new Exception("Can not find uri tag!");
		return tt_Uri;
	}
	
	public static String geStreamtUri(String soapResponse) throws Exception {
		checkResponse(soapResponse);
		
		// Get MediaUri/Uri tag
		String tt_Uri = getChild(new String[]{"trt:MediaUri","tt:Uri"}, soapResponse);
		if (tt_Uri == null) throw new Exception("Can not find uri tag!");
		return tt_Uri;
	}
	
	/**
	 * "tt:" is put in front of encoding to get the element name, so "H264" becomes tt:H264. A
	 * missing Options element gives an empty list, but a missing encoding element throws.
	 */
	public static ArrayList parseProfileResolutions(String soapResponse, String encoding) throws Exception {
		checkResponse(soapResponse);
		ArrayList resolutions = new ArrayList();
		
		// Get valid Options tag
		// GetVideoEncoderConfigurationOptionsResponse -> Options
		// <Options>
		String options = getNode("trt:Options", soapResponse);
		if (options == null) return resolutions;
		
		// Get encoding node
		String encodingResolutions = getNode(new StringBuffer("tt:").append(encoding).toString(), options);
		if (encodingResolutions == null) throw new Exception("Not found resolution for encoding: " + encoding);
		
		for(;;) {
			// <tt:ResolutionsAvailable>
			String resolution = getNode("tt:ResolutionsAvailable", encodingResolutions, false);
			if (resolution == null) break;
			String width = getNode("tt:Width", resolution);
			String height = getNode("tt:Height", resolution);
			resolutions.add(new Resolution(Integer.parseInt(width), Integer.parseInt(height)));
			// The cut runs through the end of the found ResolutionsAvailable element, so any
			// whitespace or text before it is removed too.
			encodingResolutions = encodingResolutions.substring(encodingResolutions.indexOf(resolution) + resolution.length(), encodingResolutions.length());
		}
		
		return resolutions;
	}

	/**
	 * Public here, so other code can run the same empty and fault checks on its own.
	 */
	public static void checkResponse(String soapResponse) throws Exception {
		// Check if message is valid
		if (soapResponse == null || soapResponse.trim().length() == 0) throw new Exception("Empty response");
		if (soapResponse.indexOf("SOAP-ENV:Fault") != -1) throw new Exception("Fault SOAP response");
	}
	
	/**
	 * Each step searches only within the inner text returned by the step before it. A miss yields
	 * null, and getNode passes that null along to the end of the path.
	 */
	private static String getChild(String[] path, String response) {
		if (response == null) return null;
		String result = response;
		for (int i=0; i<path.length; i++) {
			result = getNode(path[i], result);
		}
		return result;
	}
	
	/**
	 * Reads the text between name=" and the next double quote, so token="abc" gives abc. Only
	 * double-quoted values are recognised.
	 */
	private static String getAttribute(String attribute, String response) {
		String att = new StringBuffer().append(attribute).append("=\"").toString();
		int si = response.indexOf(att);
		if (si < 0) return null;
		int ei = response.indexOf("\"", si+att.length());
		return response.substring(si + att.length(), ei);
	}
	
	private static String getNode(String tag, String response) {
		return getNode(tag, response, true);
	}

	/**
	 * When the prefixed tag is not found, the prefix is dropped and the search repeated, so
	 * trt:GetProfilesResponse can match <GetProfilesResponse. The closing tag is then built from
	 * the unprefixed name.
	 */
	private static String getResponseNode(String tag, String response, boolean onlyChildren) {
		if (response == null) return null;
		String start = new StringBuffer("<").append(tag).toString();
		int startIndex = response.indexOf(start);
		if (startIndex == -1) {
			int colIndex = tag.indexOf(":");
			if (colIndex == -1) return null;
			tag = tag.substring(colIndex + 1, tag.length());
			start = new StringBuffer("<").append(tag).toString();
			startIndex = response.indexOf(start);
			if (startIndex == -1) return null;
		}
		
		String end = new StringBuffer("</").append(tag).append(">").toString();
		int closeStartIndex = response.indexOf(">", startIndex);
		int endIndex = response.indexOf(end, closeStartIndex);
		if (onlyChildren)	return response.substring(closeStartIndex + 1, endIndex);
		else				return response.substring(startIndex, endIndex + end.length());
	}

	/**
	 * With onlyChildren set, the result is the text between the end of the opening tag and the
	 * closing tag, so <tt:Hour>9</tt:Hour> gives "9". Without it, the result is the whole element
	 * including both tags.
	 */
	private static String getNode(String tag, String response, boolean onlyChildren) {
		if (response == null) return null;
		String start = new StringBuffer("<").append(tag).toString();
		String end = new StringBuffer("</").append(tag).append(">").toString();
		int startIndex = response.indexOf(start);
		if (startIndex == -1) return null;
		int closeStartIndex = response.indexOf(">", startIndex);
		int endIndex = response.indexOf(end, closeStartIndex);
		if (onlyChildren)	return response.substring(closeStartIndex + 1, endIndex);
		else				return response.substring(startIndex, endIndex + end.length());
	}
	
	/**
	 * Returns everything from "<tag" through the first following ">", which is the opening tag
	 * with its attributes.
	 */
	private static String getTag(String tag, String response) {
		if (response == null) return null;
		String start = new StringBuffer("<").append(tag).toString();
		int startIndex = response.indexOf(start);
		if (startIndex == -1) return null;
		int closeStartIndex = response.indexOf(">", startIndex);
		return response.substring(startIndex, closeStartIndex+1);
	}
	
	/**
	 * Joins the file's lines with CRLF, prints the raw text and then the parsed profile list. A
	 * read failure is printed and ends the run before parsing.
	 */
	public static void main(String[] args) {
		String file = "D:/1/soap.xml";
		BufferedReader in = null;
		StringBuffer sb = new StringBuffer();
		
		try {
		in = new BufferedReader(new FileReader(file));
		String line;
		while((line = in.readLine()) != null) {
			sb.append(line).append("\r\n");
		}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
		}
		String soapResponse = sb.toString();
		
		System.out.println(soapResponse);
		try {
			ArrayList list = OnvifParser.parseProfiles(soapResponse);
			System.out.println(list);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
