/*
 * One history entry stored in a fixed slot of the operator's ring and persisted through
 * Externalizable under that slot's index. A process-wide counter orders entries and drives
 * compareTo. While a call is attached, automatic and manual snapshots are captured into JPEG files
 * in the bundle directory and linked from head. At most SNAPSHOT_COUNT are kept, and manual
 * captures evict an automatic one first, then the oldest. Changes to the new flag are pushed to
 * the operator, which keeps its count of new entries.
 */
package com.zennotec.cp.sys.impl.des;

import com.zennotec.cp.sys.des.DESHistoryEvent;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zalnoren.util.io.Externalizable;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DESHistoryEventImpl implements DESHistoryEvent, Comparable, Externalizable {

	/**
	 * Shared by all instances. Each new live event takes the next value, and historyFromDB
	 * restores it after loading.
	 */
	private static int sequenceNumber = 0;

	/**
	 * Marker written for a null string. A station whose name is literally this text reads back as
	 * null.
	 */
	private static final String NULL = "null";

	private final LinphoneOperator operator;

	/**
	 * Slot in operator.history and the number in the DB key Event_<index>.
	 */
	protected int index;

	private int seqNumber;

	private VoipCall call;

	protected long time;

	private int direction;

	private int activity;

	protected String station;

	/**
	 * Number of nodes linked from head. readObject, writeObject and getAllSnapshots rely on it
	 * matching the list.
	 */
	private int snapLength;

	private Snapshot head;

	private boolean isNew;

	protected boolean isValid;

	static void initSequenceNumber(int initVal) {
		sequenceNumber = initVal;
	}

	/**
	 * Used when loading. All other state comes from readObject.
	 */
	DESHistoryEventImpl(LinphoneOperator parent, int index) {
		operator = parent;
		this.index = index;
	}

	/**
	 * Invalid placeholder with no operator, so any method that reaches the operator must not be
	 * called on it.
	 */
	DESHistoryEventImpl(int index) {
		operator = null;
		isValid = false;
		this.index = index;
		time = 0;
	}

	DESHistoryEventImpl(LinphoneOperator parent, int index, String station, int direction, int activity) {
		seqNumber = ++sequenceNumber;
		operator = parent;
		isValid = true;
		this.index = index;
		time = System.currentTimeMillis();
		this.direction = direction;
		this.activity = activity;
		this.station = station;
	}

	private static void writeString(DataOutput dout, String value) throws IOException {
		if (value != null) dout.writeUTF(value); else dout.writeUTF(NULL);
	}

	private static String readString(DataInput din) throws IOException {
		String value = din.readUTF();
		if (value.equals(NULL)) value = null;
		return value;
	}

	int getSequenceNumber() {
		return seqNumber;
	}

	/**
	 * The field order must match writeObject exactly. snapLength is read first and decides how
	 * many path/time/manual triples follow.
	 */
	public void readObject(InputStream in) throws Exception {
		DataInputStream din = new DataInputStream(in);
		isNew = din.readBoolean();
		isValid = din.readBoolean();
		seqNumber = din.readInt();
		time = din.readLong();
		direction = din.readInt();
		activity = din.readInt();
		station = readString(din);
		snapLength = din.readInt();
		Snapshot tmp = null;
		for (int i = 0; i < snapLength; i++) {
			if (i == 0) {
				head = new Snapshot(readString(din), din.readLong(), din.readBoolean());
				tmp = head;
			} else {
				tmp.next = new Snapshot(readString(din), din.readLong(), din.readBoolean());
				tmp = tmp.next;
			}
		}
	}

	public void writeObject(OutputStream out) throws Exception {
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeBoolean(isNew);
		dout.writeBoolean(isValid);
		dout.writeInt(seqNumber);
		dout.writeLong(time);
		dout.writeInt(direction);
		dout.writeInt(activity);
		writeString(dout, station);
		dout.writeInt(snapLength);
		for (Snapshot tmp = head; tmp != null; tmp = tmp.next) {
			writeString(dout, tmp.path);
			dout.writeLong(tmp.time);
			dout.writeBoolean(tmp.isManual);
		}
	}

	/**
	 * Orders by sequence number, oldest first. Any other kind of object is treated as greater.
	 */
	public int compareTo(Object o) {
		if (o instanceof DESHistoryEventImpl) {
			DESHistoryEventImpl otherEvent = (DESHistoryEventImpl)o;
			if (seqNumber == otherEvent.seqNumber) return 0; else if (seqNumber < otherEvent.seqNumber) return -1; else return 1;
		} else return -1;
	}

	public synchronized void setVoipCall(VoipCall voipCall) {
		call = voipCall;
	}

	/**
	 * Returns null when no call is attached. When the list is full, the new manual capture
	 * overwrites the file of the evicted snapshot and takes its place in the list, so snapLength
	 * stays the same. Otherwise it is appended under a new file name.
	 */
	protected synchronized String manualSnapshot(NetworkCameraControl control) throws Exception {
		if (null == call) return null;
		String path = null;
		if (snapLength == operator.SNAPSHOT_COUNT) {
			// Replace an automatic one, or the oldest snapshot.
			Snapshot tmp = head, prev = null, evicted = tmp;
			while (tmp.next != null) {
				boolean preempt = (evicted.isManual && (!tmp.next.isManual));
				boolean older = ((!(evicted.isManual ^ tmp.next.isManual)) && evicted.time > tmp.next.time);
				if (preempt || older) {
					prev = tmp;
					evicted = tmp.next;
				}
				tmp = tmp.next;
			}
			path = evicted.path;
			if (control != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(path);
					fos.write(control.captureSnapshot());
					fos.flush();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ex1) {
						}
					}
				}
			}
			else call.makeSnapshot(path);
			if (prev != null) {
				prev.next = new Snapshot(path, System.currentTimeMillis(), true);
				prev.next.next = evicted.next;
			} else {
				head = new Snapshot(path, System.currentTimeMillis(), true);
				head.next = evicted.next;
			}
		} else {
			// Names are <event time>_<position>.jpg. For example, time 1000 with two stored shots
			// gives 1000_2.jpg. Because the event time is fixed, names are unique within one
			// event.
			path = new StringBuffer().append(Activator.getBundleDir()).append("/").append(time).append("_").append(snapLength).append(".jpg").toString();
			if (control != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(path);
					fos.write(control.captureSnapshot());
					fos.flush();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ex2) {
						}
					}
				}
			}
			else call.makeSnapshot(path);
			if (snapLength == 0) head = new Snapshot(path, System.currentTimeMillis(), true); else {
				Snapshot tmp = head;
				while (tmp.next != null) tmp = tmp.next;
				tmp.next = new Snapshot(path, System.currentTimeMillis(), true);
			}
			snapLength++;
		}
		return path;
	}

	/**
	 * Never evicts. It returns false when no call is attached or the list is already full. After
	 * appending, it returns whether there is room for another. With a SNAPSHOT_COUNT of 3, the
	 * third capture returns false.
	 */
	protected synchronized boolean autoSnapshot(NetworkCameraControl control) throws Exception {
		if (null == call || snapLength == operator.SNAPSHOT_COUNT) return false;
		String path = new StringBuffer().append(Activator.getBundleDir()).append("/").append(time).append("_").append(snapLength).append(".jpg").toString();
		if (control != null) {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(path);
				fos.write(control.captureSnapshot());
				fos.flush();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
					}
				}
			}
		}
		else call.makeSnapshot(path);
		if (snapLength == 0) head = new Snapshot(path, System.currentTimeMillis(), false); else {
			Snapshot tmp = head;
			while (tmp.next != null) tmp = tmp.next;
			tmp.next = new Snapshot(path, System.currentTimeMillis(), false);
		}
		snapLength++;
		return (snapLength < operator.SNAPSHOT_COUNT);
	}

	/**
	 * Deletes each snapshot's file. The list and snapLength are left unchanged.
	 */
	public void dropSnapshots() {
		for (Snapshot tmp = head; tmp != null; tmp = tmp.next) {
			tmp.delete();
		}
	}

	// DESHistoryEvent Interface Implementation

	public void setActivity(int activity) {
		// Activity only rises. CONNECT (2) replaces DISMISS (1), but DISMISS cannot replace
		// OPENDOOR (4).
		if (activity > this.activity) this.activity = activity;
	}

	/**
	 * Changes nothing when the value is the same, which keeps the operator's new-entry count
	 * balanced. updateDB lets a caller change the flag without persisting it.
	 */
	void setNew(boolean value, boolean updateDB) {
		if (isNew != value) {
			isNew = value;
			if (updateDB) {
				operator.updatedHistoryEvent(this);
			}
			if (isNew) operator.incEvents(); else operator.decEvents();
		}
	}

	public void setNew(boolean value) {
		setNew(value, true);
	}

	public String getStation() {
		return station;
	}

	public boolean isNew() {
		return isNew;
	}

	/**
	 * Earliest capture time wins, and on equal times the node nearer the head wins. Returns null
	 * for an empty list.
	 */
	public synchronized String getFirstSnapshot() {
		Snapshot tmp = head, result = head;
		while (tmp != null) {
			if (result.time > tmp.time) result = tmp;
			tmp = tmp.next;
		}
		return (result != null ? result.path : null);
	}

	/**
	 * Returns paths in ascending capture time. Each pass selects the smallest time after the
	 * previous one, with list position ordering equal times.
	 */
	public synchronized String[] getAllSnapshots() {
		// For times [5, 3, 5], the passes pick position 1, then position 0, then position 2.
		String[] result = new String[snapLength];
		if (result.length > 0) {
			long lastTime = 0;
			int lastPos = -1;
			for (int i = 0; i < result.length; i++) {
				Snapshot next = null;
				Snapshot tmp = head;
				int pos = 0, nextPos = -1;
				while (tmp != null) {
					if (tmp.time > lastTime || (tmp.time == lastTime && pos > lastPos)) {
						if (null == next || tmp.time < next.time) { next = tmp; nextPos = pos; }
					}
					tmp = tmp.next;
					pos++;
				}
				result[i] = next.path;
				lastTime = next.time;
				lastPos = nextPos;
			}
		}
		return result;
	}

	public long getTimestamp() {
		return time;
	}

	public int getDirection() {
		return direction;
	}

	public int getActivity() {
		return activity;
	}

	public String toString() {
		// Any direction other than INCOMING prints as OUT. Activities without a case, including
		// SWITCHLIGHT, print as None.
		String dir = (getDirection() == DESHistoryEvent.INCOMING ? " IN:" : " OUT:");
		String action = "None";

		switch (getActivity()) {
		case ACTIVITY_DISMISS:
			action = "Dismissed";
			break;
		case ACTIVITY_CONNECT:
			action = "Connected";
			break;
		case ACTIVITY_OPENDOOR:
			action = "DoorOpened";
			break;
		}

		return new StringBuffer().append(seqNumber).append(isNew() ? " new" : " old").append(dir).append(getStation()).append(" ").append(action).toString();
	}
}
