/*
 * Controls an ONVIF camera by building SOAP envelopes as strings, sending them through the
 * parent's sendSOAPRequest and reading the replies with OnvifDOMParser. Init runs lazily through
 * checkInit, reached only from getStatus and listProfiles. It syncs the camera clock, asks for
 * capabilities to fill controlURIs with service paths, then loads the profiles and selects a
 * default one. The selected profile (currentProfileId, currentProfile, profileResolutions and the
 * cached currentResolution) is shared state that the snapshot, stream, resolution and PTZ calls
 * need, and they throw until a profile is set. When a username is set, every request except the
 * clock query carries a security header stamped with the estimated camera time.
 */
package com.zennotec.cp.impl.sys.ncc.onvif;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.ncc.AbstractNetworkControl;
import com.zennotec.cp.sys.ncc.ConnectionStatusListener;
import com.zennotec.cp.sys.ncc.NetworkCameraException;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * ONVIF Network Camera Control.
 * Description:
 * ONVIF cam control service: provide access to ONVIF network camera through
 * SOAP protocol calls.
 * Supports PTZ cameras and standard IP cameras
 * Using onvif profiles
 */
public class OnvifControl extends AbstractNetworkControl {

    /** When true (default), the host of the uris returned by the onvif service for snapshot and video
     * is replaced with the ip address of the camera*/
    private final boolean REPLACE_IP = System.getProperty("bje.cp.cam.onvif.replacehost", "true").equalsIgnoreCase("true");
    
    private final boolean NO_RTSP = System.getProperty("bje.cp.cam.rtsp", "true").equalsIgnoreCase("false");
    
    private static final String RTSP_LINE = "rtsp://";
    private static final String HTTP_LINE = "http://";
    
    /** Log category */
    private static int LOG = 3;

    /** SOAP request syntax */

    private static String SOAP_START =
        "<s:Envelope " +
        "xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
        "xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" " +
        "xmlns:tt=\"http://www.onvif.org/ver10/schema\">";

    /**
     * SOAP_START leaves the Envelope open so a security header can be appended before this Body
     * opening, and SOAP_END closes both Body and Envelope; every message is therefore built as
     * START, optional header, BODY, operation element, END.
     */
    private static String SOAP_BODY =
        "<s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";

    private static String SOAP_END = "</s:Body></s:Envelope>";

    /** onvif WSDLs */
    public static final String DEVICE_WSDL = "http://www.onvif.org/ver10/device/wsdl";
    /**
     * Each namespace serves twice: as the xmlns of the operation element and as the prefix of the
     * SOAP action, e.g. MEDIA_WSDL plus /GetProfile.
     */
    public static final String MEDIA_WSDL = "http://www.onvif.org/ver10/media/wsdl";
    public static final String PTZ_WSDL = "http://www.onvif.org/ver20/ptz/wsdl";

    /**
     * Path that getControlURI returns whenever controlURIs has no entry for the requested key,
     * which covers every request made before init has stored paths or after a failed capabilities
     * parse.
     */
    public static final String DEFAULT_ONVIF_SERVICE_URI = "/onvif/device_service";
    /** constants */
    private static final String DEVICE_URI_KEY = "device";
    /**
     * Keys into controlURIs; init stores the device, media, image and ptz service paths under
     * them.
     */
    private static final String IMAGE_URI_KEY = "image";
    private static final String MEDIA_URI_KEY = "media";
    private static final String PTZ_URI_KEY = "ptz";

    /** ONVIF profiles */
    private String currentProfileId;
    /**
     * Full parsed profile behind currentProfileId; the PTZ step methods read its ptzConfiguration
     * flag, range flags and step values.
     */
    private Profile currentProfile;
    /**
     * Cache of profile ids built by listProfiles; once non-null it is returned as is and the
     * camera is not asked again.
     */
    private ArrayList profiles;
    /**
     * Profiles from the last GetProfiles reply that have a video encoder configuration, in the
     * order the parser returned them; initProfiles picks the default profile from it.
     */
    private ArrayList profilesList;
    /**
     * Set by init from whether the capabilities held a PTZ address; stays false while init has not
     * reached that step.
     */
    private boolean ptzEnabled;
    /**
     * Set only at the very end of a successful init, so checkInit retries the whole init on each
     * call until it succeeds.
     */
    private boolean inited;

    /** onvif resolutions */
    private String currentResolution = null;
    /**
     * Resolutions offered by the current profile's encoder, sorted; rebuilt by setCurrentProfile
     * and searched by setPreferedResolution.
     */
    private ArrayList profileResolutions;

    /** Camera date last knowns */
    private long lastKnownCameraTimetsmp = -1;
    /**
     * Local clock value at the last successful time sync; together with lastKnownCameraTimetsmp it
     * lets generateSecurityHeader estimate the present camera time.
     */
    private long lastCameraTimetsmpRequest = -1;
    /**
     * Minutes between clock syncs, 30 unless the system property gives another value.
     */
    private int timeRequestInterval = Integer.getInteger("bje.cp.cam.onvif.time.request", 30).intValue();
    /**
     * Encoding compared case-sensitively with each profile's encoding when choosing the default
     * profile; H264 unless the system property is set.
     */
    private String defaultProfileEncoding = System.getProperty("bje.cp.cam.onvif.default.encoding", "H264");

    /** Onvif service control uris */
    private HashMap controlURIs = new HashMap();
    
    /**
     * No camera traffic happens here; the first getStatus or listProfiles call runs init.
     */
    public OnvifControl(String ipAddress, int port,
            String username, String password) {
        super(ipAddress, port, username, password);
    }
    
    public void addConnectionStatusListener(ConnectionStatusListener listener){
      //TODO implement;
    }
    public void removeConnectionStatusListener(ConnectionStatusListener listener){
      //TODO implement;
    }
    

    /**
     * Errors from init are only logged, so callers continue with whatever state init reached;
     * inited stays false and the next checkInit tries the whole sequence again.
     */
    private void checkInit(){
        if(inited){
            return;
        }
        try{
            init();
        }catch(Exception e){
            error("Failed to init. "+e.getMessage(), null);
        }
        
    }
    
    /** API */

    /**
     * Get device status
     * @return the device status
     */
    public int getStatus() {
        // Runs init on first use; if init failed, the device query below still goes out, falling
        // back to the default service path.
        checkInit();
        if(isDebugOn()){
            debug("getStatus()");
        }
        try {
            // Any reply that comes back without an exception counts as reachable and yields 0; the
            // content of the reply is not examined.
            sendGetDeviceInformation();
            return 0;	
        }
        catch (NetworkCameraException ne) {
            // Exception code 2 maps to status 1; every other NetworkCameraException code, and any
            // other exception, maps to 3.
            byte errorCode = ne.getErrorCode();
            switch (errorCode) {
                case 2:
                    return 1;
                default:
                    return 3;
            }
        }
        catch (Exception e) {
            return 3;
        }
    }

