/*
 * Runs a local audio/video stream service for remote clients and supplies camera snapshots and
 * status. The first client that asks for a video URL gets a free multicast port chosen by probing.
 * That request also launches a streaming player through the media Manager. Later clients share the
 * same stream, and the player is closed when the last one leaves or when it reports CLOSED.
 * Clients live in a table keyed by connection URL, player fields are guarded by aixSynch, and
 * snapshot capture plus stream start share snapSync. Snapshots are written to a file, read back,
 * and cached for five seconds.
 */
package com.zennotec.cp.impl.app.avserver;

import com.zennotec.cp.sys.avserver.AVServer;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.ncc.AdditionalStatusHandler;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zalnoren.mbs.services.media.control.AdvancedCommandsControl;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.util.time.Time;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Also acts as the player's listener, so an unexpected player shutdown disconnects all clients.
 */
public class AVServerImpl extends DefaultCPConfigurable implements AVServer,
		PlayerListener, CPState {
	public static final int LOG_LEVEL = 2;

	public static final String APP_TYPE = "CP-AV-SERVER";

	public static final int APP_ID = -1;

	/**
	 * Used to look up per-application AdditionalStatusHandler services. It is null after
	 * release().
	 */
	private BundleContext bc = null;

	// The USB camera (snapshot). This variable may be configurable:
	private String SNAPSHOT_FILE = System.getProperty(
			"bje.cp.int.snapshot", "usbcam.jpg");
	
	// mmedia/AVS related variables:
	private Player aixServer = null;
	
	private String aixServerURI = null;
	
	/**
	 * Obtained when the player is realized and null whenever no player exists.
	 * captureSnapshotServer does nothing while it is null.
	 */
	private AdvancedCommandsControl aixControls = null;

	/** Sync between threads for starting/stopping AVS */
	private Object aixSynch = new Object();

	/**
	 * The active connections (key=connection URL, value=AVClient)
	 */
	private Hashtable clients = null;

	/** Sync between threads for sharing the local camera responses */
	private Object snapSync = new Object();

	/** The latest snapshot from the USB camera */
	private byte[] lastSnapshot;

	/** The time the snapshot was taken */
	private long lastSnapshotTime;

	/** Snapshot file */
	private File snapshotFile = null;

	/** Multicast address for AIX streams */
	private String multicastAddress = System
			.getProperty("bje.cp.avs.mcast", "239.206.10.45");
	/**
	 * The 30000 default is replaced by getFreePort() whenever the first client connects, and every
	 * later client is given that same port.
	 */
	private int multicastPort = 30000;

	private Random random = null;

	/**
	 * The internal camera counts as attached only while this device directory exists under the
	 * root path.
	 */
	private static final File video4linux = new File(
			com.zennotec.cp.impl.sys.activator.Activator.rootPath("/sys/class/video4linux/video0/"));

	/**
	 * The snapshot path is /tmp plus the configured name, for example /tmp/usbcam.jpg by default.
	 * The capture tools are given only the bare name.
	 */
	protected AVServerImpl(BundleContext bc) {
		super(APP_TYPE, APP_ID, false);

		this.bc = bc;

		clients = new Hashtable(2);

		// snapshot file is expected to be in /tmp directory
		snapshotFile = new File("/tmp/" + SNAPSHOT_FILE);

		random = new Random();
	}

	/**
	 * After release the instance must not be used again: clients and bc are null, and most methods
	 * dereference them.
	 */
	public void release() {
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "[InternalCameraControl] release()");

		super.dispose();

		clients = null;
		random = null;
		bc = null;
	}

	// ################################################################
	// AVServer interface methods
	// ################################################################
	/**
	 * @see com.zennotec.cp.sys.avserver.AVServer#captureSnapshot()
	 */
	public byte[] captureSnapshot() throws Exception {
		// Returns null instead of throwing when no camera is installed. It calls createSnapshot
		// directly, so the five-second cache in captureSnapshot(ip, app) is bypassed.
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "createSnapshot()");

		if (isCameraInstalled())
			return createSnapshot();
		else
			return null;
	}

	/**
	 * Adds one child per client, named CLIENT0, CLIENT1 and so on. The numbering follows Hashtable
	 * key enumeration, which has no fixed order.
	 */
	public StateNode getState() {
		StateNode state = new StateNode();
		((ConfigNode) state).setName(APP_TYPE);

        int i = 0;
        AVClient avClient = null;
        Enumeration e = clients.keys();
        while (e.hasMoreElements()) {
            String clientAddress = (String)e.nextElement();
            avClient = (AVClient)clients.get(clientAddress);
            
            String clientIP = avClient.getClientIP();
            String clientApp = avClient.getAppName();
            
            StateNode clientNode = new StateNode();
            ((ConfigNode) clientNode).setName("CLIENT" + i);
            ((ConfigNode) clientNode).setProperty("@DS_IP_ADDRESS", clientIP);
            ((ConfigNode) clientNode).setProperty("@DS_CLIENT_APPLICATION_TYPE", clientApp);

            ((ConfigNode) state).addChild(clientNode);

            i++;
        }

		return state;
	}

	// ################################################################
	// Back end control methods
	// ################################################################
	void clientDisconnected(String ip, Connection connection) {
		// Connections not in the table are ignored. If the leaving client is the only one, the
		// player is stopped before removal. A failure to stop is printed so that the client is
		// still removed and disconnected.
		String connectionID = connection.getURL();

		if (clients.containsKey(connectionID)) {
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "clientDisconnected(" + ip + ")("
						+ connection.getURL() + ")");

			// stop AVS
			if (clients.size() == 1) {
				try {
					stopAixServer();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// disconnect client
			AVClient avClient = (AVClient)clients.remove(connectionID);
			if (avClient != null) {
				avClient.disconnect();
				avClient = null;
			}
		}
	}

	/**
	 * Starts at 0 and becomes 2 when the camera is missing or privacy is enforced. A handler
	 * registered for the app then receives that value and may replace it. For example, with the
	 * camera installed, privacy off and no handler, the result is 0.
	 */
	int getStatus(String ip, String app) {
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "[" + app + "] getStatus(" + ip + ")");

		/**
		 * Get internal (AV) system status:
		 */
		int status = 0;
		if (!isCameraInstalled()) {
			status = 2;

			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "[" + app
					+ "] CAMERA_INSTALLED=false. Status " + status);
		}

		/**
		 * Is privacy being enforced:
		 */
		if (AVSnapshot.isPrivacyEnforced()) {
			status = 2;

			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "[" + app
					+ "] Shutter closed. Status " + status);
		}

		/**
		 * Additional status handler:
		 */
		AdditionalStatusHandler additionalStatusHandler = getAdditionalStatusHandler(app);
		if (additionalStatusHandler != null) {
			status = additionalStatusHandler.handleCameraStatus(ip, status);

			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "[" + app
					+ "] AdditionalStatusHandler. Status " + status);
		}

		return status;
	}

	/**
	 * A snapshot younger than 5000 ticks is reused. If one was stored at tick 10000, a request at
	 * 14999 returns it, while a request at 15000 captures again. The stored time is taken after
	 * capture finishes.
	 */
	byte[] captureSnapshot(String ip, String app) throws NetworkCameraException {
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "[" + app + "] captureSnapshot(" + ip
					+ ")");

		/**
		 * Return cached snapshot if it is <5 seconds old.
		 */
		long now = Time.getTick();
		if (lastSnapshot != null && ((now - lastSnapshotTime) < 5000)) {
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "[" + app
					+ "] return cached snapshot " + (now - lastSnapshotTime));

			return lastSnapshot;
		}

		byte[] snapshot = null;
		try {
			snapshot = createSnapshot();
		}
		catch (Exception e) {
			// Both capture exceptions and a null result, such as under privacy or a missing file,
			// become NetworkCameraException with code 0. In either case the cache is left
			// unchanged.
			throw new NetworkCameraException("Failed to capture snapshot. "
					+ e.getMessage(), (byte) 0);
		}

		if (snapshot == null) {
			throw new NetworkCameraException("Failed to capture snapshot.",
					(byte) 0);
		}

		// set cached values
		lastSnapshot = snapshot;
		lastSnapshotTime = Time.getTick();

		return snapshot;
	}

	/**
	 * Only the first client starts a player. It uses video when a camera is installed and
	 * audio-only otherwise. If starting throws, the client is not added.
	 */
	String getVideoURL(String ip, String app, Connection connection)
			throws NetworkCameraException {
		String connectionID = connection.getURL();

		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "[" + app + "] getVideoURL(" + ip + ")("
					+ connection.getURL() + ")");

		// check if we need to start AVS
		if (clients.size() == 0) {
			// get a free port to stream on
			multicastPort = getFreePort();

			// Holding snapSync keeps a snapshot from choosing its capture path while the stream is
			// being started.
			synchronized (snapSync) {
				if (isCameraInstalled()) {
					startVideo(multicastAddress, multicastPort);
				} else {
					startAudio(multicastAddress, multicastPort);
				}
			}
		}

		// add client
		AVClient avClient = new AVClient(app, connection);
		clients.put(connectionID, avClient);

		// return the stream endpoint
		return "aixclient://-overlay 1 -multicast " + multicastAddress
				+ " -port " + multicastPort;
	}

	/**
	 * The client is removed first, so the player stops once the table is empty. This happens even
	 * when the connection was never registered.
	 */
	void stopTransmitting(String ip, String app, Connection connection)
			throws NetworkCameraException {
		String connectionID = connection.getURL();

		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "[" + app + "] stopTransmitting(" + ip
					+ ")(" + connection.getURL() + ")");

		// disconnect client
		AVClient avClient = (AVClient)clients.remove(connectionID);
		if (avClient != null) {
			avClient.disconnect();
			avClient = null;
		}

		// check if we need to stop AVS
		if (clients.size() == 0) {
			stopAixServer();
		}
	}

	// ################################################################
	// AVS utility methods
	// ################################################################
	private void startVideo(String ip, int port)
			throws NetworkCameraException {
		// Any running player is stopped before the new one is created, so at most one player
		// exists at a time.
		String mmediaURI = "aixserver://-client " + ip + " -port " + port;

		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "[startVideo] ip=" + ip
				+ " aixServerURI=" + aixServerURI + ")");

		// Stop the server if one is active
		stopAixServer();

		// Launch player
		startAixServer(mmediaURI);
	}

	private void startAudio(String ip, int port)
			throws NetworkCameraException {
		// Same as startVideo, but with -no_camera added. It is used when the camera is not
		// installed.
		String mmediaURI = "aixserver://-no_camera -client " + ip + " -port "
				+ port;

		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "[startAudio] ip=" + ip
				+ " aixServerURI=" + aixServerURI + ")");

		// Stop the server if one is active
		stopAixServer();

		// Launch player
		startAixServer(mmediaURI);
	}

	// ################################################################
	// Camera/Snapshot utility methods
	// ################################################################
	public boolean isCameraInstalled() {
		// Both must hold: the CAMERA_INSTALLED config flag, which defaults to false, and the
		// presence of the video device directory.
		return (getBoolean(super.root, "CAMERA_INSTALLED", false) && isInternalCameraAttached());
	}

	/**
	 * Under privacy it returns null without touching the file. With no clients the camera is free,
	 * so a standalone capture is used; otherwise the running player is asked to write the file.
	 * The file is read outside the lock.
	 */
	private byte[] createSnapshot() {
		if (AVSnapshot.isPrivacyEnforced()) {
			return null;
		}

		synchronized (snapSync) {
			// Check if there are any active clients
			if (clients.size() == 0) {
				// no active clients, use AVSnapshot
				captureSnapshotStandalone();
			} else {
				captureSnapshotServer();
			}
		}

		// read the snapshot file
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "Snapshot created. Reading from file...");

		byte[] buf = readSnapshot();

		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "Read from snapshot file[" + ((buf != null) ? (""+buf.length) : "") + "]");

		return buf;
	}

	private void deleteSnapshot() {
		// delete old snapshot (if exists)
		if (snapshotFile.exists())
			snapshotFile.delete();
	}

	/**
	 * The old file is deleted first, so a failed capture leaves no file and readSnapshot returns
	 * null instead of an older image. Errors are logged and never rethrown.
	 */
	private void captureSnapshotStandalone() {
		try {
			deleteSnapshot();
			AVSnapshot.capture(SNAPSHOT_FILE, 3000);
		}
		catch (Exception e) {
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.error(LOG_LEVEL, "captureSnapshotStandalone() -> failed. ", e);
		}
	}

	/**
	 * With the default name this sends "snapshot usbcam.jpg". Only RuntimeExceptions are caught.
	 */
	private void captureSnapshotServer() {
		if (aixControls != null) {
			try {
				String ret = aixControls.sendCommand("snapshot "
						+ SNAPSHOT_FILE);
	
				if (Logger.isDebugOn(LOG_LEVEL))
					Logger.debug(LOG_LEVEL, "cmd(snapshot) -> " + ret);
			}
			catch (RuntimeException re) {
				if (Logger.isDebugOn(LOG_LEVEL))
					Logger.error(LOG_LEVEL, "cmd(snapshot) -> failed. ", re);
			}
		}
	}

	/**
	 * Files larger than 8192 * 128 = 1048576 bytes are rejected with null. An empty file yields a
	 * zero-length array. Any read failure returns null, and the stream is closed in the finally
	 * block.
	 */
	private byte[] readSnapshot() {
		if (!snapshotFile.exists())
			return null;

		// get file size
		int len = (int) snapshotFile.length();
		if (len > 8192 * 128)
			return null;

		// get from file
		byte[] buf = new byte[len];
		DataInputStream is = null;

		try {
			is = new DataInputStream(new FileInputStream(snapshotFile));
			is.readFully(buf);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			try {
				if (is != null)
					is.close();
			}
			catch (java.io.IOException ie) {
			}
		}

		return buf;
	}

	private boolean isInternalCameraAttached() {
		return (video4linux.exists() && video4linux.isDirectory());
	}

	// ################################################################
	// Mmedia/AIX utility methods
	// ################################################################
	private void startAixServer(String mmediaURI)
			throws NetworkCameraException {
		// The steps run in order: create the player, register the listener, realize it, fetch the
		// command control, then prefetch. Any failure releases a partly built player, clears the
		// control and throws NetworkCameraException with code 3.
		synchronized (aixSynch) {
			try {
				if (Logger.isDebugOn(LOG_LEVEL))
					Logger.debug(LOG_LEVEL, "[startAixServer] Launcing Aix Server ("
						+ mmediaURI + ")");

				aixServer = Manager.createPlayer(mmediaURI);
				// The listener is added before realize, so a CLOSED event from this instance
				// reaches playerUpdate.
				aixServer.addPlayerListener(this);
				aixServer.realize();
				aixControls = (AdvancedCommandsControl) ((Controllable) aixServer)
						.getControl(AdvancedCommandsControl.class.getName());

				if (Logger.isDebugOn(LOG_LEVEL))
					Logger.debug(LOG_LEVEL, "[startAixServer] player " + aixServer
						+ " created.");

				aixServer.prefetch();
			}
			catch (Exception ex) {
				Logger.error(LOG_LEVEL, "[startAixServer] creating player ("
					+ mmediaURI + ") failed.", ex);

				// release the player
				if (aixServer != null) {
					aixServer.deallocate();
					aixServer = null;
				}
				aixControls = null;

				throw new NetworkCameraException(
						"Failed to start local camera server",
						(byte) 3);
			}
		}
	}

	/**
	 * Does nothing if no player exists. Otherwise the fields are always reset, even if removing
	 * the listener or closing throws.
	 */
	private void stopAixServer() throws NetworkCameraException {
		synchronized (aixSynch) {
			if (aixServer != null) {
				if (Logger.isDebugOn(LOG_LEVEL))
					Logger.debug(LOG_LEVEL,
							"[stopAixServer] destroying Aix Server ("
								+ aixServerURI + ")");

				try {
					// Removing the listener keeps playerUpdate from treating this deliberate close
					// as a termination that disconnects every client.
					if (aixServer.getState() != 0)
						aixServer.removePlayerListener(this);
					
					aixServer.close();
				}
				catch (Throwable ex) {
				}
				aixServer = null;
				aixControls = null;
				aixServerURI = null;
			}
		}
	}

	/**
	 * Reacts only to CLOSED. The check against aixServer ignores events from a player that was
	 * already replaced or stopped. Clients are disconnected after aixSynch is released.
	 */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (Logger.isDebugOn(LOG_LEVEL))
			Logger.debug(LOG_LEVEL, "[playerUpdate] " + event
				+ " for player=" + player + ")");

		if (PlayerListener.CLOSED.equals(event)) {
			// player has been stopped
			synchronized (aixSynch) {
				// closing the wrong instance?
				if (aixServer != player)
					return;

				if (Logger.isDebugOn(LOG_LEVEL))
					Logger.debug(LOG_LEVEL, "[playerUpdate] Player was terminated!");

				aixControls = null;
				try {
					aixServer.close();
				} catch (Throwable t) {
					// ignored
				}
				aixServer = null;
			}

			// disconnect clients
			disconnectActiveClients();
		}
	}

	/**
	 * Synchronized on this object, which is a different lock from aixSynch and snapSync. Each
	 * client is disconnected and then the table is cleared.
	 */
	private synchronized void disconnectActiveClients() {
		if (clients.size() > 0) {
			if (Logger.isDebugOn(LOG_LEVEL))
				Logger.debug(LOG_LEVEL, "Disconnect active clients.");

			// disconnect all clients
			try {
				AVClient avClient = null;

				Enumeration e = clients.elements();
				while (e.hasMoreElements()) {
					avClient = (AVClient)e.nextElement();
					avClient.disconnect();
				}

				clients.clear();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If the multicast address cannot be resolved, it returns 39999. Otherwise it keeps drawing
	 * random ports until one probes free, with no retry limit. A probe error propagates as a
	 * RuntimeException.
	 */
	private int getFreePort() {
		byte[] buffer = new byte[1024];
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		InetAddress inetAddress = null;

		try {
			inetAddress = InetAddress.getByName(multicastAddress);
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
			return 39999;
		}

		// nextInt(10000) gives 0 to 9999, so the port falls in 30000 to 39999. For example, a draw
		// of 4521 gives 34521.
		int port = random.nextInt(10000) + 30000;
		while (! portScan(inetAddress, port, dp)) {
			port = random.nextInt(10000) + 30000;
		}

		return port;
	}

	/**
	 * Probes ports 10000 to 19999 in order and returns the first free one. It returns 19999 if
	 * none is free or the address cannot be resolved.
	 */
	private int getFreePort0() {
		byte[] buffer = new byte[1024];
		DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
		InetAddress inetAddress = null;
		int port = 0;

		try {
			inetAddress = InetAddress.getByName(multicastAddress);
			port = 10000;
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
			return 19999;
		}

		while (port < 20000) {
			if (portScan(inetAddress, port, dp)) {
				return port;
			}

			port++;
		}

		return 19999;
	}

	/**
	 * Binds to the port, joins the group and waits 50 ms for a datagram. A timeout means no stream
	 * traffic, so it returns true. A received packet means the port is in use, so it returns
	 * false. Bind or join errors are rethrown as RuntimeException.
	 */
	private boolean portScan(InetAddress inetAddress, int port,
			DatagramPacket dp) {
		MulticastSocket socket = null;
		try {
			socket = new MulticastSocket(port);
			socket.setSoTimeout(50); // n ms to listen
			socket.joinGroup(inetAddress);

			// look for stream on port
			try {
				socket.receive(dp);

				if (Logger.isDebugOn(LOG_LEVEL))
					Logger.debug(LOG_LEVEL, "[portScan] found stream on ["
						+ inetAddress.getHostAddress() + ":" + port + "]");
				// if we got here there was stream traffic on the port.
			}
			catch (SocketTimeoutException to) {
				if (Logger.isDebugOn(LOG_LEVEL))
					Logger.debug(LOG_LEVEL,
							"[portScan] timeouted on ["
								+ inetAddress.getHostAddress() + ":" + port
								+ "] Port is free!");

				return true;
			}
			finally {
				try {
					socket.leaveGroup(inetAddress);
				}
				catch (IOException e) {
				}

				socket.disconnect();
				socket.close();
				// Setting this to null keeps the outer finally from leaving and closing the same
				// socket a second time.
				socket = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {
			if (socket != null) {
				try {
					socket.leaveGroup(inetAddress);
				}
				catch (IOException e) {
				}

				socket.disconnect();
				socket.close();
			}
		}

		return false;
	}

	/**
	 * A null config or a missing property yields the default. Any present value is cast to
	 * Boolean.
	 */
	public boolean getBoolean(ConfigNode config, String property,
			boolean defaultValue) {
		if (config == null) {
			return defaultValue;
		}

		boolean value = defaultValue;

		// get property
		Object obj = config.getProperty(property);
		if (obj != null) {
			value = ((Boolean) obj).booleanValue();
		}

		return value;
	}

	/**
	 * The filter is "(app=NAME)", for example "(app=X)" for app X. The first matching reference is
	 * used, and any lookup failure yields null.
	 */
	private AdditionalStatusHandler getAdditionalStatusHandler(String app) {
		try {
			String filter = "(app=" + app + ")";
			ServiceReference[] refs = bc.getServiceReferences(
					AdditionalStatusHandler.class.getName(), filter);

			if (refs != null && refs.length > 0) {
				return (AdditionalStatusHandler)bc.getService(refs[0]);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return null;
	}
}
