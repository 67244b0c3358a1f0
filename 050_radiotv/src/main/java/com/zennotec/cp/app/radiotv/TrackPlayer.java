/*
 * Plays radio and TV streams through a javax.microedition.media Player, and follows the stream's
 * ICY metadata. play resolves a URL or playlist and hands each candidate to playMedia/playMediaS,
 * which builds or reuses a player, shows video for TV and applies volume. While a radio stream
 * plays, a timer repeatedly calls readShoutCastInfo over a separate HTTP connection. playerUpdate,
 * stopCurrent and interrupt tear a stream down, and they coordinate through the shared player
 * reference and the progress, userStop and isManualStop flags. The owner calls
 * registerEventHandler after construction and deactivate last.
 */
package com.zennotec.cp.app.radiotv;

import com.zennotec.cp.app.gui.ThickColorBorder;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mbs.services.media.control.SourceControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.nativewm.NComponent;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import javazoom.spi.mpeg.sampled.file.tag.IcyInputStream;
import javazoom.spi.mpeg.sampled.file.tag.IcyTag;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Listens to three sources: player close and error callbacks, timer ticks that drive metadata
 * polling, and OSGi events that ask the full-screen video to close.
 */
public class TrackPlayer implements PlayerListener, TimerListener, EventHandler {
    /**
     * One timer id serves both to schedule the metadata poll in timer and to remove it in
     * playerUpdate.
     */
    private static final int META_INFO_TIMER = 1;

    final static int RECONNECT_TIMER         = 2;

    /**
     * The small video panel is 280x210 and is placed against the right edge of the video parent,
     * so a parent 800 wide gives x = 800 - 280 = 520.
     */
    private static int VIDEO_WIDTH            = 280;
    private static int VIDEO_HEIGHT           = 210;
    /**
     * Both the full-size panel and the video panel are set to these bounds while full screen is
     * on.
     */
    private static int FULL_SCREEN_WIDTH      = 800;
    private static int FULL_SCREEN_HEIGHT     = 480;

    private static int FULL_SCREEN_HEIGHT_STATUSBAR = 430;
	
	
	
    /**
     * A non-null player is what isPlaying reports as playing, even when the player is merely
     * prefetched or stopped.
     */
    private Player  player;
    /**
     * Kept across tracks so that, when useSetSource is on, a new URL can be swapped into it rather
     * than a new player being created.
     */
    private Player  cachedPlayer;
    private SourceControl  cachedSourceControl;
    private VideoControl videoControl;
    private VolumeControl volumeControl;

    /**
     * When present, this mixer control takes all volume and mute changes, and the player's own
     * volumeControl stays null.
     */
    private VolumeControl alsaVolumeControl;

    private RadioTVWrapper wrapper;
    /**
     * Holds the last URL given to playMediaS, or "" before any play; the metadata poll reads it.
     */
    private String  trackURL         = "";

    /**
     * Holds the native video component and is moved between the video parent and fullSizePanel as
     * full screen toggles.
     */
    KPanel          tempPanel        = null;
    private KPanel  fullSizePanel    = null;
    NComponent      videoNComponent  = null;
    /**
     * Set for the whole of playMediaS, which rejects nested starts while it is set; playerUpdate
     * also checks it so that a close during a start does not clear the player.
     */
    private boolean progress         = false;
    /**
     * Set by stopCurrent and cleared after prefetch; while it is set, playerUpdate leaves the
     * player reference alone.
     */
    private boolean userStop         = false;
    private boolean playingVideo     = false;

    private boolean isTV             = false;
    /**
     * True only when the system property mp3.player.usesetsource equals "true", ignoring case.
     */
    private boolean useSetSource     = Boolean.getBoolean("mp3.player.usesetsource");
    /**
     * Set by stopCurrent before closing, so that playerUpdate skips the reconnect and the error
     * dialog; playMediaS clears it.
     */
    private boolean isManualStop;
    /**
     * Created only for TV; it stays null otherwise.
     */
    private MouseListener videoMouseListener;
    private boolean isFullScreen;
    /**
     * Non-null while the event handler is registered, which guards against registering twice.
     */
    private ServiceRegistration eventHandlerReg;

    