    /**
     * Capture image from device
     * @return of byte array containing jpeg image content
     * @throws NetworkCameraException
     */
    public byte[] captureSnapshot() throws NetworkCameraException {
        // This method does not run init, so a profile must already be selected through getStatus,
        // listProfiles or setCurrentProfile, otherwise checkCurrentProfile throws with code 0.
        if(isDebugOn()){
            debug("captureSnapshot()");
        }
        //check that profile is selected
        checkCurrentProfile();
        //extract current profileId and resolution
        String profileId = getCurrentProfile();
        // getCurrentResolution sends its own GetProfile when nothing is cached, so a snapshot can
        // cost up to three SOAP requests before the image itself is fetched.
        String resolution = getCurrentResolution();
        //send getProfile to camera for resume transmitting video
        try{
            if(isDebugOn()){
                debug("Using profile: "+profileId+" Resolution: "+resolution);
            }
            // GetProfile is sent only for its effect on the camera; the reply is discarded and a
            // failure is logged at debug level and ignored.
            sendGetProfile(profileId);
        }catch (Exception e) {
            //no error - continue
            if(isDebugOn()){
                debug("Failed selecting profile. Reason: "+e.getMessage());
            }
        }
        //send getShapShotUri
        String soapResponse = sendGetSnapshotUri(profileId);
        String respURI = null;
        String snapShotURI = null;
        try {
            // Any parse failure is wrapped as a NetworkCameraException with code 0.
            respURI = OnvifDOMParser.getSnapshotUri(soapResponse);
        } catch (Exception e) {
            throw new NetworkCameraException("Failed getSnapshotUri. Reason: "+e.getMessage(), (byte) 0);
        }
        if(REPLACE_IP){
            snapShotURI = replaceHost(respURI, respURI.startsWith("http"));    
        }else{
            snapShotURI = respURI;
        }
        
        if(isDebugOn()){
            debug("GetSnapshotResp: "+respURI+"\nGetSnapshot: "+snapShotURI);
        }
        //retrieve image bytes
        if(isDebugOn()){
            debug("Requesting snaphost image: "+snapShotURI+"...");
        }
        long t1 = System.currentTimeMillis();
        //send SnapShot URL with basic Auth
        byte[] snapshot = sendRequestAsByteArray(snapShotURI, true);
        long t2 = System.currentTimeMillis();
        if(isDebugOn()){
            // A null snapshot is logged as none and returned to the caller unchanged.
            debug("Snaphost ready. Size: "+(snapshot != null?""+snapshot.length:"none")+" Time: "+(t2-t1)+" mils");
        }
        return snapshot;
    }
    
    /**
     * Retrieve the stream URL of the current profile
     * @return stream uri
     */
    public String getVideoURL() throws NetworkCameraException{
    	// Delegates with noAudio false, so the URL carries no -nosound suffix.
    	return getVideoURL(false);
    }
    
    /**
     * Same profile steps as captureSnapshot, then asks the media service for a stream URI of the
     * current profile and rewrites host and credentials in the reply.
     */
    public String getVideoURL(boolean noAudio) throws NetworkCameraException {
        if(isDebugOn()){
            debug("getVideoURL()");
        }
        String videoURL = null;
        checkCurrentProfile();
        String profileId = getCurrentProfile();
        String resolution = getCurrentResolution();
        //send getProfile to camera for resume transmitting video
        try{
            if(isDebugOn()){
                debug("Using profile: "+profileId+" Resolution: "+resolution);
            }
            sendGetProfile(profileId);
        }catch (Exception e) {
            //no error - continue
            if(isDebugOn()){
                debug("Failed selecting profile. Reason: "+e.getMessage());
            }
        }
        System.getProperty("bje.cp.cam.onvif.media.protocol", "UDP");
        
        // Stream type and transport are fixed as RTP-Unicast and UDP for every call.
        String soapResponse = sendGetStreamUri(profileId, "RTP-Unicast", "UDP");
        String respURL = null;
        try {
            respURL = OnvifDOMParser.geStreamtUri(soapResponse);
        } catch (Exception e) {
            throw new NetworkCameraException("Failed geStreamtUri. Reason: "+e.getMessage(), (byte) 0);
        }
        if(REPLACE_IP){
            videoURL = replaceHost(respURL, false);
        }else{
            videoURL = respURL;
        }
        //add userName and password to video url
        if(videoURL.length() > 0 && super.username != null && super.password != null){
        	if(videoURL.startsWith(RTSP_LINE)){
        		String uri = videoURL.substring(RTSP_LINE.length(), videoURL.length());
        		videoURL = RTSP_LINE+super.username+':'+super.password+'@'+uri;
        	}else if(videoURL.startsWith(HTTP_LINE)){
        		String uri = videoURL.substring(HTTP_LINE.length(), videoURL.length());
        		videoURL = HTTP_LINE+super.username+':'+super.password+'@'+uri;
        	}    	
        }        
        if(noAudio){
            // The suffix follows a space, so callers receive a string of the form URL -nosound
            // rather than a bare URL.
            videoURL += " -nosound";
        }
        if(isDebugOn()){
            //mask the password in the logged url
            debug("GetVideoResp: "+respURL+"\nGetVideo: "+videoURL.replace(":"+super.password+"@", ":****@"));
        }
        return videoURL;
    }

    /**
     * Rebuilds the URL with super.ipAddress as host. The old host runs from just after :// to the
     * next slash (replacePort true) or to the next colon, else the next slash (replacePort false);
     * everything from that point on is kept. If no delimiter is found the result is scheme plus
     * new host, plus :port when replacePort is true.
     */
    private String replaceHost(String URL, boolean replacePort) {
        String res = null;
        if(replacePort){
            // If the URL has no ://, indexOf returns -1 and start becomes 2, so only the first two
            // characters are kept as the prefix.
            int start = URL.indexOf("://")+"://".length();
            int end = URL.indexOf("/", start);
            res = URL.substring(0, start)+super.ipAddress+":"+super.port;
            if(end != -1){
                res = res + URL.substring(end);
            }
        }else{
            int start = URL.indexOf("://")+"://".length();
            int end = URL.indexOf(":", start);
            if(end == -1){
                end = URL.indexOf("/", start);
            }
            res = URL.substring(0, start)+super.ipAddress;
            if(end != -1){
                res = res + URL.substring(end);
            }
        }
        return res;
    }

    /**
     * Stop streaming from current channel in end of present display request
     */
    public void stopTransmitting() throws NetworkCameraException {
        //we don't have such control in onvif
        //every call to getShapShot or getVideoURL sends get current profile - this keeps camera in traffic activity
    }

    /**
     * PTZ up
     */
    public void stepUp() throws NetworkCameraException {
        if(isDebugOn()){
            debug("stepUp()");
        }
        // The capability check comes before the profile check, so a camera without a PTZ service
        // reports code 6 even when no profile is selected.
        if(!ptzEnabled){
            throw new NetworkCameraException("PTZ not supported", (byte) 6);
        }
        checkCurrentProfile();
        // stepUp sends a negative y. Without range data in the profile a fixed step of 0.2 is
        // used, otherwise the profile's y step with a leading minus, e.g. a step of 0.1 sends
        // -0.1.
        if(currentProfile.ptzConfiguration){
            String y = "-0.2";
            if(currentProfile.panTiltRange){
                y = "-"+currentProfile.panTiltYStep;
            }
            // Pan stays 0.0 so only the tilt changes.
            sendRelativeMovePanTilt(currentProfileId, "0.0", y);
        }else{
            throw new NetworkCameraException("Current profile not support PTZ", (byte) 6);
        }
    }

