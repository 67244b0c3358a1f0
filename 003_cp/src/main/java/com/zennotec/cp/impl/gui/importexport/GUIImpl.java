/*
 * Builds and drives either the import or the export page, chosen by the service type: "CP-IMPORT"
 * gives import, anything else gives export. The constructor lays out a title, an action button and
 * a firmware info label, embeds the "CP-FILE" browser GUI and installs itself as the browser's
 * file filter. The browser's columns are set up only later, in windowOpened. The browser callbacks
 * store selectedFile and enable the button, and pressing it runs the import or export as a
 * background job. isImporting and fbMount let deactivate leave the browser's mount for a running
 * import to release.
 */
package com.zennotec.cp.impl.gui.importexport;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.CustomFileFilter;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.info.ConfirmationInfo;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.app.importexport.ImportExportApplication;
import com.zennotec.cp.gui.filebrowser2.FileBrowserWidget;
import com.zennotec.cp.gui.filebrowser2.plugin.FileBrowserSelectionListener;
import com.zennotec.cp.gui.importexport.ExportColumnRenderer;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.firmware.FSMount;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;

import java.io.File;
import java.io.IOException;
import java.util.Dictionary;

public class GUIImpl implements ApplicationGUI, FileBrowserSelectionListener, CustomFileFilter, KActionListener, ApplicationWindowListener {
    
    String appType;
    KPanel panel;
    KPushButton action;
    KLabel fwInfoLabel;
    
    ApplicationGUI fbGUI;
    ApplicationContext ctx;
    /**
     * Fixed at construction, this flag picks the branch in nearly every method here.
     */
    boolean isImport;
    
    CustomFile selectedFile;
    ImportExportApplication realApp;
    FileBrowserWidget fBrowserWidget;
    FileBrowser fileBrowserApp;
    boolean isApplicationActive;
    /**
     * True from just before an import job is queued until that job finishes. deactivate reads it
     * to decide whether the browser's mount may be disposed now.
     */
    boolean isImporting;
    /**
     * Mount handed back by the browser when it is disposed during an import. The import job
     * unmounts it once importFile returns.
     */
    FSMount fbMount;
    ApplicationGUI[] children;
    ConfirmationInfo confDialogInfo;
    FWImportDialog fwDialog;
    
    KMultipartImage import_icon = KSkinManager.getImage("06", "177");
    KMultipartImage export_icon = KSkinManager.getImage("06", "176");
    
    /**
     * Static so that ImportColumnRenderer can read it. Each new GUIImpl overwrites it, so a
     * renderer uses the localizer of the instance created last.
     */
    static ApplicationLocalizer localizer;
    
