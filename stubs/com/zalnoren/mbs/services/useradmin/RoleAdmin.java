/*
 * Stand-in for the platform's OSGi UserAdmin service (org.osgi.service.useradmin, an API without
 * a served implementation): roles, users and groups kept in memory, by name; credentials are not
 * checked by anything that calls it.
 */
package com.zalnoren.mbs.services.useradmin;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.useradmin.Authorization;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Keeps every role in one in-memory map keyed by name and sends no UserAdminEvents on changes,
 * while an OSGi UserAdmin notifies its listeners.
 */
public class RoleAdmin implements UserAdmin {

  private final Map roles = new HashMap();

  public synchronized Role createRole(String name, int type) {
    if (roles.containsKey(name)) {
      return null;
    }
    // Every role is built as a Group whatever the type, so each is also a User; OSGi UserAdmin
    // makes a plain Role, a User or a Group by type.
    Role role = new GroupRole(name, type);
    roles.put(name, role);
    return role;
  }

  public synchronized boolean removeRole(String name) {
    return roles.remove(name) != null;
  }

  public synchronized Role getRole(String name) {
    return (Role) roles.get(name);
  }

  public synchronized Role[] getRoles(String filter) throws org.osgi.framework.InvalidSyntaxException {
    Filter f = filter == null ? null : FrameworkUtil.createFilter(filter);
    List list = new ArrayList();
    for (java.util.Iterator i = roles.values().iterator(); i.hasNext();) {
      Role role = (Role) i.next();
      if (f == null || f.match(role.getProperties())) {
        list.add(role);
      }
    }
    return list.isEmpty() ? null : (Role[]) list.toArray(new Role[list.size()]);
  }

  public synchronized User getUser(String key, String value) {
    for (java.util.Iterator i = roles.values().iterator(); i.hasNext();) {
      Role role = (Role) i.next();
      // Gives the first match, where OSGi UserAdmin gives null when more than one user matches.
      if (role instanceof User && value.equals(role.getProperties().get(key))) {
        return (User) role;
      }
    }
    return null;
  }

  public Authorization getAuthorization(final User user) {
    return new Authorization() {

      public String getName() {
        return user == null ? null : user.getName();
      }

      public boolean hasRole(String name) {
        // Only the user's own name counts here, while OSGi UserAdmin also counts the groups the
        // user is implied into.
        return user != null && user.getName().equals(name);
      }

      public String[] getRoles() {
        return user == null ? null : new String[] {user.getName()};
      }
    };
  }

  static class GroupRole implements Group {

    private final String name;
    private final int type;
    private final Dictionary properties = new Hashtable();
    private final Dictionary credentials = new Hashtable();
    private final List members = new ArrayList();
    private final List requiredMembers = new ArrayList();

    GroupRole(String name, int type) {
      this.name = name;
      this.type = type;
    }

    public String getName() {
      return name;
    }

    public int getType() {
      return type;
    }

    public Dictionary getProperties() {
      return properties;
    }

    public Dictionary getCredentials() {
      return credentials;
    }

    public boolean hasCredential(String key, Object value) {
      return value != null && value.equals(credentials.get(key));
    }

    public synchronized boolean addMember(Role role) {
      return !members.contains(role) && members.add(role);
    }

    public synchronized boolean addRequiredMember(Role role) {
      return !requiredMembers.contains(role) && requiredMembers.add(role);
    }

    public synchronized boolean removeMember(Role role) {
      return members.remove(role) | requiredMembers.remove(role);
    }

    public synchronized Role[] getMembers() {
      return members.isEmpty() ? null : (Role[]) members.toArray(new Role[members.size()]);
    }

    public synchronized Role[] getRequiredMembers() {
      return requiredMembers.isEmpty() ? null : (Role[]) requiredMembers.toArray(new Role[requiredMembers.size()]);
    }
  }
}
