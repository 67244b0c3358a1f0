/*
 * Builds the SOAP body fragments for ONVIF device, media and PTZ operations, sends each one
 * through the caller's OnvifRequest, and returns the named response element from the reply. Each
 * public send method assembles its XML in a StringBuffer. It forms the SOAP action by appending
 * "/" and the operation name to a service namespace, and passes both, with a readable label, to
 * sendOnvifRequest. getResponseNode then looks up the matching "...Response" element and throws a
 * CameraException when it is absent. Only sendGetSystemDateAndTime toggles SOAP authorization on
 * the request it is given; the others send with whatever setting the request already has.
 */
package com.zennotec.cp.impl.sys.ncc.onvif.port;

import com.zennotec.cp.impl.sys.activator.Logger;

import org.w3c.dom.Node;

/**
* Methods to generate and process requests and responses to an ONVIF compliant endpoint.
* Some methods are using the soap authorization header in the request, others are not.
*
*/
public class OnvifControl {
	/**
	 * Opening tag of a SOAP 1.2 envelope that binds the s, trt and tt prefixes. It is meant to be
	 * followed by SOAP_BODY, a body fragment and SOAP_END, which closes both the Body and the
	 * Envelope.
	 */
	public static String SOAP_START = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\">";
	public static String SOAP_BODY = "<s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
	public static String SOAP_END = "</s:Body></s:Envelope>";
	/**
	 * Service namespaces: each request's root element declares one of these as its default
	 * namespace, and the SOAP action is the same URI plus "/" and the operation, e.g. DEVICE_WSDL
	 * + "/GetCapabilities".
	 */
	public final static String DEVICE_WSDL  = "http://www.onvif.org/ver10/device/wsdl";
	public final static String MEDIA_WSDL   = "http://www.onvif.org/ver10/media/wsdl";
	public final static String PTZ_WSDL     = "http://www.onvif.org/ver20/ptz/wsdl";

	public static String generateXMLNS(String wsld) {
		return new StringBuffer(" xmlns=\"").append(wsld).append("\"").toString();
	}
	
	/**
	 *
	<SOAP-ENV:Envelope xmlns:SOAPENV="http://www.w3.org/2003/05/soap-envelope" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:tds="http://www.onvif.org/ver10/device/wsdl">
		<SOAP-ENV:Body>
			<tds:GetSystemDateAndTimeResponse>
				<tds:SystemDateAndTime>
					<UTCDateTime xmlns="http://www.onvif.org/ver10/schema">
						<Time>
							<Hour>10</Hour>
							<Minute>35</Minute>
							<Second>31</Second>
						</Time>
						<Date>
							<Year>2013</Year>
							<Month>11</Month>
							<Day>7</Day>
						</Date>
					</UTCDateTime>
				</tds:SystemDateAndTime>
			</tds:GetSystemDateAndTimeResponse>
		</SOAP-ENV:Body>
	</SOAP-ENV:Envelope>
	*/
	public static Node sendGetSystemDateAndTime(OnvifRequest onvifRequest) throws CameraException {
		// The same body string is reused for both attempts, so a retry sends exactly what the
		// first attempt sent.
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<GetSystemDateAndTime").append(generateXMLNS(DEVICE_WSDL)).append("/>");
		String commandWSDL = DEVICE_WSDL+"/GetSystemDateAndTime";
		Node soapResponse = null;
		try {
			// This sets state on the caller's OnvifRequest. After a successful first attempt the
			// header stays disabled for any later call made with the same object.
			onvifRequest.enableSOAPAuthorization(false);
			soapResponse = sendOnvifRequest(onvifRequest, "GetSystemDateAndTime", commandWSDL, xmlData.toString());
		} catch (CameraException ce) {
			// Only an UNAUTHORIZED failure triggers a single resend with the header enabled, and
			// that setting then remains on the request. A failure of the resend, or any other
			// error code on the first try, propagates to the caller unchanged.
			if (ce.getCode() == CameraException.UNAUTHORIZED) {
				onvifRequest.enableSOAPAuthorization(true);
				soapResponse = sendOnvifRequest(onvifRequest, "GetSystemDateAndTime", commandWSDL, xmlData.toString());
			} else {
				throw ce;
			}
		}
		return getResponseNode("GetSystemDateAndTimeResponse", soapResponse);
	}	

