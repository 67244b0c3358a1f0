package com.zennotec.cp.app.scenes.impl.gui;

import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zalnoren.mgui.PComponent;

/**
 * A dimmer slider with minus and plus touch buttons. The wrapper listener keeps the buttons up to
 * date when the value changes.
 */
public class SceneDimmer extends KDimmerControl2
{
  /** The action listener wrapper */
  private DimmerListener dimmerListener;
  
  /**
   * Constructs new object.
   */
  public SceneDimmer()
  {
    // Call super constructor for the slider style
    super(2, false);
    // Create the touch buttons
    createTouchButtons();
    // Create the action listener wrapper
    dimmerListener = new DimmerListener(this, slider);
    
    // Add the buttons to the touch areas
    addTouchAreaComps(new PComponent[]{minus, slider, slider, slider, plus});
  }
  
  /**
   * Sets the value and updates the buttons.
   * @param value the new value
   */
  public void setValue(double value)
  {
    // Call super
    super.setValue(value);
    // Update buttons
    dimmerListener.updateButtons();
  }
  
  /**
   * Adds an action listener to the dimmer.
   * @param listener the action listener
   */
  public void addActionListener(KActionListener listener)
  {
    // Set the user action listener
    dimmerListener.setActionListener(listener);
    // Add the action listener
    super.addActionListener(dimmerListener);
  }
  
  /**
   * Removes an action listener from the dimmer.
   * @param listener the action listener
   */
  public void removeActionListener(KActionListener listener)
  {
    // Remove the user action listener
    dimmerListener.setActionListener(null);
    // Remove the action listener
    super.removeActionListener(dimmerListener);
  }
}