    /**
     * Builds the video panels once per wrapper and picks a volume backend, so isTV is fixed for
     * the lifetime of the object.
     */
    TrackPlayer(RadioTVWrapper wrapper) {
        this.wrapper = wrapper;
        this.isTV = wrapper.isTV();

        
        tempPanel = new TrackPlayerVideoPanel(this, null, "TV_Videopanel");
        
        Color color = LookAndFeel.getLFColor("PushButton",
                "Function Line Light");
        tempPanel.setBorder(new ThickColorBorder(color, color, color, color,
                1));
        
        // The player renders video into this component through initDisplayMode in displayVideo.
        videoNComponent = new NComponent();
        tempPanel.add(videoNComponent);

        
        // A press on the full-size panel, the video panel or the native component leaves full
        // screen, because fullSizeVideo(true) adds this listener to all three.
        if (isTV) {
            fullSizePanel = new KPanel(null, "WebTV-FullSizePanel");
            fullSizePanel.setBounds(0, 0, FULL_SCREEN_WIDTH, FULL_SCREEN_HEIGHT);
            videoMouseListener = new MouseListener() {
                public void mouseEntered(MouseEvent e) {
                }

                public void mouseExited(MouseEvent e) {
                }

                public void mousePressed(MouseEvent e) {
                    Logger.debug("full size video mouse pressed: " + e);
                    fullSizeVideo(false);
                }

                public void mouseReleased(MouseEvent e) {
                }

                public void mouseClicked(MouseEvent e) {
                }
            };
        }

        // Throwable is caught so that a missing native mixer, including a linkage error, falls
        // back to the player's own volume control.
        try {
            alsaVolumeControl = MixerFactory.getVolumeControl("PCM");
        } catch (Throwable t){
            Logger.error("alsa mixer unavailable! Using mplayer volumeControl...", null);
            alsaVolumeControl = null;
        }
    }

    public boolean hasPersistentVolumeControls(){
        return alsaVolumeControl != null;
    }

    /**
     * Gates a start on the wrapper's sound channel. If no player exists after the attempt (playing
     * was forbidden or the start failed), the channel is released again so it is not held by
     * nothing.
     */
    private void playMedia(String playUrl, boolean showErrorDialog) {
        // do not allow two stations playing at same time
        if (!wrapper.enterSoundLevel()) {
            Logger.error("sound channel occupied, skip starting new station: " + playUrl); return;
        }
        if (wrapper.isPlayingAllowed()) {
            playMediaS(playUrl, showErrorDialog);
        } else {
            Logger.debug("Playback temporary forbidden for application "
                    + ((DefaultCPConfigurable) wrapper).getType()
                    + ", now another Media Application is shown");
        }
        if (!isPlaying()) {
            wrapper.exitSoundLevel();
        }
    }

