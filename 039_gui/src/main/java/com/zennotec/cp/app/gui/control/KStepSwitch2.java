/*
 * Step switch that places a toggle button beside a step slider split into a given number of parts,
 * and keeps the slider's range and value in line with the parent control. Value reads, thumb
 * bounds and plus/minus icons all come from the slider. The left and right accessors swap minus
 * and plus according to isIncreaseRight. The slider's per-value icons come from a static cache
 * that every instance shares.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KStepSlider;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QPixmap;

/**
 * A step switch with a main button and a step slider.
 */
@SuppressWarnings("boxing")
public class KStepSwitch2 extends KStepSwitch1 {
  /**
   * The toggle button width is the glow width, plus 4 on screens that are not 9-inch.
   */
  private final int TOGGLE_BUTTON_WIDTH = BUTTON_ICON_GLOW_WIDTH + (is9Inch ? 0 : 4);
  protected KStepSlider stepSwitch;
  private final int parts;
  
  public KStepSwitch2(int numCols, boolean animate, int parts) {
    // Passes populate as false, then builds the buttons itself once parts is assigned, because
    // createTouchButtons reads parts.
    super(numCols, animate, false);
    
    this.parts = parts;
    
    createTouchButtons();
    addTouchButtons();
  }
  
  protected void addTouchButtons() {
    // Trailing margin: 9-inch screens get 1 with three or more columns, else 0; other screens get
    // 0 with three or more columns, else 8. The slider takes whatever width the toggle button and
    // the margin leave.
    int margin = is9Inch ? (numCols >= 3 ? 1 : 0) : (numCols >= 3 ? 0 : 8);
    addTouchComponents(new KComponent[]{button, stepSwitch}, new int[]{TOGGLE_BUTTON_WIDTH, (int) getWidth() - TOGGLE_BUTTON_WIDTH - margin}, 0);
  }
  
  protected void createTouchButtons() {
    button = createMainButton();
    if (button != null) {
      ((KActionComponent) button).addKActionListener(this);
    }

    stepSwitch = new KStepSlider(parts);

    QPixmap[][] images = getValueIcons();
    // Row 0 holds the enabled images and row 1 the disabled ones, each indexed by slider value.
    stepSwitch.setValueImages(images[0]);
    stepSwitch.setDisabledValueImages(images[1]);
    
    ((KActionComponent) stepSwitch).addKActionListener(this);
  }
  
  public void setStepTime(int time) {
    ((KSlider) stepSwitch).setStepTime(time);
  }
  
  protected KStepSwitch2(int numCols, int parts, boolean populate) {
    super(numCols, populate);
    this.parts =parts;
  }
  
  
  
  @Override
  public int getType() {
    return 8;
  }

  public void setRaisePosition(boolean raiseUp) {
    super.setRaisePosition(raiseUp);
    // Lowering the raise position mirrors both the slider and this control right-to-left.
    stepSwitch.setRTL(!raiseUp);
    setRTL(!raiseUp);
  }
  
  public void setValue(double value) {
    super.setValue(value);
    // The parent always gets the value, but the slider only gets non-negative values, rounded half
    // up, so 2.5 becomes 3.
    if (value >= 0) {
      stepSwitch.setValue((int) (value + 0.5), true, false);
    }
  }
  
  public double getValue() {
    // Reads back from the slider, so a negative value passed to setValue is not reflected here.
    return stepSwitch.getValue();
  }
  
  public void scrollSlider(int direction) {
    stepSwitch.scrollByBlock(direction, true);
  }
  
  public QRectF getThumbBounds() {
    return stepSwitch.getThumbBounds();
  }
  
  public void setRange(double min, double max) {
    super.setRange(min, max);
    stepSwitch.setRange(min, max);
  }
  
  public void setMaxSteps(int steps) {
    setRange(0.0, steps);
  }
  
  public int getSteps() {
    return stepSwitch.getSteps();
  }
  
  public void setMinusButtonIcon(KMultipartImage icons) {
    if (stepSwitch != null && icons != null && icons.frameCount() > 0) {
      stepSwitch.setMinusImage(icons.getFrame(0));
      // Frame 2 serves as the disabled image when the strip has more than two frames; otherwise
      // frame 0 is reused. An empty or null strip clears both images.
      stepSwitch.setMinusDisabledImage(icons.getFrame(icons.frameCount() > 2 ? 2 : 0));
    } else if (stepSwitch != null) {
      stepSwitch.setMinusImage(null);
      stepSwitch.setMinusDisabledImage(null);
    }
  }
  
  public void setPlusButtonIcon(KMultipartImage icons) {
    if (stepSwitch != null && icons != null && icons.frameCount() > 0) {
      stepSwitch.setPlusImage(icons.getFrame(0));
      stepSwitch.setPlusDisabledImage(icons.getFrame(icons.frameCount() > 2 ? 2 : 0));
    } else if (stepSwitch != null) {
      stepSwitch.setPlusImage(null);
      stepSwitch.setPlusDisabledImage(null);
    }
  }
  
  public QPixmap getLeftButtonIcon() {
    // With isIncreaseRight the minus side is on the left; otherwise plus and minus swap sides.
    return isIncreaseRight ? stepSwitch.getMinusImage() : stepSwitch.getPlusImage();
  }
  
  public QPixmap getRightButtonIcon() {
    return isIncreaseRight ? stepSwitch.getPlusImage() : stepSwitch.getMinusImage();
  }
  
  public QRectF getLeftButtonBounds() {
    return new QRectF(isIncreaseRight ? stepSwitch.getMinusButtonRect() : stepSwitch.getPlusButtonRect());
  }
  
  public QRectF getRightButtonBounds() {
    return new QRectF(isIncreaseRight ? stepSwitch.getPlusButtonRect() : stepSwitch.getMinusButtonRect());
  }
  
  private static KMultipartImage VALUE_ICON_IMAGE = null;
  /**
   * The first index is the enabled state, the second index is
   * the value of the slider.
   */
  private static QPixmap[][] VALUE_ICONS = null;
  
  public final static QPixmap[][] getValueIcons() {
    // Reloads when the image was never loaded or the skin image has been disposed.
    if (VALUE_ICON_IMAGE == null || VALUE_ICON_IMAGE.isDisposed()) {

      VALUE_ICONS = new QPixmap[2][9];

      // loading as multipart image
      try {
        // Slot 0 comes from this image, frame 0 for enabled and frame 2 for disabled. If this load
        // fails the field stays null, so the next call retries every slot.
        VALUE_ICON_IMAGE = KSkinManager.getImage("03","089");
        
        VALUE_ICONS[0][0] = VALUE_ICON_IMAGE.getFrame(0);
        VALUE_ICONS[1][0] = VALUE_ICON_IMAGE.getFrame(2);
        
      } catch (Exception e) {
        e.printStackTrace();
      }
      
      
      // Slots 1 to 8 each load their own image, named by 80 plus the index with a leading "0", so
      // slot 1 uses "081". A slot that fails to load is printed and left null.
      for (int i = 1;i < VALUE_ICONS[0].length;i++) {
        try {
          KMultipartImage img = KSkinManager.getImage("03",new StringBuffer("0").append(80 + i).toString());
          
          VALUE_ICONS[0][i] = img.getFrame(0);
          VALUE_ICONS[1][i] = img.getFrame(2);
          
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    
    return VALUE_ICONS;
  }
}
