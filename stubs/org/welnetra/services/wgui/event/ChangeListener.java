/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.event.ChangeListener).
 */
package org.welnetra.services.wgui.event;

public interface ChangeListener {

  void stateChanged(ChangeEvent event);
}
