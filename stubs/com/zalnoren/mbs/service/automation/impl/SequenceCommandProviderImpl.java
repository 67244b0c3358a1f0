/*
 * Stand-in for the maker's sequence command provider (com.zalnoren.mbs.service.automation): the
 * CommandProvider of type "sequence". Running a sequence reads it from the registered
 * SequenceStores and runs its steps one after the other on a timer thread, each after its delay
 * (milliseconds after the previous step), through the rule engine's command dispatch. A running
 * sequence can be interrupted, paused and resumed; a disabled sequence does not run.
 */
package com.zalnoren.mbs.service.automation.impl;

import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.mbs.service.automation.command.InterruptableCommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.CommandInfo;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceInfo;
import com.zalnoren.mbs.service.automation.command.sequence.spi.SequenceStore;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;

public class SequenceCommandProviderImpl implements SequenceCommandProvider, InterruptableCommandProvider {

	public static final String COMMAND_TYPE = "sequence";

	private BundleContext bc;
	private RuleEngine engine;
	private ServiceRegistration reg;
	private final ScheduledExecutorService steps = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "Automation sequences");
		t.setDaemon(true);
		return t;
	});
	/** The last run of each sequence, by its unique id. */
	private final Hashtable runs = new Hashtable();
	private final Vector disabled = new Vector();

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

	public synchronized void runCommand(String sequenceId, Object value) throws Exception {
		CommandInfo[] commands = getCommands(sequenceId);
		if (disabled.contains(sequenceId)) {
			return;
		}
		interrupt(sequenceId);
		Run run = new Run(commands);
		runs.put(sequenceId, run);
		run.schedule(0);
	}

	private CommandInfo[] getCommands(String sequenceId) {
		SequenceInfo info = getSequenceInfo(sequenceId);
		if (info == null) {
			throw new IllegalArgumentException("The sequence " + sequenceId + " is not available!");
		}
		CommandInfo[] commands = info.getCommands();
		return commands == null ? new CommandInfo[0] : commands;
	}

	public synchronized void quickRun(String sequenceId) throws Exception {
		CommandInfo[] commands = getCommands(sequenceId);
		for (int i = 0; i < commands.length && !disabled.contains(sequenceId); i++) {
			engine.runCommand(commands[i].getType(), commands[i].getId(), null);
		}
	}

	public synchronized int getState(String sequenceId) {
		Run run = (Run) runs.get(sequenceId);
		return run == null ? 0 : run.state;
	}

	public synchronized void enableSequence(String sequenceId, boolean enabled) {
		if (enabled) {
			disabled.remove(sequenceId);
		} else if (!disabled.contains(sequenceId)) {
			disabled.add(sequenceId);
			interrupt(sequenceId);
		}
	}

	public synchronized long getRemainingTime(String sequenceId) {
		Run run = (Run) runs.get(sequenceId);
		if (run == null || run.state == 2) {
			return 0;
		}
		long elapsed = run.state == 3 ? run.elapsed : System.currentTimeMillis() - run.start;
		return Math.max(0, run.total - elapsed);
	}

	public long getExecutionTime(String sequenceId) {
		return new Run(getCommands(sequenceId)).total;
	}

	public synchronized void interrupt(String sequenceId) {
		Run run = (Run) runs.get(sequenceId);
		if (run != null && run.state != 2) {
			run.cancel();
			run.state = 2;
		}
	}

	public synchronized void pause(String sequenceId) {
		Run run = (Run) runs.get(sequenceId);
		if (run != null && run.state == 1) {
			run.cancel();
			run.elapsed = System.currentTimeMillis() - run.start;
			run.state = 3;
		}
	}

	public synchronized void resume(String sequenceId) {
		Run run = (Run) runs.get(sequenceId);
		if (run != null && run.state == 3) {
			run.schedule(run.elapsed);
		}
	}

	/**
	 * One run of a sequence: each step at its time after the start (the sum of the delays up to
	 * it), the steps still to run, the state (1 running, 2 ended, 3 paused).
	 */
	private class Run {

		final CommandInfo[] commands;
		final long[] at;
		long total;
		int next;
		int state = 1;
		long start;
		long elapsed;
		final Vector futures = new Vector();

		Run(CommandInfo[] commands) {
			this.commands = commands;
			at = new long[commands.length];
			for (int i = 0; i < commands.length; i++) {
				total += Math.max(0, commands[i].getDelay());
				at[i] = total;
			}
		}

		void schedule(long from) {
			start = System.currentTimeMillis() - from;
			state = 1;
			for (int i = next; i < commands.length; i++) {
				final int step = i;
				futures.add(steps.schedule(() -> run(step), Math.max(0, at[i] - from), TimeUnit.MILLISECONDS));
			}
			futures.add(steps.schedule(() -> {
				synchronized (SequenceCommandProviderImpl.this) {
					if (state == 1) {
						state = 2;
					}
				}
			}, Math.max(0, total - from), TimeUnit.MILLISECONDS));
		}

		void run(int step) {
			synchronized (SequenceCommandProviderImpl.this) {
				if (state != 1 || step < next) {
					return;
				}
				next = step + 1;
			}
			engine.runCommand(commands[step].getType(), commands[step].getId(), null);
		}

		void cancel() {
			for (int i = 0; i < futures.size(); i++) {
				((java.util.concurrent.Future) futures.elementAt(i)).cancel(false);
			}
			futures.clear();
		}
	}
}
