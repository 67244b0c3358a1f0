/*
 * Renders a three-column row as two text labels and a centered icon label. Rows are Object arrays
 * of two Strings and an Image, and a plain String value is returned unchanged. Text column widths
 * are the widest strings measured since the last reset, and the icon column reports a fixed width.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.list.PList;

public class IRFunctionRenderer extends BaseRenderer {
  public void updateUI() {
    super.updateUI();

    function = createLabel();
    ((PLabel)function).setWordwrap(true);
    add(function);

    state = createLabel();
    add(state);

    assigned = createLabel();
    ((PLabel)assigned).setHorizontalAlignment(0);
    add(assigned);
  }

  private KLabel createLabel() {
    // Labels are built with a null argument and take the renderer font, but no foreground is set
    // on them.
    KLabel label = new KLabel(null);
    ((PLabel)label).setHorizontalAlignment(2);
    ((PComponent)label).setFont(font);
    return label;
  }

  public void dispose() {
    ((PLabel)function).dispose();
    ((PLabel)state).dispose();
    ((PLabel)assigned).dispose();
    super.dispose();
  }

  public void resetContents(ListDataEvent listDataEvent) {
    // Only the two text widths restart from 0; the icon column has no measured width.
    functionWidth = 0;
    stateWidth = 0;
  }

  protected void checkColumnsWidth(Object[] values) {
    functionWidth = Math.max(functionWidth,
                             font.getStringWidth((String)values[0]));
    stateWidth = Math.max(stateWidth,
                          font.getStringWidth((String)values[1]));
  }

  public int getColumnWidth(int column) {
    switch(column) {
      case(COLUMN_FUNCTION):
        return functionWidth;
      case(COLUMN_STATE):
        return stateWidth;
      case(COLUMN_ASSIGNED):
        // The icon column always reports 32, which is below the minimum of 100 that
        // getColumnMinWidth gives it.
        return 32;
    }
    return 0;
  }

  public int getColumnMinWidth(int column) {
    switch(column) {
      case(COLUMN_FUNCTION):
        return COLUMN_FUNCTION_MIN_WIDTH;
      case(COLUMN_STATE):
        return COLUMN_STATE_MIN_WIDTH;
      case(COLUMN_ASSIGNED):
        return COLUMN_ASSIGNED_MIN_WIDTH;
    }
    return 0;
  }

  public void setColumnSize(int column,
                            int x,
                            int width) {
    switch(column) {
      case(COLUMN_FUNCTION):
        ((PComponent)function).setBounds(x, 0, width, 49);
        break;
      case(COLUMN_STATE):
        ((PComponent)state).setBounds(x, 0, width, 49);
        break;
      case(COLUMN_ASSIGNED):
        ((PComponent)assigned).setBounds(x, 0, width, 49);
        break;
    }
  }

  public boolean isSortable(int column) {
    // Every column, including the icon column, reports itself sortable.
    return true;
  }

  public PComponent getListCellRendererComponent(PList list, Object value, int index, boolean isFocused, boolean cellHasFocus) {
    if (value instanceof String) {
      return this;
    }

    super.getListCellRendererComponent(list, value, index, isFocused, cellHasFocus);

    Object[] row = (Object[])value;

    function.setText((String)row[0]);
    state.setText((String)row[1]);
    ((PLabel)assigned).setIcon((Image)row[2]);

    return this;
  }

  private static final int COLUMN_FUNCTION = 0;
  private static final int COLUMN_STATE = 1;
  private static final int COLUMN_ASSIGNED = 2;

  private static final int COLUMN_FUNCTION_MIN_WIDTH = 280;
  private static final int COLUMN_STATE_MIN_WIDTH = 94;
  private static final int COLUMN_ASSIGNED_MIN_WIDTH = 100;

  private KLabel function;
  private KLabel state;
  private KLabel assigned;

  private int functionWidth;
  private int stateWidth;
}
