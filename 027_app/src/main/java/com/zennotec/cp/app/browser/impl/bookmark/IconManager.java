package com.zennotec.cp.app.browser.impl.bookmark;

import com.zennotec.cp.app.browser.impl.Logger;
import com.zennotec.cp.app.browser.impl.activator.Activator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Caches bookmark icons in the bundle data root as files named "<index>.<extension>".
 */
public class IconManager {
    /**
     * Bookmark icon header.
     */
    private static final byte[] ICO_HEADER = new byte[] {0, 0, 1, 0};
    
    /**
     * Start markers.
     */
    private static final char[][] startMarkers =
    	new char[][] {"<LINK".toCharArray(), "</HEAD>".toCharArray()};
    
    // End marking char for each start marker
    private static final char[] endMarks = new char[] {'>', ' '};
    
    // Note: These all MUST be lower case if case insensitive is not possible
    private static final String ICON_RELATION = "rel=\"shortcut icon\"";
    private static final String ICON_REF = "href=";
    
	/**
     * Gets location of icon (downloaded using only the bookmark URL).
     * @param url, the URL from which the icon is obtained
     * @param bookmarkIndex, the index of the bookmark for which the location is obtained
     * @return the icon file if such found in the external storage root; <code>null</code> otherwise
     */
    public static String getIconLocation(String url, int bookmarkIndex, boolean downloadIfNotFound) {
    	final String location = getIconFromCache(bookmarkIndex);
    	if (location != null) return location;
    	
    	return downloadIfNotFound ? downloadIcon(url, bookmarkIndex) : null;
    }
    
    public static void removeOldIcon(int bookmarkIndex) {
    	final String location = getIconFromCache(bookmarkIndex);
    	if (location != null) {
    		new File(location).delete();
    	}
    }
    
    /**
     * Matches by the prefix "<index>.", so index 1 finds "1.ico" but not "12.ico". The first
     * matching name that list() returns wins.
     */
    private static String getIconFromCache(int bookmarkIndex) {
    	String ret = null;
    	
    	final File root = Activator.getRootFolder();
        final String startName = bookmarkIndex + ".";
        String iconLocation = null;
            final String[] files = root.list();
            for (int i = 0; i < files.length; i++) {
                if (files[i].startsWith(startName)) {
                    
                    // Found icon - return its location
	                    if (Logger.isDebugOn()) Logger.debug("get icon from cache");
                    iconLocation = root.getAbsolutePath() + "/" + files[i];
                    ret = iconLocation;
                    break;
                }
            }
        return ret;
    }
    
