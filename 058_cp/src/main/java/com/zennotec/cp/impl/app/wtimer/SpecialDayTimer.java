/*
 * Runs a once-a-day special-days trigger on the factory's shared PeriodicalTimer and turns its
 * events into broadcasts. The constructor registers this object as an OSGi EventHandler for
 * periodical-timer events whose condition_id starts with SPECIAL_DAYS. init() installs the timer
 * configuration and sets running, and stop() removes it. While running, each matching event calls
 * broadcastSpecialDays on the application. dispose() unregisters, stops and drops the application,
 * so no other call is usable after it.
 */
package com.zennotec.cp.impl.app.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class SpecialDayTimer implements EventHandler {
	
	private static final String TIMERS_CONFIG_TYPE = "SPECIAL_DAYS";
	private static final String MAIN_TIMER = "SPECIAL_DAYS_TIMER";
	/**
	 * Day argument passed to broadcastSpecialDays on every trigger.
	 */
	private static final int EVERY_DAY = -1;

	private WTimerApplicationImpl application;
	private ServiceRegistration servReg;
	private boolean running;
	private String startTime;

	/**
	 * Registration happens here, but no timer fires until init() installs the configuration.
	 */
	public SpecialDayTimer(WTimerApplicationImpl application) {
		this.application = application;
		registerEventHandler();
	}

	/**
	 * Order matters: stop() reaches the periodical timer through application, so nulling
	 * application first would throw.
	 */
	public void dispose() {
		unregisterEventHandler();
		stop();
		application = null;

	}

	private void registerEventHandler() {
		Hashtable configProps = new Hashtable();

		String[] configTopic = new String[] { "com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER" };
		// Yields "(condition_id=SPECIAL_DAYS*)", matching any id that begins with the config type.
		String eventFilter = "(" + "condition_id"
				+ "=" + TIMERS_CONFIG_TYPE + "*" + ")";
		configProps.put(EventConstants.EVENT_TOPIC, configTopic);
		configProps.put(EventConstants.EVENT_FILTER, eventFilter);
		// Assumes the application's factory is a WTimerApplicationFactory, whose bundle context
		// owns the registration.
		servReg = ((WTimerApplicationFactory)((ApplicationService)application)
				.getApplicationServiceFactory()).getBundleContext()
				.registerService(EventHandler.class.getName(), this,
						configProps);
	}

	/**
	 * Unregister event handler to shut down periodicalTimer events.
	 */
	public void unregisterEventHandler() {
		if (servReg != null) {
			servReg.unregister();
			servReg = null;
		}
	}
	
	public synchronized void stop() {
		running = false;
		debug("stop");
		// Null while the factory's tracker has not obtained the service or has lost it; then there
		// is no configuration to remove.
		PeriodicalTimer periodicalTimer = getPeriodicalTimer();
		if (periodicalTimer != null) {
			((ConfigManipulator)periodicalTimer).removeConfig(TIMERS_CONFIG_TYPE);
		}
	}

	private PeriodicalTimer getPeriodicalTimer() {
		return ((WTimerApplicationFactory)((ApplicationService)application)
				.getApplicationServiceFactory()).periodicalTimer;
	}

	public synchronized void init() {
		// Removes the old configuration before setConfig installs a fresh one under the same type.
		if (running) {
			stop();
		}
		start();
	}

	private void start() {
		PeriodicalTimer periodicalTimer = getPeriodicalTimer();
		if (periodicalTimer != null) {
			ConfigNode config = getPeriodicalConfig();
			((ConfigManipulator)periodicalTimer).setConfig(config, TIMERS_CONFIG_TYPE);
		}
		// Set even without a periodical timer; no events arrive until a later init() finds one.
		running = true;
	}

	/**
	 * Handles periodical timer events and broadcasts the special days.
	 * @param event
	 */
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		if (!topic.equals("com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER")) {
			return;
		}
		// An event arriving after stop() removes the configuration again.
		if (!running) {
			stop();
			return;
		}
		
		// The filter only matches events carrying condition_id, so this is non-null for delivered
		// events.
		String eventID = (String)event.getProperty("condition_id");
		debug(" timer eventID: " + eventID);
		int sepIndex = eventID.indexOf("$");

		String timeAndDay = eventID.substring(sepIndex + 1);		
		
		application.broadcastSpecialDays(EVERY_DAY);
	}
	
	/**
	 * Creates a configuration for the timer
	 */

	private ConfigNode getPeriodicalConfig() {
		// Builds PERIODICAL_TIMERS > TIMERS > SPECIAL_DAYS_TIMER, firing at 00:00 with start date
		// "*".
		ConfigNode config = new ConfigNode();
		config.setName("PERIODICAL_TIMERS");

		ConfigNode nodeTimers = new ConfigNode();
		nodeTimers.setName("TIMERS");

		ConfigNode nodeMasterTimer = new ConfigNode();
		nodeMasterTimer.setName(MAIN_TIMER);
		nodeMasterTimer.setProperty("$DESCRIPTION", "Special Days trigger");
		nodeMasterTimer.setProperty("$START_DATE", "*");
		nodeMasterTimer.setProperty("$START_TIME", "00:00");
		nodeMasterTimer.setProperty("$EVENT_ON_CONFIRM", Boolean.TRUE);
		nodeTimers.addChild(nodeMasterTimer);
		config.addChild(nodeTimers);
		debug("timer config: " + nodeTimers.toString());
		return config;
	}

	private void debug(String str) {
		Logger.debug("Special Days timer: " + str);
	}
}
