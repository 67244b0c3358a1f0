/*
 * Manages the media source of a player: it mounts a USB, SD card or network share through the
 * firmware mount manager, lists the media files and subfolders of a chosen folder and pushes them
 * to the KPlayerWrapper, and also reads m3u playlists, loads album images, reads MP3 metadata and
 * builds playable file URIs. setShareName stores the share and calls activate when the application
 * state is 2 or 3, and activate mounts it into currentMount. fillInDir(String) then fixes rootDir,
 * and fillInDir(int), next and previous step through rootDir's subfolders by index. Album images
 * go through a background down-scaler into a static LRU cache whose evictions are disposed. SD and
 * USB plug events unmount the active removable share, remember it and restore it when the same
 * medium returns.
 */
package com.zennotec.cp.app.player.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.gui.additional.DownScalingProcessor;
import com.zennotec.cp.app.player.impl.activator.Activator;
import com.zennotec.cp.app.player.impl.lru.LRUEvent;
import com.zennotec.cp.app.player.impl.lru.LRUEventListener;
import com.zennotec.cp.app.player.impl.lru.LRUTable;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.utils.MP3ID;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.util.Util;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.util.time.Time;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Listens to the shared image cache so evicted images can be disposed, and to OSGi events so
 * removable storage can be dropped and restored.
 */
public class InAndOutManager implements LRUEventListener, EventHandler {

    /**
     * Marker for "no share selected": activate skips mounting when shareName equals it, and failed
     * mounts and unplug events reset shareName to it.
     */
    public static String NULL_SHARE = "NULL";
    
    /**
     * Only OUTPUT_SPEAKER and OUTPUT_LINE pass setMasterOutput; OUTPUT_BOTH and OUTPUT_UNDEFINED
     * make it throw IllegalArgumentException.
     */
    public static final int OUTPUT_UNDEFINED = -1;
    public static final int OUTPUT_SPEAKER = 0;
    public static final int OUTPUT_LINE = 1;
    public static final int OUTPUT_BOTH = 2;

    private KPlayerWrapper wrapper;
    private Activator activator;
    /**
     * Starts undefined, so the first setOutput call with either valid channel is never skipped by
     * the equality check.
     */
    private int outputSound = OUTPUT_UNDEFINED;
    
    public static int MAX_IMAGES_CHACHE = 10;
    /**
     * Static, so all instances share one cache of at most MAX_IMAGES_CHACHE images keyed by
     * absolute file path, and each constructor adds its instance as a listener.
     */
    public static LRUTable imageCache = new LRUTable(MAX_IMAGES_CHACHE);
    private String rootDir;
    private String shareName = NULL_SHARE;
    /**
     * Holds "SD" or "USB" while that medium is unplugged, so the matching plug event can restore
     * it; cleared by setShareName and deactivate.
     */
    private String oldTempShareName;
    /**
     * -1 means rootDir itself is shown; 0 and up index the sorted subfolder list that getDirFiles
     * returns.
     */
    private int currentDirIndex = -1;

    /**
     * Set to false for good once the mixer fails, after which setMasterOutput only validates its
     * argument.
     */
    private boolean useMixer = true;

    /**
     * Suffixes with leading dots, matched case-insensitively against the end of a name by
     * isMediaFile.
     */
    public static String[] SUPPORTED = new String[] {
        ".mpg",
        ".mpeg",
        ".avi",
        ".mp3",
        ".aac",
        ".mp4"
    };

    public static String[] SUPPORTED_FOR_OPEN = new String[] {
        "mpg",
        "mpeg",
        ".avi",
        ".mp3",
        ".m3u",
        ".aac",
        ".mp4"
    };
    /**
     * Static hand-off between getImageFile and the async job: the job loads whichever path was
     * written here last, not the path current when it was queued.
     */
    private static String albumImageLastLocation;

    private String[] supportedImages = new String[] {
        ".jpg",
        ".png",
        ".gif",
        ".jpeg",
        ".bmp"
    };
    /**
     * Size in pixels that every loaded album image is scaled to before it is cached.
     */
    private static final int ALBUM_IMG_WIDTH = 189;
    private static final int ALBUM_IMG_HEIGHT = 189;

