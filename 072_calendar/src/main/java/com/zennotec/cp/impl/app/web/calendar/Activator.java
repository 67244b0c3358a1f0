/*
 * Sets the calendar web application's inherited settings (alias, type names, group, start index,
 * JSP page, instance and config types, pid) and then runs the inherited startup. newInstance
 * supplies a new CalendarCPWebApplication each time it is called.
 */
package com.zennotec.cp.impl.app.web.calendar;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.impl.app.web.calendar.jsp.Calendar;

import org.osgi.framework.BundleContext;

public class Activator extends WebAppActivator {
  /* (non-Javadoc)
   * @see com.zennotec.cp.app.web.WebAppActivator#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext bc) throws Exception {
    super.jspAlias = "/calendar";
    super.group = 2;
    super.appType = "CP-CAL";
    super.resourceType = "calendar";
    super.startIndex = 52000;
    super.jsp = new Calendar();
    super.instanceType = 1;
    super.configType = 1;
    super.pid = "bje.cp.calendarweb.debug";
    
    // Called last, so every field above is already assigned when the inherited startup runs.
    super.start(bc);
  }

  public BaseWebApplication newInstance() {
    return new CalendarCPWebApplication();
  }
}
