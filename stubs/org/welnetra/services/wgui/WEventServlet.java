/*
 * Part of the stand-in web GUI framework (org.welnetra.services.wgui): the event servlet at
 * /wgui/main, registered by the wgui Activator. A request names a component (cId, with iId for
 * its instance) and an event (eId, see WebEvent):
 * - a form (LWForm): its posted input values that differ from the session's values go to the
 *   inputs' change listeners and are set for the session, then the form listeners get
 *   formSubmitted (formReset for eId 400);
 * - eId 300 on an input: a ChangeEvent with the value inputValue;
 * - otherwise, on a command (link, button): an ActionEvent.
 * Events are handled one at a time. When a listener set a forward view, the answer redirects
 * there; else the answer is a page holding the HTML events queued in the session's channel
 * (scripts for the frames). A request with no cId is the channel poll: the same page, reloading
 * itself every few seconds.
 */
package org.welnetra.services.wgui;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.welnetra.services.webfw.channel.Channel;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWForm;

public class WEventServlet extends HttpServlet {

  public static final String ALIAS = "/wgui/main";

  /** Seconds between two polls of the channel page. */
  public static final int POLL_SECONDS = 3;

  private static final Object EVENT_LOCK = new Object();
  private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<HttpServletRequest>();

  /** The request whose event is being handled on this thread, or null. */
  public static HttpServletRequest currentRequest() {
    return CURRENT.get();
  }

  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    if (request.getCharacterEncoding() == null) {
      request.setCharacterEncoding("UTF-8");
    }
    HttpSession session = request.getSession(true);
    Channel channel = Activator.channelOf(session);
    String cId = request.getParameter("cId");
    String forward = null;
    if (cId != null) {
      AbstractWComponent component;
      int eId;
      try {
        component = AbstractWComponent.find(Integer.parseInt(cId.trim()), request.getParameter("iId"));
        String e = request.getParameter("eId");
        eId = e == null ? defaultEvent(component, request) : Integer.parseInt(e.trim());
      } catch (NumberFormatException e) {
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad component or event id");
        return;
      }
      if (component == null) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND, "No component " + cId);
        return;
      }
      CURRENT.set(request);
      try {
        synchronized (EVENT_LOCK) {
          forward = dispatch(component, eId, session.getId(), request);
        }
      } finally {
        CURRENT.remove();
      }
    }
    if (forward != null) {
      response.sendRedirect(forward);
      return;
    }
    response.setContentType("text/html;charset=UTF-8");
    response.setHeader("Cache-Control", "no-cache");
    PrintWriter out = response.getWriter();
    out.print("<html><head>");
    if (cId == null) {
      out.print("<meta http-equiv=\"refresh\" content=\"" + POLL_SECONDS + "\">");
    }
    out.print("</head><body>");
    for (String html : channel.takeEvents()) {
      out.print(html);
    }
    out.print("</body></html>");
  }

  private static int defaultEvent(AbstractWComponent component, HttpServletRequest request) {
    if (component instanceof LWForm) {
      return WebEvent.SUBMIT;
    }
    return request.getParameter("inputValue") != null ? WebEvent.CHANGE : WebEvent.ACTION;
  }

  /** Handles one event; returns the forward view a listener set, or null. */
  static String dispatch(AbstractWComponent component, int eId, String sessionId, HttpServletRequest request) {
    if (component instanceof LWForm) {
      LWForm form = (LWForm) component;
      String forward = null;
      if (eId != WebEvent.RESET) {
        WComponent[] inputs = form.getInputs();
        for (int i = 0; i < inputs.length; i++) {
          if (!(inputs[i] instanceof AbstractWInput) || inputs[i] instanceof WOption) {
            continue;
          }
          AbstractWInput input = (AbstractWInput) inputs[i];
          if (input.getName() == null || !input.isEnabled(sessionId) || !input.isVisible(sessionId)) {
            continue;
          }
          String[] posted = request.getParameterValues(input.getName());
          String value;
          if (input instanceof WCheckBox) {
            value = String.valueOf(posted != null && "true".equalsIgnoreCase(posted[0]));
          } else if (posted == null) {
            continue;
          } else {
            value = posted[0];
          }
          if (!value.equals(input.getValueText(sessionId))) {
            ChangeEvent change = new ChangeEvent(input, value, sessionId, request);
            input.fireChange(change);
            if (forward == null) {
              forward = change.getForwardView();
            }
          }
        }
      }
      ActionEvent event = new ActionEvent(form, eId == WebEvent.RESET ? WebEvent.RESET : WebEvent.SUBMIT, sessionId, request);
      form.fireForm(event);
      return event.getForwardView() != null ? event.getForwardView() : forward;
    }
    if (eId == WebEvent.CHANGE && component instanceof AbstractWInput) {
      String value = request.getParameter("inputValue");
      ChangeEvent change = new ChangeEvent(component, value == null ? "" : value, sessionId, request);
      ((AbstractWInput) component).fireChange(change);
      return change.getForwardView();
    }
    if (component instanceof AbstractWCommand) {
      ActionEvent event = new ActionEvent(component, WebEvent.ACTION, sessionId, request);
      ((AbstractWCommand) component).fireAction(event);
      return event.getForwardView();
    }
    return null;
  }
}
