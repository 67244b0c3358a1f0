/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.ContainerModel): the
 * grid of a WContainer: the container's largest size, the size of its grid, the heights of its
 * rows and the widths of its columns, and what shows of content that does not fit (overflow).
 */
package org.welnetra.services.wgui;

public class ContainerModel {

  private final Dimension maxSize;
  private final Dimension size;
  private Measure[] rows;
  private Measure[] columns;
  private String overflow;

  public ContainerModel(Dimension maxSize, Dimension size, Measure[] rows, Measure[] columns) {
    this.maxSize = maxSize;
    this.size = size;
    this.rows = rows;
    this.columns = columns;
  }

  public void setOverflow(String overflow) {
    this.overflow = overflow;
  }

  /** Drops the rows and columns. */
  public void release() {
    rows = new Measure[0];
    columns = new Measure[0];
  }

  public String getOverflow() {
    return overflow;
  }

  public Dimension getMaxSize() {
    return maxSize;
  }

  public Dimension getSize() {
    return size;
  }

  public Measure[] getRows() {
    return rows;
  }

  /** The number of columns. */
  public int getColumns() {
    return columns.length;
  }

  public Measure[] getColumnWidths() {
    return columns;
  }
}
