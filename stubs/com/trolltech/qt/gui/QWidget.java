// Stand-in for Qt Jambi 4 com.trolltech.qt.gui.QWidget (draws nothing): geometry, visibility, attributes; update() posts a paint event to its filters.
package com.trolltech.qt.gui;

import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.core.Qt;

import java.util.EnumSet;

public class QWidget extends QObject {
    private final EnumSet<Qt.WidgetAttribute> attributes = EnumSet.noneOf(Qt.WidgetAttribute.class);
    private final EnumSet<Qt.WindowType> windowFlags = EnumSet.noneOf(Qt.WindowType.class);
    private QRect geometry = new QRect(0, 0, 640, 480);
    private boolean visible;
    private boolean autoFillBackground;
    private String windowTitle = "";
    private QIcon windowIcon;
    private boolean updatePending;

    public QWidget() {
        this(null);
    }

    public QWidget(QWidget parent) {
        super(parent);
        QApplication.register(this, true);
    }

    public boolean isVisible() {
        return visible && (!(parent() instanceof QWidget) || ((QWidget) parent()).isVisible());
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void show() {
        setVisible(true);
    }

    public void showNormal() {
        show();
    }

    public void activateWindow() {
        QApplication.setActiveWindow(this);
    }

    public int width() {
        return geometry.width();
    }

    public int height() {
        return geometry.height();
    }

    public void setMask(QBitmap mask) {
    }

    /**
     * Paints at once: sends a paint event for the whole widget.
     */
    public void repaint() {
        if (isVisible()) {
            QCoreApplication.sendEvent(this, new QPaintEvent(new QRect(0, 0, width(), height())));
        }
    }

    protected void paintEvent(QPaintEvent event) {
    }

    /**
     * Paint events go to paintEvent; other events as in QObject.
     */
    public boolean event(QEvent event) {
        if (event.type() == QEvent.Type.Paint) {
            paintEvent(event instanceof QPaintEvent ? (QPaintEvent) event
                    : new QPaintEvent(new QRect(0, 0, width(), height())));
            return true;
        }
        return super.event(event);
    }

    public void hide() {
        setVisible(false);
    }

    protected void closeEvent(QCloseEvent event) {
        event.accept();
    }

    public void lower() {
    }

    public void raise() {
    }

    public long winId() {
        return nativeId();
    }

    public QRect geometry() {
        return geometry.clone();
    }

    public void setGeometry(int x, int y, int w, int h) {
        geometry = new QRect(x, y, w, h);
    }

    public void setGeometry(QRect rect) {
        setGeometry(rect.x(), rect.y(), rect.width(), rect.height());
    }

    public void move(int x, int y) {
        setGeometry(x, y, geometry.width(), geometry.height());
    }

    public void resize(QSize size) {
        setGeometry(geometry.x(), geometry.y(), size.width(), size.height());
    }

    public void setStyleSheet(String styleSheet) {
    }

    public void setFocusPolicy(Qt.FocusPolicy policy) {
    }

    public void setSizePolicy(QSizePolicy policy) {
    }

    /**
     * This stub returns the current size, unlike Qt, whose default gives the layout's size hint or
     * an invalid size when the widget has no layout.
     */
    public QSize sizeHint() {
        return new QSize(width(), height());
    }

    public boolean isActiveWindow() {
        return QApplication.activeWindow() == this;
    }

    /**
     * Only the size changes here; Qt also sets the minimum and maximum size to it, so the widget
     * cannot be resized later.
     */
    public void setFixedSize(int w, int h) {
        geometry = new QRect(geometry.x(), geometry.y(), w, h);
    }

    public void setFixedSize(QSize size) {
        setFixedSize(size.width(), size.height());
    }

    public void setAttribute(Qt.WidgetAttribute attribute) {
        setAttribute(attribute, true);
    }

    public void setAttribute(Qt.WidgetAttribute attribute, boolean on) {
        if (on) {
            attributes.add(attribute);
        } else {
            attributes.remove(attribute);
        }
    }

    /**
     * Qt hides a widget whose window flags change, until it is shown again; this stub only stores
     * the flags.
     */
    public void setWindowFlags(Qt.WindowType... flags) {
        windowFlags.clear();
        for (Qt.WindowType flag : flags) {
            windowFlags.add(flag);
        }
    }

    public void setAutoFillBackground(boolean enabled) {
        autoFillBackground = enabled;
    }

    public void setWindowTitle(String title) {
        windowTitle = title == null ? "" : title;
    }

    public void setWindowIcon(QIcon icon) {
        windowIcon = icon;
    }

    public void update() {
        synchronized (this) {
            if (updatePending) {
                return;
            }
            updatePending = true;
        }
        QCoreApplication.invokeLater(new Runnable() {
            public void run() {
                synchronized (QWidget.this) {
                    updatePending = false;
                }
                if (isVisible()) {
                    QCoreApplication.sendEvent(QWidget.this, new QEvent(QEvent.Type.Paint));
                }
            }
        });
    }

    /**
     * The area is ignored here and the whole widget is repainted, unlike Qt, which repaints only
     * the given rectangle.
     */
    public void update(int x, int y, int w, int h) {
        update();
    }

    public void update(QRect rect) {
        update();
    }

    public void render(QPaintDevice target, QPoint targetOffset, QRegion sourceRegion) {
    }

    public void dispose() {
        QApplication.register(this, false);
        super.dispose();
    }
}
