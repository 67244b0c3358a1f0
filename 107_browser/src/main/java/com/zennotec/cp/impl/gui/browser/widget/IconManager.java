/*
 * Finds or builds a 16-pixel favicon PNG for a bookmark, stored in a folder as
 * bookmark<id>-favicon.png. It looks in the cache by file-name prefix first. On a miss it can
 * download, first trying /favicon.ico on the bookmark's host and checking its leading bytes
 * against ICO_HEADER. If those bytes do not match, it scans the page HTML for a link tag with
 * rel="shortcut icon" before </head>. The fetched bytes go to a temporary tmp.ico in the same
 * folder, are decoded with Qt, scaled and saved as PNG, and the temporary file is deleted.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.basic.KUtils;
import com.trolltech.qt.gui.QIcon;
import com.trolltech.qt.gui.QPixmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;

/**
 * Responsible for downloading and caching the bookmarks icons.
 *
 */
public class IconManager {
	
	/** Headers of ICO files */
	private static final byte[] ICO_HEADER = { 0x00,0x00,0x01,0x00 };  	
	
	/** Markers required to find and process the '<Link ICON>' tags */
	private static final char[][] startMarkers = { "<LINK".toCharArray(), "</HEAD>".toCharArray() };
	/**
	 * Pairs with startMarkers by index: the attributes of a LINK tag are collected up to '>'.
	 */
	private static final char[] endMarks = { '>', ' ' };
	private static final String ICON_RELATION = "rel=\"shortcut icon\"";
	private static final String ICON_REF = "href=";
	
	/**
	 * Returns the absolute path of the cached icon, or downloads one when allowed; null when
	 * neither gives a location.
	 */
	public static String getIconLocation(
			String folder,
			String urlLink,
			int id, 
			boolean downloadIfNotFound) {
		
		String location = getIconFromCache(folder, id);
		if(location != null) {
			return location;
		} else {
			return downloadIfNotFound? downloadIcon(folder, urlLink, id): null;
		}
	}
	
	/**
	 * Deletes only the first cached file matching the id, if there is one.
	 */
	public static void removeOldIcon(String folder, int id) {
		String location = getIconFromCache(folder, id);
		if(location != null) {
			File iconFile = new File(location);
			iconFile.delete();
		}
	}

	private static String getIconFromCache(
			String parent, 
			int id) {
		
		String iconLocation = null;
		File root = new File(parent);
		
		// The trailing dot keeps id 1 from matching the files of id 12.
		String iconPrefix = "bookmark"+id+"-favicon.";
		// list() gives null when the folder is missing or not a directory, and the result is then
		// null; otherwise the first match in listing order wins.
		String[] cachedLocation = root.list();
		
		if(cachedLocation != null) {
			for(int i=0; i<cachedLocation.length; i++) {
				if(cachedLocation[i].startsWith(iconPrefix )) {
					iconLocation = root.getAbsolutePath() + "/" + cachedLocation[i];
					break;
				}
			}
		}
		
		return iconLocation;
	}
	
