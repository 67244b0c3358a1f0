/*
 * Wraps the player application, connecting its configuration, the settings saved in a custom DB, a
 * TrackPlayer that plays tracks, an InAndOutManager that picks the share, directory and output,
 * and the GUI reached through realApp cast to KPlayerGUIIF. The wrapper owns the playlist vector
 * and the selected index. The navigation methods move that index and push the new position to the
 * GUI, and play, pause and stop act on the track at that index. activate restores the saved
 * settings before it syncs the GUI with the player, and deactivate saves them unless deleteDB ran.
 * Data-point requests are queued, at most five at a time, and a TaskRunner works through them one
 * by one under a shared lock.
 */
package com.zennotec.cp.app.player.impl;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.player.impl.activator.Activator;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.osgi.framework.ServiceReference;

/**
 * Application wrapper of the MP3 player that adds some functionality to the GUI part
 */
public class KPlayerWrapper extends ApplicationWrapper {

    /**
     * Key of the custom DB that holds share, root dir, dir index, song index, mute and output;
     * saveCurrentSettings writes it, loadPreviousSettings reads it back and deleteDB clears it.
     */
    private static final String CUSTOM_DB = "bje_mplayer";

    /**
     * Only the first entry is read: as the config path for DEFAULT_VOL and as the screen name
     * passed to showScreen.
     */
    public static final String[] APP_TYPES = new String[] {
            "CP-MP3" };
    /**
     * Fallback share used in configurationInitted when a favourite has no "$FAVORITEn_PATH" config
     * value.
     */
    public static final String DEFAULT_SHARE_NAME = "SHARE1";

    /**
     * Allowed values of the OUT_DEV config byte; the isEnabled... helpers compare exact values, so
     * 3 enables both outputs.
     */
    public static final int OUTPUT_ENABLED_SPEAKER = 1;
    public static final int OUTPUT_ENABLED_LINEOUT = 2;
    public static final int OUTPUT_ENABLED_BOTH = 3;

    /**
     * Data-point ids handled in handleRequestSynch; the five favourite ids double as indexes into
     * favourites and favouritesShares, so they must stay 0 to 4.
     */
    private static final int DP_FAVORITE_1 = 0;
    private static final int DP_FAVORITE_2 = 1;
    private static final int DP_FAVORITE_3 = 2;
    private static final int DP_FAVORITE_4 = 3;
    private static final int DP_FAVORITE_5 = 4;
    /**
     * DP_VOLUME carries a Number that is clamped to 0..100; all other ids carry a Boolean.
     */
    private static final int DP_VOLUME = 5;
    private static final int DP_PLAY = 6;
    private static final int DP_PAUSE = 7;
    private static final int DP_STOP = 8;
    private static final int DP_NEXT = 9;
    private static final int DP_PREV = 10;

    /**
     * Set from appName; used as the name of the StateNode built by getState.
     */
    private final String appType;
    private Activator activator;
    private String currentTitle = ""; // Used to display it on the application screen
    private boolean muted = false;
    /**
     * Cycles 0, 1, 2, 0 in repeat() and is sent to the GUI on every change and on activate.
     */
    private int repeatControl = 0;

    /**
     * Cached DEFAULT_VOL value; setVolume compares against it and returns early when the value is
     * unchanged.
     */
    private int currentVolume; // Volume to set before start of the playback
    private Random random = new Random();

    /**
     * Slot i holds config FAVORITE(i+1); it is paired by index with favouritesShares, which holds
     * the share for the same favourite.
     */
    private String[] favourites = new String[5];
    private String[] favouritesShares = new String[5];
    private TrackPlayer trackPlayer;
    private InAndOutManager inOutMngr;
    /**
     * Lock shared by play, stop and pause so that starting a track and stopping or pausing one do
     * not interleave; pause0 reached through pauseSound, and stopOnError, run without it.
     */
    private Object synchObject = new Object();
    /**
     * Serialises activate, fullDeactivate and fillInDir so the in/out manager is not refilled
     * while it is being torn down.
     */
    private Object activateDeactivateObject = new Object();
    /**
     * Stays null until activate or fillMediaFiles sets it; the navigation methods call size() on
     * it without a null check.
     */
    private Vector currentPlayList;
    /**
     * -1 means nothing is selected; any other value is meant as an index into currentPlayList.
     */
    private int currentPlayIndex = -1;
    /**
     * Records that playback was requested. play sets it; stop, pause and fullDeactivate clear it;
     * resumeSound restarts only while it is still true.
     */
    private boolean toPlay;
    /**
     * Defaults to 1, the speaker-only value, until configurationInitted reads OUT_DEV.
     */
    byte enabledOutDevices = 1; // Enabled outputs from the OUT_DEV config value
    /**
     * Set by deleteDB so that the next deactivate does not write the settings straight back.
     */
    private boolean dbDeleted;

    /**
     * True only while activate runs, so that fillMediaFiles, called back while the saved directory
     * is reloaded, does not restart a track that is already playing.
     */
    private boolean ignoreRestarting;

    /**
     * Set to the opposite of the last showHideVideo argument, even when no video is playing.
     */
    private boolean videoSuppressed;

    /**
     * One-shot flag: activate sets it and the first isPinnedOnTop call afterwards consumes it.
     */
    private boolean pinOnTopActivate;

    /**
     * Pending DPTask requests, capped at 5 by handleRequest and guarded by the vector's own
     * monitor; TaskRunner removes the head only after it has been processed.
     */
    Vector dpTasks = new Vector();
    TaskRunner taskRunner = new TaskRunner();

    /**
     * Tick at which the "cannot play" dialog was last shown, used to show it at most once every
     * 2000 ticks.
     */
    private long cannotPlayTime = 0l;

