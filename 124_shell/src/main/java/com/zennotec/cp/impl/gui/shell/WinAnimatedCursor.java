/*
 * Shows one animated wait icon, centred on a given component or on the screen, and removes it when
 * a hide call arrives whose type is at least the current one. The currentType field links
 * showWaitIcon and hideWaitIcon: it holds -1 while nothing is shown. A show call made while an
 * icon is already up only replaces the stored type. Nothing is shown until skinChanged has been
 * called once. release forces a hide.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QGraphicsItem;

public class WinAnimatedCursor implements AnimatedCursor{
    /**
     * Holds -1 while no icon is up; otherwise it holds the type of the latest show request.
     */
    int currentType = -1;
    KPushButton waitIcon;
    KIconAnimation waitAnim;
    /**
     * Set only around the destroy call in hideWaitIcon, so any other destroy call on the button
     * does nothing.
     */
    boolean shouldDestroy = false;
    boolean skinLoaded = false;
    KMultipartImage waitIcons;

    public WinAnimatedCursor() {
    }

    public void showWaitIcon(KComponent center, int type) {
        if (!skinLoaded) {
            return;
        }
        // An icon is already up, so only the type is updated. For example, after show type 1 and
        // then show type 3, hide(2) returns early because 2 < 3.
        if (currentType != -1) {
            currentType = type;
            return;
        }
        currentType = type;
        waitIcons = KSkinManager.getImage("06", "174", false); //$NON-NLS-1$ //$NON-NLS-2$
        waitAnim = new KIconAnimation(waitIcons, 0, -waitIcons.frameCount());
        waitIcon = new KPushButton(waitIcons.getFrame(0), true) {
            @Override
            public void destroy() {
                if (shouldDestroy) {
                    super.destroy();
                }
            }
        };
        QSize iconSize = waitIcons.getFrame(0).size();
        waitIcon.setSize(iconSize.width(), iconSize.height());

        if (center != null) {
            // The icon is centred on the component's scene rectangle. Bounds at (100,50) with size
            // 200x100 and a 40x40 icon give a location of (180,80).
            QRectF bounds = ((QGraphicsItem) center).sceneBoundingRect();
            waitIcon.setLocation(bounds.width() / 2d
                            - (iconSize.width() / 2) + bounds.x(),
                    bounds.height() / 2d - (iconSize.height() / 2)
                            + bounds.y());
        } else {
            QSize screenSize = KUtils.getScreenSize();
            // Uses integer division: an 800x480 screen and a 40x40 icon give (380,220).
            waitIcon.setLocation(screenSize.width() / 2
                            - (iconSize.width() / 2),
                    screenSize.height() / 2 - (iconSize.height() / 2));
        }

        waitIcon
                .setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        waitIcon.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);

        waitIcon.setZValue(30D);
        KUtils.getScene().addItem(waitIcon);
        waitIcon.setIconAnimation(waitAnim);
        waitAnim.start(ROUND_CYCLE);
        waitIcon.repaint();
    }

    public void hideWaitIcon(int type) {
        // if no animation was started or the given type is lower
        // than the current one, return
        if (type < currentType || currentType == -1) {
            return;
        }
        currentType = -1;
        waitAnim.stop();
        // The bounds are read before the icon leaves the scene, so the viewport can repaint the
        // area it covered.
        QRectF rect = waitIcon.getBounds();
        int xx = (int) rect.x();
        int yy = (int) rect.y();
        int ww = (int) rect.width();
        int hh = (int) rect.height();
        KUtils.getScene().removeItem(waitIcon);
        KUtils.getViewport().update(xx, yy, ww, hh);
        KUtils.refQObject(rect);
        // Lets the overridden destroy reach super.destroy for this one call only.
        shouldDestroy = true;
        waitIcon.destroy();
        shouldDestroy = false;
        waitIcons.dispose();
        waitAnim = null;
        waitIcon = null;
        waitIcons = null;
    }

    public void skinChanged() {
        skinLoaded = true;
    }

    public void release() {
        // Integer.MAX_VALUE is never below currentType, so any shown icon is hidden. If nothing is
        // shown, the call returns early.
        hideWaitIcon(Integer.MAX_VALUE);
    }
}
