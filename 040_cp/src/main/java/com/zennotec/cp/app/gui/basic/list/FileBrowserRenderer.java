/*
 * Renders a file row as an icon, a name and a date, and breaks the name by hand into at most two
 * lines, ending with an ellipsis when the name is far wider than its column. Rows are Object
 * arrays of an Image followed by two values shown through toString; a plain String value is
 * returned unchanged. Name and date use a size-16 font of the renderer font's name, and widths are
 * measured with those label fonts. For that reason updateUI must run before checkColumnsWidth or
 * rendering.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.list.PList;

public class FileBrowserRenderer  extends BaseRenderer {
  public FileBrowserRenderer() {
    super();
  }

  public void updateUI() {
    super.updateUI();

    type = createLabel();
    add(type);
    Font smallFont = Env.getShared().getFont(font.getName(), 16);

    name = createLabel();
    ((PComponent)name).setFont(smallFont);
    add(name);

    date = createLabel();
    ((PComponent)date).setFont(smallFont);
    add(date);
  }

  public int getWordwrappedColumn() {
    // Column 1 is the name column, whose text getWordwrappedText splits.
    return 1;
  }

  private KLabel createLabel() {
    KLabel label = new KLabel();
    ((PLabel)label).setHorizontalAlignment(2);
    return label;
  }

  public void dispose() {
    ((PLabel)type).dispose();
    ((PLabel)name).dispose();
    ((PLabel)date).dispose();
    super.dispose();
  }

  public void resetContents(ListDataEvent listDataEvent) {
    nameWidth = 0;
    // The date width restarts at its minimum of 72 and the name width at 0; the type column has a
    // fixed width and is not tracked.
    dateWidth = COLUMN_DATE_MIN_WIDTH;
  }

  protected void checkColumnsWidth(Object[] values) {
    nameWidth = Math.max(nameWidth,
                         ((PComponent)name).getFont().getStringWidth(values[1].toString()));
    dateWidth = Math.max(dateWidth,
                         ((PComponent)date).getFont().getStringWidth(values[2].toString()));
  }

  public int getColumnWidth(int column) {
    switch(column) {
      case(COLUMN_TYPE):
        return COLUMN_TYPE_MIN_WIDTH;
      case(COLUMN_NAME):
        return nameWidth;
      case(COLUMN_DATE):
        return dateWidth;
    }
    // An unknown column throws here, while getColumnMinWidth returns 0 for it.
    throw new IllegalArgumentException("File List: not valid column " + column);
  }

  public int getColumnMinWidth(int column) {
    switch(column) {
      case(COLUMN_TYPE):
        return COLUMN_TYPE_MIN_WIDTH;
      case(COLUMN_NAME):
        return COLUMN_NAME_MIN_WIDTH;
      case(COLUMN_DATE):
        return COLUMN_DATE_MIN_WIDTH;
    }
    return 0;
  }

  public void setColumnSize(int column,
                            int x,
                            int width) {
    switch(column) {
      case(COLUMN_TYPE):
        ((PComponent)type).setBounds(x, 0, width, 49);
        break;
      case(COLUMN_NAME):
        ((PComponent)name).setBounds(x, 0, width, 49);
        break;
      case(COLUMN_DATE):
        ((PComponent)date).setBounds(x, 0, width, 49);
        break;
    }
  }

  public boolean isSortable(int column) {
    return column == COLUMN_NAME;
  }

  public PComponent getListCellRendererComponent(PList list, Object value, int index, boolean isFocused, boolean cellHasFocus) {
    if (value instanceof String) {
      return this;
    }

    super.getListCellRendererComponent(list, value, index, isFocused, cellHasFocus);

    Object[] row = (Object[])value;

    String text = row[1].toString();
    // The wrap width is the name label's current width, so setColumnSize must already have given
    // that label its bounds.
    text = getWordwrappedText(text, ((PComponent)name).getFont(), name.getWidth());

    ((PLabel)type).setIcon((Image)row[0]);
    name.setText(text);
    date.setText(row[2].toString());

    return this;
  }

  private String getWordwrappedText(String text, Font font, int width) {
    StringBuffer buffer = new StringBuffer();
    String newLine = System.getProperty("line.separator");
    String ellipsis = "...";
    int ellipsisWidth = font.getStringWidth(ellipsis);
    // Ellipsis mode is chosen once, from the whole text. With width 100, a 150-pixel name gives
    // two plain lines, and a 250-pixel name gives a second line cut to fit with "...".
    boolean useEllipsis = font.getStringWidth(text) > 2 * width;
    
    int idx = text.length();
    String part;
    // Trailing characters are dropped until the prefix fits, and idx ends at the split point. Text
    // that already fits leaves idx at its length, so the second line is empty.
    for (part = text;
         font.getStringWidth(part) > width;
         part = part.substring(0, idx)) {
      idx--;
    }
    buffer.append(part);
    // The break is the platform line.separator, and it is added even when the name fits on one
    // line.
    buffer.append(newLine);

    part = text.substring(idx);
    idx = part.length() - 1;
    if (useEllipsis) {
      // Shortens the second line until it fits in width together with the ellipsis.
      for (;
           font.getStringWidth(part) + ellipsisWidth > width;
           part = part.substring(0, idx)) {
        idx--;
      }
      buffer.append(part);
      buffer.append(ellipsis);
    }
    else {
      buffer.append(part);
    }

    return buffer.toString();
  }

  private static final int COLUMN_TYPE = 0;
  private static final int COLUMN_NAME = 1;
  private static final int COLUMN_DATE = 2;

  private static final int COLUMN_TYPE_MIN_WIDTH = 32;
  private static final int COLUMN_NAME_MIN_WIDTH = 150;
  private static final int COLUMN_DATE_MIN_WIDTH = 72;

  private KLabel type;
  private KLabel name;
  private KLabel date;

  private int nameWidth;
  private int dateWidth;
}
