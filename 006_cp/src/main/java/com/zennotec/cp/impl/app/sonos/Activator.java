/*
 * Starts the Sonos application bundle. On start it creates the shared Logger, starts the base
 * factory and registers itself as an EventHandler for the update topic. When an application
 * service is requested, it builds one SonosManagerImpl, keeps it in a static field and registers a
 * SocoCommandsImpl for it as PluggableCommands. EventAdmin, FirmwareHandler and HttpService
 * objects are bound in addingService and released in removedService. The HTTP service serves
 * ringtone files under /sonos/ringtones, and getResourceUrl builds their URLs from the device IP
 * and port. Update events with id 1 and id 2 bracket a project import, so a manager not recreated
 * during the import is dropped together with its favorites.
 */
package com.zennotec.cp.impl.app.sonos;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;

public class Activator extends AbstractApplicationFactory implements EventHandler {
    private static final String TAG = "[Activator]: ";

    public static final String APP_TYPE = "CP-SONOS";

    /**
     * Passed as the event.topics registration property, so EventAdmin delivers only this topic to
     * handleEvent.
     */
    private String[] TOPICS = {"com/zennotec/update"};

    private Logger logger = null;
    private ServiceRegistration regCommands = null;
    private SocoCommandsImpl commands = null;

    /**
     * These two fields are static so the static postEvent and getSonosManager can reach the last
     * created manager and the currently bound EventAdmin.
     */
    private static SonosManagerImpl sonosManager = null;
    private static EventAdmin ea = null;
    private FirmwareHandler firmwareHandler = null;
    private HttpService http = null;
    private int port = 80;

    private ServiceRegistration regHandler = null;

    /**
     * Set by createApplicationService and cleared when an import starts; handleEvent reads it when
     * the import finishes to tell whether a manager was created meanwhile.
     */
    private boolean sonosPresent = false;

    public void start(BundleContext bc) throws Exception {
        // The Logger is created first, so the static Logger methods write to the managed log
        // instead of standard output from here on.
        logger = new Logger(bc);
        super.start(bc);
        register();
    }

    /**
     * Runs in the reverse order of start; the logger is closed last so that messages during the
     * base stop are still logged.
     */
    public void stop(BundleContext bc) throws Exception {
        unregister();
        super.stop(bc);
        if (logger != null) {
            logger.close();
            logger = null;
        }
    }

    private void register(){
        Hashtable props = new Hashtable(2);
        props.put("event.topics", TOPICS);
        regHandler = super.bc.registerService(EventHandler.class.getName(), this, props);
    }

    private void unregister(){
        if (regHandler != null) {
            regHandler.unregister();
            regHandler = null;
        }

    }

    protected BundleContext getBc() {
        return super.bc;
    }

    protected void unregCommands() {
        // Dereferences regCommands directly, so it expects a registration made earlier by
        // createApplicationService.
        regCommands.unregister();
        regCommands = null;
        commands = null;
    }

    /**
     * From AbstractApplicationFactory
     * The SONOS application type gets priority 9.
     */
    public int getConfigurationPriority(String applicationType) {
        // For example, "CP-SONOS" yields 9, and any other type is left to the base factory.
        return APP_TYPE.equals(applicationType) ? 9 : super.getConfigurationPriority(applicationType);
    }

    /**
     * From AbstractApplicationFactory
     * Manage the SONOS application types.
     */
    public String[] getApplicationTypes() {
        return new String[]{APP_TYPE};
    }

    /**
     * From AbstractApplicationFactory
     */
    public int getInstanceType(String applicationType) {
        return 1;
    }

    /**
     * From AbstractApplicationFactory
     * Create a new SONOS Manager by exposing the ApplicationService and their
     * command through PluggableCommand.
     */
    public ApplicationService createApplicationService(String applicationType, int instanceId) {
        // Each call replaces the static manager, so getSonosManager and handleEvent always see the
        // newest one.
        sonosManager = new SonosManagerImpl(this);
        sonosPresent = true;
        commands = new SocoCommandsImpl(sonosManager);
        // The registration is kept so unregCommands can withdraw it.
        regCommands = super.bc.registerService(PluggableCommands.class.getName(), commands, null);
        return sonosManager;
    }

    public String getServicesFilter() {
        // Builds an LDAP filter that ORs the three object classes, e.g.
        // (|(objectClass=org.osgi.service.event.EventAdmin)(objectClass=…FirmwareHandler)(objectClass=org.osgi.service.http.HttpService)),
        // matching the types handled in addingService.
        return new StringBuffer("(|(")
                .append(Constants.OBJECTCLASS).append("=")
                .append(EventAdmin.class.getName())
                .append(")(").append(Constants.OBJECTCLASS)
                .append("=").append(FirmwareHandler.class.getName()).append(")(")
                .append(Constants.OBJECTCLASS).append("=")
                .append(HttpService.class.getName()).append("))").toString();
    }

    public Object addingService(ServiceReference ref) {
        Object service = super.bc.getService(ref);
        // Each type is tested independently rather than with else-if, so one object offering
        // several of the interfaces fills every matching field.
        if (service instanceof EventAdmin) {
            ea = (EventAdmin) service;
        }
        if (service instanceof FirmwareHandler) {
            firmwareHandler = (FirmwareHandler) service;
        }
        if (service instanceof HttpService) {
            http = (HttpService) service;
            // The port is read from the HttpService's "org.osgi.service.http.port" property. Resources
            // are only registered when it is present, so getResourceUrl falls back to port 80 otherwise.
            String openPort = (String) ref.getProperty("org.osgi.service.http.port");
            if (openPort != null) {
                port = Integer.parseInt(openPort);
                registerResources();
            }
            else {
                Logger.error(Logger.DEFAULT_LEVEL, TAG + "Http port not found!", null);
            }
        }
        return service;
    }

