package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KFogPanel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QColor;

/**
 * This is a dialog component showing up in the middle of the screen, 
 * optionally on top of a fog panel darkening the background.
 * <p>
 * Showing and hiding is performed in the event loop. Subclasses may hook into
 * the show and hide process with the prepare and perform animation callbacks.</p>
 */
public class KDialog extends KPanel implements KSections, KImages, KColors, KFonts, Clickable {
  
  /** Shared object for the synchronous method showDialog. */
  protected final Object showLock = new Object();

  /** How often showLock was notified, counted under it: a blocking show sees a notify before its wait. */
  protected volatile int showLockNotices;
 
  /** Should we show the fog? */
  private boolean showFog;
  
  /** Is the dialog currently shown. */
  private boolean isDialogShown;
  
  /** Should we show the scene fog after the dialog. */
  private boolean showFogAfterDialog;
  
  /**
   * Create a new dialog. 
   */
  public KDialog() {
    this(null);
  }
  
  /**
   * Create a new dialog with the specified name. 
   * @param name the dialog name. 
   */
  public KDialog(String name) {
    super(name == null ? "dialog panel" : name);
    setBackground(KSkinManager.getColor("Defaults", "Background"));
    setZValue(25);
  }

  /**
   * Clears the shown state and fog, then wakes a thread blocked in showDialog so it does not wait
   * forever on a released dialog.
   */
  protected void release() {
    
    // Hide the fog if the dialog was shown before releasing. 
    if (isDialogShown) {
      if (showFog) KFogPanel.hideFog();
      isDialogShown = false;
    }
    
    synchronized (showLock) {
      // notify wakes only one waiter; other threads blocked in showDialog stay blocked.
      showLockNotices++;
      showLock.notify();
    }

    // Prepare component for releasing (destroying) it. 
    super.release();
  }

  /**
   * Is this dialog currently shown.
   * 
   * @return true if the dialog is currently shown.
   */
  public boolean isShown() {
    return this.isDialogShown;
  }
  
  /**
   * Sets whether the fog is shown after the dialog has been added to the scene
   * instead of before it.
   * 
   * @param useFogAfterDialog should we show the fog after the dialog.
   */
  public void setShowFogAfterDialog(boolean useFogAfterDialog) {
    this.showFogAfterDialog = useFogAfterDialog;
  }
  
  /**
   * Gets the position of the dialog in the scene. This is called before showing the dialog.
   * The default implementation centers the dialog in the middle of the screen.
   * 
   * @return the position of the dialog. 
   */
  public QPointF getDialogPosition() {
    QRectF sceneSize = GUIConstants.getSceneBounds();
    // Centers the dialog; e.g. a 400 wide dialog in an 800 wide scene sits at x 200.
    return new QPointF((sceneSize.width() - this.getWidth()) / 2., (sceneSize.height() - this.getHeight()) / 2.);
  }
  
  
  /**
   * Callback function called before the dialog shows the animation. This method
   * is called before any animation is performed and should be used to initialize the animation. 
   */
  protected void prepareShowAnimation() { }

  /**
   * Callback function called by {@link #showDialogSync(boolean)} to perform the animation
   * when the dialog is shown. 
   * <p>The default implementation does not perform any animation.</p>
   */
  protected void performShowAnimation() { }
  
  /**
   * Callback function called before the dialog hides with the animation. This method
   * is called before any animation is performed and should be used to initialize the animation. 
   */
  protected void prepareHideAnimation() { }

  /**
   * Callback function called by {@link #hideDialogSync()} to perform the animation
   * when the dialog is closed.
   * <p>The default implementation does not perform any animation.</p>
   */
  protected void performHideAnimation() { }

  /**
   * Gets the fog mouse listener.
   * 
   * @return the fog mouse listener.
   */
  protected KMouseListener getFogMouseListener() {
    return null;
  }
  
  /**
   * Gets the fog color with alpha blending.
   * 
   * @return the fog color with alpha blending.
   */
  public QColor getFogColor() {
    return null;
  }
  
  /**
   * Shows the dialog on top of the current content panel, blocking until it is hidden. 
   */
  public void showDialog() {
    showDialog(true);
  }
  
  /**
   * Shows the dialog on top of the current content panel. 
   * 
   * @param block should we block the calling thread until the dialog is hidden.
   */
  public void showDialog(boolean block) {
    showDialog(block, true);
  }
  
