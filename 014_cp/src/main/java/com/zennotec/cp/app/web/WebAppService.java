/*
 * Operations for the web applications of one type: type lookup, bulk register and unregister,
 * updates, resets and a service-type check.
 */
package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.CPConfigurable;

public interface WebAppService {

	public String getAppType();

	public void registerAllApplications();

	public void unregisterAllApplications();

	public void updateCPWebApplication();

	public void resetCPWebApplication(CPConfigurable configuration);

	public boolean isServiceType();
}
