/*
 * A navigation-bar button that takes its fonts, colours, size and fog area from the "Navbar" skin
 * section and carries the type, instance id and GUI model of the application it stands for. The
 * constructor applies the skin. The font setters keep one set of font metrics that getUpdatedSize
 * uses to measure the label, so the bar can widen the button to fit its text, icons and an
 * optional lock icon. A start button, one built with isNormal false, keeps its skin background and
 * gets a line along its top and bottom edges.
 */
package com.zennotec.cp.impl.gui.shell.ui;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

/**
 * A button placed on the navigation bar.
 */
public class KNavigationButton extends KMenu implements KSections, KImages, KColors {

    /**
     * Holds whichever metrics are tallest among the selected, normal and pressed fonts.
     * getUpdatedSize measures the label with them.
     */
    private QFontMetricsF fontMetrics = new QFontMetricsF(KSkinManager.getFont("Navbar", "Selected Font"));
    /**
     * Picks between two sets of pixel sizes below; the first value of each pair applies when
     * KUtils.is9Inch() is true.
     */
    private final boolean is9Inch = KUtils.is9Inch();
    private final int LOCK_ICON_WIDTH = is9Inch ? 24 : 24;
    private final int HORIZONTAL_OFFSET = is9Inch ? 12 : 15;
    private final int MINIMUM_WIDTH = is9Inch ? 114 : 156;
    private final int TOP_OFFSET = is9Inch ? 3 : 8;
    private final int ICON_TEXT_GAP = is9Inch ? 0 : 0;
    private final int LOCK_ICON_GAP = is9Inch ? 4 : 5;
    private final QColor LINE_COLOR = KSkinManager.getColor("Navbar", "Line Color");
    
    private String appType;
    private int instanceId = 0;
    private ApplicationGUI appGUI;
    private final boolean isStart;

    public KNavigationButton(boolean isNormal) {
        super("", null, false);
        this.isStart = !isNormal;
        setVerticalAlignment(ALIGNMENT_TOP);
        setForeground(KSkinManager.getColor("Navbar", "Foreground"));
        setPressedForeground(KSkinManager.getColor("Navbar", "Selection foreground"));
        setSize(GUIConstants.getNavigationButtonSize());
        setAccessLevel(0);
        setShowLockIcon(true);
        setVerticalArrangement(true);

        setPressedFont(KSkinManager.getFont("Navbar", "Selected Font"));
        setFont(KSkinManager.getFont("Navbar", "Font"));

        setFogBoundingRect(GUIConstants.getNavigationButtonFogRect());
        if (isNormal) {
           setBackground((QColor)null);
           setBackground((QPixmap)null);
        }

        // HORIZONTAL_OFFSET pads both sides, matching the 2*HORIZONTAL_OFFSET that getUpdatedSize
        // adds.
        setInsets(new KInsets(TOP_OFFSET, HORIZONTAL_OFFSET, 0, HORIZONTAL_OFFSET));
        setIconGap(ICON_TEXT_GAP);
        setFeedbackBackgroundBrush(new QBrush(KSkinManager.getColor("Navbar", "Touch Feedback")));
    }

    public int getLockIconGap() {
        return LOCK_ICON_GAP;
    }

    public void setFont(QFont font) {
        super.setFont(font);

        // fontMetrics is null after release(), or if this override runs before field initializers,
        // which Java runs only after the superclass constructor returns.
        if (fontMetrics == null)
            initFontMetrics();
        // Only a taller font replaces the kept metrics, so calling setFont with a smaller font
        // never shrinks them.
        if (fontMetrics.height() < getFontMetrics().height())
            fontMetrics = getFontMetrics();
    }

    public void setPressedFont(QFont pressedFont) {
        super.setPressedFont(pressedFont);

        if (fontMetrics == null)
            initFontMetrics();
        if (fontMetrics.height() < getPressedFontMetrics().height())
            fontMetrics = getPressedFontMetrics();
    }

    private void initFontMetrics() {
        fontMetrics = new QFontMetricsF(KSkinManager.getFont("Navbar", "Selected Font"));
    }

    protected void release() {
        this.appGUI = null;
        // A later setFont or setPressedFont rebuilds the metrics from the selected font through
        // initFontMetrics.
        this.fontMetrics = null;
        super.release();
    }

    public void paint(QPainter painter, QStyleOptionGraphicsItem styleOption, QWidget widget) {
        super.paint(painter, styleOption, widget);

        if (isStart) {
            painter.setPen(LINE_COLOR);

            // Both lines stop at width - 1 so they stay inside the item. The bottom one is drawn
            // at y = height.
            painter.drawLine(0, 0, (int)(getWidth() - 1.0), 0);
            painter.drawLine(0, (int)getHeight(), (int)(getWidth() - 1.0), (int)getHeight());
        }
    }

    public void setApplicationGUI(ApplicationGUI appGUI) {
        this.appGUI = appGUI;
    }

    public ApplicationGUI getApplicationGUI() {
        return this.appGUI;
    }

    /**
     * Set the type and instance id of the application associated with this button.
     *
     * @param appType the application type
     * @param instanceId the instance id
     */
    public void setApplicationInfo(String appType, int instanceId) {
        this.appType = appType;
        this.instanceId = instanceId;
    }

    public String getApplicationType() {
        return appType;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public void setIcons(String appIconImage, boolean isStart) {
        if ((appIconImage == null) || appIconImage.trim().length() == 0)
            return;

        // Frame 0 of the skin image is the plain icon and frame 1 is used as the toggle icon. When
        // the parameter is true, frame 1 is also the normal icon.
        KMultipartImage images = KSkinManager.getImage("02", appIconImage);

        setIcon(isStart ? images.getFrame(1) : images.getFrame(0));
        setToggleIcon(images.getFrame(1));
    }

    /**
     * Calculate the required size of this component, after changes to its properties.
     *
     * @return the component's updated size
     */
    public QSizeF getUpdatedSize() {
        // Example on a 9-inch screen: text 80 wide, icons 40, access level 1 gives 80 + 2*12 + 24
        // = 128, above the 114 minimum. Without the lock and with text 60 on the larger screen, 60
        // + 30 = 90 is raised to 156. The height is never changed.
        int stringWidth = (int) Math.round(fontMetrics.width(getText()));
        stringWidth = Math.max(stringWidth, Math.max(getIconWidth(getToggleIcon()), getIconWidth(getIcon())));
        int w = 0;
        if (getAccessLevel() > 0) {
            w = LOCK_ICON_WIDTH;
        }

        w = stringWidth + 2*HORIZONTAL_OFFSET + w;
        w = Math.max(w, MINIMUM_WIDTH);
        return new QSizeF(w, getHeight());
    }

    private static int getIconWidth(QPixmap icon) {
        return icon != null ? icon.width() : 0;
    }

    protected boolean closeOpenedMenu() {
        return true;
    }

    public String toString() {
        return "KNavigationButton [appType=" + appType + ", instanceId=" +  instanceId
            + ", text=" + getText() + ", bounds=" + getBounds() + "]";
    }
}
