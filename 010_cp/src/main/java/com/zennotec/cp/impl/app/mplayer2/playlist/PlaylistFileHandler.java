/*
 * Shows local playlist files in the file browser as folders whose children are the playlist's
 * tracks. accept picks out non-directory files that MediaUtils treats as playlists.
 * createCustomFile loads the tracks through readPlayList, which relies on PlaylistParser and keeps
 * only existing, supported media files resolved against the playlist's folder, and then builds a
 * files holder with one standard child per kept track. When the playlist cannot be loaded, a
 * BadPlaylistFile is returned instead: it looks like an empty folder and posts a notification
 * whenever it is listed.
 */
package com.zennotec.cp.impl.app.mplayer2.playlist;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;
import com.zennotec.cp.app.filebrowser2.data.FilesHolder;
import com.zennotec.cp.app.filebrowser2.data.IconDescriptor;
import com.zennotec.cp.app.filebrowser2.data.LocalizedNameCallable;
import com.zennotec.cp.app.filebrowser2.data.SpecialFilesHandler;
import com.zennotec.cp.impl.app.mplayer2.Activator;
import com.zennotec.cp.impl.app.mplayer2.Logger;
import com.zennotec.cp.impl.app.mplayer2.MediaUtils;
import com.zennotec.cp.sys.utils.TreeNode;

import java.io.File;
import java.util.Vector;

/**
 * Playlists are showed as folders with the tracks as child nodes
 */
public class PlaylistFileHandler implements SpecialFilesHandler {

    // DATA
    
    private FileHelper helper;
    
    // CONSTRUCTOR

    public PlaylistFileHandler(FileHelper helper) {
	this.helper = helper;
    }

    // METHODS
    
    public boolean accept(File fileName) {
        if (fileName.isDirectory()) return false;
	return MediaUtils.isPlaylist(fileName.getName());
    }
    
    public CustomFile createCustomFile(final CustomFile parent, final File file) {
	// Without a mount path for the parent, no node is created for this file.
	String mountPath = helper.getMountPath(parent);
        if (mountPath == null) {
	    return null;
	}
	final Vector playList = readPlayList(file);
	if (playList == null) {
	    return new BadPlaylistFile(helper, parent, file, file.getName());
	}
	// The array is given to createFilesHolder while still empty and filled below, because each
	// child needs playListFile as its parent.
	CustomFile[] children = new CustomFile[playList.size()];
	
	CustomFile playListFile = helper.createFilesHolder(parent, file, new LocalizedNameCallable() {
	    public String getName() {
		return file.getName();
	    }
	}, children); 
	for (int i = 0; i < children.length; ++i) {
            // Each element is the path string kept by readPlayList, resolved against the folder
            // that holds the playlist file.
            children[i] = helper.createStandardFile(playListFile, new File(file.getParentFile(), (String)playList.elementAt(i)));
	}
	return playListFile;
    }
    
    // STATIC METHODS
    
    private static Vector readPlayList(File file) {
	// PlaylistParser picks the format from the extension of this file URL. It returns null when
	// the file cannot be parsed.
	Vector trackList = PlaylistParser.loadPlaylist("file:///" + file.getAbsolutePath());
	if (trackList == null) return null;
	
        // Validate read tracks
	for (int i = trackList.size() - 1; i >= 0; --i) {
            PlaylistTrack track = (PlaylistTrack) trackList.elementAt(i);
	    String trackName = track.streamURL;
            File f = new File(file.getParentFile(), trackName);
	    // Every PlaylistTrack is removed, and only its streamURL string goes back in. The Vector
	    // therefore ends up holding Strings, which createCustomFile casts, and titles and websites
	    // are dropped. Example: [a.mp3 (exists), b.txt (exists), c.mp3 (missing)] becomes
	    // ["a.mp3"].
	    trackList.remove(i);
	    if (f.exists()) {
                if (MediaUtils.isMediaFile(trackName)) {
		    trackList.insertElementAt(trackName, i);
		}
		else if (Logger.isDebugOn()) {
                    Logger.debug("file in playlist is not supported: " + f);
		}
	    }
	    else if (Logger.isDebugOn()) {
		Logger.debug("file in playlist does not exist: " + f);
	    }
	}
	return trackList;
    }
    
    // INNER CLASSES
    
    /**
     * Inner class to handle bad playlist files
     */
    private static class BadPlaylistFile implements CustomFile,
						    FilesHolder {
	protected CustomFile parent;
	protected File file;
	protected String displayName;
	private String absolutePath;
	private IconDescriptor descriptor;

	/**
	 * The FileHelper argument is not stored.
	 */
	public BadPlaylistFile(FileHelper fh, CustomFile parent, File file, String name) {
	    this.parent = parent;
	    this.file = file;
	    this.displayName = name;
	}
	public String getName() {
	    return displayName;
	}
	public CustomFile getParentFile() {
	    return parent;
	}
	public void setParentFile(CustomFile parent) {
	    this.parent = parent;
	}
	
	/**
	 * The notification is posted every time the folder is listed; a failure to post it is only
	 * logged, so the caller still gets an empty listing.
	 */
	public CustomFile[] listFiles() {
	    try {
                Activator.postInfoNotification("MPlayer2.Message.BAD_PLAYLIST", null);
	    }
	    catch (Exception e) {
		Logger.error("couldn't show warning dialog", e);
	    }
	    return new CustomFile[0];
	}
	public boolean exists() {
	    return true;
	}
	/**
	 * Reporting a directory makes hasSubItems return true, so the bad playlist still appears as a
	 * folder.
	 */
	public boolean isDirectory() {
            return true;
	}
	
	public String getAbsolutePath() {
	    // Computed on first use and cached.
	    if (absolutePath == null) {
		absolutePath = file.getAbsolutePath();
	    }
	    return absolutePath;
	}
	
	public TreeNode getParent() {
	    return getParentFile();
	}
	
	public boolean hasSubItems() {
	    return isDirectory();
	}
	
	public TreeNode[] getSubItems() {
	    return listFiles();
	}
	
	public void setIconDescriptor(IconDescriptor descriptor) {
	    this.descriptor = descriptor;
	}
	
	public IconDescriptor getIconDescriptor() {
	    return descriptor;
	}
    }
}
