/*
 * Turns an ASX playlist read from a URL into a Vector of PlaylistTrack objects by passing the
 * stream to XMLReader with this object as the tag listener. parsePlaylistASX resets the shared
 * per-entry fields through clear, decodes the stream with the caller's charset and starts the XML
 * parse, which calls useTag each time a tag closes. useTag collects a URL, title and website from
 * an entry's child tags, adds one track when the entry closes and then empties the fields for the
 * next entry. These fields live on the instance, and parsePlaylistASX is synchronized, so one
 * instance runs one parse at a time.
 */
package com.zennotec.cp.impl.app.mplayer2.playlist;

import com.zennotec.cp.impl.app.mplayer2.Logger;
import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.TagListener;
import com.zalnoren.util.xml.XMLReader;
import com.zalnoren.util.xml.XMLUtil;

import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class ASXParser implements TagListener {

    

    public static final String ROOT_TAG = "asx";

    public static final String AUTHOR_TAG = "author";

    public static final String COPYRIGHT_TAG = "copyright";

    public static final String ENTRY_TAG = "entry";

    public static final String TITLE_TAG = "title";

    public static final String REF_TAG = "ref";

    public static final String HREF_ATTR = "href";

    public static final String PARAM_TAG = "param";

    public static final String WEBSITE_ATTR = "htmlview";

    public static final String MOREINFO_TAG = "moreinfo";

    
    // DATA
    
    Vector tracks;
    
    /**
     * Number of entries turned into tracks during the current parse; clear sets it back to zero.
     */
    private int counter;

    /**
     * Href of the last ref child seen in the current entry; a later ref replaces an earlier one.
     */
    private String trackURL;
    
    private String trackTitle;
    /**
     * Website for the current entry, chosen in this order: an htmlview param, then a moreinfo
     * href, then the author text.
     */
    private String trackWebsite;

    // METHODS
    
    /**
     * Parse asx playlist file specified by passed <code>fileURL</code>
     * @param fileURL        The path of the file to parse.
     * @param charSet       The char set of file
     * @return the parsed tracks
     * @throws Throwable
     */
    public synchronized Vector parsePlaylistASX(String fileURL, String charSet) throws Throwable {
        // Must run first: it swaps in a new Vector, so a list returned by an earlier call is never
        // changed by this one.
        clear();

        URL url = new URL(fileURL);
        // For logging
        URLConnection urlConnection = url.openConnection();
        // Encoding and content type are only logged; the charSet argument alone decides how the
        // bytes are decoded.
        String encoding = urlConnection.getContentEncoding();
        String urlType  = urlConnection.getContentType();
        Logger.debug("ASX Playlist: " + fileURL);
        Logger.debug("ContentEncoding: " + encoding);
        Logger.debug("ContentType: " + urlType);

        java.io.InputStream in = urlConnection.getInputStream();
	java.io.InputStreamReader isreader = new java.io.InputStreamReader(in, charSet);
	java.io.BufferedReader reader = new java.io.BufferedReader(isreader);
        // useTag is called back during this call, so tracks is fully built once it returns.
        XMLReader.parseXML(reader, this, -1, false);

        // Empty when the document has no entry tag.
        return tracks;
    }
    
    /**
	 * Called when a tag is finished (&lt;/tag&gt;).
	 * 
	 * @param tag
	 *            the parser tag
	 */
    public void useTag(TagClass tag) throws IllegalArgumentException {
        Logger.debug("XML parsed tag "+tag.getName()+", attributes:"+tag.getAttributes()+", tag content:"+tag.getContent());
        // <moreinfo href="http://www.shoutcast.com/directory/index.phtml?id=15020"/>
        if (MOREINFO_TAG.equalsIgnoreCase(tag.getName())) {
            // Attributes are lower-cased so that href matches in any case, which also lower-cases
            // the returned URL.
            String lowerCaseAttr = tag.getAttributes().toLowerCase();
            String moreinfoAttributeValue = XMLUtil.getAttributeValue(lowerCaseAttr, HREF_ATTR, 0);
            Logger.debug("ASX moreinfo: "+moreinfoAttributeValue);
            // A moreinfo end tag comes before its entry's end tag, so this runs before the entry's
            // params are read, and an htmlview param can still replace it. A moreinfo placed
            // before the first entry carries into that entry.
            if (trackWebsite == null) {
                trackWebsite = moreinfoAttributeValue; 
            }
        }
        if (ENTRY_TAG.equalsIgnoreCase(tag.getName())) {
            // Only the direct children of the entry are read; other tags are ignored.
            for (int i=0; i<tag.size(); ++i) {
                TagClass currentTag = tag.getTagAt(i);
                Logger.debug("["+i+"] subtag: "+currentTag.getName()+", attributes:"+currentTag.getAttributes());
                // Get tag content
                String content = currentTag.getContent();
                content = XMLUtil.getDecoded(content);
                // Get tag attributes
                String attributes = currentTag.getAttributes();
                if (PARAM_TAG.equalsIgnoreCase(currentTag.getName())) {
                    String lowerCaseAttr = attributes.toLowerCase();
                    // The name is compared in lower case, so NAME="HtmlView" still matches
                    // WEBSITE_ATTR.
                    String paramType = XMLUtil.getAttributeValue(lowerCaseAttr, "name", 0);
                    if (paramType.equals(WEBSITE_ATTR)) {
                        trackWebsite = XMLUtil.getAttributeValue(lowerCaseAttr, "value", 0);
                        Logger.debug("ASX website: "+trackWebsite);
                    }
                }
                else if (REF_TAG.equalsIgnoreCase(currentTag.getName())) {
                    String lowerCaseAttr = attributes.toLowerCase();
                    // The href is located in the lower-cased attributes, and its value is then
                    // taken from the original text so its case is kept.
                    String lowerURL = XMLUtil.getAttributeValue(lowerCaseAttr, HREF_ATTR, 0);
                    int start = (lowerURL == null || attributes.length() != lowerCaseAttr.length()) ? -1
                            : lowerCaseAttr.indexOf(lowerURL, lowerCaseAttr.indexOf(HREF_ATTR));
                    trackURL = start < 0 ? lowerURL : attributes.substring(start, start + lowerURL.length());
                    Logger.debug("ASX track lowcase: "+trackURL);
                }
                else if (TITLE_TAG.equalsIgnoreCase(currentTag.getName())) {
                    trackTitle = content;
                    Logger.debug("ASX Title: "+trackTitle);
                }
                else if (AUTHOR_TAG.equalsIgnoreCase(currentTag.getName())) {
                    String author = content;
                    Logger.debug("ASX author: "+author);
                    if (trackWebsite == null) {
                        trackWebsite = author;
                    }
                }
                else if (AUTHOR_TAG.equalsIgnoreCase(currentTag.getName())) {
                    String author = content;
                    Logger.debug("ASX author: "+author);
                    if (trackWebsite == null) {
                        trackWebsite = author;
                    }
                }
            }
            // add ASX entry
            PlaylistTrack playlistTrack = new PlaylistTrack(trackURL);
	    // Title and site are set after the add; this works because the Vector holds this same
	    // object. A null trackURL makes the PlaylistTrack constructor throw
	    // IllegalArgumentException, so the exception leaves useTag.
	    tracks.add(playlistTrack);
            
	    playlistTrack.streamTitle = trackTitle;
            
            playlistTrack.webSite = trackWebsite;
            
            counter++;
            // clean
            trackURL = null;
            // The fields are reset so that nothing from this entry, a moreinfo website included,
            // carries into the next entry.
            trackTitle = null;
            trackWebsite = null;
        }
    }
    
    /**
     * Clear parser, initialize data
     */
    private void clear() {
        // A new Vector is created rather than the old one cleared, because the old one may already
        // have been handed to a caller.
        tracks = new Vector();
        
        counter = 0;
        trackURL = null;
        trackTitle = null;
        trackWebsite = null;
    }
}
