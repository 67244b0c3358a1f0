/*
 * Callback that receives the ApplicationService whose configuration was updated.
 */
package com.zennotec.cp.app.appmodel;

public interface ConfigurationListener
{
	public void configurationChangedExternally(ApplicationService service);
}
