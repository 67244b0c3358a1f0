/*
 * Builds one row of the bookmarks list: a favicon, the bookmark's title and its URL, laid out from
 * KWebViewMetrics and sized to the full screen width and one line height. The icon comes from the
 * WebKit icon database for the bookmark URL, with a per-bookmark skin image as the fallback, and
 * paint tries that image again while no pixmap is held. Both text labels start disabled, and
 * setHighlighted switches them on or off together.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.browser.BookmarkInfo;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.impl.gui.browser.KWebViewMetrics;
import com.trolltech.qt.core.QUrl;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QIcon;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;
import com.trolltech.qt.webkit.QWebSettings;

public class BookmarkComponent extends KScrollableComponent {

    private KLabel title;
    private KLabel url;
    private KLabel iconLabel;
    /**
     * While this is null, paint tries the skin image again on each call.
     */
    private QPixmap favicon;
    private BookmarkInfo info;


    public BookmarkComponent(BookmarkInfo info){        
        super(null);
        this.info = info;

        setSize(KUtils.getScreenSize().width(), KWebViewMetrics.getLineHeight());
        QIcon icon = QWebSettings.iconForUrl(new QUrl(info.getUrl()));
        if (icon != null && !icon.isNull())
            favicon = icon.pixmap(16);
        if (favicon == null || favicon.isNull())
            favicon = KSkinManager.loadUserImage("bookmark" + info.getIndex() + "-favicon.png");
        iconLabel = new KLabel(favicon);

        // Label text prefers the full name, then the short name, then the raw URL.
        String text = info.getName() == null ? info.getShortName() : info.getName();
        if (text == null)
            text = info.getUrl();
        title = new KLabel(text);
        title.setEnabled(false);
        title.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);

        url = new KLabel(info.getUrl());
        url.setEnabled(false);
        url.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);

        // Bounds are set before the children are added, and the list renderer calls setInnerBounds
        // again on each cell update so the layout follows the current metrics.
        setInnerBounds();
        add(iconLabel);
        add(title);
        add(url);
    }


    public void setInnerBounds() {
        iconLabel.setBounds(KWebViewMetrics.getFaviconBounds());
        title.setBounds(KWebViewMetrics.getTitleBounds());
        url.setBounds(KWebViewMetrics.getUrlBounds());
    }


    @Override
    public void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget) {
        if (!shouldRepaint())
            return;
        super.paint(painter, option, widget);

        if (favicon == null) {
            favicon = KSkinManager.loadUserImage("bookmark" + info.getIndex() + "-favicon.png");
            iconLabel.setIcon(favicon);
        }

        int pos = KWebViewMetrics.getBmSeparatorPosX();
        QColor c = KSkinManager.getColor("ControlFrame", "Separator 1");
        painter.setPen(c);
        // Two adjacent one-pixel lines, in separator colors 1 and 2, form the divider at x = pos
        // and pos + 1, running from 0 to height - 1.
        painter.drawLine(pos, 0, pos, (int)getHeight() - 1);
        KUtils.refQObject(c);

        c = KSkinManager.getColor("ControlFrame", "Separator 2");
        painter.setPen(c);
        painter.drawLine(pos + 1, 0, pos + 1, (int)getHeight() - 1);
        KUtils.refQObject(c);
    }


    /**
     * Enabled labels mark the highlighted row; disabled is the resting state set in the
     * constructor.
     */
    public void setHighlighted(boolean isHighlighted) {
        title.setEnabled(isHighlighted);
        url.setEnabled(isHighlighted);
    }
}
