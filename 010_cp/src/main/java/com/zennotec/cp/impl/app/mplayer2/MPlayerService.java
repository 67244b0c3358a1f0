/*
 * Serves as the media player application: a PlayerWrapper does the playback, a file browser and a
 * files iterator pick which file plays, and an optional MPlayerGUI receives state, time, title and
 * video updates. The create...Query methods build Hashtables with NAME, PATH and SELECTED entries
 * that describe what to play. Next and previous navigation prefers filesIterator, which is created
 * on the first STATE_PLAYING, and falls back to fileBrowser. The play mode is restored from the DB
 * in the constructor and written back on every setPlayMode. Config events for CP-FILE and
 * CP-INTERNET arrive through handleEvent, and jobs run without a GUI are counted under
 * longOperationsLock so guiShowing can wait for them.
 */
package com.zennotec.cp.impl.app.mplayer2;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.mplayer2.MPlayerApp;
import com.zennotec.cp.app.mplayer2.MPlayerGUI;
import com.zennotec.cp.app.mplayer2.MPlayerGUIHandler;
import com.zennotec.cp.app.mplayer2.MetaInfoGUI;
import com.zennotec.cp.app.mplayer2.data.ImageObserver;
import com.zennotec.cp.app.mplayer2.data.WebStream;
import com.zennotec.cp.impl.app.mplayer2.data.MPlayerFileFilter;
import com.zennotec.cp.impl.app.mplayer2.data.SettingsFileFilter;
import com.zennotec.cp.impl.app.mplayer2.player.PlayerWrapper;
import com.zennotec.cp.impl.app.mplayer2.playlist.PlaylistFileHandler;
import com.zennotec.cp.impl.app.mplayer2.util.ConfigurationHandler;
import com.zennotec.cp.impl.app.mplayer2.util.CustomFilesHandler;
import com.zennotec.cp.impl.app.mplayer2.util.ImageScaler;
import com.zennotec.cp.impl.app.mplayer2.util.MP3Meta;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.services.db.DB;

import java.io.IOException;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javazoom.spi.mpeg.sampled.file.IcyListener;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * This class implements the MPlayer service interface.
 */
public class MPlayerService extends ApplicationService implements MPlayerApp, EventHandler {
	/**
	 * Type codes accepted by postInfoNotification(int, String); the values 1, 2 and 4 are matched
	 * one at a time by its switch.
	 */
	public static final int ERROR_CANNOT_PLAY_FILE = 1;
	public static final int ERROR_STREAM_UNAVAILABLE = 2;
	public static final int ERROR_CONNECTION_CLOSED = 4;
	/**
	 * These arrays are returned as they are by the getSupported...Extensions methods, so every
	 * caller receives this same array instance.
	 */
	public static final String[] AUDIO_EXTENSIONS = {".mp3", ".aac", ".wav"};
	public static final String[] VIDEO_EXTENSIONS = {".mpg", ".mpeg", ".avi", ".mp4"};
	public static final String[] PLAYLIST_EXTENSIONS = {".m3u", ".m3u8", ".pls", ".asx"};
	public static final String[] SUPPORTED_META_EXTENSIONS = {".mp3"};
	public static final String[] IMAGE_EXTENSIONS = {".jpg", ".png", ".gif", ".jpeg", ".bmp"};
	/**
	 * DB key path under which the play mode is stored as a decimal string.
	 */
	private static final String[] DB_PLAY_MODE = { "mplayer", "play.mode" };
	/**
	 * Monitor for longOperationsCounter: executeLongJob notifies on it and guiShowing waits on it.
	 */
	private final Object longOperationsLock = new Object();
	/**
	 * Count of jobs that executeLongJob started without a GUI and that have not finished yet.
	 */
	private int longOperationsCounter = 0;
	private static MPlayerFileFilter fileFilter = new MPlayerFileFilter();
	private static SettingsFileFilter settingsFileFilter = new SettingsFileFilter();
	MPlayerGUI mplayerGUI;
	MPlayerGUIHandler mplayerGUIHandler;
	FileBrowser fileBrowser;
	/**
	 * Taken from fileBrowser when playback starts; while non-null it takes priority over
	 * fileBrowser for next and previous selection, selection queries and the playing path.
	 */
	FileBrowser.FilesIterator filesIterator;
	FileBrowser settingsFileBrowser;
	/**
	 * Created once in the constructor; deleteApp and stopApp dispose it and set it to null.
	 */
	private PlayerWrapper player;
	private DataPointsHandler dpHandler;
	/**
	 * Overwritten in the constructor by the stored value.
	 */
	private int playMode = MPlayerGUI.MODE_DEFAULT_PLAY;
	private ServiceRegistration configChangedListener;

