// Part of the javax.microedition.media stand-in (JSR-135 Mobile Media API): the plain player Manager creates.
// It plays nothing; it keeps its state, loop count, position and listeners and posts the events of a real player on its own
// event thread. Controls: VolumeControl, RecordControl, and the maker's SourceControl and SoundPressureControl
// (the pressure of a plain capture is 0). Realizing a player of a local file ("file://", "ao://" or a path) that is
// not there fails, as a real player's does.
package javax.microedition.media;

import com.zalnoren.mbs.services.media.control.SoundPressureControl;
import com.zalnoren.mbs.services.media.control.SourceControl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.control.RecordControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.microedition.media.control.VolumeControl;

class BasicPlayer implements Player {

    private String locator;
    private int state = UNREALIZED;
    private int loopCount = 1;
    private int run = 0;
    /** Position in ms at passStart (while STARTED) or now (otherwise); at the end after the last pass. */
    private long position;
    private long passStart;
    private final List<PlayerListener> listeners = new ArrayList<PlayerListener>();
    private final Control[] controls;

    private int level = 100;
    private boolean muted;
    private boolean recording;
    private String recordLocation;

    BasicPlayer(String locator) {
        this.locator = locator;
        controls = new Control[] { new Volume(), new Record(), new Source(), new Pressure() };
    }

