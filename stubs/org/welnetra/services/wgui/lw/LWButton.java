/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.lw.LWButton): a
 * lightweight button, drawn as a link (see AbstractWCommand), with a selected state and the css
 * class it then has, a name and a type (a submit or reset button acts on the form it is in).
 */
package org.welnetra.services.wgui.lw;

import org.welnetra.services.wgui.AbstractWCommand;
import org.welnetra.services.wgui.WButton;

public class LWButton extends AbstractWCommand implements WButton {

  private int type = TYPE_BUTTON;
  private String name;

  public LWButton(int componentId) {
    this(componentId, null);
  }

  public LWButton(int componentId, String instanceId) {
    super(componentId, instanceId);
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** A submit or reset button posts or resets its form; else as AbstractWCommand. */
  protected String clickScript() {
    if (type != TYPE_SUBMIT && type != TYPE_RESET) {
      return super.clickScript();
    }
    return "var f=this;while(f&&f.tagName!='FORM'){f=f.parentNode;}if(f){f." + (type == TYPE_SUBMIT ? "submit" : "reset") + "();}";
  }
}