	/**
	 * Builds the player and data-point handler, restores the play mode and registers this object
	 * as an OSGi EventHandler for two config topics.
	 */
	public MPlayerService(ApplicationFactory factory) {
		super("CP-MEDIA", -1, factory);
		player = new PlayerWrapper(this);
		dpHandler = new DataPointsHandler(this);
		
		// restore the PlayMode from storage
		playMode = dbGetPlayMode();
		
		// should listen for CP-FILE and CP-INTERNET changes
		Hashtable properties = new Hashtable(2);
		// handleEvent tells these two topics apart only by their suffix.
		String[] configTopic = {"com/zennotec/config/CP-INTERNET", "com/zennotec/config/CP-FILE"};
		properties.put(EventConstants.EVENT_TOPIC, configTopic);
		// The registration is kept so removeConfigListeners can unregister it on stop or delete.
		configChangedListener = Activator.bc.registerService(EventHandler.class.getName(),
			this, properties);
	}
	
	/**
	 * Called after an application's config has been initialised.
	 */
	protected void configurationInitted() {
		super.configurationInitted();

		// stop any already playing stuff
		player.doStop();
		if(fileBrowser != null) {
			fileBrowser.dispose(true);
			fileBrowser = null;
		}
		if(filesIterator != null) {
			filesIterator.dispose();
			filesIterator = null;
		}
		player.clear();		

		// update fields from config
		ConfigurationHandler.configurationInitted(this);
		
		// Cleared after the configuration update so the favourites, radio and TV folders that
		// initFileBrowser mounts are fetched again under the new settings.
		CustomFilesHandler.clear();
		
		initFileBrowser();
	}

	/**
	 * delete the application
	 */
	public void deleteApp() {
		// Same cleanup as stopApp, plus removal of the stored play mode.
		if(player != null) {
			player.dispose();
			player = null;
		}
		removeConfigListeners();
		DB db = Activator.getDB();
		if(db != null) {
			try {
				// Deletes the stored play mode; failures are only logged and cleanup continues.
				db.delete(DB_PLAY_MODE);
			}
			catch(IOException e) {
				Logger.error("", e);
			}
		}
		Activator.ungetDB();
		ImageScaler.dispose();
		ConfigurationHandler.clear();
		CustomFilesHandler.clear();
		mplayerGUIHandler = null;
		if(fileBrowser != null) {
			fileBrowser.dispose(true);
			fileBrowser = null;
		}
		if(filesIterator != null) {
			filesIterator.dispose();
			filesIterator = null;
		}
		if(settingsFileBrowser != null) {
			settingsFileBrowser.dispose(true);
			settingsFileBrowser = null;
		}
	}
	
	/**
	 * Releases the player, listeners and browsers but leaves the stored play mode in the DB, so a
	 * later instance restores it in its constructor.
	 */
	public void stopApp() {
		super.stopApp();
		removeConfigListeners();
		ImageScaler.dispose();
		ConfigurationHandler.clear();
		CustomFilesHandler.clear();
		if(player != null) {
			player.dispose();
			player = null;
		}
		if(fileBrowser != null) {
			fileBrowser.dispose(true);
			fileBrowser = null;
		}
		if(filesIterator != null) {
			filesIterator.dispose();
			filesIterator = null;
		}
		if(settingsFileBrowser != null) {
			settingsFileBrowser.dispose(true);
			settingsFileBrowser = null;
		}		
	}
	
