/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.lw.LWFormTag):
 * the form of the tag's id around the tag's body, posted to the event servlet.
 */
package org.welnetra.services.wgui.full.lw;

import javax.servlet.jsp.JspException;

import org.welnetra.services.wgui.AbstractWComponent;
import org.welnetra.services.wgui.full.WFormTag;
import org.welnetra.services.wgui.lw.LWForm;

public class LWFormTag extends WFormTag {

  public int doStartTag() throws JspException {
    AbstractWComponent component = component();
    if (!(component instanceof LWForm)) {
      render(component);
      return EVAL_BODY_INCLUDE;
    }
    StringBuilder html = new StringBuilder();
    ((LWForm) component).render(html, context(), method);
    write(html);
    return EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {
    if (component() instanceof LWForm) {
      write("</form>");
    }
    return EVAL_PAGE;
  }
}
