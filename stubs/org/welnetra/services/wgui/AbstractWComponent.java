/*
 * Part of the stand-in web GUI framework (org.welnetra.services.wgui): the state of every
 * component. A component is registered under its component id and instance id (null for none)
 * from construction until release(); the tags and the event servlet find it there. Each state
 * value (css class, enabled, value, selection ...) has a shared value and per HTTP session id a
 * session value that wins over it.
 */
package org.welnetra.services.wgui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractWComponent implements WComponent {

  private static final Map<String, AbstractWComponent> REGISTRY = new HashMap<String, AbstractWComponent>();

  protected static final String CSS_CLASS = "cssClass";
  protected static final String ENABLED = "enabled";
  protected static final String VISIBLE = "visible";
  protected static final String VALUE = "value";
  protected static final String SELECTED = "selected";
  protected static final String SELECTED_CSS_CLASS = "selectedCssClass";
  protected static final String EXPANDED = "expanded";
  protected static final String TOOLTIP = "tooltip";

  private final int componentId;
  private final String instanceId;
  private final Map<String, Object> shared = new HashMap<String, Object>();
  private final Map<String, Map<String, Object>> sessions = new HashMap<String, Map<String, Object>>();
  private final Set<String> pageAliases = new LinkedHashSet<String>();
  private String tabindex;
  private String onmouseclick;
  private long changeMask;
  private boolean channelSupport = true;
  private boolean released;

  protected AbstractWComponent(int componentId, String instanceId) {
    this.componentId = componentId;
    this.instanceId = instanceId;
    shared.put(ENABLED, Boolean.TRUE);
    shared.put(VISIBLE, Boolean.TRUE);
    synchronized (REGISTRY) {
      REGISTRY.put(key(componentId, instanceId), this);
    }
  }

  private static String key(int componentId, String instanceId) {
    return instanceId == null ? String.valueOf(componentId) : componentId + "/" + instanceId;
  }

  /**
   * The live component with this id and instance id; without a match for the instance id, the one
   * registered with no instance id, then (with no instance id asked) the first of that id.
   */
  public static AbstractWComponent find(int componentId, String instanceId) {
    synchronized (REGISTRY) {
      AbstractWComponent c = null;
      if (instanceId != null && instanceId.length() > 0) {
        c = REGISTRY.get(key(componentId, instanceId));
      }
      if (c == null) {
        c = REGISTRY.get(key(componentId, null));
      }
      if (c == null && (instanceId == null || instanceId.length() == 0)) {
        String prefix = componentId + "/";
        for (Map.Entry<String, AbstractWComponent> e : REGISTRY.entrySet()) {
          if (e.getKey().startsWith(prefix)) {
            return e.getValue();
          }
        }
      }
      return c;
    }
  }

  /** Forgets the values of an HTTP session that ended, in every component. */
  public static void releaseSession(String sessionId) {
    List<AbstractWComponent> all;
    synchronized (REGISTRY) {
      all = new ArrayList<AbstractWComponent>(REGISTRY.values());
    }
    for (AbstractWComponent c : all) {
      synchronized (c) {
        c.sessions.remove(sessionId);
      }
    }
  }

  // ---------------------------------------------------------------- state

  protected synchronized Object get(String name, String sessionId) {
    if (sessionId != null) {
      Map<String, Object> values = sessions.get(sessionId);
      if (values != null && values.containsKey(name)) {
        return values.get(name);
      }
    }
    return shared.get(name);
  }

  protected synchronized void set(String name, Object value, String sessionId) {
    if (sessionId == null) {
      shared.put(name, value);
    } else {
      Map<String, Object> values = sessions.get(sessionId);
      if (values == null) {
        values = new HashMap<String, Object>();
        sessions.put(sessionId, values);
      }
      values.put(name, value);
    }
    if (channelSupport) {
      changeMask |= 1L << (Math.abs(name.hashCode()) % 63);
    }
  }

  /** Whether the component's changes count for the pages' channel (its change mask). */
  public synchronized void setChannelSupport(boolean channelSupport) {
    this.channelSupport = channelSupport;
  }

  protected synchronized boolean has(String name, String sessionId) {
    Map<String, Object> values = sessionId == null ? null : sessions.get(sessionId);
    return values != null && values.containsKey(name);
  }

  protected synchronized void remove(String name, String sessionId) {
    Map<String, Object> values = sessionId == null ? null : sessions.get(sessionId);
    if (values != null) {
      values.remove(name);
    }
  }

  protected synchronized void removeSessionValues(String name) {
    for (Iterator<Map<String, Object>> i = sessions.values().iterator(); i.hasNext();) {
      i.next().remove(name);
    }
  }

  protected boolean getBoolean(String name, String sessionId) {
    Object value = get(name, sessionId);
    return value instanceof Boolean && ((Boolean) value).booleanValue();
  }

  // ---------------------------------------------------------------- WComponent

  public int getComponentId() {
    return componentId;
  }

  public String getInstanceId() {
    return instanceId;
  }

  public void setCssClass(String cssClass) {
    set(CSS_CLASS, cssClass, null);
  }

  public void setCssClass(String cssClass, String sessionId) {
    set(CSS_CLASS, cssClass, sessionId);
  }

  public String getCssClass(String sessionId) {
    return (String) get(CSS_CLASS, sessionId);
  }

  /** The css class to draw: the component's, else the one the page's tag names. */
  protected String cssFor(WRenderContext context) {
    String css = getCssClass(context.getSessionId());
    return css != null ? css : context.getTagCssClass();
  }

  public void removeCssClassSessionValues() {
    removeSessionValues(CSS_CLASS);
  }

  public void setEnabled(boolean enabled) {
    set(ENABLED, Boolean.valueOf(enabled), null);
  }

  public void setEnabled(boolean enabled, String sessionId) {
    set(ENABLED, Boolean.valueOf(enabled), sessionId);
  }

  public boolean isEnabled() {
    return getBoolean(ENABLED, null);
  }

  public boolean isEnabled(String sessionId) {
    return getBoolean(ENABLED, sessionId);
  }

  public boolean checkEnabled(String sessionId) {
    return has(ENABLED, sessionId);
  }

  public void removeEnabledSessionValues() {
    removeSessionValues(ENABLED);
  }

  public void setVisible(boolean visible) {
    set(VISIBLE, Boolean.valueOf(visible), null);
  }

  public boolean isVisible() {
    return getBoolean(VISIBLE, null);
  }

  public boolean isVisible(String sessionId) {
    return getBoolean(VISIBLE, sessionId);
  }

  public void removeVisibilitySessionValues() {
    removeSessionValues(VISIBLE);
  }

  public void setTooltip(String tooltip) {
    set(TOOLTIP, tooltip, null);
  }

  public void setTooltip(String tooltip, String sessionId) {
    set(TOOLTIP, tooltip, sessionId);
  }

  public void removeTooltip(String sessionId) {
    remove(TOOLTIP, sessionId);
  }

  public void removeTooltipSessionValues() {
    removeSessionValues(TOOLTIP);
  }

  public void setTabindex(String tabindex) {
    this.tabindex = tabindex;
  }

  public String getTabindex() {
    return tabindex;
  }

  public void setOnmouseclick(String script) {
    this.onmouseclick = script;
  }

  public String getOnmouseclick() {
    return onmouseclick;
  }

  public synchronized long getChangeMask() {
    return changeMask;
  }

  /** Called by the tags: the page drew the component, so the pending changes are shown. */
  public synchronized void drawnOn(String pageAlias) {
    if (pageAlias != null) {
      pageAliases.add(pageAlias);
    }
    changeMask = 0;
  }

  public synchronized Enumeration getAllPageAliases() {
    return pageAliases.isEmpty() ? null : Collections.enumeration(new ArrayList<String>(pageAliases));
  }

  public void release() {
    synchronized (REGISTRY) {
      String key = key(componentId, instanceId);
      if (REGISTRY.get(key) == this) {
        REGISTRY.remove(key);
      }
    }
    synchronized (this) {
      released = true;
      sessions.clear();
    }
  }

  public synchronized boolean isReleased() {
    return released;
  }

  /** Draws the component as HTML for the session (see the tags in the full package). */
  public abstract void render(StringBuilder html, WRenderContext context);
}