    /**
     * PTZ down
     */
    public void stepDown() throws NetworkCameraException {
        if(isDebugOn()){
            debug("stepDown()");
        }
        if(!ptzEnabled){
            throw new NetworkCameraException("PTZ not supported", (byte) 6);
        }
        checkCurrentProfile();
        // Mirror of stepUp with a plus sign; the explicit + is part of the attribute text sent to
        // the camera.
        if(currentProfile.ptzConfiguration){
            String y = "+0.2";
            if(currentProfile.panTiltRange){
                y = "+"+currentProfile.panTiltYStep;
            }
            sendRelativeMovePanTilt(currentProfileId, "0.0", y);
        }else{
            throw new NetworkCameraException("Current profile not support PTZ", (byte) 6);
        }
    }

    /**
     * PTZ left
     */
    public void stepLeft() throws NetworkCameraException {
        if(isDebugOn()){
            debug("stepLeft()");
        }
        if(!ptzEnabled){
            throw new NetworkCameraException("PTZ not supported", (byte) 6);
        }
        checkCurrentProfile();
        // Left and right use panTiltXStep on x with y fixed at 0.0; left sends a negative x, right
        // a positive one.
        if(currentProfile.ptzConfiguration){
            String x = "-0.2";
            if(currentProfile.panTiltRange){
                x = "-"+currentProfile.panTiltXStep;
            }
            sendRelativeMovePanTilt(currentProfileId, x, "0.0");
        }else{
            throw new NetworkCameraException("Current profile not support PTZ", (byte) 6);
        }
    }

    /**
     * PTZ right
     */
    public void stepRight() throws NetworkCameraException {
        if(isDebugOn()){
            debug("stepRight()");
        }
        if(!ptzEnabled){
            throw new NetworkCameraException("PTZ not supported", (byte) 6);
        }
        checkCurrentProfile();
        if(currentProfile.ptzConfiguration){
            String x = "+0.2";
            if(currentProfile.panTiltRange){
                x = "+"+currentProfile.panTiltXStep;
            }
            sendRelativeMovePanTilt(currentProfileId, x, "0.0");
        }else{
            throw new NetworkCameraException("Current profile not support PTZ", (byte) 6);
        }
    }

    /**
     * PTZ zoom in
     */
    public void zoomIn() throws NetworkCameraException {
        if(isDebugOn()){
            debug("zoomIn()");
        }
        if(!ptzEnabled){
            throw new NetworkCameraException("PTZ not supported", (byte) 6);
        }
        checkCurrentProfile();
        // Zoom uses zoomRange and zoomXStep rather than the pan-tilt fields, with the same 0.2
        // fallback; zoomIn sends a positive x.
        if(currentProfile.ptzConfiguration){
            String x = "+0.2";
            if(currentProfile.zoomRange){
                x = "+"+currentProfile.zoomXStep;
            }
            sendRelativeMoveZoom(currentProfileId, x);
        }else{
            throw new NetworkCameraException("Current profile not support PTZ", (byte) 6);
        }
    }

    /**
     * PTZ zoom out
     */
    public void zoomOut() throws NetworkCameraException {
        if(isDebugOn()){
            debug("zoomOut()");
        }
        if(!ptzEnabled){
            throw new NetworkCameraException("PTZ not supported", (byte) 6);
        }
        checkCurrentProfile();
        // Same as zoomIn with a minus sign on the step.
        if(currentProfile.ptzConfiguration){
            String x = "-0.2";
            if(currentProfile.zoomRange){
                x = "-"+currentProfile.zoomXStep;
            }
            sendRelativeMoveZoom(currentProfileId, x);
        }else{
            throw new NetworkCameraException("Current profile not support PTZ", (byte) 6);
        }
    }

    /**
     * Check if device has PTZ movement (disable PTZ actions if not)
     * @return true when has PTZ
     */
    public boolean hasPTZ() throws NetworkCameraException {
        // Does not run init, so it returns false until init has processed the capabilities.
        return ptzEnabled;
    }
    /**
     * List available profiles from network camera
     * @return String list of available profile ids
     */
    public ArrayList listProfiles() throws NetworkCameraException {
        // init already loads the profiles once; when the profiles cache is still null, the code
        // below loads them a second time.
        checkInit();
        if(isDebugOn()){
            debug("listProfiles()");
        }
        //caches camera profiles (used for speeding up)
        if(profiles != null){
            // The cached list object itself is returned, so changes a caller makes to it are seen
            // by every later caller.
            return profiles;
        }
        //else read profiles from device and compute profiles list
        //initProfiles() fill the profilesList array
        initProfiles();
        //fill string array of profiles
        profiles = new ArrayList();
        // Because initProfiles ends by selecting the default profile, the first call here replaces
        // any profile chosen earlier and clears the cached resolution; later calls return the
        // cache and change nothing.
        Profile profile = null;
        for(int i=0; i<profilesList.size(); i++){
            profile = (Profile) profilesList.get(i);
            profiles.add(profile.id);
        }
        //return profiles list
        return profiles;
    }

    private void initProfiles() throws NetworkCameraException {
        // Reads all profiles through the media path, keeps those with a video encoder
        // configuration and selects the first one whose encoding equals defaultProfileEncoding, or
        // else the first kept one.
        String soapResponse = sendGetProfiles();
        try {
            ArrayList list = OnvifDOMParser.parseProfiles(soapResponse);
            //fill the list of profiles, skip profiles without video encoder configuration
            if(list != null && list.size() > 0){
                profilesList = new ArrayList();
                Profile profile = null;
                for(int i=0; i<list.size(); i++){
                    profile = (Profile) list.get(i);
                    if(profile.videoEncoderConfiguration){
                        profilesList.add(profile);
                    }
                }
            }else{
                throw new Exception("List of profiles is empty!");
            }
        } catch(NetworkCameraException ne){
            // NetworkCameraException is rethrown unchanged so its error code survives; anything
            // else is wrapped with code 0.
            throw ne;
        }catch (Exception e) {
            throw new NetworkCameraException("Failed initProfiles. Reason: "+e.getMessage(), (byte) 0);
        }
        if(isDebugOn()){
            debug("Available profiles: "+profilesList);
        }
        //First profile with the default encoding is used (if not found - use the first profile)
        //set current profile as default profile
        Profile profile = null;
        boolean found = false;
        if(isDebugOn()){
            debug("Searching profile with encoding: "+defaultProfileEncoding);
        }
        // Example: with kept profiles of encodings JPEG, H264, H264 and the default H264, the
        // second profile is selected and the loop stops.
        for(int i=0; i<profilesList.size();i++){
            profile = (Profile) profilesList.get(i);
            if(defaultProfileEncoding.equals(profile.encoding)){
                //we found first profile with the default encoding
                if(isDebugOn()){
                    debug("Found profile with encoding: "+defaultProfileEncoding+". Profile: "+profile+". Set as current.");
                }
                setCurrentProfile(profile.id);
                found = true;
                break;
            }
        }
        // If every parsed profile lacked a video encoder configuration, profilesList is empty and
        // get(0) throws IndexOutOfBoundsException, which sits outside the try and so is not
        // wrapped.
        if(!found){
            //try first element
            profile = (Profile) profilesList.get(0);
            if(isDebugOn()){
                debug("Not found profile with encoding: "+defaultProfileEncoding+". Use the first profile: "+profile);
            }
            // setCurrentProfile sends two more requests, GetProfile and
            // GetVideoEncoderConfigurationOptions, so selection can still fail here with a
            // NetworkCameraException.
            setCurrentProfile(profile.id);
            }
    }
    /**
     * Returns id of the current profile
     * @return id of current profile, null if not set
     */
    public String getCurrentProfile() throws NetworkCameraException {
        // Null until a profile has been selected; methods that need a profile go through
        // checkCurrentProfile instead of testing this.
        return currentProfileId;
    }

