/*
 * Builds a settings panel that imports or exports the mobile application database through an
 * embedded file browser. The constructor checks the mode and gets the browser GUI from the CP-FILE
 * service. It wires that GUI to a FileBrowser from the OSGi FileBrowserFactory and to a column
 * provider for the mode, then adds an action button that starts disabled. The browser callbacks
 * fileSelected and directoryEntered switch the button on and off. Pressing it runs doImport or
 * doExport inside a wait dialog, streaming a .bme file into or out of MobileApplication, and
 * failures are logged rather than rethrown.
 */
package com.zennotec.cp.impl.gui.mobile;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowserFactory;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.CustomFileFilter;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.FileNameComponent;
import com.zennotec.cp.app.gui.additional.browser.BrowserColumnProvider;
import com.zennotec.cp.app.gui.additional.browser.BrowserColumnProviderExt;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.mobile.MobileApplication;
import com.zennotec.cp.gui.filebrowser2.FileBrowserWidget;
import com.zennotec.cp.gui.filebrowser2.plugin.FileBrowserSelectionListener;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.utils.TreeNode;
import com.trolltech.qt.core.QCoreApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ImportExportPanel extends BaseSettingsPanel implements FileBrowserSelectionListener {

    /**
     * Mode values; the constructor rejects any other value through checkType.
     */
    public static final int IMPORT = 1;
    public static final int EXPORT = 2;
    /**
     * Reference names handed to FileBrowserFactory.getFileBrowser, picked by getType from the
     * mode.
     */
    public static final String IMPORT_FB_REF = "MOBILE_IMPORT"; //$NON-NLS-1$
    public static final String EXPORT_FB_REF = "MOBILE_EXPORT"; //$NON-NLS-1$

    /**
     * One comparator shared by every column of both column providers.
     */
    private static final Comparator SORTER = new Sorter();

    private KMultipartImage IMPORT_ICON = KSkinManager.getImage("06", "177");
    private KMultipartImage EXPORT_ICON = KSkinManager.getImage("06", "176");

    private int type;
    private BundleContext bc;
    private ApplicationContext context;
    /**
     * Assigned as a side effect inside getFileBrowserComponent; doExport reads its path and
     * doImport its selection. It stays null when no FileBrowserFactory is registered.
     */
    private FileBrowser fileBrowser;
    KPushButton actionButton;
    /**
     * Filled lazily by getSerialNumber and kept once non-null.
     */
    private String serialNumber;

    public ImportExportPanel(BundleContext bc,
            ApplicationContext context, int type) {
        super(null, null, null);
        // Validates before any field is set, so a bad mode fails at once with
        // IllegalArgumentException.
        ImportExportPanel.checkType(type);
        this.bc = bc;
        this.context = context;
        this.type = type;
        // Must come after the assignments, because initPanel reads bc, context and the mode.
        initPanel(type);
    }

    private static void checkType(int type) {
        if (type != IMPORT && type != EXPORT) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Every non-IMPORT value maps to the export key; this is correct only because checkType has
     * already run.
     */
    private static String getType(int type) {
        if (type == IMPORT) {
            return IMPORT_FB_REF;
        }
        return EXPORT_FB_REF;
    }

    private void initPanel(int type) {
        KComponent fileBrowserComponent = getFileBrowserComponent(type);
        // A missing CP-FILE service or GUI makes construction fail here.
        if (fileBrowserComponent == null) {
            throw new IllegalStateException();
        }
        // Add file browser component
        this.add(fileBrowserComponent);
        // Action button
        actionButton = getActionButton(type);
        actionButton.setWidth(GUIConstants.getCellWidth(2));
        
        actionButton.addKActionListener(new KActionAdapter() {

            @Override
            public void releasedLong(KAction action) {
                // A long press behaves exactly like a short one.
                releasedShort(action);
            }

            @Override
            public void releasedShort(KAction action) {
                // The transparency reset is queued onto the Qt GUI thread, and doAction starts
                // right away without waiting for it.
                QCoreApplication.invokeLater(new QTRunnable() {

                    @Override
                    public void safeRun() {
                        actionButton.setTransparent(false);
                    }
                });
                doAction();
                
            }
        });
        
        // Stays disabled until the browser reports a selected file or, in export mode, an entered
        // directory.
        actionButton.setEnabled(false);
        actionButton.setLocation(GUIConstants.getCellLocation(
                GUIConstants.getLastCellRow(), 0));
        this.add(actionButton);
    }

    final void doAction() {
        // The same word is used for both text arguments of jobWaitDialog.
        String action = (type == IMPORT) ? "Import" : "Export";
        context.jobWaitDialog(new InterruptableJob() {

            @Override
            public void run() {
                if (type == IMPORT) {
                    doImport();
                } else {
                    doExport();
                }
            }

            // Does nothing, so an import or export that has started runs to completion.
            @Override
            public void interrupt() {
            }
        }, 0, action, action, this);
    }
    
    private MobileApplication getMobileApplication() {
        // Casts the context's application service; a ClassCastException here is caught and logged
        // by doImport or doExport.
        return (MobileApplication) context.getApplicationService();
    }

    private void doExport() {
        OutputStream os = null;
        try {
            // Any exception, including the IllegalStateException from createExportFile, is logged
            // and not rethrown, so the caller gets no failure signal.
            File exportFile = createExportFile();
            os = new BufferedOutputStream(new FileOutputStream(exportFile));
            getMobileApplication().exportDB(os);
        } catch (Exception e) {
            Logger.error("Problem while exporting!", e);
        } finally {
            if (os != null) {
                try {
                    // Closing flushes the buffer; an IOException from it is ignored.
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private File createExportFile() throws IOException {
        String exportFileName = generateExportFileName();
        CustomFile[] path = fileBrowser.getPath();
        // The last entry of the browser path is the target directory; an empty path throws
        // ArrayIndexOutOfBoundsException, which doExport logs.
        String absolutePath = path[path.length - 1].getAbsolutePath();
        File file = new File(absolutePath, exportFileName);
        // An existing file is reused, and FileOutputStream then truncates and overwrites it.
        if (!file.exists()) {
            // up to three attempts to create the file
            for (int i = 0;; i++) {
                // createNewFile returning false counts as a failed attempt. Attempts at i = 0, 1
                // and 2 all failing reach the throw, so there are three tries. An IOException from
                // createNewFile propagates at once without a retry.
                if (file.createNewFile()) {
                    break;
                }
                if (i == 2) {
                    throw new IllegalStateException("Export file cannot be created in the selected directory!");
                }
            }
        }
        return file;
    }
    
    private String generateExportFileName() {
        // For example, serial 1234 gives panel-1234.bme, while a null or empty serial gives
        // panel.bme.
        String sn = getSerialNumber();
        return new StringBuffer()
            .append("panel")
            .append((sn == null || sn.length() == 0) ? "" : "-" + sn)
            .append(".bme")
            .toString();
    }

    private void doImport() {
        InputStream is = null;
        try {
            // Uses the browser's current selection; a missing selection or a missing file ends in
            // an exception that is logged below.
            File importFile = getImportFile();
            is = new BufferedInputStream(new FileInputStream(importFile));
            getMobileApplication().importDB(is);
        } catch (Exception e) {
            Logger.error("Problem while importing!", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private File getImportFile() {
        // A null selection throws NullPointerException here, which doImport catches and logs.
        String absolutePath = fileBrowser.getSelected().getAbsolutePath();
        File file = new File(absolutePath);
        if (!file.exists()) {
            throw new IllegalStateException("Import file does not exist!");
        }
        return file;
    }

    private KPushButton getActionButton(int type) {
        KPushButton button = getButton("");
        // Icon only, because the button text is empty.
        button.setIcon((type == IMPORT) ? IMPORT_ICON : EXPORT_ICON);
        return button;
    }

    private FileBrowser getFileBrowser(int type) {
        // Looked up on every call; without a factory this returns null and the fileBrowser field
        // stays null.
        ServiceReference sRef = bc.getServiceReference(FileBrowserFactory.class.getName());
        if (sRef != null) {
            FileBrowserFactory fbFactory = (FileBrowserFactory) bc.getService(sRef);
            bc.ungetService(sRef);
            FileBrowser fileBrowser = fbFactory.getFileBrowser(getType(type));
            fileBrowser.setCustomFileFilter(new CustomFileFilter() {
                
                @Override
                public boolean accept(CustomFile file) {
                    // Accepts only non-directory entries ending in .bme, and only in import mode;
                    // in export mode it returns false for every entry.
                    return type == IMPORT && !file.isDirectory() && file.getName().endsWith(".bme");
                }
            });
            return fileBrowser;
        }
        return null;
    }
    
    private String getSerialNumber() {
        // While AtmelHandler is not registered, or it returns null, the lookup is retried on each
        // call and null is returned, which gives the plain file name.
        if (serialNumber == null) {
            ServiceReference sRef = bc.getServiceReference(AtmelHandler.class.getName());
            if (sRef != null) {
                AtmelHandler handler = (AtmelHandler) bc.getService(sRef);
                serialNumber = handler.getSerialNumber();
            }
        }
        return serialNumber;
    }
    
    private ApplicationLocalizer getImportLocalizer() {
        // The CP-IMPORT service result is used without a null check.
        return context.getApplicationService("CP-IMPORT", -1).getLocalizer();
    }
    
    private ApplicationLocalizer getExportLocalizer() {
        return context.getApplicationService("CP-EXPORT", -1).getLocalizer();
    }

    /**
     * The default branch cannot be reached once checkType has passed.
     */
    private BrowserColumnProvider getColumnProvider(int type) {
        switch (type) {
            case IMPORT:
                return new ImportColumnProvider(getImportLocalizer());
            case EXPORT:
                return new ExportColumnProvider(getExportLocalizer());
            default:
                throw new IllegalArgumentException();
        }
    }

    private KComponent getFileBrowserComponent(int type) {
        // Returns null when the CP-FILE service or its GUI is missing; initPanel turns that into
        // IllegalStateException.
        ApplicationService fbs = context.getApplicationService("CP-FILE", -1);
        if (fbs == null) {
            return null;
        }
        ApplicationGUI fbGUI = context.createApplicationGUI(fbs);
        if (fbGUI == null) {
            return null;
        }
        KComponent fbComp = fbGUI.getUI();
        // Assumes the file service's UI is a FileBrowserWidget; any other type throws
        // ClassCastException.
        FileBrowserWidget fBrowserWidget = (FileBrowserWidget) fbComp;
        fbComp.setLocation(0d, 0d);
        fbComp.setHeight(GUIConstants.getCellHeight(GUIConstants.getLastCellRow()));
        fBrowserWidget.setListWidthInColumns(2);
        // Sets the fileBrowser field and registers this panel as selection listener, so the
        // browser's callbacks drive the action button.
        fBrowserWidget.init(fileBrowser = getFileBrowser(type),
                getColumnProvider(type), this);
        return fbComp;
    }

    public void fileSelected(CustomFile selectedFile, Object source) {
        // Any reported selection enables the button, whatever the mode.
        actionButton.setEnabled(true);
    }

    public void directoryEntered(CustomFile directory) {
        // In import mode, entering a directory disables the button until a file is selected again;
        // in export mode, any non-null directory enables it.
        actionButton.setEnabled(type == EXPORT && directory != null);
    }
    
    /**
     * Two 50-wide columns, name and type. Directories show an arrow in the type column, and files
     * show the localized SETTINGS.MOBILE.DB.FILE text.
     */
    private class ImportColumnProvider implements
            BrowserColumnProviderExt {

        private KMultipartImage ARROW_ICON = KSkinManager.getImage("08", "012");
        private KMultipartImage ARROW_ICON_RTL = KSkinManager.getImage("08", "034");
        private KMultipartImage PROJECT_ICON = KSkinManager.getImage("08", "047");
        private KMultipartImage DIRECTORY_ICON = KSkinManager.getImage("08", "011");
        private ApplicationLocalizer localizer;

        public ImportColumnProvider(ApplicationLocalizer localizer) {
            this.localizer = localizer;
        }

        public KListColumn[] getListColumns(TreeNode parent,
                TreeNode[] children) {
            KListColumn[] result = new KListColumn[2];
            // Headers come from the CP-IMPORT localizer, while the file type cell text comes from
            // the mobile application's own localizer.
            result[0] = getListColumn(localizer.getLocalizedProperty("Import.HEADER_NAME"), true, 50, SORTER);
            result[1] = getListColumn(localizer.getLocalizedProperty("Import.HEADER_TYPE"), true, 50, SORTER);
            return result;
        }

        @Override
        public KScrollableComponent getListCellComponent(TreeNode node,
                int column) {
            CustomFile file = (CustomFile) node;
            if (file.isDirectory()) {
                switch (column) {
                    case 0:
                        return new FileNameComponent(file.getName(),
                                DIRECTORY_ICON, false, 50);
                    case 1:
                        KLabel label = new KLabel();
                        // Picks the mirrored arrow when the label reports right-to-left layout.
                        label.setIcon(label.isRTL() ? ARROW_ICON_RTL : ARROW_ICON);
                        return label;
                }
            } else {
                switch (column) {
                    case 0:
                        return new FileNameComponent(file.getName(),
                                PROJECT_ICON, false, 50);
                    case 1:
                        return new KLabel(context.getApplicationService().getLocalizer().
                                getLocalizedProperty("SETTINGS.MOBILE.DB.FILE"));
                }
            }
            // Reached for any column other than 0 or 1.
            return null;
        }

        public Comparator getListComparator(int columnNumber) {
            return SORTER;
        }

    }

    /**
     * One 100-wide column that lists existing entries with a directory icon.
     */
    private class ExportColumnProvider implements BrowserColumnProviderExt {

        private KMultipartImage DIRECTORY_ICON = KSkinManager.getImage("08", "011");
        ApplicationLocalizer localizer;
    
        public ExportColumnProvider(ApplicationLocalizer localizer) {
            this.localizer = localizer;
        }
    
        public KListColumn[] getListColumns(TreeNode parent,
                TreeNode[] children) {
            KListColumn[] result = new KListColumn[1];
            result[0] = getListColumn(localizer.getLocalizedProperty("Export.HEADER_ROOT"), true, 100, SORTER);
            return result;
        }
    
        public KScrollableComponent getListCellComponent(TreeNode node,
                int column) {
            CustomFile file = (CustomFile) node;
            // A null or non-existing entry yields no cell component.
            if (file != null) {
                if (file.exists()) {
                    return new FileNameComponent(file.getName(),
                            DIRECTORY_ICON, true, 100);
                }
            }
            return null;
        }
    
        public Comparator getListComparator(int columnNumber) {
            return SORTER;
        }
    
    }

    /**
     * Compares String.valueOf of both objects, so order follows each node's toString and a null
     * sorts as the text null. The comparison is case-sensitive: B sorts before a, because
     * uppercase letters have lower char codes.
     */
    private static class Sorter implements Comparator {

        @SuppressWarnings("unchecked")
        public int compare(Object o1, Object o2) {
            return String.valueOf(o1).compareTo(String.valueOf(o2));
        }
    }
    
    /**
     * Shared helper that builds a column for both providers.
     */
    public static KListColumn getListColumn(String text, boolean resizable,
            int minWidth, Comparator sorter) {
        KListColumn column = new KListColumn(text);
        column.setResizable(resizable);
        column.setMinWidth(minWidth);
        column.setSorter(sorter);
        return column;
    }

}
