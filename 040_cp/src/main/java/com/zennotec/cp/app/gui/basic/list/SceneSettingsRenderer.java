/*
 * Renders a read-only three-column list of name, time and value Strings. updateUI creates the
 * labels and fixes the value column width once from sample strings. resetContents and
 * checkColumnsWidth track the widest name and time over the rows, and getColumnWidth,
 * getColumnMinWidth and setColumnSize report and apply the layout at a 49-pixel row height.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.list.PList;

public class SceneSettingsRenderer extends BaseRenderer {

  private static final int COLUMN_NAME = 0;
  private static final int COLUMN_TIME = 1;
  private static final int COLUMN_VALUE = 2;
  
  private static final int COLUMN_NAME_MIN_WIDTH = 90;
    
  private KLabel nameLabel;
  private KLabel timeLabel;
  private KLabel valueLabel;
  
  private int nameWidth;
  private int timeWidth;
  private int valueWidth;
  
  @Override
  public void updateUI() {
    super.updateUI();
    nameLabel = new KLabel((String)null);
    nameLabel.setFont(font);
    nameLabel.setForeground(foreground);
    nameLabel.setHorizontalAlignment(2);
    nameLabel.setWordwrap(true);
    
    timeLabel = new KLabel((String)null);
    timeLabel.setFont(font);
    timeLabel.setForeground(foreground);
    
    valueLabel = new KLabel((String)null);
    valueLabel.setFont(font);
    valueLabel.setForeground(foreground);
    valueLabel.setHorizontalAlignment(2);
    
    add(nameLabel);
    add(timeLabel);
    add(valueLabel);
    
    // Measures one pattern with four different separators, keeps the widest and adds 2 pixels, so
    // widths of 58, 60, 57 and 59 give valueWidth 62. resetContents leaves this value alone, so it
    // changes only when updateUI runs again.
    int w1 = font.getStringWidth("77:77'77");
    int w2 = font.getStringWidth("77-77-77");
    int w3 = font.getStringWidth("77/77/77");
    int w4 = font.getStringWidth("77.77.77");
    valueWidth = Math.max(w1, w2);
    valueWidth = Math.max(valueWidth, w3);
    valueWidth = Math.max(valueWidth, w4) + 2;
  }
  
  @Override
  public void resetContents(ListDataEvent e) {
    nameWidth = 0;
    // Starts the time column at 50, the same as its minimum, so the measured time width never
    // drops below 50.
    timeWidth = 50;
  }
  
  @Override
  protected void checkColumnsWidth(Object[] row) {
    nameWidth = Math.max(nameWidth, font.getStringWidth((String)row[COLUMN_NAME]));
    // Both the name and time cells are measured without a null check.
    timeWidth = Math.max(timeWidth, font.getStringWidth((String)row[COLUMN_TIME]));
  }
  
  @Override
  public int getColumnWidth(int column) {
    switch (column) {
      case COLUMN_NAME: 
           return nameWidth;
      case COLUMN_TIME: 
           return timeWidth;
      case COLUMN_VALUE:
           return valueWidth;
    }
    
    return 0;
  }
  
  @Override
  public int getColumnMinWidth(int column) {
    switch (column) {    
    case COLUMN_NAME:  
         return COLUMN_NAME_MIN_WIDTH; 
    case COLUMN_TIME: 
         return 50;
    case COLUMN_VALUE: 
         return 72;
  }
  
    return 0;
  }

  @Override
  public void setColumnSize(int column, int x, int width) {
    switch (column) {
      case COLUMN_NAME:
           nameLabel.setBounds(x, 0, width, 49);
           break;
      case COLUMN_TIME:
           timeLabel.setBounds(x, 0, width, 49);
           break;
      case COLUMN_VALUE:
           valueLabel.setBounds(x, 0, width, 49);
           break;
    }
  }
  
  @Override
  public PComponent getListCellRendererComponent(PList list, Object cellValue, int index, boolean isSelected, boolean cellHasFocus) {
    // String entries return the renderer without calling the base class or updating the labels.
    if (cellValue  instanceof String) {
      return this;
    }

    super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
    Object[] data = (Object[])cellValue;
    nameLabel.setText((String)data[COLUMN_NAME]);
    timeLabel.setText((String)data[COLUMN_TIME]);
    valueLabel.setText((String)data[COLUMN_VALUE]);
    
    return this;
  }
}
