package com.zennotec.cp.app.gui;

import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KGraphicsView;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.launcher.Panel;

import java.util.concurrent.Callable;

/**
 * Test helper for the GUI library: the program as the launcher starts it, the skin and the scene
 * with its view made as the shell makes them when no shell made them yet, and work and touches run
 * on the GUI thread.
 */
public class Gui {

  /**
   * Every test may call this: the skin and the scene are made only when missing.
   */
  public static void start() {
    Panel.context();
    run(() -> {
      if (!KSkinManager.isInitialized()) {
        KSkinManager.initialize(2);
      }
      if (KUtils.getScene() == null) {
        KGraphicsView view = new KGraphicsView(new KScene(GUIConstants.getSceneBounds()));
        view.setObjectName("BJE3.0 Splashscreen");
      }
    });
  }

  public static void run(Runnable job) {
    // Blocks until the job has run on the GUI thread.
    QApplication.invokeAndWait(job);
  }

  public static <T> T call(Callable<T> job) {
    // A one-element array carries the result out of the lambda.
    Object[] result = new Object[1];
    run(() -> {
      try {
        result[0] = job.call();
      } catch (Exception e) {
        // Checked exceptions are rethrown unchecked, since a Runnable cannot throw them.
        throw new IllegalStateException(e);
      }
    });
    // This cast is unchecked, so a wrong T fails at the caller with a ClassCastException.
    return (T) result[0];
  }

  /**
   * Waits up to five seconds for the condition, which is checked on the GUI thread.
   */
  public static boolean waitFor(Callable<Boolean> condition) throws InterruptedException {
    // 100 checks 50 ms apart, about 5 s. A null result fails on unboxing.
    for (int i = 0; i < 100; i++) {
      if (call(condition)) {
        return true;
      }
      Thread.sleep(50);
    }
    return false;
  }

  /**
   * A short touch of the component at (x, y), pressed and released on the GUI thread.
   */
  public static void touch(KComponent component, double x, double y) {
    run(() -> {
      // Press and release run in one GUI-thread job, so no other GUI work runs between them.
      component.mousePressEvent(mouse(QEvent.Type.GraphicsSceneMousePress, x, y));
      component.mouseReleaseEvent(mouse(QEvent.Type.GraphicsSceneMouseRelease, x, y));
    });
  }

  public static QGraphicsSceneMouseEvent mouse(QEvent.Type type, double x, double y) {
    QGraphicsSceneMouseEvent event = new QGraphicsSceneMouseEvent(type);
    // The position and the scene position both get (x, y), so a handler reading either sees the
    // same point.
    event.setPos(new QPointF(x, y));
    event.setScenePos(new QPointF(x, y));
    return event;
  }
}
