/*
 * Drives an Axis 215 camera over HTTP, building on AbstractNetworkControl: each command puts its
 * parameters into the inherited requestProperties and then calls an inherited send method.
 * getVideoURL picks a stream URL in order: the control line of the camera's SDP file, then a raw
 * RTSP DESCRIBE probe on port 554 (checkDefaultRTSPURL), then an MJPEG HTTP URL. The probe answers
 * Basic or Digest challenges itself. readNext and toHex share one StringBuffer, and each clears it
 * first.
 */
package com.zennotec.cp.impl.sys.ncc.axis;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.ncc.AbstractNetworkControl;
import com.zennotec.cp.sys.ncc.ConnectionStatusListener;
import com.zennotec.cp.sys.ncc.NetworkCameraException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Axis215Control extends AbstractNetworkControl {
    /**
     * True only when the property "bje.cp.cam.rtsp" equals "false" in any case. With the default
     * "true", RTSP is tried.
     */
    private final boolean NO_RTSP = System.getProperty("bje.cp.cam.rtsp", "true").equalsIgnoreCase("false");
    private static final String SDP_RTSP_LINE = "a=control:";
    private static final String RTSP_LINE = "rtsp://";
    private static final String HTTP_LINE = "http://";

    private static final String PTZ_URI_KEY = "bje.cp.axis215.ptzuri";
    private static final String CAMERA_ID_KEY = "bje.cp.axis215.cameraid";
    private static final String ZOOM_LEVEL_KEY = "bje.cp.axis215.zoomlevel";

    private String camertaId;
    private String ptzURI;
    private String zoomlevel;
    
	public Axis215Control(String ipAddress,
								 int port,
								 String username,
								 String password) {
		super(ipAddress, port, username, password);

        // The PTZ path, camera id and relative zoom step can each be overridden by system
        // properties read once per instance.
        ptzURI = System.getProperty(PTZ_URI_KEY, "/axis-cgi/com/ptz.cgi");
        camertaId = System.getProperty(CAMERA_ID_KEY, "1");
        zoomlevel = System.getProperty(ZOOM_LEVEL_KEY, "500");
	}

	public void addConnectionStatusListener(ConnectionStatusListener listener) {
	}
	
	public void removeConnectionStatusListener(ConnectionStatusListener listener) {
	}

	/**
	 * Returns 0 if the parameter request succeeds, 1 if it fails with error code 2, and 3 for any
	 * other error code or exception.
	 */
	public int getStatus() {
		String pingURI = "axis-cgi/view/param.cgi";
		requestProperties.put("action", "list");
		requestProperties.put("group", "Properties.API.HTTP.Version");
		try {
			sendRequest(pingURI);
			return 0;
		}
		catch (NetworkCameraException ne) {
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

	public void stopTransmitting()
		throws NetworkCameraException {
		// not supported  Axis 215
	}

	public String getVideoURL() throws NetworkCameraException {
		return getVideoURL(false);
	}

	public String getVideoURL(boolean noAudio) throws NetworkCameraException {
		String videoURL=null;
		
		if (NO_RTSP) {
			videoURL = new StringBuffer()
							.append("http://")
							.append(ipAddress)
							.append(":")
							.append(port)
							.append("/mjpg/video.mjpg -demuxer lavf")
							.toString();
		}
		else {
			// try 'video.sdp'
			try {
				InputStream in = sendRequestAsStream("/mpeg4/video.sdp");
				// Takes the first SDP line that has the "a=control:" marker and keeps the text
				// after that marker as the URL.
				String resLine = getMatchedLine(in, SDP_RTSP_LINE);
				if (resLine != null) {
					videoURL = resLine.substring(SDP_RTSP_LINE.length(), resLine.length());
					if (Logger.isDebugOn(4)) {
						Logger.debug(4, new StringBuffer().append("Using RTSP URL from 'video.sdp': ").append(videoURL).toString());
					}
				}
			}
			catch (NetworkCameraException nce) {
			}
	
			if (videoURL == null) {
				// try other URLs
				if (checkDefaultRTSPURL()) {
					// This URL carries no port, so the probe's fixed RTSP port 554 applies.
					videoURL = new StringBuffer()
									.append(RTSP_LINE)
									.append(ipAddress)
									.append("/axis-media/media.amp")
									.toString();
					if (Logger.isDebugOn(4)) {
						Logger.debug(4, new StringBuffer().append("Using media.amp RTSP URL: ").append(videoURL).toString());
					}
				}
				else {
					videoURL = new StringBuffer()
									.append(HTTP_LINE)
									.append(ipAddress)
									.append(":")
									.append(port)
									.append("/mjpg/video.mjpg -demuxer lavf")
									.toString();
					if (Logger.isDebugOn(4)) {
						Logger.debug(4, new StringBuffer().append("RTSP not supported by AXIS camera ").append(ipAddress).append(":").append(port).append(", automatic fallback to MJPEG").toString());
					}
				}
			}
		}
		
		if ((videoURL.length() > 0) && (username != null) && (password != null)) {
			if (videoURL.startsWith(RTSP_LINE)) {
				String uri = videoURL.substring(RTSP_LINE.length(), videoURL.length());
				videoURL = new StringBuffer()
								.append(RTSP_LINE)
								.append(username)
								.append(':')
								.append(password)
								.append("@")
								.append(uri)
								.toString();
			}
			else if (videoURL.startsWith(HTTP_LINE)) {
				String uri = videoURL.substring(HTTP_LINE.length(), videoURL.length());
				videoURL = new StringBuffer()
								.append(HTTP_LINE)
								.append(username)
								.append(':')
								.append(password)
								.append("@")
								.append(uri)
								.toString();					
			}
		}

		// The extra options follow the URL, separated by spaces, as the demuxer option does.
		if (noAudio) {
			videoURL = new StringBuffer().append(videoURL).append(" -nosound -vo x11 -zoom").toString();
		}
		return videoURL;
	}

	/**
	 * Prints whether the default RTSP probe succeeds for a fixed sample camera.
	 */
	public static void main(String[] args) {
		Axis215Control c = new Axis215Control("203.0.113.10", 80, "root", "password");
		System.out.println(
			new StringBuffer()
					.append("RES is: ")
					.append(c.checkDefaultRTSPURL())
					.toString()
		);
	}

	/**
	 * The same path that getVideoURL uses for its media.amp RTSP URL.
	 */
	private String defURI = "/axis-media/media.amp";
	/**
	 * Sends an RTSP DESCRIBE for defURI to the camera and returns true only if a "RTSP/1.0 200 OK"
	 * reply comes back, either at once or after one authenticated retry. Any error, including a
	 * challenge without configured authorization, is logged and gives false.
	 */
	private boolean checkDefaultRTSPURL() {
		String auth = "";
		if (username != null)
			auth = new StringBuffer().append(username).append(":").append(password).append("@").toString();
		String rtspURL = new StringBuffer()
						.append("rtsp://")
						.append(auth)
						.append(ipAddress)
						.append(defURI)
						.toString();
		Socket s = null;
		PrintWriter pr = null;
		BufferedReader br = null;
		boolean result = false;
		try {
			s = new Socket();
			// Waits at most 2000 ms for the connection to the standard RTSP port.
			s.connect(new InetSocketAddress(ipAddress, 554), 2000);

			if (Logger.isDebugOn(4)) {
				Logger.debug(4, new StringBuffer().append("RTSP Socket opened on ip: ").append(ipAddress).toString());
			}

			OutputStream os = s.getOutputStream();
			pr = new PrintWriter(new OutputStreamWriter(os));
			br = new BufferedReader(new InputStreamReader(s.getInputStream()));

			String s1 = 
				new StringBuffer()
						.append("DESCRIBE ")
						.append(rtspURL)
						.append(" RTSP/1.0\r\n")
						.append("CSeq: 1\r\n")
						.append("Accept: application/sdp\r\n\r\n")
						.toString();
			pr.print(s1);
			pr.flush();

			if (Logger.isDebugOn(4)) {
				// credentials are left out of the log
				Logger.debug(4, new StringBuffer().append("Printing: ").append(s1.replace(auth, "")).toString());
			}

			// read response
			String next = readNext(br);
			// readNext never returns null, so a connection closed before any header line gives an
			// empty string and counts as not OK.
			boolean unauth = next != null && next.indexOf("RTSP/1.0 200 OK") == -1;
			if (unauth) {
				if (authorization != null) {
					// ok, must be basic or digest
					// proceed with auth
					String s2 = 
						new StringBuffer()
								.append("DESCRIBE ")
								.append(rtspURL)
								.append(" RTSP/1.0\r\n")
								.append("CSeq: 2\r\n")
								.append("Accept: application/sdp\r\n")
								.toString();
					// try digest
					int basicInd = next.indexOf("WWW-Authenticate: Basic");
					int digestInd = next.indexOf("WWW-Authenticate: Digest");
					
					if (digestInd != -1) {
						// Adding 24, the length of "WWW-Authenticate: Digest", passes only the
						// challenge's parameters up to the end of that header line. Digest wins
						// when the camera offers both schemes.
						s2 = new StringBuffer().append(s2).append(prepareDigestResponse(next.substring(digestInd + 24, next.indexOf("\r\n", digestInd)), rtspURL)).toString();
					}
					else if(basicInd != -1) {
						s2 = new StringBuffer().append(s2).append(prepareBasicResponse()).toString();
					}
					// This CRLF is the blank line that ends the request. With neither scheme
					// offered, the retry goes out without an Authorization header.
					pr.print(new StringBuffer().append(s2).append("\r\n").toString());
					pr.flush();
					if (Logger.isDebugOn(4)) {
						// credentials and the authorization header are left out of the log
						String logged = s2.replace(auth, "");
						int authInd = logged.indexOf("Authorization:");
						if (authInd != -1)
							logged = logged.substring(0, authInd);
						Logger.debug(4, new StringBuffer().append("Printing: ").append(logged).toString());
					}
					next = readNext(br);
					if (next != null)
						result = (next.indexOf("RTSP/1.0 200 OK") != -1);
				}
				else {
					// wrong configuration
					throw new Exception("Camera requires authentication, but the config does not contain one.");
				}
			}
			else {
				result = true;
			}
		}
		catch (Exception ex) {
			if (Logger.isDebugOn(4)) {
				Logger.debug(4, new StringBuffer().append("Error in RTSP communication with ip: ").append(ipAddress).toString(), ex);
			}

			ex.printStackTrace();
		}
		finally {
			// Each close runs on its own and ignores failures, so the socket is closed even if
			// closing a stream throws.
			if (br != null) {
				try { br.close(); } catch (Exception e) { }
			}
			if (pr != null) {
				try { pr.close(); } catch (Exception e) { }
			}
			if (s != null) {
				try { s.close(); } catch (Exception e) { }
			}
		}

		return result;
	}

	private StringBuffer sb = new StringBuffer(200);
	/**
	 * Reads header lines up to the first empty line or the end of the stream and joins them with
	 * CRLF. The reply body is not read.
	 */
	private String readNext(BufferedReader r) throws IOException {
		sb.setLength(0);
		String line = r.readLine();
		
		while (line != null && !("".equals(line))) {
			if (Logger.isDebugOn(4)) {
				Logger.debug(4, new StringBuffer().append("Receiving: ").append(line).toString());
			}
			sb.append(new StringBuffer().append(line).append("\r\n").toString());
			line = r.readLine();
		}
		return sb.toString();
	}

	/**
	 * Finds realm and nonce among tokens split on commas and spaces. For example, ` realm="r",
	 * nonce="n"` gives r and n. The response is MD5(HA1:nonce:HA2), with HA1 =
	 * MD5(user:realm:password) and HA2 = MD5("DESCRIBE:" + uri), written as lower-case hex. Each
	 * digest call resets md, so one instance is reused.
	 */
	private String prepareDigestResponse(String line, String uri) throws Exception {
		StringTokenizer sTok = new StringTokenizer(line, ", ");
		String realm = "";
		String nonce = "";

		while (sTok.hasMoreTokens()) {
			String tok = sTok.nextToken();
			if (tok.startsWith("realm=")) {
				realm = norm(tok.substring(6, tok.length()));
			}
			else if (tok.startsWith("nonce=")) {
				nonce = norm(tok.substring(6, tok.length()));
			}
		}

		MessageDigest md = MessageDigest.getInstance("MD5");
		String ha1 = toHex(md.digest(new StringBuffer().append(username).append(":").append(realm).append(":").append(password).toString().getBytes()));
		String ha2 = toHex(md.digest(new StringBuffer().append("DESCRIBE:").append(uri).toString().getBytes()));
		String resp = toHex(md.digest(new StringBuffer().append(ha1).append(":").append(nonce).append(":").append(ha2).toString().getBytes()));

		return 
				new StringBuffer()
						.append("Authorization: Digest username=\"")
						.append(username)
						.append("\", realm=\"")
						.append(realm)
						.append("\", nonce=\"")
						.append(nonce)
						.append("\", uri=\"")
						.append(uri)
						.append("\", response=\"")
						.append(resp)
						.append("\"\r\n")
						.toString();
	}

	/**
	 * Bytes 0 to 15 need a leading zero to fill two digits, for example 10 gives "0a". Negative
	 * bytes, masked to 128 to 255, already give two digits, for example -1 gives "ff".
	 */
	private String toHex(byte[] b) {
		sb.setLength(0);
		for (int i = 0; i < b.length; i++) {
			if ((b[i] >= 0) && (b[i] < 16)) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(b[i]&0xFF).toLowerCase());
		}
		return sb.toString();
	}

	/**
	 * Strips at most one leading and one trailing double quote, and expects a non-empty string.
	 */
	private String norm(String s) {
		if (s.charAt(0) == '"') {
			s = s.substring(1);
		}
		if (s.charAt(s.length()-1) == '"') {
			s = s.substring(0, s.length()-1);
		}
		return s;
	}

	private String prepareBasicResponse() {
		// Sends the inherited authorization value unchanged as the Basic credential.
		return new StringBuffer().append("Authorization: Basic ").append(authorization).append("\r\n").toString();
	}

	public void stepDown() throws NetworkCameraException {
		// Each PTZ command sets the camera id and its own parameter, then sends them to ptzURI.
		requestProperties.put("camera", camertaId);
		requestProperties.put("move", "down");
		sendRequest(ptzURI);
	}

	public void stepLeft() throws NetworkCameraException {
		requestProperties.put("camera", camertaId);
		requestProperties.put("move", "left");
		sendRequest(ptzURI);
	}

	public void stepRight() throws NetworkCameraException {
		requestProperties.put("camera", camertaId);
		requestProperties.put("move", "right");
		sendRequest(ptzURI);
	}

	public void stepUp() throws NetworkCameraException {
		requestProperties.put("camera", camertaId);
		requestProperties.put("move", "up");
		sendRequest(ptzURI);
	}

	public void zoomIn() throws NetworkCameraException {
		requestProperties.put("camera", camertaId);
		requestProperties.put("rzoom", zoomlevel);
		sendRequest(ptzURI);
	}

	public void zoomOut() throws NetworkCameraException {
		requestProperties.put("camera", camertaId);
		// Zooming out sends the negated step, so the default "500" becomes "-500".
		requestProperties.put("rzoom", new StringBuffer().append("-").append(zoomlevel).toString());
		sendRequest(ptzURI);
	}

	public byte[] captureSnapshot() throws NetworkCameraException {
		return sendRequestAsByteArray("/jpg/image.jpg");
	}

	public String ptzInfo() throws NetworkCameraException {
		requestProperties.put("camera", camertaId);
		requestProperties.put("query", "position");
		return sendRequest(ptzURI);
	}

	public boolean hasPTZ() throws NetworkCameraException {
		requestProperties.setProperty("action", "list");
		requestProperties.setProperty("group", "Properties.PTZ.PTZ");
		String response = sendRequest("axis-cgi/view/param.cgi");
		if (response != null) {
			// Any "yes" anywhere in the parameter listing counts as PTZ support. A null response
			// gives false.
			return (response.indexOf("yes") != -1);
		}
		else {
			return false;
		}
	}

	/**
	 * The Axis 215 has no media profiles: the list is empty and there is no current profile.
	 */
	public ArrayList listProfiles() throws NetworkCameraException {
		return new ArrayList();
	}

	public String getCurrentProfile() throws NetworkCameraException {
		return null;
	}

	public void setCurrentProfile(String profile) throws NetworkCameraException {
		// Byte 6 is the error code given to every unsupported setting in this class.
		throw new NetworkCameraException("Profiles not supported", (byte) 6);
	}

	/**
	 * The stream resolution is set on the camera itself, so no resolution is offered here.
	 */
	public ArrayList listResolutions() throws NetworkCameraException {
		return new ArrayList();
	}

	public String getCurrentResolution() throws NetworkCameraException {
		return null;
	}

	public void setCurrentResolution(String resolution) throws NetworkCameraException {
		throw new NetworkCameraException("Resolution change not supported", (byte) 6);
	}

	/**
	 * The camera streams at its own resolution, so a preferred one is ignored.
	 */
	public void setPreferedResolution(String resolution) throws NetworkCameraException {
	}
}