    /**
     * Creates or reuses the player, realizes it, attaches video and volume, starts it and begins
     * metadata polling. Any failure ends with the player released unless it reached STARTED, which
     * lets play move on to the next track.
     */
    private synchronized void playMediaS(String playUrl, boolean showErrorDialog) {
        // do not allow two stations playing at same time
        if (progress) {
            Logger.error("still starting, skip starting new station: " + playUrl); return;
        }
        progress = true;
        String url = playUrl;
        // An empty URL still stops whatever is playing, so the caller ends up silent instead of
        // keeping the old stream.
        if (playUrl == null || playUrl.length() == 0) {
            Logger.error("Missing Play URL.");
            progress = false;
            try {
                stopCurrent();
            } catch (Exception ex) {}
            return;
        }
        
        playingVideo = false;
        Logger.debug("Initializing media for url: " + url);
        
        //remember last playUrl
        this.isManualStop = false;
        // Recorded before creation, so getLastUsedURL and the metadata poll see the new URL even
        // if this start fails.
        this.trackURL = url;
        try {
            // When setSource reuse is enabled and a cached player that is not closed has its
            // SourceControl, the URL is swapped into that player instead of building a new one.
            if (useSetSource && cachedPlayer!= null && cachedPlayer.getState() != Player.CLOSED && cachedSourceControl != null){
                try {
                    cachedSourceControl.setSource(playUrl);
                    player = cachedPlayer;
                    Logger.debug("Using cached player via setting new Source in the SourceOontrol!");
                } catch (Exception ex){
                    Logger.error("Cannot use the same player!!!", ex);
                }
                
            } else {
                Logger.debug("No cached player available!:"+cachedPlayer+":"+cachedSourceControl);
            }
            if (player == null){
                player = Manager.createPlayer(getOptions(playUrl));
                cachedPlayer = player;
            }
            
            // stopCurrent and playerUpdate lock the same player object, so a stop cannot
            // interleave with this setup.
            synchronized (player) {
                Logger.debug("Player Created");
                player.addPlayerListener(this);
                // Controls are requested only after realize, because the Player interface does not
                // hand out controls while unrealized.
                player.realize();
    
                Logger.debug("Player Realized");
                
                // only video has video control
                if (isTV) {
                    Control control = ((Controllable) player)
                            .getControl(VideoControl.class.getName());
                    
                    if (useSetSource){
                        try {
                            cachedSourceControl = (SourceControl)
                                    ((Controllable) cachedPlayer)
                                              .getControl(SourceControl.class.getName());
                            Logger.debug("Source Control obtained!!!"+cachedSourceControl);
                        } catch (Exception ex){
                            cachedSourceControl = null;
                            cachedPlayer = null;
                        }
                    }
                    
                    // instanceof is false for null, so a stream without a video control leaves
                    // playingVideo false and is treated as audio.
                    if (control instanceof VideoControl) {
                        Logger.debug("Video Control add entered");
                        playingVideo = true;
                        videoControl = (VideoControl)control;
                        displayVideo((videoControl));
                        
                    } else {
                        Logger.debug("No video control for " + playUrl + ". Audio file!");
                    }
                }

                // prefer the ALSA mixer if available
                
                if (alsaVolumeControl != null){
                    // The mixer gets the stored level and mute before prefetch, so the first
                    // audible output already uses them.
                    alsaVolumeControl.setLevel(wrapper.getVolume());
                    alsaVolumeControl.setMute(wrapper.getMuted());
                    Logger.debug("alsaVolumeControl: initialValue="+wrapper.getVolume()+", muted="+wrapper.getMuted());
                } 
                player.prefetch();
                userStop = false;
    
                // otherwise use the player's own volume control
                volumeControl = null;
                if (alsaVolumeControl == null){
                    Control vcontrol = ((Controllable) player)
                                            .getControl(VolumeControl.class.getName());
                    if (vcontrol != null && vcontrol instanceof VolumeControl) {
                        Logger.debug("Volume Control got - " + vcontrol);
                        volumeControl = (VolumeControl) vcontrol;
                        int initialVolume = volumeControl.getLevel();
                        // The level is written only when it differs from what the player reports.
                        if (initialVolume != wrapper.getVolume()){
                            volumeControl.setLevel(wrapper.getVolume());
                        }
                        volumeControl.setMute(wrapper.getMuted());
                        Logger.debug("VolumeControl: initialValue=" + initialVolume+", muted="+wrapper.getMuted());
                    } else {
                        Logger.error("Invalid VolumeControl : " + vcontrol);
                    }
                }
    
                int state = player.getState();
                Logger.debug("player state: " + state);
                // start is called only when prefetch has not already left the player in STARTED.
                if(state != Player.STARTED) {
                    Logger.debug("Manually start player");
                    player.start();
                }
                checkMetaInfo("started");
                
                // shoutcast info
                startMetaReader();
            }
        } catch (Throwable t) {
            if (showErrorDialog) {
                wrapper.showErrorDialog("RADIOTV.Message.UNVAILABLE_STREAM", null);
            }
            Logger.error("Cannot play '" + playUrl + "'", t);
            if (player != null && player.getState() != Player.STARTED) {
                try { 
                    player.deallocate();
                    player = null; cachedPlayer = null;
                } catch (Throwable th){}
            }
        } finally {
            // Reset in finally, so a thrown error cannot leave later starts blocked forever.
            progress = false;
        }
        
        
    }

    /**
     * TV never polls metadata. For radio, the first poll runs at once on the calling thread,
     * inside playMediaS's lock.
     */
    private void startMetaReader() {
        // do not schedule extra timers for tv
        if (isTV) {
            return;
        }
        timer(META_INFO_TIMER);
    }

    /**
     * schedule next iteration.
     * @see com.zalnoren.util.timer.TimerListener#timer(int)
     */
    public void timer(int t) {
        // no more extra schedules if stopped
        if (!isPlaying()) {
            return;
        }
        
        // Each tick polls once and re-registers itself only when readShoutCastInfo returns false,
        // so any failure or an mms: URL ends the polling.
        boolean exitError = readShoutCastInfo();
        // reschedule
        if (wrapper != null && !exitError) {
            Timer timer = wrapper.getTimer();
            timer.addNotifyListener(this, 1 /* priority*/, 0, 5000L, META_INFO_TIMER);
        }
    }

