package com.zennotec.cp.impl.sys.mielegw.connection;

import com.zennotec.cp.impl.sys.mielegw.HomebusProtocolHandler;
import com.zennotec.cp.impl.sys.mielegw.Logger;

import org.osgi.service.event.Event;

/**
 * Class for handling state update requests to the G@teway.
 */
public class HomebusPingManager implements Runnable {
	/** A reference to the Miele protocol handler */
	private HomebusProtocolHandler handler;
	/** running flag */
	private boolean running;
	/** thread timeout */
	private long timeout;

	/**
	 * Constructor.
	 * 
	 * @param handler
	 *            the active <em>HomebusProtocolHandler</em> instance
	 */
	public HomebusPingManager(HomebusProtocolHandler handler) {
		this.handler = handler;
		this.running = true;
	}

	/**
	 * Starts the ping manager.
	 * 
	 * @param timeout
	 *            the maximum time in millis between two consecutive requests to
	 *            the G@teway
	 */
	public void start(long timeout) {
		this.timeout = timeout;
		new Thread(this, "Miele Homebus Gateway Ping Manager Thread").start();
	}

	/**
	 * Stops the ping manager, waking up the running thread.
	 */
	public void stop() {
		this.running = false;
		synchronized (this) {
			notify();
		}
	}

	/**
     * Thread main loop.
     * 
     * @see java.lang.Runnable#run()
     */
	public void run() {
		// loadDevices runs immediately on start, then again after each wait.
		while (running) {
			try {
				// don't do anything if BA is being updated
				if (!Boolean.getBoolean("com.zennotec.update")) {
					handler.loadDevices();
				}
			} catch (Throwable t) {
				Logger.error(t.getMessage(), t);
			}

			// if the timeout is 0 then exit this thread
			if (timeout == 0) {
				return;
			}

			// we have a timeout value - are we still running?
			synchronized (this) {
				// running is checked under the lock, so a stop() that comes after this check still
				// wakes the wait through notify.
				if (running) {
					try {
						// wait until the timeout expires or we are notified
						wait(timeout);
					} catch (Throwable t) {
						// ignored
					}
				}
			}
		}
	}

	/**
     * Listens to:
     *   - update events
     *
     * @param event the event
     */
	public void handleEvent(Event event) {
		// if we're not running don't do anything
		if (!running) {
			return;
		}

		// for update events react only when the id is 2
		if (event.getTopic().equals("com/zennotec/update")) {
			Integer val = (Integer) event.getProperty("id");
			if (val == null || val.intValue() != 2) {
				return;
			}
		}

		// wake up the ping thread
		synchronized (this) {
			// This only cuts the current wait short, which causes an early reload; it does not
			// stop the thread.
			notify();
		}
	}
}