    public void modifiedService(ServiceReference ref, Object service) {
    }

    public void removedService(ServiceReference ref, Object service) {
        // Resources are unregistered before http is cleared, because unregisterResources only acts
        // while http is non-null; ungetService then releases the reference whatever its type.
        if (service instanceof EventAdmin) {
            ea = null;
        }
        if (service instanceof FirmwareHandler) {
            firmwareHandler = null;
        }
        if (service instanceof HttpService) {
            unregisterResources();
            http = null;
        }
        super.bc.ungetService(ref);
    }

    public static void postEvent(String topic, Dictionary props) {
        // Delivery is asynchronous through EventAdmin.postEvent; with no EventAdmin bound, the
        // event is dropped without notice.
        if (ea != null) {
            ea.postEvent(new Event(topic, props));
        }
    }

    private String getIpAddress() {
        if (firmwareHandler != null) {
            // Reads the "IP" entry of the firmware's current network info; without a
            // FirmwareHandler the URL host becomes "unknown".
            return (String) firmwareHandler.getCurrentNetworkInfo().get("IP");
        }
        return "unknown";
    }

    public String getResourceUrl(String rsrc) {
        // The path segment matches the alias used in registerResources, so the URL reaches the
        // file served by CustomHttpContext.
        return new StringBuffer("http://").append(getIpAddress())
                .append(":").append(port).append("/sonos/ringtones/").append(rsrc).toString();
    }

    private void registerResources() {
        if (http != null) {
            // This internal name is what CustomHttpContext.getResource appends to a storage root,
            // so a request for /sonos/ringtones/x resolves to <root>/resources/sounds/x.
            String resourcesPath = "/resources/sounds";
            try {
                String mbsServerAlias = "/sonos/ringtones";
                HttpContext context = new CustomHttpContext();
                http.registerResources(mbsServerAlias, resourcesPath, context);
            } catch (Exception ex) {
                // Registration failures are only logged, which leaves the ringtone files unserved.
                Logger.error(Logger.DEFAULT_LEVEL, TAG + "Error registering resources!", ex);
            }
        }
    }

    private void unregisterResources() {
        if (http != null) {
            try {
                String mbsServerAlias = "/sonos/ringtones";
                http.unregister(mbsServerAlias);
            } catch (Exception ex) {
                Logger.error(Logger.DEFAULT_LEVEL, TAG + "Error unregistering resources!", ex);
            }
        }
    }

    public static SonosManagerImpl getSonosManager(){
        return sonosManager;
    }

    /**
     * EventHandler method
     * Handle the project import started (id 1) and finished (id 2) events.
     *
     * @param event
     */
    public void handleEvent(Event event) {
        String topic = event.getTopic();
        // Uses startsWith on the registered topic string rather than an exact comparison.
        if (topic.startsWith("com/zennotec/update")) {
            Integer eventType = (Integer)event.getProperty("id");
            // An update event without an id property is ignored.
            if(eventType == null)
              return;

            if(eventType.intValue() == 1){
              if(Logger.isDebugOn(Logger.DEFAULT_LEVEL))
                Logger.debug(Logger.DEFAULT_LEVEL, "Project import started.");

              // set again if an application service is created during the import
              sonosPresent = false;
            } else if (eventType.intValue() == 2) {
              if(Logger.isDebugOn(Logger.DEFAULT_LEVEL))
                Logger.debug(Logger.DEFAULT_LEVEL, "Project import finished. Created Sonos Application: " + (sonosManager != null));

              // no application service was created during the import
              if(!sonosPresent){
                if (sonosManager != null){
                  // The manager left over from before the import was not recreated, so its stored
                  // favorites are deleted and the static reference is cleared.
                  sonosManager.deleteConfiguredFavorites();
                  sonosManager = null;
                }
              } else {
                if (sonosManager != null){
                  // A manager was created during this import, so handleKeepMappings is run on it.
                  sonosManager.handleKeepMappings();
                }
              }
            }
        }
    }

    /**
     * Serves ringtone files from the file system instead of the bundle. getMimeType returns null,
     * which leaves the MIME type to the HttpService, and handleSecurity admits every request.
     */
    private class CustomHttpContext implements HttpContext {

        public String getMimeType(String name) {
            return null;
        }

        public URL getResource(String resourcePath) {
            try {
                // Looks under the mbs.storage.root system property first, and falls back to
                // mbs.storage.trustedRoot only when no file exists there.
                String path = System.getProperty("mbs.storage.root") + resourcePath;
                File f = new File(path);
                if (!f.exists()) {
                    path = System.getProperty("mbs.storage.trustedRoot") + resourcePath;
                    f = new File(path);
                }
                URI uri = f.toURI();
                URL url = uri.toURL();
                if(Logger.isDebugOn(Logger.DEFAULT_LEVEL))
                    Logger.debug(Logger.DEFAULT_LEVEL, "[Activator]: resource url: "+url.toString());

                // The URL is returned even if the fallback file is also absent; null is returned
                // only when building the URL throws.
                return url;
            } catch (Exception ex) {
                Logger.error(Logger.DEFAULT_LEVEL, "[Activator]: Resource: " +
                        resourcePath + " error!", ex);
            }
            return null;
        }

        public boolean handleSecurity(HttpServletRequest req, HttpServletResponse res)
                throws IOException {
            return true;
        }
    }

}