    /**
     * Only logs data. Each metadata key and value is written to the meta log, and an ID_FILENAME
     * key also logs the current trackURL.
     */
    private void checkMetaInfo(String prefix) {
        if (!Logger.isMetaDebugOn()) {
            return; // disabled by default
        }
        try {
            MetaDataControl meta = (MetaDataControl) ((Controllable) player)
                    .getControl(MetaDataControl.class.getName());
            if (meta != null) {
                String[] keys = meta.getKeys();
                for (int i = 0; i < keys.length; i++) {
                    String key = keys[i];
                    Logger.debugMetaInfo(prefix + "[meta] <" + key + "> = '"
                            + meta.getKeyValue(key) + "'");
                    if (key != null && key.equals("ID_FILENAME")) {
                        Logger.debugMetaInfo("Playlist Track (Proxy?): "
                                + trackURL);
                    }
                }
            }
        } catch (Throwable t) {
            Logger.error("Cannot get meta info when " + prefix, t);
        }
    }

    
    /**
     * Opens its own HTTP connection to trackURL, separate from the player's stream, to read ICY
     * headers and skip past the first metadata block. It returns true to stop further polling and
     * false to schedule the next poll.
     */
    private boolean readShoutCastInfo() {
        // no more extra schedules if stopped
        if (!isPlaying()) {
            return true;
        }
        try {
            if (trackURL == null) {
                throw new RuntimeException("No current track");
            }
            // mms: URLs cannot be opened as HTTP here, so polling stops for them without an error
            // being logged.
            if (trackURL.startsWith("mms:")) {
                return true;
            }
            URLConnection conn = new URL(trackURL).openConnection();
            boolean isShoutCast = false;
            
            // Only the first four bytes are inspected to spot an ICY status line; the Icy-Metadata
            // request header asks the server to interleave metadata.
            int toRead = 4;
            byte[] head = new byte[toRead];
            
            //intitialize
            conn.setRequestProperty("Icy-Metadata", "1");
            conn.setRequestProperty("Connection", "keep-alive");
            
            // Get the response
            lastMetaInfoStream = conn.getInputStream();
            
            // identify ICY format via the first bytes
            BufferedInputStream bInputStream = 
                new BufferedInputStream(lastMetaInfoStream);
            // mark and reset give the peeked bytes back, so the ICY parser sees the response from
            // its first byte.
            bInputStream.mark(toRead);
            int read = bInputStream.read(head, 0, toRead);
            // Needs at least three bytes matching "ICY" in any case; for example, a response
            // starting "ICY 200 OK" gives a head of "ICY " and is taken as ICY.
            if ((read>2)&&((head[0]=='I')|(head[0]=='i'))&&((head[1]=='C')|(head[1]=='c'))&&((head[2]=='Y')|(head[2]=='y'))) {
                isShoutCast = true;
            }
            bInputStream.reset(); // again from beginning
            InputStream inputStream = null;
            IcyInputStream icyStream = null;
            Map responseHeaders = conn.getHeaderFields();
            String metaintHeader = conn.getHeaderField("icy-metaint");
            
            // Picks the parser by evidence: an ICY status line, then an icy-metaint header passed
            // in explicitly, then an icy-pub header. Anything else is read as a plain stream.
            if (isShoutCast) {
                icyStream = new IcyInputStream(bInputStream, responseHeaders);
                inputStream = icyStream;
            } else if (metaintHeader != null) {
                icyStream = new IcyInputStream(bInputStream,
                        metaintHeader, responseHeaders);
                inputStream = icyStream;
            } else if (conn.getHeaderField("icy-pub") != null) {
                icyStream = new IcyInputStream(bInputStream, responseHeaders);
                inputStream = icyStream;
            } else {
                Logger.debugMetaInfo("NOT ICY stream: " + trackURL);
                inputStream = bInputStream;
            }

            // log full list of headers
            if (Logger.isMetaDebugOn()) {
                // Multi-valued headers are joined with commas, so a value list [a, b] is logged as
                // "a,b".
                int headersCount = responseHeaders.size();
                Logger.debugMetaInfo("ICY HTTP headers: [" + headersCount
                        + "]" + responseHeaders);
                Set headerKeys = responseHeaders.keySet();
                Iterator headerIterator = headerKeys.iterator(); 
                // The loop runs exactly headersCount times over the key set's iterator, so each
                // header is logged once.
                for (int i=0; i < headersCount; i++) {
                    Object key = headerIterator.next();
                    Object value = responseHeaders.get(key);
                    if (value instanceof List) {
                        // if header is multiple-value, concat values into single
                        List vList = (List) value;
                        value = "";
                        int vCount = vList.size();
                        for (int v=0; v<vCount; v++) {
                            value = value.toString() + vList.get(v) + ((v < vCount - 1) ? "," : "");
                        }
                    }
                    Logger.debugMetaInfo("header[" + i + "] " + key 
                            + " = " + value);
                }
            }
            // skip ahead in the stream by the icy-metaint amount
            if (icyStream != null) {
                IcyTag metaIntTag = 
                    (IcyTag) icyStream.getTag("icy-metaint");
                Logger.debugMetaInfo("skip bytes: icy-metaint:"+metaIntTag);
                // Reads and discards up to twice the metaint value in chunks of at most 4096
                // bytes, and stops early at end of stream. With metaint 16000, 32000 bytes are
                // consumed in seven full chunks and one of 3328.
                if (metaIntTag != null) {
                    int metaint = Integer.parseInt(metaIntTag.getValueAsString().trim());
                    if (metaint >= 0) {
                        long toSkip = metaint * 2L;
                        byte chow[] = new byte[(int) Math.min(toSkip, 4096L)];
                        long totalReaded = 0;
                        while (totalReaded < toSkip) {
                            int readed = icyStream.read(chow, 0 /*offset*/,
                                    (int) Math.min(chow.length, toSkip - totalReaded) /*len*/);
                            if (readed < 0) {
                                break;
                            }
                            totalReaded += readed;
                        }
                        Logger.debugMetaInfo("total readed bytes "+totalReaded);
                    }
                }
            }
            // Closing the outermost stream also closes the connection's response stream that it
            // wraps.
            inputStream.close();
        } catch (Throwable t) {
            Logger.error("Cannot get icy shoutcast stream info", t);
            return true;
        }
        return false; // false means that the next run will be scheduled
    }

