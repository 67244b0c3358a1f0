/*
 * Forwards numpad button releases to the edit-scene GUI so it reads the entered result. Short and
 * long releases both call numpadGetResult, while rising-edge and long-press events are ignored.
 */
package com.zennotec.cp.app.scenes.impl.gui;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;

public class NumpadListener implements KActionListener
{
  private EditSceneGUI gui;
  
  public NumpadListener(EditSceneGUI gui)
  {
    this.gui = gui;
  }

  public void risingEdge(KAction action)
  {
    // Do nothing
  }

  public void longPress(KAction action)
  {
    // Do nothing
  }

  public void releasedLong(KAction action)
  {
    // A long release is handled like a short one, so holding the key still delivers the result.
    this.releasedShort(action);
  }

  public void releasedShort(KAction action)
  {
    // the button was pressed, call getResult()
    gui.numpadGetResult();
  }
}
