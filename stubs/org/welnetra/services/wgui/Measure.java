/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.Measure): a length of a
 * value and a unit (1 pixels); with no value it is left to the browser.
 */
package org.welnetra.services.wgui;

public class Measure {

  private final int value;
  private final int unit;

  public Measure() {
    this(-1, 0);
  }

  public Measure(int value, int unit) {
    this.value = value;
    this.unit = unit;
  }

  /** The CSS length, or null when not set. */
  String toCss() {
    return value < 0 ? null : value + (unit == 1 ? "px" : "%");
  }
}
