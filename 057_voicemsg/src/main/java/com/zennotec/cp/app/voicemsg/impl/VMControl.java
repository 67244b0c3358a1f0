package com.zennotec.cp.app.voicemsg.impl;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.dialogs.SoundManager;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.voicemsg.VoiceMessage;
import com.zennotec.cp.app.voicemsg.VoiceMessageControl;
import com.zennotec.cp.app.voicemsg.VoiceMessageListener;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.control.SoundPressureControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;
import com.zalnoren.util.time.Time;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.RecordControl;

import org.osgi.framework.ServiceReference;

/**
 * implementation of voice messages.
 */
public class VMControl extends ApplicationService implements VoiceMessageControl {
	public static final String INDEX_FILE = "voicemsg.dat";

	public static final String VOICE_STORAGE = "bje.cp.voice.storage";

	public static final String VOICE_FOLDER = System.getProperty(
			VOICE_STORAGE, System.getProperty("mbs.storage.root")
					+ "/bjevoice/");

	// should be big enough to include messages with 60 seconds length
	public static final int RECORD_BUFFER_SIZE = Integer.parseInt(System
			.getProperty("bje.record.buffer.size", "1048576"));

	/**
	 * On Linux the temporary wave files go to /tmp/, elsewhere to the voice folder; paths are
	 * built by plain string concatenation.
	 */
	public static final String TEMP_DIR = System.getProperty("os.name", "linux").toLowerCase().indexOf("linux") != -1 ? "/tmp/"
			: VOICE_FOLDER;

	/**
	 * A reference to the bundle activator.
	 */
	private Activator activator;

	/**
	 * Array containing all the stored messages, does not contain the new
	 * message to be send, currently recorded, etc.
	 */
	private VoiceMsg[] messages;

	/**
	 * Selected addressant ID for the current view.
	 */
	int selectedAddressant;

	/**
	 * Selected message index for the current view.
	 */
	int selectedMessage;

	/**
	 * The views listening for recording, playback and messages.
	 */
	private ListenersNotifier sv = new ListenersNotifier();

	/**
	 * Posts a notification for each unread message.
	 */
	private VMNotificationCategory notificationCategory;

	/**
	 * Index of the message preparePlayback loaded (-1: the new message).
	 */
	private int preparedMessage = -1;

	/**
	 * Names of the possible addressants
	 */
	private String[] addressantNames;

	/**
	 * Overview flag flag.
	 */
	private boolean overview = false;

	/**
	 * "Initted" flag.
	 */
	private boolean initted = false;

	/**
	 * Instance of the record being commposed, may be null.
	 */
	VoiceMsg newMsg;

	/**
	 * Id of the replaced message (if record over existing voice message).
	 */
	long oldMsgId = -1;

	/**
	 * may configure this -- default is 60
	 */
	private int maxLength = 60;

	/**
	 * storage path for the voice files on the device
	 */
	private String storagePath;

	/**
	 * recorder for the new messages
	 */
	private Recorder recorder;

	/**
	 * player for the prev messages
	 */
	private VPlayer vplayer;

	/**
	 * whether the recorded wave file should be stored zipped in the storage
	 */
	private boolean shouldCompress = true;

	/**
	 * Disposed flag.
	 */
	private boolean isDisposed = false;

	/**
	 * Last volume level for playback.
	 */
	private int lastVolumeLevel;

	/**
	 * Last volume level for recording.
	 */
	private int lastMicLevel;

	public VMControl(String appType, int appId, Activator activator) {
		super(appType, appId, activator);
		this.activator = activator;
		File dir = new File(VOICE_FOLDER);
		// If the folder cannot be created, storagePath stays null, and new File(storagePath, name)
		// then resolves names relative to the working directory.
		if (!dir.exists()) {
			if (Logger.isDebugOn()) {
				debug("Voice folder does not exist. Creating ... ");
			}
			dir.mkdir();
		}
		if (dir.exists()) {
			storagePath = dir.getAbsolutePath();
		} else {
			if (Logger.isDebugOn()) {
				debug("Failed to create voice folder --> it still does not exist.");
			}
		}

		isDisposed = false;
	}

	public void handleRequest(int dataPoint, Object value) {
	}

	/**
	 * disposes
	 */
	public void deleteApp() {
		isDisposed = true;
		if (Logger.isDebugOn()) {
			debug("setting shouldCompress to true in method dispose");
		}
		shouldCompress = true;
		if (notificationCategory != null) {
			notificationCategory.close();
			notificationCategory = null;
		}
	}

	public void stopApp() {
		super.stopApp();
		if (Logger.isDebugOn()) {
			debug("setting shouldCompress to true in method deactivate");
		}
		shouldCompress = true;
		stopRecord();
		stopPlayback();
	}

