/*
 * Shows a one-button information dialog whose localized message is built from a mobile device's ID
 * and PIN code. The constructor lays out the dialog and sets its icon, and a short or long press
 * of the OK button hides it. showDialog(info) fills the title, message and current time on the Qt
 * thread before showing. The protected overrides supply size, button count, button text and header
 * width to CustomBaseDialog.
 */
package com.zennotec.cp.impl.gui.mobile;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.mobile.MobileDeviceInfo;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;

public class InfoDialog extends CustomBaseDialog {
    
    private static final String INFO_DIALOG_MESSAGE = "INFO_DIALOG.TEXT"; //$NON-NLS-1$
    
    private static final String OK_BUTTON = "Button.OK"; //$NON-NLS-1$    

    private final QSizeF DIALOG_SIZE = GUIConstants.getCellSize(5, 3) ;
    
    /**
     * Uses less padding on 9-inch screens; it is subtracted in getHeaderTitleMaxWidth.
     */
    private final int INFO_PADDING = KUtils.is9Inch() ? 12 : 15;

    final ApplicationLocalizer localizer;

    public InfoDialog(ApplicationLocalizer localizer) {
        super(localizer.getTitle());
        this.localizer = localizer;
        initDialog();
        contentIcon.setIcon(KSkinManager.getImage("11", "003"));
        addKActionListener(new KActionAdapter() {

            public void releasedShort(KAction action) {
                hideDialog();
            }
            
            public void releasedLong(KAction action) {
                releasedShort(action);
            }
        });
    }
    
    public void showDialog(final MobileDeviceInfo info) {
        // The device ID and PIN code are passed to the localized pattern as positional arguments,
        // in that order.
        final String message = localizer.getLocalizedProperty(INFO_DIALOG_MESSAGE, new Object[] { info.getDeviceId(), 
                info.getPinCode() });
        // invokeAndWait blocks until the labels are set on the Qt GUI thread, so the dialog is
        // shown only with the new text.
        QCoreApplication.invokeAndWait(new QTRunnable() {
            @Override
            public void safeRun() {
                headerTitle.setText(localizer.getTitle());
                contentText.setText(message);
                headerInfo.setText(DateUtils.getCurrentTime(false));
            }
        });
        showDialog(false);
    }
    
    protected int getButtonsCount() {
        return 1;
    }

    protected QSizeF getDialogSize() {
        return DIALOG_SIZE ;
    }
    
    protected int getHeaderTitleMaxWidth() {
        // Title width is the dialog width minus the header info width, the header x offset and the
        // padding.
        return (int) (DIALOG_SIZE.width() - HEADER_INFO_MAX_WIDTH - HEADER_XOFFSET - INFO_PADDING);
    }
    
    protected String getButtonText(int buttonNumber) {
        return localizer.getLocalizedProperty(OK_BUTTON);
    }

    protected KMultipartImage getButtonIcon(int buttonNumber) {
        return null;
    }
    
    protected boolean isCommonDialog() {
        return true;
    }
}
