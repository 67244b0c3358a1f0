/*
 * Controls a network camera through ONVIF requests and fits it to the AbstractNetworkControl
 * interface. It covers status polling, snapshot download, stream URL building, relative pan, tilt
 * and zoom steps, and profile and resolution selection. On first use, checkInit runs init, which
 * reads the camera clock, device information, capabilities with their service URLs, the profiles
 * and the current profile's encoder options, and stores them all in the shared cache map. Later
 * calls take service URLs, support flags and the current profile from that cache. Every request
 * built by createDefaultOnvifRequest carries the last camera and local timestamps, and init's
 * order of steps matters because each step reads what the step before it cached.
 */
package com.zennotec.cp.impl.sys.ncc.onvif;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.impl.sys.ncc.onvif.port.OnvifControl;
import com.zennotec.cp.impl.sys.ncc.onvif.port.OnvifParser;
import com.zennotec.cp.impl.sys.ncc.onvif.port.OnvifRequest;
import com.zennotec.cp.impl.sys.ncc.onvif.port.Profile;
import com.zennotec.cp.sys.ncc.AbstractNetworkControl;
import com.zennotec.cp.sys.ncc.ConnectionStatusListener;
import com.zennotec.cp.sys.ncc.NetworkCameraException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Node;

public class OnvifNCC extends AbstractNetworkControl {
	/**
	 * Channel number handed to every Logger call made by this class.
	 */
	private static int LOG = 3;
	/**
	 * When true, which is the default, the host part of URLs returned by the camera is replaced
	 * with the configured ipAddress before use.
	 */
	private final boolean REPLACE_IP = System.getProperty("bje.cp.cam.onvif.replacehost", "true")
			.equalsIgnoreCase("true");
	private final boolean NO_RTSP = System.getProperty("bje.cp.cam.rtsp", "true").equalsIgnoreCase("false");

	private static final String RTSP_LINE = "rtsp://";
	private static final String HTTP_LINE = "http://";

	/**
	 * Cache keys. The methods below look them up with literal strings of the same values, so a key
	 * changed here must also be changed at those call sites.
	 */
	private static final String CACHE_DEVICE_URL = "cache.device.url";
	private static final String CACHE_IMAGING_URL = "cache.image.url";
	private static final String CACHE_MEDIA_URL = "cache.video.url";
	private static final String CACHE_PTZ_URL = "cache.ptz.url";
	private static final String CACHE_PTZ_ENABLED = "cache.ptz.support";
	private static final String CACHE_SUPPORT_PT = "cache.pt.support";
	private static final String CACHE_SUPPORT_ZOOM = "cache.zoom.support";
	private static final String CACHE_PROFILES = "cache.profiles";
	private static final String CACHE_PROFILES_ID = "cache.profiles.id";
	private static final String CACHE_CURRENT_PROFILE = "cache.current.profile";
	private static final String CACHE_CURRENT_PROFILE_ID = "cache.current.profile.id";
	private static final String CACHE_CURRENT_PROFILE_RESOLUTIONS = "cache.current.profile.resolutions";
	private static final String CACHE_CURRENT_PROFILE_RESOLUTION = "cache.current.profile.resolution";

	/**
	 * Parses the camera's UTC date and time. The string from OnvifParser.parseUTCDateTime must
	 * match this pattern, otherwise the ParseException is swallowed in getCameraUTCTimestamp.
	 */
	private SimpleDateFormat df;

	/**
	 * Set only after init finishes without an exception, so a failed init is retried on the next
	 * cached read.
	 */
	private boolean cameraInited;

	/**
	 * Holds device info, ONVIF version, service URLs, support flags, profiles, the current profile
	 * and resolutions, keyed by String. init replaces the whole map, and setCurrentProfile and
	 * setCurrentResolution update entries in it.
	 */
	private Map cache;

	/**
	 * Last successfully parsed camera UTC time, paired with fwTimestamp, the local time at which
	 * it was read. Both stay -1 until a parse succeeds and are passed to every OnvifRequest.
	 */
	private long cameraTimestamp = -1L;

	private long fwTimestamp = -1L;

	/**
	 * Encoding name that initProfiles looks for when it chooses the starting profile.
	 */
	private String defaultProfileEncoding = null;

	/**
	 * The step fields split a profile's full range into that many moves. With double bounds -1.0
	 * and 1.0 and the default 20, each tilt step is 2.0 / 20 = 0.1.
	 */
	private int tiltStep;

	private int panStep;

	private int zoomStep;

	/**
	 * Counts getStatus calls since the last camera-clock refresh.
	 */
	private int statusCounter = 0;

	/**
	 * With the default of 5, getStatus sends GetDeviceInformation on five calls and reads the
	 * camera clock on the sixth, then starts over.
	 */
	public int refreshCameraTimestampCounter = Integer
			.parseInt(System.getProperty("bje.cp.cam.refresh.ts.counter", "5"));

	/**
	 * Reads encoding and step settings from system properties. A step property that is not a
	 * number makes Integer.parseInt throw here, so the object is not built.
	 */
	public OnvifNCC(String ipAddress, int port, String username, String password) {
		super(ipAddress, port, username, password);

		defaultProfileEncoding = System.getProperty("bje.cp.cam.onvif.default.encoding", "H264");
		tiltStep = Integer.parseInt(System.getProperty("bje.cp.cam.onvif.tilt.step", "20"));
		panStep = Integer.parseInt(System.getProperty("bje.cp.cam.onvif.pan.step", "20"));
		zoomStep = Integer.parseInt(System.getProperty("bje.cp.cam.onvif.zoom.step", "5"));

		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		cache = new HashMap();

		if (isDebugOn()) {
			debug("created()");
		}
	}

