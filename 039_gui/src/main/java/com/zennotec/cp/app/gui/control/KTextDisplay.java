/*
 * Display-only control that shows one, two or three centred, bottom-aligned text labels side by
 * side and maps no actions. The label count, fixed at construction, decides which of the left,
 * middle and right label fields exist. For a label that does not exist, the getter returns empty
 * text and the setter does nothing. Label insets differ for value displays and by screen size.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;

public class KTextDisplay extends KControlFrame {
  
  /**
   * Label count. Only 1, 2 and 3 create labels; any other value leaves the display empty.
   */
  private final int numLabs;
  
  private KLabel labLeft;
  private KLabel lab;
  private KLabel labRight;
  
  private static final int PADDING_3_9 = 1;
  private static final int PADDING_3_12 = 2;
  
  private static final int HGAP_9 = 5;
  private static final int HGAP_12 = 7;
  
  public KTextDisplay (int numCols, int numLabs) {
    super(numCols, false);
    
    setFunctionLineColor(KSkinManager.getColor("ControlFrame", "Function Line Neutral"));
    // Must be set before addTouchButtons, which branches on it.
    this.numLabs = numLabs;
    addTouchButtons();
  } 
  
  private static final KInsets TEXT_INSETS_TXT_9 = new KInsets(0, 5, 22, 7); 
  private static final KInsets TEXT_INSETS_TXT_12 = new KInsets(0, 7, 28, 7);
  private static final KInsets TEXT_INSETS_GFX_9 = new KInsets(0, 5, 17, 7);
  private static final KInsets TEXT_INSETS_GFX_12 = new KInsets(0, 7, 24, 7);

  protected void addTouchButtons() {
    if (numLabs == 1) {
      lab = createLabel();
      // Only the single-label layout sets the information font; the other layouts keep the label
      // default.
      lab.setFont(KSkinManager.getFont("ControlFrame", "Information Font"));
      addTouchComponent(lab);
    } else if (numLabs == 2) {
      labLeft = createLabel();
      labRight = createLabel();
  
      int padding = 2;
      // The right label takes the rounding remainder: with width 101, (101 - 2) / 2 gives 49 on
      // the left and 101 - 2 - 49 = 50 on the right.
      int buttonWidth = ((int) (getWidth() - padding) / 2);
      addTouchComponents(new KComponent[]{labLeft, labRight}, new int[]{buttonWidth, (int) getWidth() - padding - buttonWidth}, padding);
    } else if (numLabs == 3) {
      labLeft = createLabel();
      labRight = createLabel();
      lab = createLabel();
      
      int padding = is9Inch ? PADDING_3_9 : PADDING_3_12;
      // All three labels share one width, so any remainder is left unused: width 101 with padding
      // 2 gives (101 - 4) / 3 = 32 each, leaving 1 pixel.
      int buttonWidth = ((int) (getWidth() - padding - padding) / 3);
      addTouchComponents(new KComponent[]{labLeft, lab, labRight}, new int[]{buttonWidth, buttonWidth, buttonWidth}, padding);
    }
  }
  
  private KLabel createLabel() {
    // Text starts empty.
    KLabel label = new KLabel("", getLabelTextInsets(), KComponent.ALIGNMENT_HCENTER);
    label.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
    return label;
  }
  
  /**
   * Returns the label text insets, which depend on whether this is a
   * {@link KValueDisplay} and on the screen size.
   */
  private KInsets getLabelTextInsets() {
    if (this instanceof KValueDisplay) {
      return is9Inch ? TEXT_INSETS_GFX_9 : TEXT_INSETS_GFX_12;
    } else {
      return is9Inch ? TEXT_INSETS_TXT_9 : TEXT_INSETS_TXT_12;
    }
  }
  
  public int getType() {
    return 10;
  }
  
  public String getLeftText() {
    return labLeft != null ? labLeft.getText() : "";
  }
  
  public void setLeftText(String text) {
    if (labLeft != null) {
      labLeft.setText(text);
    }
  }
  
  /**
   * Returns the text of the middle label (if three labels) or of the only
   * label (if one label); empty if there is no such label.
   */
  public String getText() {
    return lab != null ? lab.getText() : "";
  }
  
  public void setText(String text) {
    if (lab != null) {
      lab.setText(text);
    }
  }
  
  public String getRightText() {
    return labRight != null ? labRight.getText() : "";
  }
  
  public void setRightText(String text) {
    if (labRight != null) {
      labRight.setText(text);
    }
  }
  
  public String toString() {
    // Appends a suffix such as ", labelsCount: 3, 'a','b','c'", with '' in place of a missing
    // label.
    return new StringBuffer().append(super.toString())
      .append(", labelsCount: ")
      .append(numLabs)
      .append(", ")
      .append(dumpLabel(labLeft))
      .append(",")
      .append(dumpLabel(lab))
      .append(",")
      .append(dumpLabel(labRight))
      .toString();
  }
  
  private String dumpLabel(KLabel label) {
    return label == null ? "''" : new StringBuffer().append("'").append(label.getText()).append("'").toString();
  }
  
  protected KAction mapActionEvent(int type, KAction action) {
    // no action
    return null;
  }

}
