/*
 * A Qt-thread task that completes a full-screen toggle by passing the stored pixmap to the panel's
 * setFullScreen2.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.gui.QPixmap;

class MainDESPanelFinishFullScreenToggle extends QTRunnable {

  private final QPixmap icon;
  private final MainDESPanel panel;

  MainDESPanelFinishFullScreenToggle(MainDESPanel panel, QPixmap pixmap) {
    this.panel = panel;
    this.icon = pixmap;
  }

  public void safeRun() {
    panel.setFullScreen2(icon);
  }
}
