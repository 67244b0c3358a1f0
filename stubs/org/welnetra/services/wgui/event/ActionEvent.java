/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.event.ActionEvent): a
 * click on a command, or a form post or reset.
 */
package org.welnetra.services.wgui.event;

import javax.servlet.http.HttpServletRequest;

import org.welnetra.services.wgui.WComponent;

public class ActionEvent extends WebEvent {

  public ActionEvent(WComponent component, int id, String sessionId, HttpServletRequest request) {
    super(component, id, sessionId, request);
  }
}
