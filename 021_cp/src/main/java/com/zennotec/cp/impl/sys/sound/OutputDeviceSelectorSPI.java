package com.zennotec.cp.impl.sys.sound;

/**
 * Manages sound output devices and switching
 *
 */
public interface OutputDeviceSelectorSPI {
  /**
   * No outputs selected (mute).
   */
  public static final int NONE_OUT = 0x0;
  /**
   * Panel speaker selected (local).
   */
  public static final int PANEL_OUT = 0x1;
  /**
   * Line output device selected (External).
   */
  public static final int LINE_OUT = 0x2;
  /**
   * Both output devices selected.
   */
  public static final int BOTH_OUT = 0x3;

  /**
   * Set on what output device the sound should be played.
   *
   * @param outDevice
   *          {@link #NONE_OUT}, {@link #PANEL_OUT}, {@link #LINE_OUT} or
   *          {@link #BOTH_OUT}
   */
  void doSetOutputDevice(int outDevice);

  /**
   * Get the value after {@link #doSetOutputDevice(int)}.
   *
   * @return {@link #NONE_OUT}, {@link #PANEL_OUT}, {@link #LINE_OUT} or
   *         {@link #BOTH_OUT}
   */
  int doGetOutputDevice();

  /**
   * @return true if the line out audio is configured (enabled).
   * @see #doSetOutputDevice(int)
   */
  boolean doIsLineOutEnabled();

  /**
   * @return true if the panel speaker is configured.
   * @see #doSetOutputDevice(int)
   */
  boolean doIsPanelEnabled() ;

}