	/**
	 * Safe to call more than once, because the second call finds the field null.
	 */
	private void removeConfigListeners() {
		if(configChangedListener != null) {
			configChangedListener.unregister();
			configChangedListener = null;
		}
	}
	
	/**
	 * gets the play mode from the storage
	 */
	public int dbGetPlayMode() {
		// getDBValue returns null only when no DB is available, and returns "" when nothing is
		// stored or the read failed. Examples: "3" gives 3; "" and "x" both fail parseInt and give
		// the default; null gives the default directly.
		String dbValue = getDBValue(DB_PLAY_MODE);
		if(dbValue != null) {
			try {
				return Integer.parseInt(dbValue);
			}
			catch(NumberFormatException e) {
				return MPlayerGUI.MODE_DEFAULT_PLAY;
			}
		}
		return MPlayerGUI.MODE_DEFAULT_PLAY;
	}	
	
	/**
	 * save the play mode to persistent storage
	 */
	public void dbSetPlayMode(int mode) {
		// Stored as a decimal string, so mode 2 becomes "2" and dbGetPlayMode parses it back.
		setDBValue(DB_PLAY_MODE, String.valueOf(mode));
	}
	
	private String getDBValue(String[] key) {
		DB db = Activator.getDB();
		String result = null;
		if(db != null) {
			try {
				result = (String)db.getValue(key);
			}
			catch(IOException e) {
				Logger.error("", e);
			}
			// A missing value is turned into "", so a null result means only that no DB was
			// available.
			if(result == null) result = "";
			// The ungetDB call runs only when getDB returned a DB, which keeps the two calls
			// paired.
			Activator.ungetDB();
		}
		return result;
	}
	
	private void setDBValue(String[] key, String value) {
		DB db = Activator.getDB();
		if(db != null) {
			try {
				// Any exception is caught and logged, so a failed write never reaches setPlayMode.
				db.setValue(key, value, (byte) 2);
			}
			catch(Exception e) {
				Logger.error("", e);
			}
			Activator.ungetDB();
		}
	}
	
	/**
	 * handle requests from the data points
	 */
	public void handleRequest(int dpId, Object value) {
		dpHandler.handleRequest(dpId, value);
	}
	
	/**
	 * returns the currently selected custom file
	 */
	public CustomFile getSelected() {
		return fileBrowser.getSelected();
	}

	/**
	 * constructs the MPlayerQuery for a Play Current request
	 */
	public Hashtable createPlayCurrentQuery() {
		// NAME is always set. PATH is set only when a browser exists and has a path. SELECTED
		// holds the current selection, or else the file selectNext returns for the current play
		// mode; it is left out when that is null too.
		if(Logger.isDebugOn()) Logger.debug("play current file");
		// The table is created for the three keys NAME, PATH and SELECTED.
		Hashtable query = new Hashtable(3, (float)0.99);
		query.put("NAME", "dp request (play current)");
		if(fileBrowser != null) {
			CustomFile[] path = fileBrowser.getPath();
			if(path != null) {
				query.put("PATH", path);
				CustomFile selected = fileBrowser.getSelected();
				if(selected == null) {
					selected = fileBrowser.selectNext(MediaUtils.getBrowserMode(playMode), MediaUtils.isLoopAllowed(playMode));
				}
				if(selected != null) {
					query.put("SELECTED", selected);				
				}				
			}
		}
		return query;
	}
	
