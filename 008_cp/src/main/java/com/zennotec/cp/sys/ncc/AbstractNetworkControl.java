/*
 * Base for network camera controls: it keeps the camera address, port and credentials and offers
 * helpers that send requests through NetworkCameraRequest and return text, bytes, a stream or a
 * SOAP response. Subclasses build the camera-specific resolution, profile, PTZ, snapshot, status
 * and listener operations on these helpers. requestProperties is shared instance state: fill it
 * right before a helper call, because each helper clears it in its finally block whether the call
 * succeeds or fails. Helpers log failures only when debug level LOG_LEVEL is on, and they rethrow
 * them unchanged.
 */
package com.zennotec.cp.sys.ncc;

import com.zennotec.cp.impl.sys.lib.SysLibLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Properties;

public abstract class AbstractNetworkControl implements NetworkCameraControl {

	public static final int LOG_LEVEL = 7;

	private static final String HEADER = "NCC";
	protected String ipAddress = null;
	protected int port;
	protected String username;
	protected String password;
	protected String authorization;
	protected Properties requestProperties = null;

	public AbstractNetworkControl(String ipAddress, int port, String username, String password) {
		this.ipAddress = ipAddress;
		this.port = port;
		// An empty username means no credentials: ("", "secret") leaves username, password and
		// authorization all null, while ("admin", null) gets an empty password and a token built
		// from "admin" and "".
		if ("".equals(username)) {
			username = null;
			password = null;
		}
		if ((username != null) && (password == null)) {
			password = "";
		}
		this.username = username;
		this.password = password;
		if ((username != null) && (password != null)) {
			// The Basic token is computed once here, and every request helper passes it on
			// unchanged.
			this.authorization = NetworkCameraRequest.encodeBase64(username, password);
		}
		requestProperties = new Properties();
	}

	public abstract void setPreferedResolution(String resolution) throws NetworkCameraException;

	public abstract void setCurrentResolution(String resolution) throws NetworkCameraException;

	public abstract String getCurrentResolution() throws NetworkCameraException;

	public abstract ArrayList listResolutions() throws NetworkCameraException;

	public abstract void setCurrentProfile(String profile) throws NetworkCameraException;

	public abstract String getCurrentProfile() throws NetworkCameraException;

	public abstract ArrayList listProfiles() throws NetworkCameraException;

	public abstract boolean hasPTZ() throws NetworkCameraException;

	public abstract void zoomOut() throws NetworkCameraException;

	public abstract void zoomIn() throws NetworkCameraException;

	public abstract void stepRight() throws NetworkCameraException;

	public abstract void stepLeft() throws NetworkCameraException;

	public abstract void stepDown() throws NetworkCameraException;

	public abstract void stepUp() throws NetworkCameraException;

	public abstract void stopTransmitting() throws NetworkCameraException;

	public abstract String getVideoURL(boolean userPassword) throws NetworkCameraException;

	public abstract String getVideoURL() throws NetworkCameraException;

	public abstract byte[] captureSnapshot() throws NetworkCameraException;

	public String sendRequest(String controlURI) throws NetworkCameraException {
		try {
			// response type 1: text
			return (String) NetworkCameraRequest.sendRequest((byte) 1, ipAddress, port, controlURI,
					requestProperties, authorization);
		} catch (NetworkCameraException ne) {
			if (SysLibLog.isDebugOn(LOG_LEVEL)) {
				SysLibLog.error(HEADER, LOG_LEVEL, "ERROR sendRequest: " + controlURI, ne);
			}
			throw ne;
		} finally {
			requestProperties.clear();
		}
	}

	public abstract int getStatus();

	public byte[] sendRequestAsByteArray(String controlURI) throws NetworkCameraException {
		return sendRequestAsByteArray(controlURI, false);
	}

