/*
 * Drives one media Player for local files and web streams on behalf of an MPlayerService, and
 * reports progress back through numeric service.stateChanged codes. doPlay stops any current
 * playback; local files go straight to playMedia, while streams first pass through a playlist
 * parse that may yield several candidate URLs, tried in order. playMedia creates, realizes,
 * prefetches and starts the player, and registers a PlayOperation with the file browser so that
 * the browser can interrupt playback. Player callbacks in playerUpdate and a shared Timer, keyed
 * by the timeline, reconnect and meta-info ids, drive playtime updates, stream reconnects and
 * advancing to the next file. The flags userStop, interrupted and errorInStart are set around
 * starts and stops so that a later CLOSED or ERROR event can tell a deliberate stop from a
 * failure.
 */
package com.zennotec.cp.impl.app.mplayer2.player;

import com.zennotec.cp.app.appmodel.BackgroundPlayer;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.FSOperation;
import com.zennotec.cp.app.mplayer2.data.WebStream;
import com.zennotec.cp.impl.app.mplayer2.Activator;
import com.zennotec.cp.impl.app.mplayer2.Logger;
import com.zennotec.cp.impl.app.mplayer2.MPlayerService;
import com.zennotec.cp.impl.app.mplayer2.MediaUtils;
import com.zennotec.cp.impl.app.mplayer2.playlist.PlaylistParser;
import com.zennotec.cp.impl.app.mplayer2.playlist.PlaylistTrack;
import com.zennotec.cp.impl.app.mplayer2.util.ConfigurationHandler;
import com.zennotec.cp.impl.app.mplayer2.util.HttpProxy;
import com.zennotec.cp.impl.app.mplayer2.util.ShoutcastInfoHandler;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.osgi.service.event.Event;

