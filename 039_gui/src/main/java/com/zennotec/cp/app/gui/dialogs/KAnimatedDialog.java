package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QWidget;

public class KAnimatedDialog extends KDialog implements KMouseListener {

  /**
   * Easing curve index, duration in ms and timer update interval in ms are read once from system
   * properties at class load.
   */
  private static final int ANIM_CURVE = Integer.getInteger("bje.cp.dialog.anim.curve", 18);


  private static final int ANIM_DURATION =  Integer.getInteger("bje.cp.dialog.anim.duration", 1000);

  /** If we should measure the number of animation steps and duration. */
  static boolean ANIM_MEASURE = Boolean.getBoolean("bje.cp.dialog.anim.measure");

  /** The update interval of the animation timer. */
  private static int ANIM_INTERVAL_UPDATE  = Integer.getInteger("bje.cp.dialog.anim.intupdate", 10);

  /** The dialog animation timer. */
  QTimeLine animationTimer;
    
  /** The dialog mod box screen shot. */
  KLabel screenShot;

  /** The modal dialog content component. */
  KComponent contentPane;
  
  /** The time when we started the animated notification. (DEBUG) */
  long startTime;
  
  /** Recorder variable for the animation steps counter. (DEBUG) */
  int frames;
  
  /**
   * Create a new animated dialog. 
   */
  public KAnimatedDialog() {
    this(null);
  }
  
  /**
   * Create a new animated dialog. 
   * 
   * @param title the dialog title.
   */
  public KAnimatedDialog(String title) {
    this(title, null);
  }
  
  /**
   * Create a new animated dialog. 
   * 
   * @param title the dialog title.
   * @param contentPane the content component of this dialog.
   */
  public KAnimatedDialog(String title, KComponent contentPane) {
    super(title);
    this.setBackground(QColor.transparent);
    this.contentPane = contentPane;
    this.setZValue(17);
  }
  
  /**
   * Initialize the content pane for this dialog. You may not call any other methods that would
   * use the content pane before this method is called.
   * 
   * @param pane the dialog's content pane.
   */
  protected void initContentPane(KComponent pane) {
    this.contentPane = pane;
  }
  
