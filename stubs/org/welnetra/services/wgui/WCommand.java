/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WCommand): a component
 * that is clicked: its action listeners get an ActionEvent, and the page named by the reference
 * is opened in the target frame.
 */
package org.welnetra.services.wgui;

import org.welnetra.services.wgui.event.ActionListener;

public interface WCommand extends WComponent {

  void addActionListener(ActionListener listener);

  void removeActionListener(ActionListener listener);

  void setReference(String reference);

  String getReference();
}