	/**
	 * constructs the MPlayerQuery for Play Favourites request
	 */
	public Hashtable createPlayFavouriteQuery(int favouriteIndex) {
		// PATH becomes a two-element array of the favourites folder and the chosen favourite, and
		// no SELECTED key is set. PATH is left out when the mapped index is not within the listed
		// favourites.
		if(Logger.isDebugOn()) Logger.debug("play favourite: " + favouriteIndex);
		Hashtable query = new Hashtable(3, (float)0.99);
		query.put("NAME", "dp request (play favourite " + favouriteIndex + ")");
		CustomFile[] path = new CustomFile[2];
		// the favourites folder goes in path[0] and the actual favourite in path[1]
		CustomFile favouritesHolder = CustomFilesHandler.getFavourites(this);
		CustomFile[] favourites = favouritesHolder.listFiles();
		if(Logger.isDebugOn()) Logger.debug("list files: " + (favourites != null ? Arrays.asList(favourites) : null));
		// The index from the request is replaced by the one ConfigurationHandler maps it to, and
		// the bounds check below uses that mapped value. For example, a mapped index of 3 with
		// three listed favourites produces a query with no PATH.
		favouriteIndex = ConfigurationHandler.getRealFavouriteIndex(this, favouriteIndex);
		if(Logger.isDebugOn()) Logger.debug("actual favourite index: " + favouriteIndex);
		if(favourites != null && favourites.length > favouriteIndex) {
			path[0] = favouritesHolder;
			path[1] = CustomFilesHandler.getFavourite(favourites, favouriteIndex);
			query.put("PATH", path);
		}		
		return query;
	}
	
	/**
	 * Constructs the MPlayerQuery for Play Web Radio request
	 */
	public Hashtable createPlayRadioQuery(int radioIndex) {
		// PATH holds only the radio stations folder, and SELECTED holds the station at the mapped
		// index in that folder's listing.
		if(Logger.isDebugOn()) Logger.debug("play radio: " + radioIndex);
		Hashtable query = new Hashtable(3, (float)0.99);
		query.put("NAME", "dp request (play radio " + radioIndex + ")");
		radioIndex = ConfigurationHandler.getRealRadioIndex(this, radioIndex);
		if(Logger.isDebugOn()) Logger.debug("actual radio index: " + radioIndex);
		CustomFile radioStations = CustomFilesHandler.getRadioStations(this);
		CustomFile radio = radioStations.listFiles()[radioIndex];
		query.put("PATH", new CustomFile[] {
			radioStations
		});
		query.put("SELECTED", radio);
		return query;
	}
	
	/**
	 * Builds the same shape of query as createPlayRadioQuery, but uses the TV stations folder and
	 * the TV index mapping.
	 */
	public Hashtable createPlayTVQuery(int tvIndex) {
		if(Logger.isDebugOn()) Logger.debug("play tv: " + tvIndex);
		Hashtable query = new Hashtable(3, (float)0.99);
		query.put("NAME", "dp request (play tv " + tvIndex + ")");
		tvIndex = ConfigurationHandler.getRealTVIndex(this, tvIndex);
		if(Logger.isDebugOn()) Logger.debug("actual tv index: " + tvIndex);
		CustomFile tvStations = CustomFilesHandler.getTVStations(this); 
		CustomFile tv = tvStations.listFiles()[tvIndex];
		query.put("PATH", new CustomFile[] {
			tvStations
		});
		query.put("SELECTED", tv);
		return query;
	}
		
	// application model methods	
	public StateNode getState() {
		// No state node is provided.
		return null;
	}
	
	public boolean isBackgroundPlaying() {
		// Playback counts as background playing whenever no GUI is attached.
		return mplayerGUI == null;
	}
	
