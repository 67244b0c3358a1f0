/*
 * Part of the stand-in web GUI framework (org.welnetra.services.wgui): a clickable labelled
 * component (link or lightweight button). It is drawn as a link to its reference in its target
 * frame; with action listeners the click also sends an action event to the event servlet, into
 * the frame named by the command target (its answer, e.g. a forward view, shows there) or else
 * into the hidden frame "submitFrame". A set onmouseclick script replaces that event call.
 */
package org.welnetra.services.wgui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;

public abstract class AbstractWCommand extends WLabel implements WCommand {

  private final List<ActionListener> actionListeners = new CopyOnWriteArrayList<ActionListener>();
  private String reference;
  private String target;
  private String cmdTarget;

  protected AbstractWCommand(int componentId, String instanceId) {
    super(componentId, instanceId);
  }

  public void addActionListener(ActionListener listener) {
    if (listener != null && !actionListeners.contains(listener)) {
      actionListeners.add(listener);
    }
  }

  public void removeActionListener(ActionListener listener) {
    actionListeners.remove(listener);
  }

  /** Gives the event to every action listener. */
  public void fireAction(ActionEvent event) {
    for (ActionListener l : actionListeners) {
      l.actionPerformed(event);
    }
  }

  public boolean hasActionListeners() {
    return !actionListeners.isEmpty();
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  public String getReference() {
    return reference;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public String getTarget() {
    return target;
  }

  public void setCmdTarget(String cmdTarget) {
    this.cmdTarget = cmdTarget;
  }

  public String getCmdTarget() {
    return cmdTarget;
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

  /** True when a shared selection was set. */
  public boolean checkSelected() {
    return get(SELECTED, null) != null;
  }

  /** True when the session has its own selection. */
  public boolean checkSelected(String sessionId) {
    return has(SELECTED, sessionId);
  }

  public void setSelectedCssClass(String cssClass) {
    set(SELECTED_CSS_CLASS, cssClass, null);
  }

  public void setSelectedCssClass(String cssClass, String sessionId) {
    set(SELECTED_CSS_CLASS, cssClass, sessionId);
  }

  /** The script run by a click, or null. */
  protected String clickScript() {
    if (getOnmouseclick() != null) {
      return getOnmouseclick();
    }
    if (!hasActionListeners()) {
      return null;
    }
    String url = WRenderContext.eventUrl(this, org.welnetra.services.wgui.event.WebEvent.ACTION);
    if (cmdTarget != null) {
      return "top." + cmdTarget + ".location.href='" + url + "';";
    }
    return "top.w.ssc('" + url + "');";
  }

  /** The content of the link: the text. */
  protected void renderContent(StringBuilder html, WRenderContext context) {
    html.append(WRenderContext.esc(getDisplayText(context)));
  }

  public void render(StringBuilder html, WRenderContext context) {
    String sessionId = context.getSessionId();
    if (!isVisible(sessionId)) {
      return;
    }
    String script = clickScript();
    html.append("<a id=\"c").append(getComponentId()).append('"');
    WRenderContext.attr(html, "href", reference != null ? reference : "javascript:void(0)");
    WRenderContext.attr(html, "target", reference != null ? target : null);
    String css = cssFor(context);
    if (isSelected(sessionId) && get(SELECTED_CSS_CLASS, sessionId) != null) {
      css = (String) get(SELECTED_CSS_CLASS, sessionId);
    }
    WRenderContext.attr(html, "class", css);
    WRenderContext.attr(html, "tabindex", getTabindex());
    WRenderContext.attr(html, "onclick", script);
    html.append('>');
    renderContent(html, context);
    html.append("</a>");
  }
}
