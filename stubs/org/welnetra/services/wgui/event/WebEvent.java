/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.event.WebEvent): an
 * event from a browser request to the event servlet: the component, the event id (eId), the
 * HTTP session id and request. A listener may set a forward view: the browser is then sent
 * there.
 */
package org.welnetra.services.wgui.event;

import javax.servlet.http.HttpServletRequest;

import org.welnetra.services.wgui.WComponent;

public abstract class WebEvent {

  /** eId of a click on a command. */
  public static final int ACTION = 100;
  /** eId of a form post. */
  public static final int SUBMIT = 200;
  /** eId of a changed input value (inputValue). */
  public static final int CHANGE = 300;
  /** eId of a form reset. */
  public static final int RESET = 400;

  private final WComponent component;
  private final int id;
  private final String sessionId;
  private final HttpServletRequest request;
  private String forwardView;

  protected WebEvent(WComponent component, int id, String sessionId, HttpServletRequest request) {
    this.component = component;
    this.id = id;
    this.sessionId = sessionId;
    this.request = request;
  }

  public WComponent getWComponent() {
    return component;
  }

  public int getID() {
    return id;
  }

  public String getSessionId() {
    return sessionId;
  }

  public HttpServletRequest getHttpServletRequest() {
    return request;
  }

  public void setForwardView(String view) {
    forwardView = view;
  }

  public String getForwardView() {
    return forwardView;
  }
}
