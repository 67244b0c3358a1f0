package com.zennotec.cp.impl.app.mplayer2.playlist;

public class PlaylistTrack {

    public String streamURL;
    public String streamTitle;
    public String webSite;

    /**
     * Create Playlist track with specified url.
     * @param url track URL
     * @exception IllegalArgumentException if <code>url</code> is null.
     */
    PlaylistTrack(String url) {
        // The URL is stored before the check, but a null URL still throws, so no track object is
        // ever returned with a null URL.
        this.streamURL = url;
        if (url == null) {
            throw new IllegalArgumentException("Not valid track with null URL");
        }
    }
}