    private static String downloadIcon(String url, int bookmarkIndex) {
    	final File root = Activator.getRootFolder();
        final String startName = bookmarkIndex + ".";
        String iconLocation = null;
        
        InputStream is = null;
        boolean hasIco = false;
        
        try {
        	URL hostURL = new URL(url.startsWith("http://") || url.startsWith("https://") ? url : "http://" + url);
        	URL iconURL = new URL(hostURL.getProtocol(), hostURL.getHost(),
				hostURL.getPort(), "/favicon.ico");
        	// try the favicon in the site root
        	try {
	        	is = iconURL.openStream();
	        	int i = 0;
	        	// Stops at the first byte that differs from ICO_HEADER. On a full match the stream
	        	// stays open just past the header, which is why the header is written back before
	        	// the rest is copied.
	        	while (i < ICO_HEADER.length && is.read() == ICO_HEADER[i]) {
	        		i++;
	        	}
	        	hasIco = (i == ICO_HEADER.length);
        	} catch (IOException e) {
        		iconURL = null;
        		if (is != null) {
        			is.close();
        		}
        	}
        	
        	// get web page icon href
        	if (!hasIco) {
        		int c;
            	is = hostURL.openStream();
            	
            	// -1 means scanning for a start marker. 0 means inside a <LINK tag, collecting
            	// characters until '>'.
            	int matchState = -1;
            	int[] startState = new int[startMarkers.length];
            	c = is.read();
            	final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            	char endMark = ' ';
            	readLoop:
            	while (c > 0) {
            		// just look for start markers
            		if (matchState < 0) {
            			// Spaces are skipped without resetting marker progress, so "< LINK" also
            			// matches.
            			if (c == ' ') {
            				c = is.read();
            				continue;
            			}

            			// Subtracting 32 upper-cases ASCII letters to compare with the markers.
            			// For example, 'l' (108) becomes 'L' (76).
            			c = (c > 96 ? c - 32 : c);
            			for (int j = 0; j < startMarkers.length; j++) {
            				final char[] marker = startMarkers[j];
            				
            				// Each marker keeps its own match position. A mismatch resets that
            				// position to 0 without rechecking the current character.
            				if (marker[startState[j]] == c) {
            					if (startState[j] == marker.length - 1) {
            						matchState = j;
            						endMark = endMarks[j];
	            					// Go to end marker searching and output content
	            					if (matchState == startMarkers.length - 1) {
	            						// Stop at "</head>"
	            						break readLoop;
	            					}
	            					buf.reset();
	            					break;
	            				} else {
	            					startState[j]++;
	            				}
            				} else {
            					startState[j] = 0;
            				}
            			}
            		// write all chars aside of the end marker
            		} else if (c == endMark) {
            			// At '>' the collected attributes are lower-cased. The tag is used only if
            			// both the shortcut-icon rel and an href are present.
            			final String icon =
							buf.toString().toLowerCase();
						int startIndex, endIndex, iconIndex, qIndex;
						iconIndex = icon.indexOf(ICON_RELATION);
						qIndex = icon.indexOf(ICON_REF);
						
						if (iconIndex >= 0 && qIndex >= 0) {
							qIndex += ICON_REF.length();
							int length = icon.length();
							// strip quotes and/or whitespace surrounding the icon url
							char quoteChar = icon.charAt(qIndex);
							while (quoteChar == '"' || quoteChar == ' ') {
								qIndex++;
								quoteChar = icon.charAt(qIndex);
							}
							startIndex = qIndex;
							endIndex = length;
							quoteChar = icon.charAt(qIndex);
							while (qIndex < length && (quoteChar = icon.charAt(qIndex)) != '"') {
								if (quoteChar == ' ' && endIndex > qIndex) {
									endIndex = qIndex;
								}
								qIndex++;
							}
							// strip quotes
							final String icoName = icon.substring(startIndex,
								(qIndex < length ? qIndex : endIndex));
							// A relative href is resolved against the page's directory. For
							// example, "/a/" or "/a/x.html" becomes "/a", which then gives
							// "/a/icon.png".
							if (!icoName.startsWith("http")) {
								// Take the file path into account for the url
								String path = hostURL.getPath();
								if (path != null) {
									final int lastIndex = path.lastIndexOf('/');
									if (lastIndex >= 0 && lastIndex + 1 == path.length() ||
											lastIndex > 0 && path.substring(lastIndex).indexOf('.') > 0) {
										path = path.substring(0, lastIndex);
									}
								}
								path += (icoName.startsWith("/") ? icoName : "/" + icoName);
								iconURL = 
									new URL(hostURL.getProtocol(), hostURL.getHost(), hostURL.getPort(), path);
							} else {
								iconURL = new URL(icoName);
							}
						}
	        			
            			// Reset
            			matchState = -1;
            			// All marker positions restart after each tag, whether or not it held an
            			// icon.
            			for (int j = 0; j < startState.length; j++) {
            				startState[j] = 0;
            			}
            		} else {
            			buf.write(c);
            		}
            		c = is.read();
            	}
            	is.close();
        	}
        
        // The extension comes from after the last '.'. For example, index 4 with "/favicon.ico"
        // gives "4.ico".
        if (iconURL != null) {
	        // The cached file is named after the bookmark index and the icon's file extension
	        final int index = iconURL.getFile().lastIndexOf('.') + 1;
			iconLocation = startName + iconURL.getFile().substring(index);

	        iconLocation = root.getAbsolutePath() + "/" + iconLocation;
			
			FileOutputStream iconOutput = null;
			try {
				iconOutput = new FileOutputStream(iconLocation);
				// When the root favicon matched, the stream already opened for it is copied.
				if (!hasIco) {
					is = iconURL.openStream();
				} else {
					iconOutput.write(ICO_HEADER);
				}
				
				byte[] buf = new byte[1024];
				int read = is.read(buf);
				while (read > 0) {
					iconOutput.write(buf, 0, read);
					read = is.read(buf);
				}
				iconOutput.flush();
				iconOutput.close();
				
				if (Logger.isDebugOn()) {
					Logger.debug("ICON: " + iconLocation);
				}
			} catch (IOException e) {
				// the icon location is returned even if writing fails
			} finally {
				if (is != null) {
					is.close();
				}
			}
        }
        } catch (Exception e) {
        	if (Logger.isDebugOn()) {
        		Logger.debug(e.getClass().getName() + " " + e.getMessage());
        	}
        }
        
        // Null when any exception occurred before the location was built.
        return iconLocation;
    }
}
