/*
 * Renders a two-column row of group text and ready text in wrapping labels, with each width
 * tracked as the widest string since the last reset. Rows are Object arrays of two Strings, and a
 * plain String value is returned unchanged. The ready label's alignment is chosen in the
 * constructor and is applied again each time updateUI builds a new ready label.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.list.PList;

public class IntercomGroupsRenderer extends BaseRenderer {
  public IntercomGroupsRenderer() {
    this(false);
  }

  public IntercomGroupsRenderer(boolean leftAlignment) {
    super();

    // Left alignment stores 10 and any other choice stores 0, so updateUI can apply the value to
    // every new ready label.
    alignment = leftAlignment ? 10 : 0;

    // If the superclass constructor already ran updateUI, that call saw alignment still at 0, so
    // the existing label is corrected here. Otherwise ready is still null, and updateUI applies
    // the stored value later.
    if (ready != null) {
      ((PLabel)ready).setHorizontalAlignment(alignment);
    }
  }

  public void updateUI() {
    super.updateUI();

    group = createLabel();
    ((PLabel)group).setWordwrap(true);

    ready = createLabel();
    ((PLabel)ready).setHorizontalAlignment(alignment);
    ((PLabel)ready).setWordwrap(true);

    add(group);
    add(ready);
  }

  private KLabel createLabel() {
    KLabel label = new KLabel();
    ((PComponent)label).setFont(font);
    ((PComponent)label).setForeground(foreground);
    ((PLabel)label).setHorizontalAlignment(2);
    return label;
  }

  public void resetContents(ListDataEvent listDataEvent) {
    // Both widths restart from 0 and then grow through checkColumnsWidth.
    groupWidth = 0;
    readyWidth = 0;
  }

  protected void checkColumnsWidth(Object[] values) {
    // Both slots are cast to String and measured in the renderer font.
    groupWidth = Math.max(groupWidth,
                          font.getStringWidth((String)values[0]));
    readyWidth = Math.max(readyWidth,
                          font.getStringWidth((String)values[1]));
  }

  public int getColumnWidth(int column) {
    switch(column) {
      case(COLUMN_GROUP):
        return groupWidth;
      case(COLUMN_READY):
        return readyWidth;
    }
    return 0;
  }

  public int getColumnMinWidth(int column) {
    switch(column) {
      case(COLUMN_GROUP):
        return COLUMN_GROUP_MIN_WIDTH;
      case(COLUMN_READY):
        return COLUMN_READY_MIN_WIDTH;
    }
    return 0;
  }

  public void setColumnSize(int column,
                            int x,
                            int width) {
    switch(column) {
      case(COLUMN_GROUP):
        ((PComponent)group).setBounds(x, 0, width, 49);
        break;
      case(COLUMN_READY):
        ((PComponent)ready).setBounds(x, 0, width, 49);
        break;
    }
  }

  public PComponent getListCellRendererComponent(PList list, Object value, int index, boolean isFocused, boolean cellHasFocus) {
    if (value instanceof String) {
      return this;
    }

    super.getListCellRendererComponent(list, value, index, isFocused, cellHasFocus);

    Object[] row = (Object[])value;

    group.setText((String)row[0]);
    ready.setText((String)row[1]);

    return this;
  }

  public boolean isSortable(int column) {
    // Only the group column is sortable.
    return column == COLUMN_GROUP;
  }

  private static final int COLUMN_GROUP = 0;
  private static final int COLUMN_READY = 1;

  private static final int COLUMN_GROUP_MIN_WIDTH = 170;
  private static final int COLUMN_READY_MIN_WIDTH = 115;

  private KLabel group;
  private KLabel ready;

  private int groupWidth;
  private int readyWidth;
  private int alignment;
}
