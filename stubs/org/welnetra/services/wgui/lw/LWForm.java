/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.lw.LWForm): a form
 * posted to the event servlet into its target frame. On a post the event servlet gives the
 * posted values of the form's inputs (by name) that differ from the session's values to their
 * change listeners, then formSubmitted (eId 400: formReset) to the form action listeners.
 */
package org.welnetra.services.wgui.lw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.welnetra.services.wgui.AbstractWComponent;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WEventServlet;
import org.welnetra.services.wgui.WForm;
import org.welnetra.services.wgui.WRenderContext;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.FormActionListener;
import org.welnetra.services.wgui.event.WebEvent;

public class LWForm extends AbstractWComponent implements WForm {

  private final List<WComponent> inputs = new CopyOnWriteArrayList<WComponent>();
  private final List<FormActionListener> listeners = new CopyOnWriteArrayList<FormActionListener>();
  private String name;
  private String target;

  public LWForm(int componentId) {
    this(componentId, null);
  }

  public LWForm(int componentId, String instanceId) {
    super(componentId, instanceId);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public String getTarget() {
    return target;
  }

  public void addInput(WComponent input) {
    if (!inputs.contains(input)) {
      inputs.add(input);
    }
  }

  public void removeInput(WComponent input) {
    inputs.remove(input);
  }

  /** The inputs that are resources (buttons, fields, lists), in the order added. */
  public WResource[] getInputs() {
    List<WResource> resources = new ArrayList<WResource>();
    for (WComponent input : inputs) {
      if (input instanceof WResource) {
        resources.add((WResource) input);
      }
    }
    return resources.toArray(new WResource[0]);
  }

  public void addFormActionListener(FormActionListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeFormActionListener(FormActionListener listener) {
    listeners.remove(listener);
  }

  /** Gives a post (or, for eId 400, a reset) of the form to the form action listeners. */
  public void fireForm(ActionEvent event) {
    for (FormActionListener l : listeners) {
      if (event.getID() == WebEvent.RESET) {
        l.formReset(event);
      } else {
        l.formSubmitted(event);
      }
    }
  }

  public String[] getInputValue(String name) {
    HttpServletRequest request = WEventServlet.currentRequest();
    return request == null ? null : request.getParameterValues(name);
  }

  public Enumeration getInputNames() {
    HttpServletRequest request = WEventServlet.currentRequest();
    return request == null ? Collections.emptyEnumeration() : request.getParameterNames();
  }

  /** Draws the opening form tag with the fields naming the form to the event servlet. */
  public void render(StringBuilder html, WRenderContext context, String method) {
    html.append("<form id=\"c").append(getComponentId()).append('"');
    WRenderContext.attr(html, "name", name);
    WRenderContext.attr(html, "action", WEventServlet.ALIAS);
    WRenderContext.attr(html, "method", method == null ? "post" : method);
    WRenderContext.attr(html, "target", target);
    WRenderContext.attr(html, "class", cssFor(context));
    html.append("><input type=\"hidden\" name=\"cId\" value=\"").append(getComponentId()).append('"');
    html.append("><input type=\"hidden\" name=\"eId\" value=\"").append(WebEvent.SUBMIT).append('"');
    if (getInstanceId() != null) {
      html.append("><input type=\"hidden\" name=\"iId\"");
      WRenderContext.attr(html, "value", getInstanceId());
    }
    html.append('>');
  }

  public void render(StringBuilder html, WRenderContext context) {
    render(html, context, "post");
  }
}