	public void addConnectionStatusListener(ConnectionStatusListener listener) {
	}

	public void removeConnectionStatusListener(ConnectionStatusListener listener) {
	}

	/**
	 * Returns 0 when the camera answers. A NetworkCameraException with error code 2 gives 4, and
	 * any other code or any other exception gives 3. Before either request it calls checkInit, so
	 * the first poll also triggers the full init.
	 */
	public int getStatus() {
		if (isDebugOn()) {
			debug("getStatus()");
		}

		if (isPrintOn()) {
			print("getStatus()");
		}

		try {
			// Most polls send the lighter GetDeviceInformation request. Every
			// (refreshCameraTimestampCounter + 1)th poll re-reads the camera clock instead, which
			// also refreshes the timestamps attached to later requests.
			if (statusCounter < refreshCameraTimestampCounter) {
				statusCounter++;
				checkInit();
				sendGetDeviceInformation();
			} else {
				statusCounter = 0;
				checkInit();

				long t = getCameraUTCTimestamp();
				if (isDebugOn()) {
					debug(new StringBuffer().append("Refresh camera timestamp: ").append(t).toString());
				}
			}

			return 0;
		} catch (NetworkCameraException ne) {
			byte errorCode = ne.getErrorCode();
			switch (errorCode) {
			case 2:
				return 4;
			case 4:
				return 3;
			}
			return 3;
		} catch (Exception e) {
		}
		return 3;
	}

