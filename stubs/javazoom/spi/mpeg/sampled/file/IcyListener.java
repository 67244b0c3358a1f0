// Stand-in for javazoom.spi.mpeg.sampled.file.IcyListener as the maker's MP3SPI build has it: the one listener of a
// stream's ICY (Shoutcast) tags, which hands them to the registered meta info GUI. The served MP3SPI's IcyListener
// has no registerMetaInfoGUI.
package javazoom.spi.mpeg.sampled.file;

import com.zennotec.cp.app.mplayer2.MetaInfoGUI;

public class IcyListener {

    private static final IcyListener INSTANCE = new IcyListener();

    private MetaInfoGUI gui;

    public static IcyListener getInstance() {
        return INSTANCE;
    }

    /** @param metaInfoGUI gets the tags from now on; null: none does */
    public synchronized void registerMetaInfoGUI(MetaInfoGUI metaInfoGUI) {
        gui = metaInfoGUI;
    }

    /** A tag of the stream: icy-name, icy-genre, icy-url (headers) or StreamTitle, StreamUrl (in-stream). */
    public void tagParsed(String name, String value) {
        MetaInfoGUI g;
        synchronized (this) {
            g = gui;
        }
        if (g == null || value == null)
            return;
        if ("icy-name".equalsIgnoreCase(name))
            g.setIcyName(value);
        else if ("icy-genre".equalsIgnoreCase(name))
            g.setIcyGenre(value);
        else if ("icy-url".equalsIgnoreCase(name) || "StreamUrl".equalsIgnoreCase(name))
            g.setStreamURL(value);
        else if ("StreamTitle".equalsIgnoreCase(name))
            g.setSongTitle(value);
    }
}
