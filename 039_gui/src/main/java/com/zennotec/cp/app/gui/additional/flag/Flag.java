/*
 * A notification dialog positioned near a parent component that fades in and out, hides itself
 * after a timeout, on a press outside it, or when its content reports a push, and passes that push
 * on to an optional listener. The constructor sets bounds, then timers, then content, and
 * subclasses override these steps. setParent must run before getDialogPosition or
 * isParentObscured, because it stores the parent and computes both positions. showDialog registers
 * a scene mouse listener and starts the hide timer, hideDialog undoes both, and isShown keeps
 * repeated calls from doing anything.
 */
package com.zennotec.cp.app.gui.additional.flag;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QGraphicsItemInterface;

public class Flag extends KDialog implements KActionListener, KMouseListener {

  /**
   * Each timing value can be overridden by the system property of that name; the durations are in
   * milliseconds for QTimeLine, and the timeout is in seconds.
   */
  private final static int ANIM_CURVE = Integer.getInteger("bje.cp.notification.flag.curve", 0);

  private final static int ANIM_FADEIN_DURATION = Integer.getInteger("bje.cp.notification.flag.fadein.duration", 300);

  private final static int ANIM_FADEOUT_DURATION = Integer.getInteger("bje.cp.notification.flag.fadeout.duration", 300);

  private final static int NOTIFICATION_TIMEOUT = Integer.getInteger("bje.cp.notification.flag.timeout", 5);

  private static final String NOTIFICATION_FLAG_GROUP = "55";

  private static final String FLAG_IMAGE = "001";

  /**
   * Each geometry constant takes its smaller value when KUtils.is9Inch() is true.
   */
  private static final int FLAG_WIDTH = KUtils.is9Inch() ? 191 : 244;

  private static final int FLAG_HEIGHT = KUtils.is9Inch() ? 62 : 78;

  private static final int ARROW_LEFT_PADDING = KUtils.is9Inch() ? 18 : 24;

  private static final int ARROW_BOTTOM_PADDING = KUtils.is9Inch() ? 10 : 12;

  private static final int BOTTOM_PADDING = KUtils.is9Inch() ? 2 : 3;

  private static final int STATUS_ICON_SIZE = KUtils.is9Inch() ? 25 : 36;

  protected QTimeLine animationTimer;

  protected QTimer hideTimer;

  protected QPointF dialogPosition;

  protected QPointF obscuredParentPosition;

  protected boolean isShown;

  protected KActionListener listener;

  protected KComponent component;

  protected KComponent parent;

  public Flag(String title) {
    // The default content is built from frame 1 of two skin images, plus the given title.
    this(new FlagData(KSkinManager.getImage("06", "001").getFrame(1), KSkinManager.getImage("06", "002").getFrame(1), title));
  }

  public Flag(FlagData data) {
    super("flag");
    // These init methods are overridable and run during construction, before any subclass field
    // initializers, so overrides can only rely on state they set themselves.
    initFlag();
    initTimers();
    initComponents(data);
  }

  protected void initFlag() {
    setBounds(0, 0, FLAG_WIDTH, FLAG_HEIGHT);
    setBackground(KSkinManager.getImage(NOTIFICATION_FLAG_GROUP, FLAG_IMAGE).getFrame(0));
    // The flag starts fully transparent; animateControlFrame raises the opacity as the timeline
    // runs.
    setOpacity(0);
    setZValue(18);
  }

