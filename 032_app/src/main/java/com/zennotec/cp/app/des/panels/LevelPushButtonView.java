/*
 * Shows the incoming call panel with the apartment doorbell image, with take and dismiss disabled
 * and get-video hidden, so this view offers only ring volume while ringing.
 */
package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;
import com.zennotec.cp.app.gui.image.ImageManager;

public class LevelPushButtonView extends ReceiveCallView
{
  public LevelPushButtonView(GUIEventListener guiListener, Localizator localizator)
  {
    super(guiListener, localizator);
    imageLabel.setBackgroundImage(ImageManager.getImage("24_des_CP", "CP_WM_doorbell_apart"));
    takeCall.setEnabled(false);
    dismissCall.setEnabled(false);
    // Unlike showGetVideoButton, this only hides the button and leaves its enabled state as it is.
    getVideo.setVisible(false);
  }
}