    /**
     * set current profile if available. if not throws NetworkCameraException
     * @param profileId
     */
    public void setCurrentProfile(String profileId) throws NetworkCameraException {
        if(isDebugOn()){
            debug("setCurrentProfile("+profileId+")");
        }
        // The id is not looked up in profilesList; any id the camera answers for is taken. If
        // initProfileResolutions throws afterwards, the new profile is already current while
        // profileResolutions still holds the previous list.
        String soapResponse = sendGetProfile(profileId);
        Profile profile = null;
        try {
            profile = OnvifDOMParser.parseProfile(soapResponse);
            // State changes only after a successful parse; the stored id comes from the reply, and
            // clearing the cached resolution makes getCurrentResolution ask the camera again.
            currentProfile = profile;
            currentProfileId = profile.id;
            currentResolution = null;
        } catch (NetworkCameraException ne){
            throw ne;
        }catch (Exception e) {
            throw new NetworkCameraException("Failed setCurrentProfile. Reason: "+e.getMessage(), (byte) 0);
        }

        //compute available profile resolution
        initProfileResolutions(profile);
        if(isDebugOn()){
            debug("Use profile: "+profile+
                "\r\n Available resolutions: "+profileResolutions);
        }
    }

    private void initProfileResolutions(Profile profile) throws NetworkCameraException {
        if(isDebugOn()){
            debug("initProfileResolutions("+profile.id+")");
        }
        // The options are requested for this profile, and the profile's encoding is passed to the
        // parser together with the reply.
        String soapResponse = sendGetVideoEncoderConfigurationOptions(profile.id);
        ArrayList profileResolutions = null;
        try {
            profileResolutions = OnvifDOMParser.parseProfileResolutions(soapResponse, profile.encoding);
            // Collections.sort needs mutually comparable elements and throws ClassCastException
            // otherwise, which the generic catch wraps; the field is replaced only after sorting
            // succeeds.
            Collections.sort(profileResolutions);
            this.profileResolutions = profileResolutions;
        } catch (NetworkCameraException ne){
            throw ne;
        }catch (Exception e) {
            throw new NetworkCameraException("Failed parse profile resolutions. Reason: "+e.getMessage(), (byte) 0);
        }

    }
    /**
     * Get list of resolutions, (for onvif this is resolutions of current profile)
     * if currentProfile is not set throws NetworkCameraException
     * @return list of onvif resolutions
     */
    public ArrayList listResolutions() throws NetworkCameraException {
        if(isDebugOn()){
            debug("listResolutions()");
        }
        checkCurrentProfile();
        // Returns a new list of the toString forms, so callers cannot alter profileResolutions
        // through it.
        ArrayList resolutionsAsString = new ArrayList();
        for(int i=0; i<profileResolutions.size(); i++){
            resolutionsAsString.add(profileResolutions.get(i).toString());
        }
        return resolutionsAsString;
    }
    /**
     * Get current resolution for current profile
     * @return String of format WIDTHxHEIGHT
     */
    public String getCurrentResolution() throws NetworkCameraException {
        if(isDebugOn()){
            debug("getCurrentResolution()");
        }
        // The first value read is cached. It changes through setCurrentResolution, and it is
        // cleared when another profile is selected.
        if(currentResolution != null){
            return currentResolution;
        }
        // Reached only on a cache miss; the value then comes from the camera and is kept until
        // setCurrentResolution or a profile change.
        checkCurrentProfile();
        //send GetProfile
        String soapResponse = sendGetProfile(currentProfileId);
        //try parse it and extract resolution
        try{
            Profile profile = OnvifDOMParser.parseProfile(soapResponse);
            // Width and height come from the profile's current encoder settings, so the result is
            // whatever the camera encodes now, which need not appear in profileResolutions.
            Resolution resolution = new Resolution(profile.width, profile.height);
            currentResolution = resolution.toString();
            return currentResolution;
        }catch(NetworkCameraException ne){
            throw ne;
        }catch (Exception e) {
            throw new NetworkCameraException("Failed getProfile. Reason: "+e.getMessage(), (byte) 0);
        }
    }

    /**
     * Set current resolution for current profile
     * @param resolution of format WIDTHxHEIGHT
     */
    public void setCurrentResolution(String resolution) throws NetworkCameraException {
        if(isDebugOn()){
            debug("setCurrentResolution("+currentProfileId+","+resolution+")");
        }
        checkCurrentProfile();
        //create resolution from String
        Resolution res = null;
        try{
            // The string is parsed before any request is sent, so malformed input fails with code
            // 0 and causes no camera traffic.
            res = Resolution.createResolution(resolution);
        }catch(Exception e){
            throw new NetworkCameraException("Wrong resolution string: "+resolution, (byte) 0);
        }
        //send GetProfile/Id and parse it
        String soapResponse = sendGetProfile(currentProfileId);
        // Order matters: width and height go into the freshly read profile, the set request is
        // sent, and only then is currentResolution updated to the caller's string as given, so a
        // failed request leaves the cache unchanged.
        try{
            //got the profile with current profileId
            Profile profile = OnvifDOMParser.parseProfile(soapResponse);
            //update its resolution and send SetVideoEncoder
            profile.width = res.getWidth();
            profile.height = res.getHeight();
            //send SetVideoEnc parse response check for errors
            sendSetVideoEncoderConfiguration(profile);
            //update current resolution variable
            currentResolution = resolution;
        }catch(NetworkCameraException ne){
            throw ne;
        }catch (Exception e) {
            throw new NetworkCameraException("Failed SetVideoEncoderConfiguration: "+currentProfileId+". Reason: "+e.getMessage(), (byte) 0);
        }
    }

