/*
 * Stand-in for the maker's web GUI framework tag base (org.welnetra.services.wgui.full
 * .WComponentTag): a JSP tag that draws the component named by its id (with the page's instance
 * id, request parameter iId) as HTML, or, with no id, its own localized text.
 */
package org.welnetra.services.wgui.full;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.welnetra.services.wgui.AbstractWComponent;
import org.welnetra.services.wgui.WRenderContext;

public class WComponentTag extends TagSupport {

  protected String cssclass;
  protected String style;
  protected String restype;
  protected String text;

  public void setCssclass(String cssclass) {
    this.cssclass = cssclass;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public void setRestype(String restype) {
    this.restype = restype;
  }

  public void setText(String text) {
    this.text = text;
  }

  /** The drawing context of this page request, with the tag's css class. */
  protected WRenderContext context() {
    WRenderContext context = new WRenderContext((HttpServletRequest) pageContext.getRequest());
    context.setTagCssClass(cssclass);
    return context;
  }

  /** The component named by the id, or null. */
  protected AbstractWComponent component() {
    if (id == null) {
      return null;
    }
    try {
      return AbstractWComponent.find(Integer.parseInt(id.trim()), pageContext.getRequest().getParameter("iId"));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  protected void write(CharSequence html) throws JspException {
    try {
      pageContext.getOut().write(html.toString());
    } catch (IOException e) {
      throw new JspException(e);
    }
  }

  /** Draws the component; a missing one leaves an HTML comment. */
  protected void render(AbstractWComponent component) throws JspException {
    StringBuilder html = new StringBuilder();
    if (component == null) {
      html.append("<!-- no component ").append(WRenderContext.esc(id)).append(" -->");
    } else {
      WRenderContext context = context();
      component.render(html, context);
      component.drawnOn(context.getPageAlias());
    }
    write(html);
  }

  public int doStartTag() throws JspException {
    render(component());
    return SKIP_BODY;
  }

  public int doEndTag() throws JspException {
    return EVAL_PAGE;
  }

  public void release() {
    super.release();
    cssclass = null;
    style = null;
    restype = null;
    text = null;
  }
}
