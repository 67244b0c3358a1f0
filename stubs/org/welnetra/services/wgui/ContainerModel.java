/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.ContainerModel): the grid
 * of a container: its size, its visible size, the heights of its rows, the widths of its columns
 * and its CSS overflow.
 */
package org.welnetra.services.wgui;

public class ContainerModel {

  Dimension size;
  Dimension visibleSize;
  Measure[] rows;
  Measure[] cols;
  String overflow;

  public ContainerModel(Dimension size, Dimension visibleSize, Measure[] rows, Measure[] cols) {
    this.size = size;
    this.visibleSize = visibleSize;
    this.rows = rows;
    this.cols = cols;
  }

  public void setOverflow(String overflow) {
    this.overflow = overflow;
  }

  public void release() {
    rows = new Measure[0];
    cols = new Measure[0];
  }
}