  /**
   * Initialize the animation objects.
   */
  private void initAnim() {
    // Animation objects are built once on first open; later calls reuse them, so the frame range
    // keeps the content pane's geometry from that first open.
    if (screenShot != null) return;
    if (contentPane == null) {
      throw new IllegalStateException("call setContentPane method first");
    }
    
    // Slide from below the content pane up to its position.
    animationTimer = new QTimeLine();
    // Frames run from one pane height below the pane's top down to its top, so the forward
    // direction slides the snapshot up into place.
    animationTimer.setFrameRange((int) contentPane.getHeight() + (int) contentPane.getY(), (int) contentPane.getY());
    animationTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(ANIM_CURVE)));
    animationTimer.setDuration(ANIM_DURATION);

    animationTimer.setUpdateInterval(ANIM_INTERVAL_UPDATE);
    animationTimer.frameChanged.connect(this, "animateControlFrame(int)");
    animationTimer.finished.connect(this, "animateControlFrameFinished()");

    screenShot = new KLabel();
    screenShot.setBounds(contentPane.getBounds());
    screenShot.setVisible(false);
    this.add(screenShot);
  }

  /**
   * Opens this dialog with a slide-in animation.
   */
  public void openAnimated() {
    this.openAnimated(null);
  }

  /**
   * Opens this dialog with a slide-in animation.
   * The view port may be null: This is like calling the openAnimated method without 
   * view port parameter. 
   * 
   * @param viewPort view port to take the background screen shot from.
   */
  public void openAnimated(QWidget viewPort) {
    // Ignored while shown so a second open cannot restart the slide.
    if (this.isShown()) return;    
    this.initAnim();
    animationTimer.stop();

    if (KMenu.hasOpenedMenuPanel()) KMenu.closeOpenedMenuSync();

    // Show the background screen shot and replace the content pane by its screen shot. 
    KUtils.getScene().showScreenShot(this, getFogColor(), viewPort);
    // The pane is captured into a label and hidden, and only the snapshot moves during the
    // animation.
    KUtils.createScreenCapture(contentPane, screenShot, true /* withBorder */);
    contentPane.setVisible(false);
    screenShot.setVisible(true);
    screenShot.setY(animationTimer.startFrame());

    // Start the animation. 
    animationTimer.setDirection(QTimeLine.Direction.Forward);
    
    // @note: During the animation it is best to not process any mouse events. 
    // Disable the scene mouse interaction after we created the screen shot. 
    KUtils.getScene().setAcceptsMouseEvents(false);

    // Open the notification box. 
    super.showDialog(false, false);
    // Starting the timer after a delay lets the queued showDialogSync run first, so the dialog is
    // in the scene before frames arrive.
    QCoreApplication.invokeLater(10, new QTRunnable() {
      public void safeRun() {
        if (animationTimer == null) return;
        animationTimer.start();
        if (ANIM_MEASURE) {
          startTime = System.currentTimeMillis();
          frames = 0;
        }
      }
    });
  }

  /**
   * Closes this dialog with a slide-out animation.
   */
  public void closeAnimated() {
    // Relies on initAnim having run during an earlier openAnimated; animationTimer and screenShot
    // are null otherwise.
    if (!this.isShown()) return;
    animationTimer.stop();
    
    // Create screen shot for the closing animation. 
    KUtils.createScreenCapture(contentPane, screenShot);
    contentPane.setVisible(false);
    screenShot.setVisible(true);    
    // Backward direction runs frames from the end (pane top) to the start, sliding the snapshot
    // down out of view.
    screenShot.setY(animationTimer.endFrame());

    // Begin the animation. 
    animationTimer.setDirection(QTimeLine.Direction.Backward);    

    // @note: During the animation it is best to not process any mouse events. 
    // Disable the scene mouse interaction after we created the screen shot. 
    KUtils.getScene().setAcceptsMouseEvents(false);

    // Start the animation from the event loop. 
    QCoreApplication.invokeLater(10, new QTRunnable() {
      public void safeRun() {
        if (animationTimer == null) return;
        animationTimer.start();
        if (ANIM_MEASURE) {
          startTime = System.currentTimeMillis();
          frames = 0;
        }
      }
    });
  }
  
  /**
   * Updates the animation frames: Modifies the position of the content screen shot.
   * This is a callback for the animation timer.
   * It is called from the animation timer update and not by the user. 
   * 
   * @param value the current value of the animation.
   */
  protected void animateControlFrame(int value) {
    screenShot.setPositionY(value);
    frames++;
  }
  
  /**
   * Mark the animation as finished, restoring mouse interaction and the content pane.
   */
  protected void animateControlFrameFinished() {
    // Restoring the pane is delayed so it runs after the last frame update; the pane takes the
    // snapshot's final Y, which for closing is below the visible area.
    QCoreApplication.invokeLater(100, new QTRunnable() {
      @Override
      public void safeRun() {
        // Restore mouse interaction with the scene objects. 
        KUtils.getScene().setAcceptsMouseEvents(true);
        if (animationTimer == null) return;
        // Only the closing direction hides the dialog; an opening animation leaves it shown.
        if (animationTimer.direction() == QTimeLine.Direction.Backward) {
          hideDialog();
        }
        
        contentPane.setPositionY(screenShot.y());
        contentPane.setVisible(true);
        screenShot.setVisible(false);
        screenShot.setBackground((QPixmap) null);
      }
    });
    
    // DEBUG: Show the number of frames in the animation. 
    if (ANIM_MEASURE) {
      long endTime = System.currentTimeMillis();
      // Duration may be zero for very short runs, which makes the FPS figure infinite or NaN.
      long duration = endTime - startTime;
      String type = (animationTimer.direction() == QTimeLine.Direction.Backward) ? "closing" : "opening";
      System.out.println("[MEASURE][NOTIF MOVE] - Animated " + type + ": " + frames + " steps for " + (duration) 
	  + " ms. ( " + ( ((double) frames/duration) * 1000 ) + " FPS)");
    }
  }
  
  @Override
  public void hideDialog() {
    if (this.isShown()) {
      super.hideDialog();
      // Removing the background screenshot is queued so it follows the queued hideDialogSync from
      // super.hideDialog.
      QCoreApplication.invokeLater(new QTRunnable() {
        public void safeRun() {
          KUtils.getScene().hideScreenShot();
        }
      });
    }
  }
  
  @Override
  protected void release() {
    if (this.isShown()) {
      // Here the screenshot is removed directly since the dialog is being released and queued work
      // may come too late.
      KUtils.getScene().hideScreenShot();
    }
    super.hideDialog();
    if (animationTimer != null) {
      animationTimer.stop();
      // The finished callback will not run any more, so mouse interaction is restored here.
      KUtils.getScene().setAcceptsMouseEvents(true);
      animationTimer.dispose();
      animationTimer = null;
    }
    contentPane = null;
    super.release();
  }

  @Override
  public void mouseReleased(KMouseEvent event) { }
  
  @Override
  public void mousePressed(KMouseEvent event) {
    // Clicks during a running animation are ignored so a close cannot interrupt an opening or
    // closing slide.
    if (animationTimer.state() == QTimeLine.State.NotRunning) {
      closeAnimated();
    }
  }
}
