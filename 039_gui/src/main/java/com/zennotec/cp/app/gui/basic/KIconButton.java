/*
 * Push button that shows either an icon or a line of text, and keeps the rectangle each one fills
 * for its shared KIconButtonUI to paint and for partial repaints. The isIcon flag is set by the
 * first setIcon call and decides which rectangle setBounds rebuilds. setFont and setInsets rebuild
 * their rectangle from the new argument before handing it to the superclass, because at that point
 * the superclass getters still return the old value. Icons are placed by the insets rules in
 * calcIconBouningRect, and text sits at a fixed offset from the bottom edge.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KIconButtonUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QPixmap;

/**
 * This component holds either a text <code>String</code> or an icon <code>QPixmap</code>. 
 */
public class KIconButton extends KPushButton {
    
    /**
     * Static, so one UI instance is shared by every icon button.
     */
    private static final KIconButtonUI UI = new KIconButtonUI();
    
    protected QRectF iconBoundingRect;
    protected QRectF textBoundingRect;
    
    /**
     * False until setIcon is first called; after that, setBounds rebuilds only the icon rectangle.
     */
    protected boolean isIcon;
    
    public KIconButton() {
        super(null, null, true);
    }
    
    @Override
    public KComponentUI getComponentUI() {
        return UI;
    }
    
    /**
     * May be <code>null</code>, in case there's no icon drawn
     * @return
     */
    public QRectF getIconBoundingRect() {
        return iconBoundingRect;
    }
    
    /**
     * Not <code>null</code> if there is a text <code>String</code> drawn
     * @return
     */
    public QRectF getTextBoundingRect() {
        return textBoundingRect;
    }
    
    @Override
    public void setBounds(double x, double y, double width, double height) {
        // Widths or heights below 0.001, including zero and negative values, are rejected before
        // any rectangle is touched, so a failed call changes nothing.
        if (width < 0.001 || height < 0.001) {
            throw new IllegalArgumentException(this + " bounds values cannot be less than 0.001. " +
                    "Tried to set (width: " + width + ", height: " + height + ")");
        }
        // The new width and height are passed in directly because super.setBounds has not run yet,
        // so getWidth and getHeight would still give the old size.
        if (isIcon) {
            calcIconBouningRect(getIcon(), getInsets(), width, height);
        }
        else {
            calcTextBouningRect(getFont(), width, height);
        }
        super.setBounds(x, y, width, height);
    }
    
    @Override
    public void setFont(QFont font) {
        calcTextBouningRect(font, getWidth(), getHeight());
        super.setFont(font);
    }
    
    @Override
    public void setInsets(KInsets insets) {
        // Uses the new insets with the current size; the text rectangle is not affected.
        calcIconBouningRect(getIcon(), insets, getWidth(), getHeight());
        super.setInsets(insets);
    }
    
    @Override
    public void setIcon(QPixmap icon) {
        isIcon = true;
        // Avoid re-calculations if bounds do no change
        if (iconBoundingRect == null || (icon != null && (
                iconBoundingRect.width() != icon.width() || iconBoundingRect.height() != icon.height()))) {
            // The rectangle is rebuilt only when none exists yet or the new icon's size differs
            // from it. A null icon, or a same-size one, keeps the earlier rectangle.
            calcIconBouningRect(icon, getInsets(), getWidth(), getHeight());
        }
        // The repaint covers only the icon rectangle, and happens only when setIcon0 returns true.
        if (setIcon0(icon)) {
            repaint(iconBoundingRect);
        }
    }
    
    @Override
    public void setDisabledIcon(QPixmap disabledIcon) {
        if (setDisabledIcon0(disabledIcon)) {
            repaint(iconBoundingRect);
        }
    }

    /**
     * Without insets the icon is centred: a width of 100 and a 40-pixel icon give xImg 30. A
     * negative left inset places the icon by the right inset (right 10 gives 100 - 40 - 10 = 50),
     * or centres it when right is negative too. Left and right both 0 also centre it. Any other
     * case uses insets.left as the x offset. The vertical axis follows the same rules with top and
     * bottom. A null icon leaves iconBoundingRect unchanged.
     */
    private void calcIconBouningRect(QPixmap icon, KInsets insets, double width, double height) {
        if (icon != null) {
            int xImg;
            int yImg;
            if (insets == null) {
                // Here the cast comes before the division, so the difference is truncated first
                // and then halved by integer division: 61 becomes 30.
                xImg = (int) (width - icon.width()) / 2;
                yImg = (int) (height - icon.height()) / 2;
            }
            else {
                if (insets.left < 0) {
                    // Insets approach
                    xImg = insets.right < 0 ? 
                            (int) ((width - icon.width()) / 2.0) : 
                                (int) (width - icon.width() - insets.right);
                }
                else if (insets.left == 0 && insets.right == 0) {
                    // Auto approach
                    xImg = (int) ((width - icon.width()) / 2.0);
                }
                else { // Image padding approach
                    xImg = insets.left;
                }
                if (insets.top < 0) {
                    // Insets approach
                    yImg = insets.bottom < 0 ? 
                            (int) ((height - icon.height()) / 2.0) : 
                                (int) (height - icon.height() - insets.bottom);
                }
                else if (insets.top == 0 && insets.bottom == 0) {
                    // Auto approach
                    yImg = (int) ((height - icon.height()) / 2.0);
                }
                else { // Image padding approach
                    yImg = insets.top;
                }
            }
            iconBoundingRect = new QRectF(xImg, yImg, icon.width(), icon.height());
        }
    }
    
    private void calcTextBouningRect(QFont font, double width, double height) {
        int hgap = KUtils.is9Inch() ? 6 : 10;
        int baseline = KUtils.is9Inch() ? 22 : 28;
        QFontMetricsF fontMetrics = null;
        if (font == null) {
            font = KSkinManager.getFont("ControlFrame", "Information Font");
        }
        fontMetrics = new QFontMetricsF(font);
        int descentCorrection = 1;
        // The box spans the width minus one gap on each side and is one font height tall. With
        // height 70, baseline 28, font height 20 and descent 4, the top is 70 - 28 - 20 + 4 + 1 =
        // 27, and a width of 127 gives a box width of 107.
        textBoundingRect = new QRectF(hgap, 
                height - baseline - fontMetrics.height() + fontMetrics.descent() + descentCorrection, 
                width - hgap - hgap, fontMetrics.height());
    }
    
    @Override
    protected void release() {
        iconBoundingRect = null;
        textBoundingRect = null;
        super.release();
    }
    
    public boolean isIcon() {
        return isIcon;
    }

}
