/*
 * Builds the panel shown during an accepted call: a call volume control, a microphone mute toggle,
 * a forward button and an end-call button. The view registers itself as its own camera listener. A
 * camera start enables the volume control and pushes its volume and mute to the player, and a
 * camera stop disables it again. Volume changes always update both the control and the player.
 * Each showView disables end-call and starts a one-shot 2-second timer that enables it again.
 * stopTimer and dispose halt that timer.
 */
package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;
import com.zennotec.cp.app.des.Logger;
import com.zennotec.cp.app.des.Util;
import com.zennotec.cp.app.gui.additional.SmallVolumeControls;
import com.zennotec.cp.app.gui.additional.camera.CameraError;
import com.zennotec.cp.app.gui.additional.camera.CameraListener;
import com.zennotec.cp.app.gui.additional.camera.CameraPlayer;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Color;

public class ReceivedCallView extends CameraView implements CameraListener
{
  private static final String RESOURCE_VOLUME_CONTROL_HEADER = "Label.CommunicationVolume";
  private static final String RESOURCE_FORWARD = "Button.ForwardCall";
  private static final String RESOURCE_END = "Button.EndCall";
  protected SmallVolumeControls volumeControl;
  protected KToggleButton microphoneControl;
  protected KPushButton forwardCall;
  protected KPushButton endCall;
  private Timer timer;

  public ReceivedCallView(GUIEventListener guiListener, Localizator localizator)
  {
    super(guiListener, localizator);
    // The control starts disabled until cameraStartPerformed enables it.
    volumeControl = new SmallVolumeControls(1, true,
        localizator.getLocalizationText(RESOURCE_VOLUME_CONTROL_HEADER));
    volumeControl.setLocation(597, 27);
    volumeControl.setKActionListener(this);
    volumeControl.setEnabled(false);
    add(volumeControl);
    Color toggleHighlight = LookAndFeel.getLFColor("Defaults", "Highlight Background");
    microphoneControl = new KToggleButton(false);
    // The toggle's y value comes from the volume control's real position and height plus 5, so it
    // stays just below the control if that control's size changes.
    microphoneControl.setBounds(597, volumeControl.getY() + volumeControl.getHeight() + 5, 191, 49);
    microphoneControl.addKActionListener(this);
    // The toggle stays disabled until initMicrophoneControl(true) is called.
    microphoneControl.setEnabled(false);
    microphoneControl.setPressedBackground(toggleHighlight);
    // Four images cover selected or not, crossed with active or disabled; the selected state shows
    // the mic-mute images.
    microphoneControl.setToggledImage(ImageManager.getImage("10_applicationfunctions-CP_APP", "act", "CP_CF_APP_mic-mute"));
    microphoneControl.setDisabledSelectedIcon(ImageManager.getImage("10_applicationfunctions-CP_APP", "dis", "CP_CF_APP_mic-mute"));
    microphoneControl.setNormalImage(ImageManager.getImage("10_applicationfunctions-CP_APP", "act", "CP_CF_APP_mic"));
    microphoneControl.setDisabledIcon(ImageManager.getImage("10_applicationfunctions-CP_APP", "dis", "CP_CF_APP_mic"));
    microphoneControl.setSelected(false);
    add(microphoneControl);
    forwardCall = new KPushButton(localizator.getLocalizationText(RESOURCE_FORWARD), false, true);
    forwardCall.setBounds(597, 243, 191, 49);
    forwardCall.setLinkButton();
    forwardCall.setEnabled(false);
    forwardCall.addKActionListener(this);
    endCall = new KPushButton(localizator.getLocalizationText(RESOURCE_END), false, true);
    endCall.setBounds(597, 297, 191, 49);
    endCall.addKActionListener(this);
    add(endCall);
    imageLabel.setBackgroundImage(ImageManager.getImage("24_des_CP", "CP_WM_connection"));
    // The matching removeCameraListener call is the first step of dispose.
    addCameraListener(this);
  }