    public GUIImpl(ApplicationContext ctx) {
        this.ctx = ctx;
        this.appType = ((DefaultCPConfigurable)ctx.getApplicationService()).getType();
        localizer = ctx.getApplicationService().getLocalizer();
        // Any type other than "CP-IMPORT" is treated as export.
        this.isImport = "CP-IMPORT".equals(appType);
        this.isApplicationActive = true;
        this.isImporting = false;
        
        // create application panel
        panel = new KPanel("Import/Export GUI", true);
        panel.setSize(GUIConstants.getApplicationPageSize());
        
        String title = null;
        if (isImport) {
            title = localizer.getLocalizedProperty("IMPORT").toUpperCase();
            action = new KPushButton(null, null, false, true);
            action.setIcon(import_icon);
            // ADD CONFIRMATION ************************* 
            confDialogInfo = new ConfirmationInfo(((DefaultCPConfigurable)ctx.getApplicationService()).getType());
            // The listener acts only on the right (proceed) button: it shows the wait dialog and
            // then starts the import. Any other button starts nothing.
            confDialogInfo.setListener(new KActionAdapter() {
                public void releasedShort(KAction action) {
                    if( action.getActionType() == KAction.ACTION_PUSH_RIGHT ) {
                        fwDialog.showDialog(false);
                        startImport();
                    }
                 }
                public void releasedLong(KAction action) {
                    releasedShort(action);
                }
            });
            confDialogInfo.setTitle(localizer.getLocalizedProperty("IMPORT"));
            confDialogInfo.setLeftButtonIcon(KSkinManager.getImage("11", "102"));
            confDialogInfo.setRightButtonText(localizer.getLocalizedProperty("Import.LABEL.WARNING.PROCEED"));
            confDialogInfo.setMessage(localizer.getLocalizedProperty("Import.LABEL.WARNING"));
            // IMPORT DIALOG ************************* 
            fwDialog = new FWImportDialog(localizer.getLocalizedProperty("IMPORT"), localizer.getLocalizedProperty("Import.Message.IMPORTING_FIRMWARE_WAIT"));
        }
        else {
            title = localizer.getLocalizedProperty("EXPORT").toUpperCase();
            action = new KPushButton(null, null, false, true);
            action.setIcon(export_icon);
        }
        KPageTitle pageTitle = new KPageTitle(title);
        panel.add(pageTitle);
        // add action
        action.setSize(GUIConstants.getCellSize(1,1));
        // The button goes to the cell at (0, last column) and is moved down by the page title's
        // height so it clears the title.
        QPointF loc = GUIConstants.getCellLocation(0,GUIConstants.getLastCellColumn());
        loc.setY(loc.y()+pageTitle.getHeight());
        action.setLocation(loc);
        // Disabled until the browser reports a usable selection through fileSelected or
        // directoryEntered.
        action.setEnabled(false);
        action.addKActionListener(this);
        panel.add(action);
        // add fw info label
        fwInfoLabel = new KLabel();
        // The info label takes the neighbouring cell and spans 5 by 1 cells. It is hidden until a
        // firmware image is selected and wraps to at most 12 lines.
        fwInfoLabel.setSize(GUIConstants.getCellSize(5,1));
        loc = GUIConstants.getCellLocation(1,GUIConstants.getLastCellColumn());
        loc.setY(loc.y()+pageTitle.getHeight());
        fwInfoLabel.setLocation(loc);
        panel.add(fwInfoLabel);
        fwInfoLabel.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
        fwInfoLabel.setWordwrap(true);
        fwInfoLabel.setWordwrapLines(12);
        fwInfoLabel.setVisible(false);
        // add file browser
        ApplicationService fbs = ctx.getApplicationService("CP-FILE", -1);
        // Without the file browser service or its GUI, the constructor stops here and leaves
        // children, fBrowserWidget, realApp and fileBrowserApp null.
        if (fbs == null) return;
        fbGUI = ctx.createApplicationGUI(fbs);
        if (fbGUI == null) return;
        children = new ApplicationGUI[]{fbGUI};
        KComponent fbComp = fbGUI.getUI();
        // The cast relies on the browser GUI's component being a FileBrowserWidget.
        fBrowserWidget = (FileBrowserWidget)fbComp;
        fbComp.setLocation(0.0, GUIConstants.getPageTitleSize().height()+1.0);
        panel.add(fbComp);
        // gets the file browser
        realApp = (ImportExportApplication)ctx.getApplicationService();
        fileBrowserApp = Activator.getFileBrowser(this.appType);
        // Registering this object as the filter makes accept decide which files the browser lists.
        if( fileBrowserApp != null )
            fileBrowserApp.setCustomFileFilter(this);
    }
    
    /**
     * Only plain files in import mode can pass. The extension is taken with its dot, lower-cased
     * and compared with each entry of realApp's filter; for example "FW.BIN" is checked as ".bin".
     * Names without a dot or ending in one, such as "data.", are refused. Directories, and every
     * file in export mode, return false.
     */
    public boolean accept(CustomFile file) {
        if( isImport && !file.isDirectory() ) {
            String name = file.getName();
            int dotInd = name.lastIndexOf('.');
            if( dotInd > -1 && dotInd < (name.length()-1) ) {
                String extension = name.substring(dotInd).toLowerCase();
                for(int i=0; i<realApp.getFileFilter().length; i++)
                    if( realApp.getFileFilter()[i].equals(extension) )
                        return true;
            }
        }
        return false;
    }
    
    /**
     * Called from windowOpened. It gives the widget the browser, the renderer for the current mode
     * and this object as selection listener, and does nothing when no browser was found.
     */
    private void initFileBrowser(ApplicationContext ctx) {
        if( fileBrowserApp != null ) {
            if( isImport )
                fBrowserWidget.init(fileBrowserApp, new ImportColumnRenderer(realApp), this);
            else fBrowserWidget.init(fileBrowserApp, new ExportColumnRenderer(localizer), this);
        }
    }
    
    public String getType() {
        return appType;
    }
    
    public int getInstanceId() {
        return -1;
    }
    
    public KComponent getUI() {
        return panel;
    }
    
    public ApplicationGUI[] getChildren() {
        return children;
    }
    
