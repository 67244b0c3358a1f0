/*
 * Stand-in platform activator for the maker's automation engine bundle
 * (com.zalnoren.mbs.service.automation): starts the rule engine, which runs the rules of the
 * registered RuleStores when a condition provider posts a condition event, and the sequence
 * command provider (command type "sequence"), which runs the sequences of the registered
 * SequenceStores. Needs EventAdmin before it.
 */
package com.zalnoren.mbs.service.automation.impl;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private RuleEngine engine;
	private SequenceCommandProviderImpl sequences;

	public void start(BundleContext bc) {
		engine = new RuleEngine(bc);
		sequences = new SequenceCommandProviderImpl(bc, engine);
	}

	public void stop(BundleContext bc) {
		sequences.release();
		engine.release();
	}
}
