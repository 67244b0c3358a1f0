package com.zennotec.cp.impl.app.mplayer2;

import com.zennotec.cp.impl.app.mplayer2.player.PlayerWrapper;
import com.zalnoren.mbs.services.media.util.Util;

/**
 * 
 * Miscellaneous utilities.
 */
public class MediaUtils {
	
	/**
	 * Check whether the file has an audio or video extension.
	 * @param filename
	 * @return
	 */
	public static boolean isMediaFile(String filename) {
		// Lower-casing first means matching ignores case, so the extension lists must hold
		// lower-case entries or they never match.
		filename = filename.toLowerCase();
		
		return containsExtension(MPlayerService.AUDIO_EXTENSIONS, filename) || containsExtension(MPlayerService.VIDEO_EXTENSIONS, filename);
	}

	
	/**
	 * Check whether the file has a playlist extension.
	 * @param filename
	 * @return
	 */
	public static boolean isPlaylist(String filename) {
		filename = filename.toLowerCase();
		
		return containsExtension(MPlayerService.PLAYLIST_EXTENSIONS, filename);
	}


	/**
	 * Return a valid {@link URI}
	 * 
	 * @param filename the absolute path of the file
	 * @return a {@link URI} represented as a string
	 */
	public static String getFileURI(String filename) {
		// The string is passed through unchanged; the file is not checked for existence here.
		return Util.getFileAsUri(filename);
	}
	
	/**
	 * Looping is allowed <b>only</b> if the current play mode is 8.
	 * @param mode
	 * @return 
	 */
	public static boolean isLoopAllowed(int mode) {
		return (mode == 8);
	}
	
	/**
	 * Map the play mode to the browser mode: play mode 2 gives browser mode 4, all others browser mode 1.
	 * @param mode
	 * @return
	 */
	public static int getBrowserMode(int mode) {
		// Every mode other than 2, including unknown values, maps to browser mode 1.
		switch(mode) {
		case(2):
			return 4;
		default:
			return 1;
		}
	}
	
	/**
	 * Check whether the timeline should be updated for the current item. Timeline should be updated for all items, except for streams.
	 * @param item
	 * @return
	 */
	public static boolean areTimelineUpdatesEnabled(PlayerWrapper.Track item) {
		// A null item counts as having no timeline, so callers need no separate null check.
		if((item == null) || (item.isStream)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Check whether the (already lower case) filename ends with one of the extensions.
	 * @param filename
	 * @param list
	 * @return
	 */
	private static boolean containsExtension(String list[], String filename) {
		// Matching is a plain suffix test, so an entry without a leading dot matches any name
		// ending in those letters; an empty list always gives false.
		for(int x = 0; x < list.length; x++) {
			if(filename.endsWith(list[x])) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Check whether the filename, in lower case, ends with one of the extensions.
	 * @param filename
	 * @param list
	 * @return
	 */
	public static boolean checkForExtension(String filename, String list[]) {
		// A null filename throws here; callers in the file filters check for null before calling.
		filename = filename.toLowerCase();		
		
		for(int x = 0; x < list.length; x++) {
			if(filename.endsWith(list[x])) {
				return true;
			}
		}
		
		return false;
	}
}