    /**
     * Set resolution that the user wants to achieve.
     * In fact this finds the profile resolution that matches the prefered resolution
     * @param prefered
     */
    public void setPreferedResolution(String prefered) throws NetworkCameraException {
        if(isDebugOn()){
            debug("setPreferedResolution("+prefered+")");
        }
        // The preferred string is parsed first; malformed input throws code 0 before any search.
        checkCurrentProfile();
        Resolution preferedResolution = null;
        try{
            preferedResolution = Resolution.createResolution(prefered);
        }catch(Exception e){
            throw new NetworkCameraException("Wrong resolution: "+e.getMessage(), (byte) 0);
        }
        //search in profileResolutions list
        try{
            if(isDebugOn()){
                debug("Searching resolution. Prefered: "+preferedResolution+
                    " Ratio: "+preferedResolution.getAspectRatio()+
                    " Resolutions: "+profileResolutions);
            }
            // ResolutionMatcher picks from the current profile's sorted resolutions; a match is
            // applied through setCurrentResolution, which sends SetVideoEncoderConfiguration.
            Resolution matchingResolution = ResolutionMatcher.getMatchingResolution(
                                            profileResolutions, preferedResolution);
            if(matchingResolution != null){
                if(isDebugOn()){
                    debug("Select resolution "+matchingResolution+". Ratio: "+matchingResolution.getAspectRatio());
                }
                setCurrentResolution(matchingResolution.toString());
            }else{
                // A missing match is only logged: the method returns normally and the current
                // resolution stays as it was.
                error("Not found resolution. " +
                    " Prefered: "+preferedResolution+
                    " Ratio: "+preferedResolution.getAspectRatio()+
                    " Resolutions: "+profileResolutions, null);
            }
        }catch(NetworkCameraException ne){
            throw ne;
        }catch (Exception e) {
            e.printStackTrace();
            throw new NetworkCameraException(e.getMessage(), (byte) 0);
        }
    }

    /**
     * Implementation routines
     */
    private void init() throws NetworkCameraException {
        // Order matters: the clock sync comes first because later requests carry a security header
        // stamped with camera time, and capabilities are fetched while controlURIs is still empty,
        // so that request goes to the default service path.
        if(isDebugOn()){
            debug("init()");
        }
        //Synchronize DateTime
        synchronizedWithCameraTime();
        //Get device capabilities - control addresses for specific services
        String capabilities = sendGetCapabilities();
        //parse capabilities and find URIs of service that we need
        String[] capabilitiesURIs = null;
        try {
            // The parser's array is read by position: 0 device, 1 media, 2 imaging, 3 PTZ, each
            // possibly null. Each address is converted in its own try, so one malformed URL does
            // not stop the others from being stored.
            capabilitiesURIs = OnvifDOMParser.parseCapabilities(capabilities);
            String deviceURL = capabilitiesURIs[0];
            try{
                if(deviceURL != null){                    
                    controlURIs.put(DEVICE_URI_KEY, getURI(deviceURL));
                }
            } catch (Exception e) {
                error("Failed to create device uri: "+e.getMessage(), null);
            }
            String mediaURL = capabilitiesURIs[1];
            try{
                if(mediaURL != null){
                    controlURIs.put(MEDIA_URI_KEY, getURI(mediaURL));
                }
            } catch (Exception e) {
                error("Failed to create media uri: "+e.getMessage(), null);
            }
            String imagingURL = capabilitiesURIs[2];
            try{
                // When the capabilities carry no imaging address, the media path is stored under
                // the image key so sendGetSnapshotUri reaches the media service.
                if(imagingURL == null){
                    //for some reasons there is no imagingURL use mediaURL to get shapshot
                    imagingURL = mediaURL;
                    if(imagingURL != null){
                        controlURIs.put(IMAGE_URI_KEY, getURI(imagingURL));
                    }
                }
            } catch (Exception e) {
                error("Failed to create image uri: "+e.getMessage(), null);
            }
            String ptzURL = capabilitiesURIs[3];
            try{
                if(ptzURL != null){
                    controlURIs.put(PTZ_URI_KEY, getURI(ptzURL));
                    // PTZ is enabled only when a PTZ address was present and converted; a
                    // malformed URL throws before this line and leaves ptzEnabled at its previous
                    // value.
                    ptzEnabled = true;
                }else{
                    ptzEnabled = false;
                }
            } catch (Exception e) {
                error("Failed to create ptz uri: "+e.getMessage(), null);
            }
            if(isDebugOn()){
                debug("ControlURIs of "+super.ipAddress+": "+controlURIs);
            }
        } catch (Exception e) {
            // A failed capabilities parse is logged, not thrown, so init continues with whatever
            // paths were stored and all other requests fall back to the default path.
            error("Failed to get capabilities: "+e.getMessage(), null);
        }
        //Get list of profiles
        initProfiles();
        // Reached only when initProfiles returned normally; a throw there leaves inited false so
        // checkInit repeats clock sync, capabilities and profiles next time.
        inited = true;
    }

    private String getURI(String urlStr) throws Exception {
        return new URL(urlStr).getPath();
    }

    /**
     * Get from camera current time and date and update last known time and date
     */
    private void synchronizedWithCameraTime(){
        //check if we need to sync
        boolean makeRequest = false;
        // The first call always queries; afterwards a new query is made when more than
        // timeRequestInterval minutes have passed since the last successful one, or when the local
        // clock reads earlier than that time.
        if (lastKnownCameraTimetsmp == -1){
            makeRequest = true;
        }else{
            long lastCallDifference = System.currentTimeMillis()-lastCameraTimetsmpRequest;
            if(lastCallDifference <0 || 
                lastCallDifference > this.timeRequestInterval*60*1000){
                makeRequest = true;
            }
        }
        if(!makeRequest){
            return;
        }
        try{
            // The request carries no security header, which matters because generateSecurityHeader
            // itself calls this method: with a header the call would come back here while
            // lastKnownCameraTimetsmp is still -1.
            String soapResponse = sendGetSystemDateAndTime();
            String utcCameraTimeStr = OnvifDOMParser.parseUTCDateTime(soapResponse);
            // The parsed string must have the form yyyy-MM-dd HH:mm:ss; it is read as UTC, so the
            // stored value is epoch milliseconds regardless of the local time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            //UTC
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            Date utcCameraTime = df.parse(utcCameraTimeStr);
            //update last known camera date
            this.lastKnownCameraTimetsmp = utcCameraTime.getTime();
            //update last on request time
            this.lastCameraTimetsmpRequest = System.currentTimeMillis();
            if(isDebugOn()){
                debug("Got ONVIF camera time. Ip:"+super.ipAddress+" Parsed date: "+utcCameraTimeStr +" Camera date: "+utcCameraTime+" FW date: "+new Date());
            }
        }catch(Exception e){
            // Failures are logged and swallowed; both timestamps keep their old values, so while
            // no sync has succeeded every later call tries again.
            error("Failed to get ONVIF camera time. Reason: "+e.getMessage(), null);
        }
    }

    /**
     * if currentProfile is null - throws NetworkCameraException
     */
    private void checkCurrentProfile() throws NetworkCameraException {
        // Only the id is tested; PTZ and resolution methods then use currentProfile and
        // profileResolutions, which setCurrentProfile sets alongside the id.
        if(currentProfileId == null){
            throw new NetworkCameraException("No current profile", (byte) 0);
        }
    }

    /**
     * Generate xmlns for soap call by wsdl
     * @param wsdl
     * @return " xmlns="WSDL""
     */
    private static String generateXMLNS(String wsdl){
        // Returns a leading space, xmlns=, and the quoted namespace, so the result can follow an
        // element name directly, as in GetProfiles with the media namespace.
        return " xmlns=\""+wsdl+"\"";
    }

    /**
     * Same form as generateXMLNS, fixed to the ONVIF schema namespace used by the child elements
     * of the encoder configuration.
     */
    private static String generateShema(){
        return " xmlns=\"http://www.onvif.org/ver10/schema\"";
    }

