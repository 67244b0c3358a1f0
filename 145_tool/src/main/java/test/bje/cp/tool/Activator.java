package test.bje.cp.tool;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.welnetra.services.cu.ControlUnitAdmin;
import org.welnetra.services.metatype.MetaDataManager;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * @see BundleActivator
 * @see ServiceTrackerCustomizer
 */
public class Activator implements BundleActivator,
		ServiceTrackerCustomizer{

	/**
	 * The config commands tool
	 */
	private ConfigTool configTool = null;

	private ServiceRegistration sReg = null;

	/**
	 * The bundle context of the project.
	 */
	private BundleContext bc;

	/**
	 * ServiceTracker to follow arrivals/departures of the
	 * ControlUnitAdmin and MetaDataManager services.
	 * @see ControlUnitAdmin
	 * @see MetaDataManager
	 * @see ServiceTracker
	 */ 
	private ServiceTracker tracker;
		
	/**
	 * Static reference to the ControlUnitAdmin
	 */
	static ControlUnitAdmin cuAdmin;

	/**
	 * Static reference to the MetaDataManager
	 */
	static MetaDataManager mdm;
	
	/**
	 * Reference to the HttpService
	 */
	private ServiceReference httpRef = null;
	
	/**
	 * An instance of the HttpService.
	 * @see HttpService
	 */
	private HttpService httpService = null;

	/**
	 * The config servlet.
	 */
	private ConfigServlet servlet;
	
	private LogicServlet logicServlet;
	
	public void start(BundleContext _bc) throws Exception {
    bc = _bc;
		configTool = new ConfigTool(bc);

		httpRef = bc.getServiceReference(HttpService.class.getName());
		httpService = (HttpService) bc.getService(httpRef);
		
		servlet = new ConfigServlet(bc);
		
		httpService.registerServlet("/config", servlet, null, null);
		
		logicServlet = new LogicServlet(bc);
		httpService.registerServlet("/logic", logicServlet, null, null);

		
		final Hashtable reg_props = new Hashtable(3);
		
		reg_props.put("group", "bje");
		reg_props
				.put("description", "This group enabled bje config commands");
		sReg = bc.registerService(PluggableCommands.class.getName(),
				configTool, reg_props);

		// Opened last, after bc is assigned, because addingService may run during open() and uses
		// bc.
		tracker = new ServiceTracker(bc, bc
				.createFilter(FILTER), this);
		tracker.open();
	}

	public void stop(BundleContext bc) throws Exception {
		if (httpService != null) {
			// Aliases must match those registered in start.
			httpService.unregister("/config");
			httpService.unregister("/logic");
			httpService = null;
		}
		if (httpRef != null) {
			bc.ungetService(httpRef);
		}
		
		// Closing calls removedService for each tracked service, which clears cuAdmin and mdm and
		// needs bc, so this must run before bc is set to null.
		tracker.close();
		tracker = null;

		if (sReg != null) {
			sReg.unregister();
			sReg = null;
		}
		
		configTool.destroy();

		this.bc = null;
	}
	
	/**
	 * Gets the tracked service and stores it when it is
	 * the ControlUnitAdmin or the MetaDataManager.
	 * 
	 * @param ref ServiceReference with properties associated with the new service.
	 * @return The new service to be tracked.
	 * 
	 * @see ServiceTrackerCustomizer
	 */
	public Object addingService(ServiceReference ref) {
		Object service = null;
		service = bc.getService(ref);
		// Two separate checks rather than else-if, so a single service object offering both
		// interfaces fills both references.
		if (service instanceof ControlUnitAdmin) {
			cuAdmin = (ControlUnitAdmin) service;
		}
		if (service instanceof MetaDataManager) {
			mdm = (MetaDataManager) service;
		}
		return service;
	}

	/**
	 * Clears the stored reference to the removed service
	 * and releases it.
	 * 
	 * @param ref ServiceReference with properties associated with the removed service.
	 * @param service The service object that is being removed.
	 * 
	 * @see ServiceTrackerCustomizer
	 */
	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof ControlUnitAdmin) {
			cuAdmin = null;
		}
		if (service instanceof MetaDataManager) {
			mdm = null;
		}
		// Balances the getService call made in addingService for this reference.
		bc.ungetService(ref);
	}

	/**
	 * No action needed, because the stored service objects stay the same when only properties
	 * change.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}

	/**
	 * The service filter of the project
	 */
	private static final String FILTER = new StringBuffer().append("(|(")
			.append("objectClass=")
			.append(
					ControlUnitAdmin.class.getName())
			.append(
					new StringBuffer().append(')').append('(').append(
							"objectClass")
							.append('=').append(
									MetaDataManager.class.getName())
							.append("))").toString())
			.toString();
}
