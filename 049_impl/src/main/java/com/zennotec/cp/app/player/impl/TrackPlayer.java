/*
 * Plays one media URL at a time through a JSR-135 Player, driving a wrapper that owns the screen,
 * the volume settings and the playlist. play stops the current track and calls playMedia, which
 * checks the wrapper's sound level; playMediaS then creates, realizes, prefetches and starts a
 * player, sets up video or audio display and starts play-time updates. When the player later
 * reports CLOSED, playerUpdate picks the next track by repeat mode unless the user stopped
 * playback. The progress flag and progressLock let other threads wait for a start attempt to
 * finish.
 */
package com.zennotec.cp.app.player.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.gui.ThickColorBorder;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.player.impl.activator.Activator;
import com.zalnoren.mbs.services.media.control.SourceControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.nativewm.NComponent;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class TrackPlayer implements PlayerListener, TimerListener, EventHandler{

    /**
     * Fixed video window geometry in screen pixels: a 280 by 210 area at x 508, y 27, used by
     * displayVideo.
     */
    private static int VIDEO_WIDTH=280;
    private static int VIDEO_HEIGHT=210;
    private static int VIDEO_ABS_X=508;
    private static int VIDEO_ABS_Y=27;

    /**
     * The player in use, or null when nothing is loaded; isPlaying reports only whether this is
     * set.
     */
    private Player player;
    /**
     * Last created player, kept so that with useSetSource it can take a new source instead of
     * being rebuilt; deactivate deallocates it.
     */
    private Player cachedPlayer;
    private SourceControl cachedSourceControl;
    private VideoControl videoControl;
    private VolumeControl volumeControl;
    /**
     * PCM mixer control; when present it takes priority over the player's own volume control for
     * every level and mute change.
     */
    private VolumeControl alsaVolumeControl;
    private KPlayerWrapper wrapper;
    /**
     * URL as passed in, before createFileURI conversion; play compares against it and repeat mode
     * 1 replays it.
     */
    private String trackURL = "";
    
    KPanel tempPanel = null;
    NComponent videoNComponent = null;
    
    private boolean progress = false;
    
    /**
     * Set by stopCurrent before closing the player so the resulting CLOSED event starts no other
     * track; cleared once a new player is prefetched.
     */
    private boolean userStop = false;
    private boolean playingVideo = false;
    private boolean useSetSource;

    /**
     * Used together to let checkAndWaitForProgressEnd wait until a running
     * playMediaS call has finished.
     */
    private boolean waitingForProgressEnd;
    private final Object progressLock = new Object();

    TrackPlayer(KPlayerWrapper wrapper, Activator a) {
        // Boolean.getBoolean is true only when the system property holds the text true, ignoring
        // case; otherwise a new player is built for each track.
        this.useSetSource = Boolean.getBoolean("mp3.player.usesetsource");
        
        this.wrapper=wrapper;
        
        // Hiding this panel shrinks both it and the inner video surface to zero size, so no video
        // area stays on screen.
        tempPanel = new KPanel(null, "TV_Videopanel") {
            public void setVisible(boolean visible) {
                if (!visible) {
                    //collapse the video area when hidden
                    ((PComponent)tempPanel).setBounds(0, 0, 0, 0);
                    videoNComponent.setBounds(0, 0, 0, 0);
                }
                super.setVisible(visible);
            }
            
        };
        Color functionLine = LookAndFeel.getLFColor("PushButton", "Function Line Light");
        ((PComponent)tempPanel).setBorder(new ThickColorBorder (functionLine, functionLine, functionLine, functionLine, 1));

        videoNComponent = new NComponent();
        
        ((PComponent)tempPanel).add(videoNComponent);
        
        // Any failure getting the PCM mixer, errors included, leaves alsaVolumeControl null, and
        // volume then goes through the player's VolumeControl.
        try {
            alsaVolumeControl = MixerFactory.getVolumeControl("PCM");
        } catch (Throwable e) {
            Logger.error("alsa mixer unavailable! Using mplayer volumeControl...", null);
            alsaVolumeControl = null;
        }
    }

    public boolean hasPersistentVolumeControls() {
        return alsaVolumeControl != null;
    }

    private void playMedia(String playUrl) {
        // Nothing is played when the wrapper refuses the sound level; play and playerUpdate both
        // pass through this check.
        if(!((ApplicationWrapper)wrapper).enterSoundLevel()) return;
        playMediaS(playUrl);
    }
    
    /**
     * Waits until a running playMediaS call has finished. Must not be called
     * from the thread that runs playMediaS.
     */
    public void checkAndWaitForProgressEnd() {
        // Loops instead of waiting once because the 5 second timed wait or an interrupt can return
        // while progress is still true; playMediaS notifies progressLock when it clears progress.
        synchronized (progressLock) {
            while (progress) {
                waitingForProgressEnd = true;
                try {
                    progressLock.wait(5000);
                } catch (InterruptedException ie) {
                    // do nothing - the progress may have finished!
                }
            }
            waitingForProgressEnd = false;
        }
    }

    private synchronized void playMediaS(String playUrl) {
        // progress is set and cleared inside this synchronized method, so it can only be true here
        // on a nested call from the same thread; such a call is ignored.
        if(progress) return;
        progress = true;
        
        String initialPlayUrl = playUrl;
        playUrl = wrapper.createFileURI(playUrl);
        
        // An empty or null converted URL ends the attempt: progress is cleared and any waiter
        // woken before stopCurrent resets the controls.
        if (playUrl == null || playUrl.length() == 0) {
            Logger.error("Missing Play URL.");
            progress = false;
            synchronized (progressLock) {
                if (waitingForProgressEnd) {
                    progressLock.notify();
                }
            }
            try {
              stopCurrent();
            } catch (Exception e) {};
            return;
        }
        
        playingVideo = false;

        Logger.debug("Initializing media for url: " + playUrl);

        try
        {
            //Reuse the cached player by setting the new source, unless it was closed
            if(useSetSource && cachedPlayer != null && cachedPlayer.getState() != Player.CLOSED && cachedSourceControl != null){
                // Reuse is tried only with useSetSource and a cached player that is not CLOSED;
                // once stopCurrent has closed that same player, this branch is skipped. A failed
                // setSource leaves player as it was.
                try {
                    cachedSourceControl.setSource(playUrl);
                    player = cachedPlayer;
                    Logger.debug("Using cached player via setting new Source in the SourceOontrol!");
                } catch (Exception e) {
                    Logger.error("Cannot use the same player!!!",(Throwable)e);
                }
            } else {
                Logger.debug("No cached player available!:"+cachedPlayer+":"+cachedSourceControl);
            }
            
            // A new player is created only when none is set, and it also becomes the cached player
            // for later source swaps.
            if(player==null) {
                player = Manager.createPlayer(playUrl);
                cachedPlayer=player;
            }
            
            synchronized (player) {
            
                Logger.debug("Player Created");
    
                player.addPlayerListener(this);
                // realize comes before any getControl call, since a JSR-135 player rejects control
                // lookups while unrealized.
                player.realize();
    
                Logger.debug("Player Realized");
    
                Control control = ((Controllable) player).getControl(VideoControl.class.getName());
                
                // The SourceControl is read from the cached player for use by the next track; if
                // the lookup throws, reuse is turned off by clearing both cached references.
                if(useSetSource) {
                    try {
                        cachedSourceControl = (SourceControl) ((Controllable) cachedPlayer).getControl(SourceControl.class.getName());
                        Logger.debug("Source Control obtained!!!"+cachedSourceControl);
                    } catch (Exception e) {
                        cachedSourceControl = null;
                        cachedPlayer = null;
                    }
                }
                        
                // Having a video control marks the track as video; displayVideo throws when no
                // video parent exists, which lands in the catch below as a failed start.
                if (control instanceof VideoControl) {
                    Logger.debug("Video Control add entered");
            
                    playingVideo = true;
                   
                    videoControl = (VideoControl) control;
                    displayVideo(videoControl);
                    
                } else {
                    Logger.debug("No video control for " + playUrl + ". Audio file!");
                }

                if(alsaVolumeControl != null) {
                    alsaVolumeControl.setLevel(wrapper.getVolume());
                    alsaVolumeControl.setMute(wrapper.getMuted());
                    Logger.debug("alsaVolumeControl: initialValue=" + wrapper.getVolume() + ", muted=" + wrapper.getMuted());
                }

                player.prefetch();
            
                userStop = false;
                
                long totalTime=getTotalTime();
                wrapper.setTotalPlayTime(totalTime, playingVideo);

                initCurrentPlayTime();

                if(!playingVideo) {
                    displayAudio();
                }
            
                // Cleared so no control from a previous player is used; it is looked up again only
                // when no PCM mixer exists.
                volumeControl = null;

                if(alsaVolumeControl == null) {
                    Control vcontrol = ((Controllable) player).getControl(VolumeControl.class.getName());

                    if ((vcontrol != null) && (vcontrol instanceof VolumeControl)) {

                        Logger.debug("Volume Control got - " + vcontrol);

                        volumeControl = (VolumeControl) vcontrol;
                        int initialVolume = volumeControl.getLevel();
                        // The level is written only when it differs from the wrapper's stored
                        // volume, but mute is always applied.
                        if (initialVolume != wrapper.getVolume())
                            volumeControl.setLevel(wrapper.getVolume());
                        volumeControl.setMute(wrapper.getMuted());

                        Logger.debug("VolumeControl: initialValue=" + initialVolume + ", muted=" + wrapper.getMuted());

                    } else {
                        Logger.error("Invalid VolumeControl : " + vcontrol);
                    }
                }
            
                // Neither realize nor prefetch starts playback, so start is called unless the
                // player already reports STARTED.
                int state = player.getState();
                Logger.debug("player state: " + state);
            
                // start the player unless it is already started
                if (state != Player.STARTED) {
                    Logger.debug("Manually start player");
                    player.start();
                }
            }

            wrapper.setPlayingControls();
            // trackURL changes only after a successful start, so a failed attempt keeps the
            // previous URL.
            trackURL = initialPlayUrl;

        }
        catch (Throwable t) {
            // A player that failed before reaching STARTED is deallocated and dropped together
            // with the cached one; a started player is kept despite the error.
            Logger.error("Cannot play '" + playUrl + "'", t);

            if (player != null) {
                if (player.getState() != Player.STARTED) {
                    
                    try {
                        wrapper.unmountShareAfterPlay();
                        wrapper.setStoppedControls();
                        player.deallocate();
                        player = null;
                        cachedPlayer = null;
                    } catch (Throwable th) {
                        // do nothing - could be someone else has removed it
                    }
                }
            }

            // With no player left, stopped controls are shown here, and the finally block then
            // also shows the error dialog.
            if (player == null) {
                wrapper.setStoppedControls();
                wrapper.unmountShareAfterPlay();
            }
            
        } finally {
            if (player == null) {
                wrapper.unmountShareAfterPlay();
                wrapper.showPlayerErrorDialog();
            }
            // Runs on every exit from the try, so a waiting checkAndWaitForProgressEnd is woken
            // after failures too.
            progress = false;
            synchronized (progressLock) {
                if (waitingForProgressEnd) {
                    progressLock.notify();
                }
            }
        }
    }
    
    public boolean isVideo()
    {
    	return playingVideo;
    }
    
    public long getTotalTime() {
        if(player!=null) {
            // JSR-135 returns Player.TIME_UNKNOWN when the duration cannot be found; 0 means there
            // is no player.
            return player.getDuration();
        }
        return 0;
    }
    
    synchronized void stopCurrent() {
        try {
            // Set first so the CLOSED event raised by close does not run the repeat logic in
            // playerUpdate.
            userStop = true;
            if (player != null) {
                synchronized (player) {
                    volumeControl = null;
                    // Locking on the player matches playMediaS, which holds the same lock while
                    // setting it up.
                    player.close();
                    player = null;
                }
            }

            videoControl = null;
            volumeControl = null;

            if(wrapper.getVideoParent()!=null) {
                // Video teardown happens only when the last track was video; the play time resets
                // whenever a video parent exists.
                if(playingVideo) {
                    synchronized (wrapper.getVideoParent()) {
                        wrapper.removeVideoWindow();
                        wrapper.getVideoParent().removeAll();
                        wrapper.getVideoParent().repaint();
                    }
                }
                wrapper.setCurrentPlayTime(0);
            }
        } catch(Exception e) {
            Logger.error("Track player stop error", e);
        } finally {
            wrapper.setStoppedControls();
        }
    }

    /**
     * On close or error clears the video; on close plays the next, the same or a
     * random track depending on the repeat mode, unless the user stopped playback.
     */
    public void playerUpdate(Player source, String message, Object data) {
    	
        // Events from an older player still clear video and unmount, but only the current player's
        // events can clear player or start another track.
        Logger.debug("playerUpdate: " + message + ", data=" + data);

        if ((PlayerListener.CLOSED == message) || (PlayerListener.ERROR == message)) {
            wrapper.unmountShareAfterPlay();

            if (playingVideo) {	//clear video
                if (wrapper.getVideoParent() != null) {
                    synchronized (wrapper.getVideoParent()) {
                        wrapper.removeVideoWindow();
                        wrapper.getVideoParent().removeAll();
                        wrapper.getVideoParent().disposeChildren();
                        wrapper.getVideoParent().repaint();
                    }
               }
            }

            volumeControl = null;

            boolean current = (source == player);
            // player is dropped here only for an unexpected end: a user stop has already nulled it
            // in stopCurrent, and during a start attempt playMediaS owns it.
            if (!userStop && !progress && player != null && current) {
                synchronized (player) {
                    player = null;
                }
            }

            // Only CLOSED advances playback; ERROR only cleans up. userStop and the repeat mode
            // are read again before each branch.
            if (current && PlayerListener.CLOSED == message) {
                // repeat mode 0: play next
                if (!userStop && wrapper.getRepeatControl() == 0) {
                    String nextURL = wrapper.selectNext();
                    playMedia(nextURL);
                }

                // repeat mode 1: play same track again
                if (!userStop && wrapper.getRepeatControl() == 1) {
                    playMedia(trackURL);
                }

                // repeat mode 2: play random track
                if (!userStop && wrapper.getRepeatControl() == 2) {
                    playMedia(wrapper.getRandom());
                }
            }
        }
    }

    void setVolume(int level) {
        try {
            // The PCM mixer wins when present; with neither control the call does nothing.
            if (alsaVolumeControl != null) {
                alsaVolumeControl.setLevel(level);
            } else if (volumeControl != null) {
                volumeControl.setLevel(level);
            }
        } catch (Exception e) {
            Logger.error("Error changing volume!", e);
        }
    }

    void setMute(boolean mute) {
        try {
            if (alsaVolumeControl != null) {
                alsaVolumeControl.setMute(mute);
            } else if (volumeControl != null) {
                volumeControl.setMute(mute);
            }
        } catch (Exception e) {
            Logger.error("Error muting!", e);
        }
    }

    void deactivate() {
        // Afterwards the wrapper and video components are null, so no other method may be called.
        stopCurrent();
        if(cachedPlayer!=null) {
            try {
                cachedPlayer.deallocate();
                cachedPlayer = null;
            } catch (Throwable th) {
                // do nothing - could be someone else has removed it
            }
        }
        player = null;
        
        videoNComponent.dispose();
        videoNComponent = null;
        tempPanel.dispose();
        tempPanel = null;
        
        wrapper = null;
        
        alsaVolumeControl = null;
    }
    
    void play(String url) {
        Logger.debug("Player Play: " + url);

        if (url != null) {
            // The same URL with a live player is a no-op; otherwise the current track is stopped
            // first, which sets userStop so its CLOSED event is ignored.
            if (player == null || !url.equals(trackURL)) {
                stopCurrent();
                playMedia(url);
            }
        }
    }

    void pause() {
        try {
            if(player!=null) {
                // stop pauses a JSR-135 player and keeps its media time, so goOn can resume with
                // start.
                player.stop();
            }
        } catch(Exception e) {
            Logger.error("Cannot pause current track", e);
        }
    }

    boolean goOn() {
        try {
            if(player==null) {
                return false;
            }
            player.start();
            try {
                // Restarts play-time updates, which stop while the player is not started.
                initCurrentPlayTime();
            } catch(Exception e) {
            }
            return true;
        } catch(Exception e) {
            Logger.error("Cannot continue after pause current track", e);
        }
        return false;
    }
    
    long getMediaTime()
    {
    	if(player!=null) return player.getMediaTime();
    	else return 0;
    }
    
    void restartTrack() {
        try {
            if(player!=null) {
                player.setMediaTime(0);
            }
        } catch(Exception e) {
         Logger.error("Cannot reratart current track!", e);
        }
    }

    boolean isPlaying() {
        // True for a paused player too; only a null player counts as not playing.
        return player != null;
    }

    int getState() {
        if(player!=null) {
            return player.getState();
        }
        // 0 equals Player.CLOSED, so having no player reads as closed.
        return 0;
    }

    String getTrackURL() {
        return trackURL;
    }
    
    /**
     * Unless video is suppressed, the panel takes the fixed window and the surface is inset one
     * pixel per side for the border: 280 by 210 becomes 278 by 208 at offset 1,1.
     */
    void displayVideo(VideoControl videoControl) throws Exception{
        // display the video
        boolean showVideo=!wrapper.isVideoSuppressed();
        PComponent videoParent = wrapper.getVideoParent();
        Logger.debug("displayVideo " + showVideo + ", videoParent=" + videoParent);
        if(showVideo) {
            if(videoParent==null)
            {
                throw new Exception("Video panel not available - do not play");
            } 

            synchronized (videoParent) {
                if(showVideo) {
                  // set for video playback
                  ((PComponent)tempPanel).setBounds(VIDEO_ABS_X, VIDEO_ABS_Y, VIDEO_WIDTH, VIDEO_HEIGHT);
                  videoNComponent.setBounds(1, 1, VIDEO_WIDTH-2, VIDEO_HEIGHT-2);

                  // The video parent is emptied and the previous video window removed before the
                  // panel is added to the root UI.
                  videoParent.removeAll();

                  wrapper.removeVideoWindow();
                  wrapper.addVideoTime();
                  ((PComponent)tempPanel).setVisible(true);

                  wrapper.getUI().add(tempPanel);
                  videoParent.setVisible(true);
                  Logger.debug("Video Control Added, video window shown");
                }
             }
        } else {
            ((PComponent)tempPanel).setVisible(false);
            Logger.debug("Video Control Not Added, video is suppressed");	
        }
        
        if(videoControl!=null) {
            try {
                // The surface is bound as direct video even when video is suppressed; the
                // IllegalStateException thrown when the mode was already set is ignored.
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, videoNComponent);
            } catch (IllegalStateException e) {
            }
        } 
        
        if(showVideo) {
            videoParent.paintImmediately();
        }
    }
    
    private void displayAudio()
    {
       wrapper.displayAudio();
    }

    private void initCurrentPlayTime() {
        // While started, pushes the media time to the wrapper and registers this object with the
        // timer service, whose callback runs this method again; once not started nothing is
        // re-registered, and a null player shows time 0.
        if (player != null && (player.getState() == Player.STARTED)) {
            long totalTime = player.getMediaTime();
            wrapper.setCurrentPlayTime(totalTime);
            Timer timer = wrapper.getTimerService();
            if (timer != null) {
              timer.addNotifyListener(this, 5, 0, 1000L, 0);
            }
        } else if(player==null) {
            wrapper.setCurrentPlayTime(0);
        }
    }

    public void timer(int type) {
        initCurrentPlayTime();
    }

    public void fullSizeVideo() {
        
        // Fills the whole 800 by 400 root UI with video, the surface being 798 by 398 inside the
        // one pixel border; everything else in the root UI is removed.
        synchronized (wrapper.getVideoParent()) {

            wrapper.getVideoParent().removeAll();
            wrapper.getVideoParent().repaint();
            
            ((PComponent)tempPanel).setBounds(0, 0, 800, 400);
            videoNComponent.setBounds(1, 1, 798, 398);
            
            ((PComponent)tempPanel).setVisible(true);
            wrapper.getUI().removeAll();
            wrapper.getUI().add(tempPanel);
            wrapper.getUI().setVisible(true);
            wrapper.getUI().paintImmediately();
        }
    }

    public KPanel getVideoPane() {
        return tempPanel;
    }

    public void handleEvent(Event ev) {
        String topic = ev.getTopic();
        // An incoming call event whose application.type matches stops playback through
        // stopCurrent, so no next track starts.
        if("bje/cp/phone/incomingcall".equals(topic)) {
            Object appName = ev.getProperty("application.type");
            if(appName!=null && "CP-DES".equals(appName)) {
                stopCurrent();
            }
        }
    }
}
