/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.Dimension): a width and a
 * height.
 */
package org.welnetra.services.wgui;

public class Dimension {

  final Measure width;
  final Measure height;

  public Dimension(Measure width, Measure height) {
    this.width = width;
    this.height = height;
  }
}
