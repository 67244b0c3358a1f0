package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.gui.QFontMetricsF;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;

/**
 * Enter an IPv4 address.
 * This is similar to NumpadDialog but allows entry of an IPv4 dotted quad.
 */
public class IPv4EntryDialog extends NumpadDialog implements KActionListener {
  
  /** The vertical gap between the text entry and the numpad for 9" devices. */
  private static final int VGAP_9  = 18;
  
  /** The vertical gap between the text entry and the numpad for 12" devices. */
  private static final int VGAP_12 = 24;
  
  /** Address text. One label for each of the four address elements. */
  protected KLabel[] text;
  
  /** The current text field index we are editing. */
  protected int textIndex;
  
  /** The address after user input. */
  protected byte[] address;
  
  /** Are we editing an IPv4 address or network mask? */
  protected boolean isMask;
    
  /**
   * Lazily created by getInstance and cleared by destroyInstance; all access to it goes through
   * those two synchronized methods.
   */
  private static IPv4EntryDialog instance;
  
  /**
   * Gets the single instance of this dialog.
   * 
   * @return the single instance of this dialog.
   */
  public synchronized static IPv4EntryDialog getInstance() {
    if (instance == null) {
      instance = new IPv4EntryDialog();
    }
    return instance;
  }
  
  /**
   * Destroys the single instance of this dialog.
   */
  public static synchronized void destroyInstance() {
    // A second call after destruction is a no-op, so destroyInstance may be called repeatedly.
    if (instance != null) {
      instance.hideDialog();
      instance.destroy();
      instance = null;
    }
  }
  
  /**
   * Create a new IP entry dialog.
   */
  public IPv4EntryDialog() {
    super("IPv4 Entry Dialog");
    // Hide the number pad buttons not used for address entry.
    super.numpad.setPlusMinusVisible(false);
    super.numpad.setDotVisible(false);
  }
  
  /**
   * Is the user entering a network mask or an IP address?
   * 
   * @return true if user is entering a mask.
   */
  public boolean isMask() {
    return isMask;
  }

  /**
   * Set whether the user is entering a network mask or an IP address. 
   *
   * @param isMask is user entering a mask.
   */
  public void setMask(boolean isMask) {
    this.isMask = isMask;
  }

  /**
   * Lays out four number labels with three dot labels between them, all on one baseline near the
   * bottom of the panel.
   */
  protected void initTextField(KPanel textFieldPanel) {
    // Make sure all mouse events will be forwarded to this dialog and not consumed by the text field.
    ((KScrollableComponent) textFieldPanel).setPropagateMouseEvents(true);
    
    boolean is9Inch = KUtils.is9Inch();
    
    // Create the four text labels and three dot labels programmatically. 
    text = new KLabel[4];
    
    // Get the label for the text. 
    text[0] = new KLabel();
    text[0].setForeground(KSkinManager.getColor("EditField", "Foreground"));
    text[0].setFont(KSkinManager.getFont("EditField", "Font"));
    text[0].setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
    text[0].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);

    // Keep the address digits laid out left to right. 
    text[0].setRTL(false);

    // Get the font metrics to size the labels.
    QFontMetricsF fm = text[0].getFontMetrics();
    
    // Width of the widest address element ("255"). 
    int labelWidth = (int) fm.width("255") + 1;
    int labelHeight = (int) fm.height();
    
    // Half the side margin: 6 on 9" devices, 7 otherwise (integer division).
    int x = (is9Inch ? 12 : 15) / 2;
    // Places the labels so their text baseline sits one vertical gap above the panel bottom,
    // adding back the descent so descenders do not push the digits up.
    int y = ((int) textFieldPanel.getHeight()) - (is9Inch ? IPv4EntryDialog.VGAP_9 : IPv4EntryDialog.VGAP_12) - labelHeight + (int) fm.descent() + 1;
	int wd = (int) fm.width(".") + 2;
    
