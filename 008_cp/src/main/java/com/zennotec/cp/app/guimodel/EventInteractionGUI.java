/*
 * Supplies an event interaction UI component, registers listeners for user actions, and supports
 * deactivation.
 */
package com.zennotec.cp.app.guimodel;

import com.zennotec.cp.app.gui.basic.KComponent;

public interface EventInteractionGUI {

  KComponent getUI();

  void addEventInteractionListener(EventInteractionListener eiListener);

  void removeEventInteractionListener(EventInteractionListener eiListener);

  void deactivate();
}
