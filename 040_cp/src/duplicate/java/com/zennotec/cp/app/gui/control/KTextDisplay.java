/*
 * Shows one, two or three read-only text labels in a control frame's touch area, chosen by the
 * label count given to the constructor. That count fixes which labels exist. Each text accessor
 * checks its label and throws when that slot was never built. Dispose clears all three labels, so
 * every accessor throws afterwards.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;

public class KTextDisplay extends KControlFrameGUI {

  private final int numLabs;
  private KLabel labLeft;
  private KLabel lab;
  private KLabel labRight;

  public KTextDisplay(int numCols, int numLabs) {
    super(numCols);
    this.setFunctionColor(LookAndFeel.getLFColor("ControlFrame", "Function Line Neutral"));
    // Must be assigned before addTouchButtons runs, because that method switches on it to decide
    // which labels to build.
    this.numLabs = numLabs;
    this.addTouchButtons();
  }

  protected void addTouchButtons() {
    PComponent[] comps = null;
    // Count 1 builds only the center label, 2 builds left and right with an empty middle slot, and
    // 3 builds all three. Any other count leaves comps null, and that null is what gets passed on.
    switch (this.numLabs) {
    case 1:
      lab = new KLabel();
      comps = new PComponent[] {lab};
      break;
    case 2:
      labLeft = new KLabel();
      labRight = new KLabel();
      comps = new PComponent[] {labLeft, null, labRight};
      break;
    case 3:
      lab = new KLabel();
      labLeft = new KLabel();
      labRight = new KLabel();
      comps = new PComponent[] {labLeft, lab, labRight};
      break;
    }
    this.addTouchAreaComps(comps);
  }

  public void setButtonsTextAlignment(int alignment) {
  }

  public int getType() {
    return 10;
  }

  public String getLeftText() {
    // Throws IllegalArgumentException when the label count was 1, or after dispose.
    if (labLeft == null) {
      throw new IllegalArgumentException("No left label in " + this);
    }
    return labLeft.getText();
  }

  public void setLeftText(String text) {
    if (labLeft == null) {
      throw new IllegalArgumentException("No left label in " + this);
    }
    labLeft.setText(text);
  }

  public String getText() {
    // The center label exists only for counts 1 and 3.
    if (lab == null) {
      throw new IllegalArgumentException("No center label" + this);
    }
    return lab.getText();
  }

  public void setText(String text) {
    if (lab == null) {
      throw new IllegalArgumentException("No center label" + this);
    }
    lab.setText(text);
  }

  public String getRightText() {
    if (labRight == null) {
      throw new IllegalArgumentException("No right label in " + this);
    }
    return labRight.getText();
  }

  public void setRightText(String text) {
    if (labRight == null) {
      throw new IllegalArgumentException("No right label in " + this);
    }
    labRight.setText(text);
  }


  public void longPressed(KAction action) {
    // not used
  }

  public void released(KAction action) {
    // not used
  }

  public void shortPressed(KAction action) {
    // not used
  }

  public String toString() {
    return
      super.toString() + ", labelsCount: " + numLabs + ", " +
      dumpLabel(labLeft) + "," + dumpLabel(lab) + "," + dumpLabel(labRight);
  }

  private String dumpLabel(KLabel label) {
    // A missing label prints as '', the same as a label holding empty text.
    return (label == null) ?
        "''" : ("'" + label.getText() + "'");
  }

  public void dispose() {
    super.dispose();
    labLeft = null;
    lab = null;
    labRight = null;
  }

}
