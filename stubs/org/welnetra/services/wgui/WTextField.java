/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WTextField): a text or
 * password field, drawn as an input of the form (nothing when hidden). A value starting with "$" is
 * shown as the text of that key (see WResource).
 */
package org.welnetra.services.wgui;

public class WTextField extends AbstractWInput {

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

  public void render(StringBuilder html, WRenderContext context) {
    if (!isVisible(context.getSessionId())) {
      return;
    }
    html.append("<input type=\"").append(password ? "password" : "text").append('"');
    renderCommon(html, context);
    WRenderContext.attr(html, "maxlength", context.getTagMaxlength());
    WRenderContext.attr(html, "value", context.text(getResourceType(), getValueText(context.getSessionId()), getArgs()));
    WRenderContext.attr(html, "onchange", changeScript("this.value"));
    html.append('>');
  }
}
