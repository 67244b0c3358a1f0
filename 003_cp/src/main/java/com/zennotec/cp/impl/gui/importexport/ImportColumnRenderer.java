/*
 * Supplies the import screen's file list layout: two equal columns, name and type. Each row is
 * filled according to whether the entry is a directory and, for files, realApp's file type for the
 * name. Header texts and type labels come from GUIImpl's static localizer, read when the renderer
 * is built, so a GUIImpl must be constructed first. Sorting uses Util's shared sorter for every
 * column.
 */
package com.zennotec.cp.impl.gui.importexport;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.gui.additional.FileNameComponent;
import com.zennotec.cp.app.gui.additional.browser.BrowserColumnProviderExt;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.importexport.ImportExportApplication;
import com.zennotec.cp.sys.utils.TreeNode;

import java.util.Comparator;

public class ImportColumnRenderer implements BrowserColumnProviderExt {
    
    KMultipartImage ARROW_ICON = KSkinManager.getImage("08", "012");
    KMultipartImage ARROW_ICON_RTL = KSkinManager.getImage("08", "034");
    KMultipartImage PROJECT_ICON = KSkinManager.getImage("08", "045");
    KMultipartImage FIRMWARE_ICON = KSkinManager.getImage("08", "046");
    KMultipartImage DIRECTORY_ICON = KSkinManager.getImage("08", "011");
    
    /**
     * The two type labels are resolved once per renderer, in whatever language the localizer had
     * at that time.
     */
    String project_file = GUIImpl.localizer.getLocalizedProperty("Import.LABEL.PROJECT_FILE");
    String firmware_file = GUIImpl.localizer.getLocalizedProperty("Import.LABEL.FIRMWARE_IMAGE");
    
    ImportExportApplication realApp;
    
    public ImportColumnRenderer(ImportExportApplication realApp) {
        this.realApp = realApp;
    }
    
    public KListColumn[] getListColumns(TreeNode parent, TreeNode[] children) {
        KListColumn[] result = new KListColumn[2];
        result[0] = Util.getListColumn(GUIImpl.localizer.getLocalizedProperty("Import.HEADER_NAME"), true, 50);
        result[1] = Util.getListColumn(GUIImpl.localizer.getLocalizedProperty("Import.HEADER_TYPE"), true, 50);
        return result;
    }
    
    /**
     * Directories show their name with the directory icon and, in the type column, an arrow that
     * switches to the mirrored image when the label is right-to-left. Files show the project icon
     * and label when getFileType returns 1, and the firmware ones for any other value; for
     * example, type 2 shows the firmware image label. Columns other than 0 and 1 yield null.
     */
    public KScrollableComponent getListCellComponent(TreeNode node, int column) {
        CustomFile file = (CustomFile)node;        
        if( file.isDirectory() ) {
            switch(column) {
                case 0 : return new FileNameComponent(file.getName(), DIRECTORY_ICON, false, 50);
                case 1 : {
                    KLabel label = new KLabel();
                    label.setIcon(label.isRTL() ? ARROW_ICON_RTL : ARROW_ICON);
                    return label;
                }
                default : return null;
            }
        }
        else {
            // file type 1 = project file, otherwise firmware image
            switch(column) {
                case 0 : {
                    KMultipartImage img = (realApp.getFileType(file.getName()) == 1) ? PROJECT_ICON : FIRMWARE_ICON;
                    return new FileNameComponent(file.getName(), img, false, 50);
                }
                case 1 : return new KLabel((realApp.getFileType(file.getName()) == 1) ? project_file : firmware_file);
                default : return null;
            }
        }
    }
    
    public Comparator getListComparator(int columnNumber) {
        return Util.getSorter();
    }
    
}