	/**
	 * In single-play mode the runnable stops after the current file. Otherwise it asks the
	 * iterator, or the browser when there is no iterator, for the next file using the play mode's
	 * browser mode and loop flag, and a null result means stopped. When sync is true it runs on
	 * the caller's thread; otherwise it goes through executeLongJob.
	 */
	public void playNextFile(boolean sync) {
		Runnable runnable = new Runnable() {
			public void run() {
				if(getPlayMode() == MPlayerGUI.MODE_SINGLE_PLAY) {
					stateChanged(MPlayerGUI.STATE_STOPPED);
					hideVideo();
					return;
				}
				CustomFile nextFile = null;
				int browserMode = MediaUtils.getBrowserMode(playMode);
				boolean isLoopAllowed = MediaUtils.isLoopAllowed(playMode);
				if(filesIterator != null) {
					nextFile = filesIterator.selectNext(browserMode, isLoopAllowed);
				}
				else {
					nextFile = fileBrowser.selectNext(browserMode, isLoopAllowed);
				}
				if(nextFile != null) {
					player.doPlay(nextFile);
				}
				else {
					stateChanged(MPlayerGUI.STATE_STOPPED);
					hideVideo();
				}
			}
		};
		if(sync) {
			runnable.run();
		}
		else {
			executeLongJob(runnable, "play next file");
		}
	}
	
	/**
	 * With a GUI attached, the GUI's job wait dialog runs the job. Without one, the job runs on a
	 * thread from Activator and is counted, so guiShowing can block until it finishes.
	 */
	public void executeLongJob(final Runnable job, final String jobName) {
		if(mplayerGUI != null) {
			mplayerGUI.jobWaitDialog(job, jobName, jobName);
		}
		else {
			Activator.execute(new Runnable() {
				public void run() {
					synchronized(longOperationsLock) {
						longOperationsCounter++;
					}
					try {
						job.run();
					}
					catch(Throwable t) {
						Logger.error("Exception while executing long job: " + jobName, t);
					}
					synchronized(longOperationsLock) {
						longOperationsCounter--;
						// Wakes one waiter, and guiShowing re-checks the counter in its loop.
						longOperationsLock.notify();
					}
				}
			}, jobName, Thread.NORM_PRIORITY);
		}
	}
	
	public void postInfoNotification(int type, String name) {
		// Type codes other than the three constants post nothing. The cannot-play message takes
		// the application title and the name, while the other two take only the name.
		switch(type) {
	    	case ERROR_CANNOT_PLAY_FILE:
	    		postInfoNotification("MPlayer2.Message.CANNOT_PLAY_FILE",
	    			new String[] {
						getLocalizer().getTitle(), name
				});
	    		break;
	    	case ERROR_STREAM_UNAVAILABLE:
	    		postInfoNotification("MPlayer2.Message.UNVAILABLE_STREAM",
	    			new String[] {
						name
				});
	    		break;
	    	case ERROR_CONNECTION_CLOSED:
	    		postInfoNotification("MPlayer2.Message.CONNECTION_CLOSED",
	    			new String[] {
						name
				});
	    		break;
    	}
	}
	
	private void postInfoNotification(String messageKey, String[] params) {
		Logger.debug("Showing Error Dialog: " + messageKey);
		// Any failure while posting is logged and swallowed, so the caller carries on.
		try {
			Activator.postInfoNotification(messageKey, params);
		}
		catch(Throwable ex) {
			Logger.error("Cannot show error dialog: " + messageKey, ex);
		}
	}
	
	/**
	 * The GUI is updated first. After that, the sound channel and the background player
	 * registration follow the state.
	 */
	public void stateChanged(int state) {
		MPlayerGUI gui = this.mplayerGUI;
		if(gui != null) {
			gui.stateChanged(state);
		}
		switch(state) {
			case MPlayerGUI.STATE_PLAYING:
				if(filesIterator == null)
					filesIterator = fileBrowser.getFilesIterator();
				player.bpPaused = false;
				Activator.setSoundChannelActive(true);
				Activator.registerBackgroundPlayer(player);
				break;
			case MPlayerGUI.STATE_STOPPED:
				player.bpPaused = false;
				Activator.setSoundChannelActive(false);
				Activator.unregisterBackgroundPlayer();
				break;
			case MPlayerGUI.STATE_PAUSED:
				// While bpPaused is set, a pause keeps the sound channel active and the player
				// registered.
				if(!player.bpPaused) {
					Activator.setSoundChannelActive(false);
					Activator.unregisterBackgroundPlayer();
				}
				break;
		}
	}
	
