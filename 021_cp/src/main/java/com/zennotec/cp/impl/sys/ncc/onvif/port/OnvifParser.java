/*
 * Turns ONVIF SOAP response text into a DOM and reads camera data out of it. parseSOAPMessage
 * parses the text and returns the first Body element. The other parse methods take that node, or a
 * node below it, and read it through getNodes, getNode, getNodeValue and getAttribute. Every
 * lookup matches by local name in any namespace and at any depth. The results come back as
 * strings, a raw Map, Profile objects or parallel arrays. The class holds no state of its own; the
 * DocumentBuilderFactory comes from Activator on each call.
 */
package com.zennotec.cp.impl.sys.ncc.onvif.port;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class OnvifParser
{
    public static final String SOAP_BODY = "Body";
    
    /**
     * Returns null for null input and also when the document has no Body element. Any parse
     * failure comes back as a plain Exception that carries only the cause's message.
     */
    public static Node parseSOAPMessage(String soapResponse) throws Exception
    {
        if(soapResponse == null) {
            return null;
        }
        
        DocumentBuilderFactory dbf = Activator.getDocumentBuilderFactory();
        NodeList parentNode = null;
        
        try {
            // Namespace awareness must be on; otherwise getElementsByTagNameNS with "*" would not
            // match prefixed elements such as soap:Body. The factory is shared through Activator,
            // so this setting stays on it after the call.
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The handler's methods do nothing, so the parser reports nothing through it. A
            // problem that stops parsing still surfaces as an exception from parse and reaches the
            // catch below.
            db.setErrorHandler(new ErrorHandler() {
                public void error(SAXParseException arg0) throws SAXException {}
            
                public void fatalError(SAXParseException arg0) throws SAXException {}
            
                public void warning(SAXParseException arg0) throws SAXException {}
            });
            // never load external entities referenced by the camera response
            db.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Each external entity resolves to an empty stream, so it adds no content to
                    // the document.
                    return new InputSource(new StringReader(""));
                }
            });
            
            StringReader strReader = new StringReader(soapResponse);
            Document doc = db.parse(new InputSource(strReader));
            strReader.close();
            
            doc.getDocumentElement().normalize();
            // The wildcard namespace lets Body match under any envelope prefix. Only the first
            // match in document order is returned below.
            parentNode = doc.getElementsByTagNameNS("*", SOAP_BODY);
        } catch (Exception e) {
            throw new Exception("Failed to parse response. Reason: " + e.getMessage());
        }
        
        return (parentNode == null || parentNode.getLength() == 0) ? null : parentNode.item(0);
    }
    
    /**
     * Reads Date and Time under the first UTCDateTime element and joins them as "Y-M-D h:m:s". The
     * values are not padded, so Hour 9, Minute 5 and Second 0 give "9:5:0". A missing Date or Time
     * element gives the text "null" in its place, because getNodeValue returns null for a null
     * parent. Only a missing UTCDateTime throws.
     */
    public static String parseUTCDateTime(Node parentNode) throws Exception
    {
        Node utcDateTimeTag = getNode("UTCDateTime", parentNode);
        if(utcDateTimeTag == null) {
            throw new IllegalArgumentException("Not found UTCDateTime tag!");
        }
            
        // time
        Node timeParent = getNode("Time", utcDateTimeTag);
        String hour = getNodeValue("Hour", timeParent);
        String minute = getNodeValue("Minute", timeParent);
        String second = getNodeValue("Second", timeParent);
        
        // date
        Node dateParent = getNode("Date", utcDateTimeTag);
        String year = getNodeValue("Year", dateParent);
        String month = getNodeValue("Month", dateParent);
        String day = getNodeValue("Day", dateParent);
        
        return year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
    }
    
    /**
     * Returns null only for a null node. Otherwise the map holds just the fields whose elements
     * have text, under "info."-prefixed keys, so it can be empty.
     */
    public static Map parseDeviceInfo(Node deviceInfo)
    {
        if(deviceInfo == null) {
            return null;
        }
        
        Map map = new HashMap();
        
        String manufacturer = getNodeValue("Manufacturer", deviceInfo);
        String model = getNodeValue("Model", deviceInfo);
        String firmwareVersion = getNodeValue("FirmwareVersion", deviceInfo);
        String serialNumber = getNodeValue("SerialNumber", deviceInfo);
        String hardwareId = getNodeValue("HardwareId", deviceInfo);
        
        if(manufacturer != null) {
            map.put("info.manufacturer", manufacturer);
        }
        
        if(model != null) {
            map.put("info.model", model);
        }
        
        if(firmwareVersion != null) {
            map.put("info.firmwareVersion", firmwareVersion);
        }
        
        if(serialNumber != null) {
            map.put("info.serialNumber", serialNumber);
        }
        
        if(hardwareId != null) {
            map.put("info.hardwareId", hardwareId);
        }
        
        return map;
    }
    
    /**
     * Only profiles that have a VideoEncoderConfiguration are kept. An empty list is returned if
     * the parent has no Profiles element.
     */
    public static ArrayList parseProfiles(Node parent)
    {
        ArrayList list = new ArrayList();
        
        // getNodes searches at any depth, so nested Profiles elements are also returned and
        // checked.
        NodeList profilesTag = OnvifParser.getNodes("Profiles", parent);
        if(profilesTag == null) {
            return list;
        }
        for(int i = 0; i < profilesTag.getLength(); i++) {
            
            Node profileTag = profilesTag.item(i);
            
            String id = OnvifParser.getAttribute(profileTag, "token");
            Profile profile = createProfile(profileTag, id);
            // Each profile that createProfile rejects (no Name) or that lacks a video encoder
            // configuration is skipped quietly. An exception thrown by createProfile ends the
            // whole call.
            if(profile != null && profile.videoEncoderConfiguration) {
                list.add(profile);
            }
        }
        
        return list;
    }
    
    /**
     * Returns null when the node is null or has no Name text. Lookups reach any depth, so the Name
     * read here is the first one in document order under the profile. Width, Height and Quality
     * are parsed without a guard: a missing or non-numeric value throws out of this method. A
     * failure in the PTZ ranges, by contrast, is only logged.
     */
    public static Profile createProfile(Node profileTag, String id)
    {
        if(profileTag == null) {
            return null;
        }
        
        String name = OnvifParser.getNodeValue("Name", profileTag);
        if(name == null) {
            return null;
        }

        Profile profile = new Profile();
        profile.id = id;
        profile.name = name;
        
        Node videoConfiguration = OnvifParser.getNode("VideoEncoderConfiguration", profileTag);
        if(videoConfiguration != null) {
            profile.videoEncoderConfiguration = true;
            profile.videoToken = OnvifParser.getAttribute(videoConfiguration, "token");
            profile.videoName = OnvifParser.getNodeValue("Name", videoConfiguration);
            profile.videoUseCount = OnvifParser.getNodeValue("UseCount", videoConfiguration);
            profile.encoding = OnvifParser.getNodeValue("Encoding", videoConfiguration);

            Node resolution = OnvifParser.getNode("Resolution", videoConfiguration);
            profile.width = Integer.parseInt(OnvifParser.getNodeValue("Width", resolution));
            profile.height = Integer.parseInt(OnvifParser.getNodeValue("Height", resolution));

            // Quality is parsed as a double and truncated, so "5.7" becomes 5.
            profile.quality = Double.valueOf(OnvifParser.getNodeValue("Quality", videoConfiguration)).intValue();

            Node rateControl = OnvifParser.getNode("RateControl", videoConfiguration);
            if(rateControl != null) {
                profile.rateControl = true;
                // These three rate-control values stay as the raw text from the document, with no
                // conversion.
                profile.rateControlFPS = OnvifParser.getNodeValue("FrameRateLimit", rateControl);
                profile.rateControlEI = OnvifParser.getNodeValue("EncodingInterval", rateControl);
                profile.rateControlBL = OnvifParser.getNodeValue("BitrateLimit", rateControl);
            }

            Node multicastConfiguration = OnvifParser.getNode("Multicast", videoConfiguration);
            // The two-step path takes the first Address under Multicast and then the first Type
            // under that Address. A missing Multicast leaves all five multicast fields null.
            profile.videoMulticastType = OnvifParser.getNodeValue(new String[] { "Address", "Type" }, multicastConfiguration); 
            profile.videoMulticastIP4Address = OnvifParser.getNodeValue(new String[] { "Address", "IPv4Address" }, multicastConfiguration);
            profile.videoMulticastPort = OnvifParser.getNodeValue("Port", multicastConfiguration);
            profile.videoMulticastTTL = OnvifParser.getNodeValue("TTL", multicastConfiguration);
            profile.videoMulticastAutoStart = OnvifParser.getNodeValue("AutoStart", multicastConfiguration);
        } else {
            profile.videoEncoderConfiguration = false;
        }

        Node ptzConfiguration = OnvifParser.getNode("PTZConfiguration", profileTag);
        if(ptzConfiguration != null) {
            profile.ptzConfiguration = true;

            Node panTiltTranslationSpace = OnvifParser.getNode("DefaultRelativePanTiltTranslationSpace", ptzConfiguration);
            // Relative pan/tilt and zoom support is set only by whether these elements are
            // present; their contents are not read.
            profile.panTiltRelativeSupport = panTiltTranslationSpace != null;
            
            Node zoomTranslationSpace = OnvifParser.getNode("DefaultRelativeZoomTranslationSpace", ptzConfiguration);
            profile.zoomRelativeSupport = zoomTranslationSpace != null;
            
            Node panTiltRange = OnvifParser.getNode(new String[] { "PanTiltLimits", "Range" }, ptzConfiguration);
            // The flag is set before parsing. A malformed range still reports true, and the limits
            // parsed before the failure keep their values: if the Y values fail, the X limits are
            // already set.
            profile.panTiltRange = panTiltRange != null;
            if(panTiltRange != null) {
                try {
                    String panTiltXMin = OnvifParser.getNodeValue(new String[] { "XRange", "Min" }, panTiltRange);
                    String panTiltXMax = OnvifParser.getNodeValue(new String[] { "XRange", "Max" }, panTiltRange);
                    profile.panTiltXMin = Double.parseDouble(panTiltXMin);
                    profile.panTiltXMax = Double.parseDouble(panTiltXMax);
                    
                    String panTiltYMin = OnvifParser.getNodeValue(new String[] { "YRange", "Min" }, panTiltRange);
                    String panTiltYMax = OnvifParser.getNodeValue(new String[] { "YRange", "Max" }, panTiltRange);
                    
                    profile.panTiltYMin = Double.parseDouble(panTiltYMin);
                    profile.panTiltYMax = Double.parseDouble(panTiltYMax);
                } catch (Exception e) {
                    // The failure is logged, not thrown, so the profile is still returned with the
                    // PTZ data it had reached.
                    error("Failed to parse PanTiltLimits!", e);
                }
            }

            Node zoomRange = OnvifParser.getNode(new String[] { "ZoomLimits", "Range" }, ptzConfiguration);
            profile.zoomRange = zoomRange != null;
            if(zoomRange != null) {
                try {
                    String zoomXMin = OnvifParser.getNodeValue(new String[] { "XRange", "Min" }, zoomRange);
                    String zoomXMax = OnvifParser.getNodeValue(new String[] { "XRange", "Max" }, zoomRange);
                    profile.zoomXMin = Double.parseDouble(zoomXMin);
                    profile.zoomXMax = Double.parseDouble(zoomXMax);
                } catch (Exception e) {
                    error("Failed to parse ZoomLimits!", e);
                }
            }
        } else {
            profile.ptzConfiguration = false;
        }
        
        return profile;
    }
    
    /**
     * The encoding string is used as an element tag name under parent. The method returns null
     * when that element is missing or on any exception, which is logged. When no
     * ResolutionsAvailable element exists, getNodes yields null and the getLength call throws into
     * that catch. Each entry is "WxH", for example "640x480". A missing Width or Height becomes
     * the text "null".
     */
    public static ArrayList parseAvailableResolutions(Node parent, String encoding)
    {
        try {
            ArrayList list = new ArrayList();
            
            Node encodingNode = getNode(encoding, parent);
            if(encodingNode == null) {
                return null;
            }
            
            NodeList resolutions = getNodes("ResolutionsAvailable", encodingNode);
            for(int i = 0; i < resolutions.getLength(); i++) {
                Node res = resolutions.item(i);
                
                String width = getNodeValue("Width", res);
                String height = getNodeValue("Height", res);
                
                list.add(width + "x" + height);
            }
            
            return list;
        } catch (Exception e) {
            error(e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * Returns three parallel arrays: positions, Name texts and token attributes. Entry i of each
     * describes the same Preset. With no presets, all three arrays are empty rather than null.
     */
    public static Object[] parseAvailablePresets(Node parent)
    {
        if(parent == null) {
            return new Object[] { new int[0], new String[0], new String[0] };
        }
        
        NodeList presets = getNodes("Preset", parent);
        if(presets == null || presets.getLength() == 0) {
            return new Object[] { new int[0], new String[0], new String[0] };
        }
        
        int indexArr[] = new int[presets.getLength()];
        String nameArr[] = new String[presets.getLength()];
        String tokensArr[] = new String[presets.getLength()];
        
        for(int i = 0; i < presets.getLength(); i++) {
            Node preset = presets.item(i);
            
            String presetToken = getAttribute(preset, "token");
            String presetName = getNodeValue("Name", preset);
            // The index is only the position in document order, not a value read from the camera.
            indexArr[i] = i;
            nameArr[i] = presetName;
            tokensArr[i] = presetToken;
        }
        
        return new Object[] { indexArr, nameArr, tokensArr };
    }
    
    /**
     * Returns null rather than an empty list when nothing matches, so callers test for null. The
     * parent must be an Element; any other node type fails the cast. Matches include descendants
     * at every depth, in document order.
     */
    public static NodeList getNodes(String tag, Node parent)
    {
        if(parent == null) {
            return null;
        }
        
        Element e = (Element) parent;
        NodeList children = e.getElementsByTagNameNS("*", tag);
        return children.getLength() == 0 ? null : children;
    }
    
    /**
     * Returns the first matching descendant at any depth, not only among direct children.
     */
    public static Node getNode(String tag, Node parent)
    {
        if(parent == null) {
            return null;
        } else {
            NodeList nl = getNodes(tag, parent);
            return nl == null ? null : nl.item(0);
        }
    }
    
    /**
     * Walks the path one tag at a time, each lookup starting from the previous match. For
     * {"Code","Subcode","Value"} it finds the first Code, then the first Subcode inside it, then
     * the first Value. A null parent or a missing step gives null. An empty array returns the
     * parent itself.
     */
    public static Node getNode(String tags[], Node parent)
    {
        Node tmp = parent;
        
        for(int i = 0; i < tags.length; i++) {
            
            if(tmp == null) {
                return null;
            }
            
            tmp = getNode(tags[i], tmp);
        }
        
        return tmp;
    }
    
    public static String getNodeValue(String tags[], Node parent)
    {
        Node node = getNode(tags, parent);
        if(node == null) {
            return null;
        }
        
        // Only the first child's value is returned. For a text node this is the text. For an
        // element-only node the DOM gives null. An empty element has no children and yields null.
        NodeList nl = node.getChildNodes();
        if(nl.getLength() == 0) {
            return null;
        }
        
        return nl.item(0).getNodeValue();
    }
    
    /**
     * Same as the path version but with one tag.
     */
    public static String getNodeValue(String tag, Node parent)
    {
        Node node = getNode(tag, parent);
        if(node == null) {
            return null;
        }
        
        NodeList nl = node.getChildNodes();
        if(nl.getLength() == 0) {
            return null;
        }
        
        return nl.item(0).getNodeValue();
    }
    
    /**
     * Returns null when the node is null, has no attributes, or lacks this attribute.
     */
    public static String getAttribute(Node node, String attr)
    {
        if(node == null) {
            return null;
        }
        
        String attribute = null;
        
        if(node.hasAttributes()) {
            NamedNodeMap attrs = node.getAttributes();
            
            Node n = attrs.getNamedItem(attr);
            
            attribute = n != null ? n.getNodeValue() : null;
        }
        
        return attribute;
    }
    
    private static void error(String msg, Exception e)
    {
        Logger.error(3, msg, e);
    }
}
