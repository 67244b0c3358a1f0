package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.gui.util.QTRunnable;

/**
 *  Updates the mic button while screen 3 or 4 is shown.
 */
class MainDESPanelUpdateMicButton extends QTRunnable {


 
  private final MainDESPanel panel;

  /**
   * Only the panel is held; the screen is checked when this runs, so a screen change before then
   * is respected.
   */
  MainDESPanelUpdateMicButton(MainDESPanel panel) {
    this.panel = panel;
  }

  /**
   * The mic button is only updated while screen 3 or 4 is shown; other screens are left as they
   * are.
   */
  public void safeRun() {
    if(panel.currentScreen == 4 || panel.currentScreen == 3){
      panel.updateMicButton();
    }
  }
}
