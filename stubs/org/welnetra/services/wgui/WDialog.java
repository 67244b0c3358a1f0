/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WDialog): a dialog box
 * on the page, drawn as a block that is hidden until it is opened (see full.lw.LWDialogTag), in
 * the middle of the window when it is auto-centred.
 */
package org.welnetra.services.wgui;

public class WDialog extends AbstractWComponent {

  private boolean autoCenter;
  private boolean modal;

  public WDialog(int componentId, String instanceId) {
    super(componentId, instanceId);
  }

  public void setAutoCenter(boolean autoCenter) {
    this.autoCenter = autoCenter;
  }

  /** A modal dialog keeps the page behind it from use while it is open. */
  public void setModal(boolean modal) {
    this.modal = modal;
  }

  /** Draws the opening tag of the dialog's block. */
  public void render(StringBuilder html, WRenderContext context) {
    html.append("<div id=\"c").append(getComponentId()).append('"');
    WRenderContext.attr(html, "class", cssFor(context));
    String style = isVisible(context.getSessionId()) ? "" : "display: none;";
    if (autoCenter) {
      style += " position: fixed; left: 50%; top: 50%; transform: translate(-50%, -50%);";
    }
    WRenderContext.attr(html, "style", style);
    WRenderContext.attr(html, "aria-modal", modal ? "true" : null);
    html.append('>');
  }
}
