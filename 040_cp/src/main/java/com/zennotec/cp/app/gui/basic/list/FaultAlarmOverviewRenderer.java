/*
 * Renders a fault or alarm as a row of message, date, time and state labels, plus an
 * acknowledgment column. The acknowledgment column shows a check image when the row's Boolean is
 * true. resetContents seeds the widths, and checkColumnsWidth grows them per row. getColumnWidth
 * and getColumnMinWidth report the widths, and setColumnSize places each label in a 49-pixel row.
 * getListCellRendererComponent fills the labels from an Object[] row. updateUI creates the labels
 * and loads the check image, which must happen before any of these calls.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.list.PList;

public class FaultAlarmOverviewRenderer extends BaseRenderer implements KImages {
	private static final int	COLUMN_MESSAGE 					= 0;
	private static final int	COLUMN_DATE 					= 1;
	private static final int	COLUMN_TIME 					= 2;
	private static final int	COLUMN_STATE  					= 3;
	private static final int	COLUMN_ACKNOW 					= 4;

    private static final int	COLUMN_MESSAGE_MIN_WIDTH  		= 150; // Min width for the message column.
    private static final int	COLUMN_STATE_MIN_WIDTH    		= 150; // Min width for the state column.
    private static final int	COLUMN_ACKNOW_MIN_WIDTH         = 32;  // Min width for the acknowledgment column.

    private KLabel  	message;  // The label that is actually painted in the message column.
    private KLabel  	date;  	  // The label that is actually painted in the date column.
    private KLabel  	time; 	  // The label that is actually painted in the time column.
    private KLabel  	state; 	  // The label that is actually painted in the state column.
    private KLabel  	acknow;   // The label that is actually painted in the acknowledgment column.
 
    private Image checkImage;
	
    private int messageWidth;
    private int dateWidth;
    private int timeWidth;
    private int stateWidth;
    
    public FaultAlarmOverviewRenderer() {
    }

	/**
	 * Message and state wrap words; the four text labels use alignment 2 and the acknowledgment
	 * label alignment 0. The check image is loaded here, so getColumnWidth for the acknowledgment
	 * column throws NullPointerException until this has run.
	 */
	public void updateUI() {
        super.updateUI();
        message = createLabel(2);
        message.setWordwrap(true);
        date = createLabel(2);
        time = createLabel(2);
        state = createLabel(2);
        state.setWordwrap(true);
        acknow = createLabel(0);
        checkImage = ImageManager.getImage("11_listicons-CP_LIST", "def", "CP_LIST_act");
        add(message);
        add(date);
        add(time);
        add(state);
        add(acknow);
    }
    
    /**
     * Each label starts without text and takes the base renderer's font and foreground, the font
     * being the one checkColumnsWidth measures with.
     */
    private KLabel createLabel(final int alignment) {
        final KLabel label = new KLabel(null);
        label.setFont(super.font);
        label.setForeground(super.foreground);
        label.setHorizontalAlignment(alignment);
        
        return label;
    }

	/**
	 * Date and time are seeded with their minimums, 72 and 50, while message and state restart at
	 * 0.
	 */
	public void resetContents(final ListDataEvent e) {
        messageWidth 	= 0;
        dateWidth 		= 72;
        timeWidth   	= 50;
        stateWidth 		= 0;
    }

    /**
     * All four text columns are cast to String, so a date here must already be text. Dates
     * measuring 60 and 68 pixels leave dateWidth at its seed of 72.
     */
    protected void checkColumnsWidth(final Object[] row) {
 		messageWidth = Math.max(messageWidth, super.font.getStringWidth((String)row[COLUMN_MESSAGE]));
 		dateWidth 	 = Math.max(dateWidth, 	  super.font.getStringWidth((String)row[COLUMN_DATE]));
 		timeWidth 	 = Math.max(timeWidth, 	  super.font.getStringWidth((String)row[COLUMN_TIME]));
 		stateWidth   = Math.max(stateWidth,   super.font.getStringWidth((String)row[COLUMN_STATE]));
    }

    /**
     * The acknowledgment column reports the check image's own width, not its 32-pixel minimum;
     * unknown indexes give 0.
     */
    public int getColumnWidth(final int columnIndex) {
    	switch (columnIndex) {
    	case COLUMN_MESSAGE: return messageWidth;
    	case COLUMN_DATE: 	 return dateWidth;
    	case COLUMN_TIME: 	 return timeWidth;
    	case COLUMN_STATE:   return stateWidth;
    	case COLUMN_ACKNOW:  return checkImage.getWidth();
    	}
    	
    	return 0;
    }

	public int getColumnMinWidth(final int columnIndex) {
        switch (columnIndex) {
        case COLUMN_MESSAGE: return COLUMN_MESSAGE_MIN_WIDTH;
        case COLUMN_DATE:    return 72;
        case COLUMN_TIME:    return 50;
        case COLUMN_STATE:   return COLUMN_STATE_MIN_WIDTH;
        case COLUMN_ACKNOW:  return COLUMN_ACKNOW_MIN_WIDTH;
        }
    	
    	return 0;
    }

	/**
	 * Every label gets the full 49-pixel row height at y 0; unknown indexes are ignored.
	 */
	public void setColumnSize(final int columnIndex, final int x, final int width) {
        switch (columnIndex) {
        case COLUMN_MESSAGE:
            message.setBounds(x, 0, width, 49);
            break;
        case COLUMN_DATE:
            date.setBounds(x, 0, width, 49);
            break;
        case COLUMN_TIME:
            time.setBounds(x, 0, width, 49);
            break;  
        case COLUMN_STATE:
            state.setBounds(x, 0, width, 49);
            break;
        case COLUMN_ACKNOW:
            acknow.setBounds(x, 0, width, 49);
            break;
        }
    }

	/**
	 * String cell values return the renderer unchanged. Otherwise the Object[] must hold four
	 * Strings and a non-null Boolean at index 4. True shows checkImage and false clears the icon
	 * with null.
	 */
	public PComponent getListCellRendererComponent(final PList list, final Object cellValue, final int index, final boolean isSelected, final boolean cellHasFocus) {
        if (cellValue instanceof String) {
            return this;
        }
        
        super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
        final Object[] data = (Object[]) cellValue;
        message.setText((String) data[COLUMN_MESSAGE]);
        date.setText((String) data[COLUMN_DATE]);
        time.setText((String) data[COLUMN_TIME]);
        state.setText((String) data[COLUMN_STATE]);
        acknow.setIcon(((Boolean) data[COLUMN_ACKNOW]).booleanValue() ? checkImage : null);
        
        return this;
    }
}
