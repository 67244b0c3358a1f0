/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.event.ActionListener).
 */
package org.welnetra.services.wgui.event;

public interface ActionListener {

  void actionPerformed(ActionEvent event);
}