    public KPlayerWrapper(Activator activator, String appName, int appId,
        ApplicationFactory appFactory) {
        super(appName, appId, appFactory);
        this.activator = activator;
        this.appType = appName;

        // The sound handler is registered before the track player and in/out manager are built.
        registerSoundHandler();
        trackPlayer = new TrackPlayer(this, activator);
        inOutMngr = new InAndOutManager(this, activator);
        toPlay = false;
    }

    public void init() {
        super.init();
        // The wrapper starts with its in/out manager deactivated; activate or loadPreviousSettings
        // brings it up when the screen is shown.
        inOutMngr.deactivate();
        Logger.debug("Wrapper initialized!");

    }

    public int getOutput() {
        return inOutMngr.getOutput();
    }

    protected void configurationInitted() {
        super.configurationInitted();
        // Config keys are 1-based (FAVORITE1..FAVORITE5) while the arrays are 0-based, hence the i
        // - 1.
        for (int i = 1; i <= 5; i++) {
            String fav = getString("FAVORITE" + i, "");
            favourites[i - 1] = fav;

            fav = getString("$FAVORITE" + i + "_PATH", DEFAULT_SHARE_NAME);
            favouritesShares[i - 1] = fav;
        }

        byte newConfigOutDev = getByte("OUT_DEV", 1, 3, (byte)1);
        // A changed OUT_DEV value is stored and forwarded to the GUI only if a GUI exists; a
        // failure there is logged so the volume setup below still runs.
        if(newConfigOutDev != enabledOutDevices) {
            enabledOutDevices = newConfigOutDev;
            if(realApp != null) {
                try {
                    ((KPlayerGUIIF)realApp).enableOutDevices(enabledOutDevices);   
                } catch (Throwable th) {
                    Logger.error("", th);
                }
            }
        }

        currentVolume = getInt("DEFAULT_VOL", 50);
        setVolume(currentVolume);
    }

    protected synchronized void configurationUpdated() {
        currentVolume = getInt("DEFAULT_VOL", 50);
        setVolume(currentVolume);
        super.configurationUpdated();
    }

    public void activate() {
        synchronized (activateDeactivateObject) {
            // Lets the first isPinnedOnTop call after this activation answer from the
            // ACTIVATE_PIN_ON_TOP config.
            pinOnTopActivate = true;
            super.activate();
            Logger.debug("Acivating MP3 Player!!!");

            // While restarting, fillMediaFiles must not call play() again for a track that is
            // already running. The flag is cleared again at the end of activation.
            ignoreRestarting = true;
            // Tells the in/out manager whether a track is already running; the flag is set back to
            // false below once the running track has been re-synced.
            inOutMngr.setIgnoreActivate(isPlaying());
            // The result is true only when a saved share name was found and applied; only
            // otherwise is the manager activated fresh here.
            boolean initializedInOutMngr = loadPreviousSettings();
            if (!initializedInOutMngr) {
                inOutMngr.activate(true);   
            }

            // The player must finish its pending progress before its state is read for the
            // controls below.
            trackPlayer.checkAndWaitForProgressEnd();
            KPlayerGUIIF gui = (KPlayerGUIIF)realApp;
            // Guarantees a non-null list for the navigation methods when no directory has been
            // filled yet.
            if (currentPlayList == null) {
                currentPlayList = new Vector();
                currentPlayIndex = 0;
            }

            gui.setMuted(muted);
            // The controls follow the player: state 300 shows paused controls, any other state
            // while playing shows playing controls, and no playback shows stopped controls.
            if (trackPlayer.isPlaying()) {
                if (trackPlayer.getState() == 300) {
                    gui.setPausedControls();
                } else {
                    gui.setPlayingControls();
                }
            } else {
                gui.setStoppedControls();
            }
            gui.setRepeatControls(repeatControl);
            gui.setTitle(currentTitle);
            gui.setVolume(currentVolume);
            gui.setOutput(inOutMngr.getOutput());

            // Reapplies the cached volume in case the player was rebuilt or changed while the
            // screen was hidden.
            trackPlayer.setVolume(currentVolume);

            // Only while playing in state 400 are the total and current play times sent to the GUI
            // and the restart flags cleared early.
            if (trackPlayer.isPlaying() && trackPlayer.getState() == 400) {
                long totalTime = trackPlayer.getTotalTime();
                boolean isVideo = trackPlayer.isVideo();
                setTotalPlayTime(totalTime, isVideo);
                long mediaTime = trackPlayer.getMediaTime();
                setCurrentPlayTime(mediaTime);
                inOutMngr.setIgnoreActivate(false);
                ignoreRestarting = false;
            }

            // Undoes the showHideVideo(false) that deactivate does when it leaves a video playing
            // in the background.
            if (isVideo()) {
                showHideVideo(true);
            }
            ignoreRestarting = false;
        }
    }

    /**
     * Settings are saved first unless deleteDB ran. If a track is playing, only the video is
     * hidden and playback continues in the background; otherwise everything is stopped and the
     * in/out manager is released.
     */
    public void deactivate() {
        // Pending data-point tasks are discarded as soon as the screen is left.
        taskRunner.stop();
        if (!dbDeleted) {
            saveCurrentSettings();
        }
        if (!isPlaying()) {
            fullDeactivate();
        } else {
            showHideVideo(false);
        }

        super.deactivate();
    }

    private void fullDeactivate() {
        synchronized (activateDeactivateObject) {
            // Clearing toPlay stops a later resumeSound from restarting playback after the
            // teardown.
            toPlay = false;
            Logger.debug("DEAcivating MP3 Player!!!");
            stop();
            if (inOutMngr != null) {
                // Output is reset to index 0; any failure is swallowed so that destroyImages still
                // runs.
                try {
                    inOutMngr.deactivate();
                    inOutMngr.setOutput(0);                    
                } catch (Throwable t) {}
                inOutMngr.destroyImages();
            }
        }
    }

