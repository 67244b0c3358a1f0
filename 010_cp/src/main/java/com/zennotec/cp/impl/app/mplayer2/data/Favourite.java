/*
 * Immutable pair of a favourite's filename and share, both fixed at construction.
 */
package com.zennotec.cp.impl.app.mplayer2.data;

/**
 * 
 * Defines a Favourite item
 *
 */public class Favourite {

	 public final String filename;
	 public final String share;

	public Favourite(String filename, String share) {
		this.filename = filename;
		this.share = share;
	}
}
