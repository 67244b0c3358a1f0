/*
 * Controls a radio or TV streaming module by driving a TrackPlayer for playback, volume and mute,
 * and mirroring that state onto the full-screen GUI object whenever one is attached. Datapoint
 * requests go through a TaskRunner into handleRequestSynch. Configuration supplies the enabled
 * outputs, default volume, reconnect interval and up to ten station name/URL pairs. Station index,
 * mute and output choice are kept in a custom database chosen by isTV. A failed playback started
 * with reconnect arms a timer that replays the last URL, and background playback can be stopped as
 * resumable (radio only) and restarted on a pool thread. setBundleContext has to run before
 * requests, shell lookups or background stops, because it creates taskRunner and stores bc.
 */
package com.zennotec.cp.app.radiotv;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.media.util.Util;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Date;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

// This is the control logic on the Radio/TV application module
public class RadioTVWrapper extends ApplicationWrapper implements
		TimerListener {
	/**
	 * Configuration text key passed to getLocalizedConfigProperty when a station name is
	 * localized.
	 */
	public static final String PROPERTY_DEFAULT_KEY_TEXT = "Default";
	public static final String UNVAILABLE_STREAM = "RADIOTV.Message.UNVAILABLE_STREAM";
	public static final String UNVAILABLE_SERVER = "RADIOTV.Message.UNVAILABLE_SERVER";
	public static final String CONNECTION_CLOSED = "RADIOTV.Message.CONNECTION_CLOSED";

	/**
	 * Values read from OUT_DEV, which configurationInitted clamps to the range 1 to 3.
	 */
	public static final int OUTPUT_ENABLED_SPEAKER = 1;
	public static final int OUTPUT_ENABLED_LINEOUT = 2;
	public static final int OUTPUT_ENABLED_BOTH = 3;
    
	public static final int OUTPUT_SELECTED_SPEAKER = 1;
	public static final int OUTPUT_SELECTED_LINEOUT = 2;
	public static final int OUTPUT_SELECTED_NONE = 3;
    
	private static final String DB_NAME_RADIO = "bje_radio";
	private static final String DB_NAME_TV = "bje_tv";
	private static final String DB_PROP_STATION_INDEX = "StationIndex";
	private static final String DB_PROP_MUTED = "Muted";
	private static final String DB_PROP_OUTPUT = "Output";
	private Activator activator;

	private WebRadioTVFullScreen application;
	private TrackPlayer player;
    
	/**
	 * Loaded from OUT_DEV and forwarded to the GUI. It also sets the default output in
	 * loadPreviousSettings.
	 */
	private byte enabledOutDevices;
	/**
	 * True means line-out is selected. switchSoundOutput updates it, and saveCurrentSettings
	 * stores it as 1 or 0.
	 */
	private boolean externalChannel = false;
    
	private byte defaultVolume;
	private int reconnectInterval;
	/**
	 * Flat list of alternating entries, name then URL, so station n sits at indexes 2n and 2n+1.
	 */
	private Vector stations;
	/**
	 * -1 means no station is selected. loadPreviousSettings also resets it to -1 when the saved
	 * index points past the configured stations.
	 */
	private int currentStationIndex = -1;
	private int currentVolume;
	private boolean isMuted;
	private BundleContext bc;
	private boolean isTV;
	private boolean dbDeleted;
	private TaskRunner taskRunner;
	private RadioTVSettingsProvider settingsProvider;
	boolean metaInfoAllowed;
	/**
	 * Raised while setVolume saves DEFAULT_VOL, so a configurationInitted call during that save
	 * returns early.
	 */
	private boolean toStopInit;
	private boolean playingAllowed;
	private boolean pinOnTopActivate;
	/**
	 * Static, so every instance (radio and TV alike) serializes play and stop on the same lock.
	 */
	private static final Object synchObject = new Object();

	/**
	 * Set only by stopBackgroundPlaying, for radio when asked. It allows resumeBackgroundPlaying
	 * to restart currentUrl.
	 */
	private boolean isBackgroundResumable;

	private String currentUrl;



	public RadioTVWrapper(String applicationType, int appID, ApplicationFactory activator, boolean isTV) {
		super(applicationType, appID, activator);
		this.isTV = isTV;
		this.activator = (Activator)activator;
		toStopInit = false;
		// The player is created with this wrapper, and the sound handler is registered at once,
		// before any bundle context exists.
		player = new TrackPlayer(this);
		registerSoundHandler();
	}

	public void handleRequest(int dpID, Object data) {
		// Queues the request; taskRunner stays null until setBundleContext has run.
		taskRunner.handleRequest(dpID, data);
	}


	/**
	 * Datapoint 0 sets the default volume and 11 stops playback. Any other id picks station dpID -
	 * 1, so dpID 3 starts station index 2. Errors are logged, not thrown.
	 */
	public synchronized void handleRequestSynch(DPTask task) {
		if (root == null) {
			return;
		}
		int dpID = task.dpId;
		try {
			if (dpID == 0) {
				// This is the command which modifies the default volume
				Number volume = (Number) task.data;
				// A null payload keeps the previous default volume and reapplies it.
				defaultVolume = volume != null ? volume.byteValue() : defaultVolume;
				setVolume(defaultVolume);				
				if (application != null) {
					application.setDefaultVolume(defaultVolume);
				}
			} else if (dpID == 11) {
				stop();
			} else {
				isBackgroundResumable = false;
				if (application == null) {
					KShell shell = getShell();
					if (shell == null) {
						Logger.error("Shell not available to show the application!");
						return;											
					}
					Logger.debug("showing " + getType() + " GUI");
					// The second null check below starts the station only if showing the screen
					// has populated application.
					shell.showScreen(getType(), -1);
				} 
				
				//chosen station
				if (application != null) {
					application.startStation(dpID - 1);
				}			
			}
		} catch (Throwable t) {
			Logger.error((isTV ? "TV" : "RADIO")
					+ " problems with datapoint " + dpID, t);

		}
	}

	public void setVolume(int modifiedVolume) {
		setVolume(modifiedVolume, true);
	}

	/**
	 * Returns early when the volume is unchanged, so a repeated 50 neither saves nor touches the
	 * player. saveConfig false is used while the configuration itself is being loaded.
	 */
	private void setVolume(int modifiedVolume, boolean saveConfig) {
		if (currentVolume == modifiedVolume) {
			return;
		}
		currentVolume = modifiedVolume;
		if (saveConfig) {
			toStopInit = true;
			try {
				saveConfigProperty(new String[] { getType() }, 
						"DEFAULT_VOL", new Byte((byte) modifiedVolume));
			} finally {
				toStopInit = false;
			}
		}
		// The player gets the volume only while it is playing. Otherwise currentVolume simply
		// holds it.
		if (player != null && player.isPlaying()) {
			player.setVolume(modifiedVolume);
		}
	}

	public int getVolume() {
		return currentVolume;
	}

	public void setMuted(boolean mute) {
		// Settings are written only when the mute state flips, but the player is told on every
		// call.
		if (mute != isMuted) {
			saveCurrentSettings();
		}
		this.isMuted = mute;
		player.setMute(mute);
	}

	public boolean getMuted() {
		return isMuted;
	}

	public void stationChanged(int newStationIndex) {
		// Writes to the database only when the index actually changes.
		if (currentStationIndex != newStationIndex) {
			//now save this
			saveCurrentSettings();
		}
		currentStationIndex = newStationIndex;
	}

	public KPanel getVideoParent() {
		// Fetches the GUI object lazily when activate has not yet set it.
		if (application == null) {
			application = activator.getApplication(getType());
			Logger.debug(getType() + " getvideoPanel");
		}
		if (application != null) {
			return application.getVideoParent();
		}
		return null;				
	}

	public KPanel getVideoPane() {
		return player.getVideoPane();		
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void play(String url) {
		play(url, false);		
	}

	public void play(String url, boolean reconnect) {
		// Cancels any pending retry timer so a manual play does not race an automatic one.
		stopReconnect();

		KShell shell = getShell();
		if (shell != null) {
			// The shell is first told playback is starting, then corrected with the real result
			// after the player call.
			shell.changeBackgroundPlayingApplication(getType(), true);
		}		
		boolean startedOK = false;
		synchronized (synchObject) {
			TrackPlayer player = this.player;
			this.currentUrl = url;
			player.play( url );			
			// Success is judged by the player reporting that it is playing right after play
			// returns. Retrying is scheduled only on failure with reconnect set.
			startedOK = isPlaying(); 
			if (application != null) {
				application.togglePlayButton(startedOK);
			}
			if (!startedOK && reconnect) {
				startReconnect();
			}
		}
		shell = getShell();
		if (shell != null) {
			shell.changeBackgroundPlayingApplication(getType(), startedOK);
		}
	}

	public void stop() {
		// Does nothing when the player is not playing, so the shell is not notified twice.
		if (!player.isPlaying()) {
			return;
		}
		synchronized (synchObject) {
			Logger.debug("Player STOP!");
			player.stopCurrent();
		}
		KShell shell = getShell();
		if (shell != null) {
			shell.changeBackgroundPlayingApplication(getType(), false);
		}
	}

	void connectionClosed() {
		// Clearing this makes allowedMetaInfo depend only on whether the player is playing.
		metaInfoAllowed = false;
		if (application != null) {
			application.togglePlayButton(false);
			application.clearMetaInfo();
		}
		// Resolves the shell through getService instead of getShell, so this path does not touch
		// bc.
		KShell shell = (KShell)getService(applicationManagerClass == null ? (applicationManagerClass = loadClass("com.zennotec.cp.app.appmodel.ApplicationManager")) : applicationManagerClass);						
		if (shell != null) {
			shell.changeBackgroundPlayingApplication(type, false);
		}
	}

	public void deactivate() {
		// The queue stops first, then settings are saved before the GUI reference is dropped.
		taskRunner.stop();
		if (isTV) {
			fullSizeVideo(false);
		}
		saveCurrentSettings();
		// Output falls back to internal unless playback continues or a resumable background stop
		// is pending.
		if (!isPlaying() && !isBackgroundResumable) {
			switchSoundOutput(false, false);
		}
		super.deactivate();
		application = null;
		Logger.debug(getType() + " deactivated");
		activator.deactivatedAppGUI(getType());
	}

	public void activate() {
		super.activate();
		pinOnTopActivate = true;
		playingAllowed = true;
		// activate expects the activator to return a GUI object and dereferences it without a
		// check.
		application = activator.getApplication(getType());
		Logger.debug(getType() + " activated");
		application.enableOutDevices(enabledOutDevices);
		application.setReconnectInterval(reconnectInterval);
		// Saved settings load before setStations, so the GUI receives the stored station index.
		loadPreviousSettings();
		application.setStations(stations, currentStationIndex);
		application.selectOutDevice(externalChannel);
		application.setMuteIcon(isMuted);
		application.setDefaultVolume((byte)currentVolume);
		application.togglePlayButton(isPlaying());
		if (isTV && isPlaying()) {
			try {
				// A TV stream that is still playing gets its video shown again in the new window.
				player.displayVideo(null);
			} catch (Exception e) {
				Logger.error("cannot restore video window", e);
			}
		}
	}

	public void configurationInitted() {
		// Skips reinitialisation triggered by this wrapper's own DEFAULT_VOL save.
		if (toStopInit) {
			return;
		}
		super.configurationInitted();
		// Clamped reads: outputs 1 to 3 (default 1), volume 0 to 100 (default 50), reconnect 0 to
		// 1800 seconds (default 30).
		enabledOutDevices = getByte("OUT_DEV", OUTPUT_ENABLED_SPEAKER, OUTPUT_ENABLED_BOTH, (byte)OUTPUT_ENABLED_SPEAKER );
		defaultVolume = getByte("DEFAULT_VOL", 0, 100, (byte)50);
		setVolume(defaultVolume, false);
		reconnectInterval = getInt("RECONNECT_INTVL", 0, 1800, 30);		
		if (application != null) {
			application.enableOutDevices(enabledOutDevices);
			application.setDefaultVolume(defaultVolume);
			application.setReconnectInterval(reconnectInterval);
		}
		// stations holds name and URL pairs
		this.stations = new Vector();
		// Stops at the first missing STATIONi child. With STATION1 and STATION2 present and
		// STATION3 absent, the vector holds four entries.
		for (int i = 1; i <= 10; i++) {
			ConfigNode station = currentNode.getChild("STATION" + i);
			if(station == null) {
				break;
			}
			// Fallback name such as <Channel2>, used when no localized name exists.
			String defValue = "<Channel" + i + ">";
			String stationName = getLocalizedConfigProperty("STATION" + i + ".NAME", PROPERTY_DEFAULT_KEY_TEXT, new Object[] {new Integer(i)}, defValue);
			stations.add(stationName);
			stations.add(station.getProperty("URL"));
		}
		if (application != null) {
			application.setStations(stations, currentStationIndex);
		}				
	}


	public String createFileURI(String playUrl) {
		return Util.getFileAsUri(playUrl);
	}

	/**
	 * taskRunner is created only once, but a new settings provider is built on every call, even
	 * when bc is null.
	 */
	public void setBundleContext(BundleContext bc) {
		super.setBundleContext(bc);
		this.bc = bc;
		if (bc != null) {
			if (taskRunner == null) {
				taskRunner = new TaskRunner(this, 
						(ThreadPoolManager)getService(threadPoolManagerClass == null ? (threadPoolManagerClass = loadClass("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass));
			}
		}
		if (bc != null) {
			player.registerEventHandler(bc);
		}

		settingsProvider = new RadioTVSettingsProvider(bc, activator, this);
	}
	
	public KShell getShell() {
		// Uses bc directly, so setBundleContext must already have supplied a non-null context.
		ServiceReference sr = bc.getServiceReference(
				(applicationManagerClass == null ? (applicationManagerClass = loadClass("com.zennotec.cp.app.appmodel.ApplicationManager")) : applicationManagerClass).getName());
		if (sr != null) {
			return (KShell)bc.getService(sr);			
		}
		return null;
	}
	
    public void showErrorDialog(String message, Object[] params) {
    	KShell shell = getShell();
    	if (shell != null) {
    		shell.showSystemMessage(1, message, params);
    	}    		
    }
    
    public void switchSoundOutput(boolean externalChannel, boolean savePreference) {
		// When savePreference is false the database is skipped, but the field and the shell output
		// are still updated.
		if (savePreference && externalChannel != this.externalChannel) {
			//only update if there's something to be updated
			saveCurrentSettings();
		}
		this.externalChannel = externalChannel;
    	doSwitchSoundOutput(externalChannel);
    }
    
    private void doSwitchSoundOutput(boolean externalChannel) {
		KShell shell = getShell();
		if (shell != null) {
			shell.switchSoundOutput(externalChannel);
		}
    }
    

		
	public boolean isTV() {
		return isTV;
	}
	
	public Timer getTimer() {
		return activator.getTimer();
	}
	
	/**
	 * Background playback is stopped while the player still exists, then the player is deactivated
	 * and released.
	 */
	public synchronized void dispose() {
		super.dispose();
		stopBackgroundPlaying(false);		
		if (player != null) {
			player.deactivate();
			player = null;
		}
		if (settingsProvider != null) {
			settingsProvider.disposeProvider();			
			settingsProvider = null;
		}
		application = null;
	}
	
	void saveCurrentSettings() {
		// After deleteDB nothing more is written for the rest of this wrapper's life.
		if (dbDeleted) {
			return;
		}
		if (activator == null) {
			return;
		}
		ServiceReference sref = ((ApplicationFactory)activator).getBundleContext().getServiceReference(
				(dbManagerClass == null ? (dbManagerClass = loadClass("com.zalnoren.mbs.services.db.DBManager")) : dbManagerClass).getName());
		if (sref != null) {
			try {
				DBManager dbManager = (DBManager)((ApplicationFactory)activator).getBundleContext().getService(sref);										
				// Radio and TV keep separate databases, chosen by isTV.
				DB customDB = dbManager.getCustomDB( isTV ? DB_NAME_TV : DB_NAME_RADIO);
				customDB.setValue(new String[]{DB_PROP_STATION_INDEX}, currentStationIndex);
				customDB.setValue(new String[]{DB_PROP_OUTPUT}, externalChannel ? 1 : 0);
				customDB.setValue(new String[]{DB_PROP_MUTED}, isMuted ? 1 : 0);
				dbManager.ungetCustomDB(customDB);													
			} catch (Exception ex) {
				Logger.error("Cannot SAVE " + (isTV ? "TV" : "RADIO") + " current config!!!", ex);
			}
		} 							
	}
	
	private void loadPreviousSettings() {
		// Returns without changing the output when no database service is registered.
		ServiceReference sref = ((ApplicationFactory)activator).getBundleContext().getServiceReference(
				(dbManagerClass == null ? (dbManagerClass = loadClass("com.zalnoren.mbs.services.db.DBManager")) : dbManagerClass).getName());
		if (sref == null) {
			return;
		}
		//default to line-out only when it is the only enabled output
		boolean savedExternalChannel = enabledOutDevices == OUTPUT_ENABLED_LINEOUT;
		try {
			DBManager dbManager = (DBManager)((ApplicationFactory)activator).getBundleContext().getService(sref);										
			DB customDB = dbManager.getCustomDB( isTV ? DB_NAME_TV : DB_NAME_RADIO);
			currentStationIndex = -1;
			if (customDB.isPresent(new String[]{DB_PROP_STATION_INDEX})) {
				currentStationIndex = ((Integer)customDB.getValue(new String[]{DB_PROP_STATION_INDEX})).intValue();
				// The station vector holds two entries per station, so the index is checked
				// against half its size.
				if (currentStationIndex >= stations.size() / 2) {
					//stations have been removed
					currentStationIndex = -1;
				}
			}
			if (customDB.isPresent(new String[]{DB_PROP_MUTED})) {
				isMuted = ((Integer)customDB.getValue(new String[]{DB_PROP_MUTED})).intValue() == 1;
				setMuted( isMuted );
			}
			if (customDB.isPresent(new String[]{DB_PROP_OUTPUT})) {
				savedExternalChannel = ((Integer)customDB.getValue(new String[]{DB_PROP_OUTPUT})).intValue() == 1;
			}			
			dbManager.ungetCustomDB(customDB);													
		} catch (Exception ex) {
			Logger.error("Cannot LOAD " + (isTV ? "TV" : "RADIO") + " current config!!!", ex);
		}
		// Runs even when reading failed, so the sound output is always applied once a database
		// service exists.
		switchSoundOutput(savedExternalChannel, false);
	}
	
	public void deleteDB() {
		ServiceReference sref = ((ApplicationFactory)activator).getBundleContext().getServiceReference(
				(dbManagerClass == null ? (dbManagerClass = loadClass("com.zalnoren.mbs.services.db.DBManager")) : dbManagerClass).getName());
		if (sref != null) {
			try {
				DBManager dbManager = (DBManager)((ApplicationFactory)activator).getBundleContext().getService(sref);										
				DB mp3DB = dbManager.getCustomDB( isTV ? DB_NAME_TV : DB_NAME_RADIO);
				mp3DB.delete(new String[]{DB_PROP_STATION_INDEX});
				mp3DB.delete(new String[]{DB_PROP_MUTED});
				mp3DB.delete(new String[]{DB_PROP_OUTPUT});
				dbManager.ungetCustomDB(mp3DB);													
			} catch (Exception ex) {
				Logger.error("Cannot delete " + (isTV ? "TV" : "RADIO") + " current config!!!", ex);
			}
		}
		// Set whether or not deletion succeeded, which blocks all later saves.
		dbDeleted = true;
	}
	
    public void setStreamTitle(String streamTitle) {
    	// TV streams ignore stream titles; for radio the title is shown only while a GUI is
    	// attached.
    	if (isTV) {
    		//dont support for now
    		return;
    	}
		if (application != null && streamTitle != null) {
			application.setIcyName(streamTitle);
		}
    }
    
    public void setWebSite(String webSite) {
    	if (isTV) {
    		//dont support for now
    		return;
    	}
		if (application != null && webSite != null) {
			application.setStreamURL(webSite);
		} 
    }
    
    public void fullSizeVideo(boolean fullSize) {
    	player.fullSizeVideo(fullSize);
    }

	public int getReconnectInterval() {
		return reconnectInterval;
	}
	
	protected void startReconnect() {
		// Retries are scheduled only while the application state is 3.
		if (getAppState() != 3) {
			Logger.debug("Do not reconnect RadioTV when GUI is not active, state=" + getAppState());
			return;
		}
		int interval = getReconnectInterval();
		// The interval is in seconds, so 30 becomes 30000 ms. Timer id 2 is the one timer() reacts
		// to, and 0 turns reconnecting off.
		if (interval > 0) {
			Logger.debug("!! reconnect after " + interval + "seconds, now is " + new Date());
			Timer timer = activator.getTimer();
			//just add new
			timer.addNotifyListener(this, 1, 0, interval * 1000, 2);
		}
	}
	
	protected void stopReconnect() {
		Timer timer = activator.getTimer();
		// Removes only the listener registered under timer id 2.
		timer.removeListener(this, 2);
	}

	public void timer(int timerID) {
		if (timerID == 2) {
			String lastURL = player.getLastUsedURL();
			Logger.debug("Trying to reconnect at " + new Date() + ", last used URL: " + lastURL);
			if (!isPlaying()) {
				// Replays with reconnect on, so each failed attempt schedules the next one for as
				// long as startReconnect accepts it.
				play(lastURL, true);
			} else {
				Logger.debug("Player already started anyway, do not reconnect automatically");
			}
		}
	}
	
	public boolean enterSoundLevel() {
		Logger.debug("RadioTV ENTER Sound Level");
		return super.enterSoundLevel();
	}
	
    public void exitSoundLevel() { 
		Logger.debug("RadioTV EXIT Sound Level");
		super.exitSoundLevel();
    }

    /**
     * Pause and resume act only while the player is playing. Resume re-enters the sound level
     * first.
     */
    public void pauseSound() {
    	if (player != null && isPlaying()) {
			Logger.debug("RADIOTV pause sound");
			player.pauseSound();
    	}
	}

	public void resumeSound() {
    	if (player != null && isPlaying()) {			
			Logger.debug("RADIOTV resume sound");
			enterSoundLevel();
			player.resumeSound();
    	}
	}
	
	public void stopBackgroundPlaying(boolean makeResumable) {
		// Blocks further playing, then stops the queue, the retry timer and the player in that
		// order.
		playingAllowed = false;
		taskRunner.stop();
		stopReconnect();
		interrupt();		
		isBackgroundResumable = false;
		if (isPlaying()) {
			Logger.debug(getType() + " stop Background Playing");
			stop();
			// Only radio can be resumable, and only when the caller asks for it.
			isBackgroundResumable = ! isTV && makeResumable ;
			if ( ! isBackgroundResumable ) {
				// A non-resumable stop also resets externalChannel. A resumable one switches the
				// shell output but keeps the field, so resume can restore it.
				switchSoundOutput(false, false);	    		
			} else {
				doSwitchSoundOutput(false);
			}
		}
	}
	
	public void resumeBackgroundPlaying() {
		// Needs both a resumable stop and a remembered URL.
		if (!isBackgroundResumable || currentUrl == null) {
			return;
		}
		playingAllowed = true;
		switchSoundOutput(externalChannel, false);
		if (application != null) {
			application.selectOutDevice(externalChannel);
		}
		// Playback restarts on another thread, and without reconnect.
		asyncExec(new Runnable() {
			
			public void run() {
				play(currentUrl);
			}}, "Play " + currentUrl
		);		
	}
	
	/**
	 * Prefers the thread pool service and falls back to a new plain thread when it is absent.
	 */
	private void asyncExec(Runnable toRun, String name) {
		ThreadPoolManager threadPool = (ThreadPoolManager) getService( 
				threadPoolManagerClass == null ? (threadPoolManagerClass = loadClass("com.zalnoren.util.threadpool.ThreadPoolManager")) : threadPoolManagerClass);
		if (threadPool != null) {
			threadPool.execute(toRun, "[WaitDialog] " + name);					 
		} else {			
			new Thread(toRun, name).start(); 								
		}
	}

	/**
	 * Forgets the resumable URL and resets the output to internal, clearing externalChannel.
	 */
	public void cleanBackgroundPlayingInfo() {
		isBackgroundResumable = false;
		currentUrl = null;
		switchSoundOutput(false, false);
	}
	
	public boolean allowedMetaInfo() {
		// Metadata is accepted while playing, or while metaInfoAllowed is still set.
		return isPlaying() || metaInfoAllowed;
	}

	public int getCurrentStationIndex() {
		return currentStationIndex;
	}

	public void interrupt() {
		if (player != null) {
			player.interrupt();
		}
	}
	
	public boolean isPlayingAllowed() {
		return playingAllowed;
	}

	public boolean isScreenSaverSuppressed() {
		// Inverts ACTIVATE_SCREEN_SAVER, so with the default false the screen saver is suppressed.
		return !getBoolean("ACTIVATE_SCREEN_SAVER", false);
	}

	public boolean isPinnedOnTop() {
		// The first call after activate returns ACTIVATE_PIN_ON_TOP (default true). Later calls
		// defer to the superclass.
		if (pinOnTopActivate) {
			pinOnTopActivate = false;
			Logger.debug("application just activated, return config value ACTIVATE_PIN_ON_TOP");
			return isActivatePin();
		} 
		
		boolean result = super.isPinnedOnTop();
		Logger.debug("pinOnTop already called, now return " + result);
		return result;
	}

	private boolean isActivatePin() {
		return getBoolean("ACTIVATE_PIN_ON_TOP", true);
	}
	
	/**
	 * Class objects for service lookups, each loaded lazily on first use and then reused.
	 */
	static Class applicationManagerClass;
	static Class threadPoolManagerClass;
	static Class dbManagerClass;
	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no try
	 * block.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
