/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.lw.LWButtonTag):
 * a label tag that draws the lightweight button of the tag's id.
 */
package org.welnetra.services.wgui.full.lw;

import javax.servlet.jsp.JspException;

import org.welnetra.services.wgui.full.WLabelTag;

public class LWButtonTag extends WLabelTag {

  public int doStartTag() throws JspException {
    render(component());
    return SKIP_BODY;
  }
}
