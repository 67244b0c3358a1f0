/*
 * Drives one ALSA sound channel through a single reusable JSR-135 Player. play checks the request,
 * stops whatever is playing, then either starts one file or, for a .wavz directory, reads its
 * manifest into a list of entries and plays them in turn. A negative play time means a loop count
 * watched by a SoundPlayerListener; a positive one means endless looping cut off by a
 * SoundTimerListener. Both listeners call stopCurrentFromListeners to advance or finish. Player,
 * listener and sequence state is guarded by the synch monitor, which the listeners lock too, and
 * the caller's callback is told when its sound has stopped.
 */
package com.zennotec.cp.impl.sys.sound;

import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zalnoren.mbs.services.media.control.SourceControl;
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

public class SoundManager {

	public final static String DUMP_PREFFIX_BASE = "[SoundManager]";

	public final String DUMP_PREFFIX;

	public static final int level = 14;

	private SoundChannelAlsa spi;

	private SoundChannel.SoundPlayerCallback callback = null;

	private String wavzFile = null;
	private String[] files = null;
	private int[] playTime;
	private int fileIndex;
	private int playFullTime;

	private Player player;

	private String playingFile;

	/**
	 * Per manager; installing a second loop listener while another is live throws
	 * IllegalStateException.
	 */
	private SoundPlayerListener playerListener;

	/**
	 * Per manager; at most one playback timeout may be pending for this manager.
	 */
	private SoundTimerListener timerListener;

	/**
	 * Package-visible so both listener classes lock the same monitor, serializing their player and
	 * timer events with play and stop calls.
	 */
	Object synch = new Object();

	private SourceControl sourceControl;

	public SoundManager(SoundChannelAlsa spi, String uri, String configFile) throws IOException, MediaException {
		// Tags every log line with the channel, so managers on different channels can be told
		// apart.
		DUMP_PREFFIX = DUMP_PREFFIX_BASE + "<" + spi.getChannel() + ">";
		this.spi = spi;
		// uri noch beachten!
		this.playingFile = configFile;
	}

	/**
	 * Stores the callback once the previous sound has stopped, so a stop event raised later in
	 * playImpl reaches it.
	 */
	public boolean play(String file, int playTime, SoundChannel.SoundPlayerCallback callback) {
		// The thread is renamed for the duration of the call so stack dumps show what is being
		// played; the finally restores the name even if playImpl throws.
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(oldName + " SoundManager->play->time:" + playTime + ", " + file);
		boolean result = false;
		try {
			result = playImpl(file, playTime, callback);		// gibt es irgendwo Exceptions oder Throws?
		} finally {
			th.setName(oldName);
		}
		;
		return result;
	}

	/**
	 * True only while a player exists and is in STARTED; a realized but stopped player counts as
	 * not playing.
	 */
	public boolean isPlaying() {
		boolean playing;
		synchronized (synch) {
			playing = player != null && player.getState() == Player.STARTED;

			if (Logger.isDebugOn(SoundManager.level)) {
				Logger.debug(SoundManager.level, DUMP_PREFFIX + " isPlaying() -> " + playing);
			}
			;
		}
		;
		return playing;
	}

