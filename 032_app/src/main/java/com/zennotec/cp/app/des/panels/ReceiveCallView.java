/*
 * Builds the panel for an incoming call on top of CameraView: a ring volume control plus
 * get-video, dismiss and take buttons stacked in the right-hand column. The constructor registers
 * the view with RingManager, and dispose removes it again. Ring start and stop callbacks switch
 * the volume control on and off. Clicks come into buttonClicked: volume actions go to RingManager,
 * the call buttons go to guiListener, and any other source goes on to CameraView.
 */
package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;
import com.zennotec.cp.app.des.RingManager;
import com.zennotec.cp.app.gui.additional.SmallVolumeControls;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.PComponent;

public class ReceiveCallView extends CameraView implements RingManager.RingListener
{
  private static final String RESOURCE_VOLUME_CONTROL_HEADER = "Label.RingToneVolume";
  private static final String RESOURCE_DISMISS = "Button.DismissCall";
  private static final String RESOURCE_TAKE = "Button.TakeCall";
  private static final String RESOURCE_GET_VIDEO = "Button.GetVideo";
  protected SmallVolumeControls volumeControl;
  protected KPushButton dismissCall;
  protected KPushButton takeCall;
  protected KPushButton getVideo;
  private int volumeLevel;

  public ReceiveCallView(GUIEventListener guiListener, Localizator localizator)
  {
    super(guiListener, localizator);
    // The control starts disabled, and only ringingStarted enables it.
    volumeControl = new SmallVolumeControls(1, true,
        localizator.getLocalizationText(RESOURCE_VOLUME_CONTROL_HEADER), false);
    volumeControl.setLocation(597, 27);
    volumeControl.setKActionListener(this);
    volumeControl.setEnabled(false);
    add(volumeControl);
    getVideo = new KPushButton(localizator.getLocalizationText(RESOURCE_GET_VIDEO), false, true);
    // The buttons sit 54 px apart (189, 243, 297), so their 49 px height leaves a 5 px gap between
    // them.
    getVideo.setBounds(597, 189, 191, 49);
    getVideo.addKActionListener(this);
    add(getVideo);
    dismissCall = new KPushButton(localizator.getLocalizationText(RESOURCE_DISMISS), false, true);
    dismissCall.setBounds(597, 243, 191, 49);
    dismissCall.addKActionListener(this);
    add(dismissCall);
    takeCall = new KPushButton(localizator.getLocalizationText(RESOURCE_TAKE), false, true);
    takeCall.setBounds(597, 297, 191, 49);
    takeCall.addKActionListener(this);
    add(takeCall);
    imageLabel.setBackgroundImage(ImageManager.getImage("24_des_CP", "CP_WM_doorbell"));
    // Registration is the last step, so ring callbacks always find volumeControl already built.
    RingManager.addListener(this);
  }

  /**
   * This always re-enables the button, which undoes the disable that a get-video click sets in
   * buttonClicked.
   */
  public void showGetVideoButton(boolean b)
  {
    getVideo.setEnabled(true);
    getVideo.setVisible(b);
  }

  public void dispose()
  {
    // The RingManager listener is removed first, so no ring callback can reach volumeControl after
    // it is set to null below. The null checks make a second dispose call skip the parts that are
    // already gone.
    RingManager.removeListener(this);
    if (volumeControl != null) {
      volumeControl.dispose();
      volumeControl = null;
    }
    if (dismissCall != null) {
      dismissCall.dispose();
      dismissCall = null;
    }
    if (takeCall != null) {
      takeCall.dispose();
      takeCall = null;
    }
    if (getVideo != null) {
      getVideo.dispose();
      getVideo = null;
    }
    super.dispose();
  }

  protected void buttonClicked(KAction action)
  {
    PComponent source = action.getSource();
    if (source == volumeControl) {
      // action type 2 unmutes, 3 mutes, anything else changes the volume
      switch (action.getActionType())
      {
      case 2 :
        RingManager.setRingMute(false);
        break;
      case 3 :
        RingManager.setRingMute(true);
        break;
      default :
        // The RingManager volume follows the control's current value, not the volumeLevel field.
        RingManager.setRingVolume(volumeControl.getVolume());
        break;
      }
    } else if (source == dismissCall) {
      guiListener.dismissCall();
    } else if (source == takeCall) {
      guiListener.takeCall();
    } else if (source == getVideo) {
      // The button is disabled before the request, so a second click sends nothing until
      // showGetVideoButton enables it again.
      getVideo.setEnabled(false);
      guiListener.getVideo();
    } else {
      super.buttonClicked(action);
    }
  }

  /**
   * The value is only stored here; nothing in this class passes it to volumeControl or
   * RingManager.
   */
  public void setVolumeLevel(int volumeLevel)
  {
    this.volumeLevel = volumeLevel;
  }

  public int getVolumeLevel()
  {
    return volumeLevel;
  }

  /**
   * This changes only the level the control shows and does not call RingManager.
   */
  public void setRingVolume(int level)
  {
    volumeControl.setVolume(level);
  }

  public void ringingStarted()
  {
    volumeControl.setEnabled(true);
    // Each ring start clears the mute state shown on the control, so a mute from an earlier ring
    // does not carry over.
    volumeControl.setMute(false);
  }

  public void ringingStopped()
  {
    volumeControl.setEnabled(false);
  }

}
