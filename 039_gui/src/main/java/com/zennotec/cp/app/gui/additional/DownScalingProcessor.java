package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.activator.Activator;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

/**
 * Class scales the images in background, one scaling request per run.
 * One scaling per moment can be maintained. If the next scaling comes before
 * the scaling is done, then previous scaling is interrupted and new one is
 * started immediately after.
 * 
 */

public class DownScalingProcessor implements Runnable {

	private FirmwareHandler firmware;

	/**
	 * Location of the image last requested for the scaling. Nulled after
	 * scaling is canceled, that helps to prevent image conversion;
	 */
	private String lastRequestedLocation = null;

	/**
	 * Location of the image which was downscaled at last. This image can be
	 * non-scaled image if original could not be scaled. If location if null,
	 * then either scalling is canceled or not started;
	 */
	private String lastScaledLocation = null;

	/**
	 * True if scalling is in progress
	 */
	private volatile boolean scaling = false;

	/**
	 * Fake object to monitor image scaling
	 */
	private Object scalingMonitor = new Object();

	/**
	 * Object to wait until thread starts to work
	 */
	private Object threadStartMonitor = new Object();

	/**
	 * True if scaler requests scalling thread to be started but we need to wait
	 * when thread has started. Without this we reach racing starter for
	 * scalling. Thread is started as many thrasds as scall requests happens.
	 */
	private boolean waitToThreadStart = false;

	/**
	 * Number of failed scalings since the last reset.
	 */
	private int errorCounter;
	
	/**
	 * We want to have static instance of the processor to get access to it from everywhere (GUI and containers)
	 */
	private static DownScalingProcessor staticInstance;

	/**
	 * Only the activator passes a non-null argument here; the new object replaces any earlier
	 * static instance returned by getInstance().
	 */
	protected DownScalingProcessor(Activator activator) {
		if (activator == null) {
			throw new IllegalArgumentException("you should not instantiate this class from here, use static method getInstance()");
		}
		staticInstance = this;
	}
	
	public static DownScalingProcessor getInstance() {
		return staticInstance;
	}

	/**
	 * The static reference is cleared before scaling is stopped, so getInstance() returns null
	 * from this point. Firmware is nulled last because stopScalling still calls it.
	 */
	protected void dispose() {
		staticInstance = null;
		stopScalling(); // no scaling after dispose.
		firmware = null;
	}

	protected void setFirmware(FirmwareHandler firmware) {
		this.firmware = firmware;
	}

	/**
	 * Cancels the current scaling, if any, and releases a requester waiting
	 * for the scaling thread to start.
	 */
	public void stopScalling() {
		if (Logger.isDebugOn(5)) {
			Logger.debug("Cancel scaling image from "
					+ lastRequestedLocation, null, 5);
		}
		try {
			// Both locations are cleared first, so getScaledImage throws for any request made
			// before the cancel.
			lastScaledLocation = null;
			lastRequestedLocation = null;
			// Wakes a requester blocked in scaleImage, which would otherwise wait forever for a
			// thread that may never run.
			synchronized (threadStartMonitor) {
				waitToThreadStart = false;
				threadStartMonitor.notify();
			}
			firmware.scaleImage(null, 0, 0); // with this call scaling operation
												// is canceled. Null is only
												// input parameter; 0 and 0 are
												// not used because of null.
		} catch (Throwable e) {
			// otherwise stupid stack trace in log
		}
	}