	private boolean playImpl(String file, int playTime, SoundChannel.SoundPlayerCallback callback) {
		if (Logger.isDebugOn(SoundManager.level)) {
			Logger.debug(
				SoundManager.level,
				DUMP_PREFFIX + " playImpl('" + file + "', " + playTime + ", cb:" + callback + ")");
		}
		;
		// A play time of zero is rejected, as are null or empty names; no stop event is sent for
		// these.
		if (file == null || file.length() <= 0 || playTime == 0) {
			return false;
		}
		;

		synchronized (synch) {
			// Fails while the old player is still STARTED, or when the old callback, notified
			// inside stopCurrent, started another sound. The new callback is stored only
			// afterwards, so the stop event goes to the old one.
			if (!stopCurrent(false, true, null)) {
				return false;
			}
			;
			this.callback = callback;

			// A .wavz name is a directory. The sequence plays through a nested play call, and this
			// call reports false even when that first entry started.
			if (file.endsWith(".wavz")) {
				playManyFiles(file, playTime, callback);
				return false;
			}
			;

			// prüfe, ob die Datei existiert!
			File soundFile = new File(file);
			if (!soundFile.exists()) {
				Logger.error(
					SoundManager.level,
					DUMP_PREFFIX + " The sound file doesn't exist: " + soundFile);

				// Mid-sequence (fileIndex above 0) no stop event is sent here;
				// stopCurrentFromListeners sees the false result and ends the sequence itself.
				if (files == null || fileIndex == 0) {
					sendStopEvent(file);
				} else {
				}
				;
				return false;
			}
			;

			String configFile = file;
			file = "aplay://" + file + "?pcm_dev=pcm." + spi.getChannel();

			try {
				if (files == null || fileIndex == 0) {
					if (Logger.isDebugOn(SoundManager.level)) {
						Logger.debug(
							SoundManager.level,
							DUMP_PREFFIX + " start event is sending; sound file " + file);
					}
					;
				}
				;

				// The player is created and its SourceControl fetched once; later sounds only swap
				// the source and realize again, reusing the same Player.
				if (player == null) {
					player = Manager.createPlayer(file);
					player.realize();
					Class cls = SourceControl.class;
					sourceControl = (com.zalnoren.mbs.services.media.control.SourceControl) ((Controllable) player).getControl(cls.getName());
				} else {
					sourceControl.setSource(file);
					player.realize();
				}
				;
				playingFile = configFile;

				// playTime -3 becomes loop count 3, and the listener is given 3 passes to count
				// down.
				if (playTime < 0) {
					player.setLoopCount(-playTime);
					if (playerListener != null) {
						throw new IllegalStateException("Old player listener not removed : " + playerListener);
					}
					;
					playerListener = new SoundPlayerListener(this, -playTime, configFile);
					player.addPlayerListener(playerListener);
				} else {
					// Loops without end; for a positive playTime the timer created below ends
					// playback.
					player.setLoopCount(-1);
				}
				;
				player.start();
			} catch (Throwable ex) {
				Logger.error(SoundManager.level, DUMP_PREFFIX, ex);
				// If creation failed, no player exists to stop, so the caller is notified
				// directly; otherwise stopCurrent tears down the player and fires the event.
				if (player == null) {
					sendStopEvent(configFile);
				} else {
					stopCurrent(false, true, null);
				}
				;

				return false;
			}
			;

			// In a sequence only the first entry starts a timer, so playFullTime bounds the whole
			// sequence rather than each entry.
			if (files == null) {
				if (playTime > 0) {
					if (timerListener != null) {
						throw new IllegalStateException("Old timer listener not removed : " + timerListener);
					}
					;
					timerListener = new SoundTimerListener(this, playTime, configFile);
				}
				;
			} else {
				if (fileIndex == 0 && playFullTime > 0) {
					if (timerListener != null) {
						throw new IllegalStateException("Old timer listener not removed : " + timerListener);
					}
					;
					timerListener = new SoundTimerListener(this, playFullTime, configFile);
				}
				;
			}
			;

			return true;
		}
	}

	/**
	 * Any missing directory, missing manifest, parse error, empty list or bad Repeat value sends a
	 * stop event and leaves the sequence fields untouched.
	 */
	private void playManyFiles(String fileWavzName, int playFullTime, SoundChannel.SoundPlayerCallback callback) {
		String wavzFile = fileWavzName;
		File root = new File(fileWavzName);

		if (!root.exists()) {
			Logger.error(
				SoundManager.level,
				DUMP_PREFFIX + " The folder with sound files doesn't exist: " + root);
			sendStopEvent(wavzFile);
			return;
		}
		;

		File manifestFile = new File(root, "META-INF/MANIFEST.MF");
		if (!manifestFile.exists()) {
			Logger.error(
				SoundManager.level,
				DUMP_PREFFIX + " The sound manifest file doesn't exist: " + manifestFile);
			sendStopEvent(wavzFile);
			return;
		}
		;

		Manifest manifest;
		FileInputStream in = null;
		try {
			in = new FileInputStream(manifestFile);
			manifest = new Manifest(8);
			manifest.parseStream(in, 512);
			in.close();
		} catch (IOException ex) {
			Logger.error(
				SoundManager.level,
				DUMP_PREFFIX + " Error is occurred while parsing the sound manifest file: " + manifestFile,
				ex);

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
				;
			}
			;
			sendStopEvent(wavzFile);
			return;
		}
		;

