/*
 * Renders a two-column list whose rows are Object arrays of a name String, a Boolean selected flag
 * and a Boolean enabled flag, and lets the user toggle the selected flag by clicking the checkbox.
 * The widest name is tracked between resetContents calls. The checkbox column uses the icon size
 * measured in updateUI for both its width and its click area. Disabled rows are rendered disabled
 * and ignore clicks, because actionPerformed checks the third slot before it flips the flag,
 * repaints the row and notifies through the base class.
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

public class SelectedAddresantsRenderer extends BaseRenderer implements com.zalnoren.mgui.event.ActionListener {

  private static final int COLUMN_ADDRESANT = 0;
  private static final int COLUMN_SELECTED = 1;
    
  private static final int COLUMN_ADDRESANT_MIN_WIDTH = 170;
  private static final int COLUMN_SELECTED_MIN_WIDTH = 80;
  
  private KList list;
  private ListModel listModel;
  
  private KLabel addresant;
  private KCheckBox selected;
  private BaseRenderer.RendererButtonListener selectedListener;
   
  private int nameWidth;
  private int checkBoxIconWidth;
  private int checkBoxIconHeight;
  /**
   * Holds the enabled flag of the row rendered most recently and starts as true; actionPerformed
   * reads the flag from the row itself instead.
   */
  private boolean enabled = true;
  
  public SelectedAddresantsRenderer(KList list) {
    this.list = list;
    listModel = list.getModel();
    selectedListener = new BaseRenderer.RendererButtonListener(this, list);
    selectedListener.addActionListener(this);
  }

  @Override
  public void updateUI() {
    super.updateUI();
    
    addresant = new KLabel();
    addresant.setHorizontalAlignment(2);
    addresant.setWordwrap(true);
    add(addresant);
    
    selected = new KCheckBox();
    selected.setText(null);
    selected.setHorizontalAlignment(0);
    Image icon = selected.getIcon();
    checkBoxIconWidth = icon.getWidth();
    checkBoxIconHeight = icon.getHeight();
    
    add(selected);
  }
  
  public int getWordwrappedColumn() {
    return COLUMN_ADDRESANT;
  }
  
  @Override
  public void dispose() {
    // Disposes both child components created in updateUI before the base class disposes the
    // renderer.
    addresant.dispose();
    selected.dispose();
    
    super.dispose();
  }
  
  @Override
  public void resetContents(ListDataEvent e) {
    nameWidth = 0;
  }
  
  @Override
  protected void checkColumnsWidth(Object[] row) {
    // Keeps a running maximum of name widths, reset to 0 by resetContents.
    nameWidth = Math.max(nameWidth, font.getStringWidth((String)row[COLUMN_ADDRESANT]));
  }
  
  @Override
  public int getColumnWidth(int column) {
    switch (column) {
      case COLUMN_ADDRESANT: return nameWidth; 
      case COLUMN_SELECTED: return checkBoxIconWidth;
    }
    
    return 0;
  }
  
  @Override
  public int getColumnMinWidth(int column) {
    switch (column) {    
    case COLUMN_ADDRESANT: return COLUMN_ADDRESANT_MIN_WIDTH; 
    case COLUMN_SELECTED: return COLUMN_SELECTED_MIN_WIDTH;
  }
  
  return 0;
  }

  @Override
  public void setColumnSize(int column, int x, int width) {
    switch (column) {        
      case COLUMN_ADDRESANT: 
        addresant.setBounds(x, 0, width, 49) ;
        break;
        
      case COLUMN_SELECTED:
        // Centres the click area on the icon. For example, x 300, width 80 and a 16-pixel icon
        // give xButton 332, x2 347, y1 15 and y2 30.
        int xButton = x + (width - checkBoxIconWidth) / 2;
        int y1Button = (49 - checkBoxIconHeight) / 2 - 1;
        selectedListener.setX1X2Y1Y2(xButton, xButton + checkBoxIconWidth - 1, y1Button, y1Button + checkBoxIconHeight - 1);      
        selected.setBounds(x, 0, width, 49) ;
        break;   
    }
  }

  public boolean isSortable(int index) {    
    return index == COLUMN_ADDRESANT;      
  }  
  
  @Override
  public PComponent getListCellRendererComponent(PList list, Object cellValue, int index, boolean isSelected, boolean cellHasFocus) {
    // String entries return the renderer without calling the base class or updating the
    // components.
    if (cellValue  instanceof String) {
      return this;
    }

    super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
    Object[] data = (Object[])cellValue;
    
    addresant.setText((String)data[COLUMN_ADDRESANT]);
    selected.setSelected((Boolean)data[COLUMN_SELECTED]);
    // third element of a row holds the enabled flag
    enabled = (Boolean)data[2];
    // The same flag goes to both components, so a disabled row still shows its stored selection.
    addresant.setEnabled(enabled);
    selected.setEnabled(enabled);
    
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
    // The flag is unboxed directly, so a null third slot throws NullPointerException; rows with
    // enabled false return before anything changes.
    boolean enabled = (Boolean)data[2];
    
    if (!enabled) {
      return;
    }
    
    boolean value = !(Boolean)data[COLUMN_SELECTED];
    data[COLUMN_SELECTED] = value ? Boolean.TRUE : Boolean.FALSE;
    Rectangle bounds = list.getCellBounds(row, row);
    list.repaint(bounds);
    Rectangle.recycle(bounds);
    
    // Here COLUMN_SELECTED (1) is both the display column reported and the array slot that was
    // written.
    fireListActionSelectionChanged(list, row, COLUMN_SELECTED, value);
  }
}
