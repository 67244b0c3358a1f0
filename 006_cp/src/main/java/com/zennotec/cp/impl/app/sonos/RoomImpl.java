/*
 * Controls one room's speaker, addressed by IP, by posting SOAP actions to its UPnP services
 * through invoke, which returns the reply values by name and throws on any HTTP status other than
 * 200. Control methods write the cached fields only after their action succeeds, so a failure
 * leaves the cache as it was. handleEvent parses event XML from the speaker and passes values
 * through setValue, which stores each one and hands real changes to the manager from
 * Activator.getSonosManager. Favorites are chosen by number: select gets a position from the
 * manager, browses the folder for the type and sets that entry as the source.
 */
package com.zennotec.cp.impl.app.sonos;

import com.zennotec.cp.app.sonos.Room;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One Sonos room: the speaker at its address, controlled through the UPnP actions of its
 * AVTransport, RenderingControl and ContentDirectory services (SOAP over HTTP on the speaker's
 * port, bje.cp.sonos.port, 1400 by default). Its state comes from the speaker's events
 * (handleEvent), whose changes are handed to the Sonos manager, and from the values set here.
 */
public class RoomImpl implements Room {
    /**
     * Prefix of the debug line written for each action and of the message of the exception thrown
     * when an action fails.
     */
    private static final String TAG = "[Room]: ";

    /**
     * Service names double as the last part of the service type URN and as a segment of the
     * control URL path built in invoke.
     */
    private static final String AV_TRANSPORT = "AVTransport";
    private static final String RENDERING_CONTROL = "RenderingControl";
    private static final String CONTENT_DIRECTORY = "ContentDirectory";

    private String ipAddress;
    private String name = null;
    private String uid = null;
    private boolean online = false;
    /**
     * Starts as true and changes only through becomeCoordinator, join and ZoneGroupTopology
     * events.
     */
    private boolean coordinator = true;

    /**
     * The playback fields are a cache: handleEvent fills them through setValue, and the setters
     * below write them once their action has succeeded.
     */
    private int state = STATE_STOPPED;
    private int volume = 0;
    private boolean mute = false;
    private String album = null;
    private String artist = null;
    private String title = null;
    private int duration = 0;
    private int position = 0;
    private boolean shuffle = false;
    private int repeat = 0;
    private String uri = null;