		// Entries are stored as directory plus separator plus name, which lets stopCurrent match
		// them by the wavzFile prefix.
		fileWavzName = fileWavzName + File.separatorChar;
		Vector name = new Vector(((Hashtable) manifest).size());
		Vector repeat = new Vector(((Hashtable) manifest).size());
		// Headers must be numbered consecutively from 1: with WAVE1 and WAVE3 but no WAVE2, only
		// WAVE1 is read.
		for (int i = 1; true; i++) {
			String prefix = "WAVE" + i;
			String value = (String) (manifest.get(prefix + "-Name"));
			if (value == null) {
				break;
			}
			;
			name.addElement(fileWavzName + value);

			value = (String) manifest.get(prefix + "-Repeat");
			// A missing Repeat header counts as "1", which is later negated to playTime -1, i.e.
			// one loop pass.
			repeat.addElement(value == null ? "1" : value);
		}
		;

		if (Logger.isDebugOn(SoundManager.level)) {
			Logger.debug(SoundManager.level, DUMP_PREFFIX + " files: " + name);
		}
		;

		int size = name.size();
		if (size == 0) {
			sendStopEvent(wavzFile);
			return;
		}
		;

		// Repeat values are negated into loop play times, for example Repeat 3 gives -3, so each
		// entry plays through the loop-listener branch of playImpl.
		int[] playTime = new int[size];
		int index = 0;
		try {
			for (; index < size; index++) {
				int temp = Integer.parseInt((String) repeat.elementAt(index));
				playTime[index] = -temp;
			}
			;
		} catch (NumberFormatException ex) {
			Logger.error(
				SoundManager.level,
				DUMP_PREFFIX + " Invalid Repeat manifest header for " + name.elementAt(index) + " in the sound manifest file: " + manifestFile,
				ex);
			sendStopEvent(wavzFile);
			return;
		}
		;

		String[] files = new String[size];
		name.copyInto(files);

		// Fields are committed only after every header parsed, then the first entry is played at
		// index 0.
		this.wavzFile = wavzFile;
		this.files = files;
		this.playTime = playTime;
		this.fileIndex = 0;
		this.playFullTime = playFullTime;

