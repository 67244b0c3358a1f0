/*
 * Starts and stops the automation bundle's OSGi services. On start it looks for a
 * ThreadPoolFactory service and, if one is registered, takes a thread pool of size 25 from it and
 * publishes it through a static field. It then builds each timer, manipulator and provider with
 * the bundle context, creating the shared type converter before the two providers that take it.
 * Stop releases the same objects, returns the factory service and clears the static pool.
 */
package com.zennotec.cp.impl.sys.automation;

import com.zennotec.cp.impl.sys.automation.logic.LogicCommandProviderImpl;
import com.zalnoren.util.threadpool.ThreadPoolFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

	private PeriodicalTimerImpl periodicalTimer;
	private RuleManipulatorImpl ruleManipulator;
	private DPCommandProviderImpl dpCommandProvider;
	private DPConditionProviderImpl dpConditionProvider;
	private SequenceManipulatorImpl sequenceManipulator;
	private LogicCommandProviderImpl lcp;
	
	private IPConditionProviderImpl ipConditionProvider;
	private IPCommandProviderImpl ipCommandProvider;
	
	private ServiceReference tpoolFactoryRef;
	/**
	 * Shared through a static field, so it belongs to the class rather than the instance; it stays
	 * null when no ThreadPoolFactory was registered at start and is set back to null in stop.
	 */
	public static ThreadPoolManager tpoolMan;
	
	public void start(BundleContext bc) throws Exception {
		tpoolFactoryRef = bc.getServiceReference(ThreadPoolFactory.class.getName());
		if(tpoolFactoryRef != null ) {
			ThreadPoolFactory tpoolFactory = (ThreadPoolFactory)bc.getService(tpoolFactoryRef);
			tpoolMan = tpoolFactory.getThreadPool(25, false);
		}
		periodicalTimer = new PeriodicalTimerImpl(bc);
		ruleManipulator = new RuleManipulatorImpl(bc);
		dpCommandProvider = new DPCommandProviderImpl(bc);
		dpConditionProvider = new DPConditionProviderImpl(bc);
		sequenceManipulator = new SequenceManipulatorImpl(bc);
		
		// Must be created before lcp and ipCommandProvider, because both receive it in their
		// constructors and lcp takes it for two parameters.
		tc = new KNXTypeConverterImpl(bc);
		lcp = new LogicCommandProviderImpl(bc, tc, tc);
		
		ipConditionProvider = new IPConditionProviderImpl(bc);
		ipCommandProvider = new IPCommandProviderImpl(bc, tc);
		
	}

	public void stop(BundleContext bc) throws Exception {
		periodicalTimer.release();
		ruleManipulator.release();
		dpCommandProvider.release();
		dpConditionProvider.release();
		sequenceManipulator.release();
		
		tc.release();
		lcp.release();
		
		ipConditionProvider.release();
		ipCommandProvider.release();
		
		// Only when start found a ThreadPoolFactory reference.
		if (tpoolFactoryRef != null) bc.ungetService(tpoolFactoryRef);
		tpoolMan = null;
	}
	
	/**
	 * Package-private; assigned in start and released in stop together with the other members.
	 */
	TypeConverterImpl tc;
}
