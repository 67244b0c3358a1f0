/*
 * Shows the incoming call panel with the connection background image instead of the doorbell
 * image, and with neither the ring volume control nor the get-video button.
 */
package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;
import com.zennotec.cp.app.gui.image.ImageManager;

public class InitiatedObservationView extends ReceiveCallView
{
  public InitiatedObservationView(GUIEventListener guiListener, Localizator localizator)
  {
    super(guiListener, localizator);
    imageLabel.setBackgroundImage(ImageManager.getImage("24_des_CP", "CP_WM_connection"));
    remove(volumeControl);
    // This hides the button, but showGetVideoButton also enables it.
    showGetVideoButton(false);
  }
}
