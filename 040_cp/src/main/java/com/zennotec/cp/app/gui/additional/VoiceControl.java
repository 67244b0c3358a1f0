package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPeakDisplay;
import com.zennotec.cp.app.gui.basic.KProgressBar;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.gfx.Color;

/**
 * Voice Recording Control Panel
 */
public class VoiceControl extends KPanel {
  /**
   * Layout constants in pixels; the constructor places labels at BUTTON_X with BUTTON_WIDTH and
   * puts the peak display and microphone control BUTTON_HORIZONTAL_GAP to their right, at x = 0 +
   * 191 + 8 = 199.
   */
  public static final int
    BUTTON_WIDTH = 191,
    BUTTON_HEIGHT = 49,
    BUTTON_X = 0,
    BUTTON_LAST_X = 597,
    BUTTON_LAST_Y = 297,
    BUTTON_Y = 27,
    BUTTON_VERTICAL_GAP = 5,
    BUTTON_HORIZONTAL_GAP = 8;

  /**
   * Placeholder tokens for headline templates; setDate replaces the first DATE_STRING in
   * finishedRecording.
   */
  public static final String
    DATE_STRING = "#DATE#",
    DURATION_STRING = "#DURATION#";

  protected RecordingControl recording;
  protected KPeakDisplay peakDisplay;
  protected MicrophoneControl control;

  /** Text for Max Recording Time text. */
  protected String maxRecordingString;
  /** Text for the microphone label. */
  protected String microphoneString;
  /** Text for the playback label. */
  protected String playbackString;
  /** Text for the noise level label. */
  protected String noiceLevelString;
  /** Headline template for a finished recording, contains DATE_STRING. */
  protected String finishedRecording;

  protected int maxLength;

  protected Color labelColor;