    public void stopBackgroundPlaying(boolean makeResumable) {
        // Queued data-point tasks are dropped in every case; the full teardown happens only if
        // something is playing.
        taskRunner.stop();
        if (isPlaying()) {
            Logger.debug("CP-MP3 stop Background Playing");
            fullDeactivate();
        }
    }

    /**
     * Order of teardown: the config event handler is unregistered first so no update arrives
     * mid-teardown, then the full stop, super.dispose, the output reset, and the track player
     * last.
     */
    public void dispose() {
        activator.unregisterConfigEventHandler();
        fullDeactivate();
        Logger.debug("DISPOSING MP3 Player!!!");
        toPlay = false;
        super.dispose();
        if (inOutMngr != null) {
            if (Logger.isDebugOn()) {
                Logger.debug("[deactivate] setting output to : OUTPUT_SPEAKER");
            }
            inOutMngr.setOutput(0);
        }
        Logger.debug("[deactivate] player=" + trackPlayer);
        trackPlayer.deactivate();
        Logger.debug("[dispose] player=" + trackPlayer);
    }

    void saveCurrentSettings() {
        // The DB manager is found through the OSGi service registry; its Class object is loaded
        // once and cached in dbManagerClass. Without a registered service nothing is saved.
        ServiceReference sref = activator.getBundleContext().getServiceReference(
            (dbManagerClass == null
                    ? dbManagerClass = classForName("com.zalnoren.mbs.services.db.DBManager")
                    : dbManagerClass).getName());
        if (sref != null) {
            try {
                DBManager dbManager = (DBManager)activator.getBundleContext().getService(sref);
                DB mp3DB = dbManager.getCustomDB(CUSTOM_DB);
                mp3DB.setValue(new String[] { "ShareName" }, inOutMngr.getShareName(),
                    (byte)2);
                // RootDir is removed when there is none, so loadPreviousSettings does not restore
                // a stale directory.
                if (inOutMngr.getRootDir() != null) {
                    mp3DB.setValue(new String[] { "RootDir" }, inOutMngr.getRootDir(),
                        (byte)2);
                } else {
                    mp3DB.delete(new String[] { "RootDir" });
                }
                mp3DB.setValue(new String[] { "DirIndex" }, inOutMngr.getCurrentDirIndex());

                mp3DB.setValue(new String[] { "SongIndex" }, currentPlayIndex);
                // The volume goes into the application config under DEFAULT_VOL, not into the
                // custom DB.
                saveConfigProperty(new String[] { APP_TYPES[0] }, "DEFAULT_VOL", new Byte(
                    (byte)currentVolume));
                mp3DB.setValue(new String[] { "Muted" }, (muted ? 1 : 0));
                int output = inOutMngr.getOutput();
                // An undefined output (-1) is stored as 0.
                mp3DB.setValue(new String[] { "Output" }, (output != -1 ? output : 0));
                dbManager.ungetCustomDB(mp3DB);
            } catch (Exception ex) {
                Logger.error("Cannot SAVE MP3 current Config!!!", ex);
            }
        }
    }

    /**
     * @return true if the in/out manager was already initialized from the saved settings
     */
    private boolean loadPreviousSettings() {
        Logger.debug("Load last user settings");
        ServiceReference sref = activator.getBundleContext().getServiceReference(
            (dbManagerClass == null
                    ? dbManagerClass = classForName("com.zalnoren.mbs.services.db.DBManager")
                    : dbManagerClass).getName());
        // Without the DB service the manager gets empty dirs and false is returned, so activate
        // activates the manager itself.
        if (sref == null) {
            inOutMngr.fillEmptyDirs();
            return false;
        }
        boolean initializedInOutMngr = false;
        try {
            DBManager dbManager = (DBManager)activator.getBundleContext().getService(sref);
            DB mp3DB = dbManager.getCustomDB(CUSTOM_DB);
            // Every other key is restored only when a share name was saved; finding it is also
            // what makes the method return true.
            if (mp3DB.isPresent(new String[] { "ShareName" })) {
                String shareName = (String)mp3DB.getValue(new String[] { "ShareName" });
                inOutMngr.setShareName(shareName, true);
                initializedInOutMngr = true;
                if (mp3DB.isPresent(new String[] { "RootDir" })) {
                    String rootDir = (String)mp3DB.getValue(new String[] { "RootDir" });
                    // A failing directory is ignored so that the remaining keys are still
                    // restored.
                    try {
                        Logger.debug("Load last used dir: " + rootDir);
                        inOutMngr.fillInDir(rootDir);
                    } catch (Exception ex) {
                    }
                }
                // The saved directory index is applied after the root dir, since both refill the
                // playlist.
                if (mp3DB.isPresent(new String[] { "DirIndex" })) {
                    final int dirIndex = ((Integer)mp3DB.getValue(new String[] { "DirIndex" }))
                            .intValue();
                    try {
                        Logger.debug("Load last used dir index: " + dirIndex);
                        inOutMngr.fillInDir(dirIndex);
                    } catch (Throwable ex) {
                    }
                }
                if (mp3DB.isPresent(new String[] { "SongIndex" })) {
                    currentPlayIndex = ((Integer)mp3DB.getValue(new String[] { "SongIndex" }))
                            .intValue();
                    // A saved index past the end of the list is clamped: with 3 files a saved 7
                    // becomes 0, and with an empty list it becomes -1.
                    if (currentPlayIndex >= currentPlayList.size()) {
                        if (currentPlayList.size() == 0) {
                            currentPlayIndex = -1;
                        } else {
                            currentPlayIndex = 0;
                        }
                    }
                    if (realApp != null) {
                        ((KPlayerGUIIF)realApp).setFilesPosition(currentPlayIndex);
                    }
                }

                if (mp3DB.isPresent(new String[] { "Muted" })) {
                    final int dbMuted = ((Integer)mp3DB.getValue(new String[] { "Muted" }))
                            .intValue();
                    muted = (dbMuted == 1);
                    setMuted(muted);
                }

                if (mp3DB.isPresent(new String[] { "Output" })) {
                    final int dbOutput = ((Integer)mp3DB.getValue(new String[] { "Output" }))
                            .intValue();
                    int currentOutput = dbOutput;
                    Logger.debug("[loadPreviousSettings] Got mp3DB.Output=" + currentOutput);

                    // DB contains last saved output
                    // if this one is disabled use the other one
                    if(currentOutput == 0) {
                        if(!isEnabledPanelSpeakerOutput()) {
                            currentOutput = 1;
                            Logger.debug("panel speaker disabled change to line out" + currentOutput);
                        }
                    } else {
                        if(!isEnabledExternalOutput()) {
                            currentOutput = 0;
                            Logger.debug("line out disabled change to panel speaker" + currentOutput);                            
                        }
                    }

                    inOutMngr.setOutput(currentOutput);
                } else {
                    Logger.debug("[loadPreviousSettings] No mp3DB.Output! Using default output!");
                    // With no saved output a default is chosen only if the manager has none (-1):
                    // 1 when OUT_DEV allows line out only, 0 otherwise.
                    if (inOutMngr.getOutput() == -1) {
                        Logger.debug("current output not defined, use default which is enabled, enabled outputs: " + enabledOutDevices);
                        inOutMngr
                                .setOutput(enabledOutDevices == OUTPUT_ENABLED_LINEOUT
                                        ? 1
                                        : 0);     
                    }
                }
            } else {
                Logger.debug("[loadPreviousSettings] No mp3DB! Using default which is enabled, enabled outputs: " + enabledOutDevices);
                inOutMngr.fillEmptyDirs();
                inOutMngr.setOutput(enabledOutDevices == OUTPUT_ENABLED_LINEOUT
                        ? 1
                        : 0);
            }
            dbManager.ungetCustomDB(mp3DB);
        } catch (Exception ex) {
            Logger.error("Cannot LOAD MP3 current config!!!", ex);
            inOutMngr
                    .setOutput(enabledOutDevices == OUTPUT_ENABLED_LINEOUT
                            ? 1
                            : 0);            
        }
        return initializedInOutMngr;
    }

