// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsTextItem (draws nothing): an item holding plain or rich text, measured at its font and wrapped at its text width.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QRectF;

public class QGraphicsTextItem extends QGraphicsItem {
    private String text = "";
    private QFont font = new QFont();
    private QColor color;
    private double textWidth = -1;

    public QGraphicsTextItem(QGraphicsItemInterface parent) {
        super(parent);
    }

    public void setFont(QFont font) {
        prepareGeometryChange();
        this.font = font.clone();
    }

    public void setDefaultTextColor(QColor color) {
        this.color = color;
    }

    public void setTextWidth(double width) {
        prepareGeometryChange();
        textWidth = width;
    }

    public void setPlainText(String text) {
        prepareGeometryChange();
        this.text = text == null ? "" : text;
    }

    /** The text of the markup, without its tags, is measured. */
    public void setHtml(String html) {
        // Entities such as &amp; are measured as written here; Qt decodes them.
        setPlainText(html == null ? "" : html.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", ""));
    }

    public QRectF boundingRect() {
        QFontMetrics metrics = new QFontMetrics(font);
        String[] lines = text.split("\n", -1);
        double width = 0;
        int rows = 0;
        for (int i = 0; i < lines.length; i++) {
            int lineWidth = metrics.width(lines[i]);
            width = Math.max(width, lineWidth);
            rows += textWidth > 0 ? Math.max(1, (int) Math.ceil(lineWidth / textWidth)) : 1;
        }
        return new QRectF(0, 0, textWidth > 0 ? textWidth : width, rows * metrics.lineSpacing());
    }

    public void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget) {
    }
}