    public synchronized void realize() throws MediaException {
        checkClosed();
        File file = Manager.localFile(locator);
        if (file != null && !file.exists())
            throw new MediaException("Cannot open " + file);
        if (state == UNREALIZED)
            state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED)
            state = PREFETCHED;
    }

    public void start() throws MediaException {
        final int myRun;
        synchronized (this) {
            prefetch();
            if (state == STARTED)
                return;
            if (!Manager.isCapture(locator) && position >= Manager.passMillis(locator))
                position = 0;
            state = STARTED;
            passStart = System.currentTimeMillis();
            myRun = ++run;
        }
        post(PlayerListener.STARTED, Long.valueOf(0));
        if (Manager.isCapture(locator))
            return;
        Thread t = new Thread(new Runnable() {
            public void run() {
                play(myRun);
            }
        }, "Player " + locator);
        t.setDaemon(true);
        t.start();
    }

    /** One thread per start(): passes over the media until the loops are done or the player is stopped. */
    private void play(int myRun) {
        int passes = 0;
        while (true) {
            long pass = Manager.passMillis(locator);
            long left;
            synchronized (this) {
                left = Math.max(0L, pass - position);
            }
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                return;
            }
            boolean again;
            synchronized (this) {
                if (run != myRun || state != STARTED)
                    return;
                passes++;
                again = loopCount < 0 || passes < loopCount;
                state = PREFETCHED;
                position = again ? 0 : pass;
            }
            post(PlayerListener.END_OF_MEDIA, Long.valueOf(pass));
            if (!again) {
                // a local file played to its end closes its player, as the panel's players do
                if (Manager.localFile(locator) != null)
                    close();
                return;
            }
            synchronized (this) {
                if (run != myRun || state != PREFETCHED)
                    return;
                state = STARTED;
                passStart = System.currentTimeMillis();
            }
            post(PlayerListener.STARTED, Long.valueOf(0));
        }
    }

    public void stop() throws MediaException {
        synchronized (this) {
            checkClosed();
            if (state != STARTED)
                return;
            position = millis();
            state = PREFETCHED;
            run++;
        }
        post(PlayerListener.STOPPED, Long.valueOf(0));
    }

    public void deallocate() {
        boolean stopped = false;
        synchronized (this) {
            if (state == CLOSED)
                return;
            if (state == STARTED) {
                run++;
                stopped = true;
            }
            if (state != UNREALIZED)
                state = REALIZED;
        }
        if (stopped)
            post(PlayerListener.STOPPED, Long.valueOf(0));
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED)
                return;
            state = CLOSED;
            run++;
            recording = false;
        }
        post(PlayerListener.CLOSED, null);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized void setLoopCount(int count) {
        if (count == 0)
            throw new IllegalArgumentException("loop count 0");
        if (state == STARTED)
            throw new IllegalStateException("player started");
        loopCount = count;
    }

    public long getDuration() {
        return Manager.isCapture(locator) ? TIME_UNKNOWN : Manager.passMillis(locator);
    }

    public synchronized long getMediaTime() {
        return millis();
    }

    public long setMediaTime(long now) throws MediaException {
        boolean started;
        synchronized (this) {
            checkClosed();
            if (state == UNREALIZED)
                throw new IllegalStateException("player unrealized");
            long duration = getDuration();
            started = state == STARTED;
            position = Math.max(0L, duration == TIME_UNKNOWN ? now : Math.min(now, duration));
            passStart = System.currentTimeMillis();
            if (started)
                run++;
        }
        if (started) {
            synchronized (this) {
                state = PREFETCHED;
            }
            start();
        }
        return getMediaTime();
    }

    /** The position in ms. */
    private long millis() {
        return state == STARTED ? position + System.currentTimeMillis() - passStart : position;
    }

    public void addPlayerListener(PlayerListener playerListener) {
        synchronized (listeners) {
            if (playerListener != null && !listeners.contains(playerListener))
                listeners.add(playerListener);
        }
    }

    public void removePlayerListener(PlayerListener playerListener) {
        synchronized (listeners) {
            listeners.remove(playerListener);
        }
    }

    public Control getControl(String controlType) {
        for (int i = 0; i < controls.length; i++) {
            Class<?>[] ifs = controls[i].getClass().getInterfaces();
            for (int j = 0; j < ifs.length; j++) {
                if (ifs[j].getName().equals(controlType))
                    return controls[i];
            }
        }
        return null;
    }

    public String toString() {
        return "Player[" + locator + ", state=" + getState() + "]";
    }

    private void checkClosed() {
        if (state == CLOSED)
            throw new IllegalStateException("player closed");
    }

    private void post(String event, Object data) {
        PlayerListener[] ls;
        synchronized (listeners) {
            ls = listeners.toArray(new PlayerListener[listeners.size()]);
        }
        for (int i = 0; i < ls.length; i++) {
            try {
                ls[i].playerUpdate(this, event, data);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    class Volume implements VolumeControl {
        public void setMute(boolean mute) {
            synchronized (BasicPlayer.this) {
                muted = mute;
            }
        }

        public boolean isMuted() {
            synchronized (BasicPlayer.this) {
                return muted;
            }
        }

        public int setLevel(int l) {
            synchronized (BasicPlayer.this) {
                level = Math.max(0, Math.min(100, l));
                return level;
            }
        }

        public int getLevel() {
            synchronized (BasicPlayer.this) {
                return level;
            }
        }
    }

    class Record implements RecordControl {
        public void setRecordLocation(String location) throws IOException, MediaException {
            synchronized (BasicPlayer.this) {
                recordLocation = location;
            }
        }

        public void startRecord() {
            synchronized (BasicPlayer.this) {
                recording = true;
            }
        }

        public void stopRecord() {
            synchronized (BasicPlayer.this) {
                recording = false;
            }
        }

        /** A plain capture takes in silence: a WAV file (8 kHz, 8 bit, mono) of the recorded media time. */
        public void commit() throws IOException {
            String location;
            long ms;
            synchronized (BasicPlayer.this) {
                recording = false;
                location = recordLocation;
                ms = millis();
            }
            if (location == null)
                throw new IOException("no record location");
            File file = new File(location.startsWith("file://") ? location.substring(7) : location);
            AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
            byte[] data = new byte[(int) (ms * 8)];
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length),
                AudioFileFormat.Type.WAVE, file);
        }

        public void reset() {
            synchronized (BasicPlayer.this) {
                recording = false;
            }
        }

        public String toString() {
            return "RecordControl[" + recordLocation + ", recording=" + recording + "]";
        }
    }

    class Source implements SourceControl {
        public void setSource(String l) {
            synchronized (BasicPlayer.this) {
                locator = l;
            }
        }
    }

    class Pressure implements SoundPressureControl {
        public int getLevel() {
            return 0;
        }
    }
}
