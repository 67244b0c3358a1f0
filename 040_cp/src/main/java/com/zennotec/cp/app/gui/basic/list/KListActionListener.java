/*
 * Receives KSelectionList reports of highlight moves and per-cell selection changes, with rows in
 * insertion order.
 */
package com.zennotec.cp.app.gui.basic.list;

public abstract interface KListActionListener
{
  public abstract void highlightChanged(KSelectionList list, int rowNumber);

  public abstract void selectionChanged(KSelectionList list, int rowNumber, int columnNumber, boolean selected);
}
