/*
 * On any received event, clears the cached Activator.userLevels and then unregisters and
 * re-registers every web application through the shared CFPagesManager.
 */
package com.zennotec.cp.impl.app.web.cfpages;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class UpdateHandler implements EventHandler
{
    private CFPagesManager cfManager = null;
    
    public UpdateHandler(CFPagesManager cfManager)
    {
        this.cfManager = cfManager;
    }
    
    public void release()
    {
    }

    public void handleEvent(Event event)
    {
        if(Logger.isDebugOn())
            Logger.debug("Received event: "+event);

        // reset cached user levels and re-register all web applications
        Activator.userLevels = null;
        // Property is false while re-registration runs and set to true afterwards, whatever its
        // value was before.
        System.setProperty("bje.web.update.tree", "false");
        cfManager.unregisterApplications();
        cfManager.registerApplications();
        System.setProperty("bje.web.update.tree", "true");
    }

}
