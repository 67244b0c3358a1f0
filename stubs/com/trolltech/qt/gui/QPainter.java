// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QPainter (draws nothing): keeps the state callers read back (font, pen, opacity, clip, hints); drawing does nothing.
package com.trolltech.qt.gui;

import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;

import java.util.ArrayDeque;
import java.util.Deque;

public class QPainter extends QtJambiObject {
    public enum RenderHint {
        Antialiasing(0x1), TextAntialiasing(0x2), SmoothPixmapTransform(0x4);

        private final int value;

        RenderHint(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static final class RenderHints {
        private final int value;

        public RenderHints(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        public boolean isSet(RenderHint hint) {
            return (value & hint.value()) != 0;
        }
    }

    public enum CompositionMode {
        CompositionMode_SourceOver, CompositionMode_Source
    }

    private static final class State implements Cloneable {
        QFont font = new QFont();
        QColor pen = new QColor(0, 0, 0);
        double opacity = 1;
        QPainterPath clipPath = new QPainterPath();
        boolean clipping;
        int hints;
        CompositionMode mode = CompositionMode.CompositionMode_SourceOver;
        double dx;
        double dy;
        double rotation;

        State copy() {
            try {
                return (State) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private final Deque<State> saved = new ArrayDeque<State>();
    private State state = new State();
    private QPaintDevice device;

    public QPainter() {
    }

    public QPainter(QPaintDevice device) {
        begin(device);
    }

    /**
     * Paints on a widget (inside its paintEvent), as on a device of the widget's size.
     */
    public QPainter(final QWidget widget) {
        begin(new QPaintDevice() {
            public int width() {
                return widget.width();
            }

            public int height() {
                return widget.height();
            }
        });
    }

    public boolean begin(QPaintDevice device) {
        // This stub always returns true, even for a null device, whereas Qt returns false when
        // painting cannot begin on the device.
        this.device = device;
        state = new State();
        saved.clear();
        return true;
    }

    public boolean end() {
        boolean wasActive = device != null;
        device = null;
        return wasActive;
    }

    public boolean isActive() {
        return device != null;
    }

    public void save() {
        saved.push(state.copy());
    }

    public void restore() {
        if (!saved.isEmpty()) {
            state = saved.pop();
        }
    }

    public void setFont(QFont font) {
        state.font = font.clone();
    }

    public void setPen(QColor color) {
        state.pen = color.clone();
    }

    public void setPen(QPen pen) {
        // Only the pen's colour is kept and its width is dropped here, unlike Qt, which stores the
        // whole pen.
        state.pen = pen.color();
    }

    public void setOpacity(double opacity) {
        state.opacity = Math.max(0, Math.min(1, opacity));
    }

    public QPainterPath clipPath() {
        return state.clipPath.clone();
    }

    public void setClipPath(QPainterPath path) {
        state.clipPath = path.clone();
        state.clipping = true;
    }

    public void setClipRect(int x, int y, int w, int h) {
        QPainterPath path = new QPainterPath();
        path.addRect(x, y, w, h);
        setClipPath(path);
    }

    public void setClipRect(QRectF rect) {
        QPainterPath path = new QPainterPath();
        path.addRect(rect);
        setClipPath(path);
    }

    public void setClipping(boolean enable) {
        state.clipping = enable;
    }

    public RenderHints renderHints() {
        return new RenderHints(state.hints);
    }

    public void setRenderHint(RenderHint hint) {
        setRenderHint(hint, true);
    }

    public void setRenderHints(RenderHints hints) {
        setRenderHints(hints, true);
    }

    public void setRenderHint(RenderHint hint, boolean on) {
        state.hints = on ? state.hints | hint.value() : state.hints & ~hint.value();
    }

    public void setRenderHints(RenderHints hints, boolean on) {
        state.hints = on ? state.hints | hints.value() : state.hints & ~hints.value();
    }

    public void setCompositionMode(CompositionMode mode) {
        state.mode = mode;
    }

    public void translate(double dx, double dy) {
        // Offsets are added straight to the translation and ignore any rotation, whereas Qt
        // applies them in the current rotated and scaled coordinate system.
        state.dx += dx;
        state.dy += dy;
    }

    public void translate(QPointF offset) {
        translate(offset.x(), offset.y());
    }

    public void rotate(double angle) {
        state.rotation += angle;
    }

    /**
     * Replaces the transformation: the translation of the given one, no rotation.
     */
    public void setTransform(QTransform transform) {
        // This stub drops the given transform's scale, shear and rotation, while Qt takes the
        // whole matrix.
        state.dx = transform.dx();
        state.dy = transform.dy();
        state.rotation = 0;
    }

    /**
     * With combine, the given translation is added to the current transformation.
     */
    public void setTransform(QTransform transform, boolean combine) {
        if (combine) {
            // Only the offsets are combined here, whereas Qt multiplies the full given matrix into
            // the current transformation.
            translate(transform.dx(), transform.dy());
        } else {
            setTransform(transform);
        }
    }

    public void setBrush(QColor color) {
    }

    public void drawEllipse(int x, int y, int w, int h) {
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void drawLine(QLineF line) {
    }

    public void drawRect(int x, int y, int w, int h) {
    }

    public void drawPoint(int x, int y) {
    }

    public void drawPolyline(QPolygon polygon) {
    }

    public void drawImage(int x, int y, QImage image) {
    }

    public void drawPixmap(int x, int y, QPixmap pixmap) {
    }

    public void drawPixmap(int x, int y, int w, int h, QPixmap pixmap) {
    }

    public void drawPixmap(int x, int y, QPixmap pixmap, int sx, int sy, int sw, int sh) {
    }

    public void drawPixmap(QRectF target, QPixmap pixmap, QRectF source) {
    }

    public void drawText(int x, int y, String text) {
    }

    public void drawText(QRectF rect, int flags, String text) {
    }

    public void drawText(int x, int y, int w, int h, int flags, String text) {
    }

    public void drawText(int x, int y, int w, int h, int flags, String text, QRect boundingRect) {
    }

    public void fillPath(QPainterPath path, QBrush brush) {
    }

    public void fillRect(int x, int y, int w, int h, QBrush brush) {
    }

    public void fillRect(int x, int y, int w, int h, QColor color) {
    }

    public void fillRect(QRect rect, QBrush brush) {
    }

    public void fillRect(QRect rect, QColor color) {
    }

    public void fillRect(QRectF rect, QColor color) {
    }
}