	protected synchronized void configurationInitted() {
		super.configurationInitted();
		setPlaybackLevel(getInt("DEFAULT_VOL", 0, 100, 50), false, false);
		setMicrophoneLevel(getByte("MIC_LEVEL", 0, 100, (byte) 50), false);
		maxLength = getByte("MAX_REC_LENGTH", 1, 60, (byte) 60);

		// The "All" entry takes slot 0, so recipient i is stored at index i + 1 and addressant IDs
		// run from 1 to numIds.
		int numIds = getByte("$RECIPIENT_COUNT", 1, 100, (byte) 1);
		addressantNames = new String[numIds + 1];

		String allText = getLocalizer().checkLocalizedProperty("HEADER.ALL", null);
		if (allText == null) {
			allText = "All";
		}
		addressantNames[0] = allText;
		String idx;
		String[] defParams = new String[1];
		for (int i = 0; i < numIds; i++) {
			idx = String.valueOf(i);
			defParams[0] = idx;
			addressantNames[i + 1] = getLocalizer().getLocalizedConfigProperty("$RECIPIENT"
					+ i + "_NAME", defParams, "<Recipient" + i + ">");
		}

		// Messages are loaded before initted is set, because checkNewMessages does nothing until
		// initted is true and reads messages.
		readStorageMessages();
		initted = true;
		// The notification category is created once; deleteApp closes it.
		if (notificationCategory == null) {
			notificationCategory = new VMNotificationCategory(activator.bc, this, getLocalizer());
		}
		checkNewMessages();
	}

	/**
	 * Read the {@link VoiceMsg} filed from the storage.
	 */
	public void readStorageMessages() {
		// Format of the index file: an int count, then for each message an int addressant count,
		// that many (int id, boolean read) pairs, then a long timestamp and a long length. It must
		// match writeStorageMessages.
		File f = new File(storagePath, INDEX_FILE);
		Vector list = new Vector();
		if (f.exists()) {
			try {
				DataInputStream in = new DataInputStream(new FileInputStream(f));
				int stored = in.readInt();
				VoiceMsg vm;
				if (stored > 0) {
					int aCount;
					for (int i = 0; i < stored; i++) {
						vm = new VoiceMsg(this);
						aCount = in.readInt();
						vm.addressants = new int[aCount];
						vm.isRead = new boolean[aCount];
						for (int j = 0; j < aCount; j++) {
							vm.addressants[j] = in.readInt();
							vm.isRead[j] = in.readBoolean();
						}
						vm.timestamp = in.readLong();
						vm.length = in.readLong();
						File image = new File(storagePath,
								getFilename(vm.timestamp));
						// Entries whose audio file no longer exists are dropped. On a read error,
						// the entries parsed so far are kept.
						if (image.exists()) {
							list.addElement(vm);
						}
					}
				}
				in.close();
			} catch (Exception ex) {
				Logger.error("Exception while reading storage.", ex);
				warning("VoiceMessage.READ_STORAGE_ERROR");
			}
		}
		// Every file in the folder that neither belongs to a loaded message nor is the index file
		// is then deleted, including a pending timestamp-0 recording. Subdirectories are kept.
		messages = new VoiceMsg[list.size()];
		list.copyInto(messages);

		// try memory cleanup -- remove all stored files that do not belong
		// to a loaded message

		try {
			File storageDir = new File(storagePath);
			String[] names = storageDir.list();
			if (names != null) {
				if (Logger.isDebugOn()) {
					Logger.debug("Files found in the storage: " + names.length);
				}
				// clear the vector
				list.removeAllElements();
				// copy file names there
				for (int i = 0; i < names.length; i++)
					list.addElement(names[i]);
				// remove all stored messages
				for (int i = 0; i < messages.length; i++)
					list.removeElement(getFilename(messages[i].timestamp));
				// remove index file
				list.removeElement(INDEX_FILE);
				// now all files for tracks that do not exist remain
				for (int i = 0; i < list.size(); i++) {
					try {
						File toDelete = new File(storageDir, (String) list.elementAt(i));
						if (toDelete.isDirectory()) {
							continue;
						}
						boolean deleted = toDelete.delete();
						if (Logger.isDebugOn()) {
							Logger.debug((deleted ? "Deleted" : "Cannot delete")
									+ " old file: " + toDelete);
						}
					} catch (Exception ex) {
						Logger.error("Exception while cleaning storage.", ex);
					}
				}
				if (Logger.isDebugOn()) {
					Logger.debug("Files remaining in the storage: "
							+ storageDir.list().length);
				}
			}
		} catch (Exception ex) {
			Logger.error("Exception while cleaning storage.", ex);
		}

		if (Logger.isDebugOn()) {
			Logger.debug("voice messages loaded from storage: "
					+ messages.length);
		}
	}

