/*
 * Paints a close button whose geometry comes from KWebViewMetrics: a solid fill in the skin's
 * close-button background color, with the icon given to setIcon centered on top.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.impl.gui.browser.KWebViewMetrics;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QAbstractButton;
import com.trolltech.qt.gui.QPaintEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QWidget;

public class CloseButton extends QAbstractButton {

    private QPixmap pixmap;
    private QPixmap background;


    public CloseButton(QWidget parent){
        super(parent);
        QRectF bounds = KWebViewMetrics.getCloseButtonBounds();
        setGeometry((int)bounds.x(), (int)bounds.y(), (int)bounds.width(), (int)bounds.height());
        setAutoFillBackground(false);
        // The background pixmap is filled once at the button's size and reused on every paint.
        background = new QPixmap(width(), height());
        background.fill(KSkinManager.getColor("Browser", "Close Button Background"));
    }


    @Override
    protected void paintEvent(QPaintEvent event) {
        QPainter painter = new QPainter(this);
        int posX = 0;
        int posY = 0;
        // Centers the icon, e.g. a 40-pixel-wide button and a 16-pixel icon give posX = 12;
        // setIcon must have been called before the first paint.
        posX = width()/2 - pixmap.width()/2;
        posY = height()/2 - pixmap.height()/2;
        painter.drawPixmap(0, 0, background);
        painter.drawPixmap(posX, posY, pixmap);
        // end releases the painter from the widget before paintEvent returns.
        painter.end();
    }


    public void setIcon(QPixmap pixmap) {
        this.pixmap = pixmap;
    }
}
