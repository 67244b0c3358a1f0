/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WTextField): a text or
 * password field, drawn as an input of the form (nothing when hidden), with its tooltip (shared
 * and per session) as the title.
 */
package org.welnetra.services.wgui;

public class WTextField extends AbstractWInput {

  private static final String TOOLTIP = "tooltip";

  private final boolean password;

  public WTextField(int componentId, String instanceId) {
    this(componentId, instanceId, false);
  }

  public WTextField(int componentId, String instanceId, boolean password) {
    super(componentId, instanceId);
    this.password = password;
  }

  public boolean isPassword() {
    return password;
  }

  public void setTooltip(String tooltip) {
    set(TOOLTIP, tooltip, null);
  }

  public void setTooltip(String tooltip, String sessionId) {
    set(TOOLTIP, tooltip, sessionId);
  }

  public void removeTooltipSessionValues() {
    removeSessionValues(TOOLTIP);
  }

  public void render(StringBuilder html, WRenderContext context) {
    if (!isVisible(context.getSessionId())) {
      return;
    }
    html.append("<input type=\"").append(password ? "password" : "text").append('"');
    renderCommon(html, context);
    WRenderContext.attr(html, "value", getValueText(context.getSessionId()));
    WRenderContext.attr(html, "title", get(TOOLTIP, context.getSessionId()));
    WRenderContext.attr(html, "onchange", changeScript("this.value"));
    html.append('>');
  }
}
