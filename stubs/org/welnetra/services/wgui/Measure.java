/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.Measure): a length of a
 * container, its rows or columns: a value in pixels (unit 1) or percent (unit 2); with no value it
 * takes the size of its content.
 */
package org.welnetra.services.wgui;

public class Measure {

  public static final int PIXELS = 1;
  public static final int PERCENT = 2;

  private final int value;
  private final int unit;

  public Measure() {
    this(-1, PIXELS);
  }

  public Measure(int value, int unit) {
    this.value = value;
    this.unit = unit;
  }

  /** The CSS length, or null for the size of the content. */
  public String toCss() {
    if (value < 0) {
      return null;
    }
    return value + (unit == PERCENT ? "%" : "px");
  }
}
