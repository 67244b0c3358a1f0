/*
 * Wait dialog with no buttons that shows a title, a message and a fixed skin icon while a firmware
 * import runs. Having no buttons, it can only be closed by code, as GUIImpl's import job does with
 * hideDialog.
 */
package com.zennotec.cp.impl.gui.importexport;

import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;

public class FWImportDialog extends CustomBaseDialog {
    protected FWImportDialog(String title, String text) {
        super("FWImportDialog");
        initDialog();
        headerTitle.setText(title);
        contentText.setText(text);
        contentIcon.setIcon(KSkinManager.getImage("11", "003"));
    }
    
    protected boolean isCommonDialog() {
        return true;
    }
    
    protected int getButtonsCount() {
        return 0;
    }
    
    protected String getButtonText(int buttonNumber) {
        return null;
    }
    
    protected KMultipartImage getButtonIcon(int buttonNumber) {
        return null;
    }
}
