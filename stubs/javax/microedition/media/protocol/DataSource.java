// Stand-in for javax.microedition.media.protocol.DataSource (JSR-135 Mobile Media API): the source a player reads
// its media from, named by a locator.
package javax.microedition.media.protocol;

/**
 * Unlike the JSR-135 DataSource, this stub has no connect, disconnect, start, stop,
 * getContentType, getStreams or controls.
 */
public abstract class DataSource {

    private final String locator;

    public DataSource(String locator) {
        this.locator = locator;
    }

    public String getLocator() {
        return locator;
    }
}
