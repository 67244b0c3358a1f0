/*
 * Drives half-duplex audio from peak levels that arrive as five-byte UDP datagrams on a localhost
 * port. Readings feed a sliding window whose average mutes the "Capture" mixer channel and unmutes
 * "PCM" when high, and does the opposite when low. startHalfDuplex reads system properties,
 * records the mixer's mute states, registers for MIC_CHANGED and SPEAKER_CHANGED events and starts
 * a listener thread. Those events update the recorded states and switch between IDLE, where levels
 * are ignored, and WORKING. Stopping puts the recorded states back on the mixer. The listener
 * thread and the event thread share the mute flags, state and window under synchObj.
 */
package com.zennotec.cp.impl.sys.snd;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.snd.HalfDuplex;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class HalfDuplexImpl
  implements HalfDuplex, Runnable, EventHandler {

  /**
   * Log level for start, stop and state changes; LOG_LOW_LEVEL is used for per-datagram tracing.
   */
  private static final int LOG_LEVEL = 13;
  private static final int LOG_LOW_LEVEL = 14;

  public static final byte STATE_IDLE = 0;
  public static final byte STATE_WORKING = 1;

  /**
   * Registered as the event.topics property in registerEventHandler, and handleEvent compares
   * against the same two strings.
   */
  public static final String[] TOPIC = new String[]
    { "MIC_CHANGED",
      "SPEAKER_CHANGED" };

  private int port;
  private int maxSize;
  /**
   * Thresholds on the window average: at or above maxLevel the mic is muted, at or below minLevel
   * it is unmuted, and averages in between change nothing.
   */
  private int maxLevel;
  private int minLevel;

  private boolean started = false;
  private Thread udpMonitor = null;

  /**
   * Holds the last maxSize levels; levelStorageSum is kept equal to their total so the average
   * needs no loop.
   */
  private Vector levelStorage = null;
  private int levelStorageSum;
  /**
   * The org flags hold the mute state read from the mixer at start or reported by events, while
   * micMuted and speakMuted hold what this class last applied.
   */
  private boolean orgMicMuted = false;
  private boolean micMuted = false;
  private boolean orgSpeakMuted = false;
  private boolean speakMuted = false;
  /**
   * Fewest samples the window must hold before getAvarage returns an average.
   */
  private int minQueue;

  private DatagramSocket ds = null;
  /**
   * Reused for every receive, so a datagram longer than five bytes is cut to five and only its
   * first five bytes are checked.
   */
  private byte[] udpbuf = new byte[5];

  private byte state = 0;
  private BundleContext bc = null;
  private ServiceRegistration eventHandlerReg = null;
  private Object synchObj = new Object();
  /**
   * Set from the bje.hd.clear property; when true, every event empties the level window.
   */
  private boolean toClear = false;

  public HalfDuplexImpl(BundleContext bc) {
    this.bc = bc;
  }

  /**
   * After dispose, levelStorage is null, so clearStorage becomes a no-op.
   */
  public void dispose() {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "Release");
    }
    stopHalfDuplex();
    this.levelStorage = null;
    this.udpMonitor = null;
  }

  // implements HalfDuplex interface
  public void startHalfDuplex() {
    // Boolean.getBoolean is true only when the system property holds the text "true", so by
    // default nothing starts.
    boolean halfDuplexSupport = Boolean.getBoolean("bje.cp.av.hd");
    if (halfDuplexSupport) {
      if (isStarted()) {
        return;
      }
      try {
        startHD();
        this.started = true;
      }
      catch (Exception e) {
        // started stays false, so a later call will try startHD again.
        this.started = false;
        Logger.error(LOG_LEVEL, e.getMessage());
      }
    }
  }

  public void stopHalfDuplex() {
    if (!isStarted()) {
      return;
    }
    stopHD();
    this.started = false;
    this.levelStorage.clear();
  }

  // implements Runnable
  public void run() {
    int currentLevel;
    try {
      // stopUDPListener closes the socket, which makes the blocked receive fail, and then sets ds
      // to null, which ends this loop.
      while (this.ds != null) {
        currentLevel = readUdpPackage();
        processCurrentLevel(currentLevel);
      }
    }
    finally {
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "[run] " + udpMonitor + " finished");
      }
      // Clearing the reference lets startUDPListener create a new thread on the next start.
      udpMonitor = null;
    }
  }

  // implements EventHandler
  public void handleEvent(Event event) {
    // The "value" property is cast to Boolean, so an event without a Boolean value throws here
    // before evaluateState runs.
    String topic = event.getTopic();
    if (topic.equals("MIC_CHANGED")) {
      this.orgMicMuted = ((Boolean)(event.getProperty("value"))).booleanValue();
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "** MIC CHANGED EVENT: " + this.orgMicMuted);
      }
    }
    else if (topic.equals("SPEAKER_CHANGED")) {
      this.orgSpeakMuted = ((Boolean)(event.getProperty("value")))
        .booleanValue();
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "** SPEAKER CHANGED EVENT: " +
                     this.orgSpeakMuted);
      }
    }
    evaluateState();
  }

  // PRIVATE FUNCTIONS

  private boolean isStarted() {
    return this.started;
  }

  /**
   * Returns the peak as 0 to 255, or -1 for a closed socket, a failed receive or a datagram that
   * does not match.
   */
  private int readUdpPackage() {
    if (this.ds == null) {
      return -1;
    }
    try {
      DatagramPacket dp = new DatagramPacket(udpbuf, udpbuf.length);
      ds.receive(dp);
      int len = dp.getLength();
      if (Logger.isDebugOn(LOG_LOW_LEVEL)) {
        Logger.debug(LOG_LOW_LEVEL, "readUdpPackage: got udp " + len +
                     " bytes.");
      }
      byte[] buf = dp.getData();

      // The datagram must be exactly the four ASCII bytes G, P, R, O followed by one level byte.
      if (len != 5 || buf[0] != ('G') || buf[1] != ('P') || buf[2] != ('R') ||
                      buf[3] != ('O')) {
        if (Logger.isDebugOn(LOG_LOW_LEVEL)) {
          Logger.debug(LOG_LOW_LEVEL, "readUdpPackage: Ignored package [" +
                       new String(buf, 0, len) + "]");
        }
        return -1;
      }
      // Masking reads the signed byte as unsigned, so a stored -56 becomes a level of 200.
      int peak = ( (int) buf[4]) & 0xFF;
      if (Logger.isDebugOn(LOG_LOW_LEVEL)) {
        Logger.debug(LOG_LOW_LEVEL, "readUdpPackage: -> " + peak);
      }
      return peak;
    }
    catch (Exception ex) {
      if (Logger.isDebugOn(LOG_LOW_LEVEL)) {
        Logger.debug(LOG_LOW_LEVEL, "Failed to read from UDP!" +
                     ex.getMessage());
      }
      return -1;
    }
  }

  /**
   * Synchronized with stopUDPListener so that starting and stopping the socket and thread cannot
   * interleave.
   */
  private synchronized void startUDPListener() throws Exception {
    if (this.udpMonitor != null) {
      throw new IllegalStateException("Udp Monitor already running! " +
                                      this.udpMonitor);
    }

    // Bound to localhost only, so readings are accepted only from the same host.
    this.ds = new DatagramSocket(this.port, InetAddress.getByName("localhost"));
    this.udpMonitor = new Thread(this, "Half duplex on port[" + this.port +
                                 "]");
    this.udpMonitor.start();
  }

  private synchronized void stopUDPListener() {
    if (this.ds != null) {
      this.ds.close();
      this.ds = null;
    }
    Thread monitor = this.udpMonitor;
    if (monitor != null) {
      // If the socket was already closed, the thread leaves its loop on the next check of ds.
      monitor.interrupt();
      // Joining from the listener thread itself would wait forever, so that case is skipped.
      if (monitor != Thread.currentThread()) {
        try {
          monitor.join();
        }
        catch (InterruptedException e) {
          // Restores the interrupt flag that join cleared, so the caller can still see it.
          Thread.currentThread().interrupt();
        }
      }
    }
  }

  private void startHD() throws Exception {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "Start");
    }
    // Defaults are max 10, min 3, port 55552, window size 5 and a minimum queue of 2.
    this.maxLevel = Integer.getInteger("bje.cp.av.hd.max", 10).intValue();
    this.minLevel = Integer.getInteger("bje.cp.av.hd.min", 3).intValue();
    this.port = Integer.getInteger("bje.cp.av.hd.port", 55552).intValue();
    this.maxSize = Integer.getInteger("bje.cp.av.hd.size", 5).intValue();
    this.toClear = Boolean.getBoolean("bje.hd.clear");
    this.minQueue = Integer.getInteger("bje.cp.av.hd.queue.min", 2).intValue();
    if (minQueue > this.maxLevel) {
      this.minQueue = this.maxLevel;
    }

    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "Settings: port=" + this.port + " size=" +
                   this.maxSize + " min=" + this.minLevel + " max=" +
                   this.maxLevel + " minqueue=" + this.minQueue);
    }

    this.levelStorage = new Vector(this.maxSize);
    this.levelStorageSum = 0;
    // A failed mixer read yields false, so that channel is treated as unmuted.
    this.orgMicMuted = readMicMute0();
    this.orgSpeakMuted = readSpeakMute0();
    this.micMuted = this.orgMicMuted;
    this.speakMuted = this.orgSpeakMuted;
    // Switching starts only when neither channel was muted to begin with.
    if (!this.orgMicMuted && !this.orgSpeakMuted) {
      this.state = STATE_WORKING;
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "Intial state WORK OM:" + this.orgMicMuted +
                     " OS: " + this.orgSpeakMuted);
      }
    }
    else {
      this.state = STATE_IDLE;
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "Intial state IDLE OM:" + this.orgMicMuted +
                     " OS: " + this.orgSpeakMuted);
      }
    }
    registerEventHandler();
    startUDPListener();
  }

  private void stopHD() {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "Stop");
    }
    // The handler is unregistered and the listener stopped before the mixer is restored, so no
    // later event or datagram changes the flags while they are being put back.
    unregisterEventHandler();
    stopUDPListener();

    // restore the original mute states
    setMicMute0(this.orgMicMuted);
    setSpeakMute0(this.orgSpeakMuted);
    clearStorage();
  }

  private void registerEventHandler() {
    Hashtable props = new Hashtable(2);
    props.put("event.topics", this.TOPIC);
    this.eventHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);
  }

  private void unregisterEventHandler() {
    if (this.eventHandlerReg != null) {
      this.eventHandlerReg.unregister();
      this.eventHandlerReg = null;
    }
  }

  private byte getState() {
    return this.state;
  }

  private void processCurrentLevel(int currentLevel) {
    if (currentLevel == -1) {
      return;
    }

    synchronized (this.synchObj) {
      this.state = getState();
      if (this.state == STATE_IDLE) {
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.debug(LOG_LEVEL, "Idle state");
        }
        return;
      }

      // Samples are stored only while WORKING, so the window does not grow during IDLE.
      addInLevelStorage(currentLevel);

      // Example with max 10 and min 3: the window [12, 9, 11] sums to 32 and 32/3 = 10, so the mic
      // is muted and the speaker unmuted; [2, 4] gives 3, so the mic is unmuted and the speaker
      // muted.
      int avarageLevel = getAvarage();
      if (avarageLevel == -1) {
        return;
      }
      if (Logger.isDebugOn(LOG_LEVEL)) {
        Logger.debug(LOG_LEVEL, "AvgLevel: " + avarageLevel);
      }

      if (avarageLevel >= this.maxLevel) {
        muteMic();
        unmuteSpeaker();
      }
      else if (avarageLevel <= minLevel) {
        unmuteMic();
        muteSpeaker();
      }
    }
  }

  private void evaluateState() {
    synchronized (this.synchObj) {
      // IDLE switches to WORKING only when neither recorded state is muted, and WORKING switches
      // to IDLE as soon as either one is.
      if (this.state == STATE_IDLE) {
        if (this.orgMicMuted || this.orgSpeakMuted) {
          return;
        }
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.debug(LOG_LEVEL, "State IDLE --> WORKING OM:" +
                       this.orgMicMuted + " LM:" + this.micMuted +
                       " OS: " + this.orgSpeakMuted +
                       " LS: " + this.speakMuted);
        }
        this.state = STATE_WORKING;
      }
      else if (this.state == STATE_WORKING) {
        if (!this.orgMicMuted && !this.orgSpeakMuted) {
          return;
        }
        if (Logger.isDebugOn(LOG_LEVEL)) {
          Logger.debug(LOG_LEVEL, "State WORKING --> IDLE OM:" +
                       this.orgMicMuted + " LM:" +
                       this.micMuted + " OS: " + this.orgSpeakMuted +
                       " LS: " + this.speakMuted);
        }
        this.state = STATE_IDLE;
      }
      if (this.toClear) {
        clearStorage();
      }

      // Whatever the switching applied, the mixer is set back to the recorded states, so a mute
      // change reported by an event overrides the automatic choice.
      if (this.orgMicMuted != this.micMuted) {
        setMicMute0(this.orgMicMuted);
        this.micMuted = this.orgMicMuted;
      }
      if (this.orgSpeakMuted != this.speakMuted) {
        setSpeakMute0(this.orgSpeakMuted);
        this.speakMuted = this.orgSpeakMuted;
      }
    }
  }

  private void muteMic() {
    // if already muted then return
    if (this.micMuted) {
      return;
    }
    setMicMute0(true);
    this.micMuted = true;
  }

  private void unmuteMic() {
    if (!this.micMuted) {
      return;
    }
    setMicMute0(false);
    this.micMuted = false;
  }

  private void muteSpeaker() {
    // if already muted then return
    if (this.speakMuted) {
      return;
    }
    setSpeakMute0(true);
    this.speakMuted = true;
  }

  private void unmuteSpeaker() {
    if (!this.speakMuted) {
      return;
    }
    setSpeakMute0(false);
    this.speakMuted = false;
  }

  /**
   * Sets mic mute.
   * @param mute boolean
   */
  private void setMicMute0(boolean mute) {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "Set MIC MUTE(" + mute + ")");
    }

    try {
      AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
      // Failures are only logged, and callers update micMuted regardless of the outcome.
      mixerControl.setMute("Capture", mute);
    }
    catch (Exception e) {
      Logger.error(LOG_LEVEL, "Failed to set mic mute(" + mute + ")", e);
    }
  }

  private boolean readMicMute0() {
    try {
      AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
      return mixerControl.isMuted("Capture");
    }
    catch (Exception e) {
      Logger.error(LOG_LEVEL, "Failed to read mic mute.", e);
    }
    return false;
  }

  /**
   * Sets speak mute.
   * @param mute boolean
   */
  private void setSpeakMute0(boolean mute) {
    if (Logger.isDebugOn(LOG_LEVEL)) {
      Logger.debug(LOG_LEVEL, "Set SPEAK MUTE(" + mute + ")");
    }

    try {
      AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
      // "PCM" is the channel treated as the speaker, with the same log-only failure handling as
      // the mic.
      mixerControl.setMute("PCM", mute);
    }
    catch (Exception e) {
      Logger.error(LOG_LEVEL, "Failed to set speak mute(" + mute + ")", e);
    }
  }

  private boolean readSpeakMute0() {
    try {
      AdvancedMixerControl mixerControl = MixerFactory.getMixerControl();
      return mixerControl.isMuted("PCM");
    }
    catch (Exception e) {
      Logger.error(LOG_LEVEL, "Failed to read speak mute.", e);
    }
    return false;
  }

  /**
   * Example with maxSize 5: the window [1, 2, 3, 4, 5] has a sum of 15; adding 6 makes six
   * entries, the oldest (1) is removed, and the sum becomes 20.
   */
  private void addInLevelStorage(int level) {
    this.levelStorage.addElement(new Integer(level));
    this.levelStorageSum += level;
    if (this.levelStorage.size() > this.maxSize) {
      int oldestLevel = ( (Integer) levelStorage.remove(0)).intValue();
      this.levelStorageSum -= oldestLevel;
    }
  }

  /**
   * Levels are never negative, so -1 can safely mean there are not enough samples; the result is
   * integer division, so 32/3 gives 10.
   */
  private int getAvarage() {
    int size = this.levelStorage.size();
    if (size < this.minQueue) {
      return -1;
    }
    return this.levelStorageSum / size;
  }

  private void clearStorage() {
    // levelStorage is null before the first start and after dispose.
    if (this.levelStorage != null) {
      this.levelStorage.clear();
      this.levelStorageSum = 0;
    }
  }

}
