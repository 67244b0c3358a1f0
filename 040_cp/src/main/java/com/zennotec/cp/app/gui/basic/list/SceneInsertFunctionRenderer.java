/*
 * Renders a three-column list whose rows are Object arrays of an icon Image, a name String and a
 * Boolean use flag, and lets the user toggle that flag by clicking the checkbox. updateUI builds
 * the child components and measures the checkbox icon. resetContents and checkColumnsWidth track
 * the widest name for getColumnWidth, and setColumnSize places the components and the checkbox
 * click area. Clicks reach actionPerformed through the RendererButtonListener created in the
 * constructor, which flips the flag in the model's row array, repaints that row and notifies
 * through the base class.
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

public class SceneInsertFunctionRenderer extends BaseRenderer implements com.zalnoren.mgui.event.ActionListener {

  private static final int COLUMN_ICON = 0;
  private static final int COLUMN_NAME = 1;
  private static final int COLUMN_USE = 2;  
  
  private static final int NAME_ICON_WIDTH = 20;
  
  private static final int COLUMN_ICON_MIN_WIDTH = NAME_ICON_WIDTH;
  private static final int COLUMN_NAME_MIN_WIDTH = 380;
  private static final int COLUMN_USE_MIN_WIDTH = 60;
              

  private KLabel iconLabel;
  private KLabel nameLabel;    
  private KCheckBox useCheckBox;

  private BaseRenderer.RendererButtonListener useListener;
  private int checkBoxIconWidth;
  private int checkBoxIconHeight;
  
  private KList list;
  private ListModel listModel;
  
  /**
   * Widest name in pixels among the rows measured since the last resetContents; it starts at 0.
   */
  private int nameWidth;
  
  public SceneInsertFunctionRenderer(KList list) {
    this.list = list;
    listModel = list.getModel();
    useListener = new BaseRenderer.RendererButtonListener(this, list);
    useListener.addActionListener(this);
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
    
    useCheckBox = new KCheckBox();
    useCheckBox.setText(null);
    useCheckBox.setHorizontalAlignment(0);
    // getColumnWidth and setColumnSize read this icon size for the third column, so they rely on
    // updateUI having run first; before that both values are 0.
    Image icon = useCheckBox.getIcon();
    checkBoxIconWidth = icon.getWidth();
    checkBoxIconHeight = icon.getHeight();
    
    add(iconLabel);
    add(nameLabel);
    add(useCheckBox);
  }
  
  @Override
  public void dispose() {
    useListener.removeActionListener(this);
    useListener.dispose();
    
    super.dispose();
  }
  
  public boolean isFirstColumnWithIcons() {
    return true;
  }
  
  @Override
  public void resetContents(ListDataEvent e) {
    nameWidth = 0;
  }
  
  @Override
  protected void checkColumnsWidth(Object[] row) {
    // Keeps a running maximum: names measuring 120 and 95 pixels leave nameWidth at 120.
    nameWidth = Math.max(nameWidth, font.getStringWidth((String)row[COLUMN_NAME]));
  }
  
  @Override
  public int getColumnWidth(int column) {
    switch (column) {
      case COLUMN_ICON: return NAME_ICON_WIDTH;
      case COLUMN_NAME: return nameWidth; 
      case COLUMN_USE: return checkBoxIconWidth;
    }
    
    return 0;
  }
  
  @Override
  public int getColumnMinWidth(int column) {
    switch (column) {    
    case COLUMN_ICON: return COLUMN_ICON_MIN_WIDTH;
    case COLUMN_NAME: return COLUMN_NAME_MIN_WIDTH; 
    case COLUMN_USE: return COLUMN_USE_MIN_WIDTH;
  }
  
  return 0;
  }

  @Override
  public void setColumnSize(int column, int x, int width) {
    switch (column) {        
      case COLUMN_ICON:         
        iconLabel.setBounds(x, 0, width, 49) ;       
        break;        
      case COLUMN_NAME: 
        nameLabel.setBounds(x, 0, width, 49) ;
        break;
        
      case COLUMN_USE:
        // Centres the click area on the icon within the 49-pixel cell. For example, x 400, width
        // 60 and a 16-pixel icon give xButton 422 and x2 437, and y1 (49 - 16) / 2 - 1 = 15 and y2
        // 30.
        int xButton = x + (width - checkBoxIconWidth) / 2;
        int y1Button = (49 - checkBoxIconHeight) / 2 - 1;
        useListener.setX1X2Y1Y2(xButton, xButton + checkBoxIconWidth - 1, y1Button, y1Button + checkBoxIconHeight - 1);      
        useCheckBox.setBounds(x, 0, width, 49) ;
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
    
    iconLabel.setIcon((Image)data[COLUMN_ICON]);
    nameLabel.setText((String)data[COLUMN_NAME]);
    // The cast value is unboxed, so a null use flag throws NullPointerException.
    useCheckBox.setSelected((Boolean)data[COLUMN_USE]);
    
    return this;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    // The row toggled is the list's selected index rather than a position taken from the event,
    // and with no selection (-1) nothing happens.
    int row  = list.getSelectedIndex();
    
    if (row == -1) {
      return;
    }
    
    Object dataObj = listModel.elementAt(row);
    
    if (dataObj instanceof String) {
      return;
    }
    
    Object[] data = (Object[])dataObj;
    // Flips the flag inside the model's own array, so the next render of this row shows the new
    // state.
    boolean value = !(Boolean)data[COLUMN_USE];
    data[COLUMN_USE] = value ? Boolean.TRUE : Boolean.FALSE;
    // Only the toggled row is repainted, and the rectangle is recycled only after repaint has used
    // it.
    Rectangle bounds = list.getCellBounds(row, row);
    list.repaint(bounds);
    Rectangle.recycle(bounds);
    
    fireListActionSelectionChanged(list, row, COLUMN_USE, value);
  }

  public boolean isSortable(int index) {    
    return index == COLUMN_NAME;      
  }

  public int getWordwrappedColumn() {
    return COLUMN_NAME;
  }
}
