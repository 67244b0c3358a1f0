/*
 * Adapts the generic Browser list-and-breadcrumb widget into a file browser. Listings come from
 * Activator keyed by getApplicationName(), and results arrive through setCurrentFiles, which sorts
 * them and queues the list rebuild on the Qt thread. Each selection passes through
 * notifySelectionListener, which first runs a mount check; a failed check or a failed listing
 * falls back to the root folder. Cells of MountFile rows are cached per mount so that USB and SD
 * plug changes can enable or disable them. Scene mouse events are forwarded to external listeners
 * only inside the content bounds, and the handler is re-registered on every initList.
 */
package com.zennotec.cp.impl.gui.filebrowser2.ui;

import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.MountFile;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.browser.Browser;
import com.zennotec.cp.app.gui.additional.browser.BrowserColumnProvider;
import com.zennotec.cp.app.gui.additional.browser.BrowserColumnProviderExt;
import com.zennotec.cp.app.gui.additional.browser.BrowserUtilProvider;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KMouseMotionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.gui.filebrowser2.FileBrowserWidget;
import com.zennotec.cp.gui.filebrowser2.plugin.FileBrowserSelectionListener;
import com.zennotec.cp.gui.filebrowser2.plugin.FileBrowserSelectionListenerExt;
import com.zennotec.cp.impl.gui.filebrowser2.Activator;
import com.zennotec.cp.impl.gui.filebrowser2.FileBrowserGUIImpl;
import com.zennotec.cp.impl.gui.filebrowser2.Logger;
import com.zennotec.cp.sys.utils.TreeNode;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FileBrowserWidgetImpl extends Browser implements FileBrowserWidget {

    /**
     * Content-area bounds; MouseEventHandler drops any event whose point lies outside this
     * rectangle.
     */
    private final QRectF APPLICATION_PAGE_RECT =
        GUIConstants.getContentBounds();

    /**
     * Fixed widget size, chosen by display variant: 591 x 319 when KUtils.is9Inch() is true,
     * otherwise 1006 x 563. The constructor applies it once.
     */
    private final QSizeF SIZE =
        KUtils.is9Inch() ? new QSizeF(591, 319) : new QSizeF(1006, 563);

    private FileBrowserGUIImpl fbGUI;
    private FileBrowser fileBrowser;
    private FileBrowserSelectionListener selectionListener;

    private KMouseListener mouseListener;
    private KMouseMotionListener mouseMotionListener;
    private MouseEventHandler mouseEventHandler = new MouseEventHandler();

    /**
     * Column index to sort by, or -1 for none; set by setCurrentFiles or by a column tap in
     * addSortListener.
     */
    int sortingColumn;
    /**
     * 1 means ascending, 2 descending and -1 none; isToSort and initList read it.
     */
    int sortingDirection;

    /**
     * Last known plug states, written by setUSBEnabled and setSDEnabled and refreshed from
     * Activator whenever a mount cell is created.
     */
    private boolean isUSBPlugged;
    private boolean isSDPlugged;

    // map<MountFile, List<KScrollableComponent>>
    HashMap mountCellComponentsCache;

    KPushButton[] listHeaderButtons;

    /**
     * Gate for setUSBEnabled, setSDEnabled, setSelected and scrollTo. It is false until the first
     * setCurrentFiles call and again after release, so those calls are ignored until a list has
     * been requested.
     */
    private boolean isWidgetInitted;

    public FileBrowserWidgetImpl(FileBrowserGUIImpl fileBrowserGUIImpl) {
        fbGUI = fileBrowserGUIImpl;
        // Starts empty; listComponentCreated adds one entry per MountFile as its row cells are
        // built.
        mountCellComponentsCache = new HashMap(10, .9f);

        setSize(SIZE);
    }

    /**
     * Clears the init flag first so the gated public methods become no-ops, then releases the base
     * class and drops references. The scene listeners are removed before mouseEventHandler is
     * nulled because removal needs the same instance that was registered.
     */
    protected void release() {
        isWidgetInitted = false;
        super.release();
        this.fbGUI = null;
        this.fileBrowser = null;
        this.selectionListener = null;
        this.listHeaderButtons = null;

        removeSceneMouseListeners();
        this.mouseListener = null;
        this.mouseMotionListener = null;
        this.mouseEventHandler = null;

        // The null check makes a repeated release harmless for the cache.
        if (mountCellComponentsCache != null) {
            mountCellComponentsCache.clear();
            mountCellComponentsCache = null;
        }
    }

    /**
     * Every Activator call in this class is keyed by this name, so before init stores a
     * FileBrowser they all use the fallback.
     */
    public String getApplicationName() {
        return fileBrowser != null ? fileBrowser.getApplicationName()
            : "CP-FILE";
    }

    /**
     * sets the widget width in list columns
     */
    public void setListWidthInColumns(int widthInColumns) {
        // Converts a column count into a pixel width through GUIConstants.getCellWidth.
        setWidth(GUIConstants.getCellWidth(widthInColumns));
    }

    public void addListHeaderButtons(KPushButton[] buttons) {
        this.listHeaderButtons = buttons;
    }

    public void setMouseListener(KMouseListener l) {
        this.mouseListener = l;
    }

    public void setMouseMotionListener(KMouseMotionListener l) {
        this.mouseMotionListener = l;
    }

    /**
     * Rejects a null FileBrowser and stores it before calling super.init, so getApplicationName
     * already returns the browser's name when the root is fetched. Long jobs that the base class
     * requests are routed to Activator with this widget as owner.
     */
    public void init(FileBrowser fileBrowser,
        BrowserColumnProvider columnProvider,
        FileBrowserSelectionListener selectionListener) {

        if (fileBrowser == null) {
            throw new IllegalArgumentException("File Browser MUST NOT be null!");
        }

        this.fileBrowser = fileBrowser;
        this.selectionListener = selectionListener;

        super.init(columnProvider, null, new BrowserUtilProvider() {
                public void executeLongJob(InterruptableJob job,
                    String jobName,
                    String dialogText) {
                    Activator
                        .executeLongJob(job,
                            jobName,
                            dialogText,
                            FileBrowserWidgetImpl.this);
                }
            },
            Activator.getRoot(getApplicationName()));
    }

    /**
     * Ignored before the first list; otherwise records the state and updates cells of mount type
     * 1, the type listComponentCreated checks against Activator.isUSBPlugged.
     */
    public void setUSBEnabled(boolean isEnabled) {
        if (!isWidgetInitted) {
            return;
        }

        this.isUSBPlugged = isEnabled;
        setExternalDataEnabled(isEnabled, 1);
    }

    /**
     * Same as setUSBEnabled but for mount type 2, which listComponentCreated pairs with
     * Activator.isSDPlugged.
     */
    public void setSDEnabled(boolean isEnabled) {
        if (!isWidgetInitted) {
            return;
        }

        this.isSDPlugged = isEnabled;
        setExternalDataEnabled(isEnabled, 2);
    }

    /**
     * Linear scan; an empty path returns false.
     */
    private static boolean pathContainsMount(CustomFile[] path) {
        for (int i = 0; i < path.length; i++) {
            if (path[i] instanceof MountFile) {
                return true;
            }
        }

        return false;
    }

    /**
     * If the breadcrumb path runs through a mount of this type, shows the folder above that mount,
     * then trims the breadcrumb at the mount and toggles its cached cells. Otherwise it only
     * toggles the cells of every cached mount of this type. Example: with path root, USB mount,
     * folder, a type-1 change shows root and cuts the breadcrumb from the mount.
     */
    private void setExternalDataEnabled(final boolean isEnabled, final int type) {
        final CustomFile[] currentPath =
            parseFiles(super.breadCrumb.getCurrentPath());

        if (pathContainsMount(currentPath)) {
            // Starting at 1 guarantees that currentPath[i - 1] exists, so element 0 is never
            // treated as a mount to leave.
            for (int i = 1; i < currentPath.length; i++) {

                final CustomFile file = currentPath[i];

                if (file instanceof MountFile &&
                    ((MountFile) file).getMountType() == type) {
                    // The plain Runnable enters the Qt thread itself with invokeAndWait before
                    // touching the breadcrumb or the cells.
                    showFiles(currentPath[i - 1], new Runnable() {
                            public void run() {
                                QCoreApplication
                                    .invokeAndWait(new QTRunnable() {

                                        public void safeRun() {
                                            breadCrumb.removeFrom(file, true);

                                            List components =
                                                (List) mountCellComponentsCache
                                                    .get(file);
                                            if (components != null) {
                                                Iterator componentIterator =
                                                    components
                                                        .iterator();
                                                while (componentIterator
                                                    .hasNext()) {
                                                    KScrollableComponent component =
                                                        (KScrollableComponent) componentIterator
                                                            .next();
                                                    // The cache is only added to (release clears it), so
                                                    // it can hold disposed components; those are
                                                    // skipped.
                                                    if (!component
                                                        .isDisposed()) {
                                                        component
                                                            .setEnabled(isEnabled);
                                                    }
                                                }
                                            }
                                        }
                                    });
                            }
                        });
                    // Only the first, outermost matching mount in the path is handled.
                    break;
                }
            }
        }
        else {
            // no mount in the current path: update the cells of all mounts
            // of this type

            QCoreApplication.invokeAndWait(new QTRunnable() {

                    public void safeRun() {
                        for (Iterator it =
                            mountCellComponentsCache.keySet().iterator();
                            it.hasNext();) {
                            // The cast holds because listComponentCreated stores only MountFile
                            // keys.
                            MountFile file = (MountFile) it.next();

                            if (file.getMountType() == type) {
                                List components =
                                    (List) mountCellComponentsCache
                                        .get(file);
                                if (components != null) {
                                    Iterator componentIterator =
                                        components.iterator();
                                    while (componentIterator.hasNext()) {
                                        KScrollableComponent component =
                                            (KScrollableComponent) componentIterator
                                                .next();
                                        if (!component.isDisposed()) {
                                            component.setEnabled(isEnabled);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

        }
    }

    /**
     * casts the given tree nodes to custom files
     */
    static CustomFile[] parseFiles(Object[] files) {
        // An empty input gives an empty array; any element that is not a CustomFile throws
        // ClassCastException.
        CustomFile[] resultFiles = new CustomFile[files.length];
        for (int i = 0; i < resultFiles.length; i++) {
            resultFiles[i] = (CustomFile) files[i];
        }

        return resultFiles;
    }

    /**
     * shows the given files without sorting
     */
    public void setCurrentFiles(CustomFile currentFile, CustomFile[] files) {
        // Passing -1 for both column and direction makes isToSort false.
        setCurrentFiles(currentFile, files, -1, -1);
    }

    /**
     * shows the given files
     * sortingDirection can have values:
     * 1 - ascending
     * 2 - descending
     * -1 - none
     */
    public void setCurrentFiles(CustomFile currentFile,
        CustomFile[] files,
        int sortingColumn,
        int sortingDirection) {
        // Stored before initList because isToSort and the comparator choice read these fields.
        this.sortingColumn = sortingColumn;
        this.sortingDirection = sortingDirection;

        initList(currentFile, files);

        // initList only queues the rebuild with invokeLater, so the flag turns true before the new
        // rows are on screen.
        isWidgetInitted = true;
    }

    /**
     * sets the breadcrumb path
     */
    public void setPath(final CustomFile[] path) {
        // The breadcrumb update is queued; the notification below runs at once on the calling
        // thread. The path must be non-empty.
        QCoreApplication.invokeLater(new QTRunnable() {

                public void safeRun() {
                    breadCrumb.setPath(path);
                }
            });

        // Reports the last element, the folder now shown, with executeSync true so the mount check
        // runs inline.
        notifySelectionListener(path[path.length - 1],
            "source/other",
            true);
    }

    /**
     * marks the file as selected and
     * fires the selection listener for it if any
     */
    public void setSelected(CustomFile file) {
        if (!isWidgetInitted) {
            return;
        }

        if (Logger.isDebugOn()) {
            Logger.debug("set selected file: " + file);
        }

        // Blocks until SelectFileRunnable has run on the Qt thread, so the row is selected before
        // the listener hears of it.
        QCoreApplication.invokeAndWait(new SelectFileRunnable(this, file));

        // "source/other" keeps notifySelectionListener from calling Activator.setSelected, which
        // only happens for "source/fb".
        notifySelectionListener(file,
            "source/other",
            true);
    }

    /**
     * Asks Activator whether the mount for this application is usable, then runs doAfterCheckIfOk
     * or falls back to the root via mountError. With isInJob true the check runs on the caller's
     * thread; otherwise it runs as a long job with the given titles.
     */
    private void checkMount(boolean isInJob, final Runnable doAfterCheckIfOk) {

        InterruptableJob mountCheck = new InterruptableJob() {

                public void run() {
                    boolean isMountOk =
                        Activator
                            .isMountOK(FileBrowserWidgetImpl.this
                                .getApplicationName());
                    if (isMountOk) {
                        doAfterCheckIfOk.run();
                    } else {
                        FileBrowserWidgetImpl.this.mountError();
                    }
                }

                // Interrupting has no effect; the check always runs to completion.
                public void interrupt() {
                }
            };

        if (isInJob) {
            mountCheck.run();
        } else {
            Activator
                .executeLongJob(mountCheck,
                    3000,
                    "Check mount",
                    "Check mount",
                    this);
        }
    }

    /**
     * A failed mount check resets the list to the root folder and trims the breadcrumb there.
     */
    private void mountError() {
        listRootFolderSync();
    }

    /**
     * scrolls the list to the specified file
     */
    public void scrollTo(final CustomFile scrollFile) {
        if (!isWidgetInitted) {
            return;
        }

        // Blocks until ScrollToFileRunnable has run on the Qt thread.
        QCoreApplication.invokeAndWait(new ScrollToFileRunnable(this, scrollFile));
    }

    /**
     * Runs in a long job: tells an extended listener that initialisation has begun, then lets
     * Activator initialise the widget for this application with fbGUI.
     */
    protected void initBrowser() {
        Activator.executeLongJob(new InterruptableJob() {

                public void run() {
                    if (selectionListener instanceof FileBrowserSelectionListenerExt) {
                        ((FileBrowserSelectionListenerExt) selectionListener)
                            .fileBrowserInitializing();
                    }

                    Activator.initWidget(getApplicationName(), fbGUI);
                }

                public void interrupt() {
                }
            }, "Init browser", "Init browser", this);

    }

    /**
     * sorts the items if a sorting is set and fills the list on the Qt thread
     */
    protected void initList(final TreeNode currentItem, TreeNode[] items) {
        // Removing first means the add at the end leaves at most one registration of the handler,
        // however often initList runs.
        removeSceneMouseListeners();
        // Its columns stay null when the extended provider supplies the comparator, because only
        // the fallback sorter path builds them.
        final ListColumns columnsWrapper = new ListColumns();

        if (isToSort()) {
            Comparator sorter = null;
            // An extended provider gives the comparator for the column directly; otherwise the
            // columns are built and the sorting column's own sorter is used.
            if (browserColumnProvider instanceof BrowserColumnProviderExt) {
                sorter =
                    ((BrowserColumnProviderExt) browserColumnProvider)
                        .getListComparator(sortingColumn);
            } else {
                columnsWrapper.listColumns =
                    getColumns(currentItem, items);
                sorter = columnsWrapper.listColumns[sortingColumn].getSorter();
            }
            // Sorts in place, so the caller's array is reordered too.
            Arrays.sort(items, sorter);

            // Descending order is the reverse of the ascending sort. Example: b, a, c sorts to a,
            // b, c, then reverses to c, b, a. Arrays.asList is a view over items, so reverse
            // reorders the array itself, and toArray(items) writes into that same array because
            // the sizes match.
            if (sortingDirection == 2) {
                List list = Arrays.asList(items);
                Collections.reverse(list);
                items = (TreeNode[]) list.toArray(items);
            }
        }

        final TreeNode[] sortedItems = items;
        // The rebuild is queued on the Qt thread, and this method returns before it runs.
        QCoreApplication.invokeLater(new RebuildListRunnable(this, columnsWrapper, currentItem, sortedItems));
            addSceneMouseListeners();
    }

    /**
     * Sorts only when both values are set and, once a list exists, the column index is below its
     * column count; before the first list browserList is null and any index passes. Example:
     * sortingColumn 3 with 3 columns gives false.
     */
    final boolean isToSort() {
        return sortingColumn != -1
            && sortingDirection != -1
            && (browserList == null || browserList.getColumnsCount() >
                sortingColumn);
    }

    /**
     * Maps 1 to 1; every other value, including 2 and -1, maps to -1.
     */
    final int parseSortingDirection(int sortingDirection) {
        return sortingDirection == 1 ? 1 : -1;
    }

    /**
     * Hooks every column of the current list, and long and short releases act the same. The
     * direction is 1 when the column reports a positive sort direction, otherwise 2. Nothing is
     * re-sorted here; the current elements go to Activator.sorted.
     */
    final void addSortListener() {
        int columnsCount = this.browserList.getColumnsCount();
        for (int i = 0; i < columnsCount; i++) {
            final KListColumn column = this.browserList.getColumn(i);
            final int index = i;
            column.addKActionListener(new KActionAdapter() {

                    public void releasedLong(KAction action) {
                        releasedShort(action);
                    }

                    public void releasedShort(KAction action) {
                        FileBrowserWidgetImpl.this.sortingColumn = index;
                        FileBrowserWidgetImpl.this.sortingDirection =
                            column.getSortDirection() > 0 ? 1 : 2;

                        Activator
                            .sorted(getApplicationName(),
                                sortingColumn,
                                sortingDirection,
                                parseFiles(browserList.getElements()));
                    }

                });
        }
    }

    /**
     * Listing is delegated to Activator; parent must be a CustomFile.
     */
    protected TreeNode[] getChildren(TreeNode parent) {
        return Activator
            .listFiles(getApplicationName(), (CustomFile) parent);
    }

    /**
     * Selections made in the list are tagged "source/fb" and not synchronous, so the mount check
     * runs as a long job.
     */
    protected void notifySelectionListener(TreeNode treeItem) {
        notifySelectionListener(treeItem,
            "source/fb",
            false);
    }

    protected void notifySelectionListener(final TreeNode treeItem,
        final Object source,
        boolean executeSync) {

        checkMount(executeSync, new Runnable() {

                public void run() {
                    // String literals are interned, so this identity test matches the "source/fb"
                    // literal passed within this class. Only non-directory files picked in the
                    // list reach Activator.setSelected.
                    if (source == "source/fb"
                        && treeItem != null
                        && !((CustomFile) treeItem).isDirectory()) {
                        Activator
                            .setSelected(getApplicationName(),
                                (CustomFile) treeItem);
                    }

                    if (FileBrowserWidgetImpl.this.selectionListener != null) {
                        if (Logger.isDebugOn()) {
                            Logger
                                .debug("notify selection listener for selected item: " +
                                    treeItem);
                        }

                        final CustomFile selectedFile =
                            (CustomFile) treeItem;

                        if (selectedFile != null
                            && selectedFile.isDirectory()) {
                            // Entering the root is reported as null rather than the root node.
                            FileBrowserWidgetImpl.this.selectionListener
                                .directoryEntered(selectedFile != root ? selectedFile
                                    : null);
                        } else {
                            // Non-directories, including a null item, are passed on synchronously
                            // because this already runs inside the mount check.
                            fileSelected(selectedFile, source, true);
                        }
                    }
                }
            });
    }

    /**
     * For mount rows, caches each cell once per MountFile and sets its enabled state from
     * Activator's live plug state, not from the stored flags; type 1 is checked against USB and
     * type 2 against SD.
     */
    protected void listComponentCreated(Object fbItem,
        int column,
        KScrollableComponent component) {
        if (fbItem instanceof MountFile) {

            List components = (List) mountCellComponentsCache.get(fbItem);
            if (components == null) {
                components = new LinkedList();
                mountCellComponentsCache.put(fbItem, components);
            }

            if (!components.contains(component)) {
                components.add(component);
            }

            MountFile mountFile = (MountFile) fbItem;
            if (mountFile.getMountType() == 1) {
                isUSBPlugged = Activator.isUSBPlugged();
                component.setEnabled(isUSBPlugged);
            } else if (mountFile.getMountType() == 2) {
                isSDPlugged = Activator.isSDPlugged();
                component.setEnabled(isSDPlugged);
            }
        }
    }

    protected void showFilesSync(final TreeNode file,
        final Runnable runAfter,
        boolean forceUpdate,
        boolean isFromBrowser) {
        // Only 1 and 4 are acted on: 1 leads to the post-show steps, 4 to the failure path; any
        // other result does nothing further.
        int res = -1;
        boolean doPostShow = true;
        // Asking again for the shown item without forceUpdate counts as success but skips listing,
        // notification and runAfter.
        if (currentItem == file && !forceUpdate) {

            res = 1;
            doPostShow = false;
        } else {
            if (isFromBrowser
                && selectionListener instanceof FileBrowserSelectionListenerExt) {
                ((FileBrowserSelectionListenerExt) selectionListener)
                    .directoryListingStarted((CustomFile) file);
            }

            res = listFiles(file);
        }

        if (res == 1) {
            if (doPostShow) {
                if (isFromBrowser) {
                    notifySelectionListener(file, "source/fb", true);
                }

                if (runAfter != null) {
                    // QTRunnables are queued on the Qt thread; other runnables run in a background
                    // job through Activator.execute.
                    if (runAfter instanceof QTRunnable) {
                        QCoreApplication.invokeLater(runAfter);
                    } else {
                        // non-Qt runnables are executed in a background job
                        Activator.execute(runAfter, "Do after list");

                    }
                }
            }
        } else if (res == 4) {
            if (isFromBrowser
                && selectionListener instanceof FileBrowserSelectionListenerExt) {
                ((FileBrowserSelectionListenerExt) selectionListener)
                    .directoryListingFailed((CustomFile) file);
            }

            QCoreApplication.invokeLater(new QTRunnable() {

                    public void safeRun() {
                        // Clears the selection after a failed listing.
                        browserList.setSelectedRow(-1);
                    }
                });

            // Falls back to the root unless the root itself failed, which stops the fallback from
            // repeating.
            if (file != root) {
                listRootFolderSync();
            }
        }
    }

    /**
     * Calls run directly, so the root listing happens on the current thread; afterwards the
     * breadcrumb is trimmed to the root on the Qt thread.
     */
    private void listRootFolderSync() {
        ShowFilesThread showRootFolderThread =
            new ShowFilesThread(root, root.getName(),
                new QTRunnable() {

                    public void safeRun() {
                        breadCrumb.removeFrom(root, false);
                    }
                });

        showRootFolderThread.run();
    }

    /**
     * With sync true the job runs on the caller's thread; otherwise it runs as a long job.
     * Exceptions that reach this method are logged and not rethrown.
     */
    private void fileSelected(final CustomFile file,
        final Object source,
        boolean sync) {
        try {
            if (sync) {
                new FileSelectedThread(file, source).run();
            } else {
                Activator
                    .executeLongJob(new FileSelectedThread(file, source),
                        3000,
                        "Select File",
                        "Select File",
                        this);
            }
        } catch (Exception e) {
            Logger
                .error("Exception while selecting file!", e);
        }
    }

    /**
     * Reads selectionListener when it runs, so a release in between leaves it null and the call is
     * skipped.
     */
    private class FileSelectedThread implements InterruptableJob {
        private CustomFile file;
        private final Object source;

        public FileSelectedThread(CustomFile file, Object source) {
            this.file = file;
            this.source = source;
        }

        public void run() {
            if (selectionListener != null) {
                selectionListener.fileSelected(file, source);
            }
        }

        public void interrupt() {

        }
    }

    /**
     * Holder that initList hands to RebuildListRunnable, so columns built for sorting travel with
     * the rebuild request.
     */
    static class ListColumns {
        KListColumn[] listColumns;

        private ListColumns() {
        }
    }

    /**
     * Forwards scene events only when the matching external listener is set and the event point
     * lies inside APPLICATION_PAGE_RECT.
     */
    private class MouseEventHandler implements KMouseListener,
            KMouseMotionListener {

        public void mouseDragged(KMouseEvent event) {
            if (mouseMotionListener != null &&
                APPLICATION_PAGE_RECT.contains(event.x, event.y)) {
                mouseMotionListener.mouseDragged(event);
            }
        }

        public void mousePressed(KMouseEvent event) {
            if (mouseListener != null &&
                APPLICATION_PAGE_RECT.contains(event.x, event.y)) {
                mouseListener.mousePressed(event);
            }
        }

        public void mouseReleased(KMouseEvent event) {
            if (mouseListener != null &&
                APPLICATION_PAGE_RECT.contains(event.x, event.y)) {
                mouseListener.mouseReleased(event);
            }
        }

    }

    private void addSceneMouseListeners() {
        // Without a scene nothing is registered.
        KScene scene = KUtils.getScene();
        if (scene != null) {
            scene.addMouseListener(mouseEventHandler);
            scene.addMouseMotionListener(mouseEventHandler);
        }
    }

    private void removeSceneMouseListeners() {
        // Without a scene nothing is removed.
        KScene scene = KUtils.getScene();
        if (scene != null) {
            scene.removeMouseListener(mouseEventHandler);
            scene.removeMouseMotionListener(mouseEventHandler);
        }
    }

}
