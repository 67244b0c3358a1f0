/*
 * Stand-in for the maker's sequence command provider (com.zalnoren.mbs.service.automation): the
 * CommandProvider of type "sequence". Running a sequence reads it from the registered
 * SequenceStores and runs its steps one after the other on a timer thread, each after its delay
 * (milliseconds after the previous step), through the rule engine's command dispatch. A sequence
 * runs (state 1) until its last step is due, then it is stopped (state 2).
 */
package com.zalnoren.mbs.service.automation.impl;

import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo;
import com.zalnoren.mbs.service.automation.command.sequence.spi.SequenceStore;

import java.util.Hashtable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;

public class SequenceCommandProviderImpl implements SequenceCommandProvider {

	public static final String COMMAND_TYPE = "sequence";

	private BundleContext bc;
	private RuleEngine engine;
	private ServiceRegistration reg;
	// the end time of each sequence run, by sequence id
	private final Hashtable ends = new Hashtable();
	private final ScheduledExecutorService steps = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "Automation sequences");
		t.setDaemon(true);
		return t;
	});

	public SequenceCommandProviderImpl(BundleContext bc, RuleEngine engine) {
		this.bc = bc;
		this.engine = engine;
		Hashtable props = new Hashtable();
		props.put("command_type", COMMAND_TYPE);
		reg = bc.registerService(new String[] { CommandProvider.class.getName(),
				SequenceCommandProvider.class.getName() }, this, props);
	}

	public void release() {
		reg.unregister();
		steps.shutdownNow();
	}

	public SequenceInfo getSequenceInfo(String sequenceId) {
		ServiceReference[] refs;
		try {
			refs = bc.getServiceReferences(SequenceStore.class.getName(), null);
		} catch (Exception e) {
			return null;
		}
		for (int i = 0; refs != null && i < refs.length; i++) {
			SequenceStore store = (SequenceStore) bc.getService(refs[i]);
			if (store == null) {
				continue;
			}
			try {
				SequenceInfo info = store.getSequenceInfo(sequenceId);
				if (info != null) {
					return info;
				}
			} catch (IllegalArgumentException e) {
				// not in this store
			} finally {
				bc.ungetService(refs[i]);
			}
		}
		return null;
	}

	/**
	 * Runs the sequence named by the event's command_id.
	 */
	public void handleEvent(Event event) {
		try {
			runCommand((String) event.getProperty("command_id"), event.getProperty("value"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void runCommand(String sequenceId, Object value) throws Exception {
		SequenceInfo info = getSequenceInfo(sequenceId);
		if (info == null) {
			throw new IllegalArgumentException("The sequence " + sequenceId + " is not available!");
		}
		CommandInfo[] commands = info.getCommands();
		long at = 0;
		for (int i = 0; commands != null && i < commands.length; i++) {
			final CommandInfo step = commands[i];
			at += Math.max(0, step.getDelay());
			steps.schedule(() -> engine.runCommand(step.getType(), step.getId(), null), at, TimeUnit.MILLISECONDS);
		}
		ends.put(sequenceId, Long.valueOf(System.currentTimeMillis() + at));
	}

	public long getExecutionTime(String sequenceId) {
		SequenceInfo info = getSequenceInfo(sequenceId);
		CommandInfo[] commands = info == null ? null : info.getCommands();
		long time = 0;
		for (int i = 0; commands != null && i < commands.length; i++) {
			time += Math.max(0, commands[i].getDelay());
		}
		return time;
	}

	public long getRemainingTime(String sequenceId) {
		Long end = (Long) ends.get(sequenceId);
		return end == null ? 0 : Math.max(0, end.longValue() - System.currentTimeMillis());
	}

	public int getState(String sequenceId) {
		return getRemainingTime(sequenceId) > 0 ? 1 : 2;
	}
}