    /**
     * Builds the player source with the cache option and sets the
     * mplayer environment.
     */
    private String getOptions(String playUrl) throws MalformedURLException {
        // Returns the URL with a cache option appended. As a side effect it sets the process-wide
        // property mmedia.mplayer.env, which holds newline-separated environment entries.
        String options = playUrl;
        
        String env = "DISPLAY=:0.0\n"
        + "LD_LIBRARY_PATH=/usr/local/lib:/lib:/usr/lib:/static/bje/lib/mgui/runtimes/linux/i386/sdl_x11_pango\n"
        + "HOME=/root\n" + "TERM=xterm\n";
        // pass the proxy to mplayer for http streams
        if (playUrl.startsWith("http://")) {
            boolean usingProxy = HttpProxy.usingProxy(new URL(playUrl));
            if (usingProxy) {
                env += "http_proxy=http://" + HttpProxy.getProxyHost() + ":"
                        + HttpProxy.getProxyPort();
            }
        }
        if (Logger.isDebugOn()) {
            Logger.debug("Setting 'mmedia.mplayer.env' : \n" + env);
        }
        System.getProperties().setProperty("mmedia.mplayer.env", env);
        // The cache is 512 for TV and 128 for radio; the unit, per the inline note, is kilobytes.
        options += " -cache " + (isTV ? 512 : 128); // in Kb
        return options;
    }

    public boolean isVideo() {
        return playingVideo;
    }

    /**
     * Returns 0 when no player exists; otherwise it returns the player's own duration, which the
     * Player interface reports as TIME_UNKNOWN when the length is not known.
     */
    public long getTotalTime() {
        if (player != null) {
            return player.getDuration();
        }

        return 0;
    }

    /**
     * Stops reconnecting, releases the sound channel and closes the player. userStop and
     * isManualStop are set first, so the resulting CLOSED callback neither clears state twice nor
     * triggers a reconnect.
     */
    synchronized void stopCurrent() {

        try {
            wrapper.stopReconnect();
            userStop = true;
            if (player != null) {
                wrapper.exitSoundLevel();
                synchronized (player) {
                    // Set inside the lock and before close, so playerUpdate sees a manual stop
                    // even if the callback arrives during close.
                    isManualStop = true;
                    volumeControl = null;
    
                    try {
                        player.close();
                    } catch (Throwable t) {
                    }
                    player = null;
                }
            }
            videoControl = null;
            volumeControl = null;
            // The video parent is cleared only when this player was actually showing video on TV.
            if ((isTV) && wrapper.getVideoParent() != null && playingVideo) {
                KPanel videoParent = wrapper.getVideoParent();
                synchronized (videoParent) {
                    videoParent.removeAll();
                    videoParent.repaint();
                }
            }

        } catch (Exception ex) {
            Logger.error("Track player stop error", ex);
        }
    }

