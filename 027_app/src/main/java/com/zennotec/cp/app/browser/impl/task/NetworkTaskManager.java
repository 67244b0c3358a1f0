/*
 * Runs one worker thread that executes queued network tasks one at a time, running each task's
 * subtasks in order and reporting each result to that subtask's observer. Callers enqueue tasks
 * with addNetworkTask, which wakes the worker through the queue's monitor. Before each subtask the
 * worker blocks on networkLock until hasNetwork is true. That flag is read from the firmware
 * handler at construction and then updated by OSGi events on the LAN and WLAN up and down topics.
 * stopManager sets the stop flag, unregisters the event handler, clears the queue and wakes both
 * waits so the worker returns.
 */
package com.zennotec.cp.app.browser.impl.task;

import com.zennotec.cp.app.browser.impl.Logger;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class NetworkTaskManager extends Thread implements EventHandler {

	private final BundleContext bc;
	
	private List taskQueue;
	private boolean isStopped;
	
	private final Object networkLock = new Object();
	private boolean hasNetwork;
	private ServiceRegistration netEventHandlerReg;

	/**
	 * The thread is started last, after the queue, the event listener and the initial network
	 * state are in place, so the worker never runs before they are set.
	 */
	public NetworkTaskManager(final BundleContext bc) {
		super("BrowserApp: NetworkTaskManager");
		this.bc = bc;
		this.taskQueue = new LinkedList();
		addNetworkListener();
		this.hasNetwork = hasNetworkAccess();
		start();
	}
	
	public void stopManager() {
		if (Logger.isDebugOn()) Logger.debug("stop manager");
		isStopped = true;
		removeNetworkListener();
		synchronized (taskQueue) {
			taskQueue.clear();
			taskQueue.notify();
		}
		// wake the worker if it is waiting for the network
		synchronized (networkLock) {
			networkLock.notify();
		}
	}
	
	public void addNetworkTask(NetworkTask task) {
		if (isStopped) return;
		synchronized (taskQueue) {
			// A task that is already waiting in the queue (compared with equals) is not added
			// twice. A task that is currently executing has already been removed, so it can be
			// queued again.
			if(!taskQueue.contains(task)) {
				if (Logger.isDebugOn()) Logger.debug("add network task: " + task.getId());
				taskQueue.add(task);
				taskQueue.notify();
			}
		}
	}
	
	public void run() {
		while (!isStopped) {
			NetworkTask task = null;
			synchronized (taskQueue) {
				while(!isStopped && taskQueue.isEmpty()) {
					try {
						taskQueue.wait();
					} catch (InterruptedException e) {
					}
				}
				if (isStopped) return;
				// Tasks are taken from the head of the list, so they run in the order they were
				// added.
				task = (NetworkTask)taskQueue.remove(0);
			}
			
			NetworkSubtask[] subtasks = task.getSubtasks();
			
			if (Logger.isDebugOn()) Logger.debug("current task to execute: " + task.getId() + ", subtasks: " + subtasks.length);
			
			for (int i = 0; i < subtasks.length; i++) {
				if (isStopped) return;
				NetworkSubtask subtask = subtasks[i];
				synchronized (networkLock) {
					// The flag is checked again after every wake-up, because the same notify is
					// used for a network-up event and for stopManager.
					while(!isStopped && !hasNetwork) {
						try {
							if (Logger.isDebugOn()) Logger.debug("no network -> wait");	
							networkLock.wait();
						} catch (InterruptedException e) {
						}
					}
					if (isStopped) return;
				}
				if (Logger.isDebugOn()) Logger.debug("execute subtask: " + subtask.getId());
				
				boolean isSuccess = subtask.execute();
				
				if (Logger.isDebugOn()) Logger.debug("subtask execution " + (isSuccess ? "succeeded" : "failed"));
				Observer observer = subtask.getObserver();
				// Once the manager is stopped, observers are no longer notified, even for a
				// subtask that has just completed.
				if (!isStopped && observer != null) {
					if (Logger.isDebugOn()) Logger.debug("notify observer for finished task");
					observer.taskFinished(subtask, isSuccess);
				}
			}
		}
	}
	
	private boolean hasNetworkAccess() {
		// If no FirmwareHandler service is registered, network access is assumed and tasks run
		// without waiting.
		boolean state = true;
		ServiceReference refs = bc.getServiceReference(FirmwareHandler.class.getName());		
		if (refs != null) {
			FirmwareHandler fh = (FirmwareHandler)bc.getService(refs);
			state = fh.checkNetworkState();
			bc.ungetService(refs);
		}
		return state;
	}
	
	private void addNetworkListener() {
		final String[] topics ={"com/zennotec/fwh/lan-up", "com/zennotec/fwh/lan-down", "com/zennotec/fwh/wlan-up", "com/zennotec/fwh/wlan-down"};
		
		if (Logger.isDebugOn()) {
			final StringBuffer buff = new StringBuffer();
			buff.append("add network listener for topics: ");
			for (int i = 0; i < topics.length; i++) {
				buff.append(topics[i]);
				if (i != topics.length -1 ) {
					buff.append(", ");
				}
			}
			Logger.debug(buff.toString());
		}
		
		final Hashtable serviceProps	= new Hashtable(2);
		serviceProps.put("event.topics", topics );
				
		// register to osgi service registry for EventHandler and with the "event.topics" Hashtable we register for the topic
		netEventHandlerReg = bc.registerService(EventHandler.class.getName(), this, serviceProps);
		
	}
	
	private void removeNetworkListener() {
		if (netEventHandlerReg != null) {
			if (Logger.isDebugOn()) Logger.debug("remove network listener");
			netEventHandlerReg.unregister();
			netEventHandlerReg = null;
		}
	}
	
     public void handleEvent(final Event e) {
    	final String topic = e.getTopic();
    	if (Logger.isDebugOn()) Logger.debug("handle event: " + topic);
    	if("com/zennotec/fwh/lan-up".equals(topic) || "com/zennotec/fwh/wlan-up".equals(topic)) {
    		// Only up events wake the worker. A down event just clears the flag, so a subtask
    		// already running continues and the next subtask waits.
    		hasNetwork = true;
			synchronized (networkLock) {
				networkLock.notify();
			}
		} else if ("com/zennotec/fwh/lan-down".equals(topic) || "com/zennotec/fwh/wlan-down".equals(topic)) {
			hasNetwork = false;
		}
    }
}