  /**
   * Shows the dialog on top of the current content panel. 
   * 
   * @param block should we block the calling thread until the dialog is hidden.
   * @param showFog if the fog should be shown to make the dialog background dark.
   */
  public void showDialog(final boolean block, final boolean showFog) {
    final int notices = showLockNotices;
    
    // This process is performed in the event loop. 
    QCoreApplication.invokeLater(new QTRunnable() {
      public void safeRun() {
        showDialogSync(showFog);
      }
    });
   
    if (block) {
      // Wait for the dialog to be hidden. 
      synchronized (showLock) {
        try {
          // A notify that arrives before this wait starts is counted, so it still ends the wait,
          // and a dialog disposed before it was shown is not waited for; an interrupt simply ends
          // the wait as if the dialog were hidden.
          while (showLockNotices == notices && !isDisposed()) {
            showLock.wait();
          }
        } catch (InterruptedException e) {
          // Ignore it.
        }
      }
    }
  }
  
  /**
   * Shows the dialog on top of the current content panel. 
   * <p>
   * This method is called from the event queue.
   * @param showFog if the fog should be shown to make the dialog background dark.
   */
  protected void showDialogSync(boolean showFog) {
    // Showing twice or after disposal is ignored, making repeated queued show requests harmless.
    if (this.isShown() || this.isDisposed()) return;
        
    KScene scene = KUtils.getScene();
    if (scene == null) return;
    
    // Close opened menu. 
    if (KMenu.hasOpenedMenuPanel()) {
      KMenu.closeOpenedMenu(false);
    }
        
    this.showFog = showFog;
    
    // Display the fog before the dialog. meaning the dialog will not have fog on top.
    boolean showFogAfter = showFogAfterDialog;
    // The fog is added before or after the dialog depending on showFogAfterDialog; added after, it
    // is placed above the dialog in the scene.
    if (showFog && !showFogAfter) {
      KFogPanel.showFog(null /* component */, getFogMouseListener(), getFogColor());
    }

    // Get dialog location and show the dialog.
    this.setLocation(this.getDialogPosition());
    scene.addItem(this);
    // Set before the animation callbacks run so subclasses see the dialog as shown.
    this.isDialogShown = true;

    prepareShowAnimation();
    
    // Show the fog after the dialog was added to the scene. 
    if (showFog && showFogAfter) {
      KFogPanel.showFog(null /* component */, getFogMouseListener(), getFogColor());
    }
    
    // Perform animation in the event loop. 
    QCoreApplication.invokeLater(new QTRunnable() {
      // The show animation runs in a later event loop pass, after the dialog has been added and
      // positioned.
      public void safeRun() {
        performShowAnimation();
      }
    });
 
  }
  
  /**
   * Hides the dialog. 
   */
  public void hideDialog() {
    // Waiters are woken immediately, before the queued hide has actually removed the dialog from
    // the scene.
    QCoreApplication.invokeLater(new QTRunnable() {
      public void safeRun() {
        hideDialogSync();
      }
    });
    
    // Unblock any waiting threads that called showDialog with blocking.
    synchronized (showLock) {
      showLockNotices++;
      showLock.notify();
    }
  }
  
  /**
   * Hides the dialog. 
   * <p>This method is called from the event queue.
   */
  protected void hideDialogSync() {
    // Hiding a dialog that is not shown or is disposed does nothing, so repeated hide requests are
    // harmless.
    if (!this.isShown() || this.isDisposed()) return;
    
    // Remove fog when in event loop. 
    if (showFog) KFogPanel.hideFog();
    
    prepareHideAnimation();
    
    // Execute the rest of the animation in the next event loop. 
    QCoreApplication.invokeLater(new QTRunnable() {
      // performHideAnimation runs after the dialog has already been removed from the scene below,
      // so it cannot rely on the dialog being in the scene.
      public void safeRun() {
        performHideAnimation();
      }
    });

    // Remove the dialog. 
    KScene scene = (KScene) this.scene();
    if (scene != null) {
      scene.removeItem(this);
    }
    this.isDialogShown = false;
    
    // Mark the whole viewport for update. 
    KUtils.getViewport().update();
  }

  /**
   * Tells whether the tick sound should be played for the specified location.
   * 
   * @param x the x location on the dialog.
   * @param y the y location on the dialog.
   * @return always returns true for dialogs.
   */
  @Override
  public boolean playTickAt(int x, int y) {
    return true;
  }
  
}
