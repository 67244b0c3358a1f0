// Stand-in for javax.microedition.media.Manager (JSR-135 Mobile Media API): creates players for a locator.
// Plain device stand-in: the players play nothing, but move through their states (UNREALIZED, REALIZED, PREFETCHED,
// STARTED, CLOSED) and post their events. A pass over a WAV file (a local file, "ao://" or "aplay://") lasts the
// file's length, over any other media
// Manager.PASS_MILLIS ("javax.microedition.media.pass", default 200 ms); a capture locator ("capture:", "arecord:")
// runs until stopped. Each pass ends with END_OF_MEDIA (state PREFETCHED) and, while loops are left, a new STARTED;
// after the last pass a local file's player closes (CLOSED).
package javax.microedition.media;

import java.io.File;
import java.io.IOException;

public final class Manager {

    static final long PASS_MILLIS = Long.getLong("javax.microedition.media.pass", 200L).longValue();

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null)
            throw new IllegalArgumentException("null locator");
        // Any non-null locator gets a player here; JSR-135's Manager throws MediaException for a
        // locator it cannot play.
        return new BasicPlayer(locator);
    }

    static boolean isCapture(String locator) {
        return locator.startsWith("capture:") || locator.startsWith("arecord:");
    }

    /** The local file a locator plays ("file://", the audio output's "ao://" or a path; options after a space cut), else null. */
    static File localFile(String locator) {
        String path = locator.trim();
        int space = path.indexOf(' ');
        if (space != -1)
            path = path.substring(0, space);
        if (path.startsWith("ao://"))
            path = path.substring(5);
        if (path.startsWith("file://"))
            path = path.substring(7);
        return path.startsWith("/") ? new File(path) : null;
    }

    /** Length of one pass in ms: a readable WAV file's length, else PASS_MILLIS. */
    static long passMillis(String locator) {
        // the sound device's player: "aplay://<file>?<options>"
        File f = localFile(locator.startsWith("aplay://") ? locator.substring(8).split("\\?")[0] : locator);
        if (f != null && f.isFile()) {
            try {
                javax.sound.sampled.AudioFileFormat ff = javax.sound.sampled.AudioSystem.getAudioFileFormat(f);
                float rate = ff.getFormat().getFrameRate();
                if (ff.getFrameLength() > 0 && rate > 0)
                    return Math.max(1L, (long) (ff.getFrameLength() * 1000L / rate));
            } catch (Exception e) {
                // not a sampled audio file: a plain pass
            }
        }
        return PASS_MILLIS;
    }
}
