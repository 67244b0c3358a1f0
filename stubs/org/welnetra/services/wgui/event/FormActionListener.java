/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.event.FormActionListener):
 * gets the posts and resets of a form.
 */
package org.welnetra.services.wgui.event;

public interface FormActionListener {

  void formSubmitted(ActionEvent event);

  void formReset(ActionEvent event);

  /** Event ids the listener ignores (a bit mask); 0 for none. */
  int getEventFilter();
}
