/*
 * Accepts playlist files for opening or saving: directories are rejected, any web stream passes,
 * and other files pass when their lowercased path ends with a playlist extension.
 */
package com.zennotec.cp.impl.app.mplayer2.data;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.CustomFileFilter;
import com.zennotec.cp.app.mplayer2.data.WebStream;
import com.zennotec.cp.impl.app.mplayer2.Logger;
import com.zennotec.cp.impl.app.mplayer2.MPlayerService;
import com.zennotec.cp.impl.app.mplayer2.MediaUtils;

/**
 * Filters for playlists when opening or saving.
 */
public class SettingsFileFilter implements CustomFileFilter {

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFileFilter#accept(com.zennotec.cp.app.filebrowser2.data.CustomFile)
	 */
	public boolean accept(CustomFile file) {
		if(file.isDirectory()){
            return false;
        }
		
		// Unlike the media filter, a stream is accepted here even when its URL is null.
		if(file instanceof WebStream) {
			return true;
		}
		
        String fName = file.getAbsolutePath();

        // A null path is logged, not thrown, and the file is rejected.
        if (fName==null) {
        	Logger.error("filename for file of type: " + file.getClass().getName() + " is null", new IllegalStateException());
        	return false;
        }
        
        if(MediaUtils.checkForExtension(fName, MPlayerService.PLAYLIST_EXTENSIONS)) {
            return true;
        }
        
        return false;
	}
}
