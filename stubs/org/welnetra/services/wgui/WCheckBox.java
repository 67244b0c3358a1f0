/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WCheckBox): a check box;
 * its value in events and posts is "true" or "false".
 */
package org.welnetra.services.wgui;

public class WCheckBox extends AbstractWInput implements WSelect {

  private String text;

  public WCheckBox(int componentId, String instanceId) {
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

  /** Selected when the text is "true" (any case). */
  public void setSelected(String selected) {
    setSelected(Boolean.valueOf(selected).booleanValue());
  }

  public void setSelected(String selected, String sessionId) {
    setSelected(Boolean.valueOf(selected).booleanValue(), sessionId);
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

  public String getValueText(String sessionId) {
    return String.valueOf(isSelected(sessionId));
  }

  protected void applyChange(String value, String sessionId) {
    setSelected(value, sessionId);
  }

  public void render(StringBuilder html, WRenderContext context) {
    if (!isVisible(context.getSessionId())) {
      return;
    }
    html.append("<input type=\"checkbox\" value=\"true\"");
    renderCommon(html, context);
    if (isSelected(context.getSessionId())) {
      html.append(" checked");
    }
    if (getOnmouseclick() != null) {
      // the page's own click script is attribute text already (it writes its '&' as "&amp;")
      html.append(" onclick=\"").append(getOnmouseclick()).append('"');
    } else {
      WRenderContext.attr(html, "onclick", changeScript("this.checked"));
    }
    html.append('>');
  }
}
