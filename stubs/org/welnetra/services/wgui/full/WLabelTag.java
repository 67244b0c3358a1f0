/*
 * Stand-in for the maker's web GUI framework tag (org.welnetra.services.wgui.full.WLabelTag):
 * the localized text (restype, text); with an id, the label component of that id, which shows
 * the tag's text when it has none of its own and nothing while it is hidden.
 */
package org.welnetra.services.wgui.full;

import javax.servlet.jsp.JspException;

import org.welnetra.services.wgui.AbstractWComponent;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WRenderContext;

public class WLabelTag extends WComponentTag {

  public int doStartTag() throws JspException {
    AbstractWComponent component = component();
    WRenderContext context = context();
    if (component instanceof WLabel && ((WLabel) component).getText() != null) {
      render(component);
      return SKIP_BODY;
    }
    if (component != null && !component.isVisible(context.getSessionId())) {
      return SKIP_BODY;
    }
    StringBuilder html = new StringBuilder();
    String css = context.getTagCssClass();
    if (css != null || style != null) {
      html.append("<span");
      WRenderContext.attr(html, "class", css);
      WRenderContext.attr(html, "style", style);
      html.append('>');
    }
    html.append(WRenderContext.esc(context.text(restype, text, null)));
    if (css != null || style != null) {
      html.append("</span>");
    }
    write(html);
    return SKIP_BODY;
  }
}