    public RoomImpl(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUid() {
        return uid;
    }

    public boolean isOnline() {
        return online;
    }

    /**
     * The speaker's device was found; uid is its RINCON id.
     */
    protected void setOnline(String uid) {
        this.uid = uid;
        online = true;
        // Status goes straight to sendEvent, not through setValue, so each call sends an event
        // even when the room was already online.
        sendEvent(STATUS, Boolean.TRUE);
    }

    protected void setOffline() {
        online = false;
        sendEvent(STATUS, Boolean.FALSE);
    }

    public boolean isCoordinator() {
        return coordinator;
    }

    public int getState() {
        return state;
    }

    public void play() throws Exception {
        // Every action here passes InstanceID 0; Play also passes Speed 1.
        invoke(AV_TRANSPORT, "Play", new String[] {"InstanceID", "0", "Speed", "1"});
    }

    public void pause() throws Exception {
        invoke(AV_TRANSPORT, "Pause", new String[] {"InstanceID", "0"});
    }

    public void stop() throws Exception {
        invoke(AV_TRANSPORT, "Stop", new String[] {"InstanceID", "0"});
    }

    public void next() throws Exception {
        invoke(AV_TRANSPORT, "Next", new String[] {"InstanceID", "0"});
    }

    public void previous() throws Exception {
        invoke(AV_TRANSPORT, "Previous", new String[] {"InstanceID", "0"});
    }

    /**
     * Leaves the group the room is in, so it plays on its own.
     */
    public void becomeCoordinator() throws Exception {
        invoke(AV_TRANSPORT, "BecomeCoordinatorOfStandaloneGroup", new String[] {"InstanceID", "0"});
        // Set only after invoke returns; invoke throws on failure, so the flag then keeps its old
        // value.
        coordinator = true;
    }

    /**
     * Joins the group of the room with the given uid.
     */
    public void join(String masterUid) throws Exception {
        // Joining sets the source to the coordinator's x-rincon URI with empty metadata; the flag
        // is cleared only once that succeeds.
        setUri("x-rincon:" + masterUid, "");
        coordinator = false;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) throws Exception {
        // No range check is done here; the value is sent as given and cached after the speaker
        // accepts it.
        invoke(RENDERING_CONTROL, "SetVolume", new String[] {"InstanceID", "0", "Channel", "Master",
            "DesiredVolume", String.valueOf(volume)});
        this.volume = volume;
    }

    public void setVolumeRelative(int delta) throws Exception {
        Map out = invoke(RENDERING_CONTROL, "SetRelativeVolume", new String[] {"InstanceID", "0",
            "Channel", "Master", "Adjustment", String.valueOf(delta)});
        // The cached volume is taken from NewVolume in the reply rather than computed from the
        // delta; if the reply lacks it the cache stays as it was, and a non-numeric value throws
        // NumberFormatException.
        String newVolume = (String) out.get("NewVolume");
        if (newVolume != null)
            volume = Integer.parseInt(newVolume);
    }

    public void setMute(boolean mute) throws Exception {
        invoke(RENDERING_CONTROL, "SetMute", new String[] {"InstanceID", "0", "Channel", "Master",
            "DesiredMute", mute ? "1" : "0"});
        this.mute = mute;
    }

    public boolean getMute() {
        return mute;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    public boolean getShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) throws Exception {
        // Passes the current repeat value so the single combined mode keeps it; setRepeat likewise
        // passes the current shuffle.
        setPlayMode(shuffle, repeat);
    }

    public int getRepeat() {
        return repeat;
    }

    public String getUri() {
        return uri;
    }

    /**
     * 0 no repeat, 1 repeat one, 2 repeat all.
     */
    public void setRepeat(int repeat) throws Exception {
        setPlayMode(shuffle, repeat);
    }

    private void setPlayMode(boolean shuffle, int repeat) throws Exception {
        // Shuffle and repeat go out as one mode string: shuffle with repeat 2 sends SHUFFLE, with
        // repeat 1 SHUFFLE_REPEAT_ONE; no shuffle with repeat 0 sends NORMAL. Any repeat other
        // than 1 or 2 sends a no-repeat mode but is still stored as given.
        String mode;
        if (shuffle)
            mode = repeat == 2 ? "SHUFFLE" : repeat == 1 ? "SHUFFLE_REPEAT_ONE" : "SHUFFLE_NOREPEAT";
        else
            mode = repeat == 2 ? "REPEAT_ALL" : repeat == 1 ? "REPEAT_ONE" : "NORMAL";
        invoke(AV_TRANSPORT, "SetPlayMode", new String[] {"InstanceID", "0", "NewPlayMode", mode});
        this.shuffle = shuffle;
        this.repeat = repeat;
    }

    /**
     * Types 1 to 4 are the favorite types of the manager's number mapping; the play variants call
     * play only if select did not throw.
     */
    public void selectFavoriteRadioStation(byte index) throws Exception {
        select(1, index);
    }

    public void playFavoriteRadioStation(byte index) throws Exception {
        select(1, index);
        play();
    }

    public void selectFavoriteRadioShow(byte index) throws Exception {
        select(2, index);
    }

    public void playFavoriteRadioShow(byte index) throws Exception {
        select(2, index);
        play();
    }

    public void selectSonosFavorites(byte index) throws Exception {
        select(3, index);
    }

    public void playSonosFavorites(byte index) throws Exception {
        select(3, index);
        play();
    }

    public void selectSonosPlaylists(byte index) throws Exception {
        select(4, index);
    }

    public void playSonosPlaylists(byte index) throws Exception {
        select(4, index);
        play();
    }

    public void playRingtone(String uri) throws Exception {
        // Replaces the room's source with the given URI, without metadata, and starts it.
        setUri(uri, "");
        play();
    }

    /**
     * Sets the favorite that is bound to the number (type as in the manager's favorites) as the
     * room's source; a playlist replaces the room's queue.
     */
    private void select(int type, byte number) throws Exception {
        // The id is used below as a position in the browse result; a negative one means no
        // favorite is bound to the number.
        SonosManagerImpl manager = Activator.getSonosManager();
        int id = manager.getMappedFavoriteId(number, type);
        if (id < 0)
            throw new IllegalArgumentException("No favorite with number " + number);

        // Folder browsed per type: 4 uses SQ:, 3 FV:2, 2 R:0/1, and any other type R:0/0.
        String objectId = type == 4 ? "SQ:" : type == 3 ? "FV:2" : type == 2 ? "R:0/1" : "R:0/0";
        // At most 255 children from index 0 are fetched, so an id of 255 or more always fails the
        // check below.
        Document doc = parse(browse(objectId, "BrowseDirectChildren", 0, 255));
        NodeList items = doc.getElementsByTagName("item");
        // If the result has no item elements, the container elements are indexed instead.
        if (items.getLength() == 0)
            items = doc.getElementsByTagName("container");
        if (id >= items.getLength())
            throw new IllegalArgumentException("No favorite at " + id + " in " + objectId);

        Element item = (Element) items.item(id);
        // Tags are matched by their written name, prefix included, because the parser from parse
        // is not namespace-aware; each lookup takes the first match below the entry, or null.
        String res = text(item, "res");
        String meta = text(item, "r:resMD");
        // A playlist goes through the queue: the queue is cleared, the playlist URI appended, and
        // the source set to this room's queue URI built from the uid stored by setOnline.
        if (type == 4) {
            invoke(AV_TRANSPORT, "RemoveAllTracksFromQueue", new String[] {"InstanceID", "0"});
            invoke(AV_TRANSPORT, "AddURIToQueue", new String[] {"InstanceID", "0", "EnqueuedURI", res,
                "EnqueuedURIMetaData", "", "DesiredFirstTrackNumberEnqueued", "0", "EnqueueAsNext", "0"});
            setUri("x-rincon-queue:" + uid + "#0", "");
        }
        else {
            // Missing metadata becomes an empty string because escape in invoke calls replaceAll
            // on each value and cannot take null.
            setUri(res, meta != null ? meta : "");
        }
    }

    private void setUri(String uri, String metaData) throws Exception {
        invoke(AV_TRANSPORT, "SetAVTransportURI", new String[] {"InstanceID", "0", "CurrentURI", uri,
            "CurrentURIMetaData", metaData});
        // uri is also overwritten by AVTransportURI values in handleEvent.
        this.uri = uri;
    }

    /**
     * Browses the speaker's content directory and returns the DIDL-Lite result.
     */
    public String browse(String objectId, String browseFlag, int start, int count) throws Exception {
        // Filter * asks for all properties; the empty SortCriteria leaves the order to the
        // speaker, and select indexes into that order by position.
        Map out = invoke(CONTENT_DIRECTORY, "Browse", new String[] {"ObjectID", objectId, "BrowseFlag", browseFlag,
            "Filter", "*", "StartingIndex", String.valueOf(start), "RequestedCount", String.valueOf(count),
            "SortCriteria", ""});
        // Null when the reply has no Result element.
        return (String) out.get("Result");
    }

    /**
     * An event of the speaker: the LastChange of AVTransport or RenderingControl, or the
     * ZoneGroupState of ZoneGroupTopology.
     */
    public void handleEvent(String serviceId, String data) throws Exception {
        // Topology events only set name and coordinator, directly and without sending events; the
        // return keeps their XML from being read as LastChange data.
        Document doc = parse(data);
        if (serviceId.endsWith("ZoneGroupTopology")) {
            NodeList groups = doc.getElementsByTagName("ZoneGroup");
            for (int i = 0; i < groups.getLength(); i++) {
                Element group = (Element) groups.item(i);
                NodeList members = group.getElementsByTagName("ZoneGroupMember");
                for (int j = 0; j < members.getLength(); j++) {
                    Element member = (Element) members.item(j);
                    // A member is this room when its Location contains //ip: and the trailing
                    // colon stops an address from matching a longer one that starts with it. The
                    // room coordinates when the group's Coordinator attribute equals the member's
                    // UUID.
                    if (member.getAttribute("Location").indexOf("//" + ipAddress + ":") != -1) {
                        name = member.getAttribute("ZoneName");
                        coordinator = group.getAttribute("Coordinator").equals(member.getAttribute("UUID"));
                    }
                }
            }
            return;
        }

        // All descendant elements in document order; each change carries its value in the val
        // attribute, and getAttribute gives an empty string where it is missing.
        NodeList changes = doc.getDocumentElement().getElementsByTagName("*");
        for (int i = 0; i < changes.getLength(); i++) {
            Element e = (Element) changes.item(i);
            String val = e.getAttribute("val");
            String tag = e.getTagName();
            if (tag.equals("TransportState")) {
                // Any state other than PLAYING, PAUSED_PLAYBACK or TRANSITIONING, an empty val
                // included, counts as stopped.
                int s = val.equals("PLAYING") ? STATE_PLAYING : val.equals("PAUSED_PLAYBACK") ? STATE_PAUSED
                    : val.equals("TRANSITIONING") ? STATE_TRANSITIONING : STATE_STOPPED;
                setValue(STATE, new Integer(s));
            }
            else if (tag.equals("Volume") && "Master".equals(e.getAttribute("channel")))
                setValue(VOLUME, Integer.valueOf(val));
            else if (tag.equals("Mute") && "Master".equals(e.getAttribute("channel")))
                setValue(MUTE, Boolean.valueOf("1".equals(val)));
            else if (tag.equals("CurrentTrackDuration"))
                setValue(DURATION, new Integer(seconds(val)));
            else if (tag.equals("AVTransportURI"))
                uri = val;
            else if (tag.equals("CurrentPlayMode")) {
                // Splits the mode back into the two fields, the inverse of setPlayMode:
                // SHUFFLE_REPEAT_ONE gives shuffle true and repeat 1, REPEAT_ALL gives false and
                // 2, SHUFFLE_NOREPEAT gives true and 0.
                setValue(SHUFFLE, Boolean.valueOf(val.startsWith("SHUFFLE")));
                setValue(REPEAT, new Integer(val.equals("REPEAT_ALL") || val.equals("SHUFFLE") ? 2
                    : val.endsWith("REPEAT_ONE") ? 1 : 0));
            }
            else if (tag.equals("CurrentTrackMetaData") && val.length() > 0) {
                // The metadata is an XML document held in the val attribute and is parsed on its
                // own; empty values are skipped because parsing an empty string throws. A missing
                // tag sets its field to null.
                Element meta = parse(val).getDocumentElement();
                setValue(TITLE, text(meta, "dc:title"));
                setValue(ARTIST, text(meta, "dc:creator"));
                setValue(ALBUM, text(meta, "upnp:album"));
            }
        }
    }

    /**
     * Keeps the value and hands a change on to the manager.
     */
    private void setValue(int propId, Object value) {
        Object old;
        // Each known property swaps the cached value and keeps the old one; an unknown propId
        // stores nothing and leaves old null, so any non-null value is still sent.
        switch (propId) {
            case STATE: old = new Integer(state); state = ((Integer) value).intValue(); break;
            case VOLUME: old = new Integer(volume); volume = ((Integer) value).intValue(); break;
            case MUTE: old = Boolean.valueOf(mute); mute = ((Boolean) value).booleanValue(); break;
            case DURATION: old = new Integer(duration); duration = ((Integer) value).intValue(); break;
            case SHUFFLE: old = Boolean.valueOf(shuffle); shuffle = ((Boolean) value).booleanValue(); break;
            case REPEAT: old = new Integer(repeat); repeat = ((Integer) value).intValue(); break;
            case TITLE: old = title; title = (String) value; break;
            case ARTIST: old = artist; artist = (String) value; break;
            case ALBUM: old = album; album = (String) value; break;
            default: old = null;
        }
        // Null-tolerant comparison, so only real changes are sent: e.g. a volume of 30 arriving
        // while 30 is cached sends nothing.
        if (value == null ? old != null : !value.equals(old))
            sendEvent(propId, value);
    }

    private void sendEvent(int propId, Object value) {
        SonosManagerImpl manager = Activator.getSonosManager();
        // Events are dropped while the manager is missing or inactive.
        if (manager != null && manager.isActive())
            manager.sendDPEvent(ipAddress, propId, value);
    }

    /**
     * "h:mm:ss" in seconds.
     */
    private static int seconds(String time) {
        // Parts are folded base 60 from the left: "1:02:03" gives ((0*60+1)*60+2)*60+3 = 3723,
        // "4:05" gives 245. Any part that is not a number, such as an empty string, makes the
        // whole result 0.
        int s = 0;
        String[] parts = time.split(":");
        for (int i = 0; i < parts.length; i++) {
            try {
                s = s * 60 + Integer.parseInt(parts[i].trim());
            }
            catch (NumberFormatException e) {
                return 0;
            }
        }
        return s;
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        // getTextContent joins all text below the first match.
        return l.getLength() > 0 ? l.item(0).getTextContent() : null;
    }

    private static Document parse(String xml) throws Exception {
        // A fresh factory and builder are made on each call.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // reject DOCTYPE declarations so no external entities are resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch (ParserConfigurationException e) {
            // When the parser lacks the DOCTYPE feature, entity references are left unexpanded
            // instead.
            factory.setExpandEntityReferences(false);
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Calls one action of a service of the speaker; args are name/value pairs. Returns the
     * values of the response by name; a SOAP fault or an HTTP error throws.
     */
    private Map invoke(String service, String action, String[] args) throws Exception {
        // Service type URN, e.g. urn:schemas-upnp-org:service:AVTransport:1, used as the action's
        // namespace and in the SOAPACTION header.
        String type = "urn:schemas-upnp-org:service:" + service + ":1";
        StringBuffer body = new StringBuffer()
            .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
            .append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
            .append("<u:").append(action).append(" xmlns:u=\"").append(type).append("\">");
        // Args are read as name/value pairs, and a trailing name without a value is skipped; only
        // the values are escaped, the names go in as given.
        for (int i = 0; i + 1 < args.length; i += 2) {
            body.append("<").append(args[i]).append(">").append(escape(args[i + 1]))
                .append("</").append(args[i]).append(">");
        }
        body.append("</u:").append(action).append("></s:Body></s:Envelope>");

        String path = service.equals(CONTENT_DIRECTORY) ? "/MediaServer/" : "/MediaRenderer/";
        URL url = new URL(new StringBuffer("http://").append(ipAddress).append(":")
            .append(Integer.getInteger("bje.cp.sonos.port", 1400).intValue())
            .append(path).append(service).append("/Control").toString());

        if (Logger.isDebugOn(Logger.UPNP_COMM))
            Logger.debug(Logger.UPNP_COMM, TAG + url + " " + action);

        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // Connect timeout 5 s and read timeout 10 s bound how long a call to an unreachable
        // speaker can block.
        con.setConnectTimeout(5000);
        con.setReadTimeout(10000);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
        // Quoted type and action joined by #, e.g.
        // "urn:schemas-upnp-org:service:AVTransport:1#Play".
        con.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
        byte[] bytes = body.toString().getBytes("UTF-8");
        OutputStream out = con.getOutputStream();
        out.write(bytes);
        out.close();

        int code = con.getResponseCode();
        // For error statuses the body, such as a SOAP fault, comes from the error stream, which
        // may be null; it is read so the body ends up in the exception message.
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n = in.read(buf); n != -1; n = in.read(buf))
                reply.write(buf, 0, n);
            in.close();
        }
        con.disconnect();
        // Any status other than 200 throws, other 2xx codes included.
        if (code != HttpURLConnection.HTTP_OK)
            throw new Exception(new StringBuffer(TAG).append(action).append(" failed on ").append(ipAddress)
                .append(": HTTP ").append(code).append(" ").append(reply.toString("UTF-8")).toString());

        Map values = new HashMap();
        Element resp = null;
        NodeList all = parse(reply.toString("UTF-8")).getElementsByTagName("*");
        // The reply element is found by name suffix so any namespace prefix matches, e.g.
        // u:BrowseResponse for Browse. Its child elements become the map entries; without such an
        // element the map is empty.
        for (int i = 0; resp == null && i < all.getLength(); i++) {
            if (all.item(i).getNodeName().endsWith(action + "Response"))
                resp = (Element) all.item(i);
        }
        for (Node n = resp != null ? resp.getFirstChild() : null; n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                values.put(n.getNodeName(), n.getTextContent());
        }
        return values;
    }

    private static String escape(String s) {
        // & is replaced first so the & of entities added afterwards is not escaped again: a<b
        // gives a&lt;b, not a&amp;lt;b.
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    public String toString() {
        // e.g. "<ip> (Kitchen, online)", with - in place of the name until a topology event sets
        // it.
        return new StringBuffer(ipAddress).append(" (").append(name != null ? name : "-").append(", ")
            .append(online ? "online" : "offline").append(")").toString();
    }
}
