/*
 * Renders the rows of a two-column camera archive list and fills in their snapshot icons in the
 * background. Column 0 is a button with the file name, and column 1 is a right-aligned timestamp
 * label. Each new button first gets a shared transparent placeholder, and its item and button are
 * appended as a pair to a shared queue. A loader thread started by setSize takes the pairs off,
 * loads and scales each image, and posts the icon change to the Qt thread. The queue is also the
 * lock and wait/notify monitor that guards size, counter and loader. close stops the loader and
 * drops pending pairs, and CameraArchivePanel calls it before setSize for each new data set.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.camera.CameraArchiveItem;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetrics;
import com.trolltech.qt.gui.QImage;
import com.trolltech.qt.gui.QPixmap;

import java.io.InputStream;
import java.util.LinkedList;

public class CameraArchiveListRenderer extends KListRenderer implements Runnable {

	/**
	 * Snapshot icon size in pixels, smaller on a 9-inch display; both the placeholder and every
	 * loaded image use it.
	 */
	private final int WIDTH = KUtils.is9Inch() ? 47 : 76;
	private final int HEIGHT = KUtils.is9Inch() ? 36 : 58;

	/**
	 * One placeholder instance shared by all buttons; the constructor fills it with transparency.
	 */
	private final QPixmap NULL_SNAPSHOT = new QPixmap(WIDTH, HEIGHT);
	/**
	 * Read once at class load; Boolean.getBoolean is true only when the system property equals
	 * "true", ignoring case.
	 */
	private static final boolean DEBUG_IMAGE_LOAD = Boolean
			.getBoolean("bje.cp.camera.archive.debug");

	/**
	 * Number of rows expected for the current data set; the loader stops after taking this many
	 * pairs.
	 */
	private int size;
	private int counter;
	/**
	 * The current loader thread; an older thread that finds it no longer matches returns.
	 */
	private Thread loader;
	boolean isRunning;
	/**
	 * Holds alternating entries in the order item, button, item, button.
	 */
	private LinkedList queue;

	public CameraArchiveListRenderer() {
		super();
		this.queue = new LinkedList();
		this.NULL_SNAPSHOT.fill(QColor.transparent);
	}

	/** {@inheritDoc} */
	public KScrollableComponent getCellComponent(KList list, Object element,
			int column) {

		CameraArchiveItem item = (CameraArchiveItem) element;

		KComponent component = null;
		// Any column other than 0 or 1 leaves component null, so null is returned.
		if (column == 0) {

			final KPushButton button = new KPushButton(item.getFileName());
			// The real snapshot replaces this placeholder later, from the loader thread.
			button.setIcon(getScaledSnapshot(item, button));
			button.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = button;

		} else if (column == 1) {
			KLabel label = new KLabel(DateUtils.getDateTimeStamp(item
					.getTimestamp(), true));
			label.setHorizontalAlignment(KComponent.ALIGNMENT_RIGHT);
			label.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			component = label;
		}

		return (KScrollableComponent) component;
	}

	/**
	 * Resets the loaded count and starts a new loader thread only for a non-empty list. A previous
	 * loader thread returns at its next check of the queue.
	 */
	void setSize(int size) {
		// size, counter and loader change together under the queue lock, so a waiting loader never
		// sees a half-updated state.
		synchronized (queue) {
			this.size = size;
			counter = 0;
			// Clearing the reference makes any older loader fail its loader == currentThread
			// check, even when size is 0 and no new thread starts.
			loader = null;
			if (size > 0) {
				isRunning = true;
				loader = new Thread(this, "Camera Archive Snapshot List Loader");
				loader.start();
			}
			// Wakes an old loader now rather than after its 1 s wait timeout, so it exits
			// promptly.
			queue.notifyAll();
		}
	}

	/** {@inheritDoc} */
	public boolean hasSize3() {
		return true;
	}

	/** {@inheritDoc} */
	public int getInsetBetweenColumns() {
		return super.COLUMN_INSETS.left;
	}

	/**
	 * Queue the passed CameraArchiveItem for asynchronous snapshot loading.
	 * 
	 * @param item
	 *            The item to get the snapshot for.
	 * @param button
	 *            The button that receives the snapshot once loaded.
	 * @return A transparent placeholder pixmap.
	 */
	private QPixmap getScaledSnapshot(CameraArchiveItem item, KPushButton button) {

		synchronized (queue) {
			// Always two entries in this order; run removes them the same way, so a pair must
			// never be split.
			queue.addLast(item);
			queue.addLast(button);
			queue.notifyAll();
		}

		return NULL_SNAPSHOT;
	}

	/**
	 * Get the width needed to display the archive in the date column.
	 * 
	 * @return The width needed to display the archive in the date column.
	 */
	public int getDateColumnWidth() {
		QFont font = KSkinManager.getFont("Defaults", "Font");
		QFontMetrics fm = new QFontMetrics(font);
		String pattern = DateUtils.getDateTimeStamp(System.currentTimeMillis(),
				false);
		// Width of the current date and time in the default skin font, plus the column inset and a
		// 2 px margin; for example, 120 px text and a 5 px inset give 127.
		return fm.width(pattern) + getInsetBetweenColumns() + 2;
	}

	/** {@inheritDoc} */
	public void run() {

		long start = System.currentTimeMillis();

		while (isRunning && counter < size) {
			CameraArchiveItem item = null;
			KPushButton button = null;

			synchronized (queue) {
				// The 1 s timeout makes the loop recheck isRunning and the loader reference even
				// if no notification arrives.
				while (isRunning && loader == Thread.currentThread()
						&& queue.size() == 0 && counter < size) {
					try {
						queue.wait(1000);
					} catch (InterruptedException e) {
						// ignore
					}
				}

				// Returns when closed or when setSize has replaced this thread with a newer
				// loader.
				if (!isRunning || loader != Thread.currentThread()) {
					return;
				}
				item = (CameraArchiveItem) queue.removeFirst();
				button = (KPushButton) queue.removeFirst();
				// Counted under the lock; together with size, it ends the outer loop.
				counter++;
			}

			// Loading happens outside the lock, so slow stream reads never block getCellComponent.
			InputStream input = null;
			QImage image = null;
			try {
				input = item.getInputStream();
				image = KSkinManager.loadImageFromStream(input);

				// Null or empty images are skipped, and so is any image loaded after close.
				if (isRunning && image != null && !image.isNull()) {

					// QImage.scaled(int, int) ignores aspect ratio, so every icon is exactly WIDTH
					// by HEIGHT.
					final QImage imageFinal = image.scaled(WIDTH, HEIGHT);
					final KPushButton buttonFinal = button;

					// The icon must be set on the Qt GUI thread; isRunning is checked again there
					// because close may run before the runnable does.
					QCoreApplication.invokeLater(new QTRunnable() {
						public void safeRun() {
							if (isRunning) {
								QPixmap pixmap = QPixmap.fromImage(imageFinal);
								if (isRunning && pixmap != null
										&& !pixmap.isNull()) {
									buttonFinal.setIcon(pixmap);
								}
							}
						}
					});

				}
			} catch (Exception e) {
				// A failure affects only this row; the loop continues with the next pair.
				Logger.error("Error creating camera archive snapshot image", e);
				e.printStackTrace();
			} finally {
				// The stream is closed even after a failure, and errors from close are ignored.
				if (input != null) {
					try {
						input.close();
					} catch (Exception e) {
						// ignore
					}
				}
				// Releases the native memory of the unscaled source; scaled returned a separate
				// image, so imageFinal is unaffected.
				if (image != null) {
					((QtJambiObject) image).dispose();
				}
			}
		}

		long end = System.currentTimeMillis();

		// Reports the elapsed time and how many pairs this loader took.
		System.out
				.println("Camera Archive Snapshot List Loader finished for "
						+ (end - start) + "ms for " + counter + " items.");
	}

	void close() {
		// Set before taking the lock, so a loader busy loading an image sees it at its next check.
		isRunning = false;
		synchronized (queue) {
			queue.notifyAll();
			// Pending pairs are dropped, so their buttons keep the placeholder.
			queue.clear();
		}
	}

}
