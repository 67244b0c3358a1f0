/*
 * Fans each VoiceMessageListener event out to every registered listener, on the caller's thread
 * and in registration order. Registration and removal lock the listener list itself. Each event
 * first copies the list under that lock and then iterates the copy without holding it. A listener
 * can therefore register or unregister from inside a callback without breaking the loop, and a
 * slow listener does not block registration. Every call to a listener sits in its own try/catch of
 * Throwable that only logs, so one failing listener never keeps the others from the event.
 */
package com.zennotec.cp.app.voicemsg.impl;

import com.zennotec.cp.app.voicemsg.VoiceMessage;
import com.zennotec.cp.app.voicemsg.VoiceMessageListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds and notifies listeners.
 *
 */
public class ListenersNotifier implements VoiceMessageListener {

	/**
	 * Raw list of VoiceMessageListener instances; it is also the monitor guarding every access to
	 * it.
	 */
	private List listeners = new ArrayList();

	public void addListener(VoiceMessageListener listener) {
		synchronized (listeners) {
			// Registering the same listener twice (by equals) keeps a single entry, so it receives
			// each event only once.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(VoiceMessageListener listener) {
		synchronized (listeners) {
			// Removing a listener that was never added does nothing, because List.remove just
			// returns false.
			listeners.remove(listener);
		}
	}

	public void editMessage(VoiceMessage message) {
		List snapshot = getListenersSnapshot();
		for (Iterator i = snapshot.iterator(); i.hasNext();) {
			VoiceMessageListener listener = (VoiceMessageListener) i.next();
			try {
				listener.editMessage(message);
			} catch (Throwable e) {
				// Only logged and not rethrown, so the loop goes on to the remaining listeners in
				// the snapshot.
				Logger.error("Error while notifying VoiceMessageListener!", e);
			}
		}
	}

	public void showMessage(VoiceMessage message, int messageIndex) {
		List snapshot = getListenersSnapshot();
		for (Iterator i = snapshot.iterator(); i.hasNext();) {
			VoiceMessageListener listener = (VoiceMessageListener) i.next();
			try {
				listener.showMessage(message, messageIndex);
			} catch (Throwable e) {
				Logger.error("Error while notifying VoiceMessageListener!", e);
			}
		}
	}

	public void showRecordTime(long played) {
		List snapshot = getListenersSnapshot();
		for (Iterator i = snapshot.iterator(); i.hasNext();) {
			VoiceMessageListener listener = (VoiceMessageListener) i.next();
			try {
				listener.showRecordTime(played);
			} catch (Throwable e) {
				Logger.error("Error while notifying VoiceMessageListener!", e);
			}
		}
	}

	public void showPlaybackTime(long played) {
		List snapshot = getListenersSnapshot();
		for (Iterator i = snapshot.iterator(); i.hasNext();) {
			VoiceMessageListener listener = (VoiceMessageListener) i.next();
			try {
				listener.showPlaybackTime(played);
			} catch (Throwable e) {
				Logger.error("Error while notifying VoiceMessageListener!", e);
			}
		}
	}

	public void playbackStarted() {
		List snapshot = getListenersSnapshot();
		for (Iterator i = snapshot.iterator(); i.hasNext();) {
			VoiceMessageListener listener = (VoiceMessageListener) i.next();
			try {
				listener.playbackStarted();
			} catch (Throwable e) {
				Logger.error("Error while notifying VoiceMessageListener!", e);
			}
		}
	}

	public void playbackEnded() {
		List snapshot = getListenersSnapshot();
		for (Iterator i = snapshot.iterator(); i.hasNext();) {
			VoiceMessageListener listener = (VoiceMessageListener) i.next();
			try {
				listener.playbackEnded();
			} catch (Throwable e) {
				Logger.error("Error while notifying VoiceMessageListener!", e);
			}
		}
	}

	public void recordingStarted() {
		List snapshot = getListenersSnapshot();
		for (Iterator i = snapshot.iterator(); i.hasNext();) {
			VoiceMessageListener listener = (VoiceMessageListener) i.next();
			try {
				listener.recordingStarted();
			} catch (Throwable e) {
				Logger.error("Error while notifying VoiceMessageListener!", e);
			}
		}
	}

	public void recordingEnded(VoiceMessage message) {
		List snapshot = getListenersSnapshot();
		for (Iterator i = snapshot.iterator(); i.hasNext();) {
			VoiceMessageListener listener = (VoiceMessageListener) i.next();
			try {
				listener.recordingEnded(message);
			} catch (Throwable e) {
				Logger.error("Error while notifying VoiceMessageListener!", e);
			}
		}
	}

	public void recordingFailed() {
		List snapshot = getListenersSnapshot();
		for (Iterator i = snapshot.iterator(); i.hasNext();) {
			VoiceMessageListener listener = (VoiceMessageListener) i.next();
			try {
				listener.recordingFailed();
			} catch (Throwable e) {
				Logger.error("Error while notifying VoiceMessageListener!", e);
			}
		}
	}

	public void editAddressants(VoiceMessage message) {
		List snapshot = getListenersSnapshot();
		for (Iterator i = snapshot.iterator(); i.hasNext();) {
			VoiceMessageListener listener = (VoiceMessageListener) i.next();
			try {
				listener.editAddressants(message);
			} catch (Throwable e) {
				Logger.error("Error while notifying VoiceMessageListener!", e);
			}
		}
	}

	private List getListenersSnapshot() {
		synchronized (listeners) {
			// The copy is taken under the lock. A listener removed after this point still gets the
			// event that is being delivered, and one added after it first gets the next event.
			return new ArrayList(listeners);
		}
	}

}