    /**
     * Get control URI by type from controlURIs. If something goes wrong use default
     * @param type
     */
    private String getControlURI(String type){
        // A null type, as passed by the clock and capabilities requests, always yields the default
        // path.
        String uri = null;
        if(type != null){
            uri = (String)controlURIs.get(type);
        }
        if(uri == null){
            uri = DEFAULT_ONVIF_SERVICE_URI;
        }
        return uri;
    }
    /**
     * ONVIF Device Service calls
     */

    /**
     * Get current camera SystemDateAndTime
     * @return SOAP response string in form
     * <tds:GetSystemDateAndTimeResponse xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\"><tds:SystemDateAndTime><tt:SystemDateTimeType xmlns:tt=\"http://www.onvif.org/ver10/schema\">NTP</tt:SystemDateTimeType><tt:DaylightSavings xmlns:tt=\"http://www.onvif.org/ver10/schema\">true</tt:DaylightSavings><tt:TimeZone xmlns:tt=\"http://www.onvif.org/ver10/schema\"><tt:TZ>PST+2PDT+1,M3.1.0/2,M11.1.0/2</tt:TZ></tt:TimeZone><tt:UTCDateTime xmlns:tt=\"http://www.onvif.org/ver10/schema\"><tt:Time><tt:Hour>6</tt:Hour><tt:Minute>36</tt:Minute><tt:Second>57</tt:Second></tt:Time><tt:Date><tt:Year>2015</tt:Year><tt:Month>12</tt:Month><tt:Day>13</tt:Day></tt:Date></tt:UTCDateTime><tt:LocalDateTime xmlns:tt=\"http://www.onvif.org/ver10/schema\"><tt:Time><tt:Hour>8</tt:Hour><tt:Minute>36</tt:Minute><tt:Second>57</tt:Second></tt:Time><tt:Date><tt:Year>2015</tt:Year><tt:Month>12</tt:Month><tt:Day>13</tt:Day></tt:Date></tt:LocalDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>
     * @throws NetworkCameraException
     */
    private String sendGetSystemDateAndTime() throws NetworkCameraException {
        String controlURI = getControlURI(null);//device service as default OR any supported
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(SOAP_BODY);
        // No security header is placed between SOAP_START and SOAP_BODY here, unlike every other
        // request in this class.
        soapMessage.append("<GetSystemDateAndTime")
                .append(generateXMLNS(DEVICE_WSDL))
                .append(">")
                .append("</GetSystemDateAndTime>");
        soapMessage.append(SOAP_END);
        //prepare action
        String action= DEVICE_WSDL+"/GetSystemDateAndTime";
        if(isDebugOn()){
            debug("sendGetSystemDateAndTime()");
        }
        //make request return response
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    /**
     * Get list of control URIs of onvif services
     * @return String which should be parsed by OnvifDOMParser.parseCapabilities function
     * to extract list of control URIs
     */
    private String sendGetCapabilities() throws NetworkCameraException {
        // Sent to the default path because init calls it before controlURIs holds anything; it
        // includes the security header, so the clock sync just before it supplies the timestamp.
        String controlURI = getControlURI(null);
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(generateSecurityHeader());
        soapMessage.append(SOAP_BODY);
        soapMessage.append("<GetCapabilities")
                .append(generateXMLNS(DEVICE_WSDL))
                .append(">")
                .append("</GetCapabilities>");
        soapMessage.append(SOAP_END);
        String action= DEVICE_WSDL+"/GetCapabilities";
        if(isDebugOn()){
            debug("sendGetCapabilities()");
        }
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    /**
     * Get information about camera - FwRevision, SerialNumber and etc
     */
    private String sendGetDeviceInformation() throws NetworkCameraException {
        // Uses the stored device path, falling back to the default when init did not store one.
        String controlURI = getControlURI(DEVICE_URI_KEY);
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(generateSecurityHeader());
        soapMessage.append(SOAP_BODY);
        soapMessage.append("<GetDeviceInformation")
                .append(generateXMLNS(DEVICE_WSDL))
                .append("></GetDeviceInformation>");
        soapMessage.append(SOAP_END);

        String action= DEVICE_WSDL+"/GetDeviceInformation";

        if(isDebugOn()){
            debug("sendGetDeviceInformation()");
        }
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    /**
     * ONVIF Media Service Calls
     */

    /**
     * GetShapShotUri on profile
     * @param profileId which shapshot is requested
     * @return something like this
     * <soap:Envelope><soap:Body><trt:GetSnapshotUriResponse><trt:MediaUri><tt:Uri>http://192.168.101.202:81/snapshot.cgi?channel=0</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetSnapshotUriResponse></soap:Body></soap:Envelope>
     * @throws NetworkCameraException
     */
    private String sendGetSnapshotUri(String profileId) throws NetworkCameraException {
        // Sent to the path under the image key, which init fills with the media path when
        // capabilities list no imaging service; with no entry the default path is used.
        String controlURI = getControlURI(IMAGE_URI_KEY);
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(generateSecurityHeader());
        soapMessage.append(SOAP_BODY);
        soapMessage.append("<GetSnapshotUri")
                .append(generateXMLNS(MEDIA_WSDL))
                .append(">");
        // The profile id is inserted as raw text inside ProfileToken, as in every request here
        // that names a profile.
        soapMessage.append("<ProfileToken>")
                .append(profileId)
                .append("</ProfileToken>");
        soapMessage.append("</GetSnapshotUri>");
        soapMessage.append(SOAP_END);

        String action= MEDIA_WSDL+"/GetSnapshotUri";

        if(isDebugOn()){
            debug("sendGetSnapshotUri("+profileId+")");
        }
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    /**
     * Get list of profiles
     * @return String that contain list of profiles for camera
     * Example return:
     *  * <tds:GetProfilesResponse xmlns:tds="http://www.onvif.org/ver10/device/wsdl"><tds:Profiles fixed="true" token="Profile_1"><tt:Name xmlns:tt="http://www.onvif.org/ver10/schema">Profile_1</tt:Name><tt:VideoSourceConfiguration token="VideoSourceToken"><tt:Name xmlns:tt="http://www.onvif.org/ver10/schema">Profile_1</tt:Name><tt:UseCount xmlns:tt="http://www.onvif.org/ver10/schema">3</tt:UseCount><tt:SourceToken xmlns:tt="http://www.onvif.org/ver10/schema">VideoSource_1</tt:SourceToken><tt:Bounds xmlns:tt="http://www.onvif.org/ver10/schema" x="0" y="0" width="1280" height="720" /></tt:VideoSourceConfiguration><tt:VideoEncoderConfiguration token="VideoEncoderToken_1"><tt:Name xmlns:tt="http://www.onvif.org/ver10/schema">Profile_1</tt:Name><tt:UseCount xmlns:tt="http://www.onvif.org/ver10/schema">3</tt:UseCount><tt:Encoding xmlns:tt="http://www.onvif.org/ver10/schema">H264</tt:Encoding><tt:Resolution xmlns:tt="http://www.onvif.org/ver10/schema"><tt:Width>1280</tt:Width><tt:Height>720</tt:Height></tt:Resolution><tt:Quality xmlns:tt="http://www.onvif.org/ver10/schema">5</tt:Quality><tt:RateControl xmlns:tt="http://www.onvif.org/ver10/schema"><tt:FrameRateLimit>30</tt:FrameRateLimit><tt:EncodingInterval>1</tt:EncodingInterval><tt:BitrateLimit>6144</tt:BitrateLimit></tt:RateControl><tt:H264 xmlns:tt="http://www.onvif.org/ver10/schema"><tt:GovLength>60</tt:GovLength><tt:H264Profile>High</tt:H264Profile></tt:H264><tt:Multicast xmlns:tt="http://www.onvif.org/ver10/schema"><tt:Address><tt:Type>IPv4</tt:Type><tt:IPv4Address>0.0.0.0</tt:IPv4Address></tt:Address><tt:Port>0</tt:Port><tt:TTL>1</tt:TTL><tt:AutoStart>false</tt:AutoStart></tt:Multicast><tt:SessionTimeout xmlns:tt="http://www.onvif.org/ver10/schema">PT0S</tt:SessionTimeout></tt:VideoEncoderConfiguration><tt:AudioSourceConfiguration token="AudioSourceToken"><tt:Name xmlns:tt="http://www.onvif.org/ver10/schema">Profile_1</tt:Name><tt:UseCount xmlns:tt="http://www.onvif.org/ver10/schema">3</tt:UseCount><tt:SourceToken xmlns:tt="http://www.onvif.org/ver10/schema">AudioSource_1</tt:SourceToken></tt:AudioSourceConfiguration><tt:AudioEncoderConfiguration token="AudioEncoderToken_1"><tt:Name xmlns:tt="http://www.onvif.org/ver10/schema">Profile_1</tt:Name><tt:UseCount xmlns:tt="http://www.onvif.org/ver10/schema">3</tt:UseCount><tt:Encoding xmlns:tt="http://www.onvif.org/ver10/schema">G711</tt:Encoding><tt:Bitrate xmlns:tt="http://www.onvif.org/ver10/schema">64</tt:Bitrate><tt:SampleRate xmlns:tt="http://www.onvif.org/ver10/schema">8</tt:SampleRate><tt:Multicast xmlns:tt="http://www.onvif.org/ver10/schema"><tt:Address><tt:Type>IPv4</tt:Type><tt:IPv4Address>0.0.0.0</tt:IPv4Address></tt:Address><tt:Port>0</tt:Port><tt:TTL>1</tt:TTL><tt:AutoStart>false</tt:AutoStart></tt:Multicast><tt:SessionTimeout xmlns:tt="http://www.onvif.org/ver10/schema">PT0S</tt:SessionTimeout></tt:AudioEncoderConfiguration></tds:Profiles></tds:GetProfilesResponse>
     * @throws NetworkCameraException
     */
    private String sendGetProfiles() throws NetworkCameraException {
        // Returns the raw reply; initProfiles parses it and keeps only profiles with a video
        // encoder configuration.
        String controlURI = getControlURI(MEDIA_URI_KEY);
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(generateSecurityHeader());
        soapMessage.append(SOAP_BODY);
        soapMessage.append("<GetProfiles")
                .append(generateXMLNS(MEDIA_WSDL))
                .append(">")
                .append("</GetProfiles>");
        soapMessage.append(SOAP_END);
        String action= MEDIA_WSDL+"/GetProfiles";

        if(isDebugOn()){
            debug("sendGetProfiles()");
        }
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    /**
     * Select profile
     * @param profileId
     * @throws NetworkCameraException
     */
    private String sendGetProfile(String profileId) throws NetworkCameraException {
        // Used both to read a profile (setCurrentProfile, getCurrentResolution,
        // setCurrentResolution) and as a keep-alive request before snapshot and stream requests.
        String controlURI = getControlURI(MEDIA_URI_KEY);
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(generateSecurityHeader());
        soapMessage.append(SOAP_BODY);
        soapMessage.append("<GetProfile")
                .append(generateXMLNS(MEDIA_WSDL))
                .append(">");
        soapMessage.append("<ProfileToken>")
                .append(profileId)
                .append("</ProfileToken>");
        soapMessage.append("</GetProfile>");
        soapMessage.append(SOAP_END);

        String action= MEDIA_WSDL+"/GetProfile";

        if(isDebugOn()){
            debug("sendGetProfile("+profileId+")");
        }
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    /**
     * Get profile configuration options
     * @param profileId profile to get configuration options for - null - get generic setting
     */
    private String sendGetVideoEncoderConfigurationOptions(String profileId) throws NetworkCameraException {
        String controlURI = getControlURI(MEDIA_URI_KEY);
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(generateSecurityHeader());
        soapMessage.append(SOAP_BODY);
        soapMessage.append("<GetVideoEncoderConfigurationOptions")
                .append(generateXMLNS(MEDIA_WSDL))
                .append(">");
        // With a null id the ProfileToken element is left out; initProfileResolutions always
        // passes an id.
        if(profileId != null){
            soapMessage.append("<ProfileToken>")
                    .append(profileId)
                    .append("</ProfileToken>");
        }
        soapMessage.append("</GetVideoEncoderConfigurationOptions>");
        soapMessage.append(SOAP_END);

        String action= MEDIA_WSDL+"/GetVideoEncoderConfigurationOptions";

        if(isDebugOn()){
            debug("sendGetVideoEncoderConfigurationOptions("+profileId+")");
        }
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    /**
     * Builds a StreamSetup with the given stream type and transport protocol followed by the
     * profile token; getVideoURL passes RTP-Unicast and UDP.
     */
    private String sendGetStreamUri(String profileId, String stream, String protocol) throws NetworkCameraException {
        String controlURI = getControlURI(MEDIA_URI_KEY);
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(generateSecurityHeader());
        soapMessage.append(SOAP_BODY);
        soapMessage.append("<GetStreamUri")
                .append(generateXMLNS(MEDIA_WSDL))
                .append(">");
        soapMessage.append("<StreamSetup>");
        soapMessage.append("<Stream xmlns=\"http://www.onvif.org/ver10/schema\">")
                .append(stream)
                .append("</Stream>");

        soapMessage.append("<Transport xmlns=\"http://www.onvif.org/ver10/schema\">");//no attribute element Transport
        soapMessage.append("<Protocol>")
                .append(protocol)
                .append("</Protocol>");
        soapMessage.append("</Transport>");

        soapMessage.append("</StreamSetup>");
        soapMessage.append("<ProfileToken>")
                .append(profileId)
                .append("</ProfileToken>");
        soapMessage.append("</GetStreamUri>");
        soapMessage.append(SOAP_END);

        String action= MEDIA_WSDL+"/GetStreamUri";

        if(isDebugOn()){
            debug("sendGetStreamUri("+profileId+", "+stream+", "+protocol+")");
        }
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    /**
     * Writes back a full encoder configuration built from a parsed profile: the token comes from
     * videoToken rather than the profile id, and every field is copied from the profile except
     * SessionTimeout, which is fixed at PT0S.
     */
    private String sendSetVideoEncoderConfiguration(Profile profile) throws NetworkCameraException {
        String controlURI = getControlURI(MEDIA_URI_KEY);
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(generateSecurityHeader());
        soapMessage.append(SOAP_BODY);
        soapMessage.append("<SetVideoEncoderConfiguration")
                .append(generateXMLNS(MEDIA_WSDL))
                .append(">");
        soapMessage.append("<Configuration token=\"")
                .append(profile.videoToken)
                .append("\">");
        soapMessage.append("<Name")
                .append(generateShema())
                .append(">")
                .append(profile.videoName)
                .append("</Name>");
        soapMessage.append("<UseCount")
                .append(generateShema())
                .append(">")
                .append(profile.videoUseCount)
                .append("</UseCount>");
        soapMessage.append("<Encoding")
                .append(generateShema())
                .append(">")
                .append(profile.encoding)
                .append("</Encoding>");
        soapMessage.append("<Resolution")
                .append(generateShema())
                .append(">");

        soapMessage.append("<Width>")
                .append(profile.width)
                .append("</Width>");
        soapMessage.append("<Height>")
                .append(profile.height)
                .append("</Height>");

        soapMessage.append("</Resolution>");
        soapMessage.append("<Quality")
                .append(generateShema())
                .append(">")
                .append(profile.quality)
                .append("</Quality>");
        soapMessage.append("<SessionTimeout")
                .append(generateShema())
                .append(">")
                .append("PT0S")
                .append("</SessionTimeout>");
        // The multicast block is copied from the parsed profile so a resolution change sends those
        // settings back as they were read.
        soapMessage.append("<Multicast")
                .append(generateShema())
                .append(">");

        //multicast begin
        soapMessage.append("<Address>");
        soapMessage.append("<Type>")
                .append(profile.videoMulticastType)
                .append("</Type>");
        soapMessage.append("<IPv4Address>")
                .append(profile.videoMulticastIP4Address)
                .append("</IPv4Address>");
        soapMessage.append("</Address>");
        soapMessage.append("<Port>")
                .append(profile.videoMulticastPort)
                .append("</Port>");
        soapMessage.append("<TTL>")
                .append(profile.videoMulticastTTL)
                .append("</TTL>");
        soapMessage.append("<AutoStart>")
                .append(profile.videoMulticastAutoStart)
                .append("</AutoStart>");
        //multicast end
        soapMessage.append("</Multicast>");

        soapMessage.append("</Configuration>");

        // ForcePersistence false is sent with every resolution change made through this method.
        soapMessage.append("<ForcePersistence>").append("false").append("</ForcePersistence>");

        soapMessage.append("</SetVideoEncoderConfiguration>");
        soapMessage.append(SOAP_END);

        String action= MEDIA_WSDL+"/SetVideoEncoderConfiguration";

        if(isDebugOn()){
            debug("sendSetVideoEncoderConfiguration("+profile.id+")");
        }

        // The reply is returned, but setCurrentResolution does not read it; only an exception from
        // the send marks a failure.
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    /**
     * Used for implement stepUp,stepDown,stepLeft and stepRight
     * @param profileId
     * @param x
     * @param y
     * @throws NetworkCameraException
     */
    private String sendRelativeMovePanTilt(String profileId, String x, String y) throws NetworkCameraException {
        // Sent to the PTZ path when init stored one; x and y arrive as signed strings such as +0.2
        // and 0.0 and go into the PanTilt attributes in the generic translation space.
        String controlURI = getControlURI(PTZ_URI_KEY);
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(generateSecurityHeader());
        soapMessage.append(SOAP_BODY);
        soapMessage.append("<RelativeMove")
                .append(generateXMLNS(PTZ_WSDL))
                .append(">");
        soapMessage.append("<ProfileToken>")
                .append(profileId)
                .append("</ProfileToken>");
        soapMessage.append("<Translation>");
        soapMessage.append("<PanTilt x=\"")
                .append(x).append("\" y=\"")
                .append(y)
                .append("\"")
                .append(" space=\"http://www.onvif.org/ver10/tptz/PanTiltSpaces/TranslationGenericSpace\"")
                .append(" xmlns=\"http://www.onvif.org/ver10/schema\"")
                .append("></PanTilt>");
        soapMessage.append("</Translation>");
        soapMessage.append("</RelativeMove>");
        soapMessage.append(SOAP_END);

        String action= PTZ_WSDL+"/RelativeMove";

        if(isDebugOn()){
            debug("sendRelativeMovePanTilt("+profileId+", "+x+","+y+")");
        }
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    /**
     * Same RelativeMove request with a Zoom element in place of PanTilt, carrying only an x value
     * in the zoom translation space.
     */
    private String sendRelativeMoveZoom(String profileId, String x) throws NetworkCameraException {
        String controlURI = getControlURI(PTZ_URI_KEY);
        //prepare message envelope
        StringBuffer soapMessage = new StringBuffer();
        soapMessage.append(SOAP_START);
        soapMessage.append(generateSecurityHeader());
        soapMessage.append(SOAP_BODY);
        soapMessage.append("<RelativeMove")
                .append(generateXMLNS(PTZ_WSDL))
                .append(">");
        soapMessage.append("<ProfileToken>")
                .append(profileId)
                .append("</ProfileToken>");
        soapMessage.append("<Translation>");
        soapMessage.append("<Zoom x=\"")
                .append(x)
                .append("\"")
                .append(" space=\"http://www.onvif.org/ver10/tptz/ZoomSpaces/TranslationGenericSpace\"")
                .append(" xmlns=\"http://www.onvif.org/ver10/schema\"")
                .append("></Zoom>");
        soapMessage.append("</Translation>");
        soapMessage.append("</RelativeMove>");
        soapMessage.append(SOAP_END);

        String action= PTZ_WSDL+"/RelativeMove";

        if(isDebugOn()){
            debug("sendRelativeMoveZoom("+profileId+", "+x+")");
        }
        return sendSOAPRequest(controlURI, soapMessage.toString(), action);
    }

    private String generateSecurityHeader(){
        // A null, empty or blank username yields no header at all, so the request goes out without
        // credentials.
        if(super.username == null || super.username.trim().length() == 0){
            return "";
        }else{
            if(super.password == null){
                // A null password is replaced by an empty string in the parent's field, so later
                // calls, including getVideoURL, see the empty string too.
                super.password = "";
            }
            //get last known camera time
            synchronizedWithCameraTime();
            // This is the camera time at the last sync, advanced by the time elapsed since
            // then. It stays -1 if no sync has ever succeeded.
            long timestamp = (lastKnownCameraTimetsmp == -1) ? -1 : lastKnownCameraTimetsmp + (System.currentTimeMillis() - lastCameraTimetsmpRequest);
            // Example: camera time 1,000,000 ms synced at local time 5,000 gives 1,003,000 at
            // local time 8,000; the helper receives -1 when no sync has succeeded.
            return OnvifSecurityHelper.generateSecuritySAOPHeader(super.username, super.password, timestamp);
        }
    }


    //LOG methods
    private boolean isDebugOn(){
        // LOG is the category number passed with every log call from this class.
        return Logger.isDebugOn(LOG);
    }

    private void debug(String msg){
        Logger.debug(LOG, msg);
    }

    private void info(String msg){
        Logger.info(LOG, msg);
    }

    private void error(String msg, Exception e){
        Logger.error(LOG, msg, e);
    }

}