	/**
	 * No parameters are sent. Unlike sendGetSystemDateAndTime there is no retry, so an
	 * UNAUTHORIZED failure reaches the caller directly.
	 */
	public static Node sendGetDeviceInformation(OnvifRequest onvifRequest) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<GetDeviceInformation").append(generateXMLNS(DEVICE_WSDL)).append("></GetDeviceInformation>");
		String commandWSDL = DEVICE_WSDL+"/GetDeviceInformation";
		Node soapResponse = sendOnvifRequest(onvifRequest, "GetDeviceInformation", commandWSDL, xmlData.toString());
		return getResponseNode("GetDeviceInformationResponse", soapResponse);
	}
	
	public static Node sendGetCapabilities(OnvifRequest onvifRequest, String category) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<GetCapabilities").append(generateXMLNS(DEVICE_WSDL)).append(">");
		// With a null category the Category element is left out entirely, giving an empty
		// GetCapabilities request.
		if (category != null) {
			xmlData.append("<Category>").append(category).append("</Category>");
		}
		xmlData.append("</GetCapabilities>");
		String commandWSDL = DEVICE_WSDL+"/GetCapabilities";
		// The label is passed to sendRequest and used in the debug and error messages of
		// sendOnvifRequest. For category "All" it reads GetCapabilities(All); for null it reads
		// GetCapabilities(null), because StringBuffer.append writes a null String as that text.
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("GetCapabilities(").append(category).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("GetCapabilitiesResponse", soapResponse);
	}
	
	public static Node sendGetVideoEncoderConfigurationOptions(OnvifRequest onvifRequest, String profileId) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<GetVideoEncoderConfigurationOptions").append(generateXMLNS(MEDIA_WSDL)).append(">");
		// A null profileId omits ProfileToken, while the label still shows the value, or null.
		if (profileId != null) {
			xmlData.append("<ProfileToken>").append(profileId).append("</ProfileToken>");
		}
		xmlData.append("</GetVideoEncoderConfigurationOptions>");
		String commandWSDL = MEDIA_WSDL+"/GetVideoEncoderConfigurationOptions";
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("GetVideoEncoderConfigurationOptions(").append(profileId).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("GetVideoEncoderConfigurationOptionsResponse", soapResponse);
	}
	
	/**
	  	<SOAP-ENV:Envelope xmlns:SOAPENV="http://www.w3.org/2003/05/soap-envelope" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:trt="http://www.onvif.org/ver10/media/wsdl">
  		<SOAP-ENV:Body>
    			<trt:GetProfilesResponse>
      				<trt:Profiles>
	        				<tt:VideoSourceConfiguration xmlns:tt="http://www.onvif.org/ver10/schema">
          					<tt:Name>VideoSource</tt:Name>
          					<tt:UseCount>1</tt:UseCount>
          					<tt:SourceToken>VideoSource</tt:SourceToken>
          					<tt:Bounds x="0" y="0" width="640" height="480" />
	        				</tt:VideoSourceConfiguration>
	        				<tt:VideoEncoderConfiguration xmlns:tt="http://www.onvif.org/ver10/schema">
          					<tt:Name>VideoEncoder</tt:Name>
          					<tt:UseCount>1</tt:UseCount>
          					<tt:Encoding>JPEG</tt:Encoding>
          					<tt:Resolution>
	            					<tt:Width>640</tt:Width>
	            					<tt:Height>480</tt:Height>
          					</tt:Resolution>
          					<tt:Quality>5.000000</tt:Quality>
          					<tt:RateControl>
            						<tt:FrameRateLimit>15</tt:FrameRateLimit>
            						<tt:EncodingInterval>1</tt:EncodingInterval>
            						<tt:BitrateLimit>1024</tt:BitrateLimit>
          					</tt:RateControl>
          					<tt:Multicast>
            						<tt:Address>
	              					<tt:Type>IPv4</tt:Type>
	            						</tt:Address>
            						<tt:Port>1234</tt:Port>
            						<tt:TTL>1</tt:TTL>
            						<tt:AutoStart>false</tt:AutoStart>
          					</tt:Multicast>
          					<tt:SessionTimeout>PT1M</tt:SessionTimeout>
        				</tt:VideoEncoderConfiguration>
      				</trt:Profiles>
    			</trt:GetProfilesResponse>
  		</SOAP-ENV:Body>
		</SOAP-ENV:Envelope>
	 */
	public static Node sendGetProfiles(OnvifRequest onvifRequest) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		// Takes no profile token; the reply lists the device's profiles, as in the sample above.
		xmlData.append("<GetProfiles").append(generateXMLNS(MEDIA_WSDL)).append("></GetProfiles>");
		String commandWSDL = MEDIA_WSDL+"/GetProfiles";
		Node soapResponse = sendOnvifRequest(onvifRequest, "GetProfiles", commandWSDL, xmlData.toString());
		return getResponseNode("GetProfilesResponse", soapResponse);
	}
	
	public static Node sendGetProfile(OnvifRequest onvifRequest, String profileId) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<GetProfile").append(generateXMLNS(MEDIA_WSDL)).append(">");
		// Unlike the optional parameters elsewhere, the token is always written here, so a null
		// profileId produces <ProfileToken>null</ProfileToken>.
		xmlData.append("<ProfileToken>").append(profileId).append("</ProfileToken>");
		xmlData.append("</GetProfile>");
		String commandWSDL = MEDIA_WSDL+"/GetProfile";
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("GetProfile(").append(profileId).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("GetProfileResponse", soapResponse);
	}
	
	/*
	<SOAP-ENV:Envelope xmlns:SOAPENV="http://www.w3.org/2003/05/soap-envelope" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
  		<SOAP-ENV:Body>
    			<trt:GetStreamUriResponse xmlns:trt="http://www.onvif.org/ver10/media/wsdl">
      				<trt:MediaUri>
        				<tt:Uri xmlns:tt="http://www.onvif.org/ver10/schema">rtsp://127.0.0.1:554/mpeg4</tt:Uri>
      				</trt:MediaUri>
    			</trt:GetStreamUriResponse>
  		</SOAP-ENV:Body>
	</SOAP-ENV:Envelope>
	*/
	public static Node sendGetStreamUri(OnvifRequest onvifRequest, String profileId, String stream, String protocol) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<GetStreamUri").append(generateXMLNS(MEDIA_WSDL)).append(">");
		xmlData.append("<StreamSetup>");
		xmlData.append("<Stream xmlns=\"").append("http://www.onvif.org/ver10/schema").append("\">").append(stream).append("</Stream>");
		xmlData.append("<Transport xmlns=\"").append("http://www.onvif.org/ver10/schema").append("\">");
		// Protocol has no xmlns of its own, so it inherits the schema namespace from Transport. A
		// protocol of "RTSP" yields <Protocol>RTSP</Protocol>.
		xmlData.append("<Protocol>").append(protocol).append("</Protocol>");
		xmlData.append("</Transport>");
		xmlData.append("</StreamSetup>");
		// ProfileToken follows StreamSetup and stays in the media namespace of the root element.
		xmlData.append("<ProfileToken>").append(profileId).append("</ProfileToken>");
		xmlData.append("</GetStreamUri>");
		String commandWSDL = MEDIA_WSDL+"/GetStreamUri";
		// For profile "p1", stream "RTP-Unicast" and protocol "RTSP", the label is
		// GetStreamUri(p1,RTP-Unicast,RTSP).
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("GetStreamUri(").append(profileId).append(",").append(stream).append(",").append(protocol).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("GetStreamUriResponse", soapResponse);
	}
	
	/*
	<SOAP-ENV:Envelope xmlns:SOAPENV="http://www.w3.org/2003/05/soap-envelope" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema">
  		<SOAP-ENV:Body>
    			<trt:GetSnapshotUriResponse xmlns:trt="http://www.onvif.org/ver10/media/wsdl">
      				<trt:MediaUri>
        				<tt:Uri xmlns:tt="http://www.onvif.org/ver10/schema">http://127.0.0.1/snapshot</tt:Uri>
      				</trt:MediaUri>
    			</trt:GetSnapshotUriResponse>
  		</SOAP-ENV:Body>
	</SOAP-ENV:Envelope>
 	* 
 	*/
	public static Node sendGetSnapshotUri(OnvifRequest onvifRequest, String profileId) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<GetSnapshotUri").append(generateXMLNS(MEDIA_WSDL)).append(">");
		// The token is always written, even when null, and the reply carries the URI under
		// MediaUri as in the sample above.
		xmlData.append("<ProfileToken>").append(profileId).append("</ProfileToken>");
		xmlData.append("</GetSnapshotUri>");
		String commandWSDL = MEDIA_WSDL+"/GetSnapshotUri";
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("GetSnapshotUri(").append(profileId).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("GetSnapshotUriResponse", soapResponse);
	}

	/**
	 * Yields the same text that generateXMLNS would give for the schema URI. It is appended to
	 * each element that must leave the media namespace of the enclosing request.
	 */
	private static String generateSchema() {
		return " xmlns=\"http://www.onvif.org/ver10/schema\"";
	}
	
	/**
	 * The whole Configuration is rebuilt from the fields of profile. Values it holds are sent back
	 * as they are, and a field left null is written as the text null.
	 */
	public static Node sendSetVideoEncoderConfiguration(OnvifRequest onvifRequest, Profile profile) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		String schema = generateSchema();
		xmlData.append("<SetVideoEncoderConfiguration").append(generateXMLNS(MEDIA_WSDL)).append(">");
		// The configuration is addressed by profile.videoToken, not by profile.id, which is used
		// only in the label below.
		xmlData.append("<Configuration token=\"").append(profile.videoToken).append("\">");
			// Only the direct children of Configuration declare the schema namespace. Their nested
			// children, such as Width, Height and FrameRateLimit, inherit it as their default.
			xmlData.append("<Name").append(schema).append(">").append(profile.videoName).append("</Name>");
			xmlData.append("<UseCount").append(schema).append(">").append(profile.videoUseCount).append("</UseCount>");
			xmlData.append("<Encoding").append(schema).append(">").append(profile.encoding).append("</Encoding>");
			xmlData.append("<Resolution").append(schema).append(">");
				xmlData.append("<Width>").append(profile.width).append("</Width>");
				xmlData.append("<Height>").append(profile.height).append("</Height>");
			xmlData.append("</Resolution>");
			xmlData.append("<Quality").append(schema).append(">").append(profile.quality).append("</Quality>");
			// RateControl is written only when profile.rateControl is true; otherwise the element
			// is absent and the three rate values are not sent.
			if (profile.rateControl) {
				xmlData.append("<RateControl").append(schema).append(">");
					xmlData.append("<FrameRateLimit>").append(profile.rateControlFPS).append("</FrameRateLimit>");
					xmlData.append("<EncodingInterval>").append(profile.rateControlEI).append("</EncodingInterval>");
					xmlData.append("<BitrateLimit>").append(profile.rateControlBL).append("</BitrateLimit>");
				xmlData.append("</RateControl>");
			}
			// Multicast is always written, including Address with both Type and IPv4Address taken
			// from profile.
			xmlData.append("<Multicast").append(schema).append(">");
				xmlData.append("<Address>");
					xmlData.append("<Type>").append(profile.videoMulticastType).append("</Type>");
					xmlData.append("<IPv4Address>").append(profile.videoMulticastIP4Address).append("</IPv4Address>");
				xmlData.append("</Address>");
				xmlData.append("<Port>").append(profile.videoMulticastPort).append("</Port>");
				xmlData.append("<TTL>").append(profile.videoMulticastTTL).append("</TTL>");
				xmlData.append("<AutoStart>").append(profile.videoMulticastAutoStart).append("</AutoStart>");
			xmlData.append("</Multicast>");
			// The session timeout does not come from profile; PT0S, an ISO 8601 duration of zero
			// seconds, is always sent.
			xmlData.append("<SessionTimeout").append(schema).append(">").append("PT0S").append("</SessionTimeout>"); // Fake value
		xmlData.append("</Configuration>");
		xmlData.append("<ForcePersistence>").append("false").append("</ForcePersistence>");
		xmlData.append("</SetVideoEncoderConfiguration>");
		String commandWSDL = MEDIA_WSDL+"/SetVideoEncoderConfiguration";
		// The label names profile.id, e.g. SetVideoEncoderConfiguration(p1), while the device
		// matches the configuration by videoToken.
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("SetVideoEncoderConfiguration(").append(profile.id).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("SetVideoEncoderConfigurationResponse", soapResponse);
	}
	
	/**
	 * x and y are written as given into the PanTilt attributes and are interpreted in the generic
	 * translation space, so they describe a relative displacement. For profile "p1", x "0.1" and y
	 * "-0.2", the label is RelativeMove/PanTilt(p1,0.1,-0.2).
	 */
	public static Node sendRelativeMovePanTilt(OnvifRequest onvifRequest, String profileId, String x, String y) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<RelativeMove").append(generateXMLNS(PTZ_WSDL)).append(">");
		xmlData.append("<ProfileToken>").append(profileId).append("</ProfileToken>");
		xmlData.append("<Translation>");
		// PanTilt declares the schema namespace itself, because the default namespace in force
		// here is PTZ_WSDL from RelativeMove.
		xmlData.append("<PanTilt x=\"").append(x).append("\" y=\"").append(y).append("\"").append(" space=\"").append("http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace").append("\" xmlns=\"").append("http://www.onvif.org/ver10/schema").append("\"").append("></PanTilt>");
		xmlData.append("</Translation>");
		xmlData.append("</RelativeMove>");
		String commandWSDL = PTZ_WSDL+"/RelativeMove";
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("RelativeMove/PanTilt(").append(profileId).append(",").append(x).append(",").append(y).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("RelativeMoveResponse", soapResponse);
	}
	
	/**
	 * Shares the RelativeMove action and response tag with sendRelativeMovePanTilt; only the
	 * Translation child differs. For profile "p1" and x "0.5", the label is
	 * RelativeMove/Zoom(p1,0.5).
	 */
	public static Node sendRelativeMoveZoom(OnvifRequest onvifRequest, String profileId, String x) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<RelativeMove").append(generateXMLNS(PTZ_WSDL)).append(">");
		xmlData.append("<ProfileToken>").append(profileId).append("</ProfileToken>");
		xmlData.append("<Translation>");
		// Zoom uses the generic zoom translation space URI, and only its x value is sent.
		xmlData.append("<Zoom x=\"").append(x).append("\"").append(" space=\"").append("http://www.onvif.org/ver10/tptz/ZoomSpaces/TranslationGenericSpace").append("\" xmlns=\"").append("http://www.onvif.org/ver10/schema").append("\"").append("></Zoom>");
		xmlData.append("</Translation>");
		xmlData.append("</RelativeMove>");
		String commandWSDL = PTZ_WSDL+"/RelativeMove";
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("RelativeMove/Zoom(").append(profileId).append(",").append(x).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("RelativeMoveResponse", soapResponse);
	}
	
	public static Node sendGetPresets(OnvifRequest onvifRequest, String profileId) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		// The profile token is always written, and the reply lists the presets stored for that
		// profile.
		xmlData.append("<GetPresets").append(generateXMLNS(PTZ_WSDL)).append(">");
		xmlData.append("<ProfileToken>").append(profileId).append("</ProfileToken>");
		xmlData.append("</GetPresets>");
		String commandWSDL = PTZ_WSDL+"/GetPresets";
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("GetPresets(").append(profileId).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("GetPresetsResponse", soapResponse);
	}
	
	/**
	 * Both tokens are always written. The label separates them with ", ", e.g. GotoPreset(p1, 3).
	 */
	public static Node sendGotoPreset(OnvifRequest onvifRequest, String profileId, String presetId) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<GotoPreset").append(generateXMLNS(PTZ_WSDL)).append(">");
		xmlData.append("<ProfileToken>").append(profileId).append("</ProfileToken>");
		xmlData.append("<PresetToken>").append(presetId).append("</PresetToken>");
		xmlData.append("</GotoPreset>");
		String commandWSDL = PTZ_WSDL+"/GotoPreset";
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("GotoPreset(").append(profileId).append(", ").append(presetId).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("GotoPresetResponse", soapResponse);
	}
	
	public static Node sendSetPreset(OnvifRequest onvifRequest, String profileId, String presetId, String presetName) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<SetPreset").append(generateXMLNS(PTZ_WSDL)).append(">");
		xmlData.append("<ProfileToken>").append(profileId).append("</ProfileToken>");
		// PresetName and PresetToken are each written only when non-null, and in that order.
		if (presetName != null) {
			xmlData.append("<PresetName>").append(presetName).append("</PresetName>");
		}
		if (presetId != null) {
			xmlData.append("<PresetToken>").append(presetId).append("</PresetToken>");
		}
		xmlData.append("</SetPreset>");
		String commandWSDL = PTZ_WSDL+"/SetPreset";
		// An omitted value still appears in the label. For example, profile "p1", a null presetId
		// and name "Door" give SetPreset(p1, null, Door).
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("SetPreset(").append(profileId).append(", ").append(presetId).append(", ").append(presetName).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("SetPresetResponse", soapResponse);
	}
	
	public static Node sendRemovePreset(OnvifRequest onvifRequest, String profileId, String presetId) throws CameraException {
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<RemovePreset").append(generateXMLNS(PTZ_WSDL)).append(">");
		xmlData.append("<ProfileToken>").append(profileId).append("</ProfileToken>");
		// Both tokens are always written, and the label has the form RemovePreset(p1, 3).
		xmlData.append("<PresetToken>").append(presetId).append("</PresetToken>");
		xmlData.append("</RemovePreset>");
		String commandWSDL = PTZ_WSDL+"/RemovePreset";
		Node soapResponse = sendOnvifRequest(onvifRequest, new StringBuffer("RemovePreset(").append(profileId).append(", ").append(presetId).append(")").toString(), commandWSDL, xmlData.toString());
		return getResponseNode("RemovePresetResponse", soapResponse);
	}
	
	/**
	 * Every public send method goes through here. A CameraException is logged and rethrown
	 * unchanged, so its code, such as the UNAUTHORIZED that sendGetSystemDateAndTime checks,
	 * reaches the caller. Any other exception is logged and wrapped as COMMUNICATION_ERROR, with
	 * the original kept as the cause.
	 */
	private static Node sendOnvifRequest(OnvifRequest onvifRequest, String command, String commandWSDL, String soapBodyRequest) throws CameraException {
		// Read before the try so it can appear in the debug line; it is fetched even when debug
		// output is off.
		String auth = onvifRequest.getAuthorizationDetails();
		// The isDebugOn check keeps the message from being built when debug output is disabled.
		if (isDebugOn()) debug(new StringBuffer("Sending request: ").append(onvifRequest).append(" {").append(command).append("} authorization: ").append(auth).toString());
		
		try {
			OnvifResponse response = onvifRequest.sendRequest(soapBodyRequest, command, commandWSDL);
			if (isDebugOn()) debug(new StringBuffer("Received response: ").append(response).toString());
			// Returns the SOAP response data node, which getResponseNode then searches for the
			// operation's response tag.
			return response.getSOAPResponseData();
		} catch (CameraException ce) {
			error(ce.getMessage(), ce);
			throw ce;
		} catch(Exception e) {
			error(e.getMessage(), e);
			throw new CameraException(new StringBuffer("OnvifRequest failed. Reson: ").append(e.getMessage()).append(" Request: ").append(onvifRequest).append(" {").append(command).append("}").toString(), CameraException.COMMUNICATION_ERROR, e);
		}
	}
	
	/**
	 * A null from OnvifParser.getNode becomes a CameraException with COMMUNICATION_ERROR and no
	 * cause. As a result, this method, and with it every public send method, never returns null.
	 */
	private static Node getResponseNode(String tag, Node parent) throws CameraException {
		Node parsedResponse = OnvifParser.getNode(tag, parent);
		if (parsedResponse != null) {
			return parsedResponse;
		}
		throw new CameraException(new StringBuffer("Missing response tag: ").append(tag).toString(), CameraException.COMMUNICATION_ERROR, null);
	}
	
	/**
	 * Every logging helper passes the same first argument, 3, to Logger, so all messages from this
	 * class share that setting.
	 */
	private static boolean isDebugOn() {
		return Logger.isDebugOn(3);
	}
	
	private static void debug(String msg) {
		Logger.debug(3, msg);
	}

	@SuppressWarnings("unused")
	private static void info(String msg) {
		Logger.info(3, msg);
	}

	private static void error(String msg, Exception e) {
		Logger.error(3, msg, e);
	}
}
