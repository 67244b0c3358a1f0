/*
 * Renders a three-column text row of news, date and time into left-aligned labels, each set by
 * setColumnSize to the column's x and width at a height of 49. Rows are Object arrays of three
 * Strings, and a plain String value is returned without any update. Each column's width is the
 * widest string measured since the last resetContents, and the date column never drops below its
 * minimum after a reset.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.list.PList;

public class FeedReaderLevel2Renderer extends BaseRenderer {
  public FeedReaderLevel2Renderer() {
    super();
  }

  public void updateUI() {
    super.updateUI();

    news = createLabel();
    ((PLabel)news).setWordwrap(true);

    date = createLabel();

    time = createLabel();

    add(news);
    add(date);
    add(time);
  }

  private KLabel createLabel() {
    KLabel label = new KLabel();
    ((PComponent)label).setFont(font);
    ((PComponent)label).setForeground(foreground);
    ((PLabel)label).setHorizontalAlignment(2);
    return label;
  }

  public void resetContents(ListDataEvent listDataEvent) {
    newsWidth = 0;
    // The date width restarts at its minimum of 72 rather than 0, while news and time restart from
    // 0.
    dateWidth = COLUMN_DATE_MIN_WIDTH;
    timeWidth = 0;
  }

  protected void checkColumnsWidth(Object[] values) {
    // Each column keeps its widest string, measured in the renderer font; slots 0 to 2 must hold
    // Strings or the cast fails.
    newsWidth = Math.max(newsWidth,
                         font.getStringWidth((String)values[0]));
    dateWidth = Math.max(dateWidth,
                         font.getStringWidth((String)values[1]));
    timeWidth = Math.max(timeWidth,
                         font.getStringWidth((String)values[2]));
  }

  public int getColumnWidth(int column) {
    switch(column) {
      case(COLUMN_NEWS):
        return newsWidth;
      case(COLUMN_DATE):
        return dateWidth;
      case(COLUMN_TIME):
        return timeWidth;
    }
    // An unknown column index reports width 0, and the same holds for its minimum below.
    return 0;
  }

  public int getColumnMinWidth(int column) {
    switch(column) {
      case(COLUMN_NEWS):
        return COLUMN_NEWS_MIN_WIDTH;
      case(COLUMN_DATE):
        return COLUMN_DATE_MIN_WIDTH;
      case(COLUMN_TIME):
        return COLUMN_TIME_MIN_WIDTH;
    }
    return 0;
  }

  public void setColumnSize(int column,
                            int x,
                            int width) {
    switch(column) {
      case(COLUMN_NEWS):
        ((PComponent)news).setBounds(x, 0, width, 49);
        break;
      case(COLUMN_DATE):
        ((PComponent)date).setBounds(x, 0, width, 49);
        break;
      case(COLUMN_TIME):
        ((PComponent)time).setBounds(x, 0, width, 49);
        break;
    }
  }

  public PComponent getListCellRendererComponent(PList list, Object value, int index, boolean isFocused, boolean cellHasFocus) {
    if (value instanceof String) {
      return this;
    }

    super.getListCellRendererComponent(list, value, index, isFocused, cellHasFocus);

    Object[] row = (Object[])value;

    news.setText((String)row[0]);
    date.setText((String)row[1]);
    time.setText((String)row[2]);

    return this;
  }

  public boolean isSortable(int column) {
    return column == COLUMN_NEWS;
  }

  private static final int COLUMN_NEWS = 0;
  private static final int COLUMN_DATE = 1;
  private static final int COLUMN_TIME = 2;

  private static final int COLUMN_NEWS_MIN_WIDTH = 130;
  private static final int COLUMN_DATE_MIN_WIDTH = 72;
  /**
   * The time minimum works out to 72 + 13 = 85.
   */
  private static final int COLUMN_TIME_MIN_WIDTH = COLUMN_DATE_MIN_WIDTH + 13;

  private KLabel news;
  private KLabel date;
  private KLabel time;

  private int newsWidth;
  private int dateWidth;
  private int timeWidth;
}