	public void setCurrentPlaytime(long time) {
		// The field is copied to a local, so the null check and the call use the same GUI even if
		// setGUIHandler changes the field in between.
		MPlayerGUI gui = this.mplayerGUI;
		if(gui != null) {
			gui.setCurrentPlaytime(time);
		}
	}
	
	public void setTotalPlaytime(long time) {
		MPlayerGUI gui = this.mplayerGUI;
		if(gui != null) {
			gui.setTotalPlaytime(time);
		}
	}
	
	public void setSongTitle(String songTitle) {
		MPlayerGUI gui = this.mplayerGUI;
		if(gui != null) {
			gui.setSongTitle(songTitle);
		}
	}
	
	public void showVideo() {
		MPlayerGUI gui = this.mplayerGUI;
		if(gui != null) {
			gui.showVideo();
		}
	}
	
	public void hideVideo() {
		MPlayerGUI gui = this.mplayerGUI;
		if(gui != null) {
			gui.hideVideo();
		}
	}
	
	public Long getNativeVideoComponentId() {
		MPlayerGUI gui = this.mplayerGUI;
		// Returns 0 when no GUI is attached.
		return gui != null ? gui.getNativeVideoComponentId() : new Long(0);
	}
	
	public void fileBrowserConfigChanged() {
		MPlayerGUI gui = this.mplayerGUI;
		if(gui != null) {
			gui.fileBrowserConfigChanged();
		}
	}
 
	// internal methods
	public void setGUIHandler(MPlayerGUI mplayerGUI) {
		this.mplayerGUI = mplayerGUI;
		// Cleanup happens only when the GUI is removed and either the player is not
		// background-paused, reconnecting or preparing, or the current item is a video. Example:
		// GUI removed during normal audio playback, so no stop and no clear; GUI removed while
		// paused, so the player stops and the browser state is dropped. Every other case,
		// including attaching a GUI, reaches initFileBrowser.
		if(mplayerGUI == null && ((!player.bpPaused && !player.isReconnecting() &&
			!player.isPreparingToPlay()) || player.isCurrentVideo())) {
			// GUI gone: paused playback and video cannot continue in background
			if(player.isPaused() || player.isCurrentVideo()) {
				player.doStop();
			}
			if(!player.isPlaying()) {
				if(fileBrowser != null) {
					fileBrowser.dispose(true);
					fileBrowser = null;
				}
				if(filesIterator != null) {
					filesIterator.dispose();
					filesIterator = null;
				}
				player.clear();
			}
		}
		else {
			initFileBrowser();
		}
		// The cast also applies to null, so detaching passes null to the listener.
		IcyListener.getInstance().registerMetaInfoGUI((MetaInfoGUI)mplayerGUI);
	}
	
	public void guiShowing() {
		// this makes sure that long operations in this class are finished
		synchronized(longOperationsLock) {
			// Blocks until every counted background job has finished; an interrupt is ignored and
			// the wait resumes.
			while(longOperationsCounter > 0) {
				try {
					longOperationsLock.wait();
				}
				catch(InterruptedException e) {
					// ignored
				}
			}
		}
	}
	
	public void initPlayerFromDPRequest(Dictionary properties) {
		DataPointsHandler.handleDPRequest(this, properties, true);
	}
	
	public void updateConfig(Map map) {
		ConfigurationHandler.updateConfig(this, map);
	}
	
	public void initFileBrowser() {
		// Does nothing when a browser already exists, and leaves fileBrowser null when Activator
		// provides none. Mounts are added in the order favourites, radios, TV, each only when
		// ConfigurationHandler enables it.
		if(fileBrowser == null) {
			fileBrowser = Activator.getFileBrowser();
			if(fileBrowser == null) return;
			fileBrowser.setVirtualAllFolderEnabled(true);
			fileBrowser.setSpecialFilesHandler(new PlaylistFileHandler(
				fileBrowser.getFileHelper()));
			fileBrowser.setCustomFileFilter(fileFilter);
			// update custom file mounts
			List customMounts = new LinkedList();
			if(ConfigurationHandler.isFavouritesListEnabled()) {
				customMounts.add(CustomFilesHandler.getFavourites(this));
			}
			if(ConfigurationHandler.isRadiosListEnabled()) {
				customMounts.add(CustomFilesHandler.getRadioStations(this));
			}
			if(ConfigurationHandler.isTVsListEnabled()) {
				customMounts.add(CustomFilesHandler.getTVStations(this));
			}
			fileBrowser.setCustomMounts((CustomFile[])
				customMounts.toArray(new CustomFile[customMounts.size()]));
		}
	}
	