    /**
     * Null while no share is mounted; most public methods then return null, an empty table or an
     * empty listing.
     */
    private FSMount currentMount;
	/**
	 * When true, activate returns at once without unmounting or mounting.
	 */
	private boolean ignoreActivate;

    /**
     * Registers on the static image cache before probing the mixer, so evicted images are disposed
     * from the start.
     */
    InAndOutManager(KPlayerWrapper wrp, Activator act) {
        this.wrapper = wrp;
        this.activator = act;
        imageCache.addLRUEventListener(this);
        //disable the mixer if it is not available
        checkMixerService();
    }

    int getOutput() {
        return outputSound;
    }

    String getRootDir() {
        return rootDir;
    }

    int getCurrentDirIndex() {
        return currentDirIndex;
    }

    /**
     * Queries the mute state of "Master" and "Master Mono" only to prove the mixer works; a null
     * mixer or any Throwable switches useMixer off permanently, so later calls return immediately.
     */
    void checkMixerService() {
        if (!useMixer) {
            return;
        }
        try {
            AdvancedMixerControl mixer = MixerFactory.getMixerControl();
            if (mixer == null) {
                throw new IllegalStateException("MixerFactory.getMixerControl() -> null!");
            }
            boolean isLineOutMuted = mixer.isMuted("Master");
            boolean isSpeakerMuted = mixer.isMuted("Master Mono");
            if (Logger.isDebugOn())
                Logger.debug("[checkMixerService] isLineOutMuted=" + isLineOutMuted + ", isSpeakerMuted=" + isSpeakerMuted + ", outputSound=" + outputSound);
        } catch (Throwable t) {
            useMixer = false;
            if (Logger.isDebugOn()) {
                Logger.debug("Mixer Disabled! : " + t);
            }
        }
    }

    /**
     * The channel is validated before the useMixer check, so an invalid value throws even when the
     * mixer is off. The switch goes through KShell, with true meaning line out, and happens only
     * when a mixer and a shell are present. Only NoClassDefFoundError is caught here.
     */
    private void setMasterOutput(int output) {
        switch (output) {
            case OUTPUT_LINE:
            case OUTPUT_SPEAKER:
                break;
            default:
                throw new IllegalArgumentException("Illegal output channel (" + output + ")!");
        }
        if (!useMixer) {
            return;
        }

        try {
            AdvancedMixerControl mixer = MixerFactory.getMixerControl();
            if (mixer != null) {
                KShell shell = activator.getShell();
                if (shell != null) {
                    shell.switchSoundOutput(output == OUTPUT_LINE);
                }
            }
        } catch (NoClassDefFoundError ncdfe) {
            useMixer = false;
            if (Logger.isDebugOn()) {
                Logger.debug("Mixer Disabled! : " + ncdfe);
            }
        }
    }

    /**
     * Repeating the current channel does nothing. outputSound changes only after setMasterOutput
     * returns, so an invalid channel throws and leaves the old value in place.
     */
    void setOutput(int output) {
        if (Logger.isDebugOn())
            Logger.debug("[InAndOutManager] setOutput("+output+") oldOutput="+outputSound);
        if (outputSound == output) {
            return;
        }
        setMasterOutput(output);
        outputSound = output;

        if (Logger.isDebugOn()) {
            Logger.debug("[InAndOutManager] Output was set to: " + outputSound);
        }
    }