    int gapCursor = is9Inch ? 5 : 6;
    // Each number label is wider than its slot by gapCursor so the edit cursor after a third digit
    // still fits, while x only advances by labelWidth so the next dot overlaps that extra space.
    text[0].setBounds(x, y, labelWidth + gapCursor, labelHeight);
    textFieldPanel.add(text[0]);
    
    x += labelWidth;
    
    for (int i = 1; i < text.length; i++) {
      KLabel dot = new KLabel(".");
      dot.setForeground(text[0].getForeground());
      dot.setFont(text[0].getFont());
      dot.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
      dot.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
      dot.setBounds(x, y, wd, labelHeight);
      textFieldPanel.add(dot);
      
      x += wd;
      
      text[i] = new KLabel();
      text[i].setForeground(text[0].getForeground());
      text[i].setFont(text[0].getFont());
      text[i].setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
      text[i].setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
      
      // Keep the address digits laid out left to right. 
      text[i].setRTL(false);

      text[i].setBounds(x, y, labelWidth + gapCursor, labelHeight);
      textFieldPanel.add(text[i]);
      
      x += labelWidth;
    }
    
    // Editing always starts in the first element; setTextIndex relies on textIndex 0 matching this
    // cursor.
    text[0].setEditCursor(true);
  }
  
  public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
    try {
      // Is the user clicking on one of the labels? If yes, set cursor on label.
      QPointF point = ((QGraphicsItem) text[0].getParent()).mapFromScene(event.scenePos());
      double px = point.x();
      double py = point.y();
      
      for (int i = 0; i < text.length; i++) {
        if (text[i].getBounds().contains(px, py)) {
  	  // A click on a label moves the cursor there and is consumed, so the dialog's own release
  	  // handling does not run.
  	  this.setTextIndex(i, true);
  	  return;
  	}
      }
      
      super.mouseReleaseEvent(event);
      KUtils.refQObject(event);
      
    } catch (Throwable e) {
      Logger.error("Exception in mouseReleaseEvent: " + this, e);
      if (KUtils.isDebugOn()) e.printStackTrace();
    }
  }
  
  /**
   * Sets the current text field index. 
   * 
   * @param textIndex the new text index. 
   * @param updateDeleteButton if we should update the delete button visibility.
   */
  private void setTextIndex(int textIndex, boolean updateDeleteButton) {
    // Returning early avoids toggling the same label's cursor off and on.
    if (this.textIndex == textIndex) return;
    
    text[this.textIndex].setEditCursor(false);
    this.textIndex = textIndex;
    text[this.textIndex].setEditCursor(true);
    
    if (updateDeleteButton) {
      // Delete stays visible unless the cursor is in the first element and it is empty, i.e. there
      // is nothing left to delete in any direction.
      super.delete.setVisible(textIndex != 0 || text[0].getText().length() != 0);
    }
  }
  
  protected void inactivityTimerElapsed() {
  }

  protected void buttonReleased(int actionId) {
    // Action 7 commits and closes, 6 closes without committing, 13 deletes; anything else is
    // treated as a digit button.
    if (actionId == 7) {
      this.applyResult();
      this.hideDialog();
      
    } else if (actionId == 6) {
      this.hideDialog();
      
    } else if (actionId == 13) {
      KLabel label = text[textIndex];
      String txt = label.getText();
      int txtLength = txt.length();
      
      // Deleting in an empty element moves back to the previous one instead of deleting; the first
      // element never underflows because an empty first element hides the delete button.
      if (txtLength == 0 && textIndex > 0) {
	this.setTextIndex(textIndex - 1, true);
	
      } else {
	label.setText(txt.substring(0, txtLength - 1));
	if (txtLength == 1 && textIndex == 0) {
          super.delete.setVisible(false);
	}
      }
      
    } else {
      KLabel label = text[textIndex];
      String txt = label.getText();
      int txtLength = txt.length();
      
      // A full element accepts no more digits; the key press only advances to the next element and
      // the digit is dropped.
      if (txtLength == 3) {
        if (textIndex < text.length - 1) {
          this.setTextIndex(textIndex + 1, true);
        }
	return;
      }
 
      // Digit buttons have action ids starting at 100.
      int digit = actionId - 100;
      // A lone "0" is replaced rather than extended, so no element gets a leading zero: "0" then 5
      // gives "5", "1" then 5 gives "15".
      txt = (txtLength == 1 && txt.charAt(0) == '0') ? String.valueOf(digit) : txt + digit; 
      txtLength = txt.length();
      
      // Only three-digit values can exceed 255, so the clamp is needed only at that length; e.g.
      // "300" becomes "255", or "223" in the first address element.
      if (txtLength == 3) {
        // Clamp values above the maximum to the maximum. 
        int d = Integer.parseInt(txt);
        int max = 255;
        
        // IPv4 masks are within range 0-255. 
        // IPv4 address first byte may not be greater than 223.
        if (!isMask && textIndex == 0) max = 223;
        
        if (d > max) txt = String.valueOf(max);
      }

      label.setText(txt);

      // Completing a third digit moves on automatically, except in the last element where the
      // cursor stays.
      if (txtLength == 3 && textIndex < text.length - 1) { 
        this.setTextIndex(textIndex + 1, true);
      }
      
      super.delete.setVisible(true);
    }
    
  }

  protected void resetTextField() {
    for (int i = 0; i < text.length; i++) {
      text[i].setText("");
    }
    this.setTextIndex(0, false);
  }

  /**
   * Ignores the requested state so OK is always enabled; an empty entry is accepted and yields a
   * null address.
   */
  protected void setOkEnabled(boolean enabled) {
    super.setOkEnabled(true);
  }
  
  /**
   * Produces a null address when every element is empty; otherwise empty elements become 0. The
   * array is reused after the first allocation.
   */
  private void applyResult() {
    boolean hasValue = false;
    for (int i = 0; i < text.length; i++) {
      if (text[i].getText().length() > 0) {
	if (address == null) address = new byte[text.length];
        hasValue = true;
	break;
      }
    }
    
    if (hasValue) {
      for (int i = 0; i < address.length; i++) {
        address[i] = IPv4EntryDialog.getByteValue(text[i].getText());
      }
    } else {
      address = null;
    }
  }
  
  /**
   * Get the byte value for an address element. 
   * 
   * @param str the string representation for IPv4 address element.
   * @return the byte value for an address element. 
   */
  private static byte getByteValue(String str) {
    if (str == null || str.length() <= 0) return (byte) 0;
    // Masking to 8 bits maps 0..255 into a signed byte, e.g. 200 becomes -56; readers must mask
    // with 0xFF again.
    return (byte) (Integer.parseInt(str) & 0xFF);
  }

  /**
   * Gets the entered IPv4 address.
   * 
   * @return the entered IPv4 address.
   */
  public byte[] getAddress() {
    // Returns a copy so callers cannot change the stored address.
    return (address != null) ? address.clone() : null;
  }

  /**
   * Sets the IPv4 address to display.
   * 
   * @param address the new IPv4 address bytes, or null for an empty address.
   */
  public void setAddress(byte[] address) {
    // Accepts only null or exactly four bytes.
    if (address != null && address.length != text.length) {
      throw new IllegalArgumentException("invalid address");
    }
    
    // If no address set to empty and leave text at start.
    if (address == null) {
      this.address = null;
      for (int i = 0; i < text.length; i++) {
	text[i].setText("");
      }
      
    } else {
      this.address = address.clone();
      for (int i = 0; i < text.length; i++) {
        // Masking turns signed bytes back into 0..255, e.g. -56 shows as "200".
        text[i].setText(String.valueOf(address[i] & 0xFF));
      }
    }

    this.setTextIndex(0, false);
    super.delete.setVisible(text[0].getText().length() != 0);    
  }

}
