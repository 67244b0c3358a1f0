/*
 * Plays one sound at a time through a single shared MMAPI Player and arbitrates callers by an
 * integer priority, where a smaller value wins and blocks larger ones. play resolves a name under
 * the sounds folder and first calls the private stopCurrent, which refuses while a smaller
 * priority is held, stops the current file, restores the saved volume and publishes a stop event.
 * A .wavz name is a folder whose manifest lists files that are played one after another, as
 * listeners call stopCurrentFromListeners. All mutable state is static and guarded by
 * Activator.lockSDManagers. Nothing plays until init runs, because the priority starts at
 * Integer.MIN_VALUE, and dispose sets it back there.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.activator.Activator;
import com.zalnoren.mbs.services.media.control.SourceControl;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.util.jar.Manifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public final class SoundManager {

	/**
	 * Smaller values win: a sound or level held at PRIORITY_DIALOGS (4) refuses a
	 * PRIORITY_KEY_PRESS (7) request but yields to PRIORITY_ALARM_CU (2).
	 */
	public static final int PRIORITY_SPEAKING = 0;
	public static final int PRIORITY_RECORDING = 1;
	public static final int PRIORITY_ALARM_CU = 2;
	public static final int PRIORITY_INTERCOM = 3;
	public static final int PRIORITY_DIALOGS = 4;
	public static final int PRIORITY_NEW_EMAIL = 5;
	public static final int PRIORITY_APPLICATION = 6;
	public static final int PRIORITY_KEY_PRESS = 7;

	/**
	 * Cached boxed values that getPriority puts into event properties; there is none for
	 * PRIORITY_APPLICATION, which is reported as 7.
	 */
	private static Integer PRIORITY_0 = new Integer(PRIORITY_SPEAKING);
	private static Integer PRIORITY_1 = new Integer(PRIORITY_RECORDING);
	private static Integer PRIORITY_2 = new Integer(PRIORITY_ALARM_CU);
	private static Integer PRIORITY_3 = new Integer(PRIORITY_INTERCOM);
	private static Integer PRIORITY_4 = new Integer(PRIORITY_DIALOGS);
	private static Integer PRIORITY_5 = new Integer(PRIORITY_NEW_EMAIL);
	private static Integer PRIORITY_7 = new Integer(PRIORITY_KEY_PRESS);

	private static final String TOPIC_SOUND_START = "com/zennotec/sound/start";
	private static final String TOPIC_SOUND_STOPPED = "com/zennotec/sound/stop";

	public static final String PROPERTY_SOUND_PRIORITY = "priority";
	public static final String PROPERTY_STOP_FILE = "stop.file";

	protected static final String DUMP_PREFFIX = "[SoundManager]";

	/**
	 * Read once from the bje.cp.sound.allow system property; when it is false, every play returns
	 * false and enterLevel always returns true.
	 */
	private static boolean useSounds;

	/**
	 * Level used when a caller passes -1 for a single file or for the first file of a sequence.
	 */
	private static int defaultVolume;

	/**
	 * Created lazily as the holder of the one Player; only dispose sets it back to null.
	 */
	private static SoundManager manager = null;

	/**
	 * Computed on the first play from mbs.storage.root and cleared by dispose.
	 */
	private static String soundsFolder = null;

	/**
	 * Registered EventHandlers, kept without duplicates; sendEvent iterates over a clone of this
	 * list.
	 */
	private static Vector eventHandler = new Vector(3);

	/**
	 * files is non-null only while a wavz sequence is active; fileIndex is the entry now playing,
	 * and playTime holds each entry's loop count as a negative play time.
	 */
	private static String wavzFile = null; // Name of current wavz file
	private static String[] files = null; // Array of files contained in wavz file
	private static int[] playTime = null; // Array of file playing times
	private static int fileIndex;
	/**
	 * Time limit for the whole sequence, given to a single SoundTimerListener when the first entry
	 * starts.
	 */
	private static int playFullTime; // playTime of complete wavz sequence

	private Player player;

	/**
	 * The name as the caller gave it, which stop requests compare against; null means nothing is
	 * playing or the sequence is switching files, and it makes stopCurrent skip the stop branch.
	 */
	private String playingFile;

	private SourceControl sourceControl;

	private VolumeControl volumeControl;
	/**
	 * Level and mute state from before this sound changed them, restored by stopPlayer(true); an
	 * oldVolume of -1 means play left the volume unchanged.
	 */
	private int oldVolume;
	private boolean isOldMuted;

	private static SoundPlayerListener playerListener;
	private static SoundTimerListener timerListener;

	/**
	 * The priority held now. Integer.MIN_VALUE refuses every request until init sets
	 * Integer.MAX_VALUE, which accepts any request.
	 */
	private static int priority = Integer.MIN_VALUE;

	static {
		try {
			// A missing property enables sounds; any other value enables them only if it equals
			// true, ignoring case, as Boolean.valueOf decides.
			String value = System.getProperty("bje.cp.sound.allow");
			useSounds = (value == null) ? true : Boolean.valueOf(value);
		} catch (Throwable t) {
			LoggerEx.errorSound("", t);
			useSounds = false;
		}

		if (useSounds) {
			defaultVolume = getInt("bje.cp.sound.volume.default", 100);
		}

		Recycler.setClassCapacity(SoundManagerStopEvent.class, 3);
	}

	/**
	 * Returns defValue when the property is absent or is not a decimal int; for example, "loud"
	 * gives 100 for the default volume.
	 */
	private static int getInt(String property, int defValue) {
		String value = System.getProperty(property);
		int ret = defValue;
		try {
			ret = value == null ? defValue : Integer.parseInt(value);
		} catch (Throwable t) {
			ret = defValue;
		}
		return ret;
	}

	private SoundManager(String file, String configFile) throws IOException, MediaException {
		this.playingFile = configFile;
		this.player = Manager.createPlayer(file);
	}

	/**
	 * A playTime below zero loops the file -playTime times, a playTime above zero limits it with a
	 * SoundTimerListener, and zero plays nothing. A volume of -1 keeps the level or uses the
	 * default. The thread is renamed for the length of the call, so stack dumps show what is
	 * playing.
	 */
	public static boolean play(int priority, String file, int playTime, int volume) {
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(new StringBuffer().append(oldName).append(" SoundManager->play->time:").append(playTime).append(", volume: ").append(volume).append(", ").append(file).toString());

		boolean result = playImpl(priority, file, playTime, volume);

		th.setName(oldName);

		return result;
	}

	private static boolean playImpl(int priority, String file, int playTime, int volume) {
		if (LoggerEx.isSoundDebugOn()) {
			LoggerEx.debugSound(new StringBuffer().append("[SoundManager] play file = ").append(file).append(", ").append("volume = ").append(volume).append(", ").append("playTime = ").append(playTime).append(", ").append("useSounds: ").append(useSounds).append(", priority: ").append(priority).toString(), new Throwable("debug stack trace"));
		}

		// synchronize the play of every dialog, beacuse it is called in threads
		if (useSounds && file != null && file.length() > 0 && playTime != 0) {
			synchronized (Activator.lockSDManagers) {
				// Refused when a smaller priority is held or when the player does not stop; if a
				// sound was stopped, its stop event has already set the held priority to this one.
				if (!stopCurrent(false, priority, priority, true, null)) {
					return false;
				}
				// Later entries of a sequence arrive with -1 and leave the level set for the first
				// entry untouched.
				volume = volume == -1 && (files == null || fileIndex == 0) ? defaultVolume : volume;

				if (soundsFolder == null) {
					soundsFolder = new StringBuffer().append(System.getProperty("mbs.storage.root", "storage")).append(File.separator).append("resources").append(File.separator).append("sounds").toString();
				}

				// The sequence method calls play again for its first entry while still inside this
				// lock, which is reentrant; this call itself reports false.
				if (file.endsWith(".wavz")) {
					playManyFiles(priority, file, playTime, volume);
					return false;
				}

				File soundFile = new File(soundsFolder, file);

				if (!soundFile.exists()) {
					LoggerEx.errorSound(new StringBuffer().append("[SoundManager] The sound file doesn't exist: ").append(soundFile).toString());

					// send the stop event with the missing file as the stop file,
					// unless a later file of a wavz sequence is missing
					if ((files == null || fileIndex == 0) && SoundManager.priority == priority) {
						sendStopEvent(SoundManager.priority, Integer.MAX_VALUE, file);
					}

					return false;
				}

				String configFile = file;
				// This is the Player locator; configFile keeps the caller's name for stop matching
				// and for events.
				file = new StringBuffer().append("aplay://").append(soundFile.getAbsolutePath()).toString();

				// Claimed before starting, so requests with larger values are refused while this
				// sound plays.
				SoundManager.priority = priority;

				try {
					// The start event is sent only once per sequence, for its first entry.
					if (files == null || fileIndex == 0) {
						if (LoggerEx.isSoundDebugOn()) {
							LoggerEx.debugSound(new StringBuffer().append("[SoundManager] start event is sending; sound file ").append(file).toString());
						}
						sendEvent(TOPIC_SOUND_START, priority, configFile);
					}

					// The first play creates and realizes the Player and fetches its controls;
					// after that the same Player is reused by swapping its source and realizing it
					// again.
					if (manager == null) {
						manager = new SoundManager(file, configFile);
						manager.player.realize();

						manager.sourceControl = (SourceControl) ((Controllable) manager.player).getControl(SourceControl.class.getName());

						manager.volumeControl = (VolumeControl) ((Controllable) manager.player).getControl(VolumeControl.class.getName());
					} else {
						manager.playingFile = configFile;
						manager.sourceControl.setSource(file);
						manager.player.realize();
					}
					// The previous level is saved only when a volume is set; for later entries,
					// oldVolume keeps what the first entry saved, so the end of the sequence
					// restores the original level.
					if (manager.volumeControl != null && volume > -1) {
						manager.oldVolume = manager.volumeControl.getLevel();
						manager.isOldMuted = manager.volumeControl.isMuted();
						manager.volumeControl.setMute(false);
						manager.volumeControl.setLevel(volume);
					} else if (files == null || fileIndex == 0) {
						manager.oldVolume = -1;
					}

					// For example, -3 loops three times while a SoundPlayerListener counts the
					// passes; a positive time sets a loop count of -1, which loops until the timer
					// stops it.
					if (playTime < 0) {
						manager.player.setLoopCount(-playTime);
						playerListener = new SoundPlayerListener(-playTime, configFile);
						manager.player.addPlayerListener(playerListener);
					} else {
						manager.player.setLoopCount(-1);
					}

					manager.player.start();
				} catch (Throwable ex) {
					LoggerEx.errorSound("[SoundManager]", ex);
					// A failure before the Player exists can only be reported by an event;
					// otherwise the partly started sound is stopped, which also sends the stop
					// event, and the priority is released.
					if (manager == null) {
						sendStopEvent(priority, Integer.MAX_VALUE, configFile);
					} else {
						stopCurrent(false, priority, Integer.MAX_VALUE, true, null);
						clearPriority();
					}
					return false;
				}

				// A single file with playTime > 0 gets its own timer; a sequence gets one timer
				// for playFullTime, created at its first entry only.
				if (files == null) {
					if (playTime > 0) {
						timerListener = new SoundTimerListener(playTime, configFile);
					}
				} else {
					if (fileIndex == 0 && playFullTime > 0) { // The first sound in the sequence
						timerListener = new SoundTimerListener(playFullTime, configFile);
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Acts only while the player is STARTED and does not touch oldVolume, so the level from before
	 * play is still restored on stop.
	 */
	public static void setPlayerVolumeDuringPlayback(int volume) {
		if (manager != null && manager.player != null && manager.player.getState() == Player.STARTED) {
			if (manager.volumeControl != null && volume > -1) {
				manager.volumeControl.setLevel(volume);
			}
		}
	}

	public static void setPlayerMuteDuringPlayback(boolean mute) {
		if (manager != null && manager.player != null && manager.player.getState() == Player.STARTED) {
			if (manager.volumeControl != null) {
				manager.volumeControl.setMute(mute);
			}
		}
	}

	/**
	 * The wavz name is a folder under soundsFolder that holds META-INF/MANIFEST.MF with the
	 * headers WAVE1-Name, WAVE1-Repeat, WAVE2-Name and so on. On every failure a stop event is
	 * sent only if the caller's priority is the one held, as the stop event of a sound stopped
	 * just before sets it.
	 */
	private static void playManyFiles(int priority, String fileWavzName, int playFullTime, int volume) {
		String wavzFile = fileWavzName; // for the stop event

		File root = new File(soundsFolder, fileWavzName);

		if (!root.exists()) {
			LoggerEx.errorSound(new StringBuffer().append("[SoundManager] The folder with sound files doesn't exist: ").append(root).toString());
			if (SoundManager.priority == priority) {
				sendStopEvent(SoundManager.priority, Integer.MAX_VALUE, wavzFile);
			}
			return;
		}

		File manifestFile = new File(root, "META-INF/MANIFEST.MF");

		if (!manifestFile.exists()) {
			LoggerEx.errorSound(new StringBuffer().append("[SoundManager] The sound manifest file doesn't exist: ").append(manifestFile).toString());

			if (SoundManager.priority == priority) {
				sendStopEvent(SoundManager.priority, Integer.MAX_VALUE, wavzFile);
			}

			return;
		}

		Manifest manifest;
		FileInputStream in = null;

		try {
			in = new FileInputStream(manifestFile);
			manifest = new Manifest(8);
			manifest.parseStream(in, 512);
			in.close();
		} catch (IOException ex) {
			LoggerEx.errorSound(new StringBuffer().append("[SoundManager] Error is occurred while parsing the sound manifest file: ").append(manifestFile).toString(), ex);
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex1) {
				}
			}

			if (SoundManager.priority == priority) {
				sendStopEvent(SoundManager.priority, Integer.MAX_VALUE, wavzFile);
			}
			return;
		}

		// Entries are resolved inside the folder; for example, chime.wavz with WAVE1-Name a.wav
		// becomes chime.wavz, a separator, then a.wav.
		fileWavzName = new StringBuffer().append(fileWavzName).append(File.separatorChar).toString();

		Vector name = new Vector(manifest.size());
		Vector repeat = new Vector(manifest.size());
		int i = 1;

		// Reading stops at the first missing index, so a gap hides later entries: WAVE1 and WAVE3
		// yield only WAVE1.
		while (true) {
			String prefix = new StringBuffer().append("WAVE").append(i).toString();
			String value = (String) manifest.get(new StringBuffer().append(prefix).append("-Name").toString());

			if (value == null) {
				if (LoggerEx.isSoundDebugOn()) {
					LoggerEx.debugSound(new StringBuffer().append("[SoundManager] files: ").append(name).toString());
				}
				break;
			}

			name.addElement(new StringBuffer().append(fileWavzName).append(value).toString());

			value = (String) manifest.get(new StringBuffer().append(prefix).append("-Repeat").toString());
			// Missing Repeat is "1", which becomes play time -1: one pass. Repeat 3 becomes -3,
			// three loops.
			repeat.addElement(value == null ? "1" : value);
			i++;
		}

		int size = name.size();

		// The wavz sound file has no inner sound files
		if (size == 0) {
			if (SoundManager.priority == priority) {
				sendStopEvent(SoundManager.priority, Integer.MAX_VALUE, wavzFile);
			}
			return;
		}

		int[] playTime = new int[size];

		// A non-numeric Repeat value rejects the whole sequence before any static state is set.
		for (int index = 0; index < size; index++) {
			try {
				int t = Integer.parseInt((String) repeat.elementAt(index));
				playTime[index] = -t;
			} catch (NumberFormatException ex) {
				LoggerEx.errorSound(new StringBuffer().append("[SoundManager] Invalid Repeat manifest header for ").append(name.elementAt(index)).append(" in the sound manifest file: ").append(manifestFile).toString(), ex);
				if (SoundManager.priority == priority) {
					sendStopEvent(SoundManager.priority, Integer.MAX_VALUE, wavzFile);
				}
				return;
			}
		}

		String[] files = new String[size];
		name.copyInto(files);

		// Sequence state is published only after all parsing has succeeded; a fileIndex of 0 marks
		// the first entry, which gets the start event, the default volume and the timer.
		SoundManager.wavzFile = wavzFile;
		SoundManager.files = files;
		SoundManager.playTime = playTime;
		SoundManager.fileIndex = 0;
		SoundManager.playFullTime = playFullTime;

		play(priority, files[fileIndex], playTime[fileIndex], volume);
	}

	public static void stopCurrent(int priority, String file) {
		// Stops only the named sound and ignores a null or empty name; the name may also be the
		// wavz name of a running sequence.
		if (file == null || file.length() == 0) {
			return;
		}

		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(new StringBuffer().append(oldName).append(" SoundManager->stop->").append(file).toString());

		stopCurrent(false, priority, Integer.MAX_VALUE, true, file);

		th.setName(oldName);
	}

	public static void stopCurrentFromDialogManager(int priority, boolean checkDialogFile, String dialogFile) {
		// When checkDialogFile is false, a null dialogFile stops whatever is playing.
		if (checkDialogFile && dialogFile == null) {
			return;
		}

		if (LoggerEx.isSoundDebugOn()) {
			LoggerEx.debugSound("[SoundManager] The DialogManager will stop the current dialog sound");
		}

		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(new StringBuffer().append(oldName).append(" SoundManager->stop->").append(dialogFile).toString());

		stopCurrent(false, priority, Integer.MAX_VALUE, true, dialogFile);

		th.setName(oldName);
	}

	protected static void stopCurrentFromListeners(boolean toPlayNextFile, String file) {
		// Called when a file finishes. Clearing playingFile first keeps the nested stop inside
		// play from ending the sequence or sending a stop event, and stopPlayer(false) keeps the
		// volume between entries.
		if (toPlayNextFile && files != null && ++fileIndex < files.length) {
			manager.playingFile = null;
			stopPlayer(false); // keep the volume, the next file of the sequence is played
			if (!play(priority, files[fileIndex], playTime[fileIndex], -1)) {
				if (files != null) { // stop the last file only if the sequence was not cleared meanwhile
					// Restores the finished name so the stop below has a sound to match, which
					// ends the sequence with one stop event.
					manager.playingFile = files[fileIndex - 1];
					stopCurrent(false, priority, Integer.MAX_VALUE, true, file);
				}
			}
		} else {
			// For the last entry or a single file, this ends the sound and sends the stop event.
			stopCurrent(false, priority, Integer.MAX_VALUE, true, file);
		}
	}

	/**
	 * Returns true if the current sound is stopped
	 */
	private static boolean stopCurrent(boolean toDispose, int priority, int setNewPriority, boolean toFireStopEvent, String stopFile) {
		// synchronize the stop of every dialog, beacuse it is called in threads
		// also the stop method is called from other classes
		synchronized (Activator.lockSDManagers) {
			if (LoggerEx.isSoundDebugOn()) {
				LoggerEx.debugSound(new StringBuffer().append("[SoundManager] start stopping the current sound: ").append(manager == null ? "no media player" : manager.playingFile == null ? "no sound file" : manager.playingFile).append(", current priority: ").append(SoundManager.priority).append(", priority: ").append(priority).toString(), new Throwable("debug stack trace"));
			}

			// For example, a held 2 against a request of 4 gives 2 < 4, so the request is refused;
			// a held Integer.MAX_VALUE accepts any request.
			if (SoundManager.priority < priority) {
				if (LoggerEx.isSoundDebugOn()) {
					LoggerEx.debugSound(new StringBuffer().append("[SoundManager] the new sound prioprity is lower -> current priority: ").append(SoundManager.priority).append(" new priority: ").append(priority).toString());
				}
				return false;
			}

			if (manager != null) {
				boolean isSoundStopped = false;
				if (manager.playingFile != null) {
					// A null stopFile stops anything; a named stop must match the current file or
					// the running wavz name.
					if (stopFile == null || stopFile.equals(manager.playingFile) || stopFile.equals(wavzFile)) {
						manager.playingFile = null;

						// The timer is stopped before the player so it cannot fire on the next
						// sound; the full stop restores the saved volume and ends any sequence.
						if (timerListener != null) {
							timerListener.stop();
							timerListener = null;
						}

						stopPlayer(true);
						clearFiles();

						isSoundStopped = true;
					} else {
						if (LoggerEx.isSoundDebugOn()) {
							LoggerEx.debugSound(new StringBuffer().append("[SoundManager] the current sound is not stopped, because the sound file is not ").append(stopFile).append(", the current wavz file is ").append(wavzFile).toString());
						}
					}
				}

				// Disposal closes the player, so the next play creates a new one and recomputes
				// the sounds folder. Otherwise a player still STARTED, for example one whose file
				// did not match stopFile, makes the stop fail.
				if (toDispose) {
					manager.player.close();
					manager.player = null;
					manager = null;
					soundsFolder = null;
				} else if (manager.player.getState() == Player.STARTED) {
					if (LoggerEx.isSoundDebugOn()) {
						LoggerEx.debugSound("[SoundManager] the media player is in STARTED state, the stop method returns false");
					}
					return false;
				}

				// The event carries the priority that was held, and setNewPriority becomes the new
				// held value.
				if (isSoundStopped && toFireStopEvent) {
					sendStopEvent(SoundManager.priority, setNewPriority, stopFile);
					if (manager.playingFile != null) { // a new sound was started meanwhile
						if (LoggerEx.isSoundDebugOn()) {
							LoggerEx.debugSound("[SoundManager] send stop event starts to play a new sound, the stop method returns false");
						}
						return false;
					}
				}
			}

			// Also true when nothing was playing.
			return true;
		}
	}

	private static void stopPlayer(boolean toSetOldVolume) {
		// Does nothing on a closed player. The loop listener is detached and marked through
		// setRemoved, and the level is restored only when asked to and when play saved one.
		if (manager.player.getState() != Player.CLOSED) {
			if (LoggerEx.isSoundDebugOn()) {
				LoggerEx.debugSound("[SoundManager] the media player is stopping");
			}

			if (playerListener != null) {
				try {
					manager.player.removePlayerListener(playerListener);
				} catch (Throwable t) {
				}
				playerListener.setRemoved();
				playerListener = null;
			}

			long s1 = System.currentTimeMillis();
			manager.player.deallocate();

			if (LoggerEx.isSoundDebugOn()) {
				long diff = System.currentTimeMillis() - s1;
				LoggerEx.debugSound(new StringBuffer().append("[SoundManager] media player deallocate time [ms]: ").append(diff).toString());
			}

			if (toSetOldVolume && manager.volumeControl != null && manager.oldVolume > -1) {
				manager.volumeControl.setLevel(manager.oldVolume);
				manager.volumeControl.setMute(manager.isOldMuted);
			}

			if (LoggerEx.isSoundDebugOn()) {
				LoggerEx.debugSound("[SoundManager] the media player is stopped");
			}
		}
	}

	private static void clearFiles() {
		// playFullTime is not reset; it is read only while files is set.
		if (files != null) {
			wavzFile = null;
			files = null;
			playTime = null;
			fileIndex = 0;
		}
	}

	// -------- methods for entering sound level ----------

	public static boolean enterLevel(int priority) {
		// When sound is disabled, the level is always granted.
		if (!useSounds) {
			return true;
		}
		synchronized (Activator.lockSDManagers) {
			if (LoggerEx.isSoundDebugOn()) {
				LoggerEx.debugSound(new StringBuffer().append("[SoundManager] enter level - priority: ").append(priority).toString(), new Throwable("debug stack trace"));
			}

			// Claims a priority without playing anything, for example a dialog holding 4 so that
			// key press sounds (7) are refused; stopping the current sound sends no stop event
			// here.
			if (stopCurrent(false, priority, priority, false, null)) {
				SoundManager.priority = priority;
				return true;
			}
			return false;
		}
	}

	public static void exitLevel(int priority) {
		if (!useSounds) {
			return;
		}
		synchronized (Activator.lockSDManagers) {
			if (LoggerEx.isSoundDebugOn()) {
				LoggerEx.debugSound(new StringBuffer().append("[SoundManager] exit level - priority: ").append(priority).toString());
			}

			// Releases only this level's own priority; a smaller one taken over in the meantime
			// stays held.
			if (SoundManager.priority == priority) {
				clearPriority();
			}
		}
	}

	private static void clearPriority() {
		// Integer.MAX_VALUE is larger than every priority, so any request passes.
		priority = Integer.MAX_VALUE;
		if (LoggerEx.isSoundDebugOn()) {
			LoggerEx.debugSound("[SoundManager] clear priority", new Throwable("debug stack trace"));
		}
	}

	private static void sendStopEvent(int oldPriority, int newPriority, String stopFile) {
		// Sets the held priority synchronously, then has Activator.exec run a pooled
		// SoundManagerStopEvent that carries the old priority and the stop file.
		priority = newPriority;

		if (LoggerEx.isSoundDebugOn()) {
			LoggerEx.debugSound(new StringBuffer().append("[SoundManager] stop event is sending; event priority: ").append(oldPriority).append(", new priority: ").append(priority).toString());
		}

		String threadName = "SoundManager Stop Event Thread";

		SoundManagerStopEvent run = SoundManagerStopEvent.getEvent(TOPIC_SOUND_STOPPED, oldPriority, stopFile);

		Activator.exec(run, threadName);
	}

	static void sendEvent(String topic, int priority, String stopFile) {
		// Handlers run in the calling thread; the clone lets them add or remove handlers during
		// dispatch without changing this loop.
		Vector eventHandler = (Vector) SoundManager.eventHandler.clone();
		int size = eventHandler.size();

		if (eventHandler.size() > 0) {
			Hashtable props = new Hashtable(2);
			props.put(PROPERTY_SOUND_PRIORITY, getPriority(priority));

			if (stopFile != null) {
				props.put(PROPERTY_STOP_FILE, stopFile);
			}

			Event event = new Event(topic, props);

			for (int i = 0; i < size; i++) {
				if (LoggerEx.isSoundDebugOn()) {
					LoggerEx.debugSound(new StringBuffer().append("[SoundManager] send event to: ").append(eventHandler.elementAt(i)).toString());
				}
				((EventHandler) eventHandler.elementAt(i)).handleEvent(event);
			}
		}
	}

	private static Integer getPriority(int priority) {
		// Maps 0 to 5 to the cached Integers; any other value, including PRIORITY_APPLICATION,
		// becomes 7.
		switch (priority) {
		case PRIORITY_SPEAKING:
			return PRIORITY_0;
		case PRIORITY_RECORDING:
			return PRIORITY_1;
		case PRIORITY_ALARM_CU:
			return PRIORITY_2;
		case PRIORITY_INTERCOM:
			return PRIORITY_3;
		case PRIORITY_DIALOGS:
			return PRIORITY_4;
		case PRIORITY_NEW_EMAIL:
			return PRIORITY_5;
		}

		return PRIORITY_7;
	}

	public static void dispose() {
		// Closes the player and sets Integer.MIN_VALUE, so nothing plays until init runs again; no
		// stop event is sent.
		synchronized (Activator.lockSDManagers) {
			stopCurrent(true, PRIORITY_1.intValue(), Integer.MIN_VALUE, false, null);
			priority = Integer.MIN_VALUE;
			eventHandler.removeAllElements();
		}
	}

	public static void init() {
		// Must run before any play or enterLevel can succeed.
		clearPriority();
	}

	public static void addEventHandler(EventHandler handler) {
		synchronized (Activator.lockSDManagers) {
			// Adding the same handler twice keeps a single entry.
			if (!eventHandler.contains(handler)) {
				eventHandler.addElement(handler);
			}
		}
	}

	public static void removeEventHandler(EventHandler handler) {
		synchronized (Activator.lockSDManagers) {
			eventHandler.removeElement(handler);
		}
	}
}