public class PlayerWrapper implements javax.microedition.media.PlayerListener,
    TimerListener, BackgroundPlayer {
  /**
   * Timer listener ids dispatched in timer(int); the values are distinct bits (1, 2, 4), and
   * doStop removes only the timeline and reconnect ids.
   */
  public static final int TIMELINE_TIMER = 1;
  public static final int RECONNECT_TIMER = 2;
  public static final int META_INFO_TIMER = 4;

  private MPlayerService service;

  private Player player;

  /**
   * Set when playMedia failed; playerUpdate then skips auto-advance, because playMedia's finally
   * block has already handled the failure.
   */
  private boolean errorInStart = false;
  /**
   * userStop is set by doStop and interrupted by interrupt(); playMedia clears both before each
   * start, and either one makes playerUpdate treat a close as deliberate.
   */
  private boolean userStop = false;
  private boolean interrupted = false;

  /**
   * True while a reconnect is pending or being attempted; it makes isPlaying report true and
   * isPaused report false.
   */
  private boolean isReconnecting = false;

  /**
   * True only while doPlay runs; doPause then turns a pause request into a stop.
   */
  private boolean isPreparingToPlay = false;
  public boolean bpPaused;

  /**
   * Counts consecutive failed starts and is reset on success. For example, failures one and two
   * each call playNextFile, while the third resets the count to 0 and stops advancing.
   */
  private int errorStarts = 0;

  /**
   * Replaced on each playMedia call and nulled by clear(); PlayOperation.toString reads it through
   * its wrapper reference.
   */
  Track currentTrack;

  /**
   * Gates only the setCurrentPlaytime update in initCurrentPlayTime; the timeline timer is
   * rescheduled regardless.
   */
  private boolean areTimeEventsEnabled = true;

  private PlayOperation playOperation;
  /**
   * playOperation is guarded by this lock rather than the object monitor, because
   * removePlayOperation is also reached from the unsynchronized playerUpdate.
   */
  private final Object operationLock = new Object();

  public PlayerWrapper(MPlayerService service) {
    this.service = service;
  }

  /**
   * Web streams use their path as the URL and their own video flag; local paths become file URIs
   * and are classified as video by extension. Both variants show error notifications and do not
   * reconnect.
   */
  private void playMedia(CustomFile currentFile) {
    if (currentFile instanceof WebStream) {
      String url = currentFile.getAbsolutePath();
      boolean isVideo = ((WebStream) currentFile).isVideo();
      playMedia(new Track(currentFile, url, isVideo, true, true, false));

    } else {
      String absolutePath = currentFile.getAbsolutePath();
      String url = MediaUtils.getFileURI(absolutePath);
      boolean isVideo = MediaUtils.checkForExtension(absolutePath, MPlayerService.VIDEO_EXTENSIONS);
      playMedia(new Track(currentFile, url, isVideo, false, true, false));
    }
  }

  private synchronized void playMedia(Track track) {
    currentTrack = track;
    String playUrl = track.playUrl;

    // With no URL, the wrapper stops fully (state event, video hidden) and returns before the try
    // block, so no failure counting or advancing happens.
    if (playUrl == null || playUrl.length() == 0) {
      Logger.error("Missing Play URL.");
      try {
        doStop();
      } catch (Exception ex) {
        Logger.error("problem stopping media", ex);
      }
      return;
    }

    // if prop: bje.cp.media.no.audio => true -> disable audio
    if (Boolean.getBoolean("bje.cp.media.no.audio")) {
      playUrl = playUrl + " -ao null ";
    }
    // if prop: bje.cp.media.no.ac => true -> disable audio codec
    if (Boolean.getBoolean("bje.cp.media.no.ac")) {
      playUrl = playUrl + " -ac null ";
    }

    Logger.debug("Initializing media for url: " + playUrl);

    boolean videoSkipped = false;

    try {
      // An existing player is reused as it is; a new one is created only when none exists.
      if (player == null) {
        System.getProperties().remove("media.mplayer.env");

        String playerUrl = track.isStream ? getStreamOptions(playUrl, track.isVideo) : playUrl;
        if (!track.isVideo)
          playerUrl = "ao://" + playerUrl;

        player = Manager.createPlayer(playerUrl);
      }

      // Registered before realize and prefetch so that the browser can interrupt a blocking start
      // through PlayOperation, which calls interrupt().
      synchronized ( operationLock ) {
        playOperation = new PlayOperation(PlayerWrapper.this);
        service.getFileBrowser().addFSOperation(playOperation);
      }

      synchronized (player) {
        Logger.debug("Player Created");
        player.addPlayerListener(PlayerWrapper.this);
        player.realize();
        Logger.debug("Player Realized");

        Control control = ((Controllable) player).getControl(VideoControl.class.getName());

        // Flags are reset after realize and before start, so events caused by this start see fresh
        // state.
        userStop = false;
        interrupted = false;
        errorInStart = false;

        if (!(control instanceof VideoControl) || !track.isVideo) {

          service.hideVideo();
          Logger.debug("No video control for " + playUrl + ". "
              + "Audio file!");
        } // in case the video is not displayed the background playing should
        // not continue
        else {
          // In background mode a video track is not shown: the player is closed and dropped and
          // videoSkipped is set. The finally block then unregisters the play operation and returns
          // without a notification or advance.
          if (service.isBackgroundPlaying()) {
            // just skip playing... 2 options here
            // 1. close window and display audio
            // 2. go for the next file automatically?
            Logger.debug("skip video file as now we're background playing");

            // option 1
            if (player != null) {
              player.close();
              player = null;
            } else {
              // option 2
              if (!currentTrack.isStream) {
                service.playNextFile(true);
              }
            }

            videoSkipped = true;
            return;// hack for skipping video files!!
          }
          Logger.debug("Video Control add entered");
          displayVideo((VideoControl) control);
        }

        // Duration is read after prefetch. At this point the player is PREFETCHED, so isPaused
        // holds and initCurrentPlayTime schedules the timeline timer for local files.
        player.prefetch();

        if (!track.isStream) {
          // Show (#:##) time playing for current file
          long totalTime = getTotalTime();
          service.setTotalPlaytime(totalTime);
          initCurrentPlayTime();
        }

        int state = player.getState();
        Logger.debug("player state: " + state);
        if (state != Player.STARTED) {
          Logger.debug("Manually start player");
          player.start();
        }
      }

      // A successful start resets the failure count and reports state 1; streams then begin
      // metadata polling.
      errorStarts = 0;
      service.stateChanged(1);

      if (currentTrack.isStream) {
        startMetaReader();
      }
    } catch (Throwable t) {
      // A player that did not reach STARTED is deallocated and dropped. Without a player and
      // without a reconnect request, state 2 is reported; otherwise state 1 is reported, so a
      // reconnecting stream keeps looking active.
      Logger.error("Cannot play '" + playUrl + "'", t);
      errorInStart = true;

      if (player != null && player.getState() != Player.STARTED) {
        try {
          player.deallocate();
        } catch (Exception ex) {
        } finally {
          player = null;
        }
      }
      if (player == null && (currentTrack == null || !currentTrack.reconnect)) {
        service.stateChanged(2);
        return;
      }

      service.stateChanged(1);
    } finally {
      // Runs on every exit from the try block, including its returns, and treats a missing player
      // as a failed start. Notification code 2 marks streams and code 1 marks files. Only tracks
      // with showErrorDialog notify, and streams never auto-advance.
      if (player == null) {
        removePlayOperation();
        if (videoSkipped) {
          return;
        }
        if (track.showErrorDialog) {
          if (track.isStream) {
            service.postInfoNotification(2,track.file.getName());
          } else {
            service.postInfoNotification(1,track.file.getName());
          }
        }

        errorStarts++;

        if (errorStarts < 3) {

          if (!currentTrack.isStream) {
            service.playNextFile(true);
          }
        } else {
          errorStarts = 0;
        }
      }
    }
  }

  /**
   * The environment is passed through the "media.mplayer.env" system property, and only when
   * os.name contains "linux"; an absent os.name counts as linux. http URLs add a proxy variable
   * when HttpProxy reports a proxy, and the cache option is 512 for video and 128 for audio.
   */
  private String getStreamOptions(String playUrl, boolean isVideo) throws MalformedURLException {
    String str = playUrl;

    // Environment handed to mplayer for streaming.
    String env = "DISPLAY=:0.0\n" + "LD_LIBRARY_PATH=/usr/local/lib:/lib:/usr/lib\n"
        + "HOME=/root\n" + "TERM=xterm\n";

    if (playUrl.startsWith("http://")) {
      boolean usingProxy = HttpProxy.usingProxy(new URL(playUrl));
      if (usingProxy) {
        env = env + "http_proxy=http://" + HttpProxy.getProxyHost() + ":" + HttpProxy.getProxyPort();
      }
    }
    // make sure we're running on linux...
    boolean isLinux = System.getProperty("os.name", "linux").toLowerCase().indexOf("linux") != -1;

    if (isLinux) {
      if (Logger.isDebugOn()) {
        Logger.debug("Setting 'media.mplayer.env' : \n" + env);
      }
      System.getProperties().setProperty("media.mplayer.env", env);
    }

    // Cache size for audio must be smaller than for video"
    str += " -cache " + (isVideo ? "512" : "128");

    return str;
  }

  /**
   * Returns 0 with no player or in state 0 (Player.CLOSED); otherwise the player's duration in
   * microseconds, which the library may report as unknown.
   */
  public long getTotalTime() {
    if (player != null && player.getState() != 0) {
      return player.getDuration();
    }
    return 0;
  }

  public synchronized void doStop() {
    doStop(true, true);
  }

  public synchronized void doStop(boolean fireStateChanged, boolean hideVideo) {
    doStop(fireStateChanged, hideVideo, fireStateChanged);
  }

  /**
   * Cancels the timeline and reconnect timers but not meta-info polling. Playtime is reset only if
   * a player existed. doPlay calls the two-argument form with false, which fires no state event,
   * keeps the video shown and leaves the playtime as it is.
   */
  public synchronized void doStop(boolean fireStateChanged, boolean hideVideo, boolean resetPlaytime) {
    try {
      if ( Logger.isDebugOn() ) {
        Logger.debug("stop, fire state changed: " + fireStateChanged +
                     ", hide video: " + hideVideo + ", reset playtime: " + resetPlaytime);
      }

      Timer t = Activator.getTimer();
      if (t != null) {
        isReconnecting = false;
        t.removeListener(this, TIMELINE_TIMER);
        t.removeListener(this, RECONNECT_TIMER);
      }

      // Must be set before close so that the CLOSED event close produces is seen as deliberate.
      userStop = true;
      if (player != null) {
        synchronized (player) {
          player.close();
          player = null;
        }
        if (resetPlaytime) {
          service.setCurrentPlaytime(0);
        }
      }

      if (hideVideo) {
        service.hideVideo();
      }

    } catch (Exception ex) {
      Logger.error("Track player stop error", ex);
    } finally {
      if (fireStateChanged) {
        service.stateChanged(2);
      }
    }
  }

  /**
   * Only CLOSED and ERROR events are handled; they drive stream reconnects and auto-advance for
   * local files.
   */
  public void playerUpdate(Player pl, String event, Object eventData) {
    Logger.debug("playerUpdate: " + event + ", data=" + eventData);

    if (PlayerListener.CLOSED == event || PlayerListener.ERROR == event) {

      // Events from a player other than the current one are ignored.
      if (player != null && pl != player) {
        return;
      }

      // The play operation is unregistered on every close or error of the current player.
      removePlayOperation();

      // On an unexpected close the reference is dropped here; on a deliberate stop, doStop or
      // interrupt handles the player.
      boolean userStopOrInterrupt = userStop || interrupted;
      if (!userStopOrInterrupt && player != null) {
        synchronized (player) {
          player = null;
        }
      }

      Timer t = Activator.getTimer();
      // Reads currentTrack once so that the checks below all see the same track.
      Track localTrack = currentTrack;

      if ( localTrack == null ) {
        return;
      }
      if (localTrack.isStream) {
        if (!userStopOrInterrupt) {
          service.postInfoNotification(4,localTrack.file.getName());
          startReconnect();
        }
        if (t != null) {
          t.removeListener(this, META_INFO_TIMER);
        }
      } else {
        if (t != null) {
          t.removeListener(this, TIMELINE_TIMER);
        }
      }

      // Auto-advance happens only for local files whose close was neither deliberate nor caused by
      // a failed start.
      if (!userStopOrInterrupt && !localTrack.isStream && !errorInStart) {
        service.playNextFile(false);
      }
    }
  }

  private void removePlayOperation() {
    synchronized (operationLock) {
      if (playOperation != null) {
        FileBrowser fileBrowser = service.getFileBrowser();
        if (fileBrowser != null) {
          fileBrowser.removeFSOperation(playOperation);
        }
        playOperation.clear();
        playOperation = null;
      }
    }
  }

  /**
   * The first shoutcast read runs at once on the caller's thread by calling timer directly; later
   * reads are scheduled by timer itself.
   */
  private void startMetaReader() {
    if (!currentTrack.isStream) {
      // No meta info in mp3 files
      return;
    }
    timer(4);
  }

  /**
   * Stops with a state event and hides the video, forgets the track and the reconnect flag, then
   * drops the player and service references.
   */
  public void dispose() {
    doStop();
    clear();
    player = null;
    service = null;
  }

  public void clear() {
    isReconnecting = false;
    currentTrack = null;
  }

  public void doPlay(CustomFile newFile) {
    doPlay(newFile, false);
  }

  /**
   * A null file is ignored, as is the same file while a player exists, judged by
   * CustomFile.equals. isPreparingToPlay is cleared in finally even if starting throws.
   */
  public void doPlay(CustomFile newFile, boolean reconnecting) {
    if (Logger.isDebugOn()) {
      Logger.debug("Player Play: " + newFile + ", reconnect: " + reconnecting);
    }
    if (newFile == null) {
      return;
    }

    if (player != null && currentTrack != null && currentTrack.file.equals(newFile)) {
      return;
    }

    try {
      isPreparingToPlay = true;

      doStop(false, false);
      if (newFile instanceof WebStream) {
        playStreamingMedia(newFile, reconnecting);
      } else {
        playMedia(newFile);
      }
    } finally {
      isPreparingToPlay = false;
    }
  }

  private void playStreamingMedia(CustomFile newFile, boolean reconnecting) {
    // isReconnecting holds the caller's flag during the attempt and afterwards stays true only if
    // a new reconnect was scheduled. For example, a failed start with reconnecting=true reports
    // state 1 and reschedules; with false it reports state 2.
    isReconnecting = reconnecting;
    boolean isReconnectStarted = false;

    try {
      playStream(newFile, reconnecting);
      boolean startedOK = isRealPlaying();

      service.stateChanged(!startedOK && !reconnecting ? 2 : 1);

      // reconnect if asked to
      if (!startedOK && reconnecting) {
        startReconnect();
        isReconnectStarted = true;
      }

    } finally {
      isReconnecting = isReconnectStarted;
    }
  }

  private void playStream(CustomFile newFile, boolean reconnecting) {
    String url = newFile.getAbsolutePath();
    Logger.debug("Player Play: " + url);
    if (url != null) {
      // check if the URL is to a custom cp:// location and adjust it
      // to load it as a filesystem based resource
      if (url.startsWith("cp://")) {
        String playlistLocation = url.substring("cp://".length());
        String projectFolder = System.getProperty("mbs.storage.root", "storage");
        String configURL = url;

        projectFolder = new File(projectFolder).getAbsolutePath();
        projectFolder = projectFolder.replace('\\', '/');

        url = "file:///" + projectFolder + "/" + playlistLocation;
        Logger.debug("loading playlist " + configURL + " as URL " + url);

      }
      boolean isVideo = ((WebStream) newFile).isVideo();

      // parse the playlist as a registered operation so it can be interrupted
      PlaylistParseOperation playlistParseOperation = new PlaylistParseOperation(url, this);
      // The parse operation unregisters itself in its clear() once loading returns.
      service.getFileBrowser().addFSOperation(playlistParseOperation);

      Vector tracks = playlistParseOperation.parse();
      // A null result means the URL is played directly as a stream. An empty result, which an
      // interrupted parse also returns, plays nothing.
      if (tracks != null) {
        int totalTracks = tracks.size();
        if (totalTracks == 0) {// TODO handle 0 size better
          return; // get out as nothing left to do here!
        }
        // The loop index is named currentTrack and shadows the field. Candidates are tried in
        // order, only the last one shows an error notification, and the loop stops at the first
        // candidate that reaches STARTED.
        for (int currentTrack = 0; currentTrack < totalTracks; currentTrack++) {
          PlaylistTrack track = (PlaylistTrack) tracks.elementAt(currentTrack);
          Logger.debug("try to play track[" + currentTrack + "/" + totalTracks + "]" + track.streamURL);

          boolean lastTrack = (currentTrack == (totalTracks - 1));
          playMedia(new Track(newFile, track.streamURL, isVideo, true, lastTrack, reconnecting));

          // play until playing, otherwise try the next one
          if (isRealPlaying()) {
            break;
          }
        }
      } else {
        playMedia(new Track(newFile, url, isVideo, true, true, reconnecting));
      }
    }
  }

  public synchronized void doPause() {
    try {
      // While reconnecting or starting, a pause becomes a stop with a state event that keeps the
      // video shown and the playtime unchanged. Otherwise Player.stop leaves the player
      // PREFETCHED, which isPaused reports, and state 4 is sent.
      if (isReconnecting || isPreparingToPlay) {
        doStop(true, false, false);
        return;
      }

      if (player == null || isStopped()) {
        return;
      }

      if (player != null) {
        player.stop();
      }
      service.stateChanged(4);
    } catch (Exception ex) {
      Logger.error("Cannot pause current track", ex);
    }
  }

  /**
   * Restarts whatever player exists and reports state 1, without checking whether it was paused.
   */
  public synchronized void doResume() {
    try {
      if (player != null) {
        player.start();
        service.stateChanged(1);
      }
    } catch (Exception ex) {
      Logger.error("Cannot continue after pause current track", ex);
    }
  }

  public long getMediaTime() {
    if (player != null && player.getState() != 0) {
      return player.getMediaTime();
    }
    return 0;
  }

  public void setMediaTime(long mediaTime) {
    // we have to reflect the value of the slider in the view, not the current playtime
    if (player != null) {
      try {
        player.setMediaTime(mediaTime);
      } catch (MediaException e) {
        Logger.error("Error in setting media time", e);
      }
    }
  }

  /**
   * Progress is a fraction of the total time. For example, a total of 200000000 with progress 0.25
   * rounds to 50000000.
   */
  public void setMediaTime(double progress) {
    long totalTime = getTotalTime();
    long mediaTime = Math.round(totalTime * progress);
    setMediaTime(mediaTime);
  }

  public void enableTimeEvents(boolean enable) {
    areTimeEventsEnabled = enable;
  }

  /**
   * Seeks to 0 and leaves the started or paused state as it is.
   */
  public synchronized void doRestart() {
    try {
      if (Logger.isDebugOn()) {
        Logger.debug("restart current track");
      }

      if (player != null) {
        player.setMediaTime(0);
      }
    } catch (Exception ex) {
      Logger.error("Cannot restart current track!", ex);
    }
  }

  /**
   * A pending reconnect counts as playing; isPaused excludes it, and isStopped means neither.
   */
  public boolean isPlaying() {
    return isRealPlaying() || isReconnecting;
  }

  private boolean isRealPlaying() {
    return player != null && player.getState() == Player.STARTED;
  }

  public boolean isPaused() {
    return player != null && player.getState() == Player.PREFETCHED && !isReconnecting;
  }

  public boolean isStopped() {
    return !isPlaying() && !isPaused();
  }

  public boolean isCurrentVideo() {
    return currentTrack != null && currentTrack.isVideo;
  }

  public boolean isCurrentStream() {
    return currentTrack != null && currentTrack.isStream;
  }

  public boolean isReconnecting() {
    return isReconnecting;
  }

  public boolean isPreparingToPlay() {
    return isPreparingToPlay;
  }

  /**
   * The video window is shown before the control is bound to the service's native component id; an
   * IllegalStateException from initDisplayMode is ignored so that playback continues.
   */
  void displayVideo(VideoControl videoControl) throws Exception {

    service.showVideo();

    Logger.debug("Video Control Added, video window shown");

    if (videoControl != null) {
      try {
        Long nativeVideoComponentId = service.getNativeVideoComponentId();

        Logger.debug("window id: " + nativeVideoComponentId);

        videoControl.initDisplayMode(1,
                                     nativeVideoComponentId);
      } catch (IllegalStateException ise) {
        // just ignore
      }

    }
  }

  /**
   * Called from playMedia and on each timeline tick; while the player is not stopped, each call
   * re-registers the timeline id for 900 ms, forming a loop that ends once the player stops.
   */
  private void initCurrentPlayTime() {
    // Set curent play time.
    if (!isStopped()) {
      if (areTimeEventsEnabled && MediaUtils.areTimelineUpdatesEnabled(currentTrack)) {
        // If the player is playing
        if (isPlaying()) {
          long mediaTime = player.getMediaTime();
          service.setCurrentPlaytime(mediaTime);
        }
      }
      // Set up the timer
      Timer t = Activator.getTimer();
      if (t != null) {
        t.addNotifyListener(this, 5, 0, 900L, TIMELINE_TIMER);
      }
    } else {
      if (player == null) {
        service.setCurrentPlaytime(0);
      } // Explicitly set the track time to 0 playtime
    }
  }

  protected void startReconnect() {
    // The interval is in seconds; for example, 10 gives a 10000 ms one-shot timer, and 0 or less
    // disables reconnecting.
    int interval = ConfigurationHandler.getReconnectInterval();

    if (interval > 0) {
      Logger.debug("!! reconnect after " + interval + "seconds, now is " + new Date());

      Timer t = Activator.getTimer();
      if (t != null) {
        isReconnecting = true;
        t.addNotifyListener(this, 1, 0, interval * 1000, RECONNECT_TIMER);
      }
    }
  }

  protected void stopReconnect() {
    Timer t = Activator.getTimer();
    if (t != null) {
      isReconnecting = false;
      t.removeListener(this, RECONNECT_TIMER);
    }
  }

  // ===================================
  // = implementation of TimerListener =
  // ===================================

  public void timer(int id) {
    // Reconnect clears the flag so that isPlaying reflects the real player, then replays the same
    // file with reconnecting=true. Meta-info reads from playUrl and is rescheduled after 5000 ms
    // only on success, so one failed read ends polling until the next start.
    if (id == TIMELINE_TIMER) {
      initCurrentPlayTime();

    } else if (id == RECONNECT_TIMER) {
      // reconnect using last used URL
      if (currentTrack == null) {
        return;
      }
      isReconnecting = false;
      Logger.debug("Trying to reconnect at " + new Date() + ", last used URL: " + currentTrack.playUrl);
      if (!isPlaying()) {
        // Reconnecting!
        doPlay(currentTrack.file, true);
      } else {
        Logger.debug("Player already started anyway, do not reconnect automatically");
      }
    } else if (id == META_INFO_TIMER) {
      if (!isRealPlaying() || currentTrack == null || !currentTrack.isStream) {
        return;
      }
      boolean success = ShoutcastInfoHandler.readShoutCastInfo(currentTrack.playUrl);
      if (success) {
        Timer t = Activator.getTimer();
        if (t != null && isRealPlaying() && currentTrack.isStream) {
          t.addNotifyListener(this, 1, 0, 5000, META_INFO_TIMER);
        }
      }
    }
  }

  // ===================================
  // = implementation of EventListener =
  // ===================================
  public void handleEvent(Event event) {
    // Only an incoming-call event whose application.type equals "CP-DES" stops playback.
    String topic = event.getTopic();

    if ("bje/cp/phone/incomingcall".equals(topic)) {
      Object value = event.getProperty("application.type");

      // stop playing on an incoming call of this application type
      if (value != null && ("CP-DES".equals(value))) {
        doStop();
      }
    }
  }

  // ===============================
  // = implementation of component =
  // ===============================

  public void interrupt() {
    // Reached through PlayOperation when the browser interrupts. interrupted is set before close
    // so that the CLOSED event is treated as deliberate; the reference is not dropped here, and
    // state 2 is reported even if close throws.
    if ( Logger.isDebugOn() ) {
      Logger.debug("interrupt");
      Thread.dumpStack();
    }
    interrupted = true;

    try {
      if (player != null) {
        player.close();
      }
    } finally {
      if ((service) != null) {
        (service).stateChanged(2);
      }
    }
  }

  // ====================================
  // = implementation of BackgroundPlay =
  // ====================================

  public String getType() {
    return "CP-MEDIA";
  }

  public int getInstanceId() {
    return -1;
  }

  public void stop() {
    doStop();
  }

  public void pause() {
    // Streams are stopped rather than paused, with no state event, video hidden and playtime kept;
    // resume() restarts them from the stored track through playMedia.
    bpPaused = true;
    if (currentTrack != null && currentTrack.isStream) {
      doStop(false, true, false);
    } else {
      doPause();
    }
  }

  public void resume() {
    // Without a current track this falls through to doResume.
    if (currentTrack != null && currentTrack.isStream) {
      playMedia(currentTrack);
    } else {
      doResume();
    }
  }

  /**
   * Parses the playlist. Registered as a file browser operation so that the blocking
   * playlist reader can be interrupted.
   */
  private static class PlaylistParseOperation implements FSOperation {

    private String location;
    private boolean isRunning;
    private boolean isInterrupted;
    private final Object lock = new Object();
    private PlayerWrapper wrapper;

    public PlaylistParseOperation(String location, PlayerWrapper wrapper) {
      this.location = location;
      this.wrapper = wrapper;
    }

    /**
     * An interrupt before loading returns an empty list. During the load, isRunning is set so that
     * interruptAndWaitForFinish waits, re-checking every 1000 ms; an interrupt arriving during the
     * load does not stop it. notify wakes the waiter once the load returns.
     */
    public Vector parse() {
      synchronized ( lock ) {
        if (isInterrupted) {
          return new Vector();
        }
        isRunning = true;
      }

      Vector parsedPlaylist = PlaylistParser.loadPlaylist(this.location);

      synchronized ( lock ) {
        isRunning = false;
        lock.notify();
      }
      clear();

      return parsedPlaylist;
    }

    private void clear() {
      // Unregisters through the wrapper's service, then drops the wrapper reference.
      wrapper.service.getFileBrowser().removeFSOperation(this);
      wrapper = null;
    }

    public void interruptAndWaitForFinish() {
      synchronized ( lock ) {
        isInterrupted = true;
        while (isRunning) {
          try {
            lock.wait(1000);
          } catch (InterruptedException ie) {
            // ignore
          }
        }
      }
    }
  }

  private static class PlayOperation implements FSOperation {
    private PlayerWrapper wrapper;

    private PlayOperation(PlayerWrapper wrapper) {
      this.wrapper = wrapper;
    }

    /**
     * Delegates to the wrapper's interrupt, then drops the wrapper, after which toString shows "no
     * active track".
     */
    public void interruptAndWaitForFinish() {
      wrapper.interrupt();
      wrapper = null;
    }

    private void clear() {
      this.wrapper = null;
    }

    public String toString() {
      Track track = wrapper != null ? wrapper.currentTrack : null;
      return "Play Operation :: "  + (track != null ? track.playUrl : "no active track");
    }
  }

  /**
   * Per-play description: showErrorDialog controls failure notifications, and reconnect makes a
   * failed start without a player report state 1 instead of 2.
   */
  public static class Track {
    public final String playUrl;
    public final boolean isVideo;
    public final boolean isStream;
    public final CustomFile file;
    public final boolean showErrorDialog;
    public final boolean reconnect;

    public Track(CustomFile file, String playUrl, boolean isVideo, boolean isStream, boolean showErrorDialog, boolean reconnect) {
      this.file = file;
      this.playUrl = playUrl;
      this.isVideo = isVideo;
      this.isStream = isStream;
      this.showErrorDialog = showErrorDialog;
      this.reconnect = reconnect;
    }

  }
}
