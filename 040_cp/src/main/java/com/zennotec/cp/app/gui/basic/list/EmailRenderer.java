/*
 * Renders one e-mail as a row of six labels: new-mail icon, subject, sender, date, time and
 * attachment icon. Each label sits side by side in a 49-pixel-high row. resetContents starts a
 * measuring pass. checkColumnsWidth then widens the text columns to the widest string of each row
 * passed to it. getColumnWidth and getColumnMinWidth report those widths, and setColumnSize
 * positions each label. getListCellRendererComponent copies one row's Object[] values into the
 * labels and returns the renderer itself. updateUI creates the labels, so it must run before
 * layout, rendering or dispose.
 */
package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.list.PList;

public class EmailRenderer extends BaseRenderer {
    private static final int	COLUMN_NEW 	  			= 0;
    private static final int	COLUMN_SUBJECT 			= 1;
    private static final int	COLUMN_SENDER  			= 2;
    private static final int	COLUMN_DATE    			= 3;
    private static final int	COLUMN_TIME    			= 4;
    private static final int	COLUMN_ATTACH  			= 5;

    private static final int	COLUMN_NEW_MIN_WIDTH   	 	 = 32;  // Min width for the new email column.
    private static final int	COLUMN_SUBJECT_MIN_WIDTH 	 = 106; // Min width for the e-mail subject column.
    private static final int	COLUMN_SENDER_MIN_WIDTH  	 = 106; // Min width for the e-mail sender column.
    private static final int	COLUMN_ATTACH_MIN_WIDTH      = 30;  // Min width for the email attach column.

    private KLabel 		newMail;               // The label that is actually painted in the new email column.
    private KLabel	    subject;               // The label that is actually painted in the email subject column.
    private KLabel    	sender;                // The label that is actually painted in the email sender column.
    private KLabel          date;                  // The label that is actually painted in the email arrival date column.
    private KLabel          time;                  // The label that is actually painted in the email arrival time column.
    private KLabel          attach;                // The label that is actually painted in the email attach column.

    private int		subjectWidth; // The calculated width of the subject column.
    private int	        senderWidth;  // The calculated width of the sender column.

    protected int dateWidth;
    protected int timeWidth; 
    
    public EmailRenderer() {
    }

    /**
     * Builds six new labels after the base UI update and adds them as children; every other method
     * dereferences these fields, so before this runs they are null.
     */
    public void updateUI() {
        super.updateUI();
        newMail = createLabel();
        add(newMail);
        subject = createLabel();
        subject.setWordwrap(true);
        add(subject);
        sender = createLabel();
        sender.setWordwrap(true);
        add(sender);
        date = createLabel();
        add(date);
        time = createLabel();
        add(time);
        attach = createLabel();
        add(attach);
    }
    
    /**
     * Labels start without text, with horizontal alignment constant 2 and the base renderer's
     * font, the same font checkColumnsWidth measures with.
     */
    private KLabel createLabel() {
        final KLabel label = new KLabel(null);
        label.setHorizontalAlignment(2);
        label.setFont(super.font);

        return label;
    }
    
    /**
     * Disposes every label before the base renderer; called before updateUI, the first dispose
     * call throws NullPointerException because the labels are still null.
     */
    public void dispose() {
        newMail.dispose();
        subject.dispose();
        sender.dispose();
        date.dispose();
        time.dispose();
        attach.dispose();
        
        super.dispose();
    }

    public boolean isFirstColumnWithIcons() {
        return true;
    }

    public boolean isLastColumnWithIcons() {
        return true;
    }

    /**
     * Starts a new measuring pass: subject, sender and time drop to 0, while date starts at 72,
     * the same as its minimum, so the date column never reports less than 72.
     */
    public void resetContents(final ListDataEvent e) {
        subjectWidth = 0;
        senderWidth = 0;
        dateWidth = 72;
        timeWidth = 0;
    }

