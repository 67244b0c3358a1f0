/*
 * Supplies the file browser's list layout for the export screen. It has one full-width column with
 * a localized header, and each existing entry is drawn as its name beside the directory icon.
 * Sorting comes from Util's shared sorter, whatever column is asked for.
 */
package com.zennotec.cp.gui.importexport;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.gui.additional.FileNameComponent;
import com.zennotec.cp.app.gui.additional.browser.BrowserColumnProviderExt;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.impl.gui.importexport.Util;
import com.zennotec.cp.sys.utils.TreeNode;

import java.util.Comparator;

public class ExportColumnRenderer implements BrowserColumnProviderExt {
    
    ApplicationLocalizer localizer;
    
    public ExportColumnRenderer(ApplicationLocalizer localizer) {
        this.localizer = localizer;
    }
    
    KMultipartImage DIRECTORY_ICON = KSkinManager.getImage("08", "011");
    
    public KListColumn[] getListColumns(TreeNode parent, TreeNode[] children) {
        KListColumn[] result = new KListColumn[1];
        result[0] = Util.getListColumn(localizer.getLocalizedProperty("Export.HEADER_ROOT"), true, 100);
        return result;
    }
    
    /**
     * Every row gets the directory icon. A null node, or a file that no longer exists, yields null
     * instead of a component.
     */
    public KScrollableComponent getListCellComponent(TreeNode node, int column) {
        CustomFile file = (CustomFile)node;
        if( file != null && file.exists() ) {
            return new FileNameComponent(file.getName(), DIRECTORY_ICON, true, 100);
        }
        return null;
    }
    
    public Comparator getListComparator(int columnNumber) {
        return Util.getSorter();
    }
    
}
