/*
 * Downloads an ASX playlist from a URL and turns each entry element into a PlaylistTrack.
 * parsePlaylistASX resets the parser state, opens the connection, decodes the body with the
 * caller's charset and hands the reader to XMLReader.parseXML with this object as the TagListener.
 * useTag then receives the parsed tags: moreinfo tags and the sub-tags of each entry fill the
 * pending URL, title and website fields. At the end of each entry those fields become a track
 * appended to the shared vector and are reset.
 */
package com.zennotec.cp.app.radiotv;

import com.zalnoren.util.xml.TagClass;
import com.zalnoren.util.xml.TagListener;
import com.zalnoren.util.xml.XMLReader;
import com.zalnoren.util.xml.XMLUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * <p>
 * Parses .asx playlist of radio and tv streams
 * </p>
 * 
 */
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

	/**
	 * Replaced with a new Vector by each parse, so a vector returned by an earlier call is not
	 * changed by later parses.
	 */
	Vector tracks;
	private int counter;
	private String trackURL;
	private String trackTitle;
	private String trackWebsite;

	/**
	 * Parses asx playlist
	 */
	public synchronized Vector parsePlaylistASX(String urlName, String encod)
			throws Throwable {
		// Must run first so fields left over from a previous playlist do not leak into the first
		// entry of this one.
		clear();
		URL url = new URL(urlName);
		URLConnection conn = url.openConnection();
		String enc = conn.getContentEncoding();
		String cType = conn.getContentType();

		Logger.debug("ASX Playlist: " + urlName);
		Logger.debug("ContentEncoding: " + enc);
		Logger.debug("ContentType: " + cType);

		InputStream is = conn.getInputStream();
		// The charset comes from the caller; the server's reported encoding and content type are
		// only logged.
		InputStreamReader isreader = new InputStreamReader(is, encod);

		BufferedReader reader = new BufferedReader(isreader);

		XMLReader.parseXML(reader, this, -1, false);
		return (tracks);
	}

	/**
	 * @see TagListener
	 */
	public void useTag(TagClass name) throws IllegalArgumentException {

		Logger.debug("XML parsed tag " + name.getName() + ", attributes:"
				+ name.getAttributes() + ", tag content:" + name.getContent());

		// Sets the website only while none is pending, and that value is used by the next entry
		// built, unless a param htmlview replaces it.
		if (MOREINFO_TAG.equalsIgnoreCase(name.getName())) {
			String attribs = name.getAttributes().toLowerCase();
			String moreinfo = XMLUtil.getAttributeValue(attribs, HREF_ATTR, 0);
			Logger.debug("ASX moreinfo: " + moreinfo);
			if (trackWebsite == null)
				trackWebsite = moreinfo;
		}

		if (ENTRY_TAG.equalsIgnoreCase(name.getName())) {

			TagClass tag;
			int size = name.size();
// get values of sub-tags
			for (int i = 0; i < size; i++) {
				tag = name.getTagAt(i);

				Logger.debug("[" + i + "] subtag: " + tag.getName()
						+ ", attributes:" + tag.getAttributes());

				String data = XMLUtil.getDecoded(tag.getContent());
				String attribs = tag.getAttributes();

// get website from param tag
				if (PARAM_TAG.equalsIgnoreCase(tag.getName())) {
					attribs = attribs.toLowerCase();
					String attribName = XMLUtil.getAttributeValue(attribs,
							"name", 0);
					// Only a param whose name is htmlview sets the website, and it overwrites any
					// value taken from moreinfo or author.
					if (attribName.equals(WEBSITE_ATTR)) {
						trackWebsite = XMLUtil.getAttributeValue(attribs,
								"value", 0);
						Logger.debug("ASX website: " + trackWebsite);
					}
                }

// get track URL from ref tag
				else if (REF_TAG.equalsIgnoreCase(tag.getName())) {
					String lowerAttribs = attribs.toLowerCase();
					// The href is located in the lowercased attribute string, and its value is then
					// taken from the original text so its case is kept.
					String lowerURL = XMLUtil.getAttributeValue(lowerAttribs, HREF_ATTR, 0);
					int start = (lowerURL == null || attribs.length() != lowerAttribs.length()) ? -1
							: lowerAttribs.indexOf(lowerURL, lowerAttribs.indexOf(HREF_ATTR));
					trackURL = start < 0 ? lowerURL : attribs.substring(start, start + lowerURL.length());
					Logger.debug("ASX track lowcase: " + trackURL);
                }

// get title
				else if (TITLE_TAG.equalsIgnoreCase(tag.getName())) {
					trackTitle = data;
					Logger.debug("ASX Title: " + trackTitle);
                }
// get author as website if none is set yet
				else if (AUTHOR_TAG.equalsIgnoreCase(tag.getName())) {
					String author = data;
					Logger.debug("ASX author: " + author);
					if (trackWebsite == null) {
						trackWebsite = author;
					}
				}
				else if (AUTHOR_TAG.equalsIgnoreCase(tag.getName())) {
					String author = data;
					Logger.debug("ASX author: " + author);
					if (trackWebsite == null) {
						trackWebsite = author;
					}
				}
			}

			// A track is added for every entry, even without a ref sub-tag, in which case its URL
			// is null.
			PlaylistTrack pt = new PlaylistTrack(trackURL);
			tracks.addElement(pt);
			pt.streamTitle = trackTitle;
			pt.webSite = trackWebsite;
			counter++;

			// Reset so the next entry starts empty and does not inherit this entry's title, URL or
			// website.
			trackURL = null;
			trackTitle = null;
			trackWebsite = null;
		}
	}

	/**
	 * clears resources
	 */
	private void clear() {
		tracks = new Vector();
		counter = 0;
		trackURL = null;
		trackTitle = null;
		trackWebsite = null;
	}

}
