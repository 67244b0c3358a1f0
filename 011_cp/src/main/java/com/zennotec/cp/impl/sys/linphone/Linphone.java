/*
 * Runs a linphone command-line SIP client as a child process and turns its text console into a
 * Java VoIP service. Before each start, a config file is written from the stored accounts and the
 * network settings. Commands are written to the process as single text lines, and every line the
 * process prints is parsed in ProcMon.onOutLine. A blocking command sets `state` to the reply it
 * awaits and sends its line. It then waits on the shared `sync` monitor until the parser matches
 * the reply, sets `state` back to IDLE and calls notify, or until a timeout. Accounts and the SIP
 * port are stored through `db`, and LinphoneService exposes all of this as the SIPService,
 * reporting to listeners via Activator.execute.
 */
package com.zennotec.cp.impl.sys.linphone;

import com.zennotec.cp.sys.linphone.CallListener;
import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.NetworkConfig;
import com.zennotec.cp.sys.linphone.SIPAccount;
import com.zennotec.cp.sys.linphone.SIPService;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.linphone.VoipStateListener;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.io.PDataStream;
import com.zalnoren.util.process.MonitoredProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class Linphone {

	 /**
	  * Slot of this class's debug switch in Logger.dbgProps; every debug statement below checks
	  * that slot before building its message.
	  */
	 private static int ___dbgindex = Logger.addDebugProperty( "bje.linphone.debug.Linphone" );


	/**
	 * Values of `state`, each naming the backend reply a blocking command still waits for. The
	 * same numbers also go to stateChanged as backend state codes: 1 when starting, 2 when
	 * stopping or when "Terminating..." is seen, 5 once "Ready" is parsed, 4 (WAIT_ENDED+2) on an
	 * expected exit and 255 on an unexpected one.
	 */
	private final int IDLE = 0;
	private final int WAIT_CONNECT = 1;
	private final int WAIT_ENDED = 2;
	private final int WAIT_PAUSE = 3;
	private final int WAIT_RESUME = 4;
	private final int WAIT_ESTABLISH = 5;
	private final int WAIT_NO_PROXY = 6;
	private final int WAIT_PROXY_CHANGE = 7;
	private final int WAIT_FOR_NEWLINE = 8;
	
	/**
	 * Event types for invokeStateListener, which picks the listener callback from them.
	 */
	private final int STATE_ACCOUNT_AUTH = 0;
	private final int STATE_ACCOUNT_AUTH_FAILED = 1;
	private final int STATE_ACCOUNT_PASS = 2;
	
	private int state = IDLE;		// command sent to the backend for
									// which there is no response yet
	private int waitForNewLineCount = 0;

	/**
	 * Static, so each construction replaces it for every instance; the constructor puts the binary
	 * path first, and startLinphone appends the config and window arguments to a copy.
	 */
	private static String[] linphoneArgs =new String[]{"-D"};

	/**
	 * Set to true only when the parser sees "Ready", and set back to false by stopLinphone and
	 * onClose; LinphoneService methods drop their commands while it is false.
	 */
	private boolean active = false;			// backend active
	private LinphoneProcess process;		// the native process
	private LinphoneService osgiService;	// OSGi service instance

	/**
	 * Handed to LinphoneProcess as its callback, so every output line of the process reaches
	 * onOutLine.
	 */
	public ProcMon procMon;			// way of accessing data from the native process
	/**
	 * Vector of VoipStateListener; stateChanged copies it under `sync` before calling listeners,
	 * while the other notifiers walk it directly.
	 */
	private final Vector stateListeners = new Vector(5);		// The OSGI service listener

	/**
	 * Kept sorted by ascending priority. The first callListenersFree slots hold real listeners and
	 * the rest hold the nullCLH sentinel.
	 */
	private CallListenerHolder[] callListeners = new CallListenerHolder[10];
	/**
	 * Count of live holders, which is also the index of the first sentinel slot.
	 */
	private int callListenersFree = 0;


	// shared synchronisation object
	static final Object sync = new Object();


	/**
	 * Maps the backend's call id string to its LinphoneCall. Entries are added on "Establishing
	 * call" and on incoming calls, and removed on ended, error, terminate and callEnded.
	 */
	private final Map activeCalls = new HashMap(5);

	/**
	 * Sentinel for empty slots: its priority of Integer.MAX_VALUE sorts it last, and its null
	 * listener is never called, because loops stop at callListenersFree.
	 */
	private final CallListenerHolder nullCLH = new CallListenerHolder(null,Integer.MAX_VALUE);
	
	/**
	 * Passed to the backend in hex, e.g. 4096 becomes "--wid 0x1000" at start or "vwindow id
	 * 0x1000" while running.
	 */
	private long windowId = 0l;
	private NetworkConfig netConfig;		// NAT traversal, written to the config at the next start
	private boolean windowIdKnown = false;
	/**
	 * Set by stopLinphone before "quit" so that onClose reports code 4 rather than 255.
	 */
	private boolean expextedStop = false;

	/**
	 * Each pointer is set just before the command that concerns it and cleared by the parser when
	 * the matching reply arrives. activeCall is the one call that is neither paused nor ended;
	 * call() refuses to dial while it is set.
	 */
	LinphoneCall connectingCall = null;
	LinphoneCall endingCall = null;
	LinphoneCall pausingCall = null;
	LinphoneCall resumingCall = null;
	LinphoneCall activeCall = null;
	LinphoneCall newCall = null;
	/**
	 * Carry the listener and peer of call() to the parser, which builds the LinphoneCall when the
	 * "Establishing call" line arrives.
	 */
	CallStateListener establishCallListener = null;
	String establishPeerId = null;
	
	
	private DB db = null;
	/**
	 * Node paths in `db` for the account array and the SIP port.
	 */
	private static String[] A_ARRAY_NODE = new String[] { "accounts", "array" };
	private static String[] A_PORT_NODE = new String[] { "config", "port" };
	
	private int accountCount = 0;
	/**
	 * Filled by readPort, with 5060 as the default; sent to the backend on "Ready" and by
	 * setSIPPort.
	 */
	private int currentPort;
	/**
	 * The live account list, replaced by a new array on every add or remove. backendAccounts keeps
	 * the array last written to the config, so proxy numbers stay those of the running backend.
	 */
	public LinphoneAccount[] accounts = new LinphoneAccount[0];
	private LinphoneAccount[] backendAccounts = new LinphoneAccount[0];	// accounts in the running config
	
	/**
	 * Orders holders by priority but compares them for equality by listener identity alone. A
	 * lookup therefore finds a listener whatever priority it is given.
	 */
	class CallListenerHolder implements Comparable {
		CallListener listener;
		int priority;

		CallListenerHolder(CallListener cl, int priority) {
			this.listener = cl;
			this.priority = priority;
		}

		/**
		 * Lower priority sorts first: this=1 against other=5 gives -1. Any object that is not a
		 * holder also gives -1.
		 */
		public int compareTo(Object o) {
			if (o instanceof CallListenerHolder) {
				CallListenerHolder other = (CallListenerHolder) o;
				return (other.priority > this.priority ? -1 : (other.priority < this.priority ? 1 : 0));
			}
			return -1;
		}

		/**
		 * Two holders are equal when they wrap the same listener object; any two holders with null
		 * listeners, such as sentinels, are equal.
		 */
		public boolean equals(Object o) {
			if (o instanceof CallListenerHolder) {
				CallListenerHolder other = (CallListenerHolder) o;
				return other.listener == this.listener;
			}
			return false;
		}
		
		public String toString() {
			return "CallListenerHolder {"+listener+", "+priority+"}";
		}
	}
	
	/**
	 * Field initializers, externArray among them, run before this body, so readAccounts can
	 * already use externArray. disablePersistentAccounts is read before readAccounts, which checks
	 * it. A failure in either read fails construction.
	 */
	public Linphone(String binaryPath, DB db) throws Exception {
		
		linphoneArgs = new String[] {binaryPath, "-D" };
		procMon = new ProcMon();
		Arrays.fill(callListeners, nullCLH);
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		disablePersistentAccounts = Boolean.getBoolean("com.zennotec.cp.sys.linphone.disable_persistent_accounts");
		
		this.db = db;
		
		this.readAccounts();
		this.readPort();
		
	}
	
	/**
	 * Password handed from the listener runnable in invokeStateListener to the parser thread
	 * waiting on passSync; null means no listener gave one.
	 */
	private String auth_pass = null;
	private Object passSync = new Object();
	
	private boolean disablePersistentAccounts = false;
	
	/**
	 * db.getValue fills `accounts` through externArray.readObject. On a RuntimeException the
	 * current, normally empty, array is written instead, so the node exists from then on. Nothing
	 * happens when persistence is disabled.
	 */
	private void readAccounts() throws Exception {
		if (!disablePersistentAccounts) {
			try {
				db.getValue(A_ARRAY_NODE, externArray);
			} catch (RuntimeException rte) {
				db.setValue(A_ARRAY_NODE, externArray, (byte) 20);
			}
		}
	}
	
	/**
	 * A RuntimeException while reading falls back to 5060 and stores that value.
	 */
	private void readPort() throws Exception {
		try {
			currentPort = db.getIntValue(A_PORT_NODE);
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:183 --> [Linphone][readPort] - SIP Port is "+currentPort);
		} catch (RuntimeException rte) {
			currentPort = 5060;
			db.setValue(A_PORT_NODE, currentPort);
		}
	}
	
	/**
	 * Deletes the node and writes it again from the current array, under `sync`; skipped when
	 * persistence is disabled.
	 */
	private void writeAccounts() throws Exception {
		if (!disablePersistentAccounts) {
			synchronized (sync) {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:195 --> [Linphone][writeAccounts] - storing config in db");
				db.delete(A_ARRAY_NODE);
				db.setValue(A_ARRAY_NODE, externArray, (byte) 20);
			}
		}
	}
	
	private void writePort() throws Exception {
		synchronized (sync) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:204 --> [Linphone][writePort] - storing config in db");
			db.delete(A_PORT_NODE);
			db.setValue(A_PORT_NODE, currentPort);
		}
	}
	
	/**
	 * Stored layout: an int version (written as -1), an int count, then each account. On reading,
	 * a first int of 0 or more is taken as the count of the older layout, with account version 0.
	 * For example, 3 means three accounts at version 0, while -1 followed by 2 means two accounts
	 * read with version -1. Ids are reset to array positions.
	 */
	Externalizable externArray = new Externalizable() {

		private int version = -1;
		
		public void readObject(InputStream in) throws Exception {
			int done = 0;
			try {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:118 --> [Linphone][externArray] - reading version is");
				int ver = PDataStream.readInt(in);
				int count = 0;
				if (ver >= 0) {
					count = ver;
					ver = 0;
				} else {
					if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:126 --> [Linphone][externArray] - reading accounts array");
					count = PDataStream.readInt(in);
				}
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:129 --> [Linphone][externArray] - foud "+count+" accounts stored");
				accounts = new LinphoneAccount[count];
				if (accounts.length > 0) {
					for (int j = 0; j < count; j++) {
						accounts[j] = new LinphoneAccount();
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:134 --> [Linphone][externArray] - created LinphoneAccount instance");
						accounts[j].readObject(in, ver);
						accounts[j].id = j;
						done = j + 1;
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				// Keeps the accounts read in full. With a count of 3 and a failure inside the
				// third, done is 2 and the array shrinks to two. A failure before any account is
				// read leaves it empty.
				if (done < accounts.length) {
					LinphoneAccount[] tmp = new LinphoneAccount[done];
					System.arraycopy(accounts, 0, tmp, 0, done);
					accounts = tmp;
				}
			}
		}

		public void writeObject(OutputStream out) throws Exception {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:145 --> [Linphone][externArray] - writeing accounts array");
			// A null array is written as zero accounts.
			if (accounts == null) accounts = new LinphoneAccount[0];
			PDataStream.writeInt(version, out);
			PDataStream.writeInt(accounts.length, out);
			for (int i = 0; i < accounts.length; i++) {
				accounts[i].writeObject(out);
			}
		}
	};
	
	Runnable killChecker = null;
	
	/**
	 * Does nothing while active. It sends code 1 to state listeners and rewrites the config. With
	 * a window id it builds {binary, "-D", "-c", configPath, "--wid", "0x…"}, otherwise the first
	 * four. `active` stays false until the parser sees "Ready".
	 */
	private void startLinphone() throws IOException  {
		
		if (!active) {
			this.stateChanged(WAIT_CONNECT); 
			File config = Activator.bc.getDataFile("linphone.conf");
			
			if (config.exists()) {
				config.delete();
			}
			generateConfig(config);
			
			int moreArgs =  2+(windowIdKnown ? 2 : 0);
			String[] tmp = new String[linphoneArgs.length+moreArgs];
			System.arraycopy(linphoneArgs, 0, tmp, 0, linphoneArgs.length);
			
			tmp[linphoneArgs.length] = "-c";
			tmp[linphoneArgs.length+1] =  config.getAbsolutePath();
			if (windowIdKnown) {
				tmp[linphoneArgs.length+2] = "--wid";
				tmp[linphoneArgs.length+3] =  "0x"+Long.toHexString(windowId);
			}
			for (int i=0; i< tmp.length; i++) {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:230 --> [Linphone][startLinphone] - "+tmp[i]);
			}
			// procMon is passed here, so output lines reach onOutLine from this point on.
			process = new LinphoneProcess(tmp, null, null, 100, true, procMon);

		}
	}
	
	/**
	 * Identity search in the array written to the running config. An account missing there gets
	 * backendAccounts.length, one past the last proxy section; with two sections that is 2.
	 */
	private int backendProxyIndex(LinphoneAccount account) {
		for (int i = 0; i < backendAccounts.length; i++) {
			if (backendAccounts[i] == account) {
				return i;
			}
		}
		return backendAccounts.length;
	}
	
	/**
	 * Linear search of the live slots using equals, that is, listener identity; -1 when not
	 * present.
	 */
	private int indexOfCallListener(CallListenerHolder h) {
		for (int i = 0; i < callListenersFree; i++) {
			if (callListeners[i].equals(h)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Values end up inside newline-terminated backend commands, where a line break would split one
	 * command into several. Null passes.
	 */
	private static void checkSingleLine(String value) {
		if (value != null && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
			throw new IllegalArgumentException("Value must not contain line breaks");
		}
	}
	
	/**
	 * "sip:user@host" gives "user", and a string with no '@' is returned whole. A leading '@'
	 * gives null.
	 */
	private String extractUserName(String sipId) {
		String result = null;
		int i = sipId.indexOf('@');
		if (i > 0) {
			result = sipId.substring(0, i);
			if (result.startsWith("sip:")) {
				result = result.substring(4);
			}
		} else if (i < 0) {
			result = sipId;
		}
		return result;
	}
	
	/**
	 * Text after the first '@', e.g. "sip:user@host" gives "host"; null when there is no '@'.
	 */
	private String extractRealm(String sipId) {
		String result = null;
		int i = sipId.indexOf('@');
		if (i >= 0) {
			result = sipId.substring(i+1, sipId.length());
		}
		return result;
	}

	
	/**
	 * Writes, in order, the optional template copied byte for byte, then a newline, then a
	 * [proxy_i] and [auth_info_i] pair for each account, then an optional [net] section. The
	 * section numbers are what "proxy use N" selects later.
	 */
	private void generateConfig(File f) throws IOException {
		FileOutputStream fos = new FileOutputStream(f);
		PrintStream ps = new PrintStream(fos);
		
		// The template is used only when this property is set and names an existing file;
		// otherwise the file starts with the generated sections.
		Object tmp = System.getProperty("com.zennotec.linphone.config_template");
		if (tmp != null) {
			File t = new File(tmp.toString());
			if (t.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(t);
					byte[] buff = new byte[1024];
					// read returns -1 at end of file, which ends the copy.
					for (int c = fis.read(buff); c > 0; c = fis.read(buff)) {
						fos.write(buff, 0, c);
					}
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
			}
		}

		// Starts the first generated section on a fresh line even when the template has no
		// trailing newline.
		ps.print("\n");
		
		// Records the exact array whose order the sections follow; later add or remove calls swap
		// in a new array and leave this one as it was.
		backendAccounts = accounts;
		for (int i=0; i<accounts.length; i++) {
			// Section numbers follow array order, and activateAccount selects a proxy by the
			// account's index in the array written here.
			ps.print("[proxy_"+i+"]");
			SIPAccount sipAccount = accounts[i].server;
			ps.print("\nreg_proxy="+sipAccount.getSipServerAddress());
			ps.print("\nreg_identity="+sipAccount.getSipIdentity());
			ps.print("\nreg_expires=120");
			ps.print("\nreg_sendregister=1");
			ps.print("\npublish=0");
			ps.print("\ndial_escape_plus=0");
			ps.print("\n");

			ps.print("\n");
			ps.print("[auth_info_"+i+"]");
			
			// A user name set on the account wins; otherwise it is taken from the SIP identity.
			String userName = sipAccount.getUserName() != null ? sipAccount.getUserName() : extractUserName(sipAccount.getSipIdentity());
			ps.print("\nusername=" + userName);
			ps.print("\npasswd=" + sipAccount.getPassword());
			
			// An explicit realm wins; otherwise the host part of the identity is used.
			String realm = sipAccount.getRealm() != null ? sipAccount.getRealm() : extractRealm(sipAccount.getSipIdentity());
			ps.print("\nrealm=\"" + realm + "\"");
			ps.print("\n");
			ps.print("\n");
		}
		// Present only after setNetworkConfig, and it takes effect only through this file, that
		// is, at the next start.
		if (netConfig != null) {
			// linphone's firewall policy: 0 direct, 1 NAT address, 2 STUN server
			ps.print("[net]");
			ps.print("\nfirewall_policy=" + (netConfig.getConnectionType() - 1));
			// Only the GW_IP and STUN_SERVER types add an address line.
			if (netConfig.getConnectionType() == NetworkConfig.GW_IP) {
				ps.print("\nnat_address=" + netConfig.getAddress());
			} else if (netConfig.getConnectionType() == NetworkConfig.STUN_SERVER) {
				ps.print("\nstun_server=" + netConfig.getAddress());
			}
			ps.print("\n");
		}
		// Closing the PrintStream also closes fos; closing a FileOutputStream a second time has no
		// effect.
		ps.close();
		fos.close();
	}
	
	/**
	 * When active, it marks the stop as expected, sends "quit", reports code 2 and waits up to
	 * 5000 ms; if waitFor returns Integer.MIN_VALUE the process is destroyed. The call state is
	 * cleared in every case, even when the backend was not running.
	 */
	private void stopLinphone() throws Exception {
		if (active) {
			expextedStop = true;
			process.write("quit\n");
			stateChanged(WAIT_ENDED);
			if (((MonitoredProcess)process).waitFor(5000) == Integer.MIN_VALUE) {
				((MonitoredProcess)process).destroy();
			}
		}
		activeCalls.clear();
		expextedStop = false;
		connectingCall = null;
		endingCall = null;
		pausingCall = null;
		resumingCall = null;
		activeCall = null;
		newCall = null;
		establishCallListener = null;
		establishPeerId = null;
		active = false;
	}

	/**
	 * Like stopLinphone, but prints any exception instead of throwing it.
	 */
	void fullStop() {

		try {
			stopLinphone();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	/**
	 * Finds the stored account whose server is acc by identity and sends "proxy use N", with N its
	 * index in the running config; e.g. the second account written gives "proxy use 1". A null or
	 * unknown account sends "proxy unuse". The wait result is ignored. Callers must hold `sync`,
	 * because waitForIdleState waits on it.
	 */
	void activateAccount(VoipAccount acc) throws Exception {
		LinphoneAccount account = null;
		int id = 0;
		if (acc != null) {
			for (int i=0; i<accounts.length; i++) {
				if (accounts[i].server == acc) {
					account = accounts[i];
					id = backendProxyIndex(account);
					break;
				}
			}
		}
		
		if (account != null) {
			state = WAIT_PROXY_CHANGE;
			process.write("proxy use "+id+"\n");
			waitForIdleState(1000);
		} else {
			state = WAIT_NO_PROXY;
			process.write("proxy unuse\n");
			waitForIdleState(1000);
		}
	}
	
	/**
	 * The listener list is copied under `sync` and the calls are made from the copy through
	 * Activator.execute. Each listener's exceptions are swallowed, so one failing listener does
	 * not stop the others.
	 */
	void stateChanged(final int state) {
		Activator.execute(new Runnable() {
			public void run() {
				VoipStateListener[] ls = null;
				synchronized (sync) {
					ls = new VoipStateListener[stateListeners.size()];
					ls = (VoipStateListener[]) stateListeners.toArray(ls);
				}

				for (int i = 0; i < ls.length; i++) {
					VoipStateListener l = ls[i];
					try {
						l.backendState(state);
					} catch (Throwable t) {
					}
				}
			}
		});
	}
	
	/**
	 * AUTH and AUTH_FAILED go to every listener in Vector order; an exception in one of them ends
	 * the loop. For PASS, listeners are asked in turn until one returns a non-null password. That
	 * password is left in auth_pass and passSync is notified. If none returns one, auth_pass is
	 * set to null and passSync is still notified, so the waiting parser thread is released either
	 * way.
	 */
	void invokeStateListener(final int type, final VoipAccount account) {
		Runnable r = new Runnable() {
			public void run() {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:394 --> [Linphone][invokeStateListener] - invoke State Listener");

				for(int i = 0; i < stateListeners.size(); i++) {
					VoipStateListener sl = ((VoipStateListener) stateListeners.elementAt(i));
					switch(type) {
					 	case STATE_ACCOUNT_AUTH :
					 		sl.accountAuthenticated(account); 
					 		break;
					 	
					 	case STATE_ACCOUNT_AUTH_FAILED :
					 		sl.authenticationFailed(account);
					 		break;
					 		
					 	case STATE_ACCOUNT_PASS :
					 		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:407 --> [Linphone][invokeStateListener] - ivokde state listener for password");
					 		try {
					 			auth_pass = sl.passwordRequested(account);
					 		} catch (Throwable t) {
					 			auth_pass = null;
					 		}
					 		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:409 --> [Linphone][invokeStateListener] - ok");
					 		if (auth_pass != null) {
					 			// The parser thread took passSync before starting this runnable
					 			// and gives it up only inside passSync.wait, so this notify cannot
					 			// happen before that wait.
					 			synchronized (passSync) {
					 				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:412 --> [Linphone][invokeStateListener] - end");
					 				passSync.notify();
					 			}
					 			return;
					 		}
					 		break;
					 		
					} // switch
				}
				
				if (type == STATE_ACCOUNT_PASS) {
					auth_pass  = null;
					synchronized(passSync) {
						passSync.notify();
					}
				}
			}
		};
		Activator.execute(r);
	}
	
	/**
	 * The SIPService. Most methods take Linphone.sync and write to the process only while active,
	 * so calls made while the backend is down are dropped without an error.
	 */
	public class LinphoneService implements SIPService {

		public void setEchoLimiterState(boolean s) throws Exception {
			synchronized(Linphone.sync) {
				if (active) {
					process.write("el "+(s ? "on" : "off")+"\n");
				}
			}
		}
		public void setEchoCancelerState(boolean s) throws Exception {
			synchronized(Linphone.sync) {
				if (active) {
					process.write("ec "+(s ? "on" : "off")+"\n");
				}
			}
		}
		/**
		 * Only stored here; generateConfig writes it into the config at the next start.
		 */
		public void setNetworkConfig(NetworkConfig nc) {
			synchronized(Linphone.sync) {
				netConfig = nc;
			}
		}
		public void setVWindowVisible(boolean v) throws Exception {
			synchronized(Linphone.sync) {
				if (active) {
					process.write("vwindow "+(v ? "show" : "hide")+"\n");
				}
			}
		}
		
		/**
		 * Linphone.sync is reentrant, so _sendDTMF can take it again and wait on it.
		 */
		public void sendDTMF(String tones) throws Exception {
			synchronized(Linphone.sync) {
				_sendDTMF(tones);
			}
		}
		
		/**
		 * A uri with a line break throws. Line breaks in the text become spaces, so "hi\nthere" is
		 * sent as "chat <uri> hi there".
		 */
		public void sendMessage(String uri, String message) throws Exception {
			checkSingleLine(uri);
			if (message != null) {
				message = message.replace('\r', ' ').replace('\n', ' ');
			}
			synchronized(Linphone.sync) {
				if (active) {
					process.write("chat "+uri+" "+message+"\n");
				}
			}
		}
		
		/**
		 * Requires a running backend and no activeCall. It selects the proxy, then sends "call"
		 * and waits up to 5000 ms for the parser to create the call. A "Terminate or hold on the
		 * current call first." reply switches state to WAIT_ENDED and wakes this thread. The wait
		 * then returns false and the method throws.
		 */
		public VoipCall call(VoipAccount account, String uri, CallStateListener csl) throws Exception {
			checkSingleLine(uri);
			synchronized(Linphone.sync) {
				if (active) {
					if (activeCall != null) {
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1139 --> [LinphoneService][call] - active call is "+activeCall);
						throw new Exception("Cannot initiate new call when there is active one!");
					}
					activateAccount(account);
					state = WAIT_ESTABLISH;
					establishCallListener = csl;
					establishPeerId = uri;
					process.write("call "+uri+"\n");
					if (waitForIdleState(5000)) {
						newCall = null;
						return activeCall;
					}
					establishCallListener = null;
					throw new Exception("Unable to establish call to "+uri);
				}
				throw new Exception("Backend is not running");
			}
		}
		public VoipCall[] getCalls() {
			
			return null;
		}
		/**
		 * The id is kept for the --wid argument of later starts and is also sent at once when
		 * running.
		 */
		public void setEmbedWindowId(long id) throws Exception {
			synchronized (Linphone.sync) {
				windowId = id;
				windowIdKnown = true;
				if (active) {
					process.write("vwindow id 0x"+Long.toHexString(id)+"\n");
				}
			}
		}
		
		public boolean isActive() {
			return active;
		}
		
		/**
		 * Acts only when the requested state differs from `active`, which becomes true only after
		 * the backend prints "Ready".
		 */
		public void setActivate(boolean a) throws Exception {
			if (active != a) {
				if (a) {
					startLinphone();
				} else {
					stopLinphone();
				}
			}
		}
		
		/**
		 * Returns the SIPAccount objects in array order, in a new array on each call.
		 */
		public VoipAccount[] getAccounts() {
			
			synchronized (Linphone.sync) {
				VoipAccount[] ac = new VoipAccount[accounts.length];
				for (int i=0; i<accounts.length; i++) {
					ac[i] = accounts[i].server;
				}
				return ac;
			}
		}
		
		/**
		 * Accepts only SIPAccount and rejects one equal to an existing entry. The new entry's id
		 * is its index. A storage failure is only logged. The running backend keeps its old proxy
		 * list until the config is rewritten at the next start.
		 */
		public void addAccount(VoipAccount a) throws Exception {
			if (a instanceof SIPAccount) {
				synchronized (Linphone.sync) {
					for (int i=0; i<accounts.length; i++) {
						if (accounts[i].server.equals(a)) {
							throw new Exception("Account already exists!");
						}
					}
					LinphoneAccount[] tmp = new LinphoneAccount[accounts.length+1];
					System.arraycopy(accounts, 0, tmp, 0, accounts.length);
					LinphoneAccount nac = new LinphoneAccount();
					tmp[tmp.length-1] = nac;
					nac.server = (SIPAccount) a;
					nac.id = tmp.length-1;
					accounts = tmp;
					try {
						writeAccounts();
					} catch (Exception e) {
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1216 --> [LinphoneService][addAccount] - Exeption while storring accounts info in db", e);
					}
				}
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1219 --> [LinphoneService][addAccount] - Accounts updated restart is needed!");
			} else {
				throw new Exception("Unsupported account type!");
			}
		}
		
		/**
		 * Removes the first entry whose server is v by identity; an unknown account changes
		 * nothing. The ids of the remaining entries stay as they were, and a storage failure is
		 * thrown after the removal is already in memory.
		 */
		public void removeAccount(VoipAccount v) throws Exception {
			synchronized (Linphone.sync) {
				for (int i=0; i<accounts.length; i++) {
					if (accounts[i].server == v) {
						LinphoneAccount[] tmp = new LinphoneAccount[accounts.length-1];
						System.arraycopy(accounts, 0, tmp, 0, i);
						System.arraycopy(accounts, i+1, tmp, i, accounts.length-i-1);
						accounts = tmp;
						writeAccounts();
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1235 --> [LinphoneService][removeAccount] - Accounts updated restart is needed!");
						return;
					}
				}							
			}
		}
		
		/**
		 * The array is kept sorted by ascending priority, and empty slots hold nullCLH, whose
		 * priority of Integer.MAX_VALUE keeps them at the end. A listener is matched by identity.
		 * When the array fills, it doubles (10 to 20) and the new slots are filled with
		 * nullCLH.
		 */
		public void addCallListener(CallListener l, int priority) {
			synchronized(Linphone.sync) {
				CallListenerHolder lch = new CallListenerHolder(l, priority);
				int index = indexOfCallListener(lch);
				// An existing listener only gets its priority updated; the sort below then moves
				// it to its new place.
				if (index > -1) {
					callListeners[index].priority = priority; 
				} else {
					callListeners[callListenersFree] = lch;
					callListenersFree++;
					if (callListenersFree == callListeners.length) {
						CallListenerHolder[] tmp = new CallListenerHolder[callListenersFree * 2];
						System.arraycopy(callListeners, 0, tmp, 0, callListeners.length);
						callListeners = tmp;
						for (int i = callListenersFree; i < callListeners.length; i++) {
							callListeners[i] = nullCLH;
						}

					}
				}
				Arrays.sort(callListeners);
			}
		}
		
		/**
		 * Null is ignored. Duplicates are not checked, so a listener added twice gets each event
		 * twice.
		 */
		public void addStateListener(VoipStateListener l) {
			if (l != null) {
				synchronized (Linphone.sync) {
					stateListeners.addElement(l);
				}
			}
		}
		
		/**
		 * The priority argument does not affect the lookup, because equals compares listeners
		 * only. The slot becomes a sentinel and sorting moves it to the end: [A(1), B(3), C(5)]
		 * without B becomes [A, sentinel, C] and then [A, C, sentinel].
		 */
		public void removeCallListener(CallListener l, int priority) {
			CallListenerHolder lch = new CallListenerHolder(l, priority);

			synchronized(Linphone.sync) {
				int index = indexOfCallListener(lch);
				if (index > -1) {
					callListeners[index] = nullCLH;
					callListenersFree--;
					Arrays.sort(callListeners);
				}
			}

		}
		
		public void removeStateListener(VoipStateListener l) {
			if (l != null) {
				synchronized (Linphone.sync) {
					stateListeners.removeElement(l);
				}
			}
		}
		
		/**
		 * Accepts only ports above 0 and below 0xffff; anything else throws. A changed port is
		 * stored in `db` and sent to the backend only while active. Otherwise only the field
		 * changes, and it reaches the backend when "Ready" is parsed.
		 */
		public void setSIPPort(int port) throws Exception {
			if (port > 0 && port < 0xffff) {
				synchronized (sync) {
					if (port != currentPort) {
						currentPort = port;
						if (active) {
							writePort();
							process.write("ports sip "+port+"\n");
						}
					}
				}
			} else {
				throw new Exception("The port must be in rage 1 - 65535");
			}
		}
		
		/**
		 * A currentPort of -1 is turned into 5060 before it is returned.
		 */
		public int getSIPPort() throws Exception {
			if (currentPort == -1) {
				currentPort = 5060;
				setSIPPort(5060);
			}
			return currentPort;
		}
	}
	
	/**
	 * Creates the service on first use. removeAccount(int) goes through osgiService, so this must
	 * have been called before it.
	 */
	public SIPService getService() {
		if (osgiService == null) {
			osgiService = new LinphoneService();
		}
		return osgiService;
	}

	/**
	 * The caller must hold `sync`. wait releases it, which lets onOutLine, itself locked on
	 * `sync`, parse the reply. There is a single wait rather than a loop, so any notify ends it
	 * and the outcome is read from `state`. `state` is reset to IDLE in every case, so a late
	 * reply finds no command waiting. A timeout of 0 makes Object.wait wait without limit.
	 */
	boolean waitForIdleState(long timeout) {
		try {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:442 --> [Linphone][waitForIdleState] - waiting for idle state for "+timeout);
			sync.wait(timeout);
		} catch (InterruptedException ite) {
		}
		boolean result = state == IDLE;
		if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:449 --> [Linphone][waitForIdleState] - state after wait "+state);
		state = IDLE;
		return result;
	}

	/**
	 * An unknown id does nothing. The parser ends this wait only when the call already has a
	 * listener. Otherwise the 1000 ms timeout passes, the call is terminated and an exception is
	 * thrown.
	 */
	void answer(String id) throws Exception {
		synchronized (sync) {
			connectingCall = (LinphoneCall) activeCalls.get(id);
			if (connectingCall != null) {
				state = WAIT_CONNECT;
				process.write("answer " + id + "\n");
				if (!waitForIdleState(1000)) {
					process.write("terminate " + id + "\n");
					state = IDLE;
					connectingCall = null;
					throw new Exception("Timeout while connecting the call with id " + id);
				}
			}
		}
	}
		
	/**
	 * Waits for tone.length()+1 output lines, with 2200 ms allowed per tone. For "123" that is 4
	 * lines and 6600 ms. An empty string gives a timeout of 0, which waits with no limit, and a
	 * null tone throws NullPointerException.
	 */
	public void sendDTMF(LinphoneCall call, String tone) throws Exception {
		checkSingleLine(tone);
		synchronized (sync) {
			if (!active) {
				throw new Exception("Backend is not started!");
			}
			state = WAIT_FOR_NEWLINE;
			waitForNewLineCount = tone.length()+1;
			process.sendPrompt(false);
			process.write(tone+"\n");
			if (!waitForIdleState(2200 * tone.length())) {
				throw new Exception("Operation timeout");
			}
		}
	}

	
	/**
	 * Acts only on the active call of a running backend; any other call is ignored, and write
	 * errors are only logged.
	 */
	public void mute(LinphoneCall call, boolean mute) {
		synchronized (sync) {
			if (active && activeCall == call ) {
				try {
					process.write(mute ? "mute\n" : "unmute\n");
				} catch (Exception e) {
					if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:500 --> [Linphone][mute] - unexpected exception ", e);
				}
			}
		}
	}

	public void toggleVideo(LinphoneCall call, boolean vis) {
		synchronized (sync) {
			if (active && activeCall == call ) {
				try {
					process.write(vis ? "camera on \n" : "camera off\n");
				} catch (Exception e) {
					if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:515 --> [Linphone][toggleVideo] - unexpected exception ", e);
				}
			}
		}
	}
	
	/**
	 * Same steps as sendDTMF without the call argument; LinphoneService.sendDTMF uses it.
	 */
	public void _sendDTMF(String tone) throws Exception {
		checkSingleLine(tone);
		synchronized (sync) {
			if (!active) {
				throw new Exception("Backend is not started!");
			}
			state = WAIT_FOR_NEWLINE;
			waitForNewLineCount = tone.length()+1;
			process.sendPrompt(false);
			process.write(tone+"\n");
			if (!waitForIdleState(2200 * tone.length())) {
				throw new Exception("Operation timeout");
			}
		}
	}
	
	/**
	 * id is a position in `accounts`; out of range returns false. Removal goes through the
	 * service, so getService must have run.
	 */
	public boolean removeAccount(int id) throws Exception {
		synchronized (sync) {
			boolean result = id >= 0 && id < accounts.length; 
			if (result) {
				osgiService.removeAccount(accounts[id].server);
			}
			return result;
		}
	}
	
	public void activeToggleHold(boolean hold, PrintStream p) throws Exception {
		synchronized(sync) {
			if (activeCall != null) {
				toggleHold(activeCall.callId, hold);
			} else {
				p.println("No active call to hold!\r\n");
			}
		}
	}
	
	/**
	 * An unknown id returns false. Only the active call can be held: "pause" is sent, and if no
	 * pause line comes within 3000 ms, "resume" is sent back. Resuming is allowed only when no
	 * call is active. Any other combination throws.
	 */
	public boolean toggleHold(String id, boolean hold) throws Exception {
		boolean result = false;
		synchronized(sync) {
			LinphoneCall call = (LinphoneCall) activeCalls.get(id);
			if (call != null) {
				if (hold && call == activeCall) {
					pausingCall = call;
					state = WAIT_PAUSE;
					process.write("pause\n");
					result = waitForIdleState(3000);
					if (!result) {
						process.write("resume "+id+"\n");
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:573 --> [Linphone][toggleHold] - Unable to hold call "+id);
					} else {
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:576 --> [Linphone][toggleHold] - Call "+id+" is now on hold");
					}
				} else if (!hold && activeCall == null) {
					resumingCall = call;
					state = WAIT_RESUME;
					process.write("resume "+id+"\n");
					result = waitForIdleState(3000);
					if (result) {
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:585 --> [Linphone][toggleHold] - Call "+id+" resumed.");
					} else {
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:588 --> [Linphone][toggleHold] - Unable to resume call "+id);
					}
					result = false;
				} else {
					throw new Exception("It is not possible to "+(hold ? "hold ":"resume ")+"the call at this time!");
				}
			}
		}
		return result;
	}
	
	/**
	 * The file name must be a single line; the command is sent without waiting for a reply.
	 */
	void makeSnapShot(LinphoneCall call, String fname) throws Exception {
		checkSingleLine(fname);
		synchronized(sync) {
			process.write("snapshot "+fname+"\n");	
		}
	}
	
	/**
	 * The call leaves activeCalls before the command is sent, so the WAIT_ENDED branch of the
	 * parser reports the end through endingCall. On a 5000 ms timeout the call state is cleared
	 * here and the failure is logged instead of thrown.
	 */
	void terminate(String id) throws Exception {
		synchronized (sync) {
			LinphoneCall call = (LinphoneCall) activeCalls.remove(id);
			if (call != null) {
				endingCall = call;
				state = WAIT_ENDED;
				process.write("terminate " + id + "\n");
				if (!waitForIdleState(5000)) {
					state = IDLE;
					if (endingCall == activeCall) {
						activeCall = null;
					}
					endingCall = null;
					Exception e = new Exception("Timeout while terminating the call with id " + id);
					e.fillInStackTrace();
					Logger.error("Cannot terminate call.", e);
				}
			}
		}
	}
	
	/**
	 * Offers the call to listeners in ascending priority. The first one that returns true takes
	 * it, and the call's listener then gets 2, the same code the parser uses for "ringing.". If no
	 * listener takes it, or one throws first, the call is terminated.
	 */
	void receivingCall(LinphoneCall call) {
		boolean consumed = false;
		try {
			if (callListenersFree > 0) {
				for (int i=0; i<callListenersFree; i++) {
					CallListenerHolder cl = callListeners[i];
					if (cl.listener.incomingCall(call)) {
						consumed = true;
						call.listener.stateChanged(2);
						break;
					}
				}
			}
		} catch(Throwable t) {
			t.printStackTrace();
		}
		if (!consumed) {
			try {
				call.terminate();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Removes the call and reports -1 to its listener; unknown ids and calls without a listener
	 * change nothing more.
	 */
	void callEnded(String id) {
		LinphoneCall call = (LinphoneCall) activeCalls.remove(id);
		if(call != null && call.listener != null) {
			call.listener.stateChanged(-1);
		}
	}
	
	/**
	 * Parses backend output. The strings below are the line texts it matches.
	 */
	public class ProcMon implements LinphoneProcess.LinphoneProcessCallback {

		final String incommingCallString = "Receiving new incoming call from";
		final String assignedId = " assigned id ";
		final String callString = "Call";
		final String endedString = "ended.";
		final String withString = "with";
		final String toString = "to";
		final String terminatingString = "Terminating...";
		final String readyString = "Ready";
		final String connectedString = "Connected.";
		final String callEndedString = "Call ended";
		final String pausedString = "is now paused.";
		final String resumingCallString = "Resuming call";
		final String establishingString = "Establishing call";
		final String messageString = "Message received from";
		final String toneString = "Receiving tone";
		final String cannotCallString = "Terminate or hold on the current call first.";
		final String cannotEndString = "Sorry, no call with id";
		final String noActiveCallsString = "No active calls";
		
		/**
		 * Polls for up to 5000 ms for a listener on the call before reporting; a call whose
		 * listener never appears gets no report.
		 */
		void executeCallListenerWait(final LinphoneCall call, final int state) {
			if (call != null) {
				Activator.execute(new Runnable() {
					public void run() {
						waitForCallListener(call, 5000);
						if (call.listener != null) {
							call.listener.stateChanged(state);
						}
					}
				});
			}
		}

		/**
		 * The listener is checked when this is called, so a listener set later misses the event.
		 */
		void executeCallListener(final LinphoneCall call, final int state) {
			if (call != null && call.listener != null) {
				Activator.execute(new Runnable() {
					public void run() {
						call.listener.stateChanged(state);
					}
				});
			}
		}
		
		void executeDTMFreceived(final LinphoneCall call, final char tone) {
			if (call != null && call.listener != null) {
				Activator.execute(new Runnable() {
					public void run() {
						call.listener.DTMFReceived(tone);
					}
				});
			}
		}
		
		
		
		/**
		 * Each line goes first through the switch for the pending command, then, on its own,
		 * through the event checks below, so one line can act in both. The whole body holds
		 * `sync`, so it runs only while no command thread holds it, that is, while one is inside
		 * waitForIdleState. Every Throwable is logged and swallowed, and `consumed` only feeds the
		 * log.
		 */
		public void onOutLine(String s, LinphoneProcess terminalMonitoredProcess) {
			boolean consumed = false;
			try {
				synchronized (sync) {
					switch (state) {

						// Accepts a call-ended reply, an unknown-id reply or a no-calls reply. It
						// acts only when terminate set endingCall, and then reports -1 to that
						// call.
						case WAIT_ENDED : // wait call to end !
							if (!s.startsWith(callEndedString) && !s.startsWith(cannotEndString) && !s.startsWith(noActiveCallsString)) {
								break;
							}
							if (endingCall == null) {
								break;
							}
							
							executeCallListener(endingCall, -1);
	
							if (endingCall == activeCall) {
								activeCall = null;
							}
							endingCall = null;
							state = IDLE;
							consumed = true;
							sync.notify();
							break;

						case WAIT_ESTABLISH:
							if (s.startsWith(establishingString)) {
								// The text after the last space is the new call's id; a line
								// ending in " 7" gives "7".
								int sp = s.lastIndexOf(' ');
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:736 --> [ProcMon][onOutLine] - Processing WAIT_ESTABLISH");
								if (sp > -1) {
									String callId = s.substring(sp, s.length()).trim();
									if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:739 --> [ProcMon][onOutLine] - established new call with id "+callId);
									LinphoneCall call = new LinphoneCall(Linphone.this, establishPeerId, callId);
									activeCalls.put(callId, call);
									activeCall = call;
									call.setCallStateListener(establishCallListener);
									establishCallListener = null;
									establishPeerId = null;
									newCall = call;
									state = IDLE;
									sync.notify();

								} else {
									if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:752 --> [ProcMon][onOutLine] - cannot determine the new call id");
								}
								consumed = true;
							} else if (s.equals(cannotCallString)) {
								state = WAIT_ENDED;
								sync.notify();
								consumed = true;
							}
							break;

						case WAIT_PAUSE: // wait call to be paused !
							// For "Call 2 with … is now paused." the id is the text between "Call"
							// and " with", here "2". It must equal the active call's id, which
							// toggleHold ensures is set.
							if (s.startsWith(callString) && s.endsWith(pausedString)) {
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:771 --> [ProcMon][onOutLine] - Processing WAIT_PAUSE ");
								int less = s.indexOf(" " + withString);
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:773 --> [ProcMon][onOutLine] - less = "+less);

								if (less > 0) {
									String callId = s.substring(callString.length(), less).trim();
									if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:776 --> [ProcMon][onOutLine] - Call id "+callId);
									if (callId.equals(activeCall.callId)) {
										if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:778 --> [ProcMon][onOutLine] - Call id is the same as the active call");
										activeCall = null;
										state = IDLE;
										pausingCall = null;
										consumed = true;
										sync.notify();
									}
								}
							}
							break;

						case WAIT_RESUME: // wait call to be resumed
							// With no call to resume, the next line of any kind ends the wait.
							if (resumingCall == null) {
								state = IDLE;
								sync.notify();
							} else if (s.startsWith(resumingCallString)) {
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:791 --> [ProcMon][onOutLine] - Processing WAIT_PAUSE ");
								int less = s.indexOf(" " + withString);
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:793 --> [ProcMon][onOutLine] - less = "+less);
								if (less > 0) {
									// For "Resuming call 2 with …" the id is "2"; a match makes
									// that call the active one.
									String callId = s.substring(resumingCallString.length(), less).trim();
									if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:796 --> [ProcMon][onOutLine] - Call id "+callId);
									
									if (callId.equals(resumingCall.callId)) {
										if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:798 --> [ProcMon][onOutLine] - Call id is the same as the active call");
										activeCall = resumingCall;
										state = IDLE;
										resumingCall = null;
										consumed = true;
									}
								}
							}
							break;

						case WAIT_CONNECT: // wait connect to finish

							// Needs a listener on the connecting call; without one this line is
							// not taken and answer() times out.
							if (s.startsWith(connectedString) && connectingCall != null && connectingCall.listener != null) {
								executeCallListener(connectingCall, 0);
								activeCall = connectingCall;
								connectingCall = null;
								state = IDLE;
								consumed = true;
								sync.notify();
							}
							break;
							
						case WAIT_NO_PROXY :
							if (s.startsWith("Use no proxy.")) {
								consumed = true;
								state = IDLE;
								sync.notify();
							}
							break;
							
						case WAIT_PROXY_CHANGE:
							// "No such proxy" also ends the wait as IDLE; activateAccount ignores
							// the result in both cases.
							if (s.startsWith("Default proxy set to") || s.startsWith("No such proxy")) {
								consumed = true;
								state = IDLE;
								sync.notify();
							}
							break;
						case WAIT_FOR_NEWLINE :
							// Counts every output line while tones are sent; the wait for "12"
							// ends on the third line.
							waitForNewLineCount--;
							
							if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:827 --> [ProcMon][onOutLine] - wait for new line "+waitForNewLineCount+" lines remain");
							
							if (waitForNewLineCount <= 0) {
								waitForNewLineCount = 0;
								process.sendPrompt(false);
								
								state = IDLE;
								consumed = true;
								sync.notify();
							}
							break;
					}

					// Matches text like "Receiving new incoming call from X, assigned id 5". The
					// caller is the text between the prefix and the comma, here "X". The id is
					// what follows the comma and " assigned id", trimmed, here "5".
					if (s.indexOf(incommingCallString) > -1) {
						// incoming call
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:839 --> [ProcMon][onOutLine] - processing START call!");
						int comma = s.indexOf(',');
						String callerId = s.substring(incommingCallString.length(), comma).trim();
						String tmp = s.substring(comma);
						String callId = tmp.substring(assignedId.length()).trim();
						final LinphoneCall call = new LinphoneCall(Linphone.this, callerId, callId);
						activeCalls.put(call.callId, call);
						
						// The call is offered to call listeners through Activator.execute, outside
						// this parse.
						Activator.execute(new Runnable() {
				            public void run() {
				            	receivingCall(call);
				            }
				        });
						
						consumed = true;
						Thread.sleep(100);
					} else if (s.startsWith(callString) && !s.startsWith("Call answered")) {
						// An ended call leaves the map and, if active, activeCall. Its report
						// waits for a listener to be set.
						if (s.endsWith(endedString)) {
							String callId = s.substring(callString.length(), s.indexOf(withString)).trim();
							LinphoneCall call = (LinphoneCall) activeCalls.remove(callId);
							if (activeCall == call) {
								activeCall = null;
							}
							if (call != null) {				
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:861 --> [ProcMon][onOutLine] - processing END call for "+callId);
								executeCallListenerWait(call, -1);
							}
							consumed = true;
						} else if (s.endsWith("ringing.")) {
							String callId = s.substring(callString.length(), s.indexOf(toString)).trim();
							LinphoneCall call = (LinphoneCall) activeCalls.get(callId);
							if (call != null) {				
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:871 --> [ProcMon][onOutLine] - processing RINGING for call "+callId);
								executeCallListener(call, 2);
							}
							consumed = true;
						} else if (s.endsWith("connected.")) {
							String callId = s.substring(callString.length(), s.indexOf(withString)).trim();
							LinphoneCall call = (LinphoneCall) activeCalls.get(callId);
							if (call != null) {				
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:880 --> [ProcMon][onOutLine] - processing connected for call "+callId);
								executeCallListener(call, 0);
							}
							consumed = true;
						} else if (s.endsWith("error.")) {
							String callId = s.substring(callString.length(), s.indexOf(withString)).trim();
							LinphoneCall call = (LinphoneCall) activeCalls.remove(callId);
							if (call != null) {				
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:889 --> [ProcMon][onOutLine] - active call is "+activeCall+" this call is "+call);
								if (call == activeCall) {
									activeCall = null;
								}
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:891 --> [ProcMon][onOutLine] - processing RINGING for call "+callId);
								executeCallListener(call, -1);
							}
							consumed = true;
						}
					} else if (s.equals(terminatingString)) {
						consumed = true;
						stateChanged(WAIT_ENDED);
					} else if (s.equals(readyString)) {
						process.write("\r\n\r\n");
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:908 --> [ProcMon][onOutLine] - Linphone backend is ready.");
						
						process.write("ports sip "+currentPort+"\n"+"camera off\n");
						active = true;
						stateChanged(WAIT_ESTABLISH);
						consumed = true;
					} else if (s.startsWith(messageString)) {
						consumed = true;
						// For "Message received from <X>: hi" the sender is " <X>", leading space
						// and closing '>' kept, and the text is "hi". A line without ">:" throws
						// and is logged by the outer catch.
						int msgBegin = s.indexOf(">:");
						final String from = s.substring(messageString.length(),msgBegin+1);
						final String msg = s.substring(msgBegin+2).trim();
						messageReceived(from, msg);						
					} else if (s.startsWith(toneString)) {
						consumed = true;
						// For "Receiving tone 5 from X" the tone is "5", and only its first
						// character is passed on. Without an active call, the call is found by a
						// caller id equal to the text after "from"; with no match no listener is
						// called.
						int msgEnd = s.indexOf("from");
						String tone = s.substring(toneString.length(),msgEnd).trim();
						final LinphoneCall theCall;
						LinphoneCall aCall = activeCall;
						if (aCall == null) {
							String from = s.substring(msgEnd+4).trim();
							Iterator i = activeCalls.values().iterator();
							LinphoneCall tmp = null;
							while (i.hasNext()) {
								LinphoneCall next = (LinphoneCall) i.next();
								if (next.callerId.equals(from)) {
									tmp = next;
									break;
								}
							}
							aCall = tmp;
						}
						theCall = aCall;
						
						executeDTMFreceived(theCall, tone.charAt(0));
					} else if (s.startsWith("Registration on") && s.endsWith("successful.")) {
						// The proxy is the text between the prefix and "successful."; every stored
						// account with that server address is reported.
						String proxy = s.substring("Registration on".length(), s.indexOf("successful.")).trim();
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:942 --> [ProcMon][onOutLine] - Login on "+proxy+" successfull");
						for (int i=0; i<accounts.length; i++) {
							LinphoneAccount a = accounts[i];
							if (a.server.getSipServerAddress().equals(proxy)) {
								invokeStateListener(STATE_ACCOUNT_AUTH, a.server);
							}
						}
						consumed = true;
					} else if (s.startsWith("Registration") && s.indexOf("failed:") != -1) {
						// The proxy is taken as the text between "Registration on" and "failed:".
						String proxy = s.substring("Registration on".length(), s.indexOf("failed:")).trim();
						for (int i=0; i<accounts.length; i++) {
							LinphoneAccount a = accounts[i];
							if (a.server.getSipServerAddress().equals(proxy)) {
								if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:956 --> [ProcMon][onOutLine] - Authenitication failed for account "+a);
								invokeStateListener(STATE_ACCOUNT_AUTH_FAILED, a.server);
							}
						}
						consumed = true;
					} else if (s.startsWith("Password for")) {
						consumed = true;
						// For 'Password for u on "x"' the user is "u" and the proxy becomes
						// "sip:x"; every stored account with that address is asked in turn.
						String user = s.substring("Password for".length(), s.indexOf(" on ")).trim();
						String proxy = "sip:"+s.substring(s.indexOf('"')+1, s.lastIndexOf('"')).trim();
						if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:966 --> [ProcMon][onOutLine] - Password requested for user "+user+" on "+proxy);
						LinphoneAccount account = null;
						for (int i=0; i<accounts.length; i++) {
							LinphoneAccount candidate = accounts[i];
							if (candidate.server.getSipServerAddress().equals(proxy)) {
								account = candidate;
								// passSync is taken before the request is dispatched, so the
								// listener's notify cannot come before the wait. Only passSync is
								// released by the wait, and `sync` stays held. Every other
								// sync-guarded call therefore blocks until the listeners answer.
								synchronized (passSync) {
									auth_pass = null;
									invokeStateListener(STATE_ACCOUNT_PASS, account.server);
									passSync.wait();
									if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:975 --> [ProcMon][onOutLine] - returned "+(auth_pass != null ? "non null for password" : "null for password"));
									if (auth_pass != null) {
										process.write(auth_pass+"\n");
										// A password from a listener is saved on the account and
										// in `db`, so later configs contain it.
										account.server.setPassword(auth_pass);
										writeAccounts();
									} else {
										process.write("1234567890\n");
									}
									if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:992 --> [ProcMon][onOutLine] - password sent to the backend");
								}
							}
						}
						if (account == null) {
							if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:998 --> [ProcMon][onOutLine] - Password requested for unknown account!!!!!!!!");
							process.write("dsfsdfsd\n");
						}
					}
				}
			} catch (Throwable t) {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1007 --> [ProcMon][onOutLine] - error while processing linphone output ", t);
				t.printStackTrace();
			}
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1010 --> [ProcMon][onOutLine] - "+(consumed ? "CONSUMED" : "IGNORED")+" lp> "+s.trim());
		}
		
		
		/**
		 * Checks every 50 ms up to maxTime/50 times, i.e. 100 checks for 5000 ms; an interrupt
		 * ends it early.
		 */
		private void waitForCallListener(LinphoneCall call, int maxTime) {
			try {
				for (int i = 0; i < maxTime / 50; i++) {
					if (call.listener != null) {
						return;
					}
					Thread.sleep(50);
				}
			} catch (InterruptedException ie) {
			}
		}
		
		/**
		 * Each listener's exception is caught and logged, so the others still get the message.
		 */
		private void messageReceived(final String from, final String msg) {
			Activator.execute(new Runnable() {
				public void run() {
					for (int i=0; i<stateListeners.size(); i++) {
						VoipStateListener l = (VoipStateListener) stateListeners.elementAt(i);
						try {
							l.messageReceived(from, msg);
						} catch (Throwable t) {
							if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1024 --> [ProcMon][messageReceived] - Error while invoking listener", t);
						}
					}
				}
			});
		}
		
		/**
		 * Error output is only written to the debug log.
		 */
		public void onErrLine(String s, LinphoneProcess terminalMonitoredProcess) {
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1034 --> [ProcMon][onErrLine] - lp>"+s);
		}

		/**
		 * Reports 4 when the stop was requested by stopLinphone and 255 otherwise. It then clears
		 * all call state and drops the process, so the next setActivate(true) starts a new one.
		 */
		public void onClose(MonitoredProcess monitoredProcess) {
			if (expextedStop) {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1039 --> [ProcMon][onClose] - linphone clean exit!");
				stateChanged(WAIT_ENDED+2);
			} else {
				if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1043 --> [ProcMon][onClose] - linphone crash!");
				stateChanged(255);
			}
			expextedStop = false;
			activeCalls.clear();
			expextedStop = false;
			connectingCall = null;
			endingCall = null;
			pausingCall = null;
			resumingCall = null;
			activeCall = null;
			newCall = null;
			establishCallListener = null;
			establishPeerId = null;
			active = false;
			process = null;			
		}

		/**
		 * Reports 255 and leaves the call state as it is.
		 */
		public void onCloseHang(MonitoredProcess monitoredProcess) {
			stateChanged(255);
			if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug( "Linphone.java:1064 --> [ProcMon][onCloseHang] - linphone process temination timeout!");
		}

		
	}

	/**
	 * Sends a bare "vwindow" line; any exception, including one from a missing process, is
	 * ignored.
	 */
	public void crash() {
		synchronized (sync) {
			try {
				process.write("vwindow\n");
			} catch (Exception e) {
			}
		}
	}


	/**
	 * Prints the id, server, user and router of each account, in array order.
	 */
	public void printAccounts(PrintStream p) {
		synchronized ( sync ) {
			for (int i=0; i<accounts.length; i++) {
				LinphoneAccount a = accounts[i];
				p.println(
						"Account: "+a.id+"\r\n"+
						"\tserver: "+a.server.getSipServerAddress()+"\r\n"+
						"\tuser: "+a.server.getUserName()+"\r\n"+
						"\trouter: "+a.server.getRouter()+"\r\n"
				);
			}
		}
	}
}
