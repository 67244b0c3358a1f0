/*
 * Starts and stops the logic bundle: it tracks eleven service types through one OR filter, keeps
 * the latest instance of each in a field, and hands them to a LogicConfig through getters. The
 * LogicConfig is built from this activator and registered as both a CPConfigurable and a
 * LogicHandler. start must run its steps in order: logger, tracker, LogicConfig, registration,
 * then one explicit configuration refresh. Adding a tracked service can refresh the configuration
 * again, but removing one never does. stop withdraws the registration first, then closes the
 * logger and the tracker.
 */
package com.zennotec.cp.app.logic.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.logic.LogicHandler;
import com.zennotec.cp.impl.sys.automation.logic.validator.Validator;
import com.zennotec.cp.sys.automation.DPCommandProvider;
import com.zennotec.cp.sys.automation.DPConditionProvider;
import com.zennotec.cp.sys.automation.IPCommandProvider;
import com.zennotec.cp.sys.automation.IPConditionProvider;
import com.zennotec.cp.sys.automation.RuleManipulator;
import com.zennotec.cp.sys.automation.SequenceManipulator;
import com.zennotec.cp.sys.automation.logic.LogicCommandProvider;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer {
	/**
	 * Constants.OBJECTCLASS is "objectClass", so each term has the form (objectClass=<interface
	 * name>). A service matches if it is registered under any of the listed interfaces.
	 */
	public static final String FILTER = "(|(objectClass=" + DPCommandProvider.class.getName() + ")"+
											            "(" + Constants.OBJECTCLASS + '=' + SequenceManipulator.class.getName() + ")"+
											            "(" + Constants.OBJECTCLASS + '=' + RuleManipulator.class.getName() + ")"+
											            "(" + Constants.OBJECTCLASS + '=' + DPConditionProvider.class.getName() + ")"+
										             	"(" + Constants.OBJECTCLASS + '=' + LogicCommandProvider.class.getName() + ")"+
									  						    "(" + Constants.OBJECTCLASS + '=' + IPCommandProvider.class.getName() + ")"+
									  						    "(" + Constants.OBJECTCLASS + '=' + IPConditionProvider.class.getName() + ")"+
									  						    "(" + Constants.OBJECTCLASS + '=' + Validator.class.getName() + ")"+
									  						    "(" + Constants.OBJECTCLASS + '=' + ApplicationManager.class.getName() + ")"+
									  						    "(" + Constants.OBJECTCLASS + '=' + ResourceProvider.class.getName() + ")"+
									  						    "(" + Constants.OBJECTCLASS + '=' + SystemSettings.class.getName() + "))";

	/**
	 * Set at the start of start() and used later by register and addingService to get and register
	 * services.
	 */
	BundleContext bc;
	private ServiceTracker tracker;
	private LogicConfig logicConfig;
	private ServiceRegistration servReg;

	private Logger		   logger;
	/**
	 * Each service field is null until addingService sees a matching service, and removedService
	 * sets it back to null. Only one instance per type is held: the last one added wins.
	 */
	private DPCommandProvider	dpCommandProvider;
	private SequenceManipulator     sequenceManipulator;
    private RuleManipulator         ruleManipulator;
    private DPConditionProvider     dpConditionProvider;	
	private Validator validator;
    private LogicCommandProvider    logicCommandProvider;
	private IPCommandProvider       ipCommandProvider;
    private IPConditionProvider     ipConditionProvider;
    private SystemSettings          sysSettings;
    private ApplicationManager		shell;
    private ResourceProvider		provider;
	
	public void start(BundleContext bc) throws Exception {
	    try {
		    this.bc = bc;
		    // Creating the Logger sets its static log, so the package's static Logger calls work
		    // from this point on.
		    logger = new Logger(bc);
            // A syntax error in FILTER throws here and is caught by the handler below.
            Filter filter = bc.createFilter(FILTER);
            tracker=new ServiceTracker(bc, filter, this);
            tracker.open();
            // LogicConfig is created after tracker.open(), so services found while the tracker
            // opens fill their fields but skip the refresh in addingService. The call on the next
            // lines after register makes up for that with one refresh.
            logicConfig = new LogicConfig(this);
            register();
            logicConfig.configurationUpdated();
	    } catch(Throwable t) {
	        // Any failure is printed and swallowed, so start returns normally with whatever fields
	        // and registration were set before the failure.
	        t.printStackTrace();
	    }
	}

	public void stop(BundleContext bc) throws Exception {
	    try {
		    // The LogicHandler is withdrawn first, so consumers lose it before the logger and the
		    // tracked services are released.
		    unregister();
            if(logger != null) {
                logger.close();
                logger = null;
            }
		    if(tracker!=null) {
			    // Closing the tracker calls removedService for each tracked service, which sets
			    // the matching fields back to null.
			    tracker.close();
			    tracker = null;
		    }
		    if(logicConfig != null) {
			    logicConfig.unregisterSettingsProvider();
		    }
	    } catch(Throwable t) {
	        t.printStackTrace();
	    }
	}

	/**
	 * Registers LogicConfig as a CPConfigurable and LogicHandler only once; appId -1 is the value
	 * this bundle gives the "CP-LOGIC" registration.
	 */
	private void register() {
		// The guard makes a repeated call do nothing while a registration is held.
		if(servReg==null) {
			Dictionary props = new Hashtable(2);
			props.put("appType", "CP-LOGIC");
			props.put("appId", new Integer(-1));
			// A single registration is made under both interface names with logicConfig as the
			// service object. servReg keeps the handle that unregister needs.
			servReg = bc.registerService(new String[] {CPConfigurable.class.getName(), LogicHandler.class.getName()}, logicConfig, props);
		}
	}

	private void unregister() {
		// Does nothing when start failed before registering or when stop runs twice.
		if(servReg!=null) {
			servReg.unregister();
			servReg = null;
		}
	}
	
	/**
	 * The eight logic-related providers and SystemSettings (whose queue settings the update reads)
	 * set addService, so they make the finally block refresh the configuration; ApplicationManager
	 * and ResourceProvider are stored without a refresh. Returning null for any other service
	 * tells the tracker not to track it.
	 */
	public Object addingService(ServiceReference ref) {
		// The instanceof checks run in a fixed order, so a service that implements several tracked
		// interfaces is stored only in the first matching field. For example, an object that is
		// both a DPCommandProvider and a Validator sets only dpCommandProvider.
		Object service = bc.getService(ref);

		boolean addService = false;
		try {
			if(service instanceof DPCommandProvider) {
				dpCommandProvider = (DPCommandProvider) service;
				addService = true;
				return service;
			} else if(service instanceof SequenceManipulator) {
                sequenceManipulator = (SequenceManipulator) service;
                addService = true;
                return service;
            } else if(service instanceof RuleManipulator) {
                ruleManipulator = (RuleManipulator) service;
                addService = true;
                return service;
            } else if(service instanceof DPConditionProvider) {
                dpConditionProvider = (DPConditionProvider) service;
                addService = true;
                return service;
            } else if(service instanceof LogicCommandProvider) {
                logicCommandProvider = (LogicCommandProvider) service;
                addService = true;
                return service;
            } else if(service instanceof IPCommandProvider) {
                ipCommandProvider = (IPCommandProvider) service;
                addService =  true;
                return service;
            } else if(service instanceof IPConditionProvider) {
                ipConditionProvider = (IPConditionProvider) service;
                addService = true;
                return service;
            } else if(service instanceof Validator) {
                validator = (Validator) service;
                addService = true;
                return service;
            }else if(service instanceof ApplicationManager) {
	            shell = (ApplicationManager) service;
	            return service;
	        } else if(service instanceof ResourceProvider) {
				provider = (ResourceProvider) service;
				return service;
			} else if(service instanceof SystemSettings) {
	            sysSettings = (SystemSettings) service;
	            addService = true;
	            return service;
	        }
			return null;
		} finally {
			// The finally block runs after the field is assigned, so configurationUpdated already
			// sees the new service. While the tracker opens in start, logicConfig is still null
			// and the refresh is skipped.
			if(addService && logicConfig != null) {
				logicConfig.configurationUpdated();
			}
		}
	}
	
	/**
	 * Property changes are ignored; the stored references stay as they are.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
	}

	public void removedService(ServiceReference reference, Object service) {
		// The same check order as addingService clears the same field that was set. Any instance
		// of a type clears the field, even if a later instance replaced it. No configuration
		// refresh follows.
		if(service instanceof DPCommandProvider) {
			dpCommandProvider = null;
		} else if(service instanceof SequenceManipulator) {
            sequenceManipulator = null;
        } else if(service instanceof RuleManipulator) {
            ruleManipulator = null;
        } else if(service instanceof DPConditionProvider) {
            dpConditionProvider = null;
        } else if(service instanceof LogicCommandProvider) {
            logicCommandProvider = null;
        } else if(service instanceof IPCommandProvider) {
            ipCommandProvider = null;
        } else if(service instanceof IPConditionProvider) {
            ipConditionProvider = null;
        } else if(service instanceof Validator) {
            validator = null;
        } else if(service instanceof ApplicationManager) {
	        shell = null;
	    } else if(service instanceof ResourceProvider) {
			provider = null;
		} else if(service instanceof SystemSettings) {
            sysSettings = null;
        }
	}

	/**
	 * Like the other getters, this returns the current tracked instance or null if none is
	 * tracked.
	 */
	public DPCommandProvider getDPCommandProvider() {
		return dpCommandProvider;
	}

	public SequenceManipulator getSequenceManipulator() {
        return sequenceManipulator;
    }

    public RuleManipulator getRuleManipulator() {
        return ruleManipulator;
    }

    public DPConditionProvider getDPConditionProvider() {
        return dpConditionProvider;
    }
    
    public LogicCommandProvider getLogicCommandProvider() {
        return logicCommandProvider;
    }
    
    public IPCommandProvider getIPCommandProvider() {
        return ipCommandProvider;
    }
    
    public IPConditionProvider getIPConditionProvider() {
        return ipConditionProvider;
    }

    public SystemSettings getSystemSettings() {
        return sysSettings;
    }
    
    public Validator getValidator() {
        return validator;
    }

	public ResourceProvider getResourceProvider() {
		return provider;
	}

    public ApplicationService getApplication(String appType, int appId) {
        // Returns null both when no ApplicationManager is tracked and when the manager returns
        // null for the given type and id.
        return shell != null ? shell.getApplication(appType, appId) : null;
    }
}
