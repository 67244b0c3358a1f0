/*
 * Slider-only control: the slider first spans the frame, then is inset on both sides by a fixed
 * border distance, less half the thumb width.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;

public class KValueSliderControl extends KDimmerControl2 {
  
  public KValueSliderControl(int numCols) {
    super(numCols, false);
    
    setFunctionLineColor(KSkinManager.getColor("ControlFrame", "Function Line Neutral"));
  }
  
  protected void addTouchButtons() {
    addTouchComponents(new KComponent[]{slider}, new int[]{(int) getWidth()}, 0);
    
    // The spacing is reduced by half the thumb width: on a screen that is not 9-inch, with a
    // 20-pixel thumb, 53 - 10 = 43 pixels remain on each side.
    int borderSpacing = KUtils.is9Inch() ? 39 : 53;
    int thumbWidth = KSkinManager.getImage("03", "006").getFrame(1).width();
    borderSpacing -= thumbWidth / 2;
    // border spacing to the left
    slider.setBounds(borderSpacing, slider.getY(), getWidth() - 2 * borderSpacing, slider.getHeight());
  }

  /**
   * Both press and release styling are replaced with empty bodies.
   */
  @Override
  protected void renderReleaseStyle(KComponent btn) {
    
  } 

  @Override
  protected void renderPressStyle(KComponent btn) {
    
  }
  
}
