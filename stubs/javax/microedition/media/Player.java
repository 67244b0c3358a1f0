// Stand-in for javax.microedition.media.Player (JSR-135 Mobile Media API): a media player with its life-cycle states.
package javax.microedition.media;

/**
 * Times here are in ms; a JSR-135 Player counts them in microseconds.
 */
public interface Player extends Controllable {

    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    int CLOSED = 0;

    /** A time (duration, media time) the player does not know. */
    long TIME_UNKNOWN = -1;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    int getState();

    void setLoopCount(int count);

    // Times are in milliseconds, as the panel's media engine counts them (its callers compare them with seconds * 1000).

    /** @return the length of the media, or TIME_UNKNOWN */
    long getDuration();

    /** @return the position in the media */
    long getMediaTime();

    /** Moves to the position (kept within the media); @return the position set */
    long setMediaTime(long now) throws MediaException;

    void addPlayerListener(PlayerListener playerListener);

    void removePlayerListener(PlayerListener playerListener);
}