	public byte[] sendRequestAsByteArray(String controlURI, boolean isFullURL) throws NetworkCameraException {
		try {
			// response type 0: binary
			if (isFullURL) {
				// With isFullURL the controlURI is the whole address and only the token goes
				// along; ipAddress, port and requestProperties are not sent, though the properties
				// are still cleared.
				return (byte[]) NetworkCameraRequest.sendRequest((byte) 0, controlURI,
						authorization);
			}
			return (byte[]) NetworkCameraRequest.sendRequest((byte) 0, ipAddress, port,
					controlURI, requestProperties, authorization);
		} catch (NetworkCameraException ne) {
			if (SysLibLog.isDebugOn(LOG_LEVEL)) {
				SysLibLog.error(HEADER, LOG_LEVEL, "ERROR sendRequestAsByteArray: " + controlURI, ne);
			}
			throw ne;
		} finally {
			requestProperties.clear();
		}
	}

	public InputStream sendRequestAsStream(String controlURI) throws NetworkCameraException {
		try {
			// response type 2: stream
			return (InputStream) NetworkCameraRequest.sendRequest((byte) 2, ipAddress, port,
					controlURI, requestProperties, authorization);
		} catch (NetworkCameraException ne) {
			if (SysLibLog.isDebugOn(LOG_LEVEL)) {
				SysLibLog.error(HEADER, LOG_LEVEL, "ERROR sendRequestAsStream: " + controlURI, ne);
			}
			throw ne;
		} finally {
			requestProperties.clear();
		}
	}

	public static final String SOAP_MIME_TYPE = "application/soap+xml; charset=utf-8;";

	public String sendSOAPRequest(String controlURI, String soapMessage, String action) throws NetworkCameraException {
		try {
			try {
				if (SysLibLog.isDebugOn(LOG_LEVEL)) {
					SysLibLog.debug(HEADER, LOG_LEVEL, "REQUEST:\r\n" + soapMessage);
				}
				String res = null;
				String mimeType = SOAP_MIME_TYPE;
				if (action != null) {
					// With action "urn:x" the content type becomes the SOAP type followed by
					// action="urn:x"; with null, the plain SOAP type is sent.
					mimeType = mimeType + " action=\"" + action + "\"";
				}
				res = (String) NetworkCameraRequest.sendPostRequest((byte) 1, ipAddress, port,
						controlURI, requestProperties, authorization, soapMessage, mimeType);
				if (SysLibLog.isDebugOn(LOG_LEVEL)) {
					SysLibLog.debug(HEADER, LOG_LEVEL, "RESPONSE:\r\n" + res);
				}
				return res;
			} catch (NetworkCameraException ne) {
				if (SysLibLog.isDebugOn(LOG_LEVEL)) {
					SysLibLog.error(HEADER, LOG_LEVEL, "ERROR sendSOAPRequest: " + controlURI, ne);
				}
				throw ne;
			}
		} finally {
			requestProperties.clear();
		}
	}

	protected String getMatchedLine(InputStream in, String matchingLine) {
		BufferedReader input = null;
		try {
			String line = null;
			input = new BufferedReader(new InputStreamReader(in));

			do {
				// Stops at end of stream with line null, so the method returns null when no line
				// matches.
				if ((line = input.readLine()) == null)
					break;
			} while (!line.startsWith(matchingLine));

			// The whole line is returned, prefix included: prefix "res=" on lines "a=1" and
			// "res=640x480" yields "res=640x480". An empty prefix matches the first line.
			return line;
		} catch (IOException ioe) {
			// A read error prints a trace and falls through to return null.
			ioe.printStackTrace();
		} finally {
			if (input != null)
				try {
					// Closing the reader also closes the given stream, so callers cannot read from
					// it afterwards.
					input.close();
				} catch (Exception e) {
				}
		}
		return null;
	}

	public abstract void addConnectionStatusListener(ConnectionStatusListener paramConnectionStatusListener);

	public abstract void removeConnectionStatusListener(ConnectionStatusListener paramConnectionStatusListener);
}