    /**
     * Handles only CLOSED and ERROR. It clears video and volume, releases the sound channel,
     * reconnects unless stopped manually, tells the wrapper the connection closed, and removes the
     * metadata poll.
     */
    public void playerUpdate(Player pl, String msg, Object data){
        Logger.debug("playerUpdate: "+msg+", data="+data);
        
        if (PlayerListener.CLOSED == msg || PlayerListener.ERROR == msg) {
            if ((isTV) && playingVideo && wrapper.getVideoParent() != null) {
                KPanel videoParent = wrapper.getVideoParent();
                synchronized (videoParent) {
                    videoParent.removeAll();
                    videoParent.disposeChildren();
                    videoParent.repaint();
                }
            }
            volumeControl = null;
            // stopCurrent and the failure path in playMediaS clear the player themselves. This
            // branch clears it only when the player closed on its own.
            if (!userStop && !progress && player != null){
                synchronized (player){
                    player = null;
                }
            }
            wrapper.exitSoundLevel();
            
            // reconnect if not interrupted
            if (!this.isManualStop){
                // Reached only when the close was not started by stopCurrent, so dropped streams
                // show an error and reconnect while user stops stay silent.
                wrapper.showErrorDialog("RADIOTV.Message.CONNECTION_CLOSED", null);
                wrapper.startReconnect();    
            }
            // remove title and info
            wrapper.connectionClosed();
            
            // Removing the timer listener ends metadata polling even if a tick was already
            // scheduled.
            if (wrapper != null) {
                Timer timer = wrapper.getTimer();
                timer.removeListener(this/*listener*/, META_INFO_TIMER);
            }
        }
    }

    /**
     * The mixer takes priority; without either control the level is silently ignored until a
     * player provides one.
     */
    void setVolume(int level) {
        try {
            if (alsaVolumeControl != null) {
                alsaVolumeControl.setLevel(level);
            } else if (volumeControl != null) {
                volumeControl.setLevel(level);
            }
        } catch (Exception ex) {
            Logger.error("Error changing volume!", ex);
        }
    }

    void setMute(boolean mute) {
        try {
            if (alsaVolumeControl != null) {
                alsaVolumeControl.setMute(mute);
            } else if (volumeControl != null){
                volumeControl.setMute(mute);
            }
        } catch (Exception ex) {
            Logger.error("Error muting!", ex);
        }
    }
    

    /**
     * Must be the last call. It unregisters, stops, frees the cached player and disposes the
     * panels, then clears wrapper, after which methods that use wrapper or the panels would
     * dereference null.
     */
    void deactivate() {
        unregisterEventHandler();
        stopCurrent();
        if (cachedPlayer != null) {
            try { 
                cachedPlayer.deallocate();
                cachedPlayer = null;
            } catch (Throwable th){}
        }
        player = null;
        videoNComponent.dispose();
        videoNComponent = null;
        
        tempPanel.dispose();
        tempPanel = null;

        if (fullSizePanel != null) {
            fullSizePanel.dispose();
            fullSizePanel = null;
        }
        wrapper = null;
        alsaVolumeControl = null;
    }

    void play(String url) {
        Logger.debug("Player Play: " + url);
        // read playlist and play its tracks
        if (url != null) {

            // resolve a cp:// playlist location into an absolute file URL
            if (url.startsWith("cp://")) {
                String playlistLocation = url.substring("cp://".length());
                String projectFolder = System.getProperty("mbs.storage.root", "storage");
                String configURL = url;
                if (projectFolder.startsWith("./")){
                    projectFolder = projectFolder.substring(2);
                    projectFolder = new File(projectFolder).getAbsolutePath();
                    projectFolder = projectFolder.replace('\\', '/');
                    url = "file:///"+projectFolder+"/"+playlistLocation;
                } else if (projectFolder.startsWith("C:")){
                    projectFolder = projectFolder.substring(2);
                    projectFolder = new File(projectFolder).getAbsolutePath();
                    projectFolder = projectFolder.replace('\\', '/');
                    url = "file:///"+projectFolder+"/"+playlistLocation;
                } else {
                    url = "file://"+projectFolder+"/"+playlistLocation;
                }
                Logger.debug("loading playlist "+configURL+" as URL "+url);
            }

            // first stop before playlist parsing
            stopCurrent();
            // A null result means the URL is not a playlist and is played directly; an empty
            // playlist plays nothing.
            Vector tracks = PlaylistParser.loadPlaylist(url);
            if (tracks != null) {
                int totalTracks = tracks.size();
                if (totalTracks == 0){
                    return;
                }
                int currentTrack = 0;
                // try the tracks until one plays
                do { 
                    // Tracks are tried in order until one leaves a player in place. With three
                    // entries where the first fails and the second plays, the loop ends after
                    // index 1.
                    PlaylistTrack track = (PlaylistTrack)tracks.elementAt(currentTrack);
                    Logger.debug("try to play track["+currentTrack+"/"+totalTracks+"]"+track.streamURL);
                    //set meta info
                    wrapper.metaInfoAllowed = true;
                    wrapper.setStreamTitle(track.streamTitle);
                    wrapper.setWebSite(track.webSite);
                    wrapper.metaInfoAllowed = false;
                    boolean lastTrack = currentTrack == (totalTracks - 1);
                    playMedia(track.streamURL, lastTrack /*show error dialog for last station*/);
                    currentTrack++;
                } while (currentTrack < totalTracks && ! isPlaying()); 
                return; // handled by playlist loader
            }
            playMedia(url, true /* show Error in UI*/);
        }
    }