	/**
	 * Save the {@link VoiceMsg} fields in the storage.
	 */
	public void writeStorageMessages() {
		try {
			File f = new File(storagePath, INDEX_FILE);
			// Overwrites the index file in place; a failure partway leaves a truncated index,
			// which readStorageMessages reports as an error.
			DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
			out.writeInt(messages.length);
			VoiceMsg vm;
			for (int i = 0; i < messages.length; i++) {
				vm = messages[i];
				out.writeInt(vm.addressants.length);
				for (int j = 0; j < vm.addressants.length; j++) {
					out.writeInt(vm.addressants[j]);
					out.writeBoolean(vm.isRead[j]);
				}
				out.writeLong(vm.timestamp);
				out.writeLong(vm.length);
			}
			out.close();
		} catch (Exception ex) {
			Logger.error("Exception while writing storage.", ex);
			warning("VoiceMessage.WRITE_STORAGE_ERROR");
		}
	}

	public String getFilename(long timestamp) {
		return "" + timestamp + ".zip";
	}

	/**
	 * Check for new messages.
	 */
	public void checkNewMessages() {
		if (!initted) {
			return;
		}
		// One entry per unread message and addressant; the message ID is the index in messages.
		List unread = new Vector();
		for (int i = 0; i < messages.length; i++) {
			for (int j = 0; j < messages[i].addressants.length; j++) {
				if (!messages[i].isRead[j]) {
					unread.add(new MessageData(i, messages[i].addressants[j]));
				}
			}
		}
		if (notificationCategory != null) {
			notificationCategory.postNewMessages(unread);
		}
	}

	public void addListener(VoiceMessageListener listener) {
		sv.addListener(listener);
	}

	public void removeListener(VoiceMessageListener listener) {
		sv.removeListener(listener);
	}

	public String getAddressantNameConfigKey(int adressantID) {
		return "$RECIPIENT" + (adressantID - 1) + "_NAME";
	}

	public VoiceMessage getMessage(int messageID) {
		return messages[messageID];
	}

	/**
	 * Get the list of addressant names.
	 * 
	 * @return the addressants.
	 */
	public String[] getAddresantNames() {
		return addressantNames;
	}

	/**
	 * Get the number of unread messages for the given addressant.
	 * 
	 * @param addressantId
	 *            ID of the addressant..
	 * @return number of unread messages.
	 */
	public int getUnreadMsgCount(int addressantId) {
		int result = 0;
		VoiceMsg msg;
		for (int i = 0; i < messages.length; i++) {
			msg = messages[i];
			// For "All" (0), only the first addressant's read flag is checked, through isRead(0).
			if (addressantId != 0) {
				for (int j = 0; j < msg.addressants.length; j++) {
					if (msg.addressants[j] == addressantId) {
						if (!msg.isRead[j]) {
							result++;
						}
						break;
					}
				}
			} else if (!msg.isRead(0)) {
				result++;
			}
		}
		return result;
	}

