/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WLabel): a localized
 * text, drawn as a span (nothing when hidden), with its own css class while disabled.
 */
package org.welnetra.services.wgui;

public class WLabel extends AbstractWComponent implements WResource {

  private String text;
  private String resourceType;
  private Object[] args;
  private String disabledCssClass;

  public WLabel(int componentId) {
    this(componentId, null);
  }

  public WLabel(int componentId, String instanceId) {
    super(componentId, instanceId);
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setResourceType(String resourceType) {
    this.resourceType = resourceType;
  }

  public String getResourceType() {
    return resourceType;
  }

  /** The css class drawn while the label is disabled. */
  public void setDisabledCssClass(String disabledCssClass) {
    this.disabledCssClass = disabledCssClass;
  }

  protected String cssFor(WRenderContext context) {
    if (disabledCssClass != null && !isEnabled(context.getSessionId())) {
      return disabledCssClass;
    }
    return super.cssFor(context);
  }

  public void setArgs(Object[] args) {
    this.args = args;
  }

  public Object[] getArgs() {
    return args;
  }

  /** A label takes no input focus. */
  public void requestFocus() {
  }

  /** The localized text for the page. */
  public String getDisplayText(WRenderContext context) {
    return context.text(resourceType, text, args);
  }

  public void render(StringBuilder html, WRenderContext context) {
    if (!isVisible(context.getSessionId())) {
      return;
    }
    html.append("<span id=\"c").append(getComponentId()).append('"');
    WRenderContext.attr(html, "class", cssFor(context));
    WRenderContext.attr(html, "title", get(TOOLTIP, context.getSessionId()));
    html.append('>').append(WRenderContext.esc(getDisplayText(context))).append("</span>");
  }
}
