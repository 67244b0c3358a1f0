/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WOption): an option of
 * a WComboBox, with a localized text and a value; the combo box draws it.
 */
package org.welnetra.services.wgui;

public class WOption extends AbstractWInput implements WSelect {

  private String text;

  public WOption(int componentId) {
    this(componentId, null);
  }

  public WOption(int componentId, String instanceId) {
    super(componentId, instanceId);
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setSelected(boolean selected) {
    set(SELECTED, Boolean.valueOf(selected), null);
  }

  public void setSelected(boolean selected, String sessionId) {
    set(SELECTED, Boolean.valueOf(selected), sessionId);
  }

  public boolean isSelected() {
    return getBoolean(SELECTED, null);
  }

  public boolean isSelected(String sessionId) {
    return getBoolean(SELECTED, sessionId);
  }

  public boolean checkSelected(String sessionId) {
    return has(SELECTED, sessionId);
  }

  public void removeSelectedSessionValues() {
    removeSessionValues(SELECTED);
  }

  public void render(StringBuilder html, WRenderContext context) {
    render(html, context, isSelected(context.getSessionId()));
  }

  void render(StringBuilder html, WRenderContext context, boolean selected) {
    html.append("<option");
    WRenderContext.attr(html, "value", getValueText(context.getSessionId()));
    WRenderContext.attr(html, "class", cssFor(context));
    if (selected) {
      html.append(" selected");
    }
    html.append('>').append(WRenderContext.esc(context.text(getResourceType(), text, getArgs()))).append("</option>");
  }
}
