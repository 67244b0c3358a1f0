/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.lw.LWButton): a
 * lightweight button, drawn as a link (see AbstractWCommand), with a selected state and the css
 * class it then has.
 */
package org.welnetra.services.wgui.lw;

import org.welnetra.services.wgui.AbstractWCommand;
import org.welnetra.services.wgui.WButton;

public class LWButton extends AbstractWCommand implements WButton {

  public LWButton(int componentId) {
    this(componentId, null);
  }

  public LWButton(int componentId, String instanceId) {
    super(componentId, instanceId);
  }
}