  public void dispose()
  {
    removeCameraListener(this);
    // The timer is stopped before endCall is set to null, because its callback calls
    // endCall.setEnabled and would fail on a null button.
    if (timer != null) {
      timer.stop();
      timer = null;
    }
    if (volumeControl != null) {
      volumeControl.dispose();
      volumeControl = null;
    }
    if (microphoneControl != null) {
      microphoneControl.dispose();
      microphoneControl = null;
    }
    if (forwardCall != null) {
      forwardCall.dispose();
      forwardCall = null;
    }
    if (endCall != null) {
      endCall.dispose();
      endCall = null;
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
        setPlayerMute(false);
        break;
      case 3 :
        setPlayerMute(true);
        break;
      default :
        // getVolumeLevel reads the control's current value, so the player follows the control.
        setPlayerVolume(getVolumeLevel());
        break;
      }
    } else if (source == microphoneControl) {
      // Selected means muted, so the toggle state is passed on as it is.
      Util.setMicrofoneMute(microphoneControl.isSelected());
    } else if (source == forwardCall) {
      // clicks on the forward button are ignored
    } else if (source == endCall) {
      guiListener.endCall();
    } else {
      super.buttonClicked(action);
    }
  }

  // the end button becomes usable only 2 seconds after the view is shown
  public void showView()
  {
    endCall.setEnabled(false);
    // The timer is created once and reused. setRepeats(false) makes it fire only once per start,
    // so showView at t=0 enables the button at about t=2s.
    if (timer == null) {
      timer = new Timer(2000, new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
          endCall.setEnabled(true);
        }
      });
      timer.setRepeats(false);
    }
    timer.start();
  }

  public void stopTimer()
  {
    // If this runs before the 2 seconds have passed, endCall stays disabled until the next
    // showView.
    super.stopTimer();
    if (timer != null) {
      timer.stop();
    }
  }

  public void initMicrophoneControl(boolean enable)
  {
    // This resets only the toggle to unselected; it does not call Util.setMicrofoneMute, so the
    // real microphone state is left as it is.
    microphoneControl.setSelected(false);
    microphoneControl.setEnabled(enable);
  }

  public int getVolumeLevel()
  {
    return volumeControl.getVolume();
  }

  public void setVolumeLevel(int volumeLevel)
  {
    // Both the control and the player are updated, so they stay in step.
    volumeControl.setVolume(volumeLevel);
    setPlayerVolume(volumeLevel);
  }

  public void setMute(boolean mute)
  {
    volumeControl.setMute(mute);
    setPlayerMute(mute);
  }

  public void cameraStartPerformed(CameraPlayer player, boolean soundControl, boolean isMute, int volume)
  {
    if (Logger.isDebugOn()) {
      Logger.debug("camera started " + volumeControl);
    }
    // This guards against a callback arriving after dispose has set volumeControl to null.
    if (volumeControl != null) {
      volumeControl.setEnabled(true);
      // Volume and mute go to the player only while videoPanel is a child of this panel; an index
      // of -1 means it has not been added.
      if (getComponentIndex(videoPanel) != -1) {
        setPlayerVolume(volumeControl.getVolume());
        setPlayerMute(volumeControl.isMute());
      }
    }
    // The camera-change button is usable only when the inherited hasAdditionalCameras flag is set.
    changeCameraButton.setEnabled(hasAdditionalCameras);
    snapshotButton.setEnabled(true);
  }

  public void cameraStopPerformed(CameraPlayer player, CameraError errorMessage)
  {
    if (Logger.isDebugOn()) {
      Logger.debug("camera stopped");
    }
    // The camera-change button is left as it is here; only volume and snapshot are turned off.
    if (volumeControl != null) {
      volumeControl.setEnabled(false);
    }
    snapshotButton.setEnabled(false);
  }

}
