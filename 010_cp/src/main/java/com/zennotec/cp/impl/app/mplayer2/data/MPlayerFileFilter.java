/*
 * Accepts only playable entries for a file browser: directories are rejected, web streams pass
 * when they carry a URL, and other files pass when their path ends with an audio or video
 * extension.
 */
package com.zennotec.cp.impl.app.mplayer2.data;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.CustomFileFilter;
import com.zennotec.cp.app.mplayer2.data.WebStream;
import com.zennotec.cp.impl.app.mplayer2.Logger;
import com.zennotec.cp.impl.app.mplayer2.MPlayerService;
import com.zennotec.cp.impl.app.mplayer2.MediaUtils;

/**
 * Filters the files by extension
 */
public class MPlayerFileFilter implements CustomFileFilter {

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFileFilter#accept(com.zennotec.cp.app.filebrowser2.data.CustomFile)
	 */
	public boolean accept(CustomFile file) {
		if(file.isDirectory()){
            return false;
        }

		// A stream's path is its URL, so extension checks are skipped and only a missing URL
		// rejects it.
		if(file instanceof WebStream) {
			WebStream stream = (WebStream)file;
			return stream.getAbsolutePath() != null;
		}
		
        
        String fName = file.getAbsolutePath();

        // A null path is logged with an unthrown exception for its stack trace, then rejected.
        if (fName==null) {
        	Logger.error("filename for file of type: " + file.getClass().getName() + " is null", new IllegalStateException());
        	return false;
        }
        
        if(MediaUtils.checkForExtension(fName, MPlayerService.AUDIO_EXTENSIONS)){
            return true;
        }

        if(MediaUtils.checkForExtension(fName, MPlayerService.VIDEO_EXTENSIONS)){
            return true;
        }
                
        return false;
	}
}
