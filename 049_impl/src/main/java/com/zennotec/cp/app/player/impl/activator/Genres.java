package com.zennotec.cp.app.player.impl.activator;

import com.mpatric.mp3agic.ID3v1Genres;

/**
 * The names of the ID3 genre numbers.
 */
class Genres {

	static String getGenre(int genre) {
		// Out-of-range numbers, -1 included, give null instead of an exception.
		if (genre < 0 || genre >= ID3v1Genres.GENRES.length) {
			return null;
		}
		return ID3v1Genres.GENRES[genre];
	}
}
