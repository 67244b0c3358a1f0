/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.event.ChangeEvent): a
 * new value of an input from the browser. Listeners may replace the value; the input then takes
 * the event's value for the session.
 */
package org.welnetra.services.wgui.event;

import javax.servlet.http.HttpServletRequest;

import org.welnetra.services.wgui.WComponent;

public class ChangeEvent extends WebEvent {

  private String value;

  public ChangeEvent(WComponent component, String value, String sessionId, HttpServletRequest request) {
    super(component, CHANGE, sessionId, request);
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