    /**
     * Exact-value checks: OUT_DEV 2 or 3 enables line out, 1 or 3 enables the panel speaker.
     */
    boolean isEnabledExternalOutput() {
        return enabledOutDevices == OUTPUT_ENABLED_LINEOUT || enabledOutDevices == OUTPUT_ENABLED_BOTH;
    }

    boolean isEnabledPanelSpeakerOutput() {
        return enabledOutDevices == OUTPUT_ENABLED_SPEAKER || enabledOutDevices == OUTPUT_ENABLED_BOTH;
    }

    /**
     * Removes the six keys written by saveCurrentSettings; dbDeleted is set even when the service
     * is missing, so the next deactivate skips saving either way.
     */
    public void deleteDB() {
        ServiceReference sref = activator.getBundleContext().getServiceReference(
            (dbManagerClass == null
                    ? dbManagerClass = classForName("com.zalnoren.mbs.services.db.DBManager")
                    : dbManagerClass).getName());
        if (sref != null) {
            try {
                DBManager dbManager = (DBManager)activator.getBundleContext().getService(sref);
                DB mp3DB = dbManager.getCustomDB(CUSTOM_DB);
                mp3DB.delete(new String[] { "ShareName" });
                mp3DB.delete(new String[] { "RootDir" });
                mp3DB.delete(new String[] { "DirIndex" });
                mp3DB.delete(new String[] { "SongIndex" });
                mp3DB.delete(new String[] { "Muted" });
                mp3DB.delete(new String[] { "Output" });
                dbManager.ungetCustomDB(mp3DB);
            } catch (Exception ex) {
                Logger.error("Cannot delete MP3 current config!!!", ex);
            }
        }
        dbDeleted = true;
    }

    public Timer getTimerService() {
        return activator.getTimerService();
    }

