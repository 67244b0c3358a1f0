/*
 * Stand-in for the maker's UPnP service base (com.zalnoren.mbs.services.upnp.abstractdevice
 * .AbstractUPnPService): an OSGi UPnP service made of the given state variables and actions; the
 * subclass names its id, type and version.
 */
package com.zalnoren.mbs.services.upnp.abstractdevice;

import org.osgi.service.upnp.UPnPAction;
import org.osgi.service.upnp.UPnPService;
import org.osgi.service.upnp.UPnPStateVariable;

public abstract class AbstractUPnPService implements UPnPService {

  private final StateVariable[] variables;
  private final UPnPAction[] actions;

  /**
   * @param variables the state variables, or null
   * @param actions the actions, or null
   */
  public AbstractUPnPService(StateVariable[] variables, UPnPAction[] actions) {
    this.variables = variables;
    this.actions = actions;
  }

  public UPnPAction getAction(String name) {
    for (int i = 0; actions != null && i < actions.length; i++) {
      if (actions[i].getName().equals(name)) {
        return actions[i];
      }
    }
    return null;
  }

  public UPnPAction[] getActions() {
    return actions;
  }

  public UPnPStateVariable[] getStateVariables() {
    return variables;
  }

  public UPnPStateVariable getStateVariable(String name) {
    for (int i = 0; variables != null && i < variables.length; i++) {
      if (variables[i].getName().equals(name)) {
        return variables[i];
      }
    }
    return null;
  }
}