	/**
	 * On Linux a handler class is loaded by reflection. Any failure, or any other OS, gives null,
	 * which makes URL use the protocol's default handler.
	 */
	private static URLStreamHandler getStreamHandler() {
		if(KUtils.isLinux()) {
			try {
				Class c = Class.forName("com.zennotec.cp.impl.sys.http.ProxyHandler");
				return (URLStreamHandler) c.newInstance();
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	private static String downloadIcon(
			String folder, 
			String urlLink,
			int id) {
		String iconLocation = null;
		File root = new File(folder);
		
		String fileName = "bookmark"+id+"-favicon.png";
		
		boolean classicFound = false;
		
		try {
			
			// Links without an http or https scheme are treated as http.
			URL url = new URL(null,
					(urlLink.startsWith("http://") || urlLink.startsWith("https://")?
					urlLink:
					"http://"+urlLink), 
					getStreamHandler());
			// Uses the page's protocol, host and port with the fixed path /favicon.ico.
			URL icon = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/favicon.ico", getStreamHandler());
			
			InputStream in = null; 
			try {
				in = icon.openStream();
				int i = 0;
				// Reads and compares the first four bytes. These bytes are consumed from the
				// stream, which stays open for the copy below when all of them match.
				while(i<ICO_HEADER.length && in.read()==ICO_HEADER[i]) {
					i++;
				}
				classicFound = i == ICO_HEADER.length;
				if(!classicFound) {
					// reset the url to null so that we try the data from the html
					icon = null;
				}
			} catch (IOException e) {
				icon = null;
				if(in != null) {
					in.close();
				}
			}
			
			if(!classicFound) {
				// Fallback: fetch the page itself, sending a fixed browser User-Agent.
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/535.11 (KHTML, like Gecko) Chrome/17.0.963.79 Safari/535.11");
				conn.setDoInput(true);
				conn.setDoOutput(false);
				in = conn.getInputStream();
		
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
				int matchedIndex = -1;
				int[] match = new int[startMarkers.length];
				char endMark = ' '; 
				
				scan:
				for (int ch = in.read(); ch > 0; ch = in.read()) {
					if (matchedIndex < 0) {
						// no tag matched yet
						if(ch != ' ') {
							if(ch > 'a' - 1) {
								ch -= ('a' - 'A');
							}
							for(int i=0; i<startMarkers.length; i++) {
								char[] marker = startMarkers[i];
								if(marker[match[i]] == ch) {
									// The count is checked before it is incremented, so a matching
									// character at the marker's last index means the whole marker
									// matched.
									if(match[i] == marker.length - 1) {
										matchedIndex = i;
										endMark = endMarks[i]; 
										if(matchedIndex == startMarkers.length - 1) {
											// nothing more interesting 
											break scan;
										} else {
											buffer.reset();
											break;
										}
										
									}
									match[i] ++;
								} else {
									match[i] = 0;
								}
			
							}
						}
					} else {
						// Inside a tag, every byte up to the end mark is buffered. The buffer is
						// lowercased, so the extracted URL is lowercase too.
						if(ch == endMark) {
							String value = buffer.toString().toLowerCase();
							int mark1 = value.indexOf(ICON_RELATION);
							int mark2 = value.indexOf(ICON_REF);
							if(mark1 >= 0 && mark2 >= 0) {
								// Found the Y part of '<LINK attr1=X attr2=Y>'
								int i = mark2 + ICON_REF.length();
								char chr = value.charAt(i);
								// remove junk and go to the start of the URL inside the link
								while(chr == '"' || chr == ' ') {
									chr = value.charAt(++i);
								}
								// Example: for the buffer ' rel="shortcut icon"
								// href="/img/f.png"', the opening quote is skipped and the value
								// ends at the closing quote, giving /img/f.png. An unquoted value
								// ends at the first space or at the end of the buffer.
								mark1 = i;
								mark2 = value.length();
								chr = value.charAt(i);
								while(i < value.length() && (chr = value.charAt(i)) != '"') {
									if(chr == ' ' && mark2 > i) {
										mark2 = i;
									}
									i++; // find the end of the Y part
								}
								// Found positions for the start and end of the URL (Y)
								String iconURL = value.substring(mark1, i < value.length()? i: mark2);
			
								if(!iconURL.startsWith("http")) {
									// the URL is context based; append it to the context URL
									String path = url.getPath();
									if(path != null) {
										int l = path.lastIndexOf('/');
										// The page path /docs/index.html gives l=5 with a dot
										// after it, so path becomes /docs and the icon path
										// /docs/img/f.png. The path /docs/ loses only its trailing
										// slash, and an empty path stays empty.
										if(l >= 0 && l+1 == path.length() || l > 0 && path.substring(l).indexOf('.') > 0) {
											// drop the trailing slash or the file-name
											path = path.substring(0, l);
										}
									}
									path += (iconURL.startsWith("/")? iconURL: "/" + iconURL);
									icon = new URL(url.getProtocol(), url.getHost(), url.getPort(), path, getStreamHandler());
								} else {
									// the URL is absolute
									icon = new URL(null, iconURL, getStreamHandler());
								}
							}
							// Once a tag is handled, all counters are reset so the next LINK can
							// be found; a later matching tag overwrites icon.
							matchedIndex = -1;
							for(int i=0; i<match.length; i++) {
								match[i] = 0;
							}
						} else {
							buffer.write(ch);
						}
					}
				}
				in.close();
			}
			
			if(icon != null) {
				iconLocation = root.getAbsolutePath() + "/" + fileName;
				
				File tmp = new File(root, "tmp.ico");
				FileOutputStream fos = new FileOutputStream(tmp);
				
				try {
					if(classicFound) {
						// The header was already consumed from the favicon stream, so it is
						// written back before the rest of that same stream is copied.
						fos.write(ICO_HEADER);
					} else {
						in = icon.openStream();
					}
					
					byte[] buff = new byte[1024];
					
					for(int i=in.read(buff); i>0; i=in.read(buff)) {
						fos.write(buff,0, i);
					}
					fos.flush();
					fos.close();
				} catch (IOException e) {
					// OK, ignore
				} finally {
					if(in != null) {
						in.close();
					}
				}
				
				QPixmap pixmap = null;
				// Qt decoding is tried first as an icon at 16 pixels, then as a plain pixmap; a
				// width other than 16 is scaled to 16x16 before saving as PNG.
				QIcon qIcon = new QIcon(tmp.getAbsolutePath());
				if(!qIcon.isNull()) {
					pixmap = qIcon.pixmap(16);
				}
				if(pixmap == null) {
					pixmap = new QPixmap();
					pixmap.load(tmp.getAbsolutePath());
				}
				if(!pixmap.isNull()) {
					if(pixmap.width() != 16) {
						pixmap = pixmap.scaled(16, 16);
					}
					pixmap.save(new File(root, fileName).getAbsolutePath());
				}
				// The temporary file is removed whether or not the save succeeded.
				tmp.delete();
			}
		} catch (Exception e) {
			// Print it, so that we can have a look at the problems
			e.printStackTrace();
		} 

			
		// Holds the PNG path once an icon URL was found, even if a later step failed, and null
		// otherwise.
		return iconLocation;
	}
	
}