	/**
	 * Runnable that scales the last requested image. It first releases the
	 * requester waiting for the thread to start.
	 */
	public void run() {

		// Holding scalingMonitor for the whole run keeps scaleImage and getScaledImage out until
		// this scaling finishes or fails.
		synchronized (scalingMonitor) { 
			// we want exactly one scaler going on in one moment.

			if (Logger.isDebugOn(5)) {
				Logger.debug("Scaling thread started", null,
						5);
			}

			// The requester is released before the scaling starts, so it can queue a new request
			// without waiting for this one to complete.
			synchronized (threadStartMonitor) { // resume work of the
												// scalling requester
				waitToThreadStart = false;
				threadStartMonitor.notify();
			}
			scaling = true;
			try {
				// A null requested location, for example after a cancel, throws here and is
				// counted as a failed scaling.
				if (isBMP(lastRequestedLocation)) {
					if (Logger.isDebugOn(5)) {
						Logger
								.debug("Skip scaling for BMP image "
										+ lastRequestedLocation, null,
										5);
					}
					// BMP images are not scaled; the original location is used as the result.
					lastScaledLocation = lastRequestedLocation;
				} else {
					if (Logger.isDebugOn(5)) {
						Logger.debug("start scaling image from "
								+ lastRequestedLocation, null,
								5);
					}
					long t1 = System.currentTimeMillis();

					if (Boolean.getBoolean("bje.cp.scaling.debug")) { // make scalling slower for debugging
						Thread.sleep(2000);
					}

					// Firmware is null after dispose; in that case lastScaledLocation stays null
					// and getScaledImage throws.
					if (firmware != null) {
						lastScaledLocation = firmware.scaleImage(
								lastRequestedLocation, 800, 480);
						long t2 = System.currentTimeMillis();
						if (Logger.isDebugOn(5)) {
							Logger.debug("Successfully scaled image for " + (t2 - t1)
									+ " ms from " + lastRequestedLocation
									+ " to " + lastScaledLocation, null,
									5);
						}
					} else { // fimware is removed, so scaling is not done
						if (Logger.isDebugOn(5)) {
							Logger.debug("Scaler disposed, interupt scalling image "
									+ lastRequestedLocation, null,
									5);
						}
					}
				}
			} catch (Throwable e) {
				errorCounter++;
				// Only the first failure since the last reset is logged, unless debug level 5 is
				// on.
				if (errorCounter == 1 || Logger.isDebugOn(5)) { // once (we don't want long banner)
					String errorMessage = "Problem with scaling image from "
							+ lastRequestedLocation;
					Logger.error(errorMessage, e);
				}
				lastScaledLocation = null;
			}
			scaling = false;
		}
		if (Logger.isDebugOn(5)) {
			Logger.debug("Scaling thread finished", null,
					5);
		}
	}

	/**
	 * Requests scaling of the image; only one scaling can go on in one moment.
	 * 
	 * @param location -
	 *            location of the image to scale
	 */
	public void scaleImage(String location) {
		if (Logger.isDebugOn(5)) {
			Logger.debug("Request to scale " + location, null,
					5);
		}
		// run() holds scalingMonitor the whole time it is scaling, so a scaling in progress is
		// canceled before the lock is taken.
		if (scaling) {
			stopScalling();
		}
		synchronized (scalingMonitor) {
			lastScaledLocation = null;
			lastRequestedLocation = location;
			// The flag is set before the thread is started, so a thread that starts at once and
			// clears it cannot be missed by the wait below.
			waitToThreadStart = true;
		}

		Activator.exec(this, 1, "Image Downscaler for "
				+ location);

		// we use this instrument instead of
		// Thread#join() because we need to stop waiting when thread is started,
		// no more - just started, to be ahle to produce more scalling requests.
		synchronized (threadStartMonitor) {
			// The check and the wait share one lock with run(). Because of that, a notify sent
			// before this point is never lost.
			if (waitToThreadStart) {
				try {
					if (Logger.isDebugOn(5)) {
						Logger.debug("Wait scaling thread to start", null,
								5);
					}
					// This returns as soon as the thread has started, not when it has finished, so
					// further requests can cancel it.
					threadStartMonitor.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				if (Logger.isDebugOn(5)) {
					Logger.debug("Scaling thread already started", null,
							5);
				}
			}
		}
	}

	/**
	 * Returns the scaled image; blocks while scaling is in progress.
	 * 
	 * @param location -
	 *            location of the original image
	 * @return location of the scaled image. It can be equal to the original
	 *         image here - if scalling is not done. This method does not cause
	 *         any image scalling itself.
	 * @throws RuntimeException -
	 *             if no such original image is at process or scaling failed.
	 */
	public String getScaledImage(String location) {
		synchronized (scalingMonitor) { // we should not be in conflict with
										// scaling thread. If called while
										// scaling - it will just be blocked
										// till scaling is done.
			if (!location.equals(lastRequestedLocation)) {
				throw new RuntimeException("No scaled image yet for "
						+ location);
			} else {
				String result = lastScaledLocation; // may be null - if scaling is failed.
				if (result == null) {
					throw new RuntimeException("Null scaled image for "
							+ location);
				} else {
					if (Logger.isDebugOn(5)) {
						Logger.debug("Return downscaled " + result + " for "
								+ location, null, 5);
					}
					return result;
				}
			}
		}
	}

	/**
	 * Checks whether the image is a BMP file, which is not scaled.
	 * 
	 * @param location -
	 *            location of the image
	 * @return true if the file extension is "bmp"
	 */
	private boolean isBMP(String location) {
		// Extension check is case-insensitive; a name without a dot, or ending in a dot, is not
		// BMP.
		int i = location.lastIndexOf('.');
		if (i != -1) {
			String ext = location.substring(i + 1).toLowerCase();
			if (ext.equals("bmp")) {
				return true;
			}
		}
		return false;
	}

	public void resetErrorCounter() {
		errorCounter = 0;
	}
}
