/*
 * Saves DefaultCPConfigurable objects on one background worker through a shared singleton queue.
 * addToQueue appends an object and either starts the worker or wakes it through the sync monitor.
 * run takes entries from the head of the queue and calls save() on each, then waits on sync until
 * more work arrives or release() clears running.
 */
package com.zennotec.cp.sys.config;

import com.zennotec.cp.impl.sys.lib.Activator;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.ArrayList;

public class WriteConfigManager implements Runnable {
	public static WriteConfigManager instance = null;
	
	private boolean running;
	private ArrayList queue;
	
	private Object sync = new Object();

	public static synchronized WriteConfigManager getInstance() {
		if (instance == null) {
			instance = new WriteConfigManager();
		}
		return instance;
	}
	
	private WriteConfigManager() {
		queue = new ArrayList();
	}
	
	public void run() {
		
		while (running) {
			
			while (queue.size() > 0) {
				DefaultCPConfigurable configurable = null;
				synchronized (queue) {
					configurable = (DefaultCPConfigurable) queue.remove(0);
				}
				
				if (configurable != null) {
					try {
						configurable.save();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (!running) {
				break;
			}
			
			synchronized (sync) {
				try {
					// Checks again under the lock, so work queued after the drain loop ended is
					// handled without waiting.
					if (running && queue.size() == 0) {
						sync.wait();
					}
				} catch (Exception e) {
				}
			}
		}
		
		running = false;
	}
	
	public void release() {
		stopRunning();
	}
	
	public synchronized void addToQueue(DefaultCPConfigurable configurable) {
		
		synchronized (queue) {
			// A configurable already waiting is moved to the tail, so it is queued only once and
			// saved once per drain.
			if (queue.contains(configurable)) {
				queue.remove(configurable);
			}
			queue.add(configurable);
		}
		
		if (!running) {
			startRunning();
		} else {
			synchronized (sync) {
				sync.notifyAll();
			}
		}
	}
	
	private void startRunning() {
		if (running) {
			return;
		}
		running = true;
		
		ThreadPoolManager threadPool = Activator.getThreadPoolManager();
		// Without a thread pool from the Activator, a plain named thread runs the worker instead.
		if (threadPool != null) {
			threadPool.execute(this, "WriteConfigManager");
		} else {
			new Thread(this, "WriteConfigManager").start();
		}
	}
	
	private void stopRunning() {
		running = false;
		
		synchronized (sync) {
			sync.notifyAll();
		}
	}
}