	public void initSettingsFileBrowser() {
		// getSettingsFileBrowser calls this on every access, so the field is fetched again each
		// time.
		settingsFileBrowser = Activator.getFileBrowser("CP-MEDIA-SETTINGS");
		settingsFileBrowser.setCustomFileFilter(settingsFileFilter);
	}

	public Map getMediaMeta(String path) {
		return MP3Meta.getMeta(path);
	}

	public byte[] getMediaMetaImage(String path) {
		return MP3Meta.getAlbumArt(path);
	}
	
	/*
	 * Other internal methods for Player				
	 */	
	public void play(CustomFile file) {
		player.doPlay(file);
	}

	public void pause() {
		player.doPause();
	}
	
	public void resume() {
		player.doResume();
	}
	
	public void stop(boolean hideVideo) {
		player.doStop(true, hideVideo);
	}
		
	public void rewind() {
		// Does nothing for web streams or inside the radio and TV folders.
		if(!isOkToPlayPrevNext()) {
			return;
		}
		if(player.isPlaying()) {
			long mediaTime = player.getMediaTime();
			// if the current playback has passed 400, restart the same file
			if(mediaTime > 400) {
				player.doRestart();
				if(mplayerGUI != null) {
					mplayerGUI.setCurrentPlaytime(0);
				}
				return;
			}
		}
		CustomFile previous = null;
		int browserMode = getBrowserMode(playMode, FileBrowser.MODE_PREVIOUS);
		if(filesIterator != null) {
			previous = filesIterator.selectNext(browserMode, MediaUtils.isLoopAllowed(playMode));		
		}
		else {
			previous = fileBrowser.selectNext(browserMode,
				MediaUtils.isLoopAllowed(playMode));		
		}
		// When nothing is playing, the previous file is still selected but the player is stopped
		// instead of starting it.
		if(previous == null || !isPlaying()) {
			player.doStop(true, false, false);
		}
		else {
			player.doPlay(previous);
		}		
	}
	
	public void ffd() {
		if(!isOkToPlayPrevNext()) {
			return;
		}
		CustomFile next = null;
		// Uses the same flow as rewind, but forward and with no restart threshold.
		int browserMode = getBrowserMode(playMode, FileBrowser.MODE_NEXT);
		if(filesIterator != null) {
			next = filesIterator.selectNext(browserMode, MediaUtils.isLoopAllowed(playMode));		
		}
		else {
			next = fileBrowser.selectNext(browserMode,
				MediaUtils.isLoopAllowed(playMode));		
		}
		if(next == null || !isPlaying()) {
			player.doStop(true, false, false);
		}
		else {
			player.doPlay(next);
		}		
	}
	
	// play mode 2 overrides the wanted browser direction
	private int getBrowserMode(int playMode, int wantedMode) {
		// In shuffle mode both ffd and rewind pick a random file.
		if(playMode == MPlayerGUI.MODE_SHUFFLE) {
			return FileBrowser.MODE_RANDOM;
		}
		else {
			return wantedMode;
		}
	}
	