  /**
   * <p>
   * Creates new instance of VoiceControl.
   * </p>
   *
   * @param showPeak indicates if the peak is shown.
   *
   * @param isPlayback indicates if the control is started in playback mode.
   *
   * @param actions volume actions of the microphone control.
   *
   * @param texts Strings containing all messages.
   *
   * @param maxLength maximum length
   */
  public VoiceControl(final boolean showPeak,
                      final boolean isPlayback,
                      final MicrophoneControl.VolumeActions actions,
                      final String[] texts,
                      final int maxLength) {
    super(null, "Voice recording control");

    setSize(589, 319);

    // texts must hold at least five entries in this order: max recording, microphone, playback,
    // noise level, finished-recording template; fewer throws ArrayIndexOutOfBoundsException.
    maxRecordingString = texts[0];
    microphoneString = texts[1];
    playbackString = texts[2];
    noiceLevelString = texts[3];
    finishedRecording = texts[4];
    // Stored before the RecordingControl is built, because its createTouchButtons reads maxLength
    // and maxRecordingString through this panel.
    this.maxLength = maxLength;

    // The child reads this panel's fields from its constructor, so the text fields above must be
    // assigned first.
    recording = new RecordingControl(this);
    // Bottom-aligned so the recording frame ends at y = 216, where the noise level row begins.
    recording.setLocation(199, 216 - recording.getHeight());
    add(recording);

    // Must be set before the labels below use it; createTouchButtons ran earlier and read
    // labelColor while it was still null.
    labelColor = LookAndFeel.getLFColor(
        "ControlFrame", "Headline Color");

    // The same system property is read again in RecordingControl, so both parts follow one
    // direction setting.
    final boolean rtl = Boolean.getBoolean("bje.cp.rtl.user");

    final KLabel microphoneLabel = new KLabel();
    microphoneLabel.setBounds(BUTTON_X, 270, BUTTON_WIDTH,
                              BUTTON_HEIGHT);
    microphoneLabel.setText(isPlayback ? playbackString : microphoneString);
    ((PLabel) microphoneLabel).setHorizontalAlignment(rtl ? 10 : 11);
    ((PLabel) microphoneLabel).setHorizontalTextPosition(rtl ? 10 : 11);
    microphoneLabel.setForeground(labelColor);
    add(microphoneLabel);

    // Without showPeak, peakDisplay stays null and setPeak throws NullPointerException.
    if (showPeak) {
      final KLabel noiceLevel = new KLabel();
      noiceLevel.setBounds(BUTTON_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
      noiceLevel.setText(noiceLevelString);
      ((PLabel) noiceLevel).setHorizontalAlignment(rtl ? 10 : 11);
      ((PLabel) noiceLevel).setHorizontalTextPosition(rtl ? 10 : 11);
      noiceLevel.setForeground(labelColor);
      add(noiceLevel);

      peakDisplay = KPeakDisplay.createPeakDisplay(0);
      peakDisplay.setRightToLeft(rtl);
      peakDisplay.setBounds(
        BUTTON_X + BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, 216,
        390,
        BUTTON_HEIGHT);
      add(peakDisplay);
    }

    control = new MicrophoneControl(isPlayback, actions);
    control.setLocation(
        BUTTON_X + BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, 270);
    control.setPlayback(isPlayback);
    add(control);
  }

  /**
   * <p>
   * Get the time value in format ss:hh (seconds and hundredths of a second)
   * from msec (milliseconds).
   * </p>
   *
   * @param msec the time in milliseconds.
   *
   * @return the time.
   */
  public static String getTime(final long msec) {
    final StringBuffer buff = new StringBuffer();
    // Pads seconds to two digits: 5230 ms gives "05:23", 12340 ms gives "12:34". Seconds of 100 or
    // more print with three digits.
    if (msec < 10000) {
      buff.append('0');
    }

    buff.append(msec / 1000);
    buff.append(":");
    // Hundredths are truncated, not rounded: 999 ms gives 99.
    if (msec % 1000 / 10 < 10) {
      buff.append('0');
    }
    buff.append(msec % 1000 / 10);
    return buff.toString();
  }

  /**
   * <p>
   * Releases any resources and locks allocated by this component.
   * This method must be called by the GUI Engine when
   * the component's graphics is no longer needed, i.e. the
   * application is going to exit. Applications should not call
   * dispose() directly.
   * </p>
   */
  public void dispose() {
    // Each child is released once and its field cleared, so a second dispose call does nothing for
    // it.
    if (recording != null) {
      recording.dispose();
      recording = null;
    }

    if (peakDisplay != null) {
      peakDisplay.dispose();
      peakDisplay = null;
    }

    if (control != null) {
      control.dispose();
      control = null;
    }

    super.dispose();
  }

  /**
   * <p>
   * Sets the action to initial state. Sets the initial value of the record time
   * panel.
   * </p>
   */
  public void initPlaybackInfo() {
    // Reapplies the control's current playback flag to reset its buttons.
    control.setPlayback(control.isPlayback);
    recording.setRecordTime(0);
    recording.setState("00:00");
  }

  /**
   * <p>
   * Saves the current state from the control panel of short sound record.
   * </p>
   */
  public void saveState() {
    control.saveState();
  }

  /**
   * <p>
   * Initiate the current state from the control panel of short sound record and
   * enables corresponding controls.
   * </p>
   */
  public void initState() {
    control.initState();
  }

  /**
   * <p>
   * Sets new value to the max record time indicator.
   * </p>
   *
   * @param time new time (in msec).
   */
  public void setMax(final long time) {
    recording.setMax(time);
  }

  /**
   * <p>
   * Sets new value to the date indicator. This should be set to the start time
   * of the record.
   * </p>
   *
   * @param date new date-time in format specified by Preferences.
   *
   * @param length length of this record in msec.
   */
  public void setDate(final String date, final long length) {
    // finishedRecording must contain DATE_STRING; if it does not, indexOf gives -1 and substring
    // throws.
    final int index = finishedRecording.indexOf(DATE_STRING);
    final String headline =
      finishedRecording.substring(0, index) +
      date +
      finishedRecording.substring(index + DATE_STRING.length()) +
      ": " +
      getDurationValue(length);
    ((KControlFrameGUI) recording).setHeadlineText(headline);
  }

  private String getDurationValue(final long length) {
    // Rounds to whole seconds and pads below 10: 4600 ms gives "05", 12400 ms gives "12".
    final long temp = Math.round(length / 1000f);
    return
      temp < 10 ?
        new StringBuffer().append("0").append(temp).toString() :
        String.valueOf(temp);
  }

  /**
   * <p>
   * Sets new value to the max peak indicator. The value must be between 0 and
   * 100.
   * </p>
   *
   * @param peak new peak value (in %).
   */
  public void setPeak(final int peak) {
    // Maps a 0..100 percentage onto the display's span: with span 200, peak 37 gives 74. The
    // minimum is not added back, so the result equals the offset from the minimum only when the
    // minimum is 0.
    final int value = Math.round(
      (peakDisplay.getMaximum() - peakDisplay.getMinimum()) * peak / 100f);
    peakDisplay.setValue(value);
  }

  /**
   * <p>
   * Sets new value to the record time.
   * </p>
   *
   * @param time new time (in msec).
   */
  public void setRecordTime(final long time) {
    recording.setRecordTime(time);
  }

  /**
   * <p>
   * Sets the header of the control panel.
   * </p>
   *
   * @param headline header text.
   */
  public void setHeadline(final String headline) {
    recording.setHeadlineText(headline);
  }

  /**
   * <p>
   *  Sets the state of the control panel.
   * </p>
   *
   * @param state Panel state.
   */
  public void setState(final String state) {
    recording.setState(state);
  }

  /**
   * Control for Record time and Max record time.
   *
   */
  static class RecordingControl extends KControlFrameGUI {
    KLabel min;
    KLabel max;
    KProgressBar progress;
    private final VoiceControl voiceControl;

    RecordingControl(final VoiceControl control) {
      super(2);

      voiceControl = control;
      setFunctionLinePaint(false);
      setBackgroundImage(null);

      setHeadlineText(control.maxRecordingString);
      setState("00:00");

      // Must be set before createTouchButtons, which passes it to the progress bar.
      rightToLeft = Boolean.getBoolean("bje.cp.rtl.user");

      createTouchButtons();

      // The progress bar fills four of the six touch slots; in right-to-left the max label comes
      // first.
      if (rightToLeft) {
        addTouchAreaComps(
            new PComponent[] { max, progress, progress, progress, progress, min });
      } else {
        addTouchAreaComps(
            new PComponent[] { min, progress, progress, progress, progress, max });
      }
    }

    /**
     * <p>
     * Releases any resources and locks allocated by this component.
     * This method must be called by the GUI Engine when
     * the component's graphics is no longer needed, i.e. the
     * application is going to exit. Applications should not call
     * dispose() directly.
     * </p>
     */
    public void dispose() {
      if (min != null) {
        min.dispose();
        min = null;
      }

      if (max != null) {
        max.dispose();
        max = null;
      }

      if (progress != null) {
        progress.dispose();
        progress = null;
      }

      super.dispose();
    }

    public int getType() {
      return 12;
    }

    protected void createTouchButtons() {
      min = new KLabel();
      min.setSize(63, 49);
      min.setText("00:00");
      min.setForeground(voiceControl.labelColor);

      max = new KLabel();
      max.setSize(63, 49);
      // Shows maxLength as whole units followed by ":00"; setMax later replaces this text with
      // getTime output.
      max.setText("" + voiceControl.maxLength + ":00");
      max.setForeground(voiceControl.labelColor);

      progress =
        new KProgressBar((byte) 0, (byte) 0);
      progress.setRightToLeft(rightToLeft);
      progress.setMinimum(0);
      // Progress values are milliseconds, so maxLength is treated as seconds here.
      progress.setMaximum(voiceControl.maxLength * 1000);
      progress.setExtent(10);
      progress.setValue(0);
    }

    public void setMax(final long msec) {
      long millis = msec;
      // Caps the maximum at maxLength seconds so the bar never exceeds the bound set at creation.
      if (millis > voiceControl.maxLength * 1000) {
        millis = voiceControl.maxLength * 1000;
      }

      max.setText(getTime(millis));
      progress.setMaximum((int) millis);
    }

    public void setRecordTime(final long time) {
      // Values above the current maximum depend on how KProgressBar clamps them.
      progress.setValue((int) time);
    }
  }
}
