/*
 * Maps the four logical output selections onto indices of the mixer's "Switch" capture enum, and
 * reads and writes that enum through the static mixer owned by SoundChannelAlsa. Reading
 * SoundChannelAlsa.mixer runs that class's static initializer, so the mixer is set up before this
 * class first uses it. The constructor checks that the mixer lists exactly the names in
 * OUTPUT_CHANNELS in the same order, because the index constants below are only meaningful if the
 * positions line up. Setting goes through selectorToEnum and then setCaptureSource, and getting
 * goes through getCaptureSource and then enumToSelecor. The panel and line queries are built on
 * the get path, so each query reads the mixer again.
 */
package com.zennotec.cp.impl.sys.sound;

import com.zennotec.cp.impl.sys.activator.Logger;

/**
 * Output device selection through the ALSA capture source "Switch".
 *
 *   Port capture/'Switch'.enum=[AUTO, SPK, LINE, HP, PCM2]
 *   Port capture/'Switch'.enum.ENUM_BOTH=AUTO
 *   Port capture/'Switch'.enum.ENUM_PANEL=SPK
 *   Port capture/'Switch'.enum.ENUM_LINE=LINE
 *   Port capture/'Switch'.enum.ENUM_NONE=HP
 *
 */
public class OutputDeviceSelectorAlsa implements OutputDeviceSelectorSPI {

  /**
   * Debug level that every Logger call in this class passes.
   */
  final static int MLEVEL=7;
  final static int SLEVEL=13;

  /** Switch */
  public static final String OUTPUT_SELECTOR = "Switch";

  /**
   * AUTO / SPK / LINE / HP / PCM2
   */
  public final String[] OUTPUT_CHANNELS = { "AUTO", "SPK", "LINE", "HP", "PCM2" };

  /**
   * Indices into OUTPUT_CHANNELS and into the mixer enum: 0 "AUTO", 1 "SPK", 2 "LINE", 3 "HP";
   * index 4 ("PCM2") has no constant, so enumToSelecor rejects it.
   */
  public static final int ENUM_BOTH=0;
  public static final int ENUM_PANEL=1;
  public static final int ENUM_LINE=2;
  public static final int ENUM_NONE=3;

  private static final boolean DEBUG_VERBOSE = true;

  public OutputDeviceSelectorAlsa() {

    // May return null; the null case is handled by the loop bound below and by the check that
    // follows.
    String[] switchEnum = SoundChannelAlsa.mixer.getCaptureSources(OUTPUT_SELECTOR);

    if (Logger.isDebugOn(MLEVEL)) {
      String buf = "[ ";
      // When switchEnum is null the bound is -1, so the loop body never runs and buf stays "[  ]".
      for (int i=0; i < (switchEnum != null ? switchEnum.length : -1); i++) {
        buf += (switchEnum[i] + " ");
      }
      buf += " ]";
      Logger.debug(MLEVEL, ""+this+" created OutputDeviceSelectorAlsa("+OUTPUT_SELECTOR+
          "). Sources: "+buf);
    }

    // verify the mixer enum matches the expected channels
    if (switchEnum != null && OUTPUT_CHANNELS.length == switchEnum.length) {
      for (int i=0; i < (switchEnum != null ? switchEnum.length : -1); i++) {
        // Names are compared by position, so a mixer that lists the same five names in another
        // order is rejected too.
        if (!OUTPUT_CHANNELS[i].equals(switchEnum[i])) {
          Logger.error(MLEVEL, ""+this+"Switch enum["+i+"] values mismatch!");
          throw new IllegalStateException("WARNING! Switch enum values mismatch!");
        }
      }
    } else {
      // Reached when the mixer returns no enum or its length differs from the five expected names,
      // so construction fails.
      Logger.error(MLEVEL, ""+this+"Switch enum values mismatch!");
      throw new IllegalStateException("WARNING! Switch enum values mismatch!");
    }

  }

