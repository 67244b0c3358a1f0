/*
 * Paints a two-part flag: an ok half on the left and a cancel half directly to its right, each
 * using the pressed or unpressed frame of its background image. A two-tone separator, an icon on
 * each half and the title, wrapped into the ok half's remaining width, are drawn on top. Mirrored
 * flags use a different pair of background images. All offsets depend on KUtils.is9Inch() when the
 * UI object is created.
 */
package com.zennotec.cp.app.gui.additional.ui;

import com.zennotec.cp.app.gui.additional.flag.TemporaryApplicationFlag;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KLabelUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;

/**
 * TemporaryApplicationFlagUI
 * <p>
 * GUI of TemporaryApplicationFlag.
 */
public class TemporaryApplicationFlagUI extends KComponentUI {

    // Height of separator between the components
    private final int SEPARATOR_HEIGHT = KUtils.is9Inch() ? 50 : 65;

    // Horizontal offset for ok icon
    private final int OK_ICON_X_OFFSET = KUtils.is9Inch() ? 7 : 2;

    // Horizontal offset for cancel icon
    private final int CANCEL_ICON_X_OFFSET = KUtils.is9Inch() ? 7 : 0;

    // Top offset of ok and cancel icon
    private final int ICON_TOP_OFFSET = KUtils.is9Inch() ? 5 : 4;

    // Space kept free after the text on the ok button
    private final int OK_TEXT_TRAILING_OFFSET = KUtils.is9Inch() ? 12 : 15;

    @Override
    public void paint(QPainter painter, KComponent component) {
        TemporaryApplicationFlag flag = (TemporaryApplicationFlag) component;

        boolean mirrored = flag.isMirrored();

        // Frame 1 is used while the ok half is pressed, frame 0 otherwise; the cancel half below
        // follows the same rule with its own pressed state.
        QPixmap okBackgroundImage = mirrored ?
                KSkinManager.getImage("55", "005").getFrame(flag.isOkPressed() ? 1 : 0) :
                KSkinManager.getImage("55", "003").getFrame(flag.isOkPressed() ? 1 : 0);

        QPixmap cancelBackgroundImage = mirrored ?
                KSkinManager.getImage("55", "006").getFrame(flag.isCancelPressed() ? 1 : 0) :
                KSkinManager.getImage("55", "004").getFrame(flag.isCancelPressed() ? 1 : 0);

        // Draw images on graphics
        int okXOffset = 0;
        // The cancel half starts where the ok background ends, so an ok background 200 wide puts
        // the cancel half at x=200.
        int cancelXOffset = okBackgroundImage.width();
        painter.drawPixmap(okXOffset, 0, okBackgroundImage);
        painter.drawPixmap(cancelXOffset, 0, cancelBackgroundImage);

        // Draw separators
        int separatorXOffset = okBackgroundImage.width() - 1;
        painter.setPen(KSkinManager.getColor("ControlFrame", "Separator 1"));
        // The two one-pixel lines straddle the boundary; with a 200-wide ok background they fall
        // at x=199 and x=200. They are drawn after both backgrounds so neither background covers
        // them.
        painter.drawLine(separatorXOffset, 0, separatorXOffset, SEPARATOR_HEIGHT);
        painter.setPen(KSkinManager.getColor("ControlFrame", "Separator 2"));
        painter.drawLine(separatorXOffset + 1, 0, separatorXOffset + 1, SEPARATOR_HEIGHT);

        // Load ok and cancel images
        QPixmap okImage = KSkinManager.getImage("06", "001").getFrame(1);
        // Both icons always use frame 1, whatever the pressed state.
        QPixmap cancelImage = KSkinManager.getImage("06", "002").getFrame(1);

        // Draw ok and cancel images on buttons
        int okImageXOffset = okXOffset + OK_ICON_X_OFFSET;
        painter.drawPixmap(okImageXOffset, ICON_TOP_OFFSET, okImage);
        painter.drawPixmap(cancelXOffset + CANCEL_ICON_X_OFFSET, ICON_TOP_OFFSET, cancelImage);

        // Draw text
        int textXOffset = okXOffset + 2 * OK_ICON_X_OFFSET + okImage.width();
        // Example with the 9-inch offset 7, a 40-wide icon and a 200-wide background: text starts
        // at 14+40=54 and may use 200-14-40-12=134 pixels.
        int maxTextWidth = okBackgroundImage.width() - 2 * OK_ICON_X_OFFSET - okImage.width() - OK_TEXT_TRAILING_OFFSET;
        painter.setPen(flag.isOkPressed() ? KSkinManager.getColor("Defaults", "Highlight Foreground") : KSkinManager.getColor("Defaults", "Foreground"));
        painter.setFont(KSkinManager.getFont("Defaults", "Font"));
        String title = flag.getTitle();
        title = KLabelUI.getWordwrapedString(title, maxTextWidth, 2, flag.getFontMetrics(), false);
        // The text box is as tall as the separator, and the text is centred vertically within it.
        painter.drawText(textXOffset, 0, maxTextWidth, SEPARATOR_HEIGHT, KComponent.ALIGNMENT_VCENTER | KComponent.ALIGNMENT_LEFT, title);

        KUtils.refQObject(okBackgroundImage);
        KUtils.refQObject(cancelBackgroundImage);
        KUtils.refQObject(okImage);
        KUtils.refQObject(cancelImage);
    }
}
