/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WRadio): a radio button
 * of a group (its name); its value is posted when it is chosen.
 */
package org.welnetra.services.wgui;

public class WRadio extends AbstractWInput implements WSelect {

  private String text;

  public WRadio(int componentId, String instanceId) {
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
    if (!isVisible(context.getSessionId())) {
      return;
    }
    html.append("<input type=\"radio\"");
    renderCommon(html, context);
    WRenderContext.attr(html, "value", getValueText(context.getSessionId()));
    if (isSelected(context.getSessionId())) {
      html.append(" checked");
    }
    html.append('>');
  }
}