    /**
     * The title is cached so activate can show it again on a GUI created later.
     */
    public void setTitle(String title) {
        currentTitle = title;
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setTitle(title);
        }
    }

    /**
     * Replaces the playlist and selects its first entry. When this is not part of activate's
     * restore and a track is still playing, play() starts the new selection.
     */
    public void fillMediaFiles(Vector files) {
        Logger.debug("Filling GUI media files!");
        currentPlayList = files;
        if (files.size() > 0) {
            currentPlayIndex = 0;
        } else {
            // With an empty list playback stops and the old index is kept; play() then rejects it
            // because it is out of range.
            stop();
        }

        if (realApp != null) {
            ((KPlayerGUIIF)realApp).fillMediaFiles(currentPlayList);
            ((KPlayerGUIIF)realApp).setFilesPosition(currentPlayIndex);
        }
        if (ignoreRestarting) {
            return;
        }
        if (trackPlayer.isPlaying()) {
            play();
        }
    }

    public KPanel getVideoPane() {
        return trackPlayer.getVideoPane();
    }

    public PComponent getVideoParent() {
        if (realApp != null) {
            return ((KPlayerGUIIF)realApp).getVideoPanel();
        }
        return null;
    }

    public void setCurrentPlayTime(long tl) {
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setCurrentPlayTime(tl);
        }
    }

    public void setRepeatControls(int position) {
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setRepeatControls(position);
        }
    }

    public void setTotalPlayTime(long tl, boolean isVideo) {
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setTotalPlayTime(tl, isVideo);
        }
    }

    public void setPlayingControls() {
        // Tells the shell that this application is playing in the background, before the GUI is
        // updated.
        KShell shell = activator.getShell();
        if (shell != null) {
            shell.changeBackgroundPlayingApplication(getType(), true);
        }
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setPlayingControls();
        }
    }

    public void setStoppedControls() {
        // Releases the sound level that play() or pause0 acquired, then clears the shell's
        // background-playing mark.
        exitSoundLevel();
        KShell shell = activator.getShell();
        if (shell != null) {
            shell.changeBackgroundPlayingApplication(getType(), false);
        }
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setStoppedControls();
        }
    }

    public void setPausedControls() {
        // Releases the sound level like stop does, but leaves the shell's background-playing mark
        // as it is.
        exitSoundLevel();
        activator.getShell();
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setPausedControls();
        }
    }

    public void setNextDirEnabled(boolean enabled) {
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setNextDirEnabled(enabled);
        }
    }

    public void setPrevDirEnabled(boolean enabled) {
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setPrevDirEnabled(enabled);
        }
    }

    public int getCurrentPlayIndex() {
        return currentPlayIndex;
    }

    /**
     * Picks a uniform index from 0 to size-1, which may be the current one. It needs a valid
     * current index: with -1 or an empty list it returns null and leaves the index at -1.
     */
    public String getRandom() {
        String file = null;
        if (currentPlayIndex < 0 || currentPlayList.size() <= 0) {
            currentPlayIndex = -1;
        } else {
            int r = random.nextInt(currentPlayList.size());
            currentPlayIndex = r;
            file = getSelectedRelativePath();
        }
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setFilesPosition(currentPlayIndex);
        }
        return file;
    }

    /**
     * Advances and wraps: with 3 files, 0 becomes 1, 1 becomes 2 and 2 becomes 0. From -1 it
     * selects 0. An index already past the end returns null and stays unchanged. The GUI position
     * is always refreshed.
     */
    public String selectNext() {
        String file = null;
        int nextPlayIndex = currentPlayIndex + 1;

        if (currentPlayList.size() > 0 && nextPlayIndex < currentPlayList.size()) {
            currentPlayIndex = nextPlayIndex;
            file = getSelectedRelativePath();
        } else if (currentPlayList.size() == 0) {
            currentPlayIndex = -1;
        } else {
            // Wrap around to the first file after the last one
            if (currentPlayIndex == (currentPlayList.size() - 1)) {
                currentPlayIndex = 0;
                file = getSelectedRelativePath();
            }
        }
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setFilesPosition(currentPlayIndex);
        }
        return file;
    }

    /**
     * Does not wrap: from 2 it moves to 1, while at 0 it stays and returns null. An empty list
     * clears the selection.
     */
    public String selectPrevious() {
        String file = null;
        if (currentPlayList.size() == 0) {
            currentPlayIndex = -1;
        } else {
            if (currentPlayIndex != 0 && currentPlayIndex - 1 >= 0 && currentPlayIndex - 1 < currentPlayList.size()) {
                currentPlayIndex--;
                file = getSelectedRelativePath();
            }
        }
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setFilesPosition(currentPlayIndex);
        }
        return file;
    }

    /**
     * Re-selecting the current index returns its path without a GUI update. A negative index
     * clears the selection, and an index past the end keeps the current selection but returns
     * null.
     */
    private String selectTarget(int index) {
        String file = null;
        if (currentPlayIndex == index) {
            return getSelectedRelativePath();

        } else if (index < 0) {
            currentPlayIndex = -1;
        } else {
            if (index < currentPlayList.size()) {
                currentPlayIndex = index;
                file = getSelectedRelativePath();
            }
        }
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).setFilesPosition(currentPlayIndex);
        }
        return file;
    }

    public void play() {
        // A sound level must be granted before anything plays; the one path that gives up
        // afterwards, an invalid index, releases it again.
        if (!enterSoundLevel()) {
            return;
        }
        synchronized (synchObject) {

            if (currentPlayIndex < 0 || currentPlayIndex > (currentPlayList.size() - 1)) {
                exitSoundLevel();
                return;
            }
            toPlay = true;
            // When paused in state 300 on the selected track, playback resumes with goOn instead
            // of restarting, after the cached volume and mute are reapplied.
            if (trackPlayer.isPlaying()) {
                if (trackPlayer.getState() == 300) {
                    String path = getSelectedRelativePath();
                    if (path.equals(trackPlayer.getTrackURL())) {
                        Logger.debug("[wrapper] before goOn(): set volume="
                                        + currentVolume + ", set mute=" + getMuted());
                        trackPlayer.setVolume(currentVolume);
                        trackPlayer.setMute(getMuted());
                        if (trackPlayer.goOn()) {
                            setPlayingControls();
                        }
                        return;
                    } else {
                        trackPlayer.play(path);
                        pause();
                    }
                }
            }
            trackPlayer.play(getSelectedRelativePath());
        }
    }

    public String createFileURI(String relativePath) {
        // A null URI makes the manager fall back to empty dirs; the caller still receives null.
        String uri = inOutMngr.createFileURI(relativePath);
        if (uri == null) {
            inOutMngr.fillEmptyDirs();
        }
        return uri;
    }

    public void unmountShareAfterPlay() {
    }

    /**
     * Callers must ensure the index is in range; elementAt throws otherwise.
     */
    private String getSelectedRelativePath() {
        return (String)currentPlayList.elementAt(currentPlayIndex);
    }

    public void displayAudio() {
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).displayAudio();
        }
    }

    public void addVideoTime() {
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).addVideoTime();
        }
    }

    public int getVolume() {
        return currentVolume;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        // The player is updated before the field, so activate sends the GUI the value the player
        // already has.
        trackPlayer.setMute(muted);
        this.muted = muted;
    }

    // Set volume and store it in the config
    public void setVolume(int currentVolume) {
        // Returns early when the value is unchanged, e.g. 50 to 50 saves nothing. The value is
        // stored as a byte, so callers keep it within 0..100, as handleRequestSynch does.
        try {
            if (this.currentVolume == currentVolume) {
                return;
            }
            this.currentVolume = currentVolume;
            saveConfigProperty(new String[] { APP_TYPES[0] }, "DEFAULT_VOL", new Byte(
                (byte)currentVolume));
            trackPlayer.setVolume(currentVolume);
            if (realApp != null) {
                Logger.debug("Setting new volume: " + currentVolume);
                ((KPlayerGUIIF)realApp).setVolume(currentVolume);
            }
        } catch (Exception ex) {
            Logger.error("Cannot set volume!", ex);
        }
    }

    public int getRepeatControl() {
        return repeatControl;
    }

    public boolean isPlaying() {
        return trackPlayer.isPlaying();
    }

    public boolean isVideo() {
        return trackPlayer.isVideo();
    }

    boolean isVideoSuppressed() {
        return videoSuppressed;
    }

    public void showHideVideo(boolean visible) {
        // Runs under the track player's monitor. Showing calls displayVideo(null); hiding only
        // makes the video pane invisible.
        synchronized (trackPlayer) {
            Logger.debug("showHideVideo: " + visible + ", isVideoPlaying:" + isVideo());

            videoSuppressed = !visible;
            if (isPlaying() && isVideo()) {
                if (visible) {
                    try {
                        trackPlayer.displayVideo(null);
                    } catch (Exception e) {
                        Logger.error("cannot restore video window", e);
                    }
                } else {
                    ((PComponent)getVideoPane()).setVisible(false);
                }
            }
        }
    }

    void removeVideoWindow() {
        Logger.debug("removeVideoWindow");
        KPanel videoPane = getVideoPane();
        if (videoPane != null) {
            // The pane is hidden and detached only while it still has a parent, so repeated calls
            // are harmless.
            if (((PComponent)videoPane).getParent() != null) {
                ((PComponent)videoPane).setVisible(false);
                ((PComponent)videoPane).getParent().remove(videoPane);
            }
        }
    }

    public void stop() {
        // toPlay is cleared even when nothing plays, so a pending resumeSound is cancelled.
        toPlay = false;
        if (!trackPlayer.isPlaying()) {
            return;
        }
        synchronized (synchObject) {
            Logger.debug("Player STOP!");
            trackPlayer.stopCurrent();
        }
    }

    /**
     * Same as stop without taking synchObject; used by showPlayerErrorDialog.
     */
    private void stopOnError() {
        toPlay = false;
        if (!trackPlayer.isPlaying()) {
            return;
        }
        Logger.debug("Player STOP!");
        trackPlayer.stopCurrent();
    }

    public void pause() {
        synchronized (synchObject) {
            toPlay = false;
            pause0();
        }
    }

    // Toggles between paused and playing
    private void pause0() {
        Logger.debug("Player PAUSE!");
        try {
            if (!trackPlayer.isPlaying()) {
                return;
            }
            int state = trackPlayer.getState();
            if (state == 400) {
                trackPlayer.pause();
                setPausedControls();
            } else if (state == 300) {
                if (!enterSoundLevel()) {
                    return;
                }
                Logger.debug("[wrapper] before goOn(): set volume="
                                + currentVolume + ", set mute=" + getMuted());
                trackPlayer.setVolume(currentVolume);
                trackPlayer.setMute(getMuted());
                if (trackPlayer.goOn()) {
                    setPlayingControls();
                }
                if (!trackPlayer.isPlaying()) {
                    setStoppedControls();
                }
            }
        } catch (Exception ex) {
            Logger.error("Media exception.", ex);
        }
    }

    /**
     * At the first index the track always restarts. Otherwise, while playing, a position above 400
     * restarts the track and a smaller one goes to the previous track; for video 250 is subtracted
     * first, so 600 becomes 350 and moves back.
     */
    public void rewind() {
        Logger.debug("Player Rewind!!!");
        if (currentPlayIndex == 0) {
            trackPlayer.restartTrack();
            setCurrentPlayTime(0l);
        } else {
            if (trackPlayer.isPlaying()) {
                long mediaTime = trackPlayer.getMediaTime();
                if (trackPlayer.isVideo()) {
                    mediaTime -= 250;
                }

                if (mediaTime > 400) {
                    trackPlayer.restartTrack();
                    setCurrentPlayTime(0l);
                } else {
                    String prevURL = selectPrevious();
                    // play() runs only when the previous selection differs from the track that is
                    // playing.
                    if (!trackPlayer.getTrackURL().equals(prevURL)) {
                        play();
                    }
                }
            } else {
                selectPrevious();
            }
        }
    }

    public void ffd() {
        Logger.debug("Player Fast Forward!!!");
        // At the end of the list selectNext wraps to 0; play() starts it only if it is not already
        // the playing track.
        if (trackPlayer.isPlaying()) {
            String nextURL = selectNext();
            if (!trackPlayer.getTrackURL().equals(nextURL)) {
                play();
            }
        } else {
            selectNext();
        }
    }

    public void jump(int index) {
        // Selecting the current index does nothing, so the playing track is not restarted.
        if (currentPlayIndex == index) {
            return;
        }
        Logger.debug("Player jump to " + index + "!!!");
        if (trackPlayer.isPlaying()) {
            String targetURL = selectTarget(index);
            if (!trackPlayer.getTrackURL().equals(targetURL)) {
                play();
            }
        } else {
            selectTarget(index);
        }
    }

    public void repeat() {
        Logger.debug("Player Repeat!");
        // Steps 0, 1, 2 and then back to 0; each step is sent to the GUI.
        if (repeatControl == 2) {
            repeatControl = 0;
            setRepeatControls(repeatControl);
            return;
        }
        repeatControl++;
        setRepeatControls(repeatControl);
    }

    public Image getAlbumImage(Image waitIcon) {
        // Bounds check: null is returned when nothing valid is selected.
        if (currentPlayList != null && currentPlayIndex < currentPlayList.size()
                && currentPlayIndex >= 0) {
            String filename = (String)currentPlayList.elementAt(currentPlayIndex);
            return inOutMngr.getImage(filename, waitIcon);
        }
        return null;
    }

    /**
     * Each output or directory change by the user is saved straight away.
     */
    public void setOutput(int output) {
        inOutMngr.setOutput(output);
        saveCurrentSettings();
    }

    public void nextDir() {
        inOutMngr.fillInNextDir();
        saveCurrentSettings();
    }

    public void prevDir() {
        inOutMngr.fillInPrevDir();
        saveCurrentSettings();
    }

    public void fillInDir(String shareName, String newDir) {
        // Share and directory change under the activation lock; saving happens outside it.
        synchronized (activateDeactivateObject) {
            inOutMngr.setShareName(shareName, false);
            inOutMngr.fillInDir(newDir);
        }
        saveCurrentSettings();
    }

    public Hashtable loadMeta() {
        // An empty table stands for "no metadata" when nothing is selected.
        if(currentPlayIndex < 0 || currentPlayIndex >= currentPlayList.size()) {
            return new Hashtable(1);
        }
        String file = (String)currentPlayList.elementAt(currentPlayIndex);
        return inOutMngr.loadMeta(file);
    }

    /**
     * Unlike pause(), this keeps toPlay and takes no lock, so resumeSound can restart playback
     * afterwards.
     */
    public void pauseSound() {
        pause0();
    }

    public void resumeSound() {
        if (toPlay) {
            play();
        }
    }

    /**
     * A request is dropped when 5 are queued or when it equals the last queued task. The runner is
     * marked running before it is handed to the thread pool, so a second request only enqueues.
     * Without a pool the queue is processed on the caller's thread.
     */
    public synchronized void handleRequest(int dpId, Object data) {
        Logger.debug("DP Action received on DP with id: " + dpId + " data: " + data);
        synchronized (dpTasks) {
            if (dpTasks.size() < 5) {
                DPTask lastTask = (dpTasks.size() > 0)
                        ? (DPTask)dpTasks.lastElement()
                        : null;
                DPTask newTask = new DPTask(dpId, data);
                if (lastTask != null && newTask.equals(lastTask)) {
                    Logger.debug("Ignoring the same queued DP task!");
                    return;
                }
                Logger.debug("Enqueue task to queue processor!");
                dpTasks.add(newTask);
                if (taskRunner.isRunning()) {
                    Logger.debug("Queue processor already running!");
                    return;
                }
                ThreadPoolManager tpManager = activator.getThreadPoolManager();
                taskRunner.setRunning();
                if (tpManager != null) {
                    Logger.debug("Start queue processor!");
                    tpManager.execute(taskRunner, "MP3 dp task runner");
                } else {
                    Logger.error("Thread pool manager is not available!");
                    taskRunner.run();
                }
            } else {
                Logger.debug("Too many enqueued operations. This one is ignored!");
            }
        }
    }

    /**
     * The first switch brings the player screen up for commands that need the GUI and aborts if no
     * shell is available; the second switch carries out the command.
     */
    void handleRequestSynch(DPTask dpTask) {
        int dpId = dpTask.dpId;
        Object data = dpTask.data;
        switch (dpId) {
            case DP_FAVORITE_1:
            case DP_FAVORITE_2:
            case DP_FAVORITE_3:
            case DP_FAVORITE_4:
            case DP_FAVORITE_5:
            case DP_PLAY:
            case DP_NEXT:
            case DP_PREV:
                if (realApp == null) {
                    KShell shell = activator.getShell();
                    if (shell != null) {
                        shell.showScreen(new String(APP_TYPES[0]), -1);
                    } else {
                        Logger.error("Shell not available to show the application!");
                        return;
                    }
                }
                break;
        }

        switch (dpId) {
            case DP_FAVORITE_1:
            case DP_FAVORITE_2:
            case DP_FAVORITE_3:
            case DP_FAVORITE_4:
            case DP_FAVORITE_5:
                closeFileBrowserIfOpened();
                stop();
                // Favourite ids 0..4 index the two favourite arrays directly.
                fillInDir(favouritesShares[dpId], favourites[dpId]);
                play();
                break;
            case DP_VOLUME:
                // Volume is clamped: 130 becomes 100 and -5 becomes 0.
                int vol = ((Number)data).intValue();
                if (vol > 100) {
                    vol = 100;
                }
                if (vol < 0) {
                    vol = 0;
                }
                setVolume(vol);
                if (realApp != null) {
                    ((KPlayerGUIIF)realApp).setVolume(vol);
                }
                break;
            case DP_PLAY:
                if (((Boolean)data).booleanValue()) {
                    closeFileBrowserIfOpened();
                    play();
                }
                break;
            case DP_PAUSE:
                try {
                    // Pauses only while playing in state 400; this path returns before saving
                    // settings.
                    if (((Boolean)data).booleanValue()) {
                        if (trackPlayer.isPlaying()) {
                            int state = trackPlayer.getState();
                            if (state == 400) {
                                pause();
                                return;
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("Media exception.", ex);
                }
                break;
            case DP_STOP:
                if (((Boolean)data).booleanValue()) {
                    stop();
                }
                break;
            case DP_NEXT:
                if (((Boolean)data).booleanValue()) {
                    // Next works only below the last index, so a data point never wraps to the
                    // first file.
                    if (getCurrentPlayIndex() < (currentPlayList.size() - 1)) {
                        ffd();
                    }
                }
                break;
            case DP_PREV:
                if (((Boolean)data).booleanValue()) {
                    // Previous needs a valid selection.
                    if (getCurrentPlayIndex() >= 0) {
                        rewind();
                    }
                }
                break;
            default:
                // Unknown ids return without saving settings.
                return;
        }
        // Settings are saved after every handled command.
        saveCurrentSettings();
    }

    private void closeFileBrowserIfOpened() {
        if (realApp != null) {
            ((KPlayerGUIIF)realApp).closeFileBrowserIfOpened();
        }
    }

    protected void showAlbumImage(Image album) {
        if (realApp != null) {
            ((KPlayer)realApp).showAlbumImage(album);
        }
    }

    /**
     * Return the cached information to the shell for the State save Node
     */
    public StateNode getState() {
        // The node holds "@DS_PLAYING" as "[share]url" while playing, e.g. "[SHARE1]dir/a.mp3",
        // and a DATA_POINTS child.
        StateNode node = new StateNode();
        node.setName(appType);

        if (trackPlayer != null) {
            if (trackPlayer.isPlaying()) {
                node.setProperty("@DS_PLAYING", ("[" + inOutMngr.getShareName()
                                + "]" + trackPlayer.getTrackURL()));
            }
        }

        StateNode dataPoints = new StateNode();
        dataPoints.setName("DATA_POINTS");
        // Ids 0 to 10 match the DP_* constants; only non-null raw values are stored.
        for (int i = 0; i < 11; i++) {
            byte[] dpValue = getDataPointRawValue(i);
            if (dpValue != null) {
                dataPoints.setProperty("@DS_VALUE" + i, dpValue);
            }
        }
        node.addChild(dataPoints);
        return node;
    }

    public void fullSizeVideo() {
        trackPlayer.fullSizeVideo();
    }

    public PComponent getUI() {
        if (realApp != null) {
            return realApp.getUI();
        }
        return null;
    }

    public String getPropertyFromFileBrowsera(String shareName, String property) {
        // Reads a property from the file browser's "CP-FILE"/shareName config; null when either is
        // missing.
        KApplication fileBrowserApp = activator.getFileBrowser();
        if (fileBrowserApp != null) {
            ConfigNode cfNode = fileBrowserApp.getConfig(new String[] { "CP-FILE", shareName });
            if (cfNode != null) {
                return (String)cfNode.getProperty(property);
            }
        }
        return null;
    }

    public void showShareErrorDialog() {
        // Share names starting with "share" in any case, e.g. "SHARE1", get the network-share
        // message.
        if (inOutMngr.getShareName() != null
                && inOutMngr.getShareName().toLowerCase().startsWith("share")) {
            showErrorDialog("Message.MOUNT_NET_SHARE_FAILED", 2);
        } else {
            showErrorDialog("Message.MOUNT_STORAGE_FAILED", 2);
        }
    }

    public void showPlayerErrorDialog() {
        try {
            stopOnError();
        } catch (Exception e) {
        }

        // A tick lower than the stored one resets it. With a last dialog at 10000 the dialog is
        // skipped at 11500 and shown at 12100.
        if (cannotPlayTime > Time.getTick()) {
            cannotPlayTime = 0;
        }
        if (Time.getTick() - cannotPlayTime > 2000l) {
            showErrorDialog("MPlayer.Message.CANNOT_PLAY_FILE", 2);
            cannotPlayTime = Time.getTick();
        }
    }

    public void showErrorDialog(String messageKey, int warningType) {
        Logger.debug("Showing Error Dialog: " + messageKey);
        try {
            KShell shell = activator.getShell();
            if (shell != null) {
                shell.showSystemMessage(warningType, messageKey, new Object[] {});
            }
        } catch (Throwable ex) {
            Logger.error("Cannot show error dialog: " + messageKey, ex);
        }
    }

    public boolean isScreenSaverSuppressed() {
        // The screen saver is suppressed unless ACTIVATE_SCREEN_SAVER is set to true.
        return !getBoolean("ACTIVATE_SCREEN_SAVER", false);
    }

    public boolean isPinnedOnTop() {
        // The first call after activate answers from ACTIVATE_PIN_ON_TOP (default true); later
        // calls defer to the superclass.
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

    private class TaskRunner implements Runnable {
        /**
         * Clears the flag and the queue; a running loop exits after its current task.
         */
        public void stop() {
            isRunning = false;
            synchronized (dpTasks) {
                dpTasks.removeAllElements();   
            }
        }

        private boolean isRunning = false;

        /**
         * Processes the head under SYNC_DP_PROCESSING, then removes it and stops once the queue is
         * empty; the head still counts toward the limit of 5 while it runs.
         */
        public void run() {
            while (isRunning) {
                DPTask task = (DPTask)dpTasks.elementAt(0);
                synchronized (SYNC_DP_PROCESSING) {
                    handleRequestSynch(task);
                }
                synchronized (dpTasks) {
                    if (dpTasks.size() > 0) {
                        dpTasks.remove(0);
                    }
                    if (dpTasks.size() == 0) {
                        isRunning = false;
                    }                    
                }
            }
        }

        void setRunning() {
            isRunning = true;
        }

        boolean isRunning() {
            return isRunning;
        }
    }

    /**
     * intern() returns the canonical instance of this literal, so any code locking the same
     * interned string shares this monitor.
     */
    private static final String SYNC_DP_PROCESSING = new String("ASYNC_DP_PROCESSING").intern();
    /**
     * Filled lazily by the lookups above; a missing class becomes a NoClassDefFoundError.
     */
    static Class dbManagerClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
