/*
 * Part of the stand-in web GUI framework (org.welnetra.services.wgui): the state of a form input
 * (name, value shared and per session, change listeners). The event servlet gives a value from
 * the browser to the change listeners first and then sets the (possibly replaced) value of the
 * event for the session (applyChange).
 */
package org.welnetra.services.wgui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.ChangeListener;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public abstract class AbstractWInput extends AbstractWComponent implements WInput {

  private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
  private String name;
  private String resourceType;
  private Object[] args;
  private boolean autoUpdate;
  private boolean focus;

  protected AbstractWInput(int componentId, String instanceId) {
    super(componentId, instanceId);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setResourceType(String resourceType) {
    this.resourceType = resourceType;
  }

  public String getResourceType() {
    return resourceType;
  }

  public void setArgs(Object[] args) {
    this.args = args;
  }

  public Object[] getArgs() {
    return args;
  }

  /** The next drawing of the input takes the focus. */
  public void requestFocus() {
    focus = true;
  }

  public void setValue(String value) throws ValidationException {
    set(VALUE, value, null);
  }

  public void setValue(String value, String sessionId) throws ValidationException {
    set(VALUE, value, sessionId);
  }

  public Object getValue() {
    return get(VALUE, null);
  }

  /** The session's value, else the shared one. */
  public Object getValue(String sessionId) {
    return get(VALUE, sessionId);
  }

  public void updateValue(String sessionId) {
    set(VALUE, get(VALUE, sessionId), sessionId);
  }

  /** Drops the value of the session, which shows the shared one again. */
  public void removeValue(String sessionId) {
    remove(VALUE, sessionId);
  }

  public void removeValueSessionValues() {
    removeSessionValues(VALUE);
  }

  public void setAutoUpdate(boolean autoUpdate) {
    this.autoUpdate = autoUpdate;
  }

  public boolean isAutoUpdate() {
    return autoUpdate;
  }

  public void addChangeListener(ChangeListener listener) {
    if (listener != null && !changeListeners.contains(listener)) {
      changeListeners.add(listener);
    }
  }

  public void removeChangeListener(ChangeListener listener) {
    changeListeners.remove(listener);
  }

  /** The value the page shows for the session, as text ("" for none). */
  public String getValueText(String sessionId) {
    Object value = getValue(sessionId);
    return value == null ? "" : value.toString();
  }

  /** Gives the event to every change listener, then sets the event's value for the session. */
  public void fireChange(ChangeEvent event) {
    for (ChangeListener l : changeListeners) {
      l.stateChanged(event);
    }
    applyChange(event.getValue(), event.getSessionId());
  }

  protected void applyChange(String value, String sessionId) {
    try {
      setValue(value, sessionId);
    } catch (ValidationException e) {
      // the input keeps its value
    }
  }

  /** The script sending each change at once to the change listeners (none without listeners). */
  protected String changeScript(String valueExpression) {
    if (changeListeners.isEmpty()) {
      return null;
    }
    return "top.w.ssc('" + WRenderContext.eventUrl(this, WebEvent.CHANGE) + "&inputValue='+encodeURIComponent("
        + valueExpression + "));";
  }

  protected void renderCommon(StringBuilder html, WRenderContext context) {
    String sessionId = context.getSessionId();
    html.append(" id=\"c").append(getComponentId()).append('"');
    WRenderContext.attr(html, "name", name);
    WRenderContext.attr(html, "class", cssFor(context));
    WRenderContext.attr(html, "tabindex", getTabindex());
    WRenderContext.attr(html, "title", get(TOOLTIP, sessionId));
    if (!isEnabled(sessionId)) {
      html.append(" disabled");
    }
    if (focus) {
      focus = false;
      html.append(" autofocus");
    }
  }
}
