/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WComponent): a
 * server-side page component, found by its component id and instance id. Each state value has a
 * shared value and, per HTTP session id, a session value that wins over it; the setters with a
 * sessionId set the session value, the others the shared one. AbstractWComponent holds the state.
 */
package org.welnetra.services.wgui;

import java.util.Enumeration;

public interface WComponent {

  int getComponentId();

  String getInstanceId();

  void setCssClass(String cssClass);

  void setCssClass(String cssClass, String sessionId);

  void removeCssClassSessionValues();

  void setEnabled(boolean enabled);

  void setEnabled(boolean enabled, String sessionId);

  boolean isEnabled();

  boolean isEnabled(String sessionId);

  /** True when the session has its own enabled value. */
  boolean checkEnabled(String sessionId);

  void removeEnabledSessionValues();

  void setVisible(boolean visible);

  boolean isVisible();

  void setTabindex(String tabindex);

  void setOnmouseclick(String script);

  /** Bit mask of the changes since the pages last drew the component. */
  long getChangeMask();

  /** The aliases of the pages that drew the component, or null. */
  Enumeration getAllPageAliases();

  /** Removes the component from its page lookup; it takes no more events. */
  void release();
}
