package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

import java.util.LinkedList;
import java.util.List;

/**
 * This class provides playback of video, by placing a QWidget under a
 * transparent QGraphicsItem.
 */
public class VideoPanel {

  /** Identifies the default video - i.e. the one from mplayer */
  public static final int DEFAULT_VIDEO = 0;

  /** Identifies the Linphone video */
  public static final int LINPHONE_VIDEO = 1;

  private final static Long ZERO_LONG = new Long(0);

  /**
   * Always use DEV_MODE_WIN on a windows system unless explicitly told not to.
   */
  private static boolean DEV_MODE_WIN = !KUtils.isLinux()
      && !Boolean.getBoolean("cp.preview");

  private final static boolean debugNativeWidget = Boolean.getBoolean("cp.gui.videopanel.debug");

  private static VideoPanel videoPanel;

  private static TransparentPane transparentPane;

  private static NativeWindowWrapper defaultVideoWindow;
  private static NativeWindowWrapper linphoneVideoWindow;

  private static boolean isShown;

  /**
   * Singleton get instance method
   * 
   * @return videoPanel
   */
  public static VideoPanel getInstance() {
    // The panel is created on the Qt thread because its constructor builds QWidgets; the null
    // check runs outside that call, so two threads asking at once can each schedule a creation.
    if (videoPanel == null)
      QCoreApplication.invokeAndWait(new QTRunnable() {
        public void safeRun() {
          videoPanel = new VideoPanel();
        }
      });

    return videoPanel;
  }

  private VideoPanel() {
    transparentPane = new TransparentPane(this);
    defaultVideoWindow = new NativeWindowWrapper(this, "mplayer");

    if (KUtils.isLinux())
      linphoneVideoWindow = new NativeWindowWrapper(this, "linphone");

    if (debugNativeWidget) {
      System.out.println("[VP] created new videoPanel=" + this);
      if (DEV_MODE_WIN)
        System.out.println("[VP] Using Dev.Mode for win32...");
    }
  }

  public void release() {
    if (debugNativeWidget) {
      System.out.println("[VP] release() videoPanel=" + videoPanel);
    }

    if (transparentPane != null) {
      transparentPane.mouseListeners.clear();
      transparentPane.mouseListeners = null;

      transparentPane = null;
    }

    if (defaultVideoWindow != null) {
      defaultVideoWindow.hide();
      defaultVideoWindow.dispose();
      defaultVideoWindow = null;
    }

    if (linphoneVideoWindow != null) {
      linphoneVideoWindow.hide();
      linphoneVideoWindow.dispose();
      linphoneVideoWindow = null;
    }

    // Every field is static, so a getInstance() after this builds a new panel and new native
    // windows.
    videoPanel = null;
  }

  public TransparentPane getTransparentPane() {
    return transparentPane;
  }

  /**
   * Return the native ID of the window used to provide video to the panel.
   * Importantly, this can be passed to mplayer to provide instructions on
   * where to put the video feed.
   */
  public Long getDefaultNativeWindowId() {
    return defaultVideoWindow.getNativeId();
  }

  /**
   * Return the native ID of the window used to provide video to the panel.
   * Importantly, this can be passed to linphone to provide instructions on
   * where to put the video feed.
   */
  public Long getLinphoneNativeWindowId() {
    if (linphoneVideoWindow != null)
      return linphoneVideoWindow.getNativeId();
    // On systems without a linphone window a zero id is returned rather than null.
    return ZERO_LONG;
  }

  public void setBounds(QRect bounds) {
    setBounds(bounds.x(), bounds.y(), bounds.width(), bounds.height());
  }

