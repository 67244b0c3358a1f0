/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WContainer): a grid of
 * components laid out by its ContainerModel, drawn as a table whose cells draw the components
 * added at their row and column.
 */
package org.welnetra.services.wgui;

public class WContainer extends AbstractWComponent {

  private ContainerModel model;
  private AbstractWComponent[][] cells;

  public WContainer(int componentId, String instanceId, ContainerModel model) {
    super(componentId, instanceId);
    setModel(model);
  }

  public synchronized ContainerModel getModel() {
    return model;
  }

  /** A new grid, with empty cells. */
  public synchronized void setModel(ContainerModel model) {
    this.model = model;
    resetPositions();
  }

  /** Empties the cells. */
  public synchronized void resetPositions() {
    cells = new AbstractWComponent[model.getRows().length][model.getColumns()];
  }

  public synchronized void addComponent(WComponent component, int row, int column) {
    cells[row][column] = (AbstractWComponent) component;
  }

  public void render(StringBuilder html, WRenderContext context) {
    if (!isVisible(context.getSessionId())) {
      return;
    }
    ContainerModel model = getModel();
    html.append("<div id=\"c").append(getComponentId()).append('"');
    WRenderContext.attr(html, "class", cssFor(context));
    String style = model.getMaxSize().toCss("max-") + (model.getOverflow() == null ? "" : "overflow: " + model.getOverflow() + ';');
    WRenderContext.attr(html, "style", style.length() == 0 ? null : style);
    html.append("><table");
    String size = model.getSize().toCss("");
    WRenderContext.attr(html, "style", size.length() == 0 ? null : size);
    html.append('>');
    Measure[] rows = model.getRows();
    Measure[] columns = model.getColumnWidths();
    for (int i = 0; i < rows.length; i++) {
      html.append("<tr");
      WRenderContext.attr(html, "style", rows[i].toCss() == null ? null : "height: " + rows[i].toCss() + ';');
      html.append('>');
      for (int j = 0; j < columns.length; j++) {
        html.append("<td");
        WRenderContext.attr(html, "style", columns[j].toCss() == null ? null : "width: " + columns[j].toCss() + ';');
        html.append('>');
        AbstractWComponent cell;
        synchronized (this) {
          cell = i < cells.length && j < cells[i].length ? cells[i][j] : null;
        }
        if (cell != null && !cell.isReleased()) {
          cell.render(html, context);
        }
        html.append("</td>");
      }
      html.append("</tr>");
    }
    html.append("</table></div>");
  }
}
