/*
 * Stand-in for the maker's user admin (com.zalnoren.mbs.services.useradmin): registers a
 * SimpleLogin that admits the one user of the settings mbs.login.user and mbs.login.password
 * (admin, admin unless set). The signed-in user holds no roles. Also registers the OSGi UserAdmin
 * stand-in (RoleAdmin).
 */
package com.zalnoren.mbs.services.useradmin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator, SimpleLogin {

  private ServiceRegistration reg;
  private ServiceRegistration userAdminReg;

  public void start(BundleContext bc) {
    reg = bc.registerService(SimpleLogin.class.getName(), this, null);
    userAdminReg = bc.registerService(org.osgi.service.useradmin.UserAdmin.class.getName(), new RoleAdmin(), null);
  }

  public void stop(BundleContext bc) {
    reg.unregister();
    userAdminReg.unregister();
  }

  public Authorization login(final String user, String password) throws Exception {
    if (user == null || !user.equals(System.getProperty("mbs.login.user", "admin"))
        || !System.getProperty("mbs.login.password", "admin").equals(password)) {
      throw new SecurityException("Wrong user or password");
    }
    return new Authorization() {

      public String getName() {
        return user;
      }

      public boolean hasRole(String name) {
        return false;
      }

      public String[] getRoles() {
        return null;
      }
    };
  }
}