  /**
   * Set the bounds of the panel
   */
  public void setBounds(int x, int y, int width, int height) {
    if (debugNativeWidget)
      System.out.println("[VP] setBounds(" + x + "," + y + "," + width + ","
          + height + ")");

    /** Set the bounding box of the pane **/
    transparentPane.prepareGeometryChange();
    transparentPane.boundingRect.setWidth(width);
    transparentPane.boundingRect.setHeight(height);
    transparentPane.setPos(x, y);

    /** The video window needs to be positioned on the view **/
    x = (int) transparentPane.scenePos().x();
    y = (int) transparentPane.scenePos().y();
    QGraphicsView frame = (QGraphicsView) KUtils.getView();
    QRect geom = frame.geometry();

    if (debugNativeWidget)
      System.out.println("[VP] view.geom=" + geom);

    // Outside dev mode the native window is positioned at view-relative coordinates, and on Linux
    // it is lowered beneath the scene. In dev mode it is a frameless top-level window, so the
    // view's geometry is added to its position and it is raised above the view.
    if (!DEV_MODE_WIN) {
      defaultVideoWindow.init(x, y, width, height);

      if (KUtils.isLinux())
        defaultVideoWindow.lower();
    }

    else {
      defaultVideoWindow.init(geom.x() + x, geom.y() + y, width, height);
      defaultVideoWindow.raise();
    }

    if (linphoneVideoWindow != null) {
      linphoneVideoWindow.init(x, y, width, height);
      linphoneVideoWindow.lower();
    }
  }

  public boolean isShown() {
    return isShown;
  }

  /**
   * Show the pane
   */
  public void show() {
    show(DEFAULT_VIDEO);
  }

  /**
   * Show the pane
   */
  public void show(int video) {
    transparentPane.show();

    switch (video) {
    case DEFAULT_VIDEO:
      defaultVideoWindow.show();
      break;
    case LINPHONE_VIDEO:
      if (linphoneVideoWindow != null)
        linphoneVideoWindow.show();
    // The linphone case has no break and falls through to default, which does nothing.
    default:
      break;
    }

    // isShown is static and is also read by TransparentPane.paint(), which only fills its
    // rectangle while it is true.
    isShown = true;
    repaint();
  }

  /**
   * Hide the pane
   */
  public void hide() {
    isShown = false;

    transparentPane.hide();
    defaultVideoWindow.hide();

    if (linphoneVideoWindow != null)
      linphoneVideoWindow.hide();

    repaint();
  }

  /**
   * Request a repaint of the viewport.
   */
  private static void repaint() {
    KUtils.getViewport().update();
  }

  /**
   * The panel which accepts mouse events and passes them on to the
   * registered listeners.
   */
  public static class TransparentPane extends QGraphicsItem {

    private final QBrush transparentBackground;

    private final QRectF boundingRect;

    private List mouseListeners;

    private final VideoPanel outer;

    private TransparentPane(VideoPanel panel) {
      outer = panel;

      // Debug mode tints the pane half-transparent green so its area is visible; otherwise it is
      // fully transparent.
      transparentBackground = debugNativeWidget ? new QBrush(
          new QColor(0, 255, 0, 128)) : new QBrush(new QColor(0, 0, 0, 0));

      boundingRect = new QRectF(0, 0, 0, 0);

      // A z value of 15 keeps the pane above other scene items so it receives the mouse events; it
      // starts off-screen at -1000,-1000 with an empty rect until setBounds() is called.
      setZValue(15);
      setPos(-1000, -1000);

      mouseListeners = new LinkedList();

      if (debugNativeWidget)
        System.out.println("[TP] " + this + " created");
    }

    public void addMouseListener(KMouseListener mouseListener) {
      // A listener is registered only once even if added again.
      if (!mouseListeners.contains(mouseListener))
        mouseListeners.add(mouseListener);
    }

    public void removeMouseListener(KMouseListener mouseListener) {
      mouseListeners.remove(mouseListener);
    }

    public String toString() {
      return "VP[" + boundingRect + ", shown:" + isShown + "]";
    }

    public void paint(QPainter painter,
        com.trolltech.qt.gui.QStyleOptionGraphicsItem option, QWidget widget) {
      try {

        if (isShown) {
          // Source composition writes the transparent colour over what is already on screen
          // instead of blending it, which clears this area so the native video underneath can be
          // seen.
          painter.setCompositionMode(QPainter.CompositionMode.CompositionMode_Source);

          QRectF br = boundingRect();
          painter.fillRect((int) br.x(), (int) br.y(), (int) br.width(),
              (int) br.height(), transparentBackground);
        }

        if (debugNativeWidget)
          System.out.println("[TP] " + this + ".paint()");

      }
      catch (Throwable e) {
        Logger.error("Exception in paint method: " + this, e);
        if (KUtils.isDebugOn())
          e.printStackTrace();
      }
    }

