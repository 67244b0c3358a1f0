// Stand-in for javax.microedition.media.PlayerListener (JSR-135 Mobile Media API): receives player events.
package javax.microedition.media;

/**
 * Only some of the JSR-135 event names are declared; VOLUME_CHANGED and the RECORD_ events, among
 * others, are not.
 */
public interface PlayerListener {

    String STARTED = "started";
    String STOPPED = "stopped";
    String STOPPED_AT_TIME = "stoppedAtTime";
    String END_OF_MEDIA = "endOfMedia";
    String CLOSED = "closed";
    String ERROR = "error";
    String DEVICE_UNAVAILABLE = "deviceUnavailable";
    String BUFFERING_STOPPED = "bufferingStopped";

    void playerUpdate(Player player, String event, Object eventData);
}
