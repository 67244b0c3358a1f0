/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WForm): a form posted to
 * the event servlet (/wgui/main). The posted values of its inputs reach the inputs' change
 * listeners first, then the form action listeners get formSubmitted (or formReset).
 * getInputValue gives the values of the post being handled.
 */
package org.welnetra.services.wgui;

import java.util.Enumeration;

import org.welnetra.services.wgui.event.FormActionListener;

public interface WForm extends WComponent {

  void setName(String name);

  String getName();

  void setTarget(String target);

  String getTarget();

  void addInput(WComponent input);

  void removeInput(WComponent input);

  void addFormActionListener(FormActionListener listener);

  void removeFormActionListener(FormActionListener listener);

  /** The posted values of the named field in the post being handled, or null. */
  String[] getInputValue(String name);

  /** The names of the fields of the post being handled. */
  Enumeration getInputNames();
}