    /**
     * Handle mouse presses.
     */
    public void mousePressEvent(QGraphicsSceneMouseEvent mouseEvent) {
      try {
        // The press is accepted so this item also receives the matching release event.
        mouseEvent.accept();

        QPointF point = mouseEvent.pos();

        int x = (int) point.x();
        int y = (int) point.y();

        // Listeners receive item-local coordinates, truncated to whole pixels, with no source
        // widget.
        KMouseEvent mEvent = new KMouseEvent(null, x, y);

        KMouseListener listener;
        for (int i = 0; i < mouseListeners.size(); i++) {
          listener = (KMouseListener) mouseListeners.get(i);
          if (listener != null)
            listener.mousePressed(mEvent);
        }

        KUtils.refQObject(point);
        KUtils.refQObject(mouseEvent);

      }
      catch (Throwable e) {
        Logger.error("Exception in mousePressEvent: " + this, e);
        if (KUtils.isDebugOn())
          e.printStackTrace();
      }
    }

    /**
     * Handle mouse releases.
     */
    public void mouseReleaseEvent(QGraphicsSceneMouseEvent mouseEvent) {
      try {
        mouseEvent.accept();

        QPointF point = mouseEvent.pos();

        int x = (int) point.x();
        int y = (int) point.y();

        KMouseEvent mEvent = new KMouseEvent(null, x, y);

        KMouseListener listener;
        for (int i = 0; i < mouseListeners.size(); i++) {
          listener = (KMouseListener) mouseListeners.get(i);
          if (listener != null)
            listener.mouseReleased(mEvent);
        }

        KUtils.refQObject(point);
        KUtils.refQObject(mouseEvent);

      }
      catch (Throwable e) {
        Logger.error("Exception in mouseReleaseEvent: " + this, e);
        if (KUtils.isDebugOn())
          e.printStackTrace();
      }
    }

    public QRectF boundingRect() {
      return boundingRect;
    }

  }

  /**
   * Controls the native widget into which the video is rendered, positioned
   * at the video window pane.
   */
  private static class NativeWindowWrapper extends QWidget {

    private long wid;

    private String name;

    private final VideoPanel outer;

    private NativeWindowWrapper(VideoPanel panel, String name) {
      super();

      outer = panel;
      this.name = name;

      if (DEV_MODE_WIN) {
        setWindowFlags(Qt.WindowType.FramelessWindowHint);
      }

      // These attributes give the widget its own native window, painted by something other than
      // Qt, with no background fill, so the video is not painted over.
      setAttribute(Qt.WidgetAttribute.WA_NoSystemBackground);
      setAttribute(Qt.WidgetAttribute.WA_NativeWindow);
      setAttribute(Qt.WidgetAttribute.WA_PaintOnScreen);
      setAttribute(Qt.WidgetAttribute.WA_OpaquePaintEvent);
      setAutoFillBackground(false);
      setObjectName("NativeWindowWrapper");
      setWindowTitle("VideoQWidget:" + name);

      if (KUtils.isLinux())
        lower();

      // The window id is read once after the attributes are set and is reported from then on,
      // including in toString().
      wid = winId();

      if (debugNativeWidget)
        System.out.println("[NW] " + this + " created.");
    }

    public void init(int x, int y, int width, int height) {
      setGeometry(x, y, width, height);

      if (debugNativeWidget)
        System.out.println("[NW] " + this + ".setGeometry(" + x + ", " + y
            + " " + width + "x" + height + ")");
    }

    public String toString() {
      return "NWindow[" + name + "@0x" + Long.toHexString(wid) + "]";
    }

    /**
     * Get the native window used to provide video to the panel. Importantly,
     * this can be passed to mplayer to provide instructions on where to put the
     * video feed.
     */
    public Long getNativeId() {
      return new Long(wid);
    }

  }

}
