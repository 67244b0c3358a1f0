/*
 * Runs a screensaver slideshow. A worker thread mounts the configured USB, SD or network share and
 * lists its image files. For each file it pre-scales the image with the down-scaling processor,
 * loads it as a pixmap on the GUI thread, and posts it back to the GUI thread, which shows it with
 * no effect, a fade, a fly-in or a wipe. The worker then waits on threadSync for the animation
 * time plus the configured interval; hideScreenSaverSpi clears threadRunning and notifies that
 * lock to stop it. imagePanel holds the current image, and a helper panel stacked above it carries
 * the moving image during fly-in and wipe. A missing share, an empty folder, repeated scaling
 * failures, a vanished card or a network error ends the loop through the service fallback.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPropertyAnimation;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.utils.DownScalingProcessor;
import com.zennotec.cp.sys.utils.FakeRandom;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class SlideshowPanel extends AbstractScreenSaverPanel implements Runnable {
	
	/**
	 * Transition codes used by showNextImage. random.nextInt(4) yields 0 to 3, so
	 * RANDOM_TRANSITION resolves to one of NO_TRANSITION, FADE, FLY_IN or WIPE.
	 */
	public final static int NO_TRANSITION = 0;
	public final static int FADE = 1;
	public final static int FLY_IN = 2;
	public final static int WIPE = 3;
	public final static int RANDOM_TRANSITION = 4;
	
	/**
	 * Length of one fade, fly-in or wipe. A fade away from an existing image takes twice this,
	 * because it fades out and then fades in.
	 */
	private static final int EFFECT_ANIMATION_DURATION = 1000; // ms

	/**
	 * Number of extra scaling attempts prescaleNextImage makes after the first one fails. Each
	 * attempt is preceded by a pause of SCALE_IMAGE_RETRY_TIMEOUT ms.
	 */
	private static final int SCALE_IMAGE_MAX_RETRIES = 3;
	private static final long SCALE_IMAGE_RETRY_TIMEOUT = 100;

	/** Frame counters of the running wipe and fly-in animations */
	public static int wipeAnimationFrames;
	/**
	 * These are static, so every instance shares them. Each is reset to zero before its animation
	 * starts and incremented by the helper panel's setters; finished() reads them only for debug
	 * logging.
	 */
	public static int flyInAnimationFrames;
	
	/**
	 * Counts load and close failures. Only the first increment logs, so a folder of bad files does
	 * not flood the log.
	 */
	private int errorCounter = 0;
	/**
	 * Holds the paths already reported through postScalingError, so each unscaled file is posted
	 * only once. It is created on first use.
	 */
	private Set errorSet = null;

	/**
	 * The worker thread sets this under threadSync, and hideScreenSaverSpi disposes and clears it
	 * under the same lock.
	 */
	private KImagesGenerator	imagesGenerator;

	/** Use to unmount share */ 
	private FSMount mount;

	/**
	 * Lower panel (z 10) holding the image on screen. It is package-visible, so the helper panel's
	 * finished() can copy a flown-in image into it.
	 */
	KPanel						imagePanel;

	/** Used to make our fly in and wipe animations */
	private KAnimationPanelHelper animationHelperPanel;

	/**
	 * Picks the effect when the configured transition is random, and picks the side for fly-in and
	 * wipe.
	 */
	private Random		random			= new Random();

	/**
	 * Created on the first fade and reused afterwards, unlike the fly-in and wipe animations,
	 * which are rebuilt for every image.
	 */
	KPropertyAnimation			fadeAnimation;
	private KPropertyAnimation	flyInAnimation;
	private KPropertyAnimation	wipeAnimation;

	/**
	 * How much time it'll take to perform current animation.
	 */
	private int					currentAnimationDuration;

	/** Object used to sync on thread from GUI thread */
	private Object				threadSync		= new Object();
	
	/**
	 * Main run flag. The worker loop reads it without the lock. hideScreenSaverSpi, scalingFailed,
	 * getNext and createImage clear it to end the slideshow.
	 */
	private boolean threadRunning;
	

	/**
	 * Creates the widget
	 */
	public SlideshowPanel() {
		super("screensaver-slideshow-panel");
	}

	/**
	 * Builds both panels over the parent's bounds, then starts the worker thread. The panels must
	 * exist first, because prescaleNextImage reads imagePanel's size on that thread.
	 */
	public boolean showScreenSaverSpi() {
		setBounds(getParent().getBounds());

		imagePanel = new KPanel("screensaver-slideshow-image");
		imagePanel.setBackgroundImageDrawStyle(0);
		imagePanel.setZValue(10);

		imagePanel.setBounds(getParent().getBounds());
		add(imagePanel);

		animationHelperPanel = new KAnimationPanelHelper(this);
		animationHelperPanel.setBackgroundImageDrawStyle(0);
		animationHelperPanel.setVisible(false);
		animationHelperPanel.setBounds(getParent().getBounds());
		animationHelperPanel.setZValue(20);
		add(animationHelperPanel);

		// This has to be after creation of dia panel!
		final Thread t = new Thread(this, "SlideShow Thread");
		
		// set the flag before starting the thread (MT)
		threadRunning = true;
		// threadRunning is already true here, so run() passes its first check.
		t.start();
		
		return false;
	}

	/**
	 * Return transition effect depending on dia transition effect which is
	 * stored as an actual index to the transition effect list in screen saver
	 * configuration constant.
	 */
	private byte getTransitionEffect() {
		// Maps the stored configuration index to a transition code: 2 is random, 3 fade, 4 wipe
		// and 5 fly-in. Any other value, including 0 and 1, means no transition.
		final byte trans = Activator.ssService.getDiaTransitionEffect();
		switch (trans) {
			case 2: {
				return RANDOM_TRANSITION;
			}
			case 3: {
				return FADE;
			}
			case 4: {
				return WIPE;
			}
			case 5: {
				return FLY_IN;
			}
			default: {
				return NO_TRANSITION;
			}
		}
	}

	/**
	 * Animations are destroyed first. Under threadSync the flag is then cleared, the waiting
	 * worker woken, the generator disposed and the share unmounted. run() publishes its generator
	 * under the same lock after rechecking the flag, so no generator or mount can appear after
	 * this block. The panels are destroyed last.
	 */
	public void hideScreenSaverSpi() {
		if (fadeAnimation != null) {
			fadeAnimation.destroy();
			fadeAnimation = null;
		}

		if (flyInAnimation != null) {
			flyInAnimation.destroy();
			flyInAnimation = null;
		}

		if (wipeAnimation != null) {
			wipeAnimation.destroy();
			wipeAnimation = null;
		}
		
		// tell the thread to stop
		synchronized (threadSync) {
			threadRunning = false;
			// Ends the worker's timed wait early so it sees threadRunning false instead of
			// sleeping out the interval.
			threadSync.notifyAll();

			if (imagesGenerator != null) {
				imagesGenerator.dispose();
				imagesGenerator = null;
			}

			unmountShare();
		}

		if (imagePanel != null) {
			imagePanel.destroy();
			imagePanel = null;
		}

		if (animationHelperPanel != null) {
			animationHelperPanel.destroy();
			animationHelperPanel = null;
		}
	}

	public int getTimerInterval() {
		// The configured interval is in seconds. For example, 10 becomes 10000 ms, which the
		// worker adds to currentAnimationDuration for its wait.
		return Activator.ssService.getDiaInterval() * 1000;
	}

	public void timeout() {
		/*
		 * Irrelevant because we use wait on lock object in worker thread
		 */
	}


	/**
	 * Picks a transition and stores in currentAnimationDuration how long it lasts. The worker
	 * thread adds that value to its wait before loading the next image.
	 */
	final void showNextImage(QPixmap next) {
		byte transition = getTransitionEffect();
		if (transition == RANDOM_TRANSITION) {
			transition = (byte) random.nextInt(4);
		}

		switch (transition) {
			case NO_TRANSITION:
			default:
				// With no effect the image is set at once, and no time is added to the worker's
				// wait.
				currentAnimationDuration = 0;
				imagePanel.setBackground(next);
				break;
			case FADE:
				currentAnimationDuration = fade(next);
				break;
			case FLY_IN:
				currentAnimationDuration = EFFECT_ANIMATION_DURATION;
				flyIn(next);
				break;
			case WIPE:
				currentAnimationDuration = EFFECT_ANIMATION_DURATION;
				wipe(next);
				break;
		}
	}
	
	/**
	 * Returns the fade's duration. With no previous image, the panel's opacity goes to 0, the new
	 * image is set and the panel fades in for 1000 ms. Otherwise the animation runs backward,
	 * fading the current image out. After 1000 ms a deferred callback is posted with the next
	 * image, and the total of 2000 ms is returned.
	 */
	private int fade(QPixmap nextImage) {
		if (fadeAnimation == null) {
			// Animates imagePanel's opacity linearly from 0.0 to 1.0 in 100 frames, updated every
			// 10 ms. startBackward runs it from 1.0 to 0.0.
			fadeAnimation = new KPropertyAnimation(imagePanel, "opacity", QEasingCurve.Type.Linear);
			fadeAnimation.setDuration(EFFECT_ANIMATION_DURATION);
			fadeAnimation.setFrames(100);
			
			fadeAnimation.setStartValue(new Double(0.0));
			fadeAnimation.setEndValue(new Double(1.0));
			
			fadeAnimation.setUpdateInterval(10);
		}

		QPixmap prevImage = null;
		final QBrush backBrush = imagePanel.getBackgroundBrush();
		// The previous pixmap can be recovered only from a KBrush background; any other brush
		// counts as no previous image.
		if (backBrush instanceof KBrush) {
			prevImage = ((KBrush)backBrush).getPixmap();
		}

		if (prevImage == null || prevImage.size().isEmpty()) {
			imagePanel.setOpacity(0.0);
			imagePanel.setBackground(nextImage);
			fadeAnimation.startForward();
			return EFFECT_ANIMATION_DURATION;
		} else {
			fadeAnimation.startBackward();

			// Show the next image once the backward animation is finished
			QCoreApplication.invokeLater(EFFECT_ANIMATION_DURATION,
					new SlideshowPanelFadeInNextImage(this, nextImage));
			return 2 * EFFECT_ANIMATION_DURATION;
		}
	}

	/**
	 * Places the helper panel a full panel width or height off-screen on a random side, then
	 * animates its position to 0. For example, with a width of 800 and side 0 the panel starts at
	 * x = -800, and the animation runs from -801 to 0. When the helper's finished() runs, it
	 * copies the image into imagePanel.
	 */
	private void flyIn(QPixmap nextImage) {
		final byte side = (byte) random.nextInt(4);

		// Each fly-in animates a different property or start value, so the previous animation
		// object is destroyed rather than reused.
		if (flyInAnimation != null) {
			flyInAnimation.destroy();
			flyInAnimation = null;
		}

		// sides: 0 left, 1 right, 2 top, 3 bottom
		if (side < 2) {
			// positionX is overridden in the helper panel, so each animated step also counts a
			// frame.
			flyInAnimation = new KPropertyAnimation(animationHelperPanel,
					"positionX", QEasingCurve.Type.Linear);

			if (side == 0) {
				animationHelperPanel.setX(-this.getWidth());
				flyInAnimation
						.setStartValue(new Double(-this.getWidth() - 1.0)); // +
				// 1
				// To
				// avoid
				// rounding
				// errors
			} else {
				animationHelperPanel.setX(this.getWidth());
				flyInAnimation
						.setStartValue(new Double(this.getWidth() + 1.0)); // +
				// 1
				// To
				// avoid
				// rounding
				// errors
			}

			// The other axis is pinned to 0, so the panel moves along a single axis.
			animationHelperPanel.setY(0.0d);

		} else {
			flyInAnimation = new KPropertyAnimation(animationHelperPanel,
					"positionY", QEasingCurve.Type.Linear);

			if (side == 2) {
				animationHelperPanel.setY(-this.getHeight());
				flyInAnimation.setStartValue(new Double(-this.getHeight() - 1.0));
			} else {
				animationHelperPanel.setY(this.getHeight());
				flyInAnimation
						.setStartValue(new Double(this.getHeight() + 1.0));
			}

			animationHelperPanel.setX(0.0d);
		}

		flyInAnimation.setEndValue(new Double(0.0d));

		flyInAnimation.setDuration(EFFECT_ANIMATION_DURATION);
		flyInAnimation.setFrames(100);
		flyInAnimation.setUpdateInterval(10);

		// The incoming image rides on the helper panel, which sits above imagePanel (z 20 against
		// 10).
		animationHelperPanel.setBackground(nextImage);
		animationHelperPanel.setVisible(true);

		SlideshowPanel.flyInAnimationFrames = 0;
		
		flyInAnimation.startForward();
	}

	/**
	 * The roles are the reverse of fly-in. The helper takes the old image on top, and imagePanel
	 * receives the new image underneath. Shrinking the helper's clip rectangle then uncovers the
	 * new image. Without a previous image the new one is simply set.
	 */
	private void wipe(QPixmap nextImage) {
		QPixmap prevImage = null;
		final QBrush backBrush = imagePanel.getBackgroundBrush();
		if (backBrush instanceof KBrush) {
			prevImage = ((KBrush)backBrush).getPixmap();
		}

		// If no prev image or imageSize is empty we cant make animation
		if (prevImage == null || prevImage.size().isEmpty()) {
			// Just show image without any transparency
			imagePanel.setBackground(nextImage);
			return;
		}

		animationHelperPanel.setBackground(prevImage);
		// Aligning the helper with imagePanel makes the old image cover the new one exactly until
		// the clip shrinks.
		animationHelperPanel.setPosition(imagePanel.x(), imagePanel.y());
		animationHelperPanel.setVisible(true);
		// setWipe creates a full-size clip rectangle on first use. finished() resets it
		// afterwards.
		animationHelperPanel.setWipe(true);

		imagePanel.setBackground(nextImage);

		final byte side = (byte) random.nextInt(4);

		if (wipeAnimation != null) {
			wipeAnimation.destroy();
			wipeAnimation = null;
		}

		// Offsets of the old image centred in the panel. The difference is truncated to int and
		// halved with integer division. For example, with a panel width of 801 and an image width
		// of 600, x = 100, so a left wipe moves the clip's left edge from 100 to 700.
		final double x = (int)(imagePanel.getWidth() - prevImage.width()) / 2;
		final double y = (int)(imagePanel.getHeight() - prevImage.height()) / 2;
		// sides: 0 left, 1 right, 2 top, 3 bottom
		switch (side) {
			case 0:
				wipeAnimation = new KPropertyAnimation(animationHelperPanel, "clipLeft", QEasingCurve.Type.Linear);
				// Math.max keeps every bound at least 1. When the image is wider than the panel, x
				// is negative and the start becomes 1.
				wipeAnimation.setStartValue(new Double(Math.max(1.0, x)));
				wipeAnimation.setEndValue(new Double(Math.max(1.0, x + prevImage.width())));

				break;
			case 1:
				// The right and bottom wipes move the far edge back toward the near one. The
				// helper's setters stop repainting once the clip width or height reaches zero.
				wipeAnimation = new KPropertyAnimation(animationHelperPanel, "clipRight", QEasingCurve.Type.Linear);
				wipeAnimation.setStartValue(new Double(Math.max(1.0, x + prevImage.width())));
				wipeAnimation.setEndValue(new Double(Math.max(1.0, x)));
				break;
			case 2:
				wipeAnimation = new KPropertyAnimation(animationHelperPanel, "clipTop", QEasingCurve.Type.Linear);
				wipeAnimation.setStartValue(new Double(Math.max(1.0, y)));
				wipeAnimation.setEndValue(new Double(Math.max(1.0, y + prevImage.height())));
				break;
			case 3:
				wipeAnimation = new KPropertyAnimation(animationHelperPanel, "clipBottom", QEasingCurve.Type.Linear);
				wipeAnimation.setStartValue(new Double(Math.max(1.0, y + prevImage.height())));
				wipeAnimation.setEndValue(new Double(Math.max(1.0, y)));
				break;
			default:
				break;
		}

		wipeAnimation.setDuration(EFFECT_ANIMATION_DURATION);
		wipeAnimation.setFrames(100);
		wipeAnimation.setUpdateInterval(10);

		// Reset so the debug count in finished() covers only this wipe.
		SlideshowPanel.wipeAnimationFrames = 0;
		
		wipeAnimation.startForward();
	}

	/**
	 * Get local path to directory for slideshow images. It will mount necessary
	 * share if necessary.
	 * 
	 * @return path to directory to show slideshow images from
	 */
	private File getSharePath() {
		// "USB" and "SD", in any case, mount local storage. Any other name is looked up in the
		// file-browser configuration as a network share with path, user and password. The result
		// is diaPath under the mount's local path. On failure, any Throwable included, the method
		// reports a fallback and returns null. mount is cleared first, so isNetworkShare and
		// unmountShare refer only to this attempt.
		final String diaShare = Activator.ssService.getDiaShare();
		final String diaPath = Activator.ssService.getDiaPath();
		final FSMountManager fsManager = Activator.getMountManager();

		mount = null;
		
		// A null or empty share name cannot be mounted, so the slideshow falls back with
		// NO_DIA_SHARE.
		if (diaShare == null || diaShare.length() == 0) {
			Logger.error("Cannot start slideshow, no dia share");
			Activator.ssService.fallback(
					1,
					"ScreenSaver.Message.Slideshow.NO_DIA_SHARE",
					null);

			return null;
		}

		try {
			if (diaShare.equalsIgnoreCase("USB")) {
				mount = fsManager.mountUSBStorage("CP-SCR");
			} else {
				if (diaShare.equalsIgnoreCase("SD")) {
					mount = fsManager.mountSDCardStorage("CP-SCR");
				} else {
					final String networkPath = Activator.getFileBrowserConfigProperty(
							diaShare, "NET_SHARE_PATH");
					final String username = Activator.getFileBrowserConfigProperty(
							diaShare, "NET_SHARE_USER");
					final String password = Activator.getFileBrowserConfigProperty(
							diaShare, "NET_SHARE_PWD");
					mount = fsManager.mountNetShare(networkPath, username,
							password, "CP-SCR");
				}
			}

			return new File(mount.getLocalPath(), diaPath);

		} catch (final Throwable e) {
			Logger.error("Cannot start slideshow from share: " + diaShare, e);
			Activator.ssService.fallback(
					1,
					"ScreenSaver.Message.Slideshow.DIA_SHARE_MOUNT_ERROR",
					null);
		}

		return null;
	}

	private boolean isNetworkShare() {
		// createImage uses this to tell a network failure apart from a removed card after a load
		// error.
		return mount != null && mount.getTargetType() == FSMount.TYPE_NET;
	}

	/**
	 * Unmounts the share used by the slideshow.
	 */
	private void unmountShare() {
		// Called under threadSync from hideScreenSaverSpi and run. mount is cleared even when
		// unmount throws.
		if (mount != null) {
			try {
				mount.unmount();
			} catch (IOException e) {
				Logger.error("Error unmounting share", e);
			}
			mount = null;
		}
	}

	/***************************************************************************
	 * Runnable implementation
	 **************************************************************************/

	public void run() {
		// Setup runs only while still running. It resolves the folder, which may mount the share,
		// and builds the generator; a slides order of 1 means alphabetic. If hideScreenSaverSpi
		// ran during setup, it found no generator to clean up, so this thread disposes the new one
		// and unmounts instead.
		if (threadRunning) {
			final File path = getSharePath();
			if (path == null) {
				return;
			}
	
			final KImagesGenerator generator = new KImagesGenerator(path, Activator.ssService
					.getDiaSlidesOrder() == 1);
			synchronized (threadSync) {
				if (threadRunning) {
					imagesGenerator = generator;
				} else {
					generator.dispose();
					unmountShare();
				}
			}
		}

		
		
		// Each pass pre-scales the file at nextIndex and then loads that same file through
		// getNext. After posting it, the thread waits, then hands it to freePrev. The loop ends
		// once threadRunning is cleared by teardown or by any of the error paths.
		while (threadRunning && imagesGenerator != null) {
			try {
				imagesGenerator.prescaleNextImage();
				if (threadRunning) {
					final QPixmap next = imagesGenerator.getNext();
					
					if (next != null) {
						// A successful load resets the counter, so the fallback happens only after
						// imageFiles.length failures in a row.
						imagesGenerator.consecutiveScalingErrors = 0;
						final QPixmap nextFinal = next;
						
						QCoreApplication.invokeLater(new SlideshowPanelShowNextImage(this, nextFinal));
			
						synchronized (threadSync) {
							try {
								// For example, a fade from an earlier image (2000 ms) with a 10 s
								// interval gives a 12000 ms wait. notifyAll from
								// hideScreenSaverSpi ends the wait early.
								threadSync.wait(currentAnimationDuration
										+ getTimerInterval());
							} catch (final Exception ignored) {
								//ignored;
							}
						}
						// Disposes the pixmap kept from the previous round and keeps this one.
						// Each pixmap therefore stays alive until its successor has been on screen
						// for a full cycle.
						imagesGenerator.freePrev(next);
					} else if (threadRunning) {
						// A null image is counted like a scaling failure toward the
						// consecutive-error limit.
						imagesGenerator.scalingFailed(new Exception(), null);
					}	
				}
			} catch (Exception e) {
				if (threadRunning) {
					imagesGenerator.scalingFailed(e, null);
				}
			}
		}
	}

	/***************************************************************************
	 * Class loads the image and does necessary scaling
	 **************************************************************************/
	class KImagesGenerator implements Comparator {
		/**
		 * The last pixmap shown. freePrev disposes it on the GUI thread through invokeAndWait, and
		 * dispose disposes it directly.
		 */
		QPixmap					imageToDispose	= null;

		/**
		 * The image that can be used next time we call it
		 */
		private QPixmap				nextImage		= null;

		/**
		 * Exception that occurred during image loading or scaling
		 */
		private RuntimeException	nextImageException	= null;

		private boolean				isAlphabetic;

		/**
		 * currentIndex is the file being loaded, and it stays -1 until the first getNext.
		 * nextIndex is the file prescaleNextImage scales next.
		 */
		private int					currentIndex	= -1;
		private int					nextIndex		= 0;

		/**
		 * Determines if the next image needs to be created <br>
		 * Accessed from both, thread teardown and thread context
		 */
		private boolean				disposed;

		/**
		 * Stays null when the folder is missing or has no images, and is set to null by dispose.
		 * prescaleNextImage and getNext check it before indexing.
		 */
		private File[]				imageFiles;

		private FakeRandom			fakeRandom;
		private DownScalingProcessor scalingProcessor = DownScalingProcessor.getInstance();
		/**
		 * Incremented by scalingFailed and reset by run after each successful load.
		 */
		private int consecutiveScalingErrors;

		/**
		 * Resets the processor's error counter. If root is not a directory, only the first
		 * occurrence is logged and imageFiles stays null, so getNext later falls back with
		 * NO_IMAGE_FILES. The filter accepts jpg, jpeg, png, gif and bmp by the text after the
		 * last dot, ignoring case: "a.JPG" passes, "README" does not.
		 */
		private KImagesGenerator(File root, boolean isAlphabetic) {
			scalingProcessor.resetErrorCounter();
			
			this.disposed = false;
			this.isAlphabetic = isAlphabetic;

			if (!root.exists() || !root.isDirectory()) {
				errorCounter++;
				if (errorCounter == 1) {
					Logger.error("[Slideshow] Not a directory " + root);
				}
				return;
			}

			final FilenameFilter imageFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (name != null) {
						final int i = name.lastIndexOf('.');
						if (i != -1) {
							final String ext = name.substring(i + 1)
									.toLowerCase();
							if (ext.equals("jpg") || ext.equals("jpeg")
									|| ext.equals("png") || ext.equals("gif")
									|| ext.equals("bmp")) {
								return true;
							}
						}
					}
					return false;
				}
			};

			File[] files = root.listFiles(imageFilter);
			if (files == null || files.length == 0) {
				if (Logger.isDebugOn()) {
					Logger.debug("[Slideshow] Empty directory " + root);
				}
				return;
			}

			if (isAlphabetic) {
				// Sorting uses compare, which orders file names with case-sensitive
				// String.compareTo, so "B.jpg" sorts before "a.jpg".
				Arrays.sort(files, this);
			}

			final int count = files.length;
			if (Logger.isDebugOn()) {
				Logger.debug("Total " + count + " images in slideshow folder "
						+ root);
			}

			this.imageFiles = files;
			// FakeRandom is sized by the file count and supplies the indexes for random order,
			// starting with the first one here.
			this.fakeRandom = new FakeRandom(this.imageFiles.length);
			if (!isAlphabetic) {
				this.nextIndex = this.fakeRandom.getNextInt();
			} else {
				this.nextIndex = 0;
			}
		}

		/**
		 * Prescales next image scheduled to  be displayed and stores the scaled version
		 * in the scaling processor.
		 * 
		 * This method is used by the SlideShow thread, not the main GUI thread.
		 */
		private void prescaleNextImage() {
			// Scales the file at nextIndex to imagePanel's size with the configured strategy. On
			// failure it stops the processor, sleeps 100 ms and calls scaleImage again without a
			// strategy, up to 3 times, quitting early once threadRunning is false. A retry that
			// succeeds returns at once. Exhausted retries and thrown exceptions both go to
			// scalingFailed.
			if (this.imageFiles == null) {
				return;
			}
			
			final File nextFile = this.imageFiles[nextIndex];
			final String nextLocation = nextFile.getAbsolutePath();
			
			if (scalingProcessor != null) {
				// Get the dimensions of the image panel's content area
				int width = (int) imagePanel.getWidth();
				int height = (int) imagePanel.getHeight();

				// Retry a limited number of times to scale the image.
				try {
				// ask the scalingProcessor to scale the candidate image with the scaling algorithm set by the config manager
				if (scalingProcessor.scaleImage(nextLocation, width, height, ImageScalingUtils.getScalingStrategy(Activator.ssService.getImageScalingType())) == false) {								
					for (int i = 0; threadRunning && i < SCALE_IMAGE_MAX_RETRIES; i++) {															
						scalingProcessor.stopScalling();
						try {
							Thread.sleep(SCALE_IMAGE_RETRY_TIMEOUT);
						} catch (Exception e){
							//nevermind
						}
						
						if (scalingProcessor.scaleImage(nextLocation, width, height)) {
							return;
						}
					}
					
					// scalling failed try to handle case ...
					// (but only if we are still running)
					if (threadRunning) {
						scalingFailed(null, nextLocation);
					}
				} else {
					return;
				}
				} catch (Exception ex) {
					scalingFailed(ex, nextLocation); 
				}
				
			}
		}

		/**
		 * Deals with failed scaling, eventually it "fallback"s and posts error
		 * 
		 * @param e maybe null exception
		 * @param fileLocation file that failed to scale
		 */
		private void scalingFailed(Exception e, String fileLocation) {
			// A new Exception is logged when none is given, so the log still carries a stack
			// trace. For example, with 5 files, the fifth failure in a row stops the worker and
			// reports SCALE_ERROR with the file path as its argument, if one is known.
			Logger.error("Cannot scale image from " + fileLocation,
					(e != null) ? e : new Exception());
			
			// increment consecutive errors counter
			consecutiveScalingErrors ++;

			if (consecutiveScalingErrors == this.imageFiles.length) {
				consecutiveScalingErrors = 0; // reset storage errors counter because we're planning 
				// to stop the thread
				threadRunning = false;
				Activator.ssService.fallback(
						1,
						"ScreenSaver.Message.Slideshow.SCALE_ERROR",
						(fileLocation != null) ? new Object[] { fileLocation }
								: null);
			}
		}

		public int compare(Object o1, Object o2) {
			return ((File) o1).getName().compareTo(((File) o2).getName());
		}

		/**
		 * This is called from the thread that is doing scaling
		 */
		private QPixmap createImage(int index) {
			// Asks the processor for the scaled copy's path, opens it and loads the pixmap on the
			// GUI thread with invokeAndWait. The result comes back through the nextImage and
			// nextImageException fields that loadImageFromStream fills. A null scaled path posts
			// one scaling error per file and yields null. The stream is closed in finally.
			final File imageFile = this.imageFiles[index];
			final String location = imageFile.getAbsolutePath();

			FileInputStream stream = null;
			QPixmap image = null;
			try {
				if (scalingProcessor != null) {
					String scaledLocation = scalingProcessor.getScaledImage(location);
					if (scaledLocation != null) {
						if (scaledLocation.equals(location) && Logger.isDebugOn()) {
							Logger.debug("WARNING!!!! NOT-scaled location : " + scaledLocation);
						}
						stream = new FileInputStream(scaledLocation);
						final FileInputStream finalStream = stream;

						/*
						 * Image creation is executed in the GUI thread.
						 */
						QCoreApplication.invokeAndWait(new KImagesGeneratorLoadImage(this, finalStream));

						// The rethrown exception lands in the Throwable handler below, which
						// checks for a removed card or a network failure.
						if (this.nextImageException != null) {
							throw this.nextImageException;
						}

						image = this.nextImage;
						// Cleared so a later load cannot return this pixmap a second time.
						this.nextImage = null;
					} else {
						// report each unscaled file only once
						if(errorSet==null) {
							errorSet= new HashSet();
						}
						if(!errorSet.contains(location)) {
							errorSet.add(location);
							Activator.postScalingError(location);
						}
					}
				}
			} catch (final Throwable e) {
				errorCounter++;
				if (errorCounter == 1) {
					Logger.error("Problem when loading slideshow image from "
							+ location, e);
				}

				// On a non-network mount, a file that no longer exists is taken to mean the card
				// was removed, and the slideshow stops.
				if (!isNetworkShare() && !imageFile.exists()) {
					// check for SD card
					Logger.debug("SD card removed");
					SlideshowPanel.this.threadRunning = false;
					Activator.ssService.fallback(
							1,
							"ScreenSaver.Message.Slideshow.SD_CARD_REMOVED",
							null);
				}

				// check for Network Slideshow
				if (isNetworkShare()) {
					// For a network share, any load failure stops the worker, halts scaling and
					// unmounts the share immediately.
					Logger.error("Network share problem!");
					SlideshowPanel.this.threadRunning = false;
					Activator.ssService.fallback(
							1,
							"ScreenSaver.Message.Slideshow.NETWORK_SHARE_ERROR",
							null);
					try {
						if (scalingProcessor != null) {
							scalingProcessor.stopScalling();
						}
					} catch (Throwable t) {
						Logger.error("stop scalling failed", t);
					}
					if ( mount != null) {
						try {
							if(Logger.isDebugOn()) {
								Logger.debug("Unmounting due to errors: " + mount);
							}
							mount.unmount();
						} catch (Exception ex) {
							Logger.error("Error unmounting share", ex);
						}
					}
				}
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (final IOException e) {
					errorCounter++;
					if (errorCounter == 1) {
						Logger.error("Cannot close file pointer to image "
								+ location, e);
					}
				}
			}

			// A null image is logged only when it is the first counted error, and null is returned
			// to the caller.
			if (image == null) {
				errorCounter++;
				if (errorCounter == 1) {
					Logger.error("Cannot load slideshow image from " + location);
				}
			} else {
				if (KUtils.SCALER_OVERZOOM_DISABLED) {
					QPixmap finalImage = image;
					// Shrinks on the GUI thread. The exception check below sits outside the try
					// block, so a failure here propagates to run()'s catch.
					QCoreApplication.invokeAndWait(new KImagesGeneratorShrinkImage(this, finalImage));

					if (this.nextImageException != null) {
						throw this.nextImageException;
					}

					// nextImage stays null when the image already fits, and the unshrunk pixmap is
					// kept.
					if (this.nextImage != null) {
						image = this.nextImage;
						this.nextImage = null;
					}
				}
			}

			return image;
		}

		/**
		 * Will return next image to be displayed
		 * 
		 * @return QPixmap
		 */
		private QPixmap getNext() {
			// Returns null without a fallback once disposed. With no files it stops the worker and
			// falls back. Alphabetic order wraps: with 3 files the indexes run 0, 1, 2, 0.
			// nextIndex moves ahead before the load, so the next prescale targets the following
			// file.
			if (disposed) {
				return null;
			}

			if (this.imageFiles == null || this.imageFiles.length == 0) {
				// Exit gracefully!!!!
				Logger.debug("No next image, folder is empty ");
				SlideshowPanel.this.threadRunning = false; // This worker thread
				// should now exit
				Activator.ssService.fallback(
						1,
						"ScreenSaver.Message.Slideshow.NO_IMAGE_FILES",
						null);
				return null;
			}

			if (isAlphabetic) {
				this.currentIndex = nextIndex;
				this.nextIndex = (nextIndex + 1) % this.imageFiles.length;
			} else {
				this.currentIndex = nextIndex;
				this.nextIndex = this.fakeRandom.getNextInt();
			}

			return createImage(this.currentIndex);
		}
		
		/**
		 * Loads the image from stream
		 * 
		 * @param stream input stream with image
		 */
		final void loadImageFromStream(FileInputStream stream) {
			// Runs on the GUI thread. The exception field is cleared first, so a failure from an
			// earlier load is not rethrown by createImage.
			this.nextImageException = null;
			try {
				this.nextImage = KSkinManager.loadPixmapFromStream(stream);
			} catch (final RuntimeException e) {
				this.nextImageException = e;
			}
		}

		/**
		 * Scales pixmap taking care of overzoom is disabled policy.
		 * 
		 * @param image pixmap to scale
		 */
		final void handleOverzoomDisabled(QPixmap image) {
			// Fits the pixmap inside the slideshow panel while keeping its aspect ratio, checking
			// width and then height. For example, 1600x1200 into 800x480 becomes 800x600 after the
			// width check and 640x480 after the height check. It only shrinks. When a scaled copy
			// is made the original is disposed; otherwise nextImage is null.
			this.nextImageException = null;
			try {
				double width = image.width();
				double height = image.height();
				boolean scaleFlag = false;
				
				double contWidth = SlideshowPanel.this.getWidth();
				double contHeight = SlideshowPanel.this.getHeight();

				if (width > contWidth) {
					height = height * contWidth / width;
					width = contWidth;

					scaleFlag = true;
				}

				if (height > contHeight) {
					width = width * contHeight / height;
					height = contHeight;

					scaleFlag = true;
				}

				if (scaleFlag) {
					this.nextImage = image.scaled((int) width, (int) height);
					image.dispose();
				} else {
					this.nextImage = null;
				}
			} catch (final RuntimeException e) {
				this.nextImageException = e;
			}
		}
		
		/**
		 * The previous pixmap is disposed before the new one is stored, and a null image leaves
		 * the kept one in place.
		 */
		private void freePrev(QPixmap image) {
			if (imageToDispose != null) {
				QCoreApplication.invokeAndWait(new KImagesGeneratorDisposeImage(this));
			}

			if (image != null) {
				imageToDispose = image;
			}
		}

		/**
		 * Called under threadSync from hideScreenSaverSpi or run. Clearing scalingProcessor makes
		 * prescaleNextImage and createImage skip their scaling work, and disposed makes getNext
		 * return null.
		 */
		private void dispose() {

			if (scalingProcessor != null) {
				scalingProcessor.resetErrorCounter();
				scalingProcessor.stopScalling();
				scalingProcessor = null;
			}
			
			disposed = true;
			imageFiles = null;

			if (imageToDispose != null) {
				imageToDispose.dispose();
				imageToDispose = null;
			}
		}
	}

	/***************************************************************************
	 * Small helper panel class for fly-in and wipe animations
	 **************************************************************************/
	public static class KAnimationPanelHelper extends KPanel {
		/**
		 * Selects clipped painting in paint() and the wipe branch in finished().
		 */
		private boolean			wipe;

		/** Clipping rectangle for wipe animation */
		private QRectF			clipRect;
		private final SlideshowPanel slideshow;

		public KAnimationPanelHelper(SlideshowPanel slideshow) {
			super("screensaver-slideshow-animation");
			this.slideshow = slideshow;
		}

		/**
		 * Target of the positionX animation; each call counts one fly-in frame before moving the
		 * panel.
		 */
		public void setPositionX(double x) {
			flyInAnimationFrames++;
			super.setPositionX(x);
		}

		public void setPositionY(double y) {
			SlideshowPanel.flyInAnimationFrames++;
			super.setPositionY(y);
		}

		/**
		 * clipRect is created once at the panel's current size and then reused.
		 */
		public void setWipe(boolean wipe) {
			this.wipe = wipe;
			if (wipe && this.clipRect == null) {
				this.clipRect = new QRectF(0, 0, this.getWidth(), this
						.getHeight());
			}
		}

		/**
		 * Once the clip has no width or height, the frame count and repaint are skipped, so the
		 * last visible frame stays until the panel is hidden.
		 */
		public void setClipRight(double value) {
			this.clipRect.setRight(value);
			if (this.clipRect.width() <= 0 || this.clipRect.height() <= 0) {
				return;
			}
			SlideshowPanel.wipeAnimationFrames++;
			repaint();
		}

		public void setClipLeft(double value) {
			this.clipRect.setLeft(value);
			if (this.clipRect.width() <= 0 || this.clipRect.height() <= 0) {
				return;
			}
			SlideshowPanel.wipeAnimationFrames++;
			repaint();
		}

		public void setClipTop(double value) {
			this.clipRect.setTop(value);
			if (this.clipRect.width() <= 0 || this.clipRect.height() <= 0) {
				return;
			}
			SlideshowPanel.wipeAnimationFrames++;
			repaint();
		}

		public void setClipBottom(double value) {
			this.clipRect.setBottom(value);
			if (this.clipRect.width() <= 0 || this.clipRect.height() <= 0) {
				return;
			}
			SlideshowPanel.wipeAnimationFrames++;
			repaint();
		}

		/**
		 * Called when the animation is finished; resets the wipe state or
		 * moves the flown-in image to the image panel.
		 */
		public void finished() {
			// After a wipe, the full clip is restored for the next one. After a fly-in, the
			// helper's pixmap is copied into imagePanel, so the image stays on screen once the
			// helper is hidden; this cast expects the KBrush background set by flyIn.
			if (wipe) {
				wipe = false;
				this.clipRect.setRect(0, 0, this.getWidth(), this.getHeight());

				if (Logger.isDebugOn()) {
					Logger.debug("WipeAnimationFrames: "
							+ SlideshowPanel.wipeAnimationFrames);
				}
			} else {
				this.slideshow.imagePanel
						.setBackground(((KBrush)this
								.getBackgroundBrush()).getPixmap());
				if (flyInAnimationFrames > 0 && Logger.isDebugOn()) {
					Logger.debug("FlyInAnimationFrames: "
							+ SlideshowPanel.flyInAnimationFrames);
				}
			}

			setVisible(false);
		}

		public void paint(QPainter painter, QStyleOptionGraphicsItem option,
				QWidget widget) {
			if (wipe) {
				// The painter's existing clip path is saved and restored around the clipped paint,
				// so later items are not clipped to the wipe rectangle. The path and clipRect are
				// then passed to KUtils.refQObject, with a debug label when DEBUG_PATH is set.
				final QPainterPath path = painter.clipPath();
				painter.setClipRect(this.clipRect);
				super.paint(painter, option, widget);
				painter.setClipPath(path);
				if (KUtils.DEBUG_PATH) {
					KUtils.refQObject("paint: +" + this + " handle=QPainterPath@", path);
				} else {
					KUtils.refQObject(path);
				}
				KUtils.refQObject(this.clipRect);
			} else {
				super.paint(painter, option, widget);
			}
		}
	}


}
