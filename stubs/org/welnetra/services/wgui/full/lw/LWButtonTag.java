/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.lw.LWButtonTag):
 * draws the lightweight button of the tag's id (with the tag's click script). It is a label tag (pages cast it to WLabelTag).
 */
package org.welnetra.services.wgui.full.lw;

import javax.servlet.jsp.JspException;

import org.welnetra.services.wgui.full.WLabelTag;

public class LWButtonTag extends WLabelTag {

  private String onclick;

  /** The script the button runs when clicked. */
  public void setOnclick(String onclick) {
    this.onclick = onclick;
  }

  public int doStartTag() throws JspException {
    if (onclick != null && component() != null) {
      component().setOnmouseclick(onclick);
    }
    render(component());
    return SKIP_BODY;
  }
}
