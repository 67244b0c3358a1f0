package com.zennotec.cp.app.impl.des;

import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.des.DESStation;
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

/**
 * History record for one call with a DES station; it keeps the call's direction, highest activity,
 * station address and a singly linked list of snapshot files. Instances order by their sequence
 * number.
 */
public class DESHistoryEventImpl implements DESHistoryEvent, Comparable,
        Externalizable {
    /**
     * Resets the shared counter, so that events created after history is loaded continue numbering
     * from the given value instead of restarting at zero.
     */
    static void initSequenceNumber(int sn) {
        sequenceNumber = sn;
    }

    private final DESApplicationImpl operator;
    /** Station index for the current HistoryEvent object */
    protected int index;
    private int seqNumber;
    /** The active call object for this history event. */
    private VoipCall call;
    /** Holds the timestamp of the current DES HistoryEvent */
    protected long time;
    /** Cached value of this history event's direction -- IO_DIRECTION_INCOMING/IO_DIRECTION_OUTGOING */
    private int direction;
    /** Cached value of this history even's highest reached activity level. */
    private int activity;
    /** SIP-address of the involved station for this history event */
    protected String station;
    /** Number of snapshots accessible for this history event. */
    private int snapLength;
    /** First snapshot in a list of snapshots that could be accessed for this history event. */
    private Snapshot head;
    /** Flag that determines whether this history event is new [DES History only]. */
    private boolean isNew;
    /** Flag that indicates whether a certain history event is valid [DES History only]. */
    protected boolean isValid;
    /**
     * Shared by all instances and read and incremented without a lock, so numbers are unique only
     * while events are created from one thread at a time.
     */
    private static int sequenceNumber = 0;

    /** Text for decoding null values when reading DES history objects. */
    private static final String NULL = "null";

    /**
     * A null string is written as the text "null", because writeUTF cannot take null; readString
     * turns it back into null.
     */
    private static void writeString(DataOutput dout, String str)
            throws IOException {
        if (str != null) {
            dout.writeUTF(str);
        } else {
            dout.writeUTF(NULL);
        }
    }

    /**
     * A stored literal "null" string comes back as null, so it cannot be told apart from a real
     * null.
     */
    private static String readString(DataInput din) throws IOException {
        String result = din.readUTF();
        if (result.equals(NULL)) {
            result = null;
        }
        return result;
    }

    /**
     * Constructor for complete history events.
     *
     * @param op
     *            Reference to the owning DESApplicationImpl instance.
     */
    DESHistoryEventImpl(DESApplicationImpl op, int index) {
        operator = op;
        this.index = index;
    }

    /**
     * Constructor for empty objects used during serialization.
     *
     * @param index
     *            Station index.
     */
    DESHistoryEventImpl(int index) {
        // A placeholder that readObject fills in; with no operator, methods that reach operator
        // (setNew, getStationName, snapshot capture) cannot be used on it until it is replaced.
        operator = null;
        isValid = false;
        this.index = index;
        // other fields will be automatically init-ed to correct values (null
        // where applicable) by JVM.
        time = 0;
    }

    /**
     * Constructor for incoming and outgoing history events. The new event
     * gets the next sequence number and is marked as valid.
     *
     * @param op
     *            Reference to the owning DESApplicationImpl instance.
     * @param index
     *            Station index.
     * @param remote
     *            SIP-address of the involved station.
     * @param io_dir
     *            Call direction as IO_DIRECTION_INCOMING or IO_DIRECTION_OUTGOING
     * @param io_act
     *            call activity as IO_ACTIVITY_DISMISSED, IO_ACTIVITY_CONNECTED, or IO_ACTIVITY_DOOROPENED
     */
    DESHistoryEventImpl(DESApplicationImpl op, int index, String remote,
            int io_dir, int io_act) {
        // Pre-increment, so the first event created after initSequenceNumber(n) gets n + 1.
        seqNumber = ++sequenceNumber;
        operator = op;
        isValid = true;
        this.index = index;
        time = System.currentTimeMillis();
        direction = io_dir;
        activity = io_act;
        station = remote;
    }

    /**
     * Reads this DESHistoryEventImpl instance from the given InputStream.
     *
     * @param in
     *            InputStream from which this DESHistoryEventImpl instance will
     *            be read.
     * @throws Exception
     *             If an error occurs within the input stream.
     */
    public void readObject(InputStream in) throws Exception {
        // The field order here must match writeObject exactly; a change to either side makes
        // existing history files unreadable.
        DataInputStream din = new DataInputStream(in);
        isNew = din.readBoolean();
        isValid = din.readBoolean();
        seqNumber = din.readInt();
        time = din.readLong();
        direction = din.readInt();
        activity = din.readInt();
        station = readString(din);

        // The count comes before the snapshot records, so the list is rebuilt from the count, not
        // from an end marker.
        snapLength = din.readInt();
        Snapshot tmp = null;
        for (int i = 0; i < snapLength; i++) {
            if (i == 0) {
                head = new Snapshot(readString(din), din.readLong(),
                        din.readBoolean());
                tmp = head;
            } else {
                tmp.next = new Snapshot(readString(din), din.readLong(), din
                        .readBoolean());
                tmp = tmp.next;
            }
        }
    }

    /**
     * Writes this DESHistoryEventImpl instance to the given OutputStream.
     *
     * @param out
     *            DataOutput into which this DESHistoryEventImpl instance will
     *            be serialized.
     * @throws Exception
     *             If an error occurs within the output stream.
     */
    public void writeObject(OutputStream out) throws Exception {
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeBoolean(isNew);
        dout.writeBoolean(isValid);
        dout.writeInt(seqNumber);
        dout.writeLong(time);
        dout.writeInt(direction);
        dout.writeInt(activity);
        writeString(dout, station);

        // snapLength must equal the number of list nodes, because readObject reads exactly that
        // many records back.
        dout.writeInt(snapLength);
        Snapshot tmp = head;
        while (tmp != null) {
            writeString(dout, tmp.path);
            dout.writeLong(tmp.time);
            dout.writeBoolean(tmp.isManual);
            tmp = tmp.next;
        }
    }

    /**
     * Orders by creation sequence only. Any other object type always compares as greater than this
     * event, so the result is not symmetric for mixed types.
     */
    public int compareTo(Object o) {
        if (o instanceof DESHistoryEventImpl) {
            DESHistoryEventImpl other = (DESHistoryEventImpl) o;
            if (this.seqNumber == other.seqNumber) {
                return 0;
            } else if (this.seqNumber < other.seqNumber) {
                return -1;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    int getSequenceNumber() {
        return seqNumber;
    }

    public synchronized void setVoipCall(VoipCall voipCall) {
        call = voipCall;
    }

    /**
     * Takes a snapshot the user asked for and returns its file path, or null when there is no
     * active call. With a camera the JPEG bytes are written directly; otherwise the call itself
     * records the frame.
     */
    protected synchronized String manualSnapshot(NetworkCameraControl camera) throws Exception {
        if (null == call) {
            return null;
        } else {
            String fileName = null;
            // When the list is full, its length stays the same and an existing file path is reused
            // and overwritten.
            if (snapLength == operator.SNAPSHOT_COUNT) {
                /*
                 * Circular buffer is full. Replace the oldest automatic
                 * snapshot; if there are only manual snapshots, replace the
                 * oldest manual one.
                 */
                Snapshot convict = head;
                // convictPrev ends as the node before the chosen victim, or null when the victim
                // is head.
                Snapshot convictPrev = null;
                Snapshot beforeConvict = convict;
                while (convict.next != null) {
                    // The victim is the first automatic snapshot when any exist, otherwise the
                    // oldest one. For example, with manual(t=5), auto(t=9), auto(t=7), the victim
                    // is the auto snapshot with t=7.
                    if ((beforeConvict.isManual && !convict.next.isManual)
                            || (!(beforeConvict.isManual ^ convict.next.isManual) && (beforeConvict.time > convict.next.time))) {
                        convictPrev = convict;
                        beforeConvict = convict.next;
                    }
                    convict = convict.next;
                }
                fileName = beforeConvict.path;
                if (camera != null) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(fileName);
                        fos.write(camera.captureSnapshot());
                        fos.flush();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } else {
                    call.makeSnapshot(fileName);
                }

                /*
                 * Reorganize the linked list -- remove beforeConvict from it
                 * and add the new convict right after the previous convict
                 * (if any) or in the beginning of the list.
                 */
                if (convictPrev != null) {
                    // The new manual node takes the victim's place in the list, so the order of
                    // the other nodes is kept.
                    convictPrev.next = new Snapshot(fileName, System
                            .currentTimeMillis(), true);
                    convictPrev.next.next = beforeConvict.next;
                } else {
                    head = new Snapshot(fileName,
                            System.currentTimeMillis(), true);
                    head.next = beforeConvict.next;
                }
            } else {
                // The file name is built from the event time and the current count, so for example
                // time 1000 with 2 snapshots gives "1000_2.jpg". Names are unique within one event
                // only while the list is not full.
                fileName = Activator.getBundleDir() + "/" + time + "_"
                        + snapLength + ".jpg";
                if (camera != null) {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(fileName);
                        fos.write(camera.captureSnapshot());
                        fos.flush();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                } else {
                    call.makeSnapshot(fileName);
                }

                if (snapLength == 0) {
                    head = new Snapshot(fileName, System.currentTimeMillis(),
                            true);
                } else {
                    Snapshot tmp = head;
                    while (tmp.next != null) {
                        tmp = tmp.next;
                    }
                    tmp.next = new Snapshot(fileName, System
                            .currentTimeMillis(), true);
                }
                // Grows only on this branch; the replacement branch above leaves the count as it
                // is.
                snapLength++;
            }
            return fileName;
        }
    }

    /**
     * Sets an automatic snapshot for this historyEvent. Return true if autoSnapshot mode should continue for this history event.
     *
     * @return true if the max number of snapshots for this history event has not yet been reached.
     */
    protected synchronized boolean autoSnapshot(NetworkCameraControl camera) throws Exception {
        // Stops once the list holds SNAPSHOT_COUNT entries; automatic snapshots never replace
        // existing ones.
        if ((null != call) && (snapLength != operator.SNAPSHOT_COUNT)) {
            String fileName = Activator.getBundleDir() + "/" + time + "_"
                    + snapLength + ".jpg";
            if (camera != null) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(fileName);
                    fos.write(camera.captureSnapshot());
                    fos.flush();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                call.makeSnapshot(fileName);
            }

            if (snapLength == 0) {
                head = new Snapshot(fileName, System.currentTimeMillis(), false);
            } else {
                Snapshot tmp = head;
                while (tmp.next != null) {
                    tmp = tmp.next;
                }
                tmp.next = new Snapshot(fileName, System.currentTimeMillis(),
                        false);
            }
            snapLength++;
            // For example, with SNAPSHOT_COUNT 3 the third snapshot returns false, which tells the
            // caller to stop the automatic series.
            return snapLength < operator.SNAPSHOT_COUNT;
        } else {
            return false;
        }
    }

    /**
     * Deletes each snapshot, but leaves head and snapLength unchanged, so the list still holds the
     * paths afterwards.
     */
    public void dropSnapshots() {
        Snapshot tmp = head;
        while (tmp != null) {
            tmp.delete();
            tmp = tmp.next;
        }
    }

    /**
     * Activity only rises, so the event keeps the highest level reached, such as connected after
     * ringing.
     */
    public void setActivity(int act) {
        if (act > activity) {
            activity = act;
        }
    }

    /**
     * Sets this history events newnes status to the given value and updates the
     * status in the DES History database.
     *
     * @param isNew
     *            Boolean new status.
     * @param update
     *            Update the database for changed status if the flag is true
     */
    void setNew(boolean isNew, boolean update) {
        // Only a real change counts, so the operator's new-event counter is not incremented or
        // decremented twice for one state.
        if (this.isNew != isNew) {
            this.isNew = isNew;

            // With update false, the counter still changes but the stored history is not
            // rewritten.
            if (update) {
                operator.updatedHistoryEvent(this);
            }

            if (this.isNew) {
                operator.incEvents();
            } else {
                operator.decEvents();
            }
        }
    }

    public void setNew(boolean isNew) {
        setNew(isNew, true);
    }

    public String getStationName() {
        String stationName = station;
        // Addresses starting with the type 3 guard unit ID show a localized guard unit title
        // instead of a station name. This needs station to be non-null.
        if (station.startsWith("300000001@")) {
            stationName = operator.localizer
                    .getLocalizedProperty("Title.GuardUnit");
        } else {
            DESStation st = operator.matchingStation(station);
            if (st != null) {
                stationName = st.getName();
            }
        }
        return stationName;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * Returns the path of the snapshot with the smallest timestamp, or null when there are none.
     */
    public synchronized String getFirstSnapshot() {
        Snapshot tmp = head;
        Snapshot latest = head;
        while (tmp != null) {
            if (latest.time > tmp.time) {
                latest = tmp;
            }
            tmp = tmp.next;
        }
        return latest != null ? latest.path : null;
    }

    /**
     * Returns the paths in ascending time order by repeatedly picking the smallest time after the
     * previous one, with list position ordering equal times; this is quadratic, which is
     * acceptable for the small list.
     */
    public synchronized String[] getAllSnapshots() {
        String[] result = new String[snapLength];
        if (result.length > 0) {
            long prevTime = 0;
            int prevPos = -1;
            for (int i = 0; i < result.length; i++) {
                Snapshot tmp = head;
                Snapshot next = null;
                int pos = 0;
                int nextPos = -1;
                while (tmp != null) {
                    if ((tmp.time > prevTime)
                            || ((tmp.time == prevTime) && (pos > prevPos))) {
                        if ((null == next) || (tmp.time < next.time)) {
                            next = tmp;
                            nextPos = pos;
                        }
                    }
                    tmp = tmp.next;
                    pos++;
                }
                result[i] = next.path;
                prevTime = next.time;
                prevPos = nextPos;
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
        // Direction -1 is shown as incoming and every other value as outgoing.
        String dir = (getDirection() == -1) ? " IN:"
                : " OUT:";
        String act = "None";
        // Activity codes 1, 2 and 4 are named; any other value prints as "None".
        switch (getActivity()) {
        case 1:
            act = "Dismissed";
            break;

        case 2:
            act = "Connected";
            break;

        case 4:
            act = "DoorOpened";
            break;
        }

        return seqNumber + (isNew() ? " new" : " old") + dir + getStationName()
                + ' ' + act;
    }
}