  protected void initTimers() {
    animationTimer = new QTimeLine();
    animationTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(ANIM_CURVE)));
    // Frames 0 to 100 map to opacity 0.0 to 1.0 in animateControlFrame, so frame 50 gives 0.5.
    animationTimer.setFrameRange(0, 100);
    animationTimer.frameChanged.connect(this, "animateControlFrame(int)");

    hideTimer = new QTimer();
    hideTimer.timeout.connect(this, "timeout()");
    hideTimer.setInterval(NOTIFICATION_TIMEOUT * 1000);
    // Single-shot, so each start produces one timeout, which calls hideDialog.
    hideTimer.setSingleShot(true);
  }

  protected void initComponents(FlagData data) {
    component = data.getComponent();
    // A FlagData built from a component supplies that component; otherwise its icons and title
    // build a FlagComponent.
    if (component == null) {
      component = new FlagComponent(data.getIcon1(), data.getIcon2(), data.getTitle());
    }
    // Only a FlagComponent is wired back to this flag, which is how its icon pushes reach
    // releasedShort here.
    if (component instanceof FlagComponent) {
      ((FlagComponent) component).setKActionListener(this);
    }
    component.setLocation(0, 0);
    add(component);
  }

  @Override
  protected void release() {
    super.release();

    // Each timer is stopped before it is disposed and then nulled, so the animation methods and
    // the queued stop in hideDialog skip it.
    if (animationTimer != null) {
      animationTimer.stop();
      animationTimer.dispose();
      animationTimer = null;
    }

    if (hideTimer != null) {
      hideTimer.stop();
      hideTimer.dispose();
      hideTimer = null;
    }
    listener = null;
  }

  /**
   * Basic methods
   */

  public void timeout() {
    hideDialog();
  }

  public void setKActionListener(KActionListener listener) {
    this.listener = listener;
  }

  public QPointF getDialogPosition() {
    // parent must already be set by setParent.
    return isParentObscured() ? obscuredParentPosition : dialogPosition;
  }

  public boolean isParentObscured() {
    return parent.isObscuredBy(null, this);
  }

  public void setParent(KComponent parent) {
    this.parent = parent;
    QPointF location = parent.scenePos();
    // The horizontal offset uses half the parent's height. Example, not 9-inch, parent at (100,
    // 400) with height 60: x = 100 + 30 - 24 = 106, y = 400 + 18 - 12 - 3 - 78 = 325.
    double x = location.x() + parent.getHeight() * 0.5 - ARROW_LEFT_PADDING;
    double y = location.y() + STATUS_ICON_SIZE * 0.5 - ARROW_BOTTOM_PADDING - BOTTOM_PADDING - FLAG_HEIGHT;
    dialogPosition = new QPointF(x, y);
    // Keeps the same x but rests the flag's bottom on the scene's bottom edge.
    obscuredParentPosition = new QPointF(x, GUIConstants.getSceneBounds().height() - FLAG_HEIGHT);
  }

  /**
   * Animation
   */

  @Override
  protected void prepareShowAnimation() {
    if (animationTimer != null) {
      // Any fade in progress is stopped before direction and duration change.
      animationTimer.stop();
      animationTimer.setDirection(QTimeLine.Direction.Forward);
      animationTimer.setDuration(ANIM_FADEIN_DURATION);
    }
  }

  @Override
  public void performShowAnimation() {
    // Starts only when idle, so a repeated call does not restart a fade already running.
    if ((animationTimer != null) && (animationTimer.state() != QTimeLine.State.Running)) {
      animationTimer.start();
    }
  }

  @Override
  protected void prepareHideAnimation() {
    if (animationTimer != null) {
      animationTimer.stop();
      // Backward runs the frames from 100 down to 0, which fades the flag out.
      animationTimer.setDirection(QTimeLine.Direction.Backward);
      animationTimer.setDuration(ANIM_FADEOUT_DURATION);
    }
  }

  @Override
  public void performHideAnimation() {
    if ((animationTimer != null) && (animationTimer.state() != QTimeLine.State.Running)) {
      animationTimer.start();
    }
  }

  /**
   * Dialog methods
   */

  @Override
  public synchronized void showDialog(boolean block, boolean showFog) {
    if (isShown) {
      return;
    }
    KUtils.getScene().addMouseListener(this);
    // The flag is always shown non-blocking and without fog, whatever arguments are passed.
    super.showDialog(false, false);
    isShown = true;

    // Starting the timer is queued to the Qt event loop and does not run inline.
    QCoreApplication.invokeLater((new QTRunnable() {
      public void safeRun() {
        hideTimer.start();
      }
    }));
  }

  @Override
  public synchronized void hideDialog() {
    if (!isShown) {
      return;
    }

    // The stop is queued, while the listener removal and the hide happen right away; the null
    // check covers release disposing the timer before the queued stop runs.
    QCoreApplication.invokeLater((new QTRunnable() {
      public void safeRun() {
        if (hideTimer != null) {
          hideTimer.stop();
        }
      }
    }));
    KUtils.getScene().removeMouseListener(this);
    super.hideDialog();
    // Resetting the flag lets a later showDialog show the flag again.
    isShown = false;
  }

  public void restartHideTimer() {
    // Blocks the caller until the timer has restarted, which gives the flag a full timeout again.
    QCoreApplication.invokeAndWait((new QTRunnable() {
      public void safeRun() {
        hideTimer.start();
      }
    }));
  }

  @SuppressWarnings("unused")
  protected void animateControlFrame(int frame) {
    setOpacity(frame / 100.0);
  }

  /**
   * Listener implementation methods
   */

  public void releasedShort(KAction event) {
    // Hides first, then forwards the content's push (ACTION_PUSH_LEFT or ACTION_PUSH_RIGHT from
    // FlagComponent) unchanged.
    hideDialog();
    if (listener != null) {
      listener.releasedShort(event);
    }
  }

  public void risingEdge(KAction event) {

  }

  public void longPress(KAction event) {

  }

  public void releasedLong(KAction event) {
    // A long release is handled the same way as a short one.
    releasedShort(event);
  }

  public void mousePressed(KMouseEvent event) {
    KScene scene = KUtils.getScene();
    // Looks up the item under the press; a press on the flag or on any descendant, such as the
    // title label, keeps the flag open.
    QGraphicsItemInterface item = scene.itemAt(event.x, event.y);
    if ((item != this) && (!isComponentInFlag(item))) {
      hideDialog();
    }
  }

  private boolean isComponentInFlag(QGraphicsItemInterface item) {
    return (this == item) || (KUtils.isItemAncestorOf(this, item));
  }

  public void mouseReleased(KMouseEvent event) {

  }

}
