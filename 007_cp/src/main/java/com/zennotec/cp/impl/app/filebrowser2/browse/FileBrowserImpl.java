/*
 * Tracks one application's browsing state over a mounted file system: the path from the root
 * directory, the listing of its last element and the highlighted index, and keeps the widget, the
 * database and an optional iterator in step with them. Every path change goes through doSetPath or
 * updatePath, which recompute the mount (unmounting when it changes) before readFiles builds the
 * listing. The listing holds an optional virtual all folder, then directories, then
 * filter-accepted files. selectNext steps over files only, mapping between file-only positions and
 * list positions. A filter must be set before any listing, as getFiles calls it directly; init or
 * initWidget restores the saved state first.
 */
package com.zennotec.cp.impl.app.filebrowser2.browse;

import com.zennotec.cp.app.filebrowser2.FileBrowserApp;
import com.zennotec.cp.app.filebrowser2.FileBrowserGUI;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.CustomFileFilter;
import com.zennotec.cp.app.filebrowser2.data.FSOperation;
import com.zennotec.cp.app.filebrowser2.data.FileHelper;
import com.zennotec.cp.app.filebrowser2.data.FilesHolder;
import com.zennotec.cp.app.filebrowser2.data.MountFile;
import com.zennotec.cp.app.filebrowser2.data.SpecialFilesHandler;
import com.zennotec.cp.app.filebrowser2.data.VirtualAllFolder;
import com.zennotec.cp.impl.app.filebrowser2.Activator;
import com.zennotec.cp.impl.app.filebrowser2.FileBrowserService;
import com.zennotec.cp.impl.app.filebrowser2.FileHelperImpl;
import com.zennotec.cp.impl.app.filebrowser2.Logger;
import com.zennotec.cp.impl.app.filebrowser2.data.CustomFileImpl;
import com.zennotec.cp.impl.app.filebrowser2.data.FSMountFile;
import com.zennotec.cp.impl.app.filebrowser2.data.RootDirectory;
import com.zennotec.cp.impl.app.filebrowser2.data.VirtualAllFolderImpl;
import com.zennotec.cp.sys.firmware.FSMount;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class FileBrowserImpl implements FileBrowser, FileBrowserApp.FBInterface {

	//
	// i18n Strings
	//
	// Net Shares Error message

	public static final String NET_SHARE_FAIL = "Message.MOUNT_NET_SHARE_FAILED";

	// Storage Error message
	public static final String STORAGE_FAIL = "Message.MOUNT_STORAGE_FAILED";

	/**
	 * Used by getFiles so directories are listed ahead of files whatever the custom filter
	 * accepts.
	 */
	private static final CustomFileFilter DIRECTORY_FILTER = new DirectoryFilter();
	
	/**
	 * Shared by every instance through getRandomIndex.
	 */
	private static final Random random = new Random();
	
	private FileBrowserFactoryImpl fileBrowserFactory;
	
	/**
	 * Key for every database entry and warning dialog, and the name under which the factory drops
	 * this browser on dispose.
	 */
	private final String applicationName;

	private FileHelper fileHelper;

	// filesystem intializators
	private RootDirectory root;

	// mountpoint
	private FSMountFile mountedFile;

	// current path
	private CustomFile[] path;

	// current list of files
	private CustomFile[] currentFiles;

	// currently selected file index
	private int selectedIndex;

	// use extra 'all' folder
	private boolean isVirtualAllEnabled;

	// use specific file filter
	private CustomFileFilter filter;

	// widget to support
	private FileBrowserGUI.FBWInterface fbwInterface;

	// current sorting of the widget
	private int sortingColumn = -1;

	/**
	 * Both stay -1 until the widget reports a sort through sorted(); they are passed back to the
	 * widget with each new listing.
	 */
	private int sortingDirection = -1;

	// filesystem operations
	private List fsOperations;

	// current iterator
	private FilesIteratorImpl filesIterator;
	
	/**
	 * Decides in initWidget whether the existing state is pushed to the widget or restored from
	 * the database; configChanged and dispose clear it.
	 */
	private boolean isInitted = false;

	//
	// public / protected interface
	//

	public FileBrowserImpl(FileBrowserFactoryImpl fileBrowserFactory, String applicationName) {
		// Only builds the root with the configured mounts; nothing is listed until init,
		// initWidget or setPath runs.
		this.fileBrowserFactory = fileBrowserFactory;
		this.applicationName = applicationName;

		fileHelper = new FileHelperImpl(applicationName);

		// build file system
		root = new RootDirectory();
		root.setConfigMounts(fileBrowserFactory.fileBrowserService.getMounts(fileHelper));
		((CustomFileImpl)root).setFileHelper(fileHelper);

		fsOperations = new LinkedList();
	}

	/**
	 * Unmounts through doDispose, then clears isInitted so the next initWidget restores the saved
	 * path against the new mounts.
	 */
	void configChanged() {
		doDispose(true);
		isInitted = false;
		root.setConfigMounts(fileBrowserFactory.fileBrowserService.getMounts(fileHelper));
	}

	public void setFBWInterface(FileBrowserGUI.FBWInterface fbwInterface) {
		this.fbwInterface = fbwInterface;
	}

	/**
	 * Rebuilds the saved path token by token. Example with stored "A/B/C/D" and the virtual flag
	 * set: A names the root and is only consumed, B is matched by name in root.listFiles() until a
	 * MountFile is reached, C is checked on the real file system under the mount's absolute path,
	 * and D, the last token, becomes a new virtual all folder over C. The walk stops at the first
	 * missing or mismatching component, so the deepest valid prefix is restored.
	 */
	private void restoreFromDB() {
		String path = FileBrowserService.dbGetPath(applicationName);
		if (path == null) {
			doSetPath(null, false, false, true);
			return;
		}
		StringTokenizer tokenizer = new StringTokenizer(path, File.separator);
        List filePath = new LinkedList();
		if (!tokenizer.hasMoreTokens())  {
			doSetPath(null, false, false, true);
			return;
		}
		// The stored flag is the text written by saveIsVirtualToDB, compared ignoring case.
		boolean isVirtualAll = FileBrowserService.dbIsVirtualAll(applicationName).equalsIgnoreCase("true");

		CustomFile current = root;
		// The first token is the root's own name; the root is already the first path element.
		String nextToken = tokenizer.nextToken();
		filePath.add(root);
		while (!(current instanceof MountFile)) {
			if (tokenizer.hasMoreTokens() == false)
				break;
			nextToken = tokenizer.nextToken();
			CustomFile files[] = current.listFiles();
			for (int i = 0; i < files.length; ++i)
				if (nextToken.equals(files[i].getName())
				&& isCorrectFolder(files[i], !tokenizer.hasMoreTokens(), isVirtualAll)) {
					if (files[i].getAbsolutePath() != null) {
						current = files[i];
						filePath.add(current);
					}
					break;
				}
		}
		boolean skip;
		while (tokenizer.hasMoreTokens()) {
			String currentPath = current.getAbsolutePath();
			nextToken = tokenizer.nextToken();
			// The last token under the virtual flag is not looked up on disk; a virtual folder
			// over the current directory is built instead.
			if (tokenizer.hasMoreTokens() == false && isVirtualAll) {
				VirtualAllFolder virtualAll = new VirtualAllFolderImpl(current, filter);
				filePath.add(virtualAll);
				break;
			}
			// Below the mount, components are resolved on the real file system by joining the
			// current absolute path and the token.
			File currentFile = new File(currentPath + File.separatorChar + nextToken);
			if (currentFile.exists()) {
				skip = false;
                current = fileHelper.createStandardFile(current, currentFile);
                if (isCorrectFolder(current, !tokenizer.hasMoreTokens(), isVirtualAll)) {
                    filePath.add(current);                    
                } else
                	skip = true;
            } else
				skip = true;
			if (skip)
				break;
		}
		CustomFile[] restoredPath = (CustomFile[])filePath.toArray(new CustomFile[filePath.size()]);
		// A forced reload lists the path even if it equals the current one; saving is deferred
		// until the highlight is restored.
		doSetPath(restoredPath, false, false, true);

		// The highlight is matched by name in the new listing; a blank name or no match leaves
		// nothing selected.
		String highlighted = FileBrowserService.dbGetHighlighted(applicationName);
		if (highlighted != null && highlighted.trim().length() != 0 && currentFiles != null) {
			for (int i = 0; i < currentFiles.length; ++i)
				if (highlighted.equals(currentFiles[i].getName())) {
					doSetSelectedIndex(i, false);
					break;
				}
		}

		saveToDB();//persist any differences found during comparison
	}

	/**
	 * Returns false only for the last component when its virtual-ness differs from the stored
	 * flag; intermediate components always pass.
	 */
	private static boolean isCorrectFolder(CustomFile file, boolean isLast, boolean isVirtual) {
		boolean isFileVirtual = file instanceof VirtualAllFolder;
		if (isLast && isFileVirtual != isVirtual) {
			return false;
		}
		return true;
	}

	private void saveToDB() {
		savePathToDB();
		saveHighlightedToDB();
		saveIsVirtualToDB();
	}

	/**
	 * Joins every element's name, the root's included, with the separator; restoreFromDB consumes
	 * the root's token without lookup. An empty string makes a later restore open the root.
	 */
	private void savePathToDB() {
		if (path == null || path.length == 0)
			FileBrowserService.dbSetPath(applicationName, "");
		else {
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < path.length; ++i) {
				buffer.append(path[i].getName());
				if (i < path.length - 1) {
					buffer.append(File.separatorChar);
				}
			}
			FileBrowserService.dbSetPath(applicationName, buffer.toString());
		}
	}

	private void saveHighlightedToDB() {
		CustomFile selected = getSelected();
		// An empty name stands for no selection; restoreFromDB treats a blank value as none.
		FileBrowserService.dbSetHighlighted(applicationName, selected != null ? selected.getName() : "");
	}

	private void saveIsVirtualToDB() {
		if (path == null || path.length == 0) {
			FileBrowserService.dbSetIsVirtualAll(applicationName, "false");
		} else {
			// Only the last element decides the flag, matching the last-token check in
			// restoreFromDB.
			boolean isVirtual = path[path.length - 1] instanceof VirtualAllFolder;
			FileBrowserService.dbSetIsVirtualAll(applicationName, String.valueOf(isVirtual));
		}
	}
	
	public String getApplicationName() {
		return applicationName;
	}

	public CustomFile[] getCurrentFiles() {
		return currentFiles;
	}

	public CustomFile[] getPath() {
		return path;
	}

	/**
	 * Persists the new path and shows a warning on listing failure; marks the browser initialized
	 * so initWidget reuses this state.
	 */
	public void setPath(CustomFile[] path) {
		doSetPath(path, true, true);
		isInitted = true;
	}

	private void doSetPath(CustomFile[] path, boolean saveToDB, boolean showErrorDialog) {
		doSetPath(path, saveToDB, showErrorDialog, false);
	}
	
	/**
	 * Normalizes the path so it always starts at the root: null or empty becomes [root], and [usb,
	 * music] becomes [root, usb, music]. The early return compares the caller's array before that
	 * normalization.
	 */
	private void doSetPath(CustomFile[] path, boolean saveToDB, boolean showErrorDialog, boolean doReloadIfCurrent) {
		if (doReloadIfCurrent == false	&& this.path != null && equals(this.path, path)) {
			// already in this path
			return;
		}
		if (path == null || path.length == 0)
			path = new CustomFile[] { root };
		if (path[0] != root) {
			//init real path here
			CustomFile[] realPath = new CustomFile[path.length + 1];
			realPath[0] = root;
			System.arraycopy(path, 0, realPath, 1, path.length);
			path = realPath;
		}
		this.path = path;
		// Must run before readFiles so a left mount is unmounted and any error key reflects the
		// new path's mount.
		updateMountFile();

		if (Logger.isDebugOn()) {
			Logger.debug("set path: " + Arrays.asList(path));
		}

		CustomFile currentDir = path[path.length -1];
		readFiles(currentDir, showErrorDialog);
		// The old index referred to the previous listing.
		selectedIndex = -1;

		if (fbwInterface != null) {
			fbwInterface.setCurrentFiles(currentDir, currentFiles, sortingColumn, sortingDirection);
			fbwInterface.setPath(path);
		}

		if (saveToDB)
			saveToDB();
	}

	/**
	 * Returns null when there is no listing or the index is out of range, including -1.
	 */
	public CustomFile getSelected() {
		if (currentFiles == null || currentFiles.length <= 0
		||  selectedIndex < 0 || selectedIndex >= currentFiles.length)
			return null;
		return currentFiles[selectedIndex];
	}

	public void setSelected(CustomFile currentFile) {
		doSetSelected(currentFile, true);
	}

	/**
	 * Matches by identity; if the file is not listed the index stays unchanged, though the widget
	 * still receives the file.
	 */
	private void doSetSelected(CustomFile currentFile, boolean saveToDB) {
		updateSelection(currentFile);

		if (fbwInterface != null)
			fbwInterface.setSelected(currentFile);

		if (saveToDB)
			saveHighlightedToDB();
	}

	/**
	 * @return highlighted file index
	 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * highlight file by index
	 */
	public void setSelectedIndex(int selectedIndex) {
		doSetSelectedIndex(selectedIndex, true);
	}

	/**
	 * When a widget is attached, the index must be valid for currentFiles, since it is used to
	 * index the array without a range check.
	 */
	private void doSetSelectedIndex(int selectedIndex, boolean saveToDB) {
		this.selectedIndex = selectedIndex;

		if (fbwInterface != null)
			fbwInterface.setSelected(currentFiles[this.selectedIndex]);

		if (saveToDB)
			saveHighlightedToDB();
	}

	/**
	 * Relists the last path element without touching the path, the mount or the database; on
	 * failure the previous listing is kept and a warning may show.
	 */
	public void refresh() {
		CustomFile currentDir = path[path.length -1];
		readFiles(currentDir, true);
		selectedIndex = -1;

		if (fbwInterface != null) {
			fbwInterface.setCurrentFiles(currentDir, currentFiles, sortingColumn, sortingDirection);
		}
	}

	/**
	 * highlight next file in list
	 *
	 * modes:
	 * <pre>
	 * 1 - next
	 * 2 - previous
	 * 4 - random
	 * </pre>
	 *
	 * @param allowLoop if true then enables selector loops through all list back to first item
	 */
	public CustomFile selectNext(int mode, boolean allowLoop) {
		// Steps over files only; on a failed mount the browser is reset to the root and nothing is
		// selected.
		this.selectedIndex = selectNext(mode, allowLoop, selectedIndex, currentFiles);
		saveHighlightedToDB();
		return getSelected();
	}

	public FileHelper getFileHelper() {
		return fileHelper;
	}

	public void setVirtualAllFolderEnabled(boolean enabled) {
		isVirtualAllEnabled = enabled;
	}

	public void setCustomFileFilter(CustomFileFilter filter) {
		this.filter = filter;
	}

	public void setSpecialFilesHandler(SpecialFilesHandler handler) {
		fileHelper.setSpecialFilesHandler(handler);
	}

	public void setCustomMounts(CustomFile[] mounts) {
		root.setAdditionalMounts(mounts);
	}

	/**
	 * retrieves new files iterator, replacing the previously tracked one
	 */
	public FileBrowser.FilesIterator getFilesIterator() {
		// The iterator gets copies, so later navigation does not change its arrays; only sorted
		// and updateSelection update it explicitly.
		filesIterator = new FilesIteratorImpl(copy(path), copy(currentFiles), selectedIndex);
		return filesIterator;
	}

	public void init() {
		restoreFromDB();
		isInitted = true;
	}

	/**
	 * The same lock as stopAllFSOperations, so an operation cannot be added while operations are
	 * being stopped for an unmount; duplicates are ignored.
	 */
	public void addFSOperation(FSOperation operation) {
		synchronized (fsOperations) {
			if (fsOperations.contains(operation) == false) {
				if (Logger.isDebugOn()) {
					Logger.debug("add fs operation: " + operation);
				}
				fsOperations.add(operation);
			}
		}
	}

	public void removeFSOperation(FSOperation operation) {
		synchronized (fsOperations) {
			if (Logger.isDebugOn()) {
				Logger.debug("remove fs operation: " + operation);
			}
			fsOperations.remove(operation);
		}
	}

	public FSMount dispose(boolean unmount) {
		isInitted = false;
		fileBrowserFactory.removeFileBrowser(applicationName);
		return doDispose(unmount);
	}

	/**
	 * Returns null when no mount is on the path; otherwise the mount is returned whether or not it
	 * was unmounted, and mountedFile is kept.
	 */
	private FSMount doDispose(boolean unmount) {
		if (mountedFile == null) {
			return null;
		}

		if (unmount) {
			unmount();
		}

		return mountedFile.getMount();
	}
	
	//
	// browser methods
	//

	public void initWidget(FileBrowserGUI.FBWInterface fbwInterface) {
		this.fbwInterface = fbwInterface;

		if (Logger.isDebugOn()) {
			Logger.debug("init filebrowser widget");
		}

		if (fbwInterface != null) {
			if (isInitted) {
				if (Logger.isDebugOn()) {
					Logger.debug("fb already initted, set info to widget");
					Logger.debug("path: " + Arrays.asList(path));
					Logger.debug("files count: " + currentFiles.length);
					Logger.debug("selected index: " + selectedIndex);
				}
				fbwInterface.setCurrentFiles(path[path.length - 1], currentFiles, sortingColumn, sortingDirection);
				fbwInterface.setPath(path);
				if (selectedIndex != -1) {
					fbwInterface.setSelected(currentFiles[selectedIndex]);
				}
			} else {
				init();
			}
		}

	}

	//
	// interface methods listeners
	//

	/**
	 * Special listener that handled the events from
	 * FileBrowserGUI - a widget.
	 */
	public CustomFile[] listFiles(CustomFile root) {
		// Widget-driven navigation: updatePath cuts or extends the path, which throws if the
		// directory is in neither. On a failed listing the previous path array is restored and
		// null is returned.
		CustomFile[] oldPath = path;
		// recheck path
		updatePath(root);
		selectedIndex = -1;

		boolean readFiles = readFiles(root, true);
		if (readFiles) {
			saveToDB();
		} else {
			path = oldPath;
		}

		return readFiles ? currentFiles : null;
	}

	// cuts the path back to currentDir, or appends currentDir if it is one of the current files
	private void updatePath(CustomFile currentDir) {
		// An ancestor was chosen: with path [root, usb, music] and usb given, the path becomes
		// [root, usb].
		for (int i = 0; i < path.length; ++i) {
			if (path[i] == currentDir) {
				CustomFile[] newPath = new CustomFile[i + 1];
				System.arraycopy(path, 0, newPath, 0, i + 1);
				path = newPath;
				updateMountFile();
				return;
			}
		}
		// Otherwise the directory must be a child in the current listing and is appended. Both
		// searches compare by identity, so an equal but newly created object does not match.
		for (int i = 0; i < currentFiles.length; ++i) {
			if (currentFiles[i] == currentDir) {
				CustomFile[] newPath = new CustomFile[path.length + 1];
				System.arraycopy(path, 0, newPath, 0, path.length);
				newPath[path.length] = currentDir;
				path = newPath;
				updateMountFile();
				return;
			}
		}
		throw new IllegalStateException("Current dir is not in path or in current files: " + currentDir);
	}

	/**
	 * Called by the widget when files are sorted
	 */
	public void sorted(int column, int direction, CustomFile[] files) {
		// Adopts the widget's reordered array and relocates the selection in it by identity.
		sortingColumn = column;
		sortingDirection = direction;
		this.selectedIndex = selectedIndex == -1 ? -1 : getElementIndex(files, currentFiles[selectedIndex]);
		currentFiles = files;

		// keep the iterator in sync when it browses the same path
		if (filesIterator != null && equals(path, filesIterator.iteratorPath)) {
			filesIterator.iteratorSelectedIndex = filesIterator.iteratorSelectedIndex == -1
					? -1
					: getElementIndex(files, filesIterator.iteratorFiles[filesIterator.iteratorSelectedIndex]);
			filesIterator.iteratorFiles = copy(files);
		}
	}

	/**
	 * Directories are ignored so the highlight lands only on files; the widget is not called back
	 * because the selection came from it.
	 */
	public void setSelectedFile(CustomFile selected) {
		if (selected.isDirectory()) {
			return;
		}

		updateSelection(selected);

		saveHighlightedToDB();
	}

	public CustomFile getRoot() {
		return root;
	}

	/**
	 * A mount whose absolute path is null counts as failed; a warning shows only when the mount
	 * type maps to an error key.
	 */
	public boolean isMountFileOK() {
		boolean isMountFileOK = mountedFile == null || mountedFile.getAbsolutePath() != null;
		if (isMountFileOK == false) {
			String errorKey = getErrorKey();
			if (errorKey != null) {
        		Activator.showWarningDialog(applicationName, errorKey);
			}
		}
        return isMountFileOK;
    }

	//
	// helper functions
	//

	private void updateSelection(CustomFile selected) {
		// Besides setting the index, moves an iterator that browses another path onto the
		// browser's current path and listing.
		for (int i = 0; i < currentFiles.length; ++i) {
			if (currentFiles[i] == selected) {
				this.selectedIndex = i;
				if (filesIterator != null) {
					if (equals(path, filesIterator.iteratorPath) == false) {
						filesIterator.iteratorPath = copy(path);
						filesIterator.iteratorFiles = copy(currentFiles);
					}
					filesIterator.iteratorSelectedIndex = selectedIndex;
				}
				break;
			}
		}
	}

	/**
	 * Operations are stopped before the unmount under the same lock, so none can be registered in
	 * between.
	 */
	private void unmount() {
		// stop all current operations on unmount
		if (Logger.isDebugOn()) {
			Logger.debug("unmount");
		}
		
		synchronized (fsOperations) {
			stopAllFSOperations();
			if (mountedFile != null) {
				if (Logger.isDebugOn()) {
					Logger.debug("real unmount");
				}
				mountedFile.unmount();
			}
		}
	}

	private void stopAllFSOperations() {
		synchronized (fsOperations) {
			FSOperation operation;
			// Each operation is awaited in turn; a failure is logged so the rest are still
			// interrupted and the list is cleared.
			for (Iterator iter = fsOperations.iterator(); iter.hasNext();) {
				operation = (FSOperation)iter.next();
				if (Logger.isDebugOn()) {
					Logger.debug("interrupt fs operation: " + operation);
				}
				try {
					operation.interruptAndWaitForFinish();
				} catch (Throwable t) {
					Logger.error("exception while interrupting operation", t);
				}
				if (Logger.isDebugOn()) {
					Logger.debug("operation finished: " + operation);
				}
			}
			fsOperations.clear();
		}
	}

	/**
	 * @return files under root folder
	 */
	private CustomFile[] getFiles(CustomFile root) {
		// Returns null for a missing or non-directory root or a failed listing. The virtual all
		// folder is added only below the root, not for a FilesHolder, and only when some entry is
		// a directory.
		if (root == null || root.exists() == false || root.isDirectory() == false) {
			// do nothing while root is not a correct
			return null;
		}
		CustomFile[] files;
		files = root.listFiles();
		// listing failed
		if (files == null) {
			return null;
		}
		LinkedList filesList;
		filesList = new LinkedList();
		if (isVirtualAllEnabled && this.root != root && (root instanceof FilesHolder) == false) {
			if (hasSubFolders(files)) {
				VirtualAllFolder virtualAll = new VirtualAllFolderImpl(root, filter);
				filesList.add(virtualAll);
			}
		}
		int i;
		for (i = 0; i < files.length; ++i) {
			if (DIRECTORY_FILTER.accept(files[i])) {
				filesList.add(files[i]);
			}
		}
		for (i = 0; i < files.length; ++i) {
			if (filter.accept(files[i])) {
				filesList.add(files[i]);
			}
		}
		return (CustomFile[])filesList.toArray(new CustomFile[filesList.size()]);
	}

	/**
	 * On failure the previous listing is kept and a warning may show; the result tells callers
	 * whether currentFiles changed.
	 */
	private boolean readFiles(CustomFile root, boolean showErrorDialog) {
		CustomFile[] fillingFiles = getFiles(root);
		if (fillingFiles == null) {
			if (showErrorDialog) {
				String errorKey = getErrorKey();
				if (errorKey != null) {
	        		Activator.showWarningDialog(applicationName, errorKey);
				}
			}
		}
		if (fillingFiles != null) {
			currentFiles = fillingFiles;
		}
		return fillingFiles != null;
	}
	
	/**
	 * Null without a mount or for type -1; types 0 and 3 are network shares, any other type is
	 * storage.
	 */
	private String getErrorKey() {
		if (mountedFile == null) {
			return null;
		}
		int mountType = fileHelper.getMountType(mountedFile);
		switch (mountType) {
		case -1:
			return null;
		// network share mount types
		case 0:
		case 3:
			return NET_SHARE_FAIL;
		default:
			return STORAGE_FAIL;
		}
	}

	//
	// helper static methods
	//

	private static boolean hasSubFolders(CustomFile[] files) {
		for (int i = 0; i < files.length; ++i) {
			if (files[i].isDirectory()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares by identity; returns -1 when absent.
	 */
	private static int getElementIndex(Object[] array, Object element) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] == element) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Works on file-only positions; callers ensure the length is above zero. With 5 files and no
	 * loop, next from 4 gives -1, with loop 0; next from -1 gives 0. Previous from 0 or -1 without
	 * loop gives -1; with loop, from 0 gives 4 and from -1 gives 3.
	 */
	private static int selectNext(int mode, boolean allowLoop, int currentSelectedIndex, int currentFilesLength) {
		int index = -1;
		switch (mode) {
		case 1: // next
			index = currentSelectedIndex == currentFilesLength - 1 && allowLoop == false ? -1 : (currentSelectedIndex + 1) % currentFilesLength;
			break;
		case 2: // previous
			index = currentSelectedIndex <= 0 && allowLoop == false ? -1 : (currentFilesLength + currentSelectedIndex - 1) % currentFilesLength;
			break;
		case 4: // random
			index = getRandomIndex(currentFilesLength, currentSelectedIndex);
			break;
		default:
			throw new IllegalArgumentException();
		}
		return index;
	}
	
	/**
	 * Redraws until the value differs from the current one; with one file it returns 0.
	 */
	private static int getRandomIndex(int total, int current) {
		int value = random.nextInt(total);
		if (total > 1) {
			while (value == current) {
				value = random.nextInt(total);
			}
		}
		return value;
	}

	/**
	 * Copies only the array, so elements keep their identity for the comparisons elsewhere.
	 */
	private static CustomFile[] copy(CustomFile[] files) {
		CustomFile[] result = new CustomFile[files.length];
		for (int i = 0; i < result.length; ++i) {
			result[i] = files[i];
		}
		return result;
	}

	private static boolean equals(CustomFile[] array1, CustomFile[] array2) {
		return Arrays.equals(array1, array2);
	}

	/**
	 * The last mount file on the path wins. Unmount runs when there was no mount, which then only
	 * stops registered operations, or when the mount changed.
	 */
	private void updateMountFile() {
		FSMountFile newMountFile = null;
		for (int i = 0; i < path.length; ++i) {
			if (path[i] instanceof FSMountFile) {
				newMountFile = (FSMountFile)path[i];
			}
		}

		if (Logger.isDebugOn()) {
			Logger.debug("update mount file");
			Logger.debug("old mount: " + mountedFile + ", new mount: " + newMountFile);
		}

		if (mountedFile == null || mountedFile.equals(newMountFile) == false) {
			unmount();
		}

		mountedFile = newMountFile;
	}

	//logic related to selectNext
	private int selectNext(int mode, boolean allowLoop, int currentIndex, CustomFile[] currentFiles) {
		boolean mountFileOK = isMountFileOK();
		if (mountFileOK == false) {
			// return to root to reinit fs
			setPath(null);
			return -1;
		} else {
			int selectedIndex = selectNextExcludingDirs(mode, allowLoop, currentIndex, currentFiles);
			if (fbwInterface != null) {
				fbwInterface.setSelected(selectedIndex != -1 ? currentFiles[selectedIndex] : null);
			}
			return selectedIndex;
		}
	}
	
	// only files are selectable, directories are skipped
	private int selectNextExcludingDirs(int mode, boolean allowLoop, int currentIndex, CustomFile[] currentFiles) {
		int filesCount = 0;
		int filesSelectedIndex = -1;
		boolean[] isFile = new boolean[currentFiles.length];
		for (int i = 0; i < currentFiles.length; ++i) {
			if (i == currentIndex) {
				filesSelectedIndex = filesCount;
			}
			if (currentFiles[i].isDirectory()) {
				isFile[i] = false;
			} else {
				filesCount++;
				isFile[i] = true;
			}
		}
		if (filesCount == 0) {
			return -1;
		}
		int nextFileIndex = selectNext(mode, allowLoop, filesSelectedIndex, filesCount);
		if (nextFileIndex == -1) {
			return -1;
		}
		for (int i = 0; i < isFile.length; ++i) {
			if (isFile[i])
				nextFileIndex--;
			if (nextFileIndex < 0)
				return i;
		}
		return -1;
	}

	//
	// directory filter impl
	//

	private static class DirectoryFilter implements CustomFileFilter {

		public boolean accept(CustomFile file) {
			return file != null && file.isDirectory();
		}
	}

	//
	// iterator impl
	//

	private class FilesIteratorImpl implements FileBrowser.FilesIterator {

		/**
		 * Copies of the browser's arrays, updated by sorted and updateSelection while the iterator
		 * is attached.
		 */
		private CustomFile[] iteratorFiles;
		private CustomFile[] iteratorPath;
		private int iteratorSelectedIndex;

		public FilesIteratorImpl(CustomFile[] path, CustomFile[] files, int selectedIndex) {
			iteratorPath = path;
			iteratorFiles = files;
			iteratorSelectedIndex = selectedIndex;
		}

		public CustomFile selectNext(int mode, boolean allowLoop) {
			// Only when the iterator browses the browser's path is its index mirrored; otherwise
			// the browser's selection is cleared before saving the highlight.
			iteratorSelectedIndex = FileBrowserImpl.this.selectNext(mode, allowLoop, iteratorSelectedIndex, iteratorFiles);
			if (FileBrowserImpl.equals(path, iteratorPath)) {
				FileBrowserImpl.this.selectedIndex = iteratorSelectedIndex;
			} else {
				FileBrowserImpl.this.selectedIndex = -1;
			}
			saveHighlightedToDB();
			return getSelected();
		}

		public CustomFile getSelected() {
			return iteratorSelectedIndex >= 0 && iteratorSelectedIndex < iteratorFiles.length
					? iteratorFiles[iteratorSelectedIndex]
					: null;
		}

		public CustomFile[] getPath() {
			return iteratorPath;
		}

		/**
		 * helper method that should be called from outside to remove reference to iterator in fileBrowser
		 */
		public void dispose() {
			// Detaches from the browser so sorted and updateSelection stop updating it.
			filesIterator = null;
			iteratorFiles = null;
			iteratorPath = null;
		}
	}
}
