/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.WInputTag): draws
 * the input of the tag's id; the tag's name names an input that has none of its own.
 */
package org.welnetra.services.wgui.full;

import javax.servlet.jsp.JspException;

import org.welnetra.services.wgui.AbstractWComponent;
import org.welnetra.services.wgui.WInput;

public class WInputTag extends WComponentTag {

  protected String name;

  public void setName(String name) {
    this.name = name;
  }

  public int doStartTag() throws JspException {
    AbstractWComponent component = component();
    if (name != null && component instanceof WInput && ((WInput) component).getName() == null) {
      ((WInput) component).setName(name);
    }
    render(component);
    return SKIP_BODY;
  }

  public void release() {
    super.release();
    name = null;
  }
}
