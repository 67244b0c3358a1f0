/*
 * Builds the browser's full-scene panel from KWebViewMetrics geometry and KSkinManager colours and
 * images. A screenshot layer fills the scene and starts hidden. A footer strip at the viewport
 * bottom holds five disabled buttons in the metrics slots 0 to 4. A top-right close button calls
 * the gui's close on a short or long release. setScreenshot switches between the screenshot and
 * the live view, and release() drops the gui reference once.
 */
package com.zennotec.cp.impl.gui.browser;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KPushButtonPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QPixmap;

public class KWebViewPanel extends KPanel {

    /**
     * Cleared by release(). The close listener uses the constructor parameter gui rather than this
     * field, so clearing the field does not change what that listener calls.
     */
    private KWebViewGui gui;

    private KPanel screenshot;
    private KPushButton closeButton;

    public KWebViewPanel(KWebViewGui gui) {
        super("web-browser-panel", false);
        this.gui = gui;

        ((KComponent) this).setBounds(GUIConstants.getSceneBounds());
        ((KComponent) this).setBackground(KSkinManager.getColor("Scene", "Background"));

        // Added before the footer and close button. The footer's z value of 10 keeps it drawn
        // above this layer.
        screenshot = new KPanel("browser-screenshot-panel", false);
        ((KComponent) screenshot).setBounds(GUIConstants.getSceneBounds());
        ((KComponent) this).add(screenshot);

        KControlPanel footer = new KControlPanel("browser-buttons-panel", false);
        ((QGraphicsItem) footer).setZValue(10);
        // Footer top equals the viewport height (431 on the 9-inch screen); its width comes from
        // the screen size.
        footer.setBounds(0, KWebViewMetrics.getViewPortHeight(),
                        KUtils.getScreenSize().width(), KWebViewMetrics.getFooterHeight());
        ((KPanel) footer).setFunctionLineHeight(1);
        ((KPanel) footer).setFunctionLineColor(KSkinManager.getColor("PushButton", "Function Line Default"));
        ((KComponent) this).add(footer);

        // The same brush is used for the normal, disabled and pressed states, so the background
        // stays the same when the button is pressed or disabled.
        closeButton = new KPushButton("", false);
        closeButton.setIcon(KSkinManager.getImage("06", "102").getFrame(1));
        ((KComponent) closeButton).setBounds(KWebViewMetrics.getCloseButtonBounds());
        QColor closeBack = KSkinManager.getColor("Browser", "Close Button Background");
        QBrush bgBrush = new QBrush(closeBack);
        ((KComponent) closeButton).setBackgroundBrush(bgBrush);
        ((KComponent) closeButton).setDisabledBackgroundBrush(bgBrush);
        ((KComponent) closeButton).setPressedBackgroundBrush(bgBrush);
        ((KActionComponent) closeButton).addKActionListener(new KActionListener() {
            @Override
            public void risingEdge(KAction action) {
            }

            @Override
            public void releasedShort(KAction action) {
                gui.close();
            }

            @Override
            public void releasedLong(KAction action) {
                // A long release is handled the same way as a short one, so a long press on the
                // button still closes the browser.
                releasedShort(action);
            }

            @Override
            public void longPress(KAction action) {
            }
        });
        ((KComponent) this).add(closeButton);

        // Advances through the metric slots in order. A sixth footer button would need a sixth
        // slot in KWebViewMetrics or the lookup throws.
        int i = 0;

        KPushButton backButton = new KPushButton("", false, true);
        backButton.setEnabled(false);
        ((KScrollableComponent) backButton).setRounded(KWebViewMetrics.getArcRadius());
        ((KComponent) backButton).setBounds(KWebViewMetrics.getControlButtonBounds(i++));
        backButton.setIcon(KSkinManager.getImage("06", "100"));
        ((KComponent) footer).add(backButton);

        KPushButton fwdButton = new KPushButton("", false, true);
        fwdButton.setEnabled(false);
        ((KScrollableComponent) fwdButton).setRounded(KWebViewMetrics.getArcRadius());
        ((KComponent) fwdButton).setBounds(KWebViewMetrics.getControlButtonBounds(i++));
        fwdButton.setIcon(KSkinManager.getImage("06", "101"));
        ((KComponent) footer).add(fwdButton);

        KPushButton bookmarksButton = new KPushButton("", false, true);
        bookmarksButton.setEnabled(false);
        ((KScrollableComponent) bookmarksButton).setRounded(KWebViewMetrics.getArcRadius());
        ((KComponent) bookmarksButton).setBounds(KWebViewMetrics.getControlButtonBounds(i++));
        bookmarksButton.setIcon(KSkinManager.getImage("06", "050").getFrame(1));
        ((KComponent) footer).add(bookmarksButton);

        KPushButton scaleButton = new KPushButton("", false, true);
        scaleButton.setEnabled(false);
        ((KScrollableComponent) scaleButton).setRounded(KWebViewMetrics.getArcRadius());
        ((KComponent) scaleButton).setBounds(KWebViewMetrics.getControlButtonBounds(i++));
        scaleButton.setIcon(KSkinManager.getImage("06", "054"));
        ((QGraphicsItem) scaleButton).setData(0, "100");
        ((KComponent) footer).add(scaleButton);

        // Built as a one-button KPushButtonPanel so it can show a progress fill, which starts at
        // 0. The later setRounded(3.0) replaces the metrics radius set just before it, so this
        // button uses 3.0 on both screen sizes.
        KPushButtonPanel refreshButton = new KPushButtonPanel(1);
        ((KComponent) refreshButton).setEnabled(false);
        ((KScrollableComponent) refreshButton).setRounded(KWebViewMetrics.getArcRadius());
        refreshButton.setFunctionLineHeight(0);
        ((KComponent) refreshButton).setBounds(KWebViewMetrics.getControlButtonBounds(i++));
        ((KScrollableComponent) refreshButton).setRounded(3.0);
        ((KControlPanel) refreshButton).setProgress(0);
        refreshButton.setPushButtonIcon(0, KSkinManager.getImage("06", "117"));
        ((KControlPanel) refreshButton).setProgressFill(KSkinManager.getColor("ControlFrame", "Progress Color"));
        refreshButton.setPushButtonIcon(0, KSkinManager.getImage("06", "117"));
        ((KComponent) footer).add(refreshButton);
    }

    @Override
    protected void release() {
        // Makes repeated release() calls no-ops, so super.release() runs at most once.
        if (gui == null) {
            return;
        }
        gui = null;
        super.release();
    }

    /**
     * With null, the screenshot layer is hidden and the close button is opaque. Otherwise the
     * pixmap becomes the layer's background, the layer is shown and repainted, and the close
     * button turns transparent over it.
     */
    public void setScreenshot(QPixmap screenshot) {
        if (screenshot == null) {
            closeButton.setTransparent(false);
            ((QGraphicsItem) this.screenshot).hide();
        } else {
            closeButton.setTransparent(true);
            ((KComponent) this.screenshot).setBackground(screenshot);
            ((QGraphicsItem) this.screenshot).show();
            ((KComponent) this.screenshot).repaint();
        }
    }
}
