/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WComboBox): a select
 * list of WOptions; its value is the value of the chosen option. getOptions() gives the options
 * in order followed by one null entry.
 */
package org.welnetra.services.wgui;

import java.util.ArrayList;
import java.util.List;

public class WComboBox extends AbstractWInput {

  private final List<WOption> options = new ArrayList<WOption>();
  private final List<WOption> added = new ArrayList<WOption>();
  private final List<WOption> removed = new ArrayList<WOption>();

  public WComboBox(int componentId) {
    this(componentId, null);
  }

  public WComboBox(int componentId, String instanceId) {
    super(componentId, instanceId);
  }

  public synchronized void addOption(WOption option) {
    options.add(option);
    added.add(option);
    removed.remove(option);
  }

  public synchronized void removeOption(WOption option) {
    if (options.remove(option)) {
      removed.add(option);
      added.remove(option);
    }
  }

  public synchronized WInput[] getOptions() {
    return options.toArray(new WInput[options.size() + 1]);
  }

  public synchronized WInput[] getAddedOptions() {
    return added.toArray(new WInput[added.size()]);
  }

  public synchronized WInput[] getRemovedOptions() {
    return removed.toArray(new WInput[removed.size()]);
  }

  /** Forgets which options were added and removed. */
  public synchronized void resetOptions() {
    added.clear();
    removed.clear();
  }

  public void render(StringBuilder html, WRenderContext context) {
    String sessionId = context.getSessionId();
    if (!isVisible(sessionId)) {
      return;
    }
    html.append("<select");
    renderCommon(html, context);
    WRenderContext.attr(html, "onchange", changeScript("this.value"));
    html.append('>');
    String value = getValueText(sessionId);
    WInput[] list = getOptions();
    for (int i = 0; i < list.length; i++) {
      WOption option = (WOption) list[i];
      if (option != null && option.isVisible(sessionId)) {
        option.render(html, context, value.equals(option.getValueText(sessionId)));
      }
    }
    html.append("</select>");
  }
}
