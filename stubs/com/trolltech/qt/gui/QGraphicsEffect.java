// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QGraphicsEffect (draws nothing): an effect attached to a source item; bounds compute from the source.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QRectF;

public abstract class QGraphicsEffect extends QObject {
    public enum ChangeFlag {
        SourceAttached(0x1), SourceDetached(0x2), SourceBoundingRectChanged(0x4), SourceInvalidated(0x8);

        private final int value;

        ChangeFlag(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static final class ChangeFlags {
        private final int value;

        public ChangeFlags(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private boolean enabled = true;
    private QGraphicsItem source;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setSource(QGraphicsItem item) {
        ChangeFlag change = item == null ? ChangeFlag.SourceDetached : ChangeFlag.SourceAttached;
        source = item;
        sourceChanged(new ChangeFlags(change.value()));
    }

    public QRectF boundingRectFor(QRectF sourceRect) {
        return sourceRect.clone();
    }

    public QRectF boundingRect() {
        return source == null ? new QRectF() : boundingRectFor(source.boundingRect());
    }

    protected void sourceChanged(ChangeFlags flags) {
    }

    protected abstract void draw(QPainter painter);

    protected void drawSource(QPainter painter) {
    }
}
