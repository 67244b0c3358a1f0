/*
 * Creates real ("CP-TPRG") and simulated ("CP-SIMTPRG") timer applications. It registers each as
 * an EventHandler for periodical-timer events filtered by its type. The first real instance is
 * also registered as a ScenesAndSequencesProvider. As a ServiceTrackerCustomizer it fills package
 * fields with the tracked services, which the applications and SpecialDayTimer read directly and
 * must null-check. exec runs jobs on the thread pool or falls back to a plain thread.
 */
package com.zennotec.cp.impl.app.wtimer;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zalnoren.mbs.service.automation.rule.spi.RuleStore;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class WTimerApplicationFactory extends AbstractApplicationFactory
implements ServiceTrackerCustomizer{
	
	private ServiceRegistration wTimerEventHandlerReg;
	private ServiceRegistration swTimerEventHandlerReg;
	private ServiceRegistration wTimerSSProviderReg;
	
	private ThreadPoolManager threadPool;
	PeriodicalTimer periodicalTimer;
	AstroHandler astroHandler;
	RuleStore ruleStore;
	DPProtocolCommunicator protocolCommunicator;
	ApplicationManager applicationManager;
	
	private Logger logger = null;
	
	/**
	 * OR of six objectClass clauses, so the tracker offers every provider of any of these
	 * interfaces to addingService.
	 */
	private static final String FILTER = "(|(" 
		+ Constants.OBJECTCLASS + '=' + 
		PeriodicalTimer.class.getName() +
		")(" + Constants.OBJECTCLASS + '=' + 
		ThreadPoolManager.class.getName() + 
		")(" + Constants.OBJECTCLASS + '=' + 
		AstroHandler.class.getName() + 
		")(" + Constants.OBJECTCLASS + '=' + 
		DPProtocolCommunicator.class.getName() + 
		")(" + Constants.OBJECTCLASS + '=' + 
		ApplicationManager.class.getName() + 
		")(" + Constants.OBJECTCLASS + '=' + 
		RuleStore.class.getName() + 
		"))";
	
	public void start(BundleContext bc) throws Exception {
		logger = new Logger(super.bc);	
		super.start(bc);
	}
	
	public void stop(BundleContext bc) throws Exception {
		super.stop(super.bc);
		unregisterServices();
		logger.close();
	}
	
	public String[] getApplicationTypes() {
		return new String[] {"CP-TPRG", 
				"CP-SIMTPRG"};
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.ApplicationFactory#getInstanceType(java.lang.String)
	 */
	public int getInstanceType(String type) {
		// Returns 1 whatever the type.
		return 1;
	}

	/**
	 * Create instance of either timer application (actual or simulated).
	 */
	public ApplicationService createApplicationService(String type, int id) {
		// Real instance: gets its own event-handler registration and, only if none exists yet, the
		// scenes-and-sequences provider registration.
		if ("CP-TPRG".equals(type)) {
			Logger.debug("Create WTimer application invoked!");
			WTimerApplicationImpl personalTimer = 
				new WTimerApplicationImpl(type, id, this);
			
			wTimerEventHandlerReg = registerEventHandlerServices(personalTimer);
			
			if (wTimerSSProviderReg == null) {
				wTimerSSProviderReg = registerSSProvider(personalTimer);
			}
			return personalTimer;
		} else if  ("CP-SIMTPRG".equals(type)) {
			Logger.debug("Create SWTimer application invoked!");
			SWTimerApplicationImpl swTimer = 
				new SWTimerApplicationImpl(type, id, this);
						
			swTimerEventHandlerReg = registerEventHandlerServices(swTimer);
			
			return swTimer;
		}
		// Unknown types create nothing.
		return null;
	}
	
	BundleContext getBundleContext() {
		return super.bc;
	}
	
	ServiceRegistration registerEventHandlerServices(ApplicationService instance) {
		Hashtable configProps = new Hashtable();
		
		String[] configTopic = {"com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER"};
		configProps.put(EventConstants.EVENT_TOPIC, configTopic);
		
		// For type "CP-TPRG" this gives "(condition_id=CP-TPRG$*)". Each instance therefore
		// receives only ids starting with its type and '$', and SpecialDayTimer's SPECIAL_DAYS ids
		// never reach it.
		String eventFilter = "(" + "condition_id" 
			+ "=" + ((DefaultCPConfigurable)instance).getType() 
			+ "$" + "*)";
		configProps.put(EventConstants.EVENT_FILTER, eventFilter);
		
		return super.bc.registerService(EventHandler.class.getName(), 
				instance, configProps);
	}
		
	ServiceRegistration registerSSProvider(ApplicationService instance) {
		Hashtable configProps = null;
		
		return super.bc.registerService(ScenesAndSequencesProvider.class.getName(), 
				instance, configProps);
	}
	
	/**
	 * Each registration is unregistered and nulled, so a repeated call does nothing.
	 */
	void unregisterServices() {
		if (wTimerEventHandlerReg != null) {
			wTimerEventHandlerReg.unregister();
			wTimerEventHandlerReg = null;
		}
		if (swTimerEventHandlerReg != null) {
			swTimerEventHandlerReg.unregister();
			swTimerEventHandlerReg = null;
		}
		if (wTimerSSProviderReg != null) {
			wTimerSSProviderReg.unregister();
			wTimerSSProviderReg = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi.framework.ServiceReference)
	 */
	public Object addingService(ServiceReference sr) {
		// The service is fetched before its type is known. Each check fills only an empty slot, so
		// a second provider of an already-held interface takes no slot. One object implementing
		// several interfaces can fill several slots.
		Object o = super.bc.getService(sr);
		boolean addService = false;
		if (o instanceof ThreadPoolManager && threadPool == null) {
			Logger.debug("ThreadPoolManager service obtained!");
			threadPool = (ThreadPoolManager)o;
			addService = true;
		}
		if (o instanceof PeriodicalTimer && periodicalTimer == null) {
			Logger.debug("PeriodicalTimer service obtained!");
			periodicalTimer = (PeriodicalTimer)o;
			addService = true;
		}
		if (o instanceof AstroHandler && astroHandler == null) {
			Logger.debug("AstroHandler service obtained!");
			astroHandler = (AstroHandler)o;
			addService = true;
		}
		if (o instanceof RuleStore && ruleStore == null) {
			Logger.debug("RuleStore service obtained!");
			ruleStore = (RuleStore)o;
			addService = true;
		}
		if (o instanceof DPProtocolCommunicator && protocolCommunicator == null) {
			protocolCommunicator = (DPProtocolCommunicator)o;
			addService = true;
		}
		if (o instanceof ApplicationManager && applicationManager == null) {
			applicationManager = (ApplicationManager)o;
			addService = true;
		}
		
		// Releases a service that filled no slot; returning null tells the ServiceTracker not to
		// track it.
		if (!addService) {
			super.bc.ungetService(sr);
			o = null;
		}
		return o;
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(ServiceReference serviceRef, Object service) {
	}

	/* (non-Javadoc)
	 * @see org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi.framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(ServiceReference sr, Object o) {
		// Compared by identity, so only the exact object held in a slot clears it. Every matching
		// slot is cleared before the service is released.
		if (o == threadPool) {
			threadPool = null;
		}
		if (o == periodicalTimer) {
			periodicalTimer = null;
		}
		if (o == astroHandler) {
			astroHandler = null;
		}
		if (o == ruleStore) {
			ruleStore = null;
		}
		if (o == protocolCommunicator) {
			protocolCommunicator = null;
		}
		if (o == applicationManager) {
			applicationManager = null;
		}
		super.bc.ungetService(sr);
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#getServicesFilter()
	 */
	public String getServicesFilter() {		
		return FILTER;
	}
	
	/**
	 * Without a pool, each job gets its own new thread. The property is passed to the pool and
	 * appears in the debug message.
	 */
	void exec(Runnable job, String property) {
		if (threadPool != null) {
			threadPool.execute(job, property);
		} else {
			// just execute in separate thread
			if (Logger.isDebugOn()) {
				Logger.debug(" Cannot execute '" + property + "'. ThreadPoolManager is null.");
			}
			new Thread(job).start();
		}
	}
	
	ApplicationService getApplicationService(String type, int id) {
		// Returns null until the ApplicationManager is tracked, and again after it is removed.
		return applicationManager != null ? applicationManager.getApplication(type, id) : null;
	}
}
