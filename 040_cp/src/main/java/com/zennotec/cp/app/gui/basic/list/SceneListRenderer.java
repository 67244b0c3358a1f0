/*
 * Renders a five-column scene list whose rows are Object arrays of a status icon, name, status
 * text, time text, a Boolean that shows or hides the checkbox, and a Boolean checkbox state. Name,
 * status and time widths are measured across rows between resetContents calls and reported by
 * getColumnWidth, with fixed floors from getColumnMinWidth. setColumnSize lays out each component
 * at a 49-pixel row height. Clicks in the checkbox area reach actionPerformed through the
 * RendererButtonListener, which flips the stored state only for rows whose checkbox is shown,
 * repaints that row and notifies through the base class.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

public class SceneListRenderer extends BaseRenderer implements com.zalnoren.mgui.event.ActionListener {

  private static final int COLUMN_STATUS_ICON = 0;
  private static final int COLUMN_NAME = 1;
  private static final int COLUMN_STATUS = 2;
  private static final int COLUMN_TIME = 3;
  private static final int COLUMN_LAST = 4;
  /**
   * Shares the value 4 with COLUMN_LAST. COLUMN_LAST is the checkbox's display column, while
   * COLUMN_VISIBLE is the row-array slot saying whether the checkbox is shown; the checked state
   * sits in slot COLUMN_SELECTED.
   */
  private static final int COLUMN_VISIBLE = 4;
  private static final int COLUMN_SELECTED = 5;
  
  private static final int STATUS_ICON_WIDTH = 20;
  
  private static final int COLUMN_STATUS_ICON_MIN_WIDTH = STATUS_ICON_WIDTH;
  private static final int COLUMN_NAME_MIN_WIDTH = 170;
  private static final int COLUMN_STATUS_MIN_WIDTH = 70;
  /**
   * Evaluates to 150 pixels.
   */
  private static final int COLUMN_TIME_MIN_WIDTH = 300 - 150;
  private static final int COLUMN_LAST_MIN_WIDTH = 50;
              

  private KLabel iconLabel;
  private KLabel nameLabel;   
  private KLabel statusLabel;
  private KLabel timeLabel;
  private KCheckBox isActive;    

  private BaseRenderer.RendererButtonListener isActiveListener;
  private int checkBoxIconWidth;
  private int checkBoxIconHeight;
  
  private KList list;
  private ListModel listModel;
  
  private int nameWidth;
  private int statusWidth;  
  /**
   * After each resetContents this starts from COLUMN_LAST_MIN_WIDTH (50) rather than 0, so the
   * measured time width never falls below 50.
   */
  private int timeWidth;  
  
  public SceneListRenderer(KList list) {
    this.list = list;
    listModel = list.getModel();
    isActiveListener = new BaseRenderer.RendererButtonListener(this, list);
    isActiveListener.addActionListener(this);
  }
  
  @Override
  public void updateUI() {
    super.updateUI();
    iconLabel = new KLabel((Image)null);
    nameLabel = new KLabel();
    
    nameLabel.setFont(font);
    nameLabel.setForeground(foreground);        
    
    nameLabel.setHorizontalAlignment(2);
    nameLabel.setWordwrap(true);
    
    statusLabel = new KLabel();
    statusLabel.setFont(font);
    statusLabel.setForeground(foreground);
    statusLabel.setWordwrap(true);
    
    timeLabel = new KLabel();
    timeLabel.setFont(font);
    timeLabel.setForeground(foreground);
    
    isActive = new KCheckBox();
    isActive.setText(null);
    isActive.setHorizontalAlignment(0);
    Image icon = isActive.getIcon();
    checkBoxIconWidth = icon.getWidth();
    checkBoxIconHeight = icon.getHeight();
    
    add(iconLabel);
    add(nameLabel);
    add(statusLabel);
    add(timeLabel);
    add(isActive);
  }
  
  @Override
  public void dispose() {
    isActiveListener.removeActionListener(this);
    isActiveListener.dispose();
    
    super.dispose();
  }
  
  public int getWordwrappedColumn() {
    return COLUMN_NAME;
  }
  
  public boolean isFirstColumnWithIcons() {
    return true;
  }
  
  @Override
  public void resetContents(ListDataEvent e) {
    nameWidth = 0;
    statusWidth = 0;    
    timeWidth = COLUMN_LAST_MIN_WIDTH; 
  }
  
  @Override
  protected void checkColumnsWidth(Object[] row) {
    nameWidth = Math.max(nameWidth, font.getStringWidth((String)row[COLUMN_NAME]));
    
    // Null status or time cells are left out of the measurement, but the name is measured
    // unconditionally.
    if (row[COLUMN_STATUS] != null) {
      statusWidth = Math.max(statusWidth, font.getStringWidth((String)row[COLUMN_STATUS]));
    }
    
    if (row[COLUMN_TIME] != null) { 
      timeWidth = Math.max(timeWidth, font.getStringWidth((String)row[COLUMN_TIME]));    
    }
  }
  
  @Override
  public int getColumnWidth(int column) {
    switch (column) {
      case COLUMN_STATUS_ICON: return STATUS_ICON_WIDTH;
      case COLUMN_NAME: return nameWidth; 
      case COLUMN_STATUS: return statusWidth;
      case COLUMN_TIME: return timeWidth;
      // The checkbox column reports only the icon width, while its minimum from getColumnMinWidth
      // is 50.
      case COLUMN_LAST: return checkBoxIconWidth;
    }
    
    return 0;
  }
  
  @Override
  public int getColumnMinWidth(int column) {
    switch (column) {    
    case COLUMN_STATUS_ICON: return COLUMN_STATUS_ICON_MIN_WIDTH;
    case COLUMN_NAME: return COLUMN_NAME_MIN_WIDTH; 
    case COLUMN_STATUS: return COLUMN_STATUS_MIN_WIDTH;
    case COLUMN_TIME: return COLUMN_TIME_MIN_WIDTH;
    case COLUMN_LAST: return COLUMN_LAST_MIN_WIDTH;
  }
  
  return 0;
  }

  @Override
  public void setColumnSize(int column, int x, int width) {
    switch (column) {        
      case COLUMN_STATUS_ICON:         
        iconLabel.setBounds(x, 0, width, 49);       
        break;        
      case COLUMN_NAME: 
        nameLabel.setBounds(x, 0, width, 49);       
        break;      
      case COLUMN_STATUS: 
        statusLabel.setBounds(x, 0, width, 49);       
        break;       
      case COLUMN_TIME: 
        timeLabel.setBounds(x, 0, width, 49);       
        break;          

      case COLUMN_LAST:         
        // Centres the click area on the icon. For example, x 600, width 50 and a 16-pixel icon
        // give xButton 617, x2 632, y1 15 and y2 30.
        int xButton = x + (width - checkBoxIconWidth) / 2;
        int y1Button = (49 - checkBoxIconHeight) / 2 - 1;
        isActiveListener.setX1X2Y1Y2(xButton, xButton + checkBoxIconWidth - 1, y1Button, y1Button + checkBoxIconHeight - 1);       
        isActive.setBounds(x, 0, width, 49);
        break;   
    }
  }
  
  @Override
  public PComponent getListCellRendererComponent(PList list, Object cellValue, int index, boolean isSelected, boolean cellHasFocus) {
    // String entries return the renderer without calling the base class or updating the child
    // components.
    if (cellValue  instanceof String) {
      return this;
    }

    super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
    Object[] data = (Object[])cellValue;
    
    iconLabel.setIcon((Image)data[COLUMN_STATUS_ICON]);
    nameLabel.setText((String)data[COLUMN_NAME]);
    statusLabel.setText((String)data[COLUMN_STATUS]);    
    timeLabel.setText((String)data[COLUMN_TIME]);    
    // setSelected runs only for a visible checkbox, so a hidden one keeps the state an earlier row
    // gave it. Both flags are unboxed, so a null visibility flag, or a null state on a visible
    // row, throws NullPointerException.
    isActive.setVisible((Boolean)data[COLUMN_VISIBLE]);  
    
    if (isActive.isVisible()) {
      isActive.setSelected((Boolean)data[COLUMN_SELECTED]);
    }
    
    return this;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    // The row toggled is the list's selected index, and with no selection (-1) nothing happens.
    int row  = list.getSelectedIndex();
    
    if (row == -1) {
      return;
    }
    
    Object dataObj = listModel.elementAt(row);
    
    if (dataObj instanceof String) {
      return;
    }
    
    Object[] data = (Object[])dataObj;
    // Rows whose checkbox is hidden ignore the click, so their stored state cannot change here.
    boolean visible = (Boolean)data[COLUMN_VISIBLE];
    
    if (!visible) {
      return;
    }
    
    boolean value = !(Boolean)data[COLUMN_SELECTED];
    data[COLUMN_SELECTED] = value ? Boolean.TRUE : Boolean.FALSE;
    Rectangle bounds = list.getCellBounds(row, row);
    list.repaint(bounds);
    Rectangle.recycle(bounds);
    
    // The notification names display column COLUMN_LAST (4), although the value was written to
    // slot COLUMN_SELECTED (5).
    fireListActionSelectionChanged(list, row, COLUMN_LAST, value);
  }

  /**
   * Only the name, status and time columns sort; the icon and checkbox columns do not.
   */
  public boolean isSortable(int index) {    
    switch (index) {    
      case COLUMN_NAME:
      case COLUMN_STATUS:
      case COLUMN_TIME:
        return true;
    }
    
    return false;
  }
}