	/**
	 * Returns false when the selection is a WebStream. With no selection, returns false when the
	 * last path element is the radio or TV folder, and throws when the path is null or empty.
	 */
	private boolean isOkToPlayPrevNext() {
		CustomFile selected = null;
		if(filesIterator != null) {
			selected = filesIterator.getSelected();
		}
		else {
			selected = fileBrowser.getSelected();
		}
		if(selected != null) {
			return !(selected instanceof WebStream);
		}
		CustomFile[] path = null;
		if(filesIterator != null) {
			path = filesIterator.getPath();
		}
		else {
			path = fileBrowser.getPath();
		}
		if(path == null || path.length == 0) {
			throw new IllegalStateException();
		}
		else {
			// Compares by reference, so only the exact objects CustomFilesHandler returns are
			// recognised.
			CustomFile parent = path[path.length - 1];
			return parent != CustomFilesHandler.getRadioStations(this) &&
				parent != CustomFilesHandler.getTVStations(this); 
		}
	}
	
	public void interrupt() {
		player.interrupt();
	}
	
	public boolean isPlaying() {
		return player.isPlaying();
	}
	
	public boolean isPaused() {
		return player.isPaused();
	}	
	
	public int getPlayerState() {
		// Playing is checked before paused, so a player that reports both counts as playing.
		if(player.isPlaying()) return MPlayerGUI.STATE_PLAYING;
		if(player.isPaused()) return MPlayerGUI.STATE_PAUSED;
		return MPlayerGUI.STATE_STOPPED;
	}
	
	public void setMediaTime(double progress) {
		player.setMediaTime(progress);
	}
	
	public void enableTimeEvents(boolean enable) {
		player.enableTimeEvents(enable);
	}
	
	public void getResizedAlbumImagePath(CustomFile parent, int width, int height,
		ImageObserver observer) {
		ImageScaler.getAlbumImage(parent, fileBrowser.getCurrentFiles(), width, height, observer);
	}
	
	public String[] getSupportedAudioFileExtensions() {
		return AUDIO_EXTENSIONS;
	}

	public String[] getSupportedVideoFileExtensions() {
		return VIDEO_EXTENSIONS;
	}
	
	public String[] getSupportedPlaylistFileExtensions() {
		return PLAYLIST_EXTENSIONS;
	}

	public String[] getSupportedMediaMetaExtensions() {
		return SUPPORTED_META_EXTENSIONS;
	}
	
	public int getPlayMode() {
		return playMode;
	}

	public void setPlayMode(int mode) {
		// Persisted at once, so the constructor restores it next time.
		playMode = mode;
		dbSetPlayMode(playMode);
	}
	
	public void setMPlayerGUIHandler(MPlayerGUIHandler handler) {
		mplayerGUIHandler = handler;
	}	
	
	public com.zennotec.cp.app.filebrowser2.browse.FileBrowser getFileBrowser() {
		return fileBrowser;
	}
	
	public FileBrowser getSettingsFileBrowser() {
		// Initialisation runs again on each call.
		initSettingsFileBrowser();
		return settingsFileBrowser;
	}	
	
	/**
	 * Returns the folder path of the currently selected file in the local
	 * FileBrowser.
	 */
	public CustomFile[] getCurrentPath() {
		return fileBrowser.getPath();
	}
	
	public CustomFile[] getPlayingPath() {
		// Returns null while paused or stopped.
		if(!isPlaying()) return null;
		return filesIterator != null ?
			filesIterator.getPath() : fileBrowser.getPath();
	}
	
	public CustomFile getSelectedFile() {
		return filesIterator != null ?
			filesIterator.getSelected() : fileBrowser.getSelected();
	}
	
	public CustomFile[] getWebRadios() {
		return CustomFilesHandler.getRadioStations(this).listFiles();
	}
	
	public CustomFile[] getWebTVs() {
		return CustomFilesHandler.getTVStations(this).listFiles();
	}
	
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		// A CP-FILE change is only forwarded to the GUI. A CP-INTERNET change stops a currently
		// playing stream and hides video.
		if(topic.endsWith("CP-FILE")) {
			fileBrowserConfigChanged();
		}
		else if(topic.endsWith("CP-INTERNET")) {
			if(player != null && player.isCurrentStream()) {
				stop(true);
			}
		}
	}
}