    /**
     * Widths only grow; subjects measuring 80, 120 and 95 pixels leave subjectWidth at 120.
     * Subject, sender and time are cast to String, so another type throws ClassCastException,
     * while the date may be any non-null object because only its toString text is measured.
     */
    protected void checkColumnsWidth(Object[] row) {
        subjectWidth = Math.max(subjectWidth, super.font.getStringWidth((String)row[COLUMN_SUBJECT]));
        senderWidth  = Math.max(senderWidth, super.font.getStringWidth((String)row[COLUMN_SENDER]));
        dateWidth = Math.max(dateWidth, super.font.getStringWidth((row[COLUMN_DATE]).toString()));
        timeWidth = Math.max(timeWidth, super.font.getStringWidth((String)row[COLUMN_TIME]));
    }
    
    public int getWordwrappedColumn() {
        return COLUMN_SUBJECT;
    } 

    /**
     * New-mail and attachment columns report fixed widths of 32 and 30; text columns report the
     * widest measured string; any index outside 0 to 5 gives 0.
     */
    public int getColumnWidth(final int columnIndex) {
        switch (columnIndex) {
        case COLUMN_NEW:     return COLUMN_NEW_MIN_WIDTH;
        case COLUMN_SUBJECT: return subjectWidth;
        case COLUMN_SENDER:  return senderWidth;
        case COLUMN_DATE:    return dateWidth;
        case COLUMN_TIME:    return timeWidth;
        case COLUMN_ATTACH:  return COLUMN_ATTACH_MIN_WIDTH;
        }

        return 0;
    }

    /**
     * Date and time minimums are literals, 72 and 85, not constants; unknown indexes give 0.
     */
    public int getColumnMinWidth(final int columnIndex) {
        switch (columnIndex) {
        case COLUMN_NEW:     return COLUMN_NEW_MIN_WIDTH;
        case COLUMN_SUBJECT: return COLUMN_SUBJECT_MIN_WIDTH;
        case COLUMN_SENDER:  return COLUMN_SENDER_MIN_WIDTH;
        case COLUMN_DATE:    return 72;
        case COLUMN_TIME:    return 85;
        case COLUMN_ATTACH:  return COLUMN_ATTACH_MIN_WIDTH;
        }
        
        return 0;
    }

    /**
     * Each label spans the full 49-pixel row height from y 0. Only the new-mail label is shifted 6
     * pixels left, so x 0 places it at -6. Unknown indexes are ignored.
     */
    public void setColumnSize(final int columnIndex, final int x, final int width) {
        switch (columnIndex) {
        case COLUMN_NEW:
            newMail.setBounds(x - 6, 0, width, 49);
            break;
        case COLUMN_SUBJECT:
            subject.setBounds(x, 0, width, 49);
            break;
        case COLUMN_SENDER:
            sender.setBounds(x, 0, width, 49);
            break;
        case COLUMN_DATE:
            date.setBounds(x, 0, width, 49);
            break;   
        case COLUMN_TIME:
            time.setBounds(x, 0, width, 49);
            break;  
        case COLUMN_ATTACH:
            attach.setBounds(x, 0, width, 49);
            break;
        }
    }

    /**
     * Only the four text columns sort; the icon columns 0 and 5 do not.
     */
    public boolean isSortable(final int columnIndex) {
        return (columnIndex == COLUMN_SUBJECT) ||
               (columnIndex == COLUMN_SENDER)  ||
               (columnIndex == COLUMN_DATE)    ||
               (columnIndex == COLUMN_TIME);
    }

    /**
     * A String cell value returns the renderer without the base call or any label update, so the
     * labels keep the previous row's contents. Any other value must be an Object[] in column
     * order, with Image values at indexes 0 and 5.
     */
    public PComponent getListCellRendererComponent(final PList list, final Object cellValue, final int index, final boolean isSelected, final boolean cellHasFocus) {
        if (cellValue instanceof String) {
            return this;
        }
        
        super.getListCellRendererComponent(list, cellValue, index, isSelected, cellHasFocus);
        final Object[] data = (Object[]) cellValue;
        
        newMail.setIcon((Image) data[COLUMN_NEW]);
        subject.setText((String) data[COLUMN_SUBJECT]);
        sender.setText((String) data[COLUMN_SENDER]);
        date.setText((data[COLUMN_DATE]).toString());
        time.setText((String) data[COLUMN_TIME]);
        attach.setIcon((Image) data[COLUMN_ATTACH]);
        
        return this;
    }
}
