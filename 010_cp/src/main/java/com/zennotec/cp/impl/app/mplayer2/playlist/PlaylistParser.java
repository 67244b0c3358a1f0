/*
 * Loads a playlist from a URL into a Vector of PlaylistTrack objects, picking the M3U, PLS or ASX
 * reader from the URL's extension after any query string is removed. Each format is tried with two
 * charsets: if the first attempt throws, it is run again with the second, and if that also throws
 * the result is null. Every reader opens its own connection, logs the response headers and reads
 * the text line by line. For ASX, the XML-based ASXParser runs first, with the line-based
 * loadPlaylistASX as the fallback. Callers get null for an unknown extension or a failed load, and
 * an empty Vector for a playlist with no tracks.
 */
package com.zennotec.cp.impl.app.mplayer2.playlist;

import com.zennotec.cp.impl.app.mplayer2.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class PlaylistParser {

    // METHODS
    
    /**
     * Loads the playlist at the given URL, choosing the parser by the file extension.
     * @param inputStreamURL Playlist stream url
     * @return Vector of PlaylistTrack objects, or null if the playlist could not be loaded
     */
    public static Vector loadPlaylist(String inputStreamURL) {
        String remoteFileURL = inputStreamURL;
        int queryIndex = inputStreamURL.indexOf('?');
        if (queryIndex != -1) {
            remoteFileURL = inputStreamURL.substring(0, queryIndex);
        }
        Vector tracks = null;
        if (remoteFileURL.endsWith(".m3u") ||
            remoteFileURL.endsWith(".m3u8")) {
            boolean isM3U = remoteFileURL.endsWith(".m3u");
            // Plain .m3u tries ISO8859_1 first and .m3u8 tries UTF-8 first; the other charset is
            // the fallback.
            String order[] = isM3U ? new String[] {"ISO8859_1", "UTF-8"} : new String[] {"UTF-8", "ISO8859_1"};
            try {
                tracks = loadPlaylistM3U(inputStreamURL, order[0]);
            }
            catch (Throwable t) {
                try {
                    // A retry opens a new connection, because each loader fetches the URL itself.
                    tracks = loadPlaylistM3U(inputStreamURL, order[1]);
                }
                catch (Throwable t2) {
                    Logger.error("problems in M3U playlist: " + inputStreamURL, t2);
                    tracks = null;
                }
            }
        }
        else if (remoteFileURL.endsWith(".pls")) {
            String order[] = {"UTF-8", "ISO8859_1"};
            try {
                tracks = loadPlaylistPLS(inputStreamURL, order[0]);
            }
            catch (Throwable t) {
                try {
                    tracks = loadPlaylistPLS(inputStreamURL, order[1]);
                }
                catch (Throwable t2) {
                    Logger.error("problems in M3U playlist: " + inputStreamURL, t2);
                    tracks = null;
                }
            }
        }
        else if (remoteFileURL.endsWith(".asx")) {
            String order[] = {"ISO8859_1", "UTF-8"};
            try {
                // A new ASXParser is made for each call, so no parser state is shared between
                // loads.
                tracks = new ASXParser().parsePlaylistASX(inputStreamURL, order[0]);
            }
            catch (Throwable t) {
                try {
                    // The fallback reads the ASX with the line parser, using UTF-8.
                    tracks = loadPlaylistASX(inputStreamURL, order[1]);
                }
                catch (Throwable t2) {
                    Logger.error("problems in ASX playlist line parser: " + inputStreamURL, t);
                    tracks = null;
                }
            }
        }
        else {
            // tracks stays null here, so an unrecognised extension looks the same as a failed load
            // to the caller.
            Logger.debug("not a playlist: " + inputStreamURL);
        }
        if (tracks == null) {
            Logger.debug("No tracks");
        }
        else { 
            Logger.debug("playlist tracks: " + tracks.size());
        }
        return tracks;
    }
    
    /**
     * Load playlist in the M3U form: one track path or URL per line.<p>
     * Empty lines and lines starting with '#' are skipped.
     * @param inputStreamURL Playlist stream url
     * @return Vector of PlaylistTrack objects
     */
    private static Vector loadPlaylistM3U(String inputStreamURL, String encoding) throws Throwable {
        InputStreamReader isreader = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(inputStreamURL);
            // For logging
            URLConnection urlConnection = url.openConnection();
            String urlEncoding = urlConnection.getContentEncoding();
            String contentType  = urlConnection.getContentType();
            Logger.debug("M3U Playlist: " + inputStreamURL);
            Logger.debug("ContentEncoding: " + urlEncoding);
            Logger.debug("ContentType: " + contentType);

            java.io.InputStream in = urlConnection.getInputStream();
	    isreader = new java.io.InputStreamReader(in, encoding);
	    reader = new java.io.BufferedReader(isreader);

            String line = null;
            Vector trackList = new Vector();
            // Each line is trimmed first, so indented lines and blank lines made only of spaces
            // are handled the same as unindented and empty ones.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // '#' lines also cover directives such as #EXTINF, so titles given there are not
                // kept.
                if (line.startsWith("#") || line.length() == 0)  {
                    // comment or title
                    continue;
                }
                // The line is stored exactly as written, whether it is a relative path, an
                // absolute path or a URL.
                PlaylistTrack playlistTrack = new PlaylistTrack(line);
            	Logger.debug("M3U track: " + line);
            	trackList.add(playlistTrack);
            }
            return trackList;
        }
        catch (Throwable t) {
            Logger.error("Cannot process m3u playlist with " + encoding + " encoding !", t);
            // Rethrown so that loadPlaylist can retry with the other charset.
            throw t;
        }
        finally {
            // Closing the BufferedReader closes the wrapped reader and stream as well; errors from
            // close are ignored.
            try { if (reader != null) reader.close(); } catch (Exception ioe) {}
        }
    }
    
    /**
     * Load playlist in the form :<br>
     * <pre>
     * [Playlist]
     * NumberOfEntries=3
     * File1=./winterstreaming.mp3
     * Title1=Title 1
     * File2=http://stream.example:8000/174.1
     * Title2=Title 2
     * File3=http://192.168.0.23:8000
     * Title3=Title 3
     * </pre>
     * <p>
     * Note the titles are optional.<br>
     * The parser also supports titles given before their files.
     * @param inputStreamURL Playlist stream url
     * @return Vector of PlaylistTrack objects
     */
    private static Vector loadPlaylistPLS(String inputStreamURL, String encoding) throws Throwable {
        InputStreamReader isreader = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(inputStreamURL);
            // For logging
            URLConnection urlConnection = url.openConnection();
            String urlEncoding = urlConnection.getContentEncoding();
            String urlType = urlConnection.getContentType();
            Logger.debug("PLS Playlist: " + inputStreamURL);
            Logger.debug("ContentEncoding: " + urlEncoding);
            Logger.debug("ContentType: " + urlType);

            java.io.InputStream in = urlConnection.getInputStream();
	    isreader = new java.io.InputStreamReader(in, encoding);
	    reader = new java.io.BufferedReader(isreader);


            String line = null;
            Vector trackList = new Vector();
            // The declared entry count is only logged; tracks come from the File lines actually
            // present.
            int defTracks = 0;
            int counter = 0;
            String NUMBER_ENTRIES = "NumberOfEntries=";
            String lastFilePath = null;
            String lastTitle = null;
            // Whichever of File or Title appears first in the file decides, once and for all, how
            // titles are matched to tracks.
            boolean titleFirst = false;
            boolean firstFound = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[Playlist]")) {
                    // header
                    continue;
                }
                if (line.length() == 0) {
                    // empty line
                    continue;
                }
                if (line.startsWith(NUMBER_ENTRIES)) {
                    int beginIdx = line.indexOf('=');
                    // A non-numeric count makes parseInt throw, which fails this attempt and sends
                    // loadPlaylist to its retry.
                    defTracks = Integer.parseInt(line.substring(beginIdx+1));

                    Logger.debug("Defined tracks: " + defTracks);
                    continue;
                }
                // The number after "File" is ignored: tracks are kept in the order their lines
                // appear, and the value is everything after the first '='.
                if (line.startsWith("File")) {
                    int beginIdx = line.indexOf('=');
                    String filePath = line.substring(beginIdx+1);

                    Logger.debug("PLS track: " + filePath);
                    lastFilePath = filePath;
                    if (!firstFound) {
                        firstFound = true;
                        titleFirst = false;
                    }
                    PlaylistTrack playlistTrack = new PlaylistTrack(filePath);
            	    trackList.add(playlistTrack);
            	    // title can be found before file
                    if (titleFirst) {
                        playlistTrack.streamTitle = lastTitle;
                    }
                    counter++;
                    continue;
                }
                if (line.startsWith("Title")) {
                    int beginIdx = line.indexOf('=');
                    String title = line.substring(beginIdx+1);

                    Logger.debug("PLS Title: " + title);
                    lastTitle = title;
                    if (!firstFound) {
                        firstFound = true;
                        titleFirst = true;
                    }
                    // just to set title
                    if (!titleFirst) {
                        PlaylistTrack playlistTrack = (PlaylistTrack) trackList.elementAt(counter-1);
                        playlistTrack.streamTitle = title;
                    }
                }
            }
            return trackList;
        }
        catch (Throwable t) {
            Logger.error("Cannot process pls playlist with " + encoding + " encoding !", t);
            throw t;
        }
        finally {
            try { if (reader != null) reader.close(); } catch (Exception ioe) {}
        }
    }
    
    /**
     * Load playlist in the form :<br>
     * <pre>
     * <ASX VERSION="3.0">
     * <ENTRY>
     *         <AUTHOR>Author</AUTHOR>
     *         <COPYRIGHT>(c) Author</COPYRIGHT>
     *         <TITLE>Title</TITLE>
     *         <PARAM NAME="moreinfo"  VALUE="http://www.shoutcast.com/directory/index.phtml?id=63438"/>
     *         <PARAM NAME="color"     VALUE="red"/>
     *         <PARAM NAME="align"     VALUE="RIGHT"/>
     *         <PARAM NAME="time"      VALUE="32"/>
     *         <PARAM NAME="remaining" VALUE="14"/>
     *         <REF HREF="mms://stream.example"/>
     * </ENTRY>
     * </ASX>
     * </pre>
     * The parser supports multiply &lt;ENTRY&gt; !!!!
     * The parser ignores the rest of the tags
     * @param inputStreamURL Playlist stream url
     * @return Vector of PlaylistTrack objects
     */
    private static Vector loadPlaylistASX(String inputStreamURL, String encoding) throws Throwable {
        InputStreamReader isreader = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(inputStreamURL);
            // For logging
            URLConnection urlConnection = url.openConnection();
            String urlEncoding = urlConnection.getContentEncoding();
            String contentType  = urlConnection.getContentType();
            Logger.debug("ASX Playlist: " + inputStreamURL);
            Logger.debug("ContentEncoding: " + urlEncoding);
            Logger.debug("ContentType: " + contentType);

            java.io.InputStream in = urlConnection.getInputStream();
	    isreader = new java.io.InputStreamReader(in, encoding);
	    reader = new java.io.BufferedReader(isreader);

            String line = null;
            Vector trackList = new Vector();
            int counter = 0;
            // Markers are matched against the lower-cased line while values are cut from the
            // original, so tags match in any case but values keep their case. Each element must
            // begin its own line.
            String TRACK_URL = "<ref href";
            String TRACK_TITLE = "<title>";
            String TRACK_AUTHOR = "<author>";
            String TRACK_WEBSITE = "<param name=\"htmlview\"";
            String trackWebsite = null;
            String trackTitle = null;
            String trackURL = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    // empty line
                    continue;
                }
                String lowerCaseLine = line.toLowerCase();
                int beginIdx;
                int endIdx;
                if (lowerCaseLine.startsWith(TRACK_WEBSITE)) {
                    // The value is the text between value=" and the next quote: <PARAM
                    // NAME="htmlview" VALUE="Site"/> gives Site.
                    beginIdx = lowerCaseLine.indexOf("value=\"");
                    beginIdx += "value=\"".length();
                    endIdx = lowerCaseLine.indexOf('"', beginIdx);
                    trackWebsite = line.substring(beginIdx, endIdx);

                    Logger.debug("ASX website: " + trackWebsite);
                    continue;
                }
                if (lowerCaseLine.startsWith(TRACK_URL)) {
                    beginIdx = lowerCaseLine.indexOf('"') + 1;
                    endIdx = lowerCaseLine.indexOf('"', beginIdx);
                    trackURL = line.substring(beginIdx, endIdx);

                    Logger.debug("ASX track: " + trackURL);
                    continue;
                }
                if (lowerCaseLine.startsWith(TRACK_TITLE)) {
                    // Title and author text runs from the first '>' to the next '<', so it must
                    // fit on one line.
                    beginIdx = lowerCaseLine.indexOf('>') + 1;
                    endIdx = lowerCaseLine.indexOf('<', beginIdx);
                    trackTitle = line.substring(beginIdx, endIdx);

                    Logger.debug("ASX Title: " + trackTitle);
                    continue;
                }
                if (lowerCaseLine.startsWith(TRACK_AUTHOR)) {
                    beginIdx = lowerCaseLine.indexOf('>') + 1;
                    endIdx = lowerCaseLine.indexOf('<', beginIdx);
                    String author = line.substring(beginIdx, endIdx);

                    Logger.debug("ASX author: " + author);
                    // The author is used as the website only when no htmlview param came before
                    // it.
                    if (trackWebsite == null) trackWebsite = author;
                    continue;
                }
                if (lowerCaseLine.startsWith("</entry>")) {
                    // An entry with no ref line leaves trackURL null, so the constructor throws;
                    // the catch below logs it and rethrows, so this attempt fails.
                    PlaylistTrack playlistTrack = new PlaylistTrack(trackURL);
                    trackList.add(playlistTrack);
                    playlistTrack.streamTitle = trackTitle;
                    playlistTrack.webSite = trackWebsite;
                    counter++;
                    // clean
                    trackURL = null;
                    // The fields are cleared so that values from this entry do not carry into the
                    // next one.
                    trackTitle = null;
                    trackWebsite = null;
                }
            }
            return trackList;
        }
        catch (Throwable t) {
            Logger.error("Cannot process asx playlist with " + encoding + " encoding !", t);
            throw t;
        }
        finally {
            try { if (reader != null) reader.close(); } catch (Exception ioe) {}
        }
    }
}
