/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.lw.LWButtonTag):
 * draws the lightweight button of the tag's id. It is a label tag (pages cast it to WLabelTag).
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
