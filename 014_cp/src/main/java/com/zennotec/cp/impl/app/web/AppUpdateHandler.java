/*
 * Refreshes every registered web application service once the shell reports it is initialised,
 * then makes the portal client reload. The constructor registers the object as an OSGi event
 * handler for a single topic, and release undoes that registration. On the event, handleEvent
 * gathers the WebAppService instances from the registry and resets or re-registers each one. It
 * then clears the selection held by the shared CPWebAccessImpl, invalidates the current session
 * and pushes a reload script to the client channel.
 */
package com.zennotec.cp.impl.app.web;

import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebAppService;
import com.zennotec.cp.sys.config.CPConfigurable;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class AppUpdateHandler implements EventHandler {

    private BundleContext bc = null;

    private ServiceRegistration handlerReg = null;

    private CPWebAccessImpl webAccess = null;


    public AppUpdateHandler(BundleContext bc, CPWebAccessImpl webAccess) {
        this.bc = bc;
        this.webAccess = webAccess;
        // Both fields are assigned before registering, so an event that arrives at once already
        // finds the context and the web access object.
        this.registerHandler();
    }

    public void release() {
        this.unregisterHandler();
        // The handler is unregistered before the reference is dropped, so no further event arrives
        // once the web access object is gone.
        this.webAccess = null;
    }


    private void registerHandler() {
        String[] topic = {"com/zennotec/shell/inited"};
        Hashtable props = new Hashtable(2);
        // Under the OSGi Event Admin convention, only events whose topic matches this one are
        // delivered to handleEvent.
        props.put("event.topics", topic);
        handlerReg =
            bc.registerService(EventHandler.class.getName(), this, props);
    }


    private void unregisterHandler() {
        if(handlerReg != null) {
            handlerReg.unregister();
        }
    }


    public void handleEvent(Event event) {
        if(com.zennotec.cp.app.web.Logger.isDebugOn()) {
            com.zennotec.cp.app.web.Logger.debug("Received SHELL INITED event");
        }

        Vector webServices = getWebAppServices();
        WebAppService manager = null;
        // Update each web service: service types are reset,
        // the others re-register all their applications
        System.setProperty("bje.web.update.tree", "false");
        for(int i=0 ; i<webServices.size() ; i++) {
            manager = (WebAppService)webServices.elementAt(i);
            if(manager.isServiceType()) {
                String appType = manager.getAppType();
                CPConfigurable service =
                    WebAppActivator.getCPConfigurable(appType, -1);
                // A missing configuration for a type is only logged at debug level, and that
                // service is left as it was.
                if(service == null) {
                    if(com.zennotec.cp.app.web.Logger.isDebugOn()) {
                        com.zennotec.cp.app.web.Logger.debug("Not found CPConfigurable service for appType " + appType);
                    }
                } else {
                    manager.resetCPWebApplication(service);
                }
            } else {
                manager.unregisterAllApplications();
                manager.registerAllApplications();
            }
        }
        System.setProperty("bje.web.update.tree", "true");

        this.webAccess.clearSelection();

        // Invalidate the current session
        SessionHandler.getInstance().invalidateCurrentSession();
        // Send redirect command to web portal client
        String reload = "<script>top.document.location=\"/web\";</script>";
        SessionHandler.sendToChannel(reload);

    }

    private Vector getWebAppServices() {
        Vector services = new Vector();
        try {
            // A null filter asks for every WebAppService, and the registry returns null rather
            // than an empty array when there are none. A reference whose service has gone away
            // gives null from getService and is skipped. Any exception is printed, and the list
            // gathered so far is returned.
            ServiceReference refs[] = bc.getServiceReferences(
                    WebAppService.class.getName(), null);
            if (refs != null && refs.length > 0) {
                WebAppService webService = null;
                for(int i=0 ; i<refs.length ; i++) {
                    webService = (WebAppService)bc.getService(refs[i]);
                    if(webService != null) {
                        services.addElement(webService);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return services;
    }
}