    /**
     * The version text is built on the calling thread, while the widgets change only inside
     * invokeLater on the Qt thread. In export mode picking a file disables the button, since
     * export is enabled only by entering a directory.
     */
    public void fileSelected(CustomFile selectedFile, Object source) {
        this.selectedFile = selectedFile;
        final String verInfo = generateVersionInfoText(selectedFile);
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                if( isImport ) {
                    action.setEnabled(true);
                    if( verInfo != null ) {
                        fwInfoLabel.setVisible(true);
                        fwInfoLabel.setText(verInfo);
                    }
                    else fwInfoLabel.setVisible(false);
                }
                else {
                    action.setEnabled(false);
                }
            }
        });
    }
    
    /**
     * Returns text only for file type 2 (firmware image). The text holds the "new" heading, the
     * image's version, a blank line, then the "current" heading and the bje.cp.fwversion system
     * property, which is empty if unset. Any other type gives null, which hides the info label.
     */
    private String generateVersionInfoText(CustomFile selectedFile) {
        String path = selectedFile.getAbsolutePath();
        int type = realApp.getFileType(path);
        // 2 = firmware image
        if( type == 2 ) {
            String newVer = realApp.getFirmwareVersion(path);
            StringBuffer infoText = new StringBuffer(125);
            infoText.append(localizer.getLocalizedProperty("Import.LABEL.FIRMWARE_NEW"));
            infoText.append('\n').append(newVer).append("\n\n");
            infoText.append(localizer.getLocalizedProperty("Import.LABEL.FIRMWARE_CURRENT"));
            infoText.append('\n').append(System.getProperty("bje.cp.fwversion", ""));
            return infoText.toString();
        }
        return null;
    }
    
    /**
     * Entering a directory makes it the selection. In import mode this disables the button and
     * hides the info label. In export mode it enables the button when directory is non-null, so
     * the export writes to that directory's path.
     */
    public void directoryEntered(final CustomFile directory) {
        this.selectedFile = directory;
        QCoreApplication.invokeLater(new QTRunnable() {
            public void safeRun() {
                if( isImport ) {
                    action.setEnabled(false);
                    fwInfoLabel.setVisible(false);
                }
                else action.setEnabled(directory != null);
            }
        });
    }
    
    /**
     * If an import is running, the browser is disposed with false and its mount is kept in fbMount
     * for the import job to unmount; otherwise dispose(true) is used. Setting fBrowserWidget to
     * null tells a running import job not to report the end of activity.
     */
    public void deactivate() {
        // dispose file browser
        if( fileBrowserApp != null ) {
            if( isImporting )
                fbMount = fileBrowserApp.dispose(false);
            else fileBrowserApp.dispose(true);
        }
        this.children = null;
        this.fBrowserWidget = null;
        if( fbGUI != null ) {
            fbGUI.deactivate();
            fbGUI = null;
        }
        // destroy UI components
        panel.destroy();
        isApplicationActive = false;
    }
    
    public void accessLevelChanged(int newLevel) {
    }
    
    public void showApplicationGUI(Dictionary props) {
    }
    
    public StateNode getState() {
        return null;
    }

    public void risingEdge(KAction action) {
    }

    public void longPress(KAction action) {
    }
    
    /**
     * A long release behaves exactly like a short one.
     */
    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    /**
     * In import mode, file type 1 (project file) is imported at once, while any other type first
     * asks for confirmation through confDialogInfo. In export mode a job writes the configuration
     * to the selected directory.
     */
    public void releasedShort(KAction action) {
        if( isImport ) {
            int type = realApp.getFileType(selectedFile.getAbsolutePath());
            // 1 = project file, imported without confirmation
            if( type == 1 ) {
                startImport();
            }
            else DialogManager.getInstance().showDialog(confDialogInfo);
        }
        else {
            // The second argument to exportConfig is true only when the browser's file helper
            // reports mount type 0 for the selection.
            final File f = new File(selectedFile.getAbsolutePath());
            final ApplicationGUI myGUI = this;
            InterruptableJob job = new InterruptableJob() {
                public void run() {
                    // run export here
                    realApp.exportConfig(f, fileBrowserApp.getFileHelper().getMountType(selectedFile) == 0);
                    // notify finish working using the file browser
                    ctx.setActivityState(false, myGUI);
                }
                public void interrupt() {
                }
            };
            // notify working using the file browser
            ctx.setActivityState(true, this);
            // run export in thread
            ctx.jobWaitDialog(job, 0, "Exporting project: "+f, null, fbGUI.getUI());
        }
    }
    
    /**
     * Runs importFile on the selected path as a job. Afterwards the job hides the wait dialog,
     * clears isImporting and unmounts any mount that deactivate left in fbMount, ignoring unmount
     * failures. It ends the activity only if the GUI was not deactivated in the meantime.
     */
    final void startImport() {
        final File f = new File(selectedFile.getAbsolutePath());
        final ApplicationGUI myGUI = this;
        InterruptableJob job = new InterruptableJob() {
            public void run() {
                // run import here
                realApp.importFile(f);
                if( fwDialog != null )
                    fwDialog.hideDialog();
                isImporting = false;
                if( fbMount != null ) {
                    try {
                        fbMount.unmount();
                    }
                    catch (IOException ex) {
                    }
                }
                // notify finish working using the file browser
                if( fBrowserWidget != null )
                    ctx.setActivityState(false, myGUI);
            }
            public void interrupt() {
            }
        };
        // Set before the job is queued, so that a deactivate during the import keeps the mount for
        // the job to release.
        isImporting = true;        
        // notify working using the file browser
        ctx.setActivityState(true, this);
        // run import in thread
        ctx.jobWaitDialog(job, 0, "Importing project: "+f, null);
    }
    
    /**
     * Browser setup is held back until the window is open.
     */
    public void windowOpened() {
        initFileBrowser(ctx);
    }

    public void windowClosing() {
    }

    public void windowActivated() {
    }

    public void windowDeactivated() {
    }
}