  /**
   * Example: BOTH_OUT (3) becomes ENUM_BOTH (0), which is written as "AUTO"; an invalid selector
   * throws in selectorToEnum before the mixer is touched.
   */
  public void doSetOutputDevice(int outDevice) {

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doSetOutputDevice("+dumpSelecor(outDevice)+")");

    int switchValue = selectorToEnum(outDevice);

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doSetOutputDevice("+dumpSelecor(outDevice)+") Setting : "+dumpEnum(switchValue));

    // set in ALSA
    SoundChannelAlsa.mixer.setCaptureSource(OUTPUT_SELECTOR, switchValue);
  }

  public int doGetOutputDevice() {

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doGetOutputDevice()");

    // Raw enum index; a value of 4 ("PCM2") or anything outside 0..3 makes enumToSelecor throw.
    int switchValue = SoundChannelAlsa.mixer.getCaptureSource(OUTPUT_SELECTOR);
    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+" mixer.getCaptureSource("+OUTPUT_SELECTOR+") -> "+switchValue);

    int selector = enumToSelecor(switchValue);

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doGetOutputDevice() -> "+dumpSelecor(selector));

    return selector;
  }

  public boolean doIsLineOutEnabled() {

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doIsLineOutEnabled()");

    boolean enabled = false;
    // Nothing is cached, so this reflects the current mixer state even if something else changed
    // the switch.
    int selector = doGetOutputDevice();

    // BOTH_OUT counts as line enabled, just as it counts as panel enabled in doIsPanelEnabled.
    if (selector == LINE_OUT || selector == BOTH_OUT )
      enabled = true;

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doIsLineOutEnabled() -> "+enabled);

    return enabled;
  }

  public boolean doIsPanelEnabled() {
    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doIsPanelEnabled()");

    boolean enabled = false;
    int selector = doGetOutputDevice();

    if (selector == PANEL_OUT || selector == BOTH_OUT )
      enabled = true;

    if (Logger.isDebugOn(MLEVEL))
      Logger.debug(MLEVEL, ""+this+".doIsPanelEnabled() -> "+enabled);

    return enabled;
  }

  /**
   * Used only for log text; an unknown value is formatted rather than rejected.
   */
  public final String dumpSelecor(int sel) {
    switch (sel) {
    case NONE_OUT: return "NONE_OUT"; // none off (mute)
    case PANEL_OUT: return "PANEL_OUT"; // panel on, line off
    case LINE_OUT: return "LINE_OUT"; // line on, panel off
    case BOTH_OUT: return "BOTH_OUT"; // both on
      default: return "Invalid ("+sel+")";
    }
  }

  /**
   * The bounds check keeps a bad index from raising an array exception inside a log message.
   */
  public final String dumpEnum(int enumVal) {
    if (enumVal < 0 || enumVal >= OUTPUT_CHANNELS.length)
      return "Invalid Enum ("+enumVal+")";

    return OUTPUT_CHANNELS[enumVal];
  }

  /**
   * The two numberings differ: NONE 0 maps to 3 and BOTH 3 maps to 0, while PANEL and LINE keep 1
   * and 2.
   */
  protected int selectorToEnum(final int sel) {
    switch (sel) {
    case NONE_OUT: return ENUM_NONE; // none off (mute)
    case PANEL_OUT: return ENUM_PANEL; // panel on, line off
    case LINE_OUT: return ENUM_LINE; // line on, panel off
    case BOTH_OUT: return ENUM_BOTH; // both on
    default:
      throw new IllegalArgumentException("OutputSelecor "+sel+" is invalid!");
    }
  }

  /**
   * Inverse of selectorToEnum; applying one after the other returns the original value for 0..3.
   */
  protected int enumToSelecor(final int value) {
    switch (value) {
    case ENUM_NONE: return NONE_OUT; // none off (mute)
    case ENUM_PANEL: return PANEL_OUT; // panel on, line off
    case ENUM_LINE: return LINE_OUT; // line on, panel off
    case ENUM_BOTH: return BOTH_OUT; // both on
    default:
      throw new IllegalArgumentException("Switch enum value "+value+" is invalid!");
    }

  }

  /**
   * Contains no per-instance data, so every instance prints the same text.
   */
  public String toString() {
    return "OutputDeviceSelector["+OUTPUT_SELECTOR+"]";
  }


}