		play(files[fileIndex], playTime[fileIndex], callback);
	}

	/**
	 * Stops only if file names the current sound or its .wavz sequence; a null or empty name does
	 * nothing.
	 */
	public void stopCurrent(String file) {
		if (file == null || file.length() == 0) {
			return;
		}
		;
		Thread th = Thread.currentThread();
		String oldName = th.getName();
		th.setName(oldName + " SoundManager->stop->" + file);

		try {
			stopCurrent(false, true, file);
		} finally {
			th.setName(oldName);
		}
		;
	}

	/**
	 * fileIndex is incremented only when advancing is requested and a sequence exists. With 3
	 * entries at index 2 it becomes 3, which ends the sequence with a full stop.
	 */
	protected void stopCurrentFromListeners(boolean toPlayNextFile, String file) {
		if (!toPlayNextFile || files == null || ++fileIndex >= files.length) {
			stopCurrent(false, true, file);
			return;
		}
		;

		// Clearing playingFile first makes the stopCurrent inside play skip its teardown, so the
		// sequence fields survive and no stop event fires between entries.
		playingFile = null;
		stopPlayer(false);
		if (!play(files[fileIndex], playTime[fileIndex], callback)) {
			// A null files means the failed play already tore down the sequence.
			if (files == null) {
				return;
			}
			;
			// Restores the previous entry as the current file so the stopCurrent below matches it,
			// clears the sequence and notifies the callback.
			playingFile = files[fileIndex - 1];
			stopCurrent(false, true, file);
			return;
		}
		;
	}

	/**
	 * Returns true when nothing blocks a new sound, including when no player exists. A null
	 * stopFile matches any sound. Returns false if the player stays STARTED (not disposing) or the
	 * stop callback began another sound.
	 */
	private boolean stopCurrent(boolean toDispose, boolean toFireStopEvent, String stopFile) {
		synchronized (synch) {
			if (Logger.isDebugOn(SoundManager.level)) {
				Logger.debug(
					SoundManager.level,
					DUMP_PREFFIX + " start stopping the current sound: " + (player == null ? "no media player" : playingFile == null ? "no sound file" : playingFile),
					new Throwable("debug stack trace"));
			}
			;

			if (player != null) {
				boolean isSoundStopped = false;

				if (playingFile != null) {
					// stopFile matches the playing file, the .wavz directory, or any path under
					// that directory; for example dir.wavz/b.wav matches wavzFile dir.wavz.
					if (stopFile != null && !stopFile.equals(playingFile) && !stopFile.equals(wavzFile) && (wavzFile == null || stopFile.startsWith(wavzFile) == false)) {
						if (Logger.isDebugOn(SoundManager.level)) {
							Logger.debug(
								SoundManager.level,
								DUMP_PREFFIX + " the current sound is not stopped, because the sound file is not " + stopFile + ", the current wavz file is " + wavzFile);
						}
						;
					} else {
						playingFile = null;

						if (timerListener != null) {
							if (Logger.isDebugOn(SoundManager.level)) {
								Logger.debug(SoundManager.level, DUMP_PREFFIX + " stopping " + timerListener);
							}
							;
							timerListener.stop();
							timerListener = null;
						}
						;

						stopPlayer(true);
						clearFiles();
						isSoundStopped = true;
					}
					;
				}
				;

				// Disposing closes the player even when the file did not match.
				if (toDispose) {
					player.close();
					player = null;
				} else if (player.getState() == Player.STARTED) {
					if (Logger.isDebugOn(SoundManager.level)) {
						Logger.debug(SoundManager.level, DUMP_PREFFIX + " the media player is in STARTED state, the stop method returns false");
					}
					;

					return false;
				}
				;

				if (isSoundStopped && toFireStopEvent) {
					sendStopEvent(stopFile);
					// playingFile is set again only if the callback just called play, which
					// re-enters this monitor on the same thread.
					if (playingFile != null) {
						if (Logger.isDebugOn(SoundManager.level)) {
							Logger.debug(SoundManager.level, DUMP_PREFFIX + " send stop event starts to play a new sound, the stop method returns false");
						}
						;

						return false;
					}
					;
				}
				;
			}
			;

			return true;
		}
	}

	/**
	 * Does nothing on a closed player. The loop listener is detached and flagged before
	 * deallocate, so events raised during or after deallocation are ignored.
	 */
	private void stopPlayer(boolean toSetOldVolume) {
		if (player.getState() == Player.CLOSED) {
			return;
		}
		;

		if (Logger.isDebugOn(SoundManager.level)) {
			Logger.debug(SoundManager.level, DUMP_PREFFIX + " the media player is stopping");
		}
		;

		if (playerListener != null) {
			try {
				player.removePlayerListener(playerListener); // ToDo: Prüfen, ob man diesen hier wegnehmen kann!
			} catch (Throwable ex) {
			}
			;

			playerListener.setRemoved();
			playerListener = null;
		}
		;

		long startTime = System.currentTimeMillis();
		player.deallocate();
		if (Logger.isDebugOn(SoundManager.level)) {
			long diff = System.currentTimeMillis() - startTime;
			Logger.debug(SoundManager.level, DUMP_PREFFIX + " media player deallocate time [ms]: " + diff);
		}
		;

		if (Logger.isDebugOn(SoundManager.level)) {
			Logger.debug(SoundManager.level, DUMP_PREFFIX + " the media player is stopped");
		}
		;
	}

	private void clearFiles() {
		if (files != null) {
			wavzFile = null;
			files = null;
			playTime = null;
			fileIndex = 0;
		}
		;
	}

	/**
	 * Closes the player without notifying the callback.
	 */
	public void dispose() {
		synchronized (synch) {
			stopCurrent(true, false, null);
		}
	}

	private void sendStopEvent(String stopFile) {
		if (Logger.isDebugOn(SoundManager.level)) {
			Logger.debug(
				SoundManager.level,
				DUMP_PREFFIX + " stop event from '" + stopFile + "'. Notifying callback.");
		}
		;

		notifyCallback();
	}

	/**
	 * The callback is cleared after the call, and any exception it throws is logged rather than
	 * passed on.
	 */
	private void notifyCallback() {
		synchronized (synch) {
			if (callback == null) {
				return;
			}
			;

			if (Logger.isDebugOn(SoundManager.level)) {
				Logger.debug(
					SoundManager.level,
					DUMP_PREFFIX + " notifyCallback() : callback=" + callback + " from thread " + Thread.currentThread().getName());
			}

			;

			try {
				callback.playingStopped();
			} catch (Throwable t) {
				Logger.error(SoundManager.level, "callback caused an exception!", t);
			}
			;

			callback = null;
		}
	}

	public String getChannel() {
		return spi.getChannel();
	}

}