    /**
     * This method is called, when a container has been selected
     *
     * @param dir The selected dir, could be null for default
     */
    public void fillInDir(String dir) {
         // rootDir is stored even with no mount, so a later fillInDir(int) refers to the same
         // folder. A null dir stands for the share root.
         if (dir == null) {
             dir = "";
         }
         rootDir = dir;

        if (currentMount == null) {
            fillEmptyDirs();
            return;
        }

        try {
            //gathering the state of the current folder
            File shareLocalFile = currentMount.getLocalPath();
            // fill in the path and the table
            Logger.debug("fillInDir - local file: " + shareLocalFile.getAbsolutePath() + " dir: " + dir);
            // A path that resolves to a file rather than a folder goes to the single-file path,
            // which also covers m3u playlists.
            File tmp = new File(shareLocalFile, dir);
            if(!tmp.exists()) {
                Logger.debug("Dir not exists: " + tmp.getAbsolutePath());
                fillEmptyDirs();
                return;
            }
            if(tmp.isFile()) {
                fillInSingleFile(shareLocalFile, dir);
                return;
            }
            wrapper.setPrevDirEnabled(true);
            wrapper.setNextDirEnabled(true);
            // Reset to -1 so that a following "next" asks for subfolder 0.
            currentDirIndex = -1;
            String currentDir = rootDir;
            File dirFile = new File(shareLocalFile, currentDir);
            if(dirFile.isDirectory()) {
                Logger.debug("Exists and is directory: " + dirFile.getAbsolutePath());
                // collect only media files
                Vector mediaFiles = getMediaFiles(shareLocalFile, dirFile);
                Vector dirFiles = getDirFiles(shareLocalFile, dirFile);
                // A folder with no media shows its first subfolder instead through fillInNextDir,
                // that is fillInDir(0), which sets currentDirIndex and the title.
                if(mediaFiles.size() == 0) {
                    Logger.debug("Empty directory, load next dir");
                    fillInNextDir();
                }else {
                    if(shareLocalFile.equals(dirFile)) {
                        wrapper.setTitle(shareName.toUpperCase());
                    }else {
                        wrapper.setTitle(dirFile.getName());
                    }
                    //the wrapper will loop all over the list
                    wrapper.fillMediaFiles(mediaFiles);
                }
                // With no subfolders and no media, fillInNextDir finds nothing at index 0 and only
                // disables both buttons, so the title is cleared here and the empty list is
                // pushed.
                if(dirFiles.size() == 0 && mediaFiles.size() == 0) {
                    wrapper.setTitle("");
                    //if the current folder is fully empty set the image for empty
                    wrapper.fillMediaFiles(mediaFiles);
                }
            }else {
                fillEmptyDirs();
            }
        } catch(Throwable th) {
            // Any failure, including an unreadable listing, leaves the player with an empty title
            // and list.
            Logger.error("Unable to access directory: "+dir);
            fillEmptyDirs();
        }
    }
    /**
     * A non-playlist file is shown as a one-entry list titled with its parent folder's name, or
     * the upper-cased share name at the share root. Prev and next are disabled because there is no
     * folder list to step through. A playlist leaves both buttons as they were.
     */
    private void fillInSingleFile(File shareLocalFile, String fileName) {
        try {
            if(fileName == null) {
                return;
            }
            Logger.debug("Fill in single file. Local file: " + shareLocalFile.getAbsolutePath() + " FileName:" + fileName);
            File file = new File(shareLocalFile, fileName);
            if(file.isDirectory()) {
                fillEmptyDirs();
                return;
            }
            if(fileName.toLowerCase().trim().endsWith(".m3u")) {
                fillPlaylist(shareLocalFile, fileName);
            }else {
                Vector files = new Vector(1);
                files.add(fileName);
                File parentFile = file.getParentFile();
                if(parentFile.equals(shareLocalFile)) {
                    wrapper.setTitle(shareName.toUpperCase());
                } else {
                    wrapper.setTitle(parentFile.getName());
                }
                wrapper.fillMediaFiles(files);
                wrapper.setPrevDirEnabled(false);
                wrapper.setNextDirEnabled(false);
            }
        } catch(Throwable th) {
            Logger.error("Unable to access: "+fileName, th);
            fillEmptyDirs();
        }
    }
    /**
     * The decoder reports malformed or unmappable bytes instead of replacing them, so a wrong
     * encoding throws and fillPlaylist can retry with another one. Comment lines starting with
     * '#', blank lines and non-media lines are skipped. Each entry is resolved against the
     * playlist's own folder and converted to a share-relative path, and a path outside the mount
     * becomes "".
     */
    private Vector readPlayList(File shareLocalFile, File playListFile, String encoding) throws Throwable {
        InputStreamReader isreader = null;
        BufferedReader reader = null;
        try {
            isreader = new InputStreamReader(new FileInputStream(playListFile),
                    Charset.forName(encoding).newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT));
            reader = new BufferedReader(isreader);
            String line = null;
            Vector files = new Vector();
            while((line = reader.readLine()) != null) {
                line = line.trim();
    
                // not meta lines
                if(line.startsWith("#") || line.length() == 0) {
                    continue;
                }
                // if not media file in this row
                if(!isMediaFile(line)) {
                    continue;
                }
                //try to find the file relative to the playlist def
                File f = new File(playListFile.getParentFile(), line);
                files.add(getRelativeToSharePath(shareLocalFile, f));
            }
            return files;
        } catch (Throwable t) {
            Logger.error("Cannot process m3u playlist with "+encoding+" encoding !", t);
            throw t;
        }finally {
            // Closing the BufferedReader also closes the wrapped InputStreamReader and file
            // stream.
            try {
                if(reader != null) {
                    reader.close();
                }
            } catch (Exception e) {}
        }
    }
    /**
     * UTF-8 is tried first and ISO8859_1 second; if both fail the listing is cleared. The title is
     * the file name without its extension, for example "music/Best.m3u" gives "Best".
     */
    private void fillPlaylist(File shareLocalFile, String fileName) {
        //so let's parse the playlist
        File playListFile = new File(shareLocalFile, fileName);
        Vector files = null;
        try {
            //read m3u with UTF-8 encoding
            files = readPlayList(shareLocalFile, playListFile, "UTF-8");
        }catch (Throwable t) {
            try{
                //read m3u with ISO8859_1 encoding (if file name is not UTF-8)
                files = readPlayList(shareLocalFile, playListFile, "ISO8859_1");
            }catch (Throwable t1) {
                //in case of error, null should be returned
                files = null;
            }
        }
        //something is wrong, so reset
        if(files== null) {
            fillEmptyDirs();
        }else {
            //set the title
            File f = new File(fileName);
            String name = f.getName();
            name = name.substring(0, name.lastIndexOf('.'));
            wrapper.setTitle(name);
            wrapper.fillMediaFiles(files);
        }
    }
    /**
     * The method will read the image associated with the currently selected point in the file browser navigator
     * Currently the image is searched in the current directory
     *
     * @param relativePath The share relative path of the selected entry
     * @param waitIcon The image returned while the album image is being loaded
     * @return The image associated with the selected path
     */
    public Image getImage(String relativePath, Image waitIcon) {
        // Looks in the folder that contains relativePath and takes the first picture file in
        // listFiles order, skipping folders with picture-like names. A cached image is returned at
        // once; otherwise waitIcon is returned while loading runs in the background. The result is
        // null when nothing is found or an error occurs, including a folder that cannot be listed.
        if(currentMount == null) {
            return null;
        }
        try {
            //get the dir, where we are currently
            File shareLocalFile = currentMount.getLocalPath();
            String dirPath = new File(shareLocalFile, relativePath).getParent();
            //get all files in the current dir
            File[] files = new File(dirPath).listFiles();
            for(int i=0; i<files.length;i++) {
                File file = files[i];
                if(isPictureFile(file.getName())) {
                    if(!file.isFile()) {
                        //this is folder
                        continue;
                    }
                    //first file will be returned
                    return getImageFile(shareLocalFile,
                            getRelativeToSharePath(shareLocalFile, file),
                            waitIcon);
                }
            }
        }catch (Throwable th) {
            Logger.debug("Unable to get image for dir: "+relativePath);
        }
        return null;
    }

    /**
     * This method will be called when the next button is pushed
     */
    public void fillInNextDir() {
        // From the initial -1 this moves to subfolder 0.
        fillInDir(currentDirIndex+1);
    }

    /**
     * This method will be called when the previous button is pushed
     *
     */
    public void fillInPrevDir() {
        // Going below 0 reaches the negative branch of fillInDir(int), which reloads rootDir and
        // resets the index to -1.
        fillInDir(currentDirIndex-1);
    }

    /**
     * This method pushes a dir with the given relative path to the table
     * @param where The poistion where to move
     */
    public void fillInDir(int where) {
        Logger.debug("Fill in dir with index: " + where);
        if(currentMount == null) {
            fillEmptyDirs();
            return;
        }
        try {
            if(where < 0) {
                //then fill in the root dir, if it is negative
                fillInDir(rootDir);
                return;
            }
            File shareLocalFile = currentMount.getLocalPath();
            File f = new File(shareLocalFile, rootDir);
            Vector dirFiles = getDirFiles(shareLocalFile, f);
            if (where >= 0 && where < dirFiles.size()) {
                //read only one level inside, do not go deeper
                File dirFile = (File)dirFiles.elementAt(where);
                Vector mediaFiles = getMediaFiles(shareLocalFile, dirFile);
                currentDirIndex = where;
                wrapper.setTitle(dirFile.getName());
                wrapper.fillMediaFiles(mediaFiles);
            }
            if(where == 0) {
                //disable the prev
                wrapper.setPrevDirEnabled(false);
            }else {
                wrapper.setPrevDirEnabled(true);
            }
            //disable the next
            if(where == dirFiles.size()-1 || dirFiles.size() == 0) {
                wrapper.setNextDirEnabled(false);
            } else {
                wrapper.setNextDirEnabled(true);
            }
        } catch (Exception ex) {
            Logger.error("Cannot process directory for share: "+shareName, ex);
            fillEmptyDirs();
        }
    }

    /**
     * Returns share-relative paths in String natural order, which is case-sensitive, with
     * duplicates merged by the TreeSet. A folder that cannot be listed throws
     * NullPointerException, which the callers' catch blocks turn into an empty listing.
     */
    private Vector getMediaFiles(File shareLocalFile, File dirFile) {
        File[] files = dirFile.listFiles();
        Vector result = new Vector(10);
        for (int i =0; i<files.length; i++) {
            if(isMediaFile(files[i].getName())) {
                result.add(getRelativeToSharePath(shareLocalFile, files[i]));
            }
        }
        TreeSet ts = new TreeSet(result);
        return new Vector(ts);
    }

    /**
     * Folders whose names end in a media suffix are excluded. The result is sorted by File
     * ordering, and an unlistable folder yields an empty vector.
     */
    private static Vector getDirFiles(File shareLocalFile, File dirFile) {
        File[] files = dirFile.listFiles();
        if(files == null) {
            return new Vector(0);
        }
        Vector result = new Vector(10);
        for (int i =0; i<files.length; i++) {
            File file = files[i];
            if(!isMediaFile(file.getName()) && file.isDirectory()) {
                result.add(file);
            }
        }
        TreeSet ts = new TreeSet(result);
        return new Vector(ts);
    }

    private static boolean isMediaFile(String name) {
        String namelc = name.toLowerCase();
        for (int i = 0; i < SUPPORTED.length; i++) {
            if (namelc.endsWith(SUPPORTED[i])) {
                return true;
            }
        }
        return false;
    }
    private boolean isPictureFile(String name) {
        String namelc = name.toLowerCase();
        for (int i = 0; i < supportedImages.length; i++) {
            if (namelc.endsWith(supportedImages[i])) {
                return true;
            }
        }
        return false;
    }

    private Image getImageFile(File shareLocalFile, String imageURL, Image waitIcon) {

        // A null path throws here; it is not treated as a cache miss.
        if (imageURL == null) {
            throw new RuntimeException("Invalid image URL " + imageURL);
        }

        Logger.debug("[InOut] Loading image ("+shareLocalFile+"/" + imageURL+")");

        Image result = null;
        //first reference the file and read the content of it
        File imageFile = new File(shareLocalFile, imageURL);
        String imageAbsLocation = imageFile.getAbsolutePath();
        // let's see if we have in from LRU cache ...
        result = (Image) imageCache.get(imageAbsLocation);

        if (result != null) {
            Logger.debug("[InOut] got cached image ("+shareLocalFile+"/" + imageURL+") -> " + result);
            return result;
        }

        // do the whole thing in the BG
        long timeMillis = Time.getTick();
        String shortName = imageFile.getName();
        Thread th = Thread.currentThread();
        String oldThreadName = th.getName();
        String info = "starting album image pre-scaler for " + shortName;
        Logger.debug("[InOut] "+info);

        // The calling thread is renamed only while scaling is queued and is restored before
        // returning.
        th.setName(oldThreadName+ " - "+info);

        DownScalingProcessor preScalingProcessor = DownScalingProcessor.getInstance();

        albumImageLastLocation = imageAbsLocation;
        preScalingProcessor.scaleImage(imageAbsLocation);

        Runnable job = new Runnable() {
            public void run() {
                waitAndShowScaledImage();
            };
        };

        // The job blocks on the scaler off the calling thread and delivers the result through
        // wrapper.showAlbumImage, so the caller gets waitIcon now and the real image later.
        activator.asyncRun(job, 3, "Album Image Loading... - "+shortName);


        th.setName(oldThreadName);



    long staringTime = Time.getTick() - timeMillis;
        Logger.debug("[InOut] image scaller thread started for " + staringTime + "ms, returning the GUI thread");
        return waitIcon;
    }

    /**
     * Blocks until the scaler finishes, decodes the scaled file using the extension of the
     * original path (for example "/x/cover.JPG" gives "jpg"), scales it to 189x189, disposes the
     * unscaled image and caches the result under the original absolute path. showAlbumImage is
     * called even when loading failed, then with null.
     */
    private void waitAndShowScaledImage() {
        String imageURL = albumImageLastLocation;
        Logger.debug("[InOut] waiting to finish image scalling for "+imageURL);
        DownScalingProcessor preScalingProcessor = DownScalingProcessor.getInstance();
        //this call will block until the scaled image is ready
        String preScaledURL = preScalingProcessor.getScaledImage(imageURL);
        Logger.debug("[InOut] finished image scalling for "+imageURL);
        FileInputStream fis = null;
        Image image = null;
        try {
            fis = new FileInputStream(preScaledURL);
            int lastPt = imageURL.lastIndexOf('.');
            String ext = (lastPt == -1) ? null : imageURL.substring(lastPt+1, imageURL.length()).toLowerCase();
            long t = Time.getTick();
            image = Env.getShared().createImage(fis, null, ext);
            t = Time.getTick() - t;
            Logger.debug("[InOut] Loading image ("+image+") took " + t + " ms.");

            if (image != null) {
                Image scaled = image.getScaledInstance(ALBUM_IMG_WIDTH, ALBUM_IMG_HEIGHT, 4);
                try {
                    image.dispose();
                } catch (Throwable th) {}
                image = scaled;

                if (image != null){
                    imageCache.put(imageURL, image);
                }
                if (Logger.isDebugOn()) Logger.debug("!! Loaded album image " + imageURL + " -> " + image);
            } else {
                Logger.error("cannot load image: "+imageURL);
            }
        } catch (Throwable t) {
            Logger.error("cannot load image: " + imageURL, t);
        } finally {
            try {
                // A stream that never opened makes close throw, and that exception is swallowed.
                fis.close();
            } catch (Exception ex) {
            }
        }
        wrapper.showAlbumImage(image);
    }

    /**
     * "USB" and "SD", compared case-insensitively, select removable storage. Any other name is a
     * network share whose path, user and password are read from the file browser's properties for
     * that name. A null mount is reported as an IOException.
     */
    private FSMount mountOnce() throws Exception {
        FSMount mount = null;
        FSMountManager mountManager = activator.getMountManager();
        if (mountManager == null) {
            throw new IOException("Mount manager not available!");
        }
        if (shareName.equalsIgnoreCase("USB")) {
            // mount USB
            Logger.debug("REAL Mounting: USB");
            mount = mountManager.mountUSBStorage(KPlayerWrapper.APP_TYPES[0]);
            Logger.debug("REAL Mounting local dir: " + mount.getLocalPath().getAbsolutePath());
        } else if (shareName.equalsIgnoreCase("SD")) {
            // mount SD
            Logger.debug("REAL Mounting: SD CARD");
            mount = mountManager.mountSDCardStorage(KPlayerWrapper.APP_TYPES[0]);
            Logger.debug("REAL Mounting local dir: " + mount.getLocalPath().getAbsolutePath());
        } else {
            // mount network share
            String shareFullName = wrapper.getPropertyFromFileBrowsera(shareName, "NET_SHARE_PATH");
            String userName = wrapper.getPropertyFromFileBrowsera(shareName, "NET_SHARE_USER");
            String password = wrapper.getPropertyFromFileBrowsera(shareName, "NET_SHARE_PWD");
            Logger.debug("REAL Mounting: " + shareFullName + ":" + userName);
            mount = mountManager.mountNetShare(shareFullName, userName, password, KPlayerWrapper.APP_TYPES[0]);
            Logger.debug("REAL Mounting local dir: " + mount.getLocalPath().getAbsolutePath());
        }
        if (mount == null) {
            throw new IOException("Mount "+shareName+" not available!");
        }
        return mount;
    }
    /**
     * currentMount is cleared in finally, so it is null afterwards even if unmount throws.
     */
    private void unmountOnce() {
        try {
            if (currentMount != null) {
                Logger.debug("REAL UNMOUNT IS TAKING PLACE:" + shareName);
                currentMount.unmount();
            }
        } catch (Exception ex) {
            Logger.error("Unmount error!", ex);
        } finally {
            currentMount = null;
        }
    }
    void setIgnoreActivate(boolean value) {
		ignoreActivate = value;
	}
    /**
     * @param onApplicationActivate true when called on application activation; no share error dialog is shown then
	 */
	void activate(boolean onApplicationActivate) {
		// The old mount is released before mounting again, so repeated activation does not stack
		// mounts. Only removable shares register for mount events. On failure the share falls back
		// to NULL_SHARE, and the error dialog appears only when activation was not triggered by
		// application start.
		if(ignoreActivate) {
			Logger.debug("MP3 ignore activating InOutManager");
			return;
		}
        if(NULL_SHARE.equals(shareName)) {
            currentMount = null;
            return;
        }

        try {
            unmountOnce(); // be sure not going to mount twice
            currentMount = mountOnce();
            if(shareName.equalsIgnoreCase("SD") || shareName.equalsIgnoreCase("USB")) {
                //register for listener ...
                activator.registerMountEventHandler(this);
            }
            Logger.debug("MP3 activated InOutManager");
        }catch (Exception ex) {
            currentMount = null;
            shareName = NULL_SHARE;
            if(!onApplicationActivate) {
                wrapper.showShareErrorDialog();
            }            
        }
	}

	/**
	 * Unregistering runs in finally so it happens even if unmounting throws, and clearing
	 * oldTempShareName stops a later plug event from restoring a share after deactivation.
	 */
	void deactivate() {
    	try {
    		unmountOnce();
    	} finally {
	    	activator.unregisterMountEventHandler();
	    	oldTempShareName = null;
    	}
        Logger.debug("MP3 deactivated InOutManager");
    }
    /**
     * Disposes every cached image before emptying the static cache, so images from a previous
     * share are released.
     */
    void destroyImages() {
        if(imageCache != null) {
            Enumeration keys = imageCache.keys();
            while(keys.hasMoreElements()) {
                Image image = (Image)imageCache.get(keys.nextElement());
                if(image != null) {
                    image.dispose();
                }
            }
            imageCache.clear();
        }
    }
    public String getShareName() {
        return shareName;
    }

    /**
     * Cached images are dropped first because they belong to the previous share. Mounting happens
     * here only in application states 2 and 3; otherwise the name is just stored until activate is
     * called.
     */
    public void setShareName(String shareName, boolean onActivate) {
        Logger.debug("Set share name: "+shareName+". imgCache= " + imageCache);
        destroyImages();

        this.shareName = shareName;
        oldTempShareName = null;
        if(((ApplicationWrapper)wrapper).getAppState() == 3 || ((ApplicationWrapper)wrapper).getAppState() == 2) {
            activate(onActivate);
        }
    }


    /**
     * Only ".mp3" paths, in any case, are parsed; every other input returns an empty Hashtable
     * rather than null.
     */
    public Hashtable loadMeta(String relativePath) {
        if(currentMount == null || relativePath == null) {
            return new Hashtable(0);
        }
        if(relativePath.toLowerCase().endsWith(".mp3")) {
            try {
                File localFile = currentMount.getLocalPath();
                File f = new File(localFile, relativePath);
                return MP3ID.getMetaInfo(f.getAbsolutePath());
            }catch(Throwable ioexc) {
                Logger.error("Loading meta error for share: " + shareName + "!", ioexc);
            }
        }
        return new Hashtable(0);
    }
    /**
     * Strips the mount prefix and one separator when the mount path has no trailing slash; despite
     * its name, hasSlash is true when the separator is missing. Example: mount "/mnt/usb" and file
     * "/mnt/usb/a/b.mp3" give "a/b.mp3". Files not under the mount give "".
     */
    private static String getRelativeToSharePath(File shareLocalFile, File file) {
        String absPath = file.getAbsolutePath();
        String mountPath = shareLocalFile.getAbsolutePath();
        //this is the case when the shared dir is the same as the mounted
        // as sometimes the mount shares are empty, so the absPath == mountPath
        boolean hasSlash = !mountPath.endsWith("\\") && !mountPath.endsWith("/");
        if(absPath.startsWith(mountPath)) {
            //len + 1 is the size of the file separator which is fully skipped
            return absPath.substring(mountPath.length()+(hasSlash?1:0));
        }
        return "";
    }
    public String createFileURI(String fileName) {
        Logger.debug("SHARE: " + shareName + " called createFileURI(String):" + fileName);
        if(currentMount == null) {
            Logger.debug("Mount not availabele for share: "+shareName);
            return null;
        }
        // A share that dropped its mount is remounted with activate(false), which can show the
        // error dialog and can null currentMount, hence the second check below.
        if(!currentMount.isMounted()) {
            activate(false); //force mounting
            // do not reactivate the wrapper, apply only state change
        }
        if(currentMount == null || !currentMount.isMounted()) {
            Logger.debug("Mount not availabele for share: "+shareName);
            return null;
        }
        try {
            File localFile = currentMount.getLocalPath();
            File f = new File(localFile, fileName);
            return Util.getFileAsUri(f.getAbsolutePath());
        }catch(Throwable ioexc) {
            Logger.error("Create file URI to play for "+shareName +":"+fileName, ioexc);
            return null;
        }
    }

    /**
     * Clears the title and pushes an empty list; this is the common fallback for every failure
     * path.
     */
    public void fillEmptyDirs() {
        wrapper.setTitle("");
        wrapper.fillMediaFiles(new Vector(0));
    }