    /** stop the current player */
    private void pauseStop() {
        // stop leaves the player non-null, so isPlaying still reports true afterwards.
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            Logger.error("Cannot pause current track", ex);
        }
    }

    /**
     * Returns 0 when no player exists.
     */
    long getMediaTime() {
        if (player != null) {
            return player.getMediaTime();
        }
        return 0;
    }

    void restartTrack() {
        try {
            if (player != null) {
                // Seeks to the start; errors such as an unseekable live stream are logged and
                // swallowed.
                player.setMediaTime(0L);
            }
        } catch (Exception ex) {
            Logger.error("Cannot reratart current track!", ex);
        }
    }

    /**
     * Only checks that a player exists, not its state; play and playMedia depend on this to judge
     * whether a start succeeded.
     */
    boolean isPlaying() {
        return player != null;
    }

    int getState() {
        // Without a player this returns 0, the same value as Player.CLOSED.
        if (player != null) {
            return player.getState();
        }
        return 0;
    }

    void displayVideo(VideoControl videoControl) throws Exception {
        // Does nothing when the wrapper has no video parent, leaving the video with nowhere to
        // render.
        KPanel videoParent = wrapper.getVideoParent();
        if (videoParent == null) {
            return;
        }
        synchronized (videoParent) {
            tempPanel.setBounds(videoParent.getWidth() - VIDEO_WIDTH, 0,
                    VIDEO_WIDTH, VIDEO_HEIGHT);
            videoNComponent.setBounds(1, 1, VIDEO_WIDTH - 2, VIDEO_HEIGHT - 2);
            tempPanel.setVisible(true);
            // The parent is emptied first so only this video panel remains in it; the panel is
            // right-aligned using the small video size.
            videoParent.removeAll();
            videoParent.add(tempPanel);
            videoParent.setVisible(true);

            if (videoControl != null) {
                videoControl.initDisplayMode(
                        1,
                        videoNComponent);
            }
            // Painted immediately rather than through repaint, so the panel is on screen right
            // after the display mode is set.
            videoParent.paintImmediately();
        }
        Logger.debug("Video Control Added");
    }

    /**
     * Switches the video between full screen and the small video panel.
     * 
     * @param fullScreen
     *            full screen video if true, small screen if false
     * */
    public void fullSizeVideo(boolean fullScreen) {
        // Full screen exists only for TV, since fullSizePanel and the mouse listener are created
        // only then.
        if (!isTV) {
            return;
        }
        try {
            KPanel videoParent = wrapper.getVideoParent();
            synchronized (videoParent) {
                Env env = Env.getShared();
                Desktop desktop = env.getCurrentDesktop();
                if (desktop == null) {
                    return;
                }
                // Asking for the current mode again is logged and ignored, which keeps listeners
                // from being added twice.
                if (this.isFullScreen == fullScreen) {
                    Logger.error("fullscreen mode is already "
                            + (fullScreen ? "on" : "off"));
                    return;
                }
                this.isFullScreen = fullScreen;
                tempPanel.setVisible(false);
                videoParent.removeAll();

                // The video panel moves into fullSizePanel on the desktop's palette layer and
                // grows to 800x480, with the exit listener on all three components.
                if (fullScreen) {
                    videoParent.remove(tempPanel);
                    tempPanel.addMouseListener(videoMouseListener);
                    videoNComponent.addMouseListener(videoMouseListener);
                    fullSizePanel.addMouseListener(videoMouseListener);
                    
                    ((AbstractWindow) desktop).getRootPane().getLayeredPane().add(
                            fullSizePanel, PComponent.PALETTE_LAYER);
                    fullSizePanel.add(tempPanel);

                    tempPanel.setBounds(0, 0, FULL_SCREEN_WIDTH, FULL_SCREEN_HEIGHT);
                    
                    videoNComponent.setBounds(1, 1, FULL_SCREEN_WIDTH - 2,
                            FULL_SCREEN_HEIGHT - 2);
                    tempPanel.setVisible(true);
                    fullSizePanel.repaint();
                    
                    ((AbstractWindow) desktop).getRootPane().setFlag(
                            15, true);
                } else {
                    // Reverses the full-screen steps: it removes the listeners, takes
                    // fullSizePanel off the layered pane, and puts the panel back at its small
                    // right-aligned bounds.
                    tempPanel.removeMouseListener(videoMouseListener);
                    videoNComponent.removeMouseListener(videoMouseListener);
                    fullSizePanel.removeMouseListener(videoMouseListener);                      
                    fullSizePanel.remove(tempPanel);
                    
                    ((AbstractWindow) desktop).getRootPane().getLayeredPane().remove(fullSizePanel);
                    
                    ((AbstractWindow) desktop).getRootPane().setFlag(
                            15, false);

                    videoParent.add(tempPanel);
                    tempPanel.setBounds(videoParent.getWidth() - VIDEO_WIDTH,
                            0, VIDEO_WIDTH, VIDEO_HEIGHT);
                    videoNComponent.setBounds(1, 1, VIDEO_WIDTH - 2,
                            VIDEO_HEIGHT - 2);
                    tempPanel.setVisible(true);
                    videoParent.setVisible(true);

                    videoParent.paintImmediately();
                }
            }
        } catch (Throwable t) {
            Logger.error("Cannot " + (fullScreen ? "enter" : "exit")
                    + " full screen mode", t);
        }
    }

    public KPanel getVideoPane() {
        return tempPanel;
    }

    public void handleEvent(Event event) {
        String topic = event.getTopic();
        // Only an mplayer topic event arriving while TV is in full screen is acted on, and it
        // returns to the small video panel.
        if (topic.equals("com/zennotec/fwh/mplayer") && isTV && isFullScreen) {
            Logger.debug("Event from mplayer (User has clicked inside embedded window)");
            fullSizeVideo(false);
        }
    }

    void registerEventHandler(BundleContext bc) {
        if (eventHandlerReg != null) {
            Logger
                    .error("Event Handler service already registered for mplayer events");
        } else {
            // Subscribes to the single topic that handleEvent checks.
            String[] topics = new String[]{"com/zennotec/fwh/mplayer"};
            Hashtable serviceProps = new Hashtable(2);
            serviceProps.put(EventConstants.EVENT_TOPIC, topics);

            if (Logger.isDebugOn()) {
                Logger
                        .debug("Register Event handler for system error messages");
            }

            eventHandlerReg = bc.registerService(EventHandler.class.getName(),
                    this, serviceProps);
        }
    }

    void unregisterEventHandler() {
        // Safe to call repeatedly; deactivate calls it first.
        if (eventHandlerReg != null) {
            eventHandlerReg.unregister();
            eventHandlerReg = null;
        }
    }

    /** last used track URL */
    public String getLastUsedURL() {
        // Still returns the last URL after a stop, and "" before any play.
        return trackURL;
    } 

    
    void pauseSound() {
        // Affects only the player's own control; with the mixer present, volumeControl is null and
        // this does nothing.
        if (volumeControl != null){
            volumeControl.setMute(true);
        }
    }

    /** resume volume */
    void resumeSound() {
        if (volumeControl != null){
            volumeControl.setMute(false);
        }
    
    }

    /**
     * Raw response stream of the most recent metadata poll, kept so that interrupt can close it.
     */
    private InputStream lastMetaInfoStream;
    
    /** closes the player and the meta info stream */
    public void interrupt() {
        // Unlike stopCurrent, it sets neither userStop nor isManualStop, so a CLOSED callback that
        // follows is handled as an unrequested close and leads to a reconnect.
        Logger.debug((isTV ? "TV" : "Radio") + " interrupted");
        if (Logger.isDebugOn()) {
            Thread.dumpStack();
        }
        if (player != null) {
            player.close();
        }
        if (lastMetaInfoStream != null){
            try {
              lastMetaInfoStream.close();
            }catch (Throwable t){}
        }
    }
}
