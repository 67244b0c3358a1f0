/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WButton): a button
 * command with a name, a type and a localized text.
 */
package org.welnetra.services.wgui;

public interface WButton extends WCommand {

  /** Plain button; a click of a submit or reset button posts or resets the form it is in. */
  int TYPE_BUTTON = 1;
  int TYPE_SUBMIT = 2;
  int TYPE_RESET = 3;

  void setType(int type);

  void setName(String name);

  String getName();

  void setText(String text);

  void setResourceType(String resourceType);
}