	public int getTotalMsgCount(int addressantId) {
		int result = 0;
		for (int i = 0; i < messages.length; i++) {
			for (int j = 0; (j < messages[i].addressants.length); j++) {
				if (messages[i].addressants[j] == addressantId
						|| addressantId == 0) {
					result++;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Get the voice messages for the given addressant.
	 * 
	 * @param addressantId
	 *            ID of the addressant.
	 * @return VoiceMsg[] array with the voice messages.
	 */
	public VoiceMessage[] getAddressantMessages(int addressantId) {
		Vector matched = new Vector(10);
		for (int i = 0; i < messages.length; i++) {
			for (int j = 0; j < messages[i].addressants.length; j++) {
				if (messages[i].addressants[j] == addressantId
						|| addressantId == 0) {
					matched.addElement(messages[i]);
					break;
				}
			}
		}
		VoiceMsg[] messagesArray = new VoiceMsg[matched.size()];
		matched.copyInto(messagesArray);
		return messagesArray;
	}

	/**
	 * Play the contents of the selected message. Playback runs in a separate
	 * thread (for real time updates).
	 * 
	 * @param selectedMessageIndex
	 *            index in the selected addressant's list.
	 */
	public void playMessage(int selectedMessageIndex) {
		if (selectedMessageIndex == -1) {
			// play new
			if (newMsg != null) {
				startPlayback(newMsg);
			}
			return;
		}
		if (selectedMessageIndex == -2) {
			if (newMsg != null) {
				startPlayback(newMsg);
			}
			return;
		}
		// play previous
		VoiceMsg message = (VoiceMsg) getAddressantMessages(selectedAddressant)[selectedMessageIndex];
		boolean oldState = false;
		for (int j = 0; (j < message.addressants.length); j++) {
			// For "All" (0), every addressant entry is marked read, and oldState is true if any
			// was already read. The index file is rewritten only when no entry had been read
			// before.
			if (selectedAddressant == 0) {
				oldState = oldState || message.isRead[j];
				message.isRead[j] = true;
			}
			if (message.addressants[j] == selectedAddressant) {
				oldState = message.isRead[j];
				message.isRead[j] = true;
				break;
			}
		}
		if (!oldState) {
			writeStorageMessages();
		}
		selectedMessage = selectedMessageIndex;
		startPlayback(message);
		checkNewMessages();
	}

	public void preparePlayback(int messageIndex) {
		preparedMessage = messageIndex;
		// the screen shows a stored message's play dialog, which starts the playback once shown; the
		// new message (-1, -2) is played in the record dialog that asks for it
		if (messageIndex >= 0) {
			sv.showMessage(getAddressantMessages(selectedAddressant)[messageIndex], messageIndex);
		}
	}

	public void startPlayback() {
		playMessage(preparedMessage);
	}

	public boolean isPaused() {
		VPlayer p = vplayer;
		return p != null && p.paused;
	}

	public boolean isPlaying() {
		VPlayer p = vplayer;
		return p != null && p.playing && !p.paused;
	}

	/**
	 * Start the record of a new voice message.
	 */
	public void startRecord() {
		stopRecord();
		recorder = new Recorder();
		recorder.start();
	}

	/**
	 * Stop the recording.
	 */
	public void stopRecord() {
		if (Logger.isDebugOn())
			debug("Stop recording.");
		if (recorder != null) {
			recorder.stop();
		}
		recorder = null;
	}

	/**
	 * Get the maximum allowed record length.
	 * 
	 * @return the maximum allowed record length in seconds.
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Get the playback volume level. Used to show the current slider value.
	 * 
	 * @return the slider volume value.
	 */
	public int getPlaybackLevel() {
		return lastVolumeLevel;
	}

	/**
	 * Get the microphone's volume level.
	 * 
	 * @return the microphone's volume level.
	 */
	public int getMicrophoneLevel() {
		return lastMicLevel;
	}

	/***
	 * Stop any running recording.
	 **/
	public void removeTimers() {
		stopRecord();
	}

	/**
	 * Start playing the given message.
	 * 
	 * @param message
	 *            message object.
	 */
	void startPlayback(VoiceMsg message) {
		if (vplayer != null) {
			vplayer.stop();
		}
		// A new message is played from the pending timestamp-0 file, and a stored message from its
		// own file. Any earlier playback is stopped first, which blocks until its thread ends.
		vplayer = new VPlayer(message == newMsg ? 0 : message.timestamp,
				message.length);
		sv.showMessage(message, selectedMessage);
		vplayer.start();
	}

	/**
	 * Pause playing the message. After this function is called the message can
	 * be restarted from the same position.
	 */
	public void pausePlayback() {
		if (vplayer != null) {
			vplayer.pause();
		}
	}

	/**
	 * Resume the paused playback.
	 */
	public void resumePlayback() {
		if (vplayer != null) {
			vplayer.start();
		}
	}

	/**
	 * Stop playing the message. After this function is called the message will
	 * start from the beginning.
	 */
	public void stopPlayback() {
		if (vplayer != null) {
			vplayer.stop();
		}
		vplayer = null;
	}

	// mixer control methods
	/**
	 * Set mute for the microphone.
	 * 
	 * @param mute
	 *            true for mute, false otherwise.
	 */
	public void setMicrophoneMute(boolean mute) {
		try {
			AdvancedMixerControl mixerControl = MixerFactory
					.getMixerControl();
			mixerControl.setMute("Capture", mute);
		} catch (NoClassDefFoundError ex) {

		}
	}

	/**
	 * Set the microphone volume level.
	 * 
	 * @param level
	 *            0-100
	 */
	public void setMicrophoneLevel(int level) {
		setMicrophoneLevel(level, true);
	}

	/**
	 * Set the microphone volume level and update the bundle configuration.
	 * 
	 * @param level
	 *            0-100.
	 * @param saveConfig
	 *            update the configuration?
	 */
	public void setMicrophoneLevel(int level, boolean saveConfig) {
		if (Logger.isDebugOn()) {
			debug("Set Microphone level ---> " + level);
		}
		lastMicLevel = level;
		try {
			AdvancedMixerControl mixerControl = MixerFactory
					.getMixerControl();
			mixerControl.setVolume("Capture", level);
		} catch (NoClassDefFoundError ex) {

		}
		if (saveConfig) {
			// The level is stored as a byte; 0 to 100 fits without loss.
			saveConfigProperty(new String[] { type }, "MIC_LEVEL", new Byte(
					(byte) level));
		}
	}

	/**
	 * Set mute for the playback volume.
	 * 
	 * @param mute
	 *            true for mute, false otherwise.
	 */
	public void setPlaybackMute(boolean mute) {
		try {
			AdvancedMixerControl mixerControl = MixerFactory
					.getMixerControl();
			mixerControl.setMute("PCM", mute);
		} catch (NoClassDefFoundError ex) {

		}
	}

	/**
	 * Is the microphone muted?
	 * 
	 * @return true if the microphone is muted, false otherwise.
	 */
	public boolean getMicrophoneMute() {
		try {
			AdvancedMixerControl mixerControl = MixerFactory
					.getMixerControl();
			return mixerControl.isMuted("Capture");
		} catch (NoClassDefFoundError ex) {
			// When the mixer classes are not available, the microphone is reported as muted.
			return true;
		}
	}

	/**
	 * Is the playback volume muted?
	 * 
	 * @return true if it is muted, false otherwise.
	 */
	public boolean getPlaybackMute() {
		try {
			AdvancedMixerControl mixerControl = MixerFactory
					.getMixerControl();
			return mixerControl.isMuted("PCM");
		} catch (NoClassDefFoundError ex) {
			return true;
		}
	}

	/**
	 * Set the playback level from GUI and save the configuration. That should
	 * be used externally.
	 * 
	 * @param level
	 *            0-100.
	 */
	public void setPlaybackLevel(int level) {
		setPlaybackLevel(level, true, true);
	}

	/**
	 * Set the playback level and optionally save the configuration and/or
	 * update the mixer. The 'fromGUI' value lets the caller decide if the
	 * mixer should be called.
	 * 
	 * @param level
	 *            0-100.
	 * @param saveConfig
	 *            true for audio bundle configuration update.
	 * @param fromGUI
	 *            true for setting the mixer volume.
	 */
	private void setPlaybackLevel(int level, boolean saveConfig,
			boolean fromGUI) {
		if (Logger.isDebugOn()) {
			debug("Set Playback level ---> " + level);
		}
		lastVolumeLevel = level;
		// Mixer volume is changed only when fromGUI is true; loading the configuration only
		// records the level.
		if (fromGUI) {
			try {
				AdvancedMixerControl mixerControl = MixerFactory
						.getMixerControl();
				mixerControl.setVolume("PCM", level);
			} catch (NoClassDefFoundError ex) {

			}
		}
		if (saveConfig) {
			saveConfigProperty(new String[] { type }, "DEFAULT_VOL",
					new Byte((byte) level));
		}
	}

	/**
	 * Select the given addressant and switch to the messages view
	 * (non-overview).
	 * 
	 * @param addressantId
	 *            ID of the addressant.
	 */
	public void readAddressantMessages(int addressantId) {
		discardNewMessage();
		selectedAddressant = addressantId;
		overview = false;
	}

	/**
	 * Delete the given message for the current addressant. If the message has
	 * several addressants only the current will be removed. If the current
	 * addressant is <b>All</b> the message will be deleted for everybody. This
	 * will switch back to the current addressant messages list after deletion.
	 * 
	 * @param messageIndex
	 *            index of the message in the current addressant list.
	 */
	public void deleteMessage(int messageIndex) {
		VoiceMsg msg = (VoiceMsg) getAddressantMessages(selectedAddressant)[messageIndex];
		int j = 0;
		int[] addr = msg.addressants;
		// With several addressants and a specific one selected, only that addressant is removed.
		// If it is not in the list, j reaches the new length before the end, and the method just
		// refreshes the view without changing anything.
		if (addr.length > 1 && selectedAddressant != 0) {
			int[] newAddressants = new int[addr.length - 1];
			boolean[] newRead = new boolean[addr.length - 1];
			boolean[] oldRead = msg.isRead;
			for (int i = 0; i < addr.length; i++) {
				if (addr[i] != selectedAddressant) {
					if (j == newAddressants.length) {
						// not found
						readAddressantMessages(selectedAddressant);
						checkNewMessages();
						return;
					}
					newAddressants[j] = addr[i];
					newRead[j] = oldRead[i];
					j++;
				}
			}
			msg.addressants = newAddressants;
			msg.isRead = newRead;
		} else if (selectedAddressant == 0
				|| ((msg.addressants.length == 1) && (msg.addressants[0] == selectedAddressant))) {
			long id = msg.timestamp;
			VoiceMsg[] msgs = new VoiceMsg[messages.length - 1];
			for (int i = 0; i < messages.length; i++) {
				if (messages[i].timestamp != id) {
					msgs[j++] = messages[i];
				}
			}
			messages = msgs;
			File oldFile = new File(storagePath, getFilename(id));
			if (oldFile.exists()) {
				oldFile.delete();
			}
		}
		writeStorageMessages();
		readAddressantMessages(selectedAddressant);
		checkNewMessages();
		if (Logger.isDebugOn()) {
			Logger.debug("Deleted voice message " + messageIndex
					+ ", total messages: " + getTotalMsgCount(0));
		}
	}

	/**
	 * Delete all the database records. Called from the configuration
	 * properties.
	 */
	public void deleteDB() {
		try {
			// remove all files in the storage folder
			File storageDir = new File(storagePath);
			String[] names = storageDir.list();
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					try {
						File toDelete = new File(storageDir, names[i]);
						if (toDelete.isDirectory()) {
							continue;
						}
						toDelete.delete();
					} catch (Exception ex) {
						Logger.error(
								"Exception while deleting file in voice message database.",
								ex);
					}
				}
			}
		} catch (Exception ex) {
			Logger.error("Exception while clearing voice message database.", ex);
		}
	}

	/**
	 * Set up the ui for new message composing.
	 */
	public void composeNew() {
		shouldCompress = true;
		newMsg = new VoiceMsg(this);
		newMsg.timestamp = System.currentTimeMillis();
		newMsg.addressants = new int[0];
		newMsg.isRead = new boolean[0];
		newMsg.isNew = true;
		oldMsgId = -1;
		sv.editMessage(newMsg);
	}

	/**
	 * Set up a new message whose recording stays the plain wave file (at getWaveFileLocation),
	 * for an application that sends it on.
	 */
	public void composeNewVoiceMail() {
		composeNew();
		shouldCompress = false;
	}

	/**
	 * Continue composing the new newMsg message.
	 */
	private void editNewMessage() {
		if (newMsg != null) {
			sv.editMessage(newMsg);
		}
	}

	/**
	 * Edit addresants of the newMsg new message. The listeners are told
	 * accordingly.
	 */
	public void editMessageAddressants() {
		if (newMsg != null) {
			sv.editAddressants(newMsg);
		}
	}

	/**
	 * Set the new voice message addressants.
	 * 
	 * @param currentAddressantIds
	 *            Ids of the addressants to set.
	 */
	public void setMessageAddressants(int[] currentAddressantIds) {
		newMsg.addressants = currentAddressantIds;
		newMsg.isRead = new boolean[currentAddressantIds.length];
		for (int i = 0; i < currentAddressantIds.length; i++) {
			newMsg.isRead[i] = false;
		}
	}

	/**
	 * Accept the new composed message. Writes the new message to the database.
	 * The UI is updated accordingly.
	 */
	public void assignMessage() {
		// check for existance, etc.
		if (newMsg != null) {
			// The pending recording lives under timestamp 0. The message is stored only if it has
			// addressants and that file exists; otherwise it is silently dropped.
			File oldFile = new File(storagePath, getFilename(0));
			if (newMsg.addressants.length > 0 && oldFile.exists()) {
				// The message gets a fresh timestamp on assignment, and that timestamp is its
				// storage key and file name.
				newMsg.timestamp = System.currentTimeMillis();
				File newFile = new File(storagePath,
						getFilename(newMsg.timestamp));
				oldFile.renameTo(newFile);
				// oldMsgId is -1 in every path shown, so the new message is always appended.
				if (oldMsgId != -1) {
					for (int i = 0; i < messages.length; i++) {
						if (messages[i].timestamp == oldMsgId) {
							// replace message with newMsg
							messages[i] = newMsg;
							// remove old message file
							File oldMsgFile = new File(storagePath,
									getFilename(oldMsgId));
							oldMsgFile.delete();
							break;
						}
					}
				} else {
					// insert at end
					VoiceMsg[] msgs = new VoiceMsg[messages.length + 1];
					System.arraycopy(messages, 0, msgs, 0, messages.length);
					msgs[msgs.length - 1] = newMsg;
					messages = msgs;
				}
				writeStorageMessages();
				sendRequest(0, Boolean.TRUE);
			}
		}
		newMsg = null;
		oldMsgId = -1;
		checkNewMessages();
		if (Logger.isDebugOn()) {
			Logger.debug("asign new voice message, total messages: "
					+ getTotalMsgCount(0));
		}
	}

	/**
	 * Discard the current messages, if it does not participatein the database.
	 */
	public void discardNewMessage() {
		// Recording is stopped first, so the recorder cannot write the pending zip again after it
		// has been deleted.
		stopRecord();
		File oldFile = new File(storagePath, getFilename(0));
		if (oldFile.exists()) {
			oldFile.delete();
		}
		if (newMsg != null) {
			newMsg = null;
		}
		oldMsgId = -1;
		shouldCompress = true;
	}

	/**
	 * Reject a message. This will discard the message, that is being composed
	 * (or replaced). If the user is not in the list view when this is called
	 * the full screen will be refreshed accordingly.
	 */
	public void rejectMessage() {
		if (overview) {
			discardNewMessage();
		} else {
			readAddressantMessages(selectedAddressant);
		}
	}

	/**
	 * Show the overview panel
	 */
	public void toOverview() {
		overview = true;
		discardNewMessage();
	}

	private void debug(String msg) {
		Logger.debug(msg);
	}

	/**
	 * {@inheritDoc}
	 */
	public StateNode getState() {
		StateNode root = new StateNode();
		root.setName("CP-VOICEMSG");

		StateNode dp = new StateNode();
		root.addChild(dp);
		dp.setName("DATA_POINTS");

		byte[] dpValue;
		for (int i = 0; i < 1; i++) {
			dpValue = getDataPointRawValue(i);
			dp.setProperty("@DS_VALUE" + i, dpValue);
		}
		return root;
	}

	/**
	 * Show warning message to the user (mainly errors).
	 * 
	 * @param text
	 *            message text
	 */
	private void warning(String text) {
		if ((activator == null) || (activator.bc == null)) {
			return;
		}
		ServiceReference ref = activator.bc
				.getServiceReference(SystemNotifications.class.getName());
		if (ref != null) {
			SystemNotifications notifications = (SystemNotifications) activator.bc.getService(ref);
			if (notifications != null) {
				notifications.postWarning(type, text);
			}
		}
	}

	public String getWaveFileName() {
		return "temprec.wav";
	}

	public String getWaveFileLocation() {
		return TEMP_DIR + getWaveFileName();
	}

	public void changeSoundLevel(boolean enter) {
		if (enter) {
			SoundManager.enterLevel(6);
		} else {
			SoundManager.exitLevel(6);
		}
	}

	/**
	 * A voice player.
	 */
	class VPlayer implements Runnable, PlayerListener {
		long timestamp = 0, mediaLength = 0;

		boolean playing = false;

		boolean exitting = false;

		boolean paused = false;

		Player player = null;

		VPlayer(long pTimestamp, long pMediaLength) {
			timestamp = pTimestamp;
			mediaLength = pMediaLength;
		}

		public void run() {
			try {
				// A stored message is always a zip; the pending new message (timestamp 0) is a zip
				// or the plain temprec.wav file as shouldCompress says.
				boolean zipped = shouldCompress || timestamp != 0;
				if (zipped) {
					File f = new File(storagePath, getFilename(timestamp));
					ZipFile zip = new ZipFile(f);

					InputStream entryStream = zip.getInputStream(zip
							.getEntry("message.wav"));

					// The zip entry is extracted to a fixed temporary file, so only one playback
					// can use it at a time; it is removed again after playback.
					File temp = new File(TEMP_DIR + "/tempplay.wav");
					OutputStream body = new FileOutputStream(temp);
					byte[] tmp = new byte[0x1000];
					int n = -1;
					while ((n = entryStream.read(tmp)) != -1) {
						body.write(tmp, 0, n);
					}
					body.close();
					entryStream.close();
				}
				SoundManager.enterLevel(6);
				player = Manager.createPlayer("aplay://" + TEMP_DIR
						+ (zipped ? "/tempplay.wav" : "/"+getWaveFileName()));

				player.realize();
				sv.showPlaybackTime(0);
				playing = true;
				player.start();
				sv.playbackStarted();
				// Starts at -100 so that the first check below cannot see "played == -1 &&
				// previous != -1" from a leftover value, and so that played > mediaLength is false
				// before the first poll.
				long played = -100, enterTime = 0, previous;
				while (!exitting) {
					if (Logger.isDebugOn()) {
						enterTime = System.currentTimeMillis();
					}
					// Playback also ends once the media time passes the recorded length, in case
					// END_OF_MEDIA is never delivered.
					if (played > mediaLength) {
						exitting = true;
					}
					if (!paused) {
						previous = played;
						played = player.getMediaTime();
						if (Logger.isDebugOn()) {
							Logger.debug("Get media time from MMedia -> "
									+ played);
						}
						// A media time of -1 after a valid reading is treated as the player having
						// finished.
						if (played == -1 && previous != -1) {
							exitting = true;
						}
						// The shown time is capped at mediaLength, so the display never runs
						// past the recorded length.
						sv.showPlaybackTime(played < mediaLength ? played
								: mediaLength);
					}
					if (Logger.isDebugOn()) {
						Logger.debug("Time spent for process -> "
								+ (System.currentTimeMillis() - enterTime));
					}
					Thread.sleep(100);
				}
			} catch (Exception ex) {
				Logger.error("Exception during playback.", ex);
				warning("VoiceMessage.PLAYBACK_ERROR");
			} finally {
				SoundManager.exitLevel(6);
			}
			if (player != null) {
				player.close();
			}
			File temp = new File(TEMP_DIR + "/tempplay.wav");
			if (temp.exists()) {
				temp.delete();
			}
			sv.showPlaybackTime(mediaLength);
			sv.playbackEnded();
			// Clears the outer reference even if a newer VPlayer has since been assigned; playing
			// is cleared last so that stop() stops waiting only after cleanup.
			vplayer = null;
			playing = false;
		}

		/**
		 * Starts a new thread only when neither paused nor already playing; when paused it resumes
		 * the same player instead.
		 */
		public synchronized void start() {
			if (!paused) {
				if (!playing) {
					new Thread(this, "Voice Player Thread").start();
				}
			} else {
				paused = false;
				try {
					player.start();
				} catch (Exception ex) {
					Logger.error("Exception while starting playback.", ex);
					warning("VoiceMessage.PLAYBACK_ERROR");
				}
			}
		}

		/**
		 * Blocks until the playback thread has cleaned up. Because this method holds the monitor,
		 * the synchronized start and pause of this instance wait during that time.
		 */
		public synchronized void stop() {
			paused = false;
			exitting = true;
			try {
				while (playing) {
					Thread.sleep(100);
				}
			} catch (Exception ex) {
				Logger.error("Exception while stopping playback.", ex);
				warning("VoiceMessage.PLAYBACK_ERROR");
			}
		}

		public synchronized void pause() {
			if (exitting) {
				return;
			}
			if (!paused) {
				paused = true;
				try {
					player.stop();
				} catch (Exception ex) {
					// The 500 ms wait lets a concurrent stop set exitting, so an error caused by
					// stopping is not reported to the user.
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
					if (!exitting) {
						Logger.error("Exception while pausing playback.", ex);
						warning("VoiceMessage.PLAYBACK_ERROR");
					}
				}
			} else {
				// Calling pause while already paused resumes playback, so one control can toggle.
				start();
			}
		}

		/**
		 * When an media event is delivered to this method it checks its source.
		 * If the source is not the controller it does nothing and returns. If
		 * the source is the controller it processes the event.
		 */
		public void playerUpdate(Player source, String event, Object eventData) {
			// Events from other players are ignored. This listener is not registered in the code
			// shown, so the end of playback relies on the polling in run().
			if (source != player) {
				return;
			}
			if (PlayerListener.END_OF_MEDIA.equals(event)) {
				exitting = true;
			}
		}

	}

	/**
	 * A voice recorder.
	 */
	class Recorder implements Runnable {

		long startTime = 0;

		boolean recording = false;

		boolean exitting = false;

		public void run() {
			Player player = null;
			RecordControl record = null;
			try {
				player = Manager
						.createPlayer("arecord://?encoding=pcm&signed=unsigned&channels=1&rate=16000&bits=8&level=max_peak");
				player.realize();
				record = (RecordControl) ((Controllable) player)
						.getControl(RecordControl.class.getName());
				SoundPressureControl meter = (SoundPressureControl) ((Controllable) player)
						.getControl(SoundPressureControl.class.getName());
				record.setRecordLocation("file://" + getWaveFileLocation());
				startTime = Time.getTick();
				recording = true;
				SoundManager.enterLevel(1);
				record.startRecord();
				player.start();
				sv.recordingStarted();
				long played = 0;
				// Records until stopped or until maxLength seconds of media time have passed;
				// played is in milliseconds, so with maxLength 60 the loop ends once the media
				// time reaches 60000.
				while (!exitting && (played = player.getMediaTime()) < maxLength * 1000) {
					sv.showRecordTime(played);
					long remaining = maxLength * 1000 - played;
					// Sleeps at most 100 ms, and never past the length limit: with 40 ms remaining
					// it sleeps 40 ms, so the recording does not overrun maxLength.
					Thread.sleep(remaining < 100 ? remaining : 100);
				}
				// Only reached after a normal loop exit; on an exception the recording is reset
				// instead, and newMsg.length keeps its previous value.
				record.commit();
				if (newMsg != null)
					newMsg.length = played;
			} catch (Exception ex) {
				if (record != null) {
					try {
						record.reset();
					} catch (Exception resetEx) {
						if (Logger.isDebugOn()) {
							debug(resetEx.getMessage());
						}
					}
				}
				Logger.error("Exception while recording.", ex);
				warning("VoiceMessage.RECORDING_ERROR");
				sv.recordingFailed();
			} finally {
				SoundManager.exitLevel(1);
			}
			if (player != null) {
				player.close();
			}
			if (Logger.isDebugOn())
				debug("Recording in Alsa ended.");
			if (Logger.isDebugOn())
				debug("shouldCompress is: " + shouldCompress);
			try {
				// When compressing, the wave file is packed into the entry "message.wav" of the
				// file named for timestamp 0, the pending slot that assignMessage later renames.
				// Without compression the wave file stays at getWaveFileLocation and VPlayer plays
				// it from there.
				if (shouldCompress) {
					File f = new File(storagePath, getFilename(0));
					ZipOutputStream zipOut = new ZipOutputStream(
							new FileOutputStream(f));
					zipOut.putNextEntry(new ZipEntry("message.wav"));

					File temp = new File(getWaveFileLocation());
					InputStream body = new FileInputStream(temp);
					byte[] tmp = new byte[0x1000];
					int n = -1;
					while ((n = body.read(tmp)) != -1) {
						zipOut.write(tmp, 0, n);
					}
					body.close();
					// The temporary wave file is deleted before zipOut.close(); if close fails,
					// the wave data is already gone and the zip may be incomplete.
					temp.delete();
					zipOut.close();
				}
			} catch (Exception ex) {
				Logger.error("Exception while compressing record.", ex);
				warning("VoiceMessage.RECORDING_COMPRESSION_ERROR");
			}
			if (Logger.isDebugOn())
				debug("ZIP Compression ended.");
			sv.recordingEnded(newMsg);
			// Cleared last, so Recorder.stop, which polls this flag, returns only after
			// compression and the UI callbacks have finished.
			recording = false;
		}

		public void start() {
			new Thread(this, "Voice Recorder Thread").start();
		}

		/**
		 * Blocks the calling thread, polling every 100 ms, until run() has fully ended. If run()
		 * never set recording (for example createPlayer threw), this returns at once.
		 */
		public void stop() {
			exitting = true;
			try {
				while (recording) {
					Thread.sleep(100);
				}
			} catch (Exception ex) {
				Logger.error("Exception while stopping the recording.", ex);
			}
		}
	}

}
