/*
 * Renders a list row as one text label and two check boxes, and turns clicks on a check-box icon
 * into an in-place toggle of that row's data. Rows are Object arrays with a String in slot 0 and
 * Booleans in slots 1 and 2; a plain String value is a header and is not filled in. setColumnSize
 * lays out the cell and gives each RendererButtonListener the icon's hit rectangle. A click that
 * reaches actionPerformed flips the Boolean, repaints the cell and reports the change through
 * fireListActionSelectionChanged.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

public class FeedReaderLevel1Renderer extends BaseRenderer implements ActionListener {
  public FeedReaderLevel1Renderer(
      KList list) {
    super();

    this.list = list;
    // The model is fetched once here, so actionPerformed reads rows from the model the list held
    // when this renderer was built.
    listModel = ((PList)list).getModel();

    // Each check-box column gets its own listener, and its action command is how actionPerformed
    // tells which column was clicked; these strings must match the ones compared there.
    isOnTopListener = new RendererButtonListener(this,
                                                 list);
    isOnTopListener.addActionListener(this);
    isOnTopListener.setActionCommand(ACTION_COMMAND_COLUMN_ISONTOP);

    fullscreenListener = new RendererButtonListener(this,
                                                    list);
    fullscreenListener.addActionListener(this);
    fullscreenListener.setActionCommand(ACTION_COMMAND_COLUMN_FULLSCREEN);
  }

  public void updateUI() {
    super.updateUI();

    channel = new KLabel();
    ((PComponent)channel).setFont(font);
    ((PComponent)channel).setForeground(foreground);
    ((PLabel)channel).setHorizontalAlignment(2);
    ((PLabel)channel).setWordwrap(true);

    isOnTop = new KCheckBox();
    ((AbstractButton)isOnTop).setText(null);
    ((AbstractButton)isOnTop).setHorizontalAlignment(0);

    isFullscreen = new KCheckBox();
    ((AbstractButton)isFullscreen).setText(null);
    ((AbstractButton)isFullscreen).setHorizontalAlignment(0);

    // The icon size is read from the on-top box only and reused for both check-box columns, both
    // for their reported width and for their click rectangles.
    Image icon = ((AbstractButton)isOnTop).getIcon();
    checkBoxIconWidth = icon.getWidth();
    checkBoxIconHeight = icon.getHeight();

    add(channel);
    add(isOnTop);
    add(isFullscreen);
  }

  public void dispose() {
    isOnTopListener.removeActionListener(this);
    isOnTopListener.dispose();

    fullscreenListener.removeActionListener(this);
    fullscreenListener.dispose();

    super.dispose();
  }

  public void resetContents(ListDataEvent listDataEvent) {
    // Resetting to 0 lets checkColumnsWidth rebuild the width as the widest channel text measured
    // since this reset.
    channelWidth = 0;
  }

  protected void checkColumnsWidth(Object[] values) {
    channelWidth = Math.max(channelWidth,
                            font.getStringWidth((String)values[0]));
  }

  public int getColumnWidth(int column) {
    // Any column other than the channel reports the check-box icon width, whatever its index.
    return column == COLUMN_CHANNEL ? channelWidth : checkBoxIconWidth;
  }

  public int getColumnMinWidth(int column) {
    // Indexes other than 0 and 1 fall through to the full-screen minimum of 70.
    return column == COLUMN_CHANNEL ? COLUMN_CHANNEL_MIN_WIDTH : (column == COLUMN_ISONTOP ? COLUMN_ISONTOP_MIN_WIDTH : COLUMN_FULLSCREEN_MIN_WIDTH);
  }

  public void setColumnSize(int column,
                            int x,
                            int width) {
    if (column == COLUMN_CHANNEL) {
      ((PComponent)channel).setBounds(x, 0, width, 49);
    }
    else {
      // clickable area of the check box icon, centered in the cell
      int x1 = x + (width - checkBoxIconWidth) / 2;
      int x2 = x1 + checkBoxIconWidth - 1;
      // Example for a 24x24 icon in a cell at x=200 with width 60: x1=218, x2=241,
      // y1=(49-24)/2-1=11, y2=34, so both corners lie inside the icon.
      int y1 = (49 - checkBoxIconHeight) / 2 - 1;
      int y2 = y1 + checkBoxIconHeight - 1;

      if (column == COLUMN_ISONTOP) {
        isOnTopListener.setX1X2Y1Y2(x1, x2, y1, y2);
        ((PComponent)isOnTop).setBounds(x, 0, width, 49);
      }
      else if (column == COLUMN_FULLSCREEN) {
        fullscreenListener.setX1X2Y1Y2(x1, x2, y1, y2);
        ((PComponent)isFullscreen).setBounds(x, 0, width, 49);
      }
    }
  }

  public PComponent getListCellRendererComponent(PList list, Object value, int index, boolean isFocused, boolean cellHasFocus) {
    // A header string returns the renderer as it is, without the superclass call and without
    // touching the labels.
    if (value instanceof String) {
      return this;
    }

    super.getListCellRendererComponent(list, value, index, isFocused, cellHasFocus);

    Object[] row = (Object[])value;

    channel.setText((String)row[0]);
    ((AbstractButton)isOnTop).setSelected(((Boolean)row[1]).booleanValue());
    ((AbstractButton)isFullscreen).setSelected(((Boolean)row[2]).booleanValue());

    return this;
  }

  public void actionPerformed(ActionEvent actionEvent) {
    // The toggled row comes from the list's current selection, not from the event, so a click with
    // nothing selected does nothing.
    int selectedIndex = ((PList)list).getSelectedIndex();
    if(selectedIndex == -1) {
      return;
    }

    Object elementAt = listModel.elementAt(selectedIndex);

    if(elementAt instanceof String) {
      // header
      return;
    }

    int column;
    String actionCommand = actionEvent.getActionCommand();
    if(actionCommand.equals(ACTION_COMMAND_COLUMN_ISONTOP)) {
      column = COLUMN_ISONTOP;
    }
    else if(actionCommand.equals(ACTION_COMMAND_COLUMN_FULLSCREEN)) {
      column = COLUMN_FULLSCREEN;
    }
    else {
      return;
    }

    // The column constant doubles as the array slot, so on-top is row[1] and full-screen is
    // row[2].
    Object[] row = (Object[])elementAt;

    boolean selected = !(((Boolean)row[column]).booleanValue());
    // The model's own row array is changed in place, and only this row's cell is repainted below.
    row[column] = (selected ? Boolean.TRUE : Boolean.FALSE);

    Rectangle bounds = ((PList)list).getCellBounds(selectedIndex, selectedIndex);
    ((PComponent)list).repaint(bounds);
    // The rectangle is passed back through Rectangle.recycle after the repaint, so it must not be
    // used after this line.
    Rectangle.recycle(bounds);

    // Listeners receive the row index, the column (1 or 2) and the new value.
    fireListActionSelectionChanged(list, selectedIndex, column, selected);
  }

  public boolean isSortable(int column) {
    return column == COLUMN_CHANNEL;
  }

  private static final int COLUMN_CHANNEL = 0;
  private static final int COLUMN_ISONTOP = 1;
  private static final int COLUMN_FULLSCREEN = 2;

  private static final int COLUMN_CHANNEL_MIN_WIDTH = 164;
  private static final int COLUMN_ISONTOP_MIN_WIDTH = 60;
  private static final int COLUMN_FULLSCREEN_MIN_WIDTH = 70;

  private static String ACTION_COMMAND_COLUMN_ISONTOP = "IS_ON_TOP";
  private static String ACTION_COMMAND_COLUMN_FULLSCREEN = "FULLSCREEN";

  private KLabel channel;
  private KCheckBox isOnTop;
  private KCheckBox isFullscreen;

  private BaseRenderer.RendererButtonListener isOnTopListener;
  private BaseRenderer.RendererButtonListener fullscreenListener;

  private int checkBoxIconWidth;
  private int checkBoxIconHeight;

  private KList list;
  private ListModel listModel;

  private int channelWidth;
}