// <<event listener>>

    public void mappingDropped(LRUEvent le) {
        Map.Entry entry = le.getSource();
        Object value = entry.getValue();
        Logger.debug("Removing LRU image: " + entry.getKey());
        if(value != null) {
            ((Image)value).dispose();
        }
    }

    /**
     * Unplugging the active SD or USB share remembers its name, clears the listing, unmounts,
     * drops the images and in every case sets NULL_SHARE. Plugging the remembered medium back
     * calls setShareName, which remounts when the application state allows, then reloads rootDir
     * and forgets the name. Events for a medium that is not the active or remembered share are
     * ignored.
     */
    public void handleEvent(Event e) {
        String topic = e.getTopic();
        Logger.debug("[InOut] got event : " + topic);
        //if insterted and old string contains sdcard then set it
        if(topic.equals("com/zennotec/fwh/sdcard-plugged")) {
            //sd card is plugged, then if previous was the sd then restore
            if(oldTempShareName != null && oldTempShareName.equalsIgnoreCase("SD")) {
                setShareName("SD", false);
                //reload the root dir
                fillInDir(rootDir);
                //at the end set tmp share name to null
                oldTempShareName = null;
            }
        }else if(topic.equals("com/zennotec/fwh/sdcard-unplugged") ) {
            //then if currently in sd card then reset the guis and set proper share name, store old
            if(shareName != null && shareName.equalsIgnoreCase("SD")) {
                oldTempShareName = shareName;
                try {
                    fillEmptyDirs();
                    unmountOnce();
                    destroyImages();
                } catch (Exception ex) {
                    currentMount = null;
                } finally {
                    shareName = NULL_SHARE;
                }
            }
        }else if(topic.equals("com/zennotec/fwh/usb-plugged")) {
            //usb storage is plugged, then if previous was the usb then restore
            if(oldTempShareName != null && oldTempShareName.equalsIgnoreCase("USB")) {
                setShareName("USB", false);
                //reload the root dir
                fillInDir(rootDir);
                //at the end set tmp share name to null
                oldTempShareName = null;
            }
        }else if(topic.equals("com/zennotec/fwh/usb-unplugged")) {
            //then if currently in usb storage then reset the guis and set proper share name, store old
            if(shareName != null && shareName.equalsIgnoreCase("USB")) {
                oldTempShareName = shareName;
                try {
                    fillEmptyDirs();
                    unmountOnce();
                    destroyImages();
                } catch (Exception ex) {
                    currentMount = null;
                } finally {
                    shareName = NULL_SHARE;
                }
            }
        }
    }
}
