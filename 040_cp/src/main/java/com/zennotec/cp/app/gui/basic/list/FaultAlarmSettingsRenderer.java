/*
 * Renders and edits a fault-alarm settings row: sensor and level labels plus blip, email and scene
 * checkboxes. Three RendererButtonListener objects are built with this renderer and the list. Each
 * gets its own action command and reports to actionPerformed. setColumnSize passes each listener
 * the pixel rectangle of its checkbox icon. actionPerformed toggles the matching Boolean in the
 * selected row's Object[], taken from the model stored at construction. It then repaints that cell
 * and fires fireListActionSelectionChanged. updateUI creates the components and reads the icon
 * size, so it must run before layout or rendering.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

public class FaultAlarmSettingsRenderer extends BaseRenderer implements ActionListener {
    private static final int	COLUMN_SENSOR 				= 0;
	private static final int	COLUMN_LEVEL 				= 1;
	private static final int	COLUMN_BLIP  				= 2;
	private static final int	COLUMN_EMAIL 				= 3;
	private static final int	COLUMN_SCENE 				= 4;

    private static final int	COLUMN_SENSOR_MIN_WIDTH  	= 140; // Min width for the sensor column.
    private static final int	COLUMN_LEVEL_MIN_WIDTH   	= 140; // Min width for the level column.
    private static final int	COLUMN_CHECK_MIN_WIDTH      = 55;  // Min width for each checkbox column.
    
    /**
     * actionPerformed maps each command back to its column, so the three strings must stay
     * distinct and match the ones set in the constructor.
     */
    private static String			ACTION_COMMAND_COLUMN_BLIP    = "blip";
    private static String			ACTION_COMMAND_COLUMN_EMAIL   = "email";
    private static String			ACTION_COMMAND_COLUMN_SCENE   = "scene";
	
    private KLabel             sensor;                    // The label that is actually painted in the sensor column.
    private KLabel   	       level; 		              // The label that is actually painted in the level column.
    private KCheckBox          blip;                      // The checkbox that is actually painted in the blip column.
    private KCheckBox          email;                     // The checkbox that is actually painted in the email column.
    private KCheckBox          scene;                     // The checkbox that is actually painted in the scene column.
    
    private RendererButtonListener blipListener;
    private RendererButtonListener emailListener;
    private RendererButtonListener sceneListener;
    
    /**
     * Size of the blip checkbox icon, used for the width and hit rectangle of all three checkbox
     * columns.
     */
    private int checkBoxIconWidth;
    private int checkBoxIconHeight;
    
    /**
     * The model is read from the list once in the constructor; actionPerformed toggles values in
     * this stored model.
     */
    private KList 		list;
    private ListModel 	listModel;
    
    private int sensorWidth;
    private int levelWidth;
    
    /**
     * Listeners are created here rather than in updateUI, so they exist before any setColumnSize
     * call. Registering this renderer on each routes every checkbox action to actionPerformed.
     */
    public FaultAlarmSettingsRenderer(final KList list) {
        this.list = list;
        this.listModel = list.getModel(); 
        
        blipListener = new RendererButtonListener(this, list);
        blipListener.setActionCommand(ACTION_COMMAND_COLUMN_BLIP);
        blipListener.addActionListener(this);
        
        emailListener = new RendererButtonListener(this, list);
        emailListener.setActionCommand(ACTION_COMMAND_COLUMN_EMAIL);
        emailListener.addActionListener(this);
        
        sceneListener = new RendererButtonListener(this, list);
        sceneListener.setActionCommand(ACTION_COMMAND_COLUMN_SCENE);
        sceneListener.addActionListener(this);
    }
    
    /**
     * Sensor and level are word-wrapping labels with alignment 2; the checkboxes have no text and
     * alignment 0. The icon size is read only from blip after it is created, then reused for email
     * and scene.
     */
    public void updateUI() {
        super.updateUI();
        sensor = new KLabel(null, null, 2);
        sensor.setFont(super.font);
        sensor.setForeground(super.foreground);
        sensor.setWordwrap(true);
        level = new KLabel(null, null, 2);
        level.setFont(super.font);
        level.setForeground(super.foreground);
        level.setWordwrap(true);
        
        blip = new KCheckBox();
        blip.setText(null);
        blip.setHorizontalAlignment(0);
        
        email = new KCheckBox();
        email.setText(null);
        email.setHorizontalAlignment(0);
        
        scene = new KCheckBox();
        scene.setText(null);
        scene.setHorizontalAlignment(0);
        
        Image icon = blip.getIcon();
        checkBoxIconWidth  = icon.getWidth();
        checkBoxIconHeight = icon.getHeight();
        
        add(sensor);
        add(level);
        add(blip);
        add(email);
        add(scene);
    }
    
    /**
     * Each listener is detached from this renderer before it is disposed, and the base renderer is
     * disposed last.
     */
    public void dispose() {
    	blipListener.removeActionListener(this);
    	blipListener.dispose();
    	
    	emailListener.removeActionListener(this);
    	emailListener.dispose();
    	
    	sceneListener.removeActionListener(this);
    	sceneListener.dispose();
    	
        super.dispose();
    }

	/**
	 * Only the two text columns are measured, so only they restart at 0; checkbox columns follow
	 * the icon width.
	 */
	public void resetContents(final ListDataEvent e) {
        sensorWidth  = 0;
        levelWidth   = 0;
    }

    /**
     * Sensor and level values must be Strings; each width keeps the widest value passed since the
     * last reset.
     */
    protected void checkColumnsWidth(final Object[] row) {
 	   sensorWidth   = Math.max(sensorWidth,   super.font.getStringWidth((String)row[COLUMN_SENSOR]));
 	   levelWidth   = Math.max(levelWidth,   super.font.getStringWidth((String)row[COLUMN_LEVEL]));
    }

    /**
     * The three checkbox columns all report the icon width; a 20-pixel icon gives 20, below their
     * 55 minimum.
     */
    public int getColumnWidth(final int columnIndex) {
    	switch (columnIndex) {
    	case COLUMN_SENSOR: return sensorWidth;
    	case COLUMN_LEVEL: 	return levelWidth;
    	
    	case COLUMN_BLIP:
    	case COLUMN_EMAIL:
    	case COLUMN_SCENE:  return checkBoxIconWidth;
    	}
    	
    	return 0;
    }

	public int getColumnMinWidth(final int columnIndex) {
        switch (columnIndex) {
        case COLUMN_SENSOR: return COLUMN_SENSOR_MIN_WIDTH;
        case COLUMN_LEVEL:  return COLUMN_LEVEL_MIN_WIDTH;
        case COLUMN_BLIP:   
        case COLUMN_EMAIL:
        case COLUMN_SCENE:  return COLUMN_CHECK_MIN_WIDTH;
        }
    	
    	return 0;
    }

	/**
	 * For checkbox columns the listener gets the inclusive icon rectangle, centred in the cell,
	 * while the checkbox itself fills the whole cell. For x 300, width 55 and a 20 by 20 icon,
	 * checkX1 is 300 + 35/2 = 317 and checkX2 is 336. checkY1 is (49 - 20)/2 - 1 = 13 and checkY2
	 * is 32.
	 */
	public void setColumnSize(final int columnIndex, final int x, final int width) {
        int checkX1, checkX2;
        int checkY1, checkY2;
        switch (columnIndex) {
        case COLUMN_SENSOR:
            sensor.setBounds(x, 0, width, 49);
            break;
            
        case COLUMN_LEVEL:
            level.setBounds(x, 0, width, 49);
            break;
            
        case COLUMN_BLIP:
             checkX1 = x + (width - checkBoxIconWidth) / 2;
             checkX2 = checkX1 + checkBoxIconWidth - 1;
             checkY1 = (49 - checkBoxIconHeight) / 2 - 1;
             checkY2 = checkY1 + checkBoxIconHeight - 1;
             blipListener.setX1X2Y1Y2(checkX1, checkX2, checkY1, checkY2);
             blip.setBounds(x, 0, width, 49);
            break;
            
        case COLUMN_EMAIL:
             checkX1 = x + (width - checkBoxIconWidth) / 2;
             checkX2 = checkX1 + checkBoxIconWidth - 1;
             checkY1 = (49 - checkBoxIconHeight) / 2 - 1;
             checkY2 = checkY1 + checkBoxIconHeight - 1;
             emailListener.setX1X2Y1Y2(checkX1, checkX2, checkY1, checkY2);
             email.setBounds(x, 0, width, 49);
            break;
            
        case COLUMN_SCENE:
             checkX1 = x + (width - checkBoxIconWidth) / 2;
             checkX2 = checkX1 + checkBoxIconWidth - 1;
             checkY1 = (49 - checkBoxIconHeight) / 2 - 1;
             checkY2 = checkY1 + checkBoxIconHeight - 1;
             sceneListener.setX1X2Y1Y2(checkX1, checkX2, checkY1, checkY2);
             scene.setBounds(x, 0, width, 49);
            break;
        }
    }

	/**
	 * A String cell value returns the renderer unchanged. Otherwise the Object[] must hold Strings
	 * at 0 and 1 and non-null Booleans at 2 to 4, which set the three checkboxes.
	 */
	public PComponent getListCellRendererComponent(final PList list, final Object cellValue, final int index, final boolean isSelected, final boolean cellHasFocus) {
        if (cellValue instanceof String) {
            return this;
        }
        
        super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
        
        final Object[] data = (Object[]) cellValue;
        sensor.setText((String) data[COLUMN_SENSOR]);
        level.setText((String) data[COLUMN_LEVEL]);
        blip.setSelected(((Boolean) data[COLUMN_BLIP]).booleanValue());
        email.setSelected(((Boolean) data[COLUMN_EMAIL]).booleanValue());
        scene.setSelected(((Boolean) data[COLUMN_SCENE]).booleanValue());
        
        return this;
    }

	/**
	 * The row comes from the list's current selection, not from the event. An unknown command, no
	 * selection (-1) or a String row returns without change. The Boolean is flipped inside the row
	 * array held by the model, so the next render shows it. Only that cell's bounds are repainted,
	 * and they are not used after Rectangle.recycle.
	 */
	public void actionPerformed(final ActionEvent e) {
        boolean value;
        final int column;
        final int row;
        final Object dataObj;
        final String command = e.getActionCommand();
        
        if (command.equals(ACTION_COMMAND_COLUMN_BLIP)) {
            column = COLUMN_BLIP;
        }
        else if (command.equals(ACTION_COMMAND_COLUMN_EMAIL)) {
            column = COLUMN_EMAIL;
        }
        else if (command.equals(ACTION_COMMAND_COLUMN_SCENE)) {
            column = COLUMN_SCENE;
        }
        else {
            return;
         }
        
        row = list.getSelectedIndex();
        if (row == -1) {
             return;
        }
        
        dataObj = listModel.elementAt(row);
        if (dataObj instanceof String) {
            return;
        }
        
        final Object[] data = (Object[]) dataObj;
        value 			= ((Boolean) data[column]).booleanValue(); 
        value 			= !value;
        data[column] 	= value ? Boolean.TRUE : Boolean.FALSE;

        Rectangle bounds = list.getCellBounds(row, row);
        list.repaint(bounds);
        Rectangle.recycle(bounds);
        
        // Listeners are told the row, the column index (2 to 4) and the new value, after the cell
        // has been repainted.
        fireListActionSelectionChanged(list, row, column, value);
    }
	
	/**
	 * Only sensor and level sort; the checkbox columns and unknown indexes do not.
	 */
	public boolean isSortable(final int columnIndex) {
		switch (columnIndex) {
		case COLUMN_SENSOR:
		case COLUMN_LEVEL:
			return true;
		
		default:
			return false;
		}
	}
}
