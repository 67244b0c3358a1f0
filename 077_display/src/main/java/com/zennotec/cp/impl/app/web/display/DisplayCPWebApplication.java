/*
 * Builds the brightness text field and registers it as the integer setting DISPLAY_BRIGHTNESS,
 * with default 100 and bounds 30 and 100, then calls WebAppActivator.notifyChannel.
 */
package com.zennotec.cp.impl.app.web.display;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;

import org.welnetra.services.wgui.WTextField;

public class DisplayCPWebApplication extends BaseWebApplication
{
  private WTextField displayBrightnessTextField;

  public void initComponents(String appType, String webInstanceId)
  {
    displayBrightnessTextField = new WTextField(startIndex + 1, webInstanceId);
    // The tooltip repeats the 30 and 100 bounds passed below, so change both together.
    displayBrightnessTextField.setTooltip("[30..100]");
    initIntegerComponent
        ("DISPLAY_BRIGHTNESS", new Byte((byte) 100), 30, 100, displayBrightnessTextField);
    WebAppActivator.notifyChannel();
  }
}