	/**
	 * Selects the current profile on the camera, asks it for the snapshot URI, adjusts the host,
	 * and downloads the image with the stored credentials through SnapshotReader. Returns whatever
	 * that download returns, and the log lines allow for it being null.
	 */
	public byte[] captureSnapshot() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("captureSnapshot()");
		}

		if (isPrintOn()) {
			print("captureSnapshot()");
		}

		// Both reads go through getCached, so they start the lazy init if it has not yet
		// succeeded.
		String profileId = getCurrentProfile();
		String resolution = getCurrentResolution();

		try {
			if (isDebugOn()) {
				debug(new StringBuffer().append("Using profile: ").append(profileId).append(" Resolution: ")
						.append(resolution).toString());
			}

			// A failure to fetch the profile is only logged. The snapshot URI is still requested
			// for the same profile id.
			sendGetProfile(profileId);
		} catch (Exception e) {
			if (isDebugOn()) {
				debug(new StringBuffer().append("Failed selecting profile. Reason: ").append(e.getMessage()).toString());
			}
		}

		String snapshotURL = sendGetSnapshotUri(profileId);

		String resultURL = snapshotURL;
		if (REPLACE_IP) {
			resultURL = replaceHost(snapshotURL, snapshotURL.startsWith("http"));
		}

		if (isDebugOn()) {
			debug(new StringBuffer().append("GetSnapshotResp: ").append(snapshotURL).append("\nGetSnapshot: ")
					.append(resultURL).toString());
		}

		if (isDebugOn()) {
			debug(new StringBuffer().append("Requesting snaphost image: ").append(resultURL).append("...").toString());
		}

		if (isPrintOn()) {
			print(new StringBuffer().append("Requesting snaphost image: ").append(resultURL).append("...").toString());
		}

		long t1 = System.currentTimeMillis();
		byte[] snapshot = SnapshotReader.downloadSnapshot(resultURL, super.username, super.password);
		long t2 = System.currentTimeMillis();

		if (isPrintOn()) {
			print(new StringBuffer().append("Snaphost ready. Size: ")
					.append(snapshot != null ? new StringBuffer().append("").append(snapshot.length).toString() : "none")
					.append(" Time: ").append(t2 - t1).append(" mils").toString());
		}

		if (isDebugOn()) {
			debug(new StringBuffer().append("Snaphost ready. Size: ")
					.append(snapshot != null ? new StringBuffer().append("").append(snapshot.length).toString() : "none")
					.append(" Time: ").append(t2 - t1).append(" mils").toString());
		}

		return snapshot;
	}

	public String getVideoURL() throws NetworkCameraException {
		return getVideoURL(false);
	}

	/**
	 * Builds a playable stream URL for the current profile, with credentials embedded in it. When
	 * noAudio is true, the text " -nosound" is appended after the URL, so the result is then a URL
	 * plus an option rather than a plain URL.
	 */
	public String getVideoURL(boolean noAudio) throws NetworkCameraException {
		if (isDebugOn()) {
			debug(new StringBuffer().append("getVideoURL(").append(noAudio).append(")").toString());
		}

		if (isPrintOn()) {
			print(new StringBuffer().append("getVideoURL(").append(noAudio).append(")").toString());
		}

		String profileId = getCurrentProfile();
		String resolution = getCurrentResolution();

		try {
			if (isDebugOn()) {
				debug(new StringBuffer().append("Using profile: ").append(profileId).append(" Resolution: ")
						.append(resolution).toString());
			}

			sendGetProfile(profileId);
		} catch (Exception e) {
			if (isDebugOn()) {
				debug(new StringBuffer().append("Failed selecting profile. Reason: ").append(e.getMessage()).toString());
			}
		}

		String streamURL = sendGetStreamUri(profileId);

		String videoURL = streamURL;
		if (REPLACE_IP) {
			videoURL = replaceHost(streamURL, false);
		}

		if ((videoURL.length() > 0) && (super.username != null) && (super.password != null)) {
			if (videoURL.startsWith("rtsp://")) {
				String uri = videoURL.substring("rtsp://".length(), videoURL.length());

				videoURL = new StringBuffer().append("rtsp://").append(super.username).append(':').append(super.password)
						.append("@").append(uri).toString();
			} else if (videoURL.startsWith("http://")) {
				String uri = videoURL.substring("http://".length(), videoURL.length());

				videoURL = new StringBuffer().append("http://").append(super.username).append(':').append(super.password)
						.append("@").append(uri).toString();
			}
		}

		if (noAudio) {
			videoURL = new StringBuffer().append(videoURL).append(" -nosound").toString();
		}

		if (isDebugOn()) {
			// keep the camera password out of the log
			String loggedURL = videoURL;
			if ((super.password != null) && (super.password.length() > 0)) {
				loggedURL = videoURL.replace(super.password, "****");
			}
			debug(new StringBuffer().append("GetVideoResp: ").append(streamURL).append("\nGetVideo: ").append(loggedURL)
					.toString());
		}

		return videoURL;
	}

	public void stopTransmitting() throws NetworkCameraException {
	}

	/**
	 * Relative tilt up by one step. It throws error code 6 when pan/tilt is not flagged as
	 * supported or no current profile is cached. Without a pan/tilt range on the profile it sends
	 * the fixed amount +0.2.
	 */
	public void stepUp() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("stepUp()");
		}

		if (isPrintOn()) {
			print("stepUp()");
		}

		supportPT();

		Profile profile = (Profile) getCached("cache.current.profile");
		if (profile == null) {
			throw new NetworkCameraException("Move is not supported", (byte) 6);
		}

		OnvifRequest onvifRequest = createServiceOnvifRequest("cache.ptz.url");

		String y = "+0.2";
		if (profile.panTiltRange) {
			// Step size is the profile's Y span divided by tiltStep. For example, with double
			// bounds -1.0 and 1.0 and tiltStep 20 it sends "+0.1".
			double panTiltYStep = (profile.panTiltYMax - profile.panTiltYMin) / this.tiltStep;
			y = new StringBuffer().append("+").append(String.valueOf(panTiltYStep)).toString();
		}

		OnvifControl.sendRelativeMovePanTilt(onvifRequest, profile.id, "0.0", y);
	}

	/**
	 * Mirror of stepUp with a negative Y amount, "-0.2" by default or minus the span divided by
	 * tiltStep.
	 */
	public void stepDown() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("stepDown()");
		}

		if (isPrintOn()) {
			print("stepDown()");
		}

		supportPT();

		Profile profile = (Profile) getCached("cache.current.profile");
		if (profile == null) {
			throw new NetworkCameraException("Move is not supported", (byte) 6);
		}

		OnvifRequest onvifRequest = createServiceOnvifRequest("cache.ptz.url");

		String y = "-0.2";
		if (profile.panTiltRange) {
			double panTiltYStep = (profile.panTiltYMax - profile.panTiltYMin) / this.tiltStep;
			y = new StringBuffer().append("-").append(String.valueOf(panTiltYStep)).toString();
		}

		OnvifControl.sendRelativeMovePanTilt(onvifRequest, profile.id, "0.0", y);
	}

	/**
	 * Relative pan left. The X span is divided by panStep and sent negative, with Y held at 0.0.
	 */
	public void stepLeft() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("stepLeft()");
		}

		if (isPrintOn()) {
			print("stepLeft()");
		}

		supportPT();

		Profile profile = (Profile) getCached("cache.current.profile");
		if (profile == null) {
			throw new NetworkCameraException("Move is not supported", (byte) 6);
		}

		OnvifRequest onvifRequest = createServiceOnvifRequest("cache.ptz.url");

		String x = "-0.2";
		if (profile.panTiltRange) {
			double panTiltXStep = (profile.panTiltXMax - profile.panTiltXMin) / this.panStep;
			x = new StringBuffer().append("-").append(String.valueOf(panTiltXStep)).toString();
		}

		OnvifControl.sendRelativeMovePanTilt(onvifRequest, profile.id, x, "0.0");
	}

	/**
	 * Relative pan right, the positive counterpart of stepLeft.
	 */
	public void stepRight() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("stepRight()");
		}

		if (isPrintOn()) {
			print("stepRight()");
		}

		supportPT();

		Profile profile = (Profile) getCached("cache.current.profile");
		if (profile == null) {
			throw new NetworkCameraException("Move is not supported", (byte) 6);
		}

		OnvifRequest onvifRequest = createServiceOnvifRequest("cache.ptz.url");

		String x = "+0.2";
		if (profile.panTiltRange) {
			double panTiltXStep = (profile.panTiltXMax - profile.panTiltXMin) / this.panStep;
			x = new StringBuffer().append("+").append(String.valueOf(panTiltXStep)).toString();
		}

		OnvifControl.sendRelativeMovePanTilt(onvifRequest, profile.id, x, "0.0");
	}

	/**
	 * Relative zoom in. The zoom span is divided by zoomStep, for example (1.0 - 0.0) / 5 = 0.2,
	 * and sent as "+0.2". It requires the zoom support flag from initProfiles.
	 */
	public void zoomIn() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("zoomIn()");
		}

		if (isPrintOn()) {
			print("zoomIn()");
		}

		supportZoom();

		Profile profile = (Profile) getCached("cache.current.profile");
		if (profile == null) {
			throw new NetworkCameraException("Move is not supported", (byte) 6);
		}

		OnvifRequest onvifRequest = createServiceOnvifRequest("cache.ptz.url");

		String x = "+0.2";
		if (profile.zoomRange) {
			double zoomXStep = (profile.zoomXMax - profile.zoomXMin) / this.zoomStep;
			x = new StringBuffer().append("+").append(String.valueOf(zoomXStep)).toString();
		}

		OnvifControl.sendRelativeMoveZoom(onvifRequest, profile.id, x);
	}

	/**
	 * Relative zoom out, the negative counterpart of zoomIn.
	 */
	public void zoomOut() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("zoomOut()");
		}

		if (isPrintOn()) {
			print("zoomOut()");
		}

		supportZoom();

		Profile profile = (Profile) getCached("cache.current.profile");
		if (profile == null) {
			throw new NetworkCameraException("Move is not supported", (byte) 6);
		}

		OnvifRequest onvifRequest = createServiceOnvifRequest("cache.ptz.url");

		String x = "-0.2";
		if (profile.zoomRange) {
			double zoomXStep = (profile.zoomXMax - profile.zoomXMin) / this.zoomStep;
			x = new StringBuffer().append("-").append(String.valueOf(zoomXStep)).toString();
		}

		OnvifControl.sendRelativeMoveZoom(onvifRequest, profile.id, x);
	}

	/**
	 * Reports whether any encoder profile has a PTZ configuration. Unlike the pan/tilt and zoom
	 * flags, this one does not require a PTZ service URL. It throws error code 5 when init has not
	 * stored the flag.
	 */
	public boolean hasPTZ() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("hasPTZ()");
		}

		Boolean obj = (Boolean) getCached("cache.ptz.support");
		if (obj == null) {
			throw new NetworkCameraException("Camera is not initialized.", (byte) 5);
		}
		return obj.booleanValue();
	}

	/**
	 * Returns the cached ids of profiles that have a video encoder configuration, or null when
	 * init has not cached them.
	 */
	public ArrayList listProfiles() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("listProfiles()");
		}

		return (ArrayList) getCached("cache.profiles.id");
	}

	public String getCurrentProfile() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("getCurrentProfile()");
		}

		return (String) getCached("cache.current.profile.id");
	}

	/**
	 * Accepts only ids found in the cached profile list and throws error code 6 otherwise. It then
	 * reloads the current profile's settings and resolutions from the camera.
	 */
	public void setCurrentProfile(String profileId) throws NetworkCameraException {
		if (isDebugOn()) {
			debug(new StringBuffer().append("setCurrentProfile(").append(profileId).append(")").toString());
		}

		if (isPrintOn()) {
			print(new StringBuffer().append("setCurrentProfile(").append(profileId).append(")").toString());
		}

		boolean hasProfile = hasProfile(profileId);

		if (!hasProfile) {
			throw new NetworkCameraException(
					new StringBuffer().append("Unsupported profile: ").append(profileId).toString(), (byte) 6);
		}

		// Must be stored before initCurrentProfileSettings, which reads the id from the cache. If
		// that reload throws, the new id stays in place alongside the previous profile's
		// resolution entries.
		this.cache.put("cache.current.profile.id", profileId);

		Map map = initCurrentProfileSettings();

		this.cache.putAll(map);
	}

	public ArrayList listResolutions() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("listResolutions()");
		}

		return (ArrayList) getCached("cache.current.profile.resolutions");
	}

	public String getCurrentResolution() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("getCurrentResolution()");
		}

		return (String) getCached("cache.current.profile.resolution");
	}

	/**
	 * Applies a "WxH" resolution to the current profile through SetVideoEncoderConfiguration. A
	 * string that Resolution cannot parse gives error code 0.
	 */
	public void setCurrentResolution(String resolution) throws NetworkCameraException {
		String currentProfileId = getCurrentProfile();

		if (isDebugOn()) {
			debug(new StringBuffer().append("setCurrentResolution(").append(currentProfileId).append(",")
					.append(resolution).append(")").toString());
		}

		if (isPrintOn()) {
			print(new StringBuffer().append("setCurrentResolution(").append(currentProfileId).append(",")
					.append(resolution).append(")").toString());
		}

		Resolution res = null;
		try {
			res = Resolution.createResolution(resolution);
		} catch (Exception e) {
			throw new NetworkCameraException(
					new StringBuffer().append("Wrong resolution string: ").append(resolution).toString(), (byte) 0);
		}

		// The profile is fetched fresh from the camera, so the comparison and the update use the
		// camera's present width and height rather than the cached values.
		Profile profile = sendGetProfile(currentProfileId);

		if ((profile.width == res.getWidth()) && (profile.height == res.getHeight())) {
			if (isDebugOn()) {
				debug("Same resolution. Skip update resolution.");
			}

			if (isPrintOn()) {
				print("Same resolution. Skip update resolution.");
			}

			return;
		}

		profile.width = res.getWidth();
		profile.height = res.getHeight();
		try {
			if (isDebugOn()) {
				debug(new StringBuffer().append("Update profile: ").append(profile).toString());
			}
			if (isPrintOn()) {
				print(new StringBuffer().append("Update profile: ").append(profile).toString());
			}

			OnvifRequest onvifRequest = createServiceOnvifRequest("cache.video.url");
			OnvifControl.sendSetVideoEncoderConfiguration(onvifRequest, profile);

			// The cache is updated only after the camera accepted the new configuration, so a
			// failed request leaves the cached resolution as it was.
			this.cache.put("cache.current.profile", profile);
			this.cache.put("cache.current.profile.resolution", new StringBuffer().append(profile.width).append("x")
					.append(profile.height).toString());
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(
					new StringBuffer().append("Failed SetVideoEncoderConfiguration: ").append(currentProfileId)
							.append(". Reason: ").append(e.getMessage()).toString(),
					(byte) 0);
		}
	}

	/**
	 * Chooses, through ResolutionMatcher, the cached resolution of the current profile that best
	 * fits the preferred one and applies it with setCurrentResolution. When nothing matches, it
	 * only logs an error and returns normally.
	 */
	public void setPreferedResolution(String prefered) throws NetworkCameraException {
		if (isDebugOn()) {
			debug(new StringBuffer().append("setPreferedResolution(").append(prefered).append(")").toString());
		}

		if (isPrintOn()) {
			print(new StringBuffer().append("setPreferedResolution(").append(prefered).append(")").toString());
		}

		Resolution preferedResolution = null;
		try {
			preferedResolution = Resolution.createResolution(prefered);
		} catch (Exception e) {
			throw new NetworkCameraException(new StringBuffer().append("Wrong resolution: ").append(e.getMessage())
					.toString(), (byte) 0);
		}

		// A null list, which happens when the profile's encoding had no resolutions, fails inside
		// the next try block and is reported as "Wrong resolutions" with error code 0.
		ArrayList resolutions = (ArrayList) getCached("cache.current.profile.resolutions");
		ArrayList profileResolutions = new ArrayList();
		try {
			for (int i = 0; i < resolutions.size(); i++) {
				String resolutionStr = (String) resolutions.get(i);
				Resolution res = Resolution.createResolution(resolutionStr);
				profileResolutions.add(res);
			}
		} catch (Exception e) {
			throw new NetworkCameraException(
					new StringBuffer().append("Wrong resolutions: ").append(e.getMessage()).toString(), (byte) 0);
		}

		try {
			Resolution matchingResolution = ResolutionMatcher.getMatchingResolution(profileResolutions,
					preferedResolution);
			if (matchingResolution != null) {
				if (isDebugOn()) {
					debug(new StringBuffer().append("Select resolution ").append(matchingResolution).append(". Ratio: ")
							.append(matchingResolution.getAspectRatio()).toString());
				}
				setCurrentResolution(matchingResolution.toString());
			} else {
				error(new StringBuffer().append("Not found resolution.  Prefered: ").append(preferedResolution)
						.append(" Ratio: ").append(preferedResolution.getAspectRatio()).append(" Resolutions: ")
						.append(profileResolutions).toString(), null);
			}
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(e.getMessage(), (byte) 0);
		}
	}

	/**
	 * Every public read goes through here, so the first read starts init. If init fails, the
	 * lookup still runs against whatever the cache holds, and callers usually get null.
	 */
	private Object getCached(String key) throws NetworkCameraException {
		checkInit();

		return this.cache.get(key);
	}

	/**
	 * Every request starts at the fixed device service path and carries the stored camera and
	 * local timestamps.
	 */
	private OnvifRequest createDefaultOnvifRequest() {
		OnvifRequest request = new OnvifRequest(super.ipAddress, super.port, super.username, super.password,
				"/onvif/device_service");

		request.setCameraTimestamp(this.cameraTimestamp, this.fwTimestamp);

		return request;
	}

	/**
	 * Points the request at a cached service URL, for example the media or PTZ address from
	 * GetCapabilities. When that URL is missing, the request keeps the device service path.
	 */
	private OnvifRequest createServiceOnvifRequest(String serviceKey) {
		OnvifRequest request = createDefaultOnvifRequest();

		String serviceURL = getServiceOnvifURL(serviceKey);
		if (serviceURL != null) {
			request.setServiceURL(serviceURL);
		}

		return request;
	}

	private String getServiceOnvifURL(String serviceKey) {
		return (String) this.cache.get(serviceKey);
	}

	/**
	 * Passes only when the cached flag is present and true. A missing flag, for example after a
	 * failed init, throws error code 6 just as an unsupported one does.
	 */
	private void supportPT() throws NetworkCameraException {
		Boolean obj = (Boolean) getCached("cache.pt.support");
		if ((obj != null) && (obj.booleanValue())) {
			return;
		}
		throw new NetworkCameraException("PanTilt is not supported.", (byte) 6);
	}

	private void supportZoom() throws NetworkCameraException {
		Boolean obj = (Boolean) getCached("cache.zoom.support");
		if ((obj != null) && (obj.booleanValue())) {
			return;
		}
		throw new NetworkCameraException("Zoom is not supported.", (byte) 6);
	}

	/**
	 * Init errors are logged and not thrown, and cameraInited stays false. Each later call
	 * therefore tries a full init again, and callers see the failure only through missing cache
	 * entries.
	 */
	private void checkInit() throws NetworkCameraException {
		if (this.cameraInited) {
			return;
		}
		try {
			init();
			this.cameraInited = true;
		} catch (NetworkCameraException ne) {
			error(new StringBuffer().append("Failed to init. ").append(ne.getMessage()).toString(), null);
		} catch (Exception e) {
			error(new StringBuffer().append("Failed to init. ").append(e.getMessage()).toString(), null);
		}
	}

	/**
	 * The steps must run in this order. The clock read sets the timestamps used by later requests.
	 * Capabilities must be in the cache before initProfiles checks the PTZ URL and sendGetProfiles
	 * uses the media URL. initProfiles must store the current profile id before
	 * initCurrentProfileSettings reads it.
	 */
	private void init() throws NetworkCameraException {
		if (isDebugOn()) {
			debug("Start init...");
		}

		if (isPrintOn()) {
			print("Start init...");
		}

		long t1 = System.currentTimeMillis();

		// A new map drops any entries left by an earlier attempt. A failure part-way through
		// leaves only the steps completed so far in the cache.
		this.cache = new HashMap();

		Map map = null;

		if (isDebugOn()) {
			debug("init time...");
		}

		long cameraTimestamp = getCameraUTCTimestamp();

		// These four entries record the camera time and local time at init. The later steps do not
		// read them back.
		this.cache.put("Time", new Long(cameraTimestamp));
		this.cache.put("Date", new Date(cameraTimestamp));
		this.cache.put("FW Time", new Long(System.currentTimeMillis()));
		this.cache.put("FW Date", new Date());

		if (isDebugOn()) {
			debug("init device info...");
		}
		map = sendGetDeviceInformation();
		if (isDebugOn()) {
			debug(mapAsString(map));
		}
		this.cache.putAll(map);

		if (isDebugOn()) {
			debug("init capabilities...");
		}
		map = sendGetCapabilities();
		if (isDebugOn()) {
			debug(mapAsString(map));
		}
		this.cache.putAll(map);

		if (isDebugOn()) {
			debug("init profiles...");
		}
		map = initProfiles();
		if (isDebugOn()) {
			debug(mapAsString(map));
		}
		this.cache.putAll(map);

		if (isDebugOn()) {
			debug("init current profile...");
		}
		map = initCurrentProfileSettings();
		if (isDebugOn()) {
			debug(mapAsString(map));
		}
		this.cache.putAll(map);

		long t2 = System.currentTimeMillis();

		if (isDebugOn()) {
			debug(new StringBuffer().append("Finished init. Time: ").append(t2 - t1).append(" mils").toString());
		}

		if (isPrintOn()) {
			print(new StringBuffer().append("Finish init Time: ").append(t2 - t1).append(" mils\r\n")
					.append(mapAsString(this.cache)).toString());
		}
	}

	/**
	 * Asks the camera for its system date and time and parses the UTC value. If parsing fails with
	 * IllegalArgumentException or ParseException, it returns the local current time and leaves the
	 * stored timestamps unchanged. Request failures are rethrown, and other exceptions are wrapped
	 * with error code 5.
	 */
	private long getCameraUTCTimestamp() throws NetworkCameraException {
		try {
			OnvifRequest onvifRequest = createDefaultOnvifRequest();

			Node node = OnvifControl.sendGetSystemDateAndTime(onvifRequest);

			long cameraTimestamp = System.currentTimeMillis();
			try {
				String utcCameraTimeStr = OnvifParser.parseUTCDateTime(node);

				Date utcCameraTime = this.df.parse(utcCameraTimeStr);

				cameraTimestamp = utcCameraTime.getTime();

				// Both fields are updated together, so every later request carries a camera time
				// and the local time at which it was read.
				this.cameraTimestamp = cameraTimestamp;
				this.fwTimestamp = System.currentTimeMillis();
			} catch (IllegalArgumentException iae) {
			} catch (ParseException pe) {
			}

			return cameraTimestamp;
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(new StringBuffer().append("ERROR: sendGetSystemDateAndTime. Reason: ")
					.append(e.getMessage()).toString(), (byte) 5);
		}
	}

	private Map sendGetDeviceInformation() throws NetworkCameraException {
		try {
			OnvifRequest onvifRequest = createDefaultOnvifRequest();

			Node deviceInfo = OnvifControl.sendGetDeviceInformation(onvifRequest);

			return OnvifParser.parseDeviceInfo(deviceInfo);
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(new StringBuffer().append("Error: sendGetDeviceInformation. Reason: ")
					.append(e.getMessage()).toString(), (byte) 5);
		}
	}

	/**
	 * Requests all capabilities. It stores the ONVIF version as "major.minor" only when both parts
	 * are present, plus whichever service URLs the camera reports.
	 */
	private Map sendGetCapabilities() throws NetworkCameraException {
		try {
			Map map = new HashMap();

			OnvifRequest onvifRequest = createDefaultOnvifRequest();

			Node parent = OnvifControl.sendGetCapabilities(onvifRequest, "All");

			Node capabilities = OnvifParser.getNode("Capabilities", parent);

			Node supportedVersions = OnvifParser
					.getNode(new String[] { "Device", "System", "SupportedVersions" }, capabilities);

			if (supportedVersions != null) {
				String major = OnvifParser.getNodeValue("Major", supportedVersions);
				String minor = OnvifParser.getNodeValue("Minor", supportedVersions);

				if ((major != null) && (minor != null)) {
					map.put("ONVIF", new StringBuffer().append(major).append(".").append(minor).toString());
				}

			}

			Map serviceURLs = extractServiceURLs(capabilities);

			map.putAll(serviceURLs);

			return map;
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(new StringBuffer().append("Error: sendGetCapabilities. Reason: ")
					.append(e.getMessage()).toString(), (byte) 5);
		}
	}

	/**
	 * Collects the XAddr of the Device, Media, Imaging and PTZ sections and leaves out any section
	 * the camera omits. When Imaging is absent, the media URL is used as the imaging URL.
	 */
	private Map extractServiceURLs(Node capabilities) throws Exception {
		Map map = new HashMap();

		String deviceURL = OnvifParser.getNodeValue(new String[] { "Device", "XAddr" }, capabilities);
		if (deviceURL != null) {
			map.put("cache.device.url", deviceURL);
		}

		String mediaURL = OnvifParser.getNodeValue(new String[] { "Media", "XAddr" }, capabilities);
		if (mediaURL != null) {
			map.put("cache.video.url", mediaURL);
		}

		String imagingURL = OnvifParser.getNodeValue(new String[] { "Imaging", "XAddr" }, capabilities);
		if (imagingURL != null) {
			map.put("cache.image.url", imagingURL);
		} else if (mediaURL != null) {
			imagingURL = mediaURL;
			map.put("cache.image.url", imagingURL);
		}

		String ptzURL = OnvifParser.getNodeValue(new String[] { "PTZ", "XAddr" }, capabilities);
		if (ptzURL != null) {
			map.put("cache.ptz.url", ptzURL);
		}

		return map;
	}

	/**
	 * Keeps only profiles that have a video encoder configuration and derives the support flags
	 * from all profiles. It picks the starting profile as the first kept one whose encoding equals
	 * defaultProfileEncoding, or else the first kept profile.
	 */
	private Map initProfiles() throws NetworkCameraException {
		try {
			ArrayList profiles = sendGetProfiles();

			Map map = new HashMap();

			boolean hasProfileWithPTZ = false;
			boolean hasProfileWithPT = false;
			boolean hasProfileWithZoom = false;

			ArrayList profilesList = new ArrayList();
			ArrayList profilesId = new ArrayList();

			Profile profile = null;
			for (int i = 0; i < profiles.size(); i++) {
				profile = (Profile) profiles.get(i);

				if (profile.videoEncoderConfiguration) {
					profilesList.add(profile);
					profilesId.add(profile.id);
				}

				if (profile.ptzConfiguration) {
					hasProfileWithPTZ = true;

					if (profile.panTiltRelativeSupport)
						hasProfileWithPT = true;
					if (profile.zoomRelativeSupport) {
						hasProfileWithZoom = true;
					}
				}

			}

			// Reads this.cache, so it relies on init having stored the capabilities first.
			// Pan/tilt or zoom is supported only when a PTZ service URL exists and a
			// PTZ-configured profile supports that kind of relative move.
			boolean hasPTZServiceURL = getServiceOnvifURL("cache.ptz.url") != null;
			boolean supportPT = (hasPTZServiceURL) && (hasProfileWithPTZ) && (hasProfileWithPT);
			boolean supportZoom = (hasPTZServiceURL) && (hasProfileWithPTZ) && (hasProfileWithZoom);

			map.put("cache.profiles", profilesList);
			map.put("cache.profiles.id", profilesId);
			map.put("cache.ptz.support", new Boolean(hasProfileWithPTZ));
			map.put("cache.pt.support", new Boolean(supportPT));
			map.put("cache.zoom.support", new Boolean(supportZoom));

			boolean found = false;
			String selectedProfileId = null;
			if (isDebugOn()) {
				debug(new StringBuffer().append("Searching profile with encoding: ")
						.append(this.defaultProfileEncoding).toString());
			}
			for (int i = 0; i < profilesList.size(); i++) {
				profile = (Profile) profilesList.get(i);

				if (!this.defaultProfileEncoding.equals(profile.encoding)) {
					continue;
				}

				if (isDebugOn()) {
					debug(new StringBuffer().append("Found profile with encoding: ")
							.append(this.defaultProfileEncoding).append(". Profile: ").append(profile)
							.append(". Set as current.").toString());
				}
				selectedProfileId = profile.id;
				found = true;
				break;
			}

			if (!found) {
				// With no encoder profiles, get(0) throws. The exception is wrapped below as error
				// code 5, and init fails.
				profile = (Profile) profilesList.get(0);

				if (isDebugOn()) {
					debug(new StringBuffer().append("Not found profile with encoding: ")
							.append(this.defaultProfileEncoding).append(". Use the first profile: ").append(profile)
							.toString());
				}

				selectedProfileId = profile.id;
			}

			map.put("cache.current.profile.id", selectedProfileId);

			return map;
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(new StringBuffer().append("Error: init profiles. Reason: ")
					.append(e.getMessage()).toString(), (byte) 5);
		}
	}

	private ArrayList sendGetProfiles() throws NetworkCameraException {
		try {
			OnvifRequest onvifRequest = createServiceOnvifRequest("cache.video.url");

			Node parent = OnvifControl.sendGetProfiles(onvifRequest);
			return OnvifParser.parseProfiles(parent);
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(new StringBuffer().append("Error: sendGetProfiles(). Reason: ")
					.append(e.getMessage()).toString(), (byte) 5);
		}
	}

	/**
	 * Fetches one profile by id from the media service and builds a Profile from the response.
	 * Other failures are wrapped with error code 5.
	 */
	private Profile sendGetProfile(String profileId) throws NetworkCameraException {
		try {
			OnvifRequest onvifRequest = createServiceOnvifRequest("cache.video.url");

			Node parent = OnvifControl.sendGetProfile(onvifRequest, profileId);
			return OnvifParser.createProfile(parent, profileId);
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(new StringBuffer().append("Error: sendGetProfile(").append(profileId)
					.append("). Reason: ").append(e.getMessage()).toString(), (byte) 5);
		}
	}

	/**
	 * Fetches the current profile and the encoder options for it. It records which of JPEG, MPEG4
	 * and H264 are offered and their resolution lists, and takes the current resolution as "WxH",
	 * for example "1280x720".
	 */
	private Map initCurrentProfileSettings() throws NetworkCameraException {
		try {
			Map map = new HashMap();

			String currentProfileId = (String) this.cache.get("cache.current.profile.id");

			Profile profile = sendGetProfile(currentProfileId);
			// Unlike the other results, the profile goes straight into the cache rather than into
			// the returned map.
			this.cache.put("cache.current.profile", profile);

			OnvifRequest onvifRequest = createServiceOnvifRequest("cache.video.url");

			Node parent = OnvifControl.sendGetVideoEncoderConfigurationOptions(onvifRequest, currentProfileId);

			Node options = OnvifParser.getNode("Options", parent);

			Node jpeg = OnvifParser.getNode("JPEG", options);
			Node mpeg4 = OnvifParser.getNode("MPEG4", options);
			Node h264 = OnvifParser.getNode("H264", options);

			map.put("JPEG.support", jpeg != null ? "yes" : "no");
			map.put("MPEG4.support", mpeg4 != null ? "yes" : "no");
			map.put("H264.support", h264 != null ? "yes" : "no");

			ArrayList availableResolutions;
			if ((jpeg != null) && ((availableResolutions = OnvifParser.parseAvailableResolutions(options, "JPEG")) != null)) {
				map.put("JPEG.resolutions", availableResolutions);
			}
			if ((mpeg4 != null) && ((availableResolutions = OnvifParser.parseAvailableResolutions(options, "MPEG4")) != null)) {
				map.put("MPEG4.resolutions", availableResolutions);
			}
			if ((h264 != null) && ((availableResolutions = OnvifParser.parseAvailableResolutions(options, "H264")) != null)) {
				map.put("H264.resolutions", availableResolutions);
			}

			// The lookup key is built from the profile's encoding, for example "H264.resolutions".
			// When the encoding has no list, the resolutions entry is not set.
			ArrayList currentProfileResolutions = (ArrayList) map
					.get(new StringBuffer().append(profile.encoding).append(".resolutions").toString());
			if (currentProfileResolutions != null) {
				map.put("cache.current.profile.resolutions", currentProfileResolutions);
			}

			map.put("cache.current.profile.resolution", new StringBuffer().append(profile.width).append("x")
					.append(profile.height).toString());

			return map;
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(new StringBuffer()
					.append("Error: sendGetVideoEncoderConfigurationOptions. Reason: ").append(e.getMessage())
					.toString(), (byte) 5);
		}
	}

	/**
	 * Returns the Uri text under MediaUri from GetSnapshotUri for the given profile.
	 */
	private String sendGetSnapshotUri(String profileId) throws NetworkCameraException {
		try {
			OnvifRequest onvifRequest = createServiceOnvifRequest("cache.video.url");

			Node parent = OnvifControl.sendGetSnapshotUri(onvifRequest, profileId);
			return OnvifParser.getNodeValue(new String[] { "MediaUri", "Uri" }, parent);
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(new StringBuffer().append("Error: sendGetSnapshotUri(").append(profileId)
					.append("). Reason: ").append(e.getMessage()).toString(), (byte) 5);
		}
	}

	/**
	 * Requests an RTP-Unicast stream URI over the protocol named by a system property, UDP by
	 * default, and returns the Uri under MediaUri.
	 */
	private String sendGetStreamUri(String profileId) throws NetworkCameraException {
		try {
			String protocol = System.getProperty("bje.cp.cam.onvif.media.protocol", "UDP");

			OnvifRequest onvifRequest = createServiceOnvifRequest("cache.video.url");

			Node parent = OnvifControl.sendGetStreamUri(onvifRequest, profileId, "RTP-Unicast", protocol);
			return OnvifParser.getNodeValue(new String[] { "MediaUri", "Uri" }, parent);
		} catch (NetworkCameraException ne) {
			throw ne;
		} catch (Exception e) {
			throw new NetworkCameraException(new StringBuffer().append("Error: sendGetSnapshotUri(").append(profileId)
					.append("). Reason: ").append(e.getMessage()).toString(), (byte) 5);
		}
	}

	/**
	 * Writes one key=value line per entry, separated by CRLF, for logging. Every key must be a
	 * String, or the cast throws.
	 */
	private String mapAsString(Map map) {
		if (map == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			Object value = map.get(key);
			sb.append(key).append("=").append(value).append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Replaces the host of a URL with ipAddress. With replacePort, everything up to the first "/"
	 * after "://" becomes ipAddress:port. Without it, the text from the first ":" or "/" onward is
	 * kept. When neither character follows the host, only the scheme and ipAddress remain.
	 */
	private String replaceHost(String url, boolean replacePort) {
		String res = null;
		if (replacePort) {
			int start = url.indexOf("://") + 3;
			int end = url.indexOf("/", start);
			res = new StringBuffer().append(url.substring(0, start)).append(super.ipAddress).append(":")
					.append(super.port).toString();
			if (end != -1) {
				res = new StringBuffer().append(res).append(url.substring(end)).toString();
			}
		} else {
			int start = url.indexOf("://") + 3;
			int end = url.indexOf(":", start);
			if (end == -1) {
				end = url.indexOf("/", start);
			}
			res = new StringBuffer().append(url.substring(0, start)).append(super.ipAddress).toString();
			if (end != -1) {
				res = new StringBuffer().append(res).append(url.substring(end)).toString();
			}
		}
		return res;
	}

	/**
	 * Returns true only when a cached encoder profile has exactly this id. A null id or any
	 * exception gives false rather than an error.
	 */
	private boolean hasProfile(String profileId) {
		try {
			ArrayList profiles = (ArrayList) getCached("cache.profiles");
			if ((profiles == null) || (profiles.size() == 0)) {
				return false;
			}

			for (int i = 0; i < profiles.size(); i++) {
				Profile p = (Profile) profiles.get(i);
				if (profileId.equals(p.id)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}

	private boolean isDebugOn() {
		return Logger.isDebugOn(LOG);
	}

	/**
	 * Log lines are prefixed with the camera's "[ip:port]" so that output from several cameras can
	 * be told apart.
	 */
	private void debug(String msg) {
		Logger.debug(LOG,
				new StringBuffer().append("[").append(super.ipAddress).append(":").append(super.port).append("] ")
						.append(msg).toString());
	}

	private void info(String msg) {
		Logger.info(LOG,
				new StringBuffer().append("[").append(super.ipAddress).append(":").append(super.port).append("] ")
						.append(msg).toString());
	}

	private void error(String msg, Exception e) {
		Logger.error(LOG,
				new StringBuffer().append("[").append(super.ipAddress).append(":").append(super.port).append("] ")
						.append(msg).toString(),
				e);
	}

	/**
	 * Read on every call, so setting the system property to "true" enables console output at
	 * runtime without building a new object.
	 */
	private boolean isPrintOn() {
		return Boolean.getBoolean("bje.cp.cam.printOn");
	}

	private void print(String msg) {
		System.out.println(new StringBuffer().append("[NCC] [").append(super.ipAddress).append(":").append(super.port)
				.append("]\r\n ").append(msg).toString());
	}
}
