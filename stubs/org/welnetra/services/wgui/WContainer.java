/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WContainer): components
 * placed in the cells of its model's grid, drawn as a table (nothing when hidden).
 */
package org.welnetra.services.wgui;

import java.util.HashMap;
import java.util.Map;

public class WContainer extends AbstractWComponent {

  private ContainerModel model;
  private final Map<String, AbstractWComponent> cells = new HashMap<String, AbstractWComponent>();

  public WContainer(int componentId, String instanceId, ContainerModel model) {
    super(componentId, instanceId);
    this.model = model;
  }

  public synchronized ContainerModel getModel() {
    return model;
  }

  public synchronized void setModel(ContainerModel model) {
    this.model = model;
  }

  public synchronized void addComponent(WComponent component, int row, int col) {
    cells.put(row + "," + col, (AbstractWComponent) component);
  }

  /** Empties the cells. */
  public synchronized void resetPositions() {
    cells.clear();
  }

  public synchronized void render(StringBuilder html, WRenderContext context) {
    if (!isVisible(context.getSessionId())) {
      return;
    }
    html.append("<div id=\"c").append(getComponentId()).append('"');
    WRenderContext.attr(html, "class", cssFor(context));
    String width = model.size == null ? null : model.size.width.toCss();
    WRenderContext.attr(html, "style", (width == null ? "" : "width:" + width + ";")
        + (model.overflow == null ? "" : "overflow:" + model.overflow + ";"));
    html.append("><table>");
    for (int row = 0; row < model.rows.length; row++) {
      html.append("<tr>");
      for (int col = 0; col < model.cols.length; col++) {
        html.append("<td>");
        AbstractWComponent component = cells.get(row + "," + col);
        if (component != null) {
          component.render(html, context);
        }
        html.append("</td>");
      }
      html.append("</tr>");
    }
    html.append("</table></div>");
  }
}
