/*
 * Reads album, artist, genre, title and length from an MP3 file into a Hashtable. It passes itself
 * to setInstance when constructed and passes null to setInstance in destroy.
 */
package com.zennotec.cp.app.player.impl.activator;

import com.zennotec.cp.app.player.impl.Logger;
import com.zennotec.cp.sys.utils.MP3ID;

import de.vdheide.mp3.MP3File;

import java.io.File;
import java.util.Hashtable;

public class MP3IDImpl extends MP3ID {

	MP3IDImpl() {
		super();
		setInstance(this);
	}

	void destroy() {
		setInstance(null);
	}

	protected Hashtable getMeta(String str) {
		File file = null;
		try {
			Hashtable meta = new Hashtable(6);
			file = new File(str);
			MP3File mp3 = null;
			try {
				mp3 = new MP3File(file.getAbsolutePath());
			} catch (Exception ex) {
				// a missing file ends in the outer handler below
			}

			// If the MP3File constructor failed, mp3 is still null here, so this call throws
			// NullPointerException and the outer catch returns an empty table.
			addTo(meta, "album", mp3.getAlbum().getTextContent());
			addTo(meta, "artist", mp3.getArtist().getTextContent());
			String genre = mp3.getGenre().getTextContent();
			try {
				// "(17)" becomes Genres.getGenre(17) and "(17)Rock" becomes "Rock". "((x" and
				// plain names are kept as read. A non-numeric "(x)" throws, and its raw text is
				// kept.
				if (genre.startsWith("(") && !genre.startsWith("((")) {
					if (genre.endsWith(")")) {
						int iGenre = Integer.parseInt(genre.substring(1, genre
								.length() - 1));
						genre = Genres.getGenre(iGenre);
					} else if (genre.indexOf(")") != -1) {
						genre = genre.substring(genre.indexOf(")") + 1);
					}
				}
			} catch (Exception e) {
				// ignore
			}
			addTo(meta, "genre", genre);
			addTo(meta, "title", mp3.getTitle().getTextContent());
			addTo(meta, "length", mp3.getLength() + "");
			return meta;
		} catch (Exception ex) {
			Logger.debug("Cannot read meta data for file '" + file + "'");
			return new Hashtable(1);
		}
	}

	
	private void addTo(Hashtable meta, String name, String value) {
		// Null or blank values are left out, so a missing tag has no key at all.
		if ((value == null) || "".equals(value.trim())) {
			return;
		}
		meta.put(name, value);
	}
}
