/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WInput): a form input
 * with a name and a value (shared and per session). Changes from the browser reach the change
 * listeners as ChangeEvents before the value is set; auto-update inputs send each change at once.
 */
package org.welnetra.services.wgui;

import org.welnetra.services.wgui.event.ChangeListener;
import org.welnetra.services.wgui.validator.ValidationException;

public interface WInput extends WResource {

  void setName(String name);

  String getName();

  void setValue(String value) throws ValidationException;

  void setValue(String value, String sessionId) throws ValidationException;

  Object getValue();

  /** The session's own value, or null when it has none. */
  Object getValue(String sessionId);

  /** Marks the session's value as changed, so the pages draw it again. */
  void updateValue(String sessionId);

  void removeValueSessionValues();

  void setAutoUpdate(boolean autoUpdate);

  boolean isAutoUpdate();

  void addChangeListener(ChangeListener listener);

  void removeChangeListener(ChangeListener listener);
}
