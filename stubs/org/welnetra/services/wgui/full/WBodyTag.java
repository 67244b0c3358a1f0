/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.WBodyTag): the
 * body element of a page; the page (its alias) is subscribed to the session's channel.
 */
package org.welnetra.services.wgui.full;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

import org.welnetra.services.wgui.Activator;
import org.welnetra.services.wgui.WRenderContext;

public class WBodyTag extends WComponentTag {

  public int doStartTag() throws JspException {
    HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
    Activator.channelOf(request.getSession(true)).subscribe(request.getServletPath());
    StringBuilder html = new StringBuilder("<body");
    WRenderContext.attr(html, "class", cssclass);
    WRenderContext.attr(html, "style", style);
    write(html.append('>'));
    return EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {
    write("</body>");
    return EVAL_PAGE;
  }
}
