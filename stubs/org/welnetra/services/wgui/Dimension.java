/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.Dimension): a width and
 * a height, each a Measure.
 */
package org.welnetra.services.wgui;

public class Dimension {

  private final Measure width;
  private final Measure height;

  public Dimension(Measure width, Measure height) {
    this.width = width;
    this.height = height;
  }

  public Measure getWidth() {
    return width;
  }

  public Measure getHeight() {
    return height;
  }

  /** The CSS width and height, for the style attribute. */
  public String toCss(String prefix) {
    StringBuilder css = new StringBuilder();
    if (width.toCss() != null) {
      css.append(prefix).append("width: ").append(width.toCss()).append(';');
    }
    if (height.toCss() != null) {
      css.append(prefix).append("height: ").append(height.toCss()).append(';');
    }
    return css.toString();
  }
}
