/*
 * Builds and runs the shell screen: a Qt graphics scene that holds an application area, a
 * navigation bar, a status bar and, in preview mode, a preview bar. The scene sits in a view that
 * reuses the splash-screen view when one exists. init loads the skin and then the desktop. Scene
 * mouse listeners sort each press by what lies under it, to decide on a tick sound and to arm a
 * long-press timer that enters the cleaning lock. Status-bar plugins are kept in a map guarded by
 * its own monitor and are registered as OSGi services. Many public methods are called off the Qt
 * main thread and pass their work to helper runnables through invokeLater or invokeAndWait. A
 * counter of overlapping items drives the callback's obscured notifications, and an import flag
 * keeps mouse input off until the import finishes.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.ApplicationTransitionAnimation;
import com.zennotec.cp.app.gui.additional.flag.Flag;
import com.zennotec.cp.app.gui.additional.flag.FlagData;
import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.ClickableExt;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KGraphicsView;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KMouseMotionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScene;
import com.zennotec.cp.app.gui.basic.KScrollPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUpdateBroker;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.dialogs.CleaningLock;
import com.zennotec.cp.app.gui.dialogs.DialogManager;
import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.dialogs.PINDialog;
import com.zennotec.cp.app.gui.dialogs.info.WarningInfo;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationListener;
import com.zennotec.cp.app.guimodel.EventInteractionGUI;
import com.zennotec.cp.app.guimodel.EventInteractionProvider;
import com.zennotec.cp.app.guimodel.FullscreenApplicationGUI;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.app.guimodel.spi.ShellCallback;
import com.zennotec.cp.app.guimodel.spi.ShellGUI;
import com.zennotec.cp.impl.gui.shell.plugins.EventNotificationPlugin;
import com.zennotec.cp.impl.gui.shell.plugins.KClock;
import com.zennotec.cp.impl.gui.shell.plugins.KStatusbarPluginLogin;
import com.zennotec.cp.impl.gui.shell.plugins.KStatusbarPluginPinTop;
import com.zennotec.cp.impl.gui.shell.ui.KNavigationBar;
import com.zennotec.cp.impl.gui.shell.ui.KNavigationButton;
import com.zennotec.cp.impl.gui.shell.ui.KStatusBar;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.rm.IPPControl;
import com.zennotec.cp.sys.settings.SystemSettings;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFrame;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsItemInterface;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Acts as the shell's own ApplicationGUI, with type "CP-SHELL" and instance id -1. It also listens
 * to KActions from the preview buttons, to OSGi events, to application life-cycle changes and to
 * scene item changes.
 */
public class KShellGUI implements ShellGUI, ApplicationGUI,
	KActionListener, EventHandler, ApplicationListener,
	KScene.SceneItemsListener
{

	/**
	 * clickType holds exactly one of these values at a time and is only tested with ==, so the bit
	 * pattern is never combined. It is NONE again after every release.
	 */
	private static final int NONE = 1;
	private static final int START_BUTTON = 2;
	private static final int CLICKABLE = 4;
	private static final int PREVENT_CLEAN_LOCK = 8;
	private static final int NOT_CLICKABLE = 16;

	/**
	 * Sentinel stored as a value in statusBarPlugins. It means the plugin is known but has no
	 * status component yet. It is always compared by identity.
	 */
	static final Object EMPTY_OBJECT = new Object();

	private BundleContext bc;
	private Activator activator;

	// THE VIEW THAT SHOWS THE KSCENE

	private QGraphicsView view;

	// THE MOST MAIN AREA LIKE DESKTOP AND PREVIEWBAR IS PLACED

	KScene scene;

	// THIS IS THE PANEL THAT CONTAINS ALL APPLICATIONS

	KPanel applicationArea;

	// THIS IS THE NAVIGATION BAR THAT CONTAINS MENUCONTAINER WHERE THE
	// APPLICATIONS ARE PLACED

	KNavigationBar navigationBar;

	// THIS IS THE STATUS BAR::

	KStatusBar statusBar;

	// THIS IS THE PREVIEW BAR

	private KPanel previewBar;
	/**
	 * Non-null only while a full-screen application is shown. showApplicationScreen uses it to
	 * pick the component to replace, and hideApplicationScreen clears it.
	 */
	private KComponent fullscreenApplicationUI;

	// BASIC UI ELEMENTS FOR PREVIEW BAR

	private KPushButton previewButton1;
	private KPushButton previewButton2;
	/**
	 * loadNavigationBarConfig leaves the navigation bar empty while this is false.
	 */
	private boolean skinLoaded;

	// STATUSBAR PLUGGINS::

	HashMap statusBarPlugins;

	// the time plugin

	private KClock sbClock;

	// this plugin is responsable for the pin on top functionality the red
	// thumbtack

	private KStatusbarPluginPinTop sbPluginPinTop;

	// this plugin is responsable for logout functionality the door

	private KStatusbarPluginLogin sbPluginLogin;

	// Event notification

	private EventNotificationPlugin sbEventNotifications;

	/**
	 * These registrations are kept so the services can be unregistered. The login registration
	 * exists only while the access level is non-zero.
	 */
	private ServiceRegistration clockRegistration;

	private ServiceRegistration pinRegistration;

	private ServiceRegistration loginRegistration;

	private ServiceRegistration eventNotifRegistration;

	// DIALOGS

	PINDialog pinDialog;
	CleaningLock cleaningLock;
	boolean isShowingCleaningLock;

	// PROJECT IMPORT

	private boolean isImportingProject;

	/**
	 * Set by projectImportStarted; no method of this class sets it back to false.
	 */
	boolean hasAtLeastOneProjectImport = false;
	boolean showImportMsg = true;

	// ApplicationTransitionAnimation for transitions between
	// APPLICATION_VIEW's
	ApplicationTransitionAnimation animation;

	/**
	 * userLoggedOut, touchEvent and setPinOnTopState skip the call while this is null.
	 */
	private ShellCallback callback;

	/**
	 * veryLongPressTimer runs only while the start button is held and the finger stays within
	 * range. mousePressedTimer runs from every press until its release.
	 */
	QTimer veryLongPressTimer;
	QTimer mousePressedTimer;
	/**
	 * Non-null only between a press and its release. isMouseMovePosWithinRange reads it, so that
	 * method may only run while a press is active.
	 */
	private KMouseEvent pressedEvent;
	private int clickType;

	/**
	 * Chosen once in the constructor by operating system.
	 */
	AnimatedCursor animCursor;

	/**
	 * Items reported added minus items removed, clamped at zero. The callback hears about it only
	 * on the 0 to 1 and 1 to 0 transitions.
	 */
	private int overlappingItemsCount;

	/**
	 * Rebuilt on each successful loadNavigationBarConfig and returned by getChildren. It is null
	 * before the first load.
	 */
	private KMenuGUI[] navigationBarMenus;

	private IdentifyPane identifyPane;


	/**
	 * Only stores references and picks the cursor here; the skin and scene are built later by
	 * init.
	 */
	public KShellGUI(BundleContext bc, Activator activator) {
		this.bc = bc;
		this.activator = activator;
		this.statusBarPlugins = new HashMap(20);

		if(KUtils.isLinux()) {
			animCursor = new LinAnimatedCursor();
		} else {
			animCursor = new WinAnimatedCursor();
		}

		// Blocks the constructing thread until the setup runnable has run on the Qt main thread,
		// so that setup is done before the constructor returns.
		QCoreApplication.invokeAndWait(new KShellGUIPressTimerSetup(this));
	}

	/**
	 * Adds " init" to the current thread's name while loading, so log lines can be told apart. The
	 * finally block restores the name even when loading fails.
	 */
	void init() {
		final Thread thread = Thread.currentThread();
		final String oldName = thread.getName();
		thread.setName(oldName + " init");

		Logger.info("Start loading skin ");

		try {
			// The skin is loaded before the desktop is built. If loadSkin throws, initDesktop and
			// updatePinOnTop are skipped and the Throwable is only logged.
			loadSkin();

			initDesktop();

			updatePinOnTop();

			Logger.info("Skin loaded");
		} catch(Throwable t) {
			Logger.error("didnot succeed to load the skin", t);
		} finally {
			thread.setName(oldName);
		}
	}

	void stop() {
		animCursor.release();
	}

	// SKIN
	private void loadSkin() {
		// first destroy if there was a skin already loaded
		KSkinManager.destroy();

		// now reload the skin

		int skin = getSkin();
		// The old skin is destroyed first so initialize replaces it. skinLoaded becomes true only
		// after initialize returns without throwing.
		KSkinManager.initialize(skin);
		skinLoaded = true;

		animCursor.skinChanged();
	}

	final void unloadSkin() {

		// The flag is cleared before the skin is destroyed, so a navigation bar load that starts
		// afterwards returns without building menus.
		skinLoaded = false;
		KSkinManager.destroy();
	}

	/**
	 * Maps the stored SKIN byte to the skin id: 1 gives 2, 2 gives 1, 3 gives 3. Without the
	 * preferences application the result is 2. Any other byte throws IllegalStateException; init
	 * catches it and logs it, but updateLogoProperties does not.
	 */
	private int getSkin() {
		ApplicationService appService =
			Activator.getApplicationService("CP-SYS-PREFS", -1);

		if(appService == null) {
			// we have no sys prefs app yet, use the default skin
			return 2;
		}

		// A missing SKIN property reads as 1, which maps to skin 2, the same as having no
		// preferences application.
		byte skin = ((DefaultCPConfigurable) appService).getByte("SKIN",
			(byte) 1);
		switch(skin) {
		case 1:
			return 2;
		case 2:
			return 1;
		case 3:
			return 3;
		default:
			throw new IllegalStateException("Unknown skin property: " + skin);
		}
	}

	private void updatePinOnTop() {
	}

	/**
	 * Writes the localized system-information labels, the right-to-left flag and the skin id to
	 * splash.properties. Each label falls back to its English default text.
	 */
	public void updateLogoProperties() {
		final SystemSettings systemSettings = Activator.getSystemSettings();
		final Locale language =
			(systemSettings != null ? systemSettings.getSystemLanguage()
				: Locale.getDefault());
		// Right-to-left is set only for Arabic and for Hebrew, which Java's Locale reports with
		// the legacy code "iw".
		final boolean isRTL =
			("ar".equals(language.getLanguage()) || "iw".equals(language.getLanguage()));
		final ApplicationService shellService =
			Activator.getApplicationService("CP-SHELL", -1);
		final ApplicationLocalizer localizer = shellService.getLocalizer();

		Properties props = new Properties();
		props.put("SYS.INFO",
			localizer.getLocalizedSystemMessage("SYS.INFO", null,
				"System Information"));
		props.put("SER.NUM",
			localizer.getLocalizedSystemMessage("SER.NUM", null,
				"Serial Number (Atmel):"));
		props.put("FW.VER",
			localizer.getLocalizedSystemMessage("FW.VER", null,
				"Firmware Version:"));
		props.put("MAC.ADDRESS",
			localizer.getLocalizedSystemMessage("MAC.ADDRESS", null,
				"MAC Address:"));
		props.put("IP.ADDRESS",
			localizer.getLocalizedSystemMessage("IP.ADDRESS", null,
				"IP Address:"));
		props.put("NET.MASK",
			localizer.getLocalizedSystemMessage("NET.MASK", null,
				"Network Mask:"));
		props.put("GW.ADDRESS",
			localizer.getLocalizedSystemMessage("GW.ADDRESS", null,
				"Gateway Address:"));
		props.put("SYS.RTL", String.valueOf(isRTL));

		// also save the current skin to the splash screen properties
		final int skinId = getSkin();
		props.put("BOOT.SKIN", String.valueOf(skinId));

		// now save it to "local storage" area
		FileOutputStream fos = null;

		try {
			fos =
				new FileOutputStream(System.getProperty("mbs.storage.root",
					"storage") + "/splash.properties");
			// On success the stream is closed inside the try. The catch closes it again only after
			// an IOException, and ignores any error from that close.
			props.store(fos, "Generated by CP");
			fos.close();

			if(Logger.isDebugOn()) {
				Logger.debug("splash properties saved to: " +
					System.getProperty("mbs.storage.root", "storage") + "/splash.properties");
			}
		} catch(IOException ex) {
			if(fos != null) {
				try {
					fos.close();
				} catch(Exception e) {
					// quietly
				}
			}

			// A write failure is logged and not rethrown, so the caller goes on with the old
			// splash file.
			Logger.error("Cannot create logo page prop file.", ex);
		}
	}

	// DESKTOP AND GFX INITAILIZATION

	void showFrame() {
		// Scans every top-level widget for a graphics view named like the splash screen, so it can
		// be reused. If several match, the last one found wins.
		final List allWidgets = QApplication.allWidgets();

		for(int i = 0; i < allWidgets.size(); i++) {
			final Object widget = allWidgets.get(i);

			// reuse the splash screen view if there is one

			if(widget instanceof QGraphicsView) {
				
				final QGraphicsView v = (QGraphicsView) widget;
				if("BJE3.0 Splashscreen"
					.equals(((QObject) v).objectName())) {
					view = (QGraphicsView) widget;
				}
			} else if(widget instanceof QFrame) {}
		}

		// The scene must exist before initView, because initView hands it to the view.
		initScene();
		initView();
	}

	/**
	 * A new view gets the splash-screen object name, so a later showFrame finds and reuses it.
	 */
	private void initView() {
		if(view == null) {
			view = new KGraphicsView(scene);
			((QObject) view)
				.setObjectName("BJE3.0 Splashscreen");
		}

		else {
			// The view's scene is swapped only when it differs. initView on KGraphicsView still
			// runs in both cases.
			final boolean changingScene = (view.scene() != scene);

			if(changingScene) {
				// A custom-typed event is delivered to the view synchronously, before setScene,
				// and is then passed to refQObject.
				final QEvent dummy = new QEvent(QEvent.Type.resolve(1234));
				QCoreApplication.sendEvent(view, dummy);
				view.setScene(scene);

				KUtils.refQObject(dummy);
			}

			KGraphicsView.initView(view);
		}

		// Runs on every path, so the window is always shown, raised and activated at the end.
		showComfortPanelWindow();
	}

	/**
	 * A release at (-1,-1) always ticks. Otherwise it ticks only if the press was classed
	 * CLICKABLE or START_BUTTON. Even then a release inside a scroll panel that moved 5 or more
	 * pixels on either axis is silent. For example, a press at (100,200) on a list row released at
	 * (100,207) gives no tick.
	 */
	private boolean shouldPlayTick(KMouseEvent event) {
		if(event.x == -1 && event.y == -1) {
			return true;
		}

		// we can't play from over wrong clickable items.

		if((clickType == CLICKABLE || clickType == START_BUTTON) &&
			pressedEvent != null) {
			if(isInScrollPanel(scene.itemAt(event.x, event.y)) &&
				!isMouseMovePosWithinRange(event.x, event.y)) {
				return false;
			}
			return true;
		}

		return false;
	}

	private void initScene() {
		if(scene == null) {
			// Bounds depend on preview mode. An existing scene is reset in place rather than
			// replaced.
			scene =
				new KScene(isPreviewMode() ? GUIConstants.getPreviewSceneBounds()
					: GUIConstants.getSceneBounds());
		} else {
			scene.reset(isPreviewMode() ? GUIConstants.getPreviewSceneBounds()
				: GUIConstants.getSceneBounds());
		}

		scene.addMouseListener(new KMouseListener() {
			public void mouseReleased(KMouseEvent event) {
				// shouldPlayTick must run before pressedEvent and clickType are cleared below,
				// because it reads both of them.
				if(shouldPlayTick(event)) {
					Activator.playTick();
				}

				removeVeryLongPressTimer();
				removeMousePressedTimer();
				pressedEvent = null;
				clickType = NONE;
				touchEvent();
			}

			public void mousePressed(KMouseEvent event) {
				pressedEvent = event;
				// The press is classified once, at press time, and that class decides the tick at
				// release.
				clickType = getClickType(event.x, event.y);

				// Only the start button arms the very-long-press timer.
				if(clickType == START_BUTTON) {
					// start time for very long press
					addVeryLongPressTimer(event.x, event.y);
				}

				addMousePressedTimer();
				touchEvent();
			}
		});

		scene.addMouseMotionListener(new KMouseMotionListener() {
			public void mouseDragged(KMouseEvent event) {
				// Dragging 5 or more pixels away cancels only the long-press timer;
				// mousePressedTimer keeps running until release.
				if(pressedEvent != null) {
					if(!isMouseMovePosWithinRange(event.x, event.y)) {
						removeVeryLongPressTimer();
					}
				}
			}
		});

		scene.addSceneItemsListener(this);
	}

	/**
	 * Order of checks: an enabled scroll component is swapped for its list row; the start button
	 * wins next; an empty spot is NOT_CLICKABLE. An enabled Clickable whose playTickAt accepts the
	 * local point is CLICKABLE. Otherwise a ClickableExt whose stopCleaningLock accepts it is
	 * PREVENT_CLEAN_LOCK, and everything else is NOT_CLICKABLE.
	 */
	private int getClickType(int x, int y) {
		Object item = scene.itemAt(x, y);

		// MUST DO ONE MORE TRY BECAUSE SCROLL_PANEL ITEMS DONT HAVE A TICK
		if(item instanceof KScrollableComponent &&
			((QGraphicsItemInterface) item).isEnabled()) {
			final Object clickableItem = ((KScrollableComponent) item).getListRow();
			if(clickableItem != null) {
				item = clickableItem;
			}
		}

		// special case for the start button
		if(item != null && navigationBar != null &&
			item == navigationBar.getStartButton()) {
			return START_BUTTON;
		}

		if(item == null) {
			return NOT_CLICKABLE;
		}

		final QPointF componentCoordinates =
			((QGraphicsItemInterface) item).mapFromScene(x, y);

		// Local coordinates are truncated toward zero, so 12.9 becomes 12.
		final int eventX = (int) componentCoordinates.x();
		final int eventY = (int) componentCoordinates.y();

		// we can't play from over wrong clickable items.

		if(((QGraphicsItemInterface) item).isEnabled()) {
			if(item instanceof Clickable) {
				if(((Clickable) item).playTickAt(eventX, eventY)) {
					return CLICKABLE;
				}
				if(item instanceof ClickableExt) {
					if(((ClickableExt) item).stopCleaningLock(eventX, eventY)) {
						return PREVENT_CLEAN_LOCK;
					}
				}
			}
		}

		return NOT_CLICKABLE;
	}

	private void addVeryLongPressTimer(int x, int y) {
		// QTimer.start restarts a timer that is already running, so a new press always starts a
		// full interval.
		veryLongPressTimer.start();
	}

	private void removeVeryLongPressTimer() {
		veryLongPressTimer.stop();
	}

	private void addMousePressedTimer() {
		mousePressedTimer.start();
	}

	private void removeMousePressedTimer() {
		mousePressedTimer.stop();
	}

	/**
	 * Walks up the parent chain with recursion. It returns true if the item or any ancestor is a
	 * KScrollPanel, and false at the root or for null.
	 */
	private boolean isInScrollPanel(QGraphicsItemInterface item) {
		if(item == null) {
			return false;
		}

		// checking the item param itself
		boolean isScrollable = item instanceof KScrollPanel;
		if(isScrollable) {
			return true;
		}

		// checking recursively all parent items
		QGraphicsItemInterface parent = item.parentItem();
		if(parent == null) {
			return false;
		}

		return isInScrollPanel(parent);
	}

	private boolean isMouseMovePosWithinRange(int x, int y) {
		// Uses strict less-than on both axes: a 4-pixel move is within range, a 5-pixel move is
		// not.
		return Math.abs(pressedEvent.x - x) < 5 &&
			Math.abs(pressedEvent.y - y) < 5;
	}

	protected void veryLongPress() {
		// The timer is stopped first so the lock is entered only once per press.
		veryLongPressTimer.stop();

		Activator.enterCleanLock();
	}

	private void initDesktop() {
		if(Logger.isDebugOn()) {
			Logger.debug("init desktop");
		}
		// Builds the parts in order. showFrame creates the scene, the status bar must exist before
		// registerStaticStatusPlugins reads its clock, and only then are the three parts added to
		// the content pane.
		showFrame();

		// init content panel

		initApplicationArea();

		// init BAR
		initNavbar();
		initStatusbar();
		registerStaticStatusPlugins();

		scene.getContentPane().add(applicationArea);
		scene.getContentPane().add(statusBar);
		scene.getContentPane().add(navigationBar);

		// PREVIEWBAR

		if(isPreviewMode()) {
			// The preview bar goes straight into the scene rather than the content pane, and its z
			// value of 1000 keeps it above the content.
			initPreviewBar();

			scene.addItem(previewBar);
		}

		// The first time update is queued on the Qt main thread instead of run inline.
		QCoreApplication.invokeLater(new KShellGUITimeUpdate(this));

		DialogManager.reset();
	}

	private void initPreviewBar() {
		previewBar = new KPanel("preview bar");
		previewBar.setBounds(GUIConstants.getPreviewBarBounds());
		previewBar.setZValue(1000);

		previewButton1 =
			createPreviewButton(Activator.getLocalizedString("Preview.Edit.Navigation"));
		// Splits the bar into two buttons with a 2-pixel gap. For a bar 800 wide, the first spans
		// x 0 to 399 and the second x 401 to 800.
		previewButton1.setBounds(0, 0, previewBar
			.getWidth() / 2d -
			1, previewBar.getHeight());

		previewButton2 =
			createPreviewButton(Activator.getLocalizedString("Preview.Edit.Page"));
		previewButton2
			.setBounds(previewBar.getWidth() / 2d +
				1, 0, previewBar.getWidth() / 2d - 1, previewBar.getHeight());

		previewBar.add(previewButton1);
		previewBar.add(previewButton2);

		// Both buttons report to releasedShort, which tells them apart by source.
		previewButton1.addKActionListener(this);
		previewButton2.addKActionListener(this);
	}

	private KPushButton createPreviewButton(String text) {
		final KPushButton button = new KPushButton(text, false, true);
		button.setFunctionLineColor(QColor.transparent,
			QColor.transparent);
		button.setShadow(null);
		button.setRounded(0);
		return button;
	}

	private void registerStaticStatusPlugins() {

		// The clock component comes from the status bar, so initStatusbar must have run first.
		sbClock = (KClock) statusBar.getClockPlugin();

		clockRegistration =
			bc
				.registerService(
					KStatusBarPlugin.class.getName(),
					sbClock, null);

		sbPluginPinTop = new KStatusbarPluginPinTop(this);
		pinRegistration =
			bc
				.registerService(
					KStatusBarPlugin.class.getName(),
					sbPluginPinTop, null);

		// The login plugin is created now but registered only when accessLevelChanged reports a
		// non-zero level.
		sbPluginLogin = new KStatusbarPluginLogin(this);
		// will register when access level changed

		// register the event notification plugin
		sbEventNotifications = new EventNotificationPlugin();
		eventNotifRegistration =
			bc
				.registerService(
					KStatusBarPlugin.class.getName(),
					sbEventNotifications, null);
	}

	/**
	 * Each plugin is unregistered only if it has a live registration, then destroyed and nulled. A
	 * second call does nothing.
	 */
	private void removeStaticStatusPlugins() {
		if(sbClock != null) {
			if(clockRegistration != null) {
				clockRegistration.unregister();
				clockRegistration = null;
			}
			sbClock.destroy();
			sbClock = null;
		}

		if(sbPluginPinTop != null) {
			if(pinRegistration != null) {
				pinRegistration.unregister();
				pinRegistration = null;
			}
			sbPluginPinTop.destroy();
			sbPluginPinTop = null;
		}

		if(sbPluginLogin != null) {
			if(loginRegistration != null) {
				loginRegistration.unregister();
				loginRegistration = null;
			}

			sbPluginLogin.destroy();
			sbPluginLogin = null;
		}

		if(sbEventNotifications != null) {
			if(eventNotifRegistration != null) {
				eventNotifRegistration.unregister();
				eventNotifRegistration = null;
			}

			sbEventNotifications.destroy();
			sbEventNotifications = null;
		}
	}

	/**
	 * Keeps every known plugin but sets its value back to the sentinel, so the next initStatusbar
	 * calls createStatusComponent again. Overwriting an existing key does not change the map's
	 * structure, so the open iterator stays valid.
	 */
	private void removePermanentStatusPlugins() {
		synchronized(statusBarPlugins) {
			final Set keySet = statusBarPlugins.keySet();
			if(keySet != null) {
				final Iterator iterator = keySet.iterator();
				if(iterator != null) {
					while(iterator.hasNext()) {
						final KStatusBarPlugin plugin =
							(KStatusBarPlugin) iterator.next();
						statusBarPlugins.put(plugin, EMPTY_OBJECT);
					}
				}
			}
		}
	}

	public void addStatusBarPlugin(final KStatusBarPlugin plugin) {
		// Adding is queued on the Qt main thread and does not wait.
		QCoreApplication.invokeLater(new KShellGUIStatusBarPluginAdd(this, plugin));
	}

	public void removeStatusBarPlugin(final KStatusBarPlugin plugin) {
		KComponent statusComponent = null;

		synchronized(statusBarPlugins) {
			// If the plugin is absent, remove returns null; null and the sentinel both leave
			// statusComponent null, and the overload below then does nothing.
			Object previousPlugin = statusBarPlugins.remove(plugin);
			if(previousPlugin != EMPTY_OBJECT) {
				statusComponent = (KComponent) previousPlugin;
			}
		}

		if(Logger.isDebugOn()) {
			Logger.debug("remove status bar plugin: " + plugin);
		}

		removeStatusBarPlugin(statusComponent, plugin.getStatusbarPosition());
	}

	private void removeStatusBarPlugin(final KComponent pluginComponent,
		final int index)
	{
		if(pluginComponent != null && statusBar != null &&
			QApplication.instance() != null) {
			// Runs on the Qt main thread and waits for it to finish. It is skipped when there is
			// no component, no status bar or no QApplication.
			QCoreApplication.invokeAndWait(new KShellGUIStatusBarPluginRemove(this, pluginComponent, index));
		}
	}

	public void updateStatusBarPlugin(final KStatusBarPlugin plugin) {
		// Only queues a reposition of all plugins; the plugin passed in is not read here.
		QCoreApplication.invokeLater(new KShellGUIStatusBarPluginReposition(this));
	}

	private void initApplicationArea() {
		applicationArea = new KPanel("application area", true);
		applicationArea.setBounds(GUIConstants.getContentBounds());
	}

	/**
	 * Builds a new status bar and adds every known plugin at its own position. A sentinel value
	 * causes a new component to be created, and a stored component is reused. Any Throwable is
	 * logged, so the bar may end up holding only some plugins.
	 */
	private void initStatusbar() {
		try {
			statusBar = new KStatusBar();

			synchronized(statusBarPlugins) {
				final Set keySet = statusBarPlugins.keySet();
				if(keySet != null) {
					final Iterator iterator = keySet.iterator();
					if(iterator != null) {
						while(iterator.hasNext()) {
							final KStatusBarPlugin plugin =
								(KStatusBarPlugin) iterator.next();

							KComponent statusComponent = null;
							final Object object = statusBarPlugins.get(plugin);

							if(object == EMPTY_OBJECT) {
								statusComponent = plugin.createStatusComponent();
							} else {
								statusComponent = (KComponent) object;
							}

							if(Logger.isDebugOn()) {
								Logger.debug("add status bar plugin: " + plugin);
							}

							statusBarPlugins.put(plugin, statusComponent);
							statusBar.addPlugin(statusComponent,
							                    plugin.getStatusbarPosition());
						}
					}
				}
			}
		} catch(Throwable t) {
			Logger.error("error in status bar initialization", t);
		}
	}

	private void initNavbar() {
		navigationBar = new KNavigationBar(this);
	}

	public KNavigationBar getNavigationBar() {
		return navigationBar;
	}

	public KStatusBar getStatusBar() {
		return statusBar;
	}

	public void reloadNavigationBar() {

		final Runnable reloadRunnable = new Runnable() {
			public void run() {
				KMenu.closeOpenedMenuSync();

				KMenu.clearSelectedMenuProps();

				loadNavigationBarConfig();
			}
		};

		// Runs at once on the Qt main thread and is queued from any other thread.
		if(KUtils.isQTMainThread()) {
			reloadRunnable.run();
		} else {
			QCoreApplication.invokeLater(reloadRunnable);
		}
	}

	protected void unloadNavigationBarConfig() {
		updatePinOnTop();

		Logger.info("clear navigation bar");

		if(Logger.isDebugOn()) {
			Logger.debug("SHELL NAVBAR cleared");
		}
		if(navigationBar != null) {
			navigationBar.removeAll();
		}
	}

	/**
	 * Always clears the bar first. With no skin it stops there, leaving the bar empty. When the
	 * shell config has no NAV_BAR node it returns before the system menu is added and before
	 * navigationBarMenus is rebuilt.
	 */
	protected void loadNavigationBarConfig() {
		unloadNavigationBarConfig();

		if(!skinLoaded) {
			// no skin loaded
			return;
		}

		// collect the menu GUIs shown in the navigation bar
		List menus = new LinkedList();

		Logger.info("Loading navigation bar");

		// NAV BAR CONFIGURATION::

		navigationBar.initConfiguration();

		ConfigNode config = Activator.getShellConfig();
		if(config != null) {
			ConfigNode currentNode = config.getChild("NAV_BAR");
			if(currentNode == null) {
				return;
			}
			// For ids 3 and 5 the buffer ends as
			// (|(&(appType=CP-CONT)(appId=3))(&(appType=CP-CONT)(appId=5))).
			StringBuffer filterBuffer = new StringBuffer("(|");
			// Child names are built from 1 up to the child count. With three children it looks up
			// CONTAINER1, CONTAINER2 and CONTAINER3; a child named any other way is logged as
			// missing.
			for(int i = 1; i <= currentNode.getChildrenCount(); i++) {
				ConfigNode child =
					currentNode.getChild("CONTAINER" + String.valueOf(i));
				if(child == null) {
					Logger.error("SHELL configuration for 'CONTAINER" +
						String.valueOf(i) +
						"' is missing !");
				} else {
					Integer idObj = (Integer) child.getProperty("$ID");
					if(idObj == null) {
						Logger.error("SHELL configuration for 'CONTAINER" +
							String.valueOf(i) +
							"' does not have property $ID !");
					} else {
						final int id = idObj.intValue();
						// this container id is skipped
						if(id == 12345) {
							continue;
						}
						try {
							filterBuffer
								.append("(&(")
								.append("appType")
								.append("=")
								.append("CP-CONT")
								.append(")(")
								.append("appId")
								.append("=")
								.append(id)
								.append("))");

							KMenuGUI menu =
								(KMenuGUI) Activator.getApplicationGUI("CP-CONT",
								                                       id);
							if(menu != null) {
								final ApplicationService service =
									Activator.getApplicationService("CP-CONT",
									                                id);
								final boolean isVisble =
									((DefaultCPConfigurable) service).getBoolean("VISIBLE",
										true);

								if(isVisble) {
									menu.init();
									addMenuContainer((KNavigationButton) menu.getUI());
									menus.add(menu);
								}
							}
						} catch(Exception e) {
							Logger.error("", e);
						}
					}
				}
			}

			filterBuffer.append(")");
		}

		// The system menu is added after every configured container, so its button comes last.
		KMenuGUI systemMenu = addSystemMenu();

		if(systemMenu != null) {
			menus.add(systemMenu);
		}

		// now create the arrays and add listener
		navigationBarMenus = new KMenuGUI[menus.size()];
		// Copies into the presized array, so the array's order matches the order the buttons were
		// added.
		navigationBarMenus =
			(KMenuGUI[]) menus.toArray(navigationBarMenus);

		// Removing before adding keeps exactly one listener registration across repeated reloads.
		ApplicationHandler.getInstance().removeApplicationListener(this);
		ApplicationHandler.getInstance().addApplicationListener(this, null);
	}

	private KMenuGUI addSystemMenu() {
		// get the system menu
		KMenuGUI menu =
			(KMenuGUI) Activator.getApplicationGUI("CP-SYS-CONT",
			                                       -1);
		// A missing system menu is logged and returned as null; the caller then leaves it out of
		// the children.
		if(menu != null) {
			menu.init();
			addMenuContainer((KNavigationButton) menu.getUI());
		} else {
			Logger.error("System menu application gui is null!");
		}
		return menu;
	}

	protected void addMenuContainer(KNavigationButton menuContainer) {

		if(Logger.isDebugOn()) {
			Logger.debug("add in navbar application " + menuContainer);
		}

		navigationBar.addButton(menuContainer);
	}

	// MISCELANEOUS

	public boolean isPreviewMode() {
		// True only when the system property "cp.preview" equals "true", ignoring case.
		return Boolean.getBoolean("cp.preview");
	}

	public void hideComfortPanelWindow() {
		view.hide();
	}

	public void showComfortPanelWindow() {
		view.showNormal();
		view.raise();
		view.activateWindow();
		QApplication.setActiveWindow(view);
	}

	// JUST DELEGATING THE CALLS TO THE SCENE

	public void mousePress(int xpos, int ypos) {
		// These forward straight to the scene, so showFrame must already have created it.
		scene.mousePress(xpos, ypos);
	}

	public void mouseRelease(int xpos, int ypos) {
		scene.mouseRelease(xpos, ypos);
	}

	public void mouseTouch(int xpos, int ypos, int pressTime) {
		scene.mouseTouch(xpos, ypos, pressTime);
	}

	public void mouseMove(int xpos1, int ypos1, int xpos2, int ypos2, int speed) {
		scene.mouseMove(xpos1, ypos1, xpos2, ypos2, speed);
	}

	public void mouseDrag(int xpos, int ypos) {
		scene.mouseDrag(xpos, ypos);
	}

	public void addSceneMouseListener(KMouseListener mouseListener) {
		scene.addMouseListener(mouseListener);
	}

	public void addSceneMouseMotionListener(KMouseMotionListener mouseMotionListener) {
		scene.addMouseMotionListener(mouseMotionListener);
	}

	public void removeSceneMouseListener(KMouseListener mouseListener) {
		scene.removeMouseListener(mouseListener);
	}

	public void removeSceneMouseMotionListener(KMouseMotionListener mouseMotionListener) {
		scene.removeMouseMotionListener(mouseMotionListener);
	}

	/**
	 * Builds a "CP-SHELL" state node. CPU, RAM and flash values are added only when the activator
	 * returns non-null. The navigation bar's own state is attached as a child when the bar exists.
	 */
	public StateNode getState() {
		StateNode rootNode = new StateNode();
		rootNode.setName("CP-SHELL");
		rootNode.setProperty("@DS_KEYLOCK_STATE", (isShowingCleaningLock ? Boolean.TRUE : Boolean.FALSE));
		rootNode.setProperty("@DS_SCREEN_TITLE", getVisibleTitle());

		String usage = Activator.getCPUUsage();
		if(usage != null) {
			rootNode.setProperty("@DS_CPU_USAGE", usage);
		}

		String free = Activator.getRamFree();
		if(free != null) {
			rootNode.setProperty("@DS_FREE_RAM", free);
		}

		String chunk = Activator.getDynamicFreeSpace();
		if(chunk != null) {
			rootNode.setProperty("@DS_FREE_FLASH", chunk);
		}

		if(navigationBar != null) {
			StateNode navbar = navigationBar.getState();
			rootNode.addChild(navbar);
		}
		return rootNode;
	}

	public String getType() {
		return "CP-SHELL";
	}

	public int getInstanceId() {
		return -1;
	}

	public KComponent getUI() {
		// The content pane is the UI, so it contains the application area, status bar and
		// navigation bar.
		return scene.getContentPane();
	}

	public ApplicationGUI[] getChildren() {
		// May be null before the first navigation bar load.
		return navigationBarMenus;
	}

	public void deactivate() {
		// The activator is told before anything is taken down. The scene teardown is then queued
		// on the Qt main thread, while fields, dialogs and plugins are cleared on the calling
		// thread.
		activator.applicationGUIDeactivating();

		// execute in the qt main thread
		QCoreApplication.invokeLater(new KShellGUITeardown(this));

		applicationArea = null;
		navigationBar = null;
		statusBar = null;
		previewBar = null;
		fullscreenApplicationUI = null;

		previewButton1 = null;
		previewButton2 = null;

		if(pinDialog != null) {
			pinDialog.hideDialog();
			pinDialog.destroy();
			pinDialog = null;
		}

		if(cleaningLock != null) {
			cleaningLock.hideDialog();
			cleaningLock.destroy();
			cleaningLock = null;
		}

		if(identifyPane != null) {
			identifyPane.destroy();
			identifyPane = null;
		}

		// Static plugins are unregistered and destroyed. Permanent plugins keep their entries but
		// go back to the sentinel, so a later init creates fresh components.
		removeStaticStatusPlugins();

		removePermanentStatusPlugins();

		ApplicationTransitionAnimation.reset();
	}

	// AccessControl

	public void accessLevelChanged(int newLevel) {
		// Level 0 unregisters the login plugin. Any other level registers it, once only. The
		// broker update at the end runs even when there is no login plugin.
		if(sbPluginLogin != null) {
			sbPluginLogin.changeLevel(newLevel);

			if(newLevel == 0) {

				if(loginRegistration != null) {
					loginRegistration.unregister();
					loginRegistration = null;
				}
			} else {
				// The plugin is registered only once; repeated non-zero levels keep the existing
				// registration.
				if(loginRegistration == null) {
					loginRegistration =
						bc
							.registerService(
								KStatusBarPlugin.class.getName(),
								sbPluginLogin, null);
				}
			}
		}

		KUpdateBroker.get().update(1);
	}

	public void showApplicationGUI(Dictionary props) {
		// nothing to do here
	}

	public void risingEdge(KAction action) {
	}

	public void longPress(KAction action) {
	}

	public void releasedLong(KAction action) {
		// A long release does the same as a short one.
		releasedShort(action);
	}

	public void releasedShort(KAction action) {
		KComponent source = action.getSource();

		// The first preview button opens the navigation editor. The second opens the screen editor
		// for the active application as "type,instanceId", for example "CP-CONT,3", or for null
		// when nothing is active. A missing IPPControl is only logged at debug level.
		if(source == previewButton1) {
			IPPControl ippControl = Activator.getIPPControl();
			if(ippControl != null) {
				if(Logger.isDebugOn()) {
					Logger.debug("show navigation editor");
				}
				ippControl.showNavigationEditor();
			} else {
				if(Logger.isDebugOn()) {
					Logger.debug("No IPPControl Service");
				}
			}
		} else {
			if(source == previewButton2) {
				IPPControl ippControl = Activator.getIPPControl();

				String screenId = null;
				ApplicationGUI activeApp = Activator.getActiveApplicationGUI();

				if(activeApp != null) {
					screenId =
						((CPState) activeApp).getType() + "," +
						((CPState) activeApp).getInstanceId();
				}

				if(ippControl != null) {
					if(Logger.isDebugOn()) {
						Logger.debug("show screen editor for screen=" + screenId);
					}
					ippControl.showScreenEditor(screenId);
				} else {
					if(Logger.isDebugOn()) {
						Logger.debug("No IPPControl Service");
					}
				}
			}
		}
	}

	public void setShellCallback(ShellCallback callback) {
		this.callback = callback;
	}

	public void projectImportStarted() {
		// Mouse input stays off for the whole import because enableMouseEvents returns early while
		// isImportingProject is true. This covers the wait-cursor and wait-dialog hides as well.
		hasAtLeastOneProjectImport = true;
		isImportingProject = true;

		disableMouseEvents();
		animCursor.showWaitIcon(null, 2);

		if(scene != null && scene.getContentPane() != null) {
			scene.getContentPane().setVisible(false);
			QRectF rect = scene.getContentPane().getBounds();
			// The float bounds are truncated to int for the repaint. A pane at (0,40) sized
			// 800x400 repaints exactly that area, so the hidden content is cleared from the
			// screen.
			final int x = (int) rect.x();
			final int y = (int) rect.y();
			final int width = (int) rect.width();
			final int height = (int) rect.height();
			KUtils.getViewport().update(x, y, width, height);
			KUtils.refQObject(rect);
		}

		removeStaticStatusPlugins();
		removePermanentStatusPlugins();
		// Plugins and stored properties are cleared, and the overlap count restarts at zero, since
		// items counted before the import are not expected to report removal.
		KUtils.removeAllProperties();
		overlappingItemsCount = 0; // reset this value
	}

	public void projectImportFinished() {
		if(scene != null && scene.getContentPane() != null) {
			scene.getContentPane().setVisible(true);
		}

		// The splash file is rewritten because the import may have changed the language or skin.
		updateLogoProperties();

		animCursor.hideWaitIcon(2);
		// The flag is cleared before enableMouseEvents, which would otherwise return without
		// turning input back on.
		isImportingProject = false;
		enableMouseEvents();
	}

	/**
	 * An application whose UI is null is logged and not shown.
	 */
	public void showApplicationScreen(ApplicationGUI applicationGUI) {
		KComponent applicationUI = applicationGUI.getUI();
		if(applicationUI == null) {
			Logger.error("trying to show empty gui");
			return;
		}

		final Object lock = new Object();

		animation = null;

		final boolean isOldFullscreen = (fullscreenApplicationUI != null);
		final boolean isNewFullscreen =
			(applicationGUI instanceof FullscreenApplicationGUI);

		// The component to replace is the current full-screen UI if there is one, otherwise the
		// first child of the application area. The field is updated at once, before the queued
		// runnable runs.
		final KComponent child =
			(fullscreenApplicationUI != null ? fullscreenApplicationUI
				: applicationArea.getChild(0));

		fullscreenApplicationUI =
			(isNewFullscreen ? applicationUI : null);

		QCoreApplication.invokeLater(new KShellGUIApplicationScreenShow(this, applicationGUI, child, applicationUI,
			isNewFullscreen, lock, isOldFullscreen));

		// wait for the previous screen to be replaced
		if(child != null) {
			// Waits up to 10000 ms for the lock to be notified and ignores an interrupt. Called on
			// the Qt main thread, the queued runnable cannot run during this wait, so it would
			// last the full 10 seconds.
			synchronized(lock) {
				try {
					lock.wait(10000L);
				} catch(InterruptedException e1) {
					// do nothing
				}
			}
		}
		// Runs on the Qt main thread and waits for the transition to finish before the background
		// is updated.
		QCoreApplication.invokeAndWait(new KShellGUITransitionAnimationEnd(this));

		updateScreenBackground();
	}

	/**
	 * The background colour is looked up by skin name. A null settings object, colour name or
	 * colour makes it stop without changing anything.
	 */
	private void updateScreenBackground() {
		final SystemSettings systemSettings = Activator.getSystemSettings();
		if(systemSettings != null) {
			final String screenBackground = systemSettings.getScreenBackground();
			if(screenBackground != null) {
				final QColor backgroundColor =
					KSkinManager.getColor(screenBackground);
				if(backgroundColor != null) {
					QCoreApplication.invokeLater(new KShellGUIScreenBackgroundUpdate(this, backgroundColor));
				}
			}
		}
	}

	public void selectNavigationLink(final String applicationType,
		final int instanceId)
	{
		QCoreApplication.invokeLater(new KShellGUINavigationLinkSelect(this, applicationType, instanceId));
	}

	public void clearNavigationLink() {
		QCoreApplication.invokeLater(new KShellGUIMenuSelectionsClear(this));
	}

	public void applicationCreated(ApplicationService appService) {
		// A new container application reloads the whole navigation bar. For other types, "CP-CS"
		// or any type whose instance type is not 2 updates the access level on the matching link.
		// An access level of -1 or below leaves the link as it is.
		if("CP-CONT".equals(((DefaultCPConfigurable) appService)
			.getType())) {
			// we must reload it bc we just recived a new APPLICAITON_CONTAINER
			// instance
			loadNavigationBarConfig();
		} else {
			// is this an important CP?
			if("CP-CS".equals(((DefaultCPConfigurable) appService)
				.getType()) ||
				Activator.getInstanceType(((DefaultCPConfigurable) appService)
					.getType()) != 2) {
				if(navigationBar != null) {
					final String applicationType =
						((DefaultCPConfigurable) appService).getType();
					final int instanceId =
						((DefaultCPConfigurable) appService).getInstanceId();

					final KPushButton link =
						navigationBar.getLink(applicationType, instanceId);
					final int accessLevel =
						Activator.getApplicationAccessLevel(applicationType,
						                                    instanceId);

					if(link != null && accessLevel > -1) {
						link.setAccessLevel(accessLevel);

						if(link instanceof KNavigationButton) {
							navigationBar.recalculateView((KNavigationButton) link);
						}
					}
				}
			}
		}
	}

	public void applicationDeleting(ApplicationService appService) {
		// nothing
	}

	final int getFullscreenMode(boolean isOldFullscreen, boolean isNewFullscreen) {
		// Mode values: old and new full screen give 4, old only gives 1, new only gives 2, neither
		// gives 0.
		return (isOldFullscreen && isNewFullscreen ? 4
			: (isOldFullscreen ? 1
				: (isNewFullscreen ? 2 : 0)));
	}
	public void hideApplicationScreen() {
		// Removes the first child of the application area and shows both bars again.
		applicationArea.remove(0);
		fullscreenApplicationUI = null;

		navigationBar.setVisible(true);
		statusBar.setVisible(true);
	}

	public void startIdentification() {
		// Created once, with red and black, and reused on later calls.
		if(identifyPane == null) {
			identifyPane = new IdentifyPane(QColor.red, QColor.black);
			identifyPane.setBounds(GUIConstants.getSceneBounds());
		}

		identifyPane.showIdentifyPane();
	}

	public void stopIdentification() {
		// startIdentification must have run first, because it is what creates the pane.
		identifyPane.hideIdentifyPane();
	}

	public void showCleanLock(final int seconds) {

		if(cleaningLock == null) {
			// The lock is created once, and later calls only reset its time. Showing it is handed
			// to the activator's executor rather than the Qt thread.
			cleaningLock = new CleaningLock(seconds);
		} else {
			cleaningLock.setTime(seconds);
		}

		Activator.execute(new KShellGUICleaningLockShow(this), "Show cleaning lock");
	}

	public void setCleanLockRemainingTime(int remainingSeconds) {
		if(cleaningLock == null) {
			return;
		}

		cleaningLock.setTime(remainingSeconds);

		// Zero or a negative value ends the lock. Mouse input comes back unless a project import
		// is running.
		if(remainingSeconds <= 0) {
			enableMouseEvents();
			isShowingCleaningLock = false;
		}
	}

	// access level dialog interface

	public synchronized int showAccessLevelDialog(final int requestedLevel) {

		// The method is synchronized, so only one caller builds and shows the dialog at a time.
		// The dialog is created on the Qt main thread and that thread is waited for, so pinDialog
		// is set before showDialog is called.
		QCoreApplication.invokeAndWait(new KShellGUIPinDialogSetup(this, requestedLevel));

		((KDialog) pinDialog).showDialog(true);

		return pinDialog.getPin();
	}

	public void hideAccessLevelDialog() {
		if(pinDialog != null) {
			pinDialog.hideDialog();
		}
	}

	final PINDialog initPinDialog(final int requestedLevel) {
		PINDialog pinDialog = null;

		// The dialog auto-hide is turned off, so hideAccessLevelDialog hides it.
		pinDialog =
			new PINDialog(getPinDialogTitle(), getPinDialogUsergroups());

		pinDialog.setHeaderTitle(Activator.getPinLocalizedConfigProperty("TITLE"));
		pinDialog.setOkButtonText(Activator.getPinLocalizedConfigProperty("OK"));

		pinDialog.setLevel(requestedLevel);
		pinDialog.setAutoHide(false);
		return pinDialog;
	}

	final String getPinDialogTitle() {
		return Activator.getPinLocalizedConfigProperty("SUBTITLE");
	}

	final String[] getPinDialogUsergroups() {
		final ConfigNode pinConfig = Activator.getPinConfig();
		// Slot i holds the localized name of LEVEL(i+1). With only LEVEL1 and LEVEL3 configured,
		// slots 0 and 2 are filled and the other six stay null.
		final String[] usergroups = new String[8];

		for(int i = 0; i < usergroups.length; i++) {
			final int levelNumber = i + 1;
			final ConfigNode currentUsergroup =
				pinConfig.getChild("LEVEL" + levelNumber);

			if(currentUsergroup != null) {
				usergroups[i] =
					Activator.getPinLocalizedConfigProperty("LEVEL" +
						levelNumber + ".$NAME");
			} else {
				usergroups[i] = null;
			}
		}

		return usergroups;
	}

	public void invalidPINCode(final int level) {
		final WarningInfo warningInfo = new WarningInfo("CP-PIN", true);
		// The title reads as the localized warning word, " - ", then the PIN title. The message is
		// filled with the rejected level.
		final String title =
			new StringBuffer()
				.append(Activator.getLocalizedSystemMessage("Message.Title.Warning"))
				.append(" - ")
				.append(Activator.getExternalLocalization("CP-PIN", -1, "TITLE"))
				.toString();

		warningInfo.setSoundFile(null);
		warningInfo.setTitle(title);
		warningInfo.setMessage(Activator.getExternalLocalization("CP-PIN", -1,
		                                                         "WRONG_PASSWORD", new String[] { String.valueOf(level) }));
		warningInfo.setButtonText(Activator.getExternalLocalization("CP-PIN",
		                                                            -1, "OK"));
		warningInfo.setTimestamp(System.currentTimeMillis());

		DialogManager.getInstance().showDialog(warningInfo);
	}

	public void switchFullScreenMode(boolean showStatusBar, boolean showNavBar) {
	}

	public void setPinnedOnTop(boolean state) {
		// Needs the pin plugin, which exists only between registerStaticStatusPlugins and
		// removeStaticStatusPlugins.
		sbPluginPinTop.togglePinOnTop(state);
	}

	public void userLoggedOut() {
		if(callback != null) {
			callback.userLoggedOut();
		}
	}

	protected void touchEvent() {
		if(callback != null) {
			callback.touchEvent();
		}
	}

	public void setPinOnTopState(boolean pinned) {
		if(callback != null) {
			callback.setPinnedOnTop(pinned);
		}
	}

	public int showApplicationSwitchingDialog(ApplicationContext ctx) {
		// nothing to do here
		return 1;
	}

	// returns the text of the first page title found on the visible scene

	private static String getVisibleTitle() {
		// Returns the text of the first page title found in depth-first child order, or "" when
		// there is none.
		final KScene scene = KUtils.getScene();
		final KPageTitle pageTitle = getPageTitle(scene.getContentPane());

		return (pageTitle != null ? ((KLabel) pageTitle).getText() : "");
	}

	private static KPageTitle getPageTitle(KComponent node) {
		// The node itself is checked before its children, so an outer title wins over one nested
		// inside it.
		if(node instanceof KPageTitle) {
			return (KPageTitle) node;
		}

		final Iterator iterator = node.getChildren().iterator();

		while(iterator.hasNext()) {
			final KComponent next = (KComponent) iterator.next();
			final KPageTitle pageTitle = getPageTitle(next);

			if(pageTitle != null) {
				return pageTitle;
			}
		}

		return null;
	}

	/**
	 * returns the pin entered by the user, or -1 if there is no pin dialog
	 */
	public int getEnteredPINCode() {
		return (pinDialog != null ? pinDialog.getEnteredPin() : -1);
	}

	public void handleEvent(Event event) {
		final String topic = event.getTopic();

		try {
			// Settings topics are matched by prefix. For the screensaver topic, only the
			// Boolean.FALSE instance counts as stopped; any other value, null included, takes the
			// started branch. Any Throwable is logged with its topic.
			if(topic.startsWith("com/zennotec/settings/")) {
				systemSettingsChanged(event, topic);
			} else if("bje/cp/screensaver/started".equals(topic)) {
				final Boolean isStarted =
					(Boolean) event.getProperty("bje.cp.screensaver.started");
				if(Boolean.FALSE == isStarted) {
					Activator.playTick();
					// call touch events
					itemRemoved(null);
					touchEvent();
				} else {
					itemAdded(null);
				}
			}
		} catch(Throwable t) {
			Logger.error("Problem with event " + topic, t);
		}
	}

	/**
	 * system settings changed event
	 *
	 * @param event
	 * @param topic
	 */
	private void systemSettingsChanged(Event event, String topic) {
		/*
		 * if the language, date or time settings changed update the statusbar clock
		 */
		if((topic.equals("com/zennotec/settings/USER_LANGUAGE") ||
			topic.equals("com/zennotec/settings/DATE_VALUE") ||
			topic.equals("com/zennotec/settings/DATE_FORMAT") ||
			topic.equals("com/zennotec/settings/STARTING_DAY_OF_WEEK") ||
			topic.equals("com/zennotec/settings/TIME_VALUE") ||

		topic.equals("com/zennotec/settings/TIME_FORMAT") ||
			topic.equals("com/zennotec/settings/TIMEZONE"))
			&& statusBar != null)
		{
			// Only these seven settings topics refresh the clock, and only while a status bar
			// exists.
			statusBar.updateTime();

			if(Logger.isDebugOn()) {
				Logger.debug("changed statusbar date/time " +
					DateUtils.getCurrentDate() + ";" +
					DateUtils.getCurrentTime(false));
			}
		}
	}

	/**
	 * Display event interaction, force create a GUI implementation if one not supplied
	 */
	public EventInteractionGUI showEventInteraction(ApplicationContext ctx,
		EventInteractionProvider provider)
	{
		EventInteractionGUI eventInteractionGUI = null;
		Flag flag = null;

		if(provider != null) {
			// The provider is asked first. With no provider, or a null result, a default GUI
			// titled after the application is used, and its own flag is taken. A client GUI gets a
			// new flag wrapped around its UI. The GUI is returned even when there is no
			// notification plugin.
			eventInteractionGUI =
				provider.createEventInteractionGUI(ctx, 1);
		}

		if(eventInteractionGUI == null) {
			final ApplicationService service = ctx.getApplicationService();
			eventInteractionGUI =
				new DefaultEventInteractionGUI(getAppTitle(((DefaultCPConfigurable) service)
					.getType(),
				                                           ((DefaultCPConfigurable) service)
					                                           .getInstanceId()));

			flag = ((DefaultEventInteractionGUI) eventInteractionGUI).getFlag();
		} else {
			// implemented by client
			final FlagData flagData =
				new FlagData(eventInteractionGUI.getUI());
			flag = new Flag(flagData);
		}

		if(sbEventNotifications != null) {
			sbEventNotifications.addEventNotification(eventInteractionGUI, flag);
		}

		return eventInteractionGUI;
	}

	private String getAppTitle(final String appType, final int instanceId) {
		// Import, export and system preferences take their title from their navigation bar link.
		// Other types use the localized "TITLE" entry.
		if("CP-IMPORT".equals(appType) || "CP-EXPORT".equals(appType) ||
			"CP-SYS-PREFS".equals(appType))
		{
			// get Inline Title from navbar
			return navigationBar.getLinkTitle(appType, instanceId);
		}
		return Activator.getExternalLocalization(appType, instanceId, "TITLE");
	}

	/**
	 * Hide the gui
	 */
	public void hideEventInteraction(EventInteractionGUI gui) {
		// Does nothing while the notification plugin is absent.
		if(sbEventNotifications != null) {
			sbEventNotifications.removeEventNotification(gui);
		}
	}

	public void showWaitCursor(ApplicationContext applicationContext,
		KComponent component)
	{
		// The wait cursor only blocks mouse input; the context and component are not used.
		disableMouseEvents();
	}

	public void hideWaitCursor() {
		enableMouseEvents();
	}

	public void showWaitDialog(ApplicationContext applicationContext,
		String string, final KComponent component)
	{
		// Input is turned off before the wait icon is shown synchronously. hideWaitDialog turns
		// input back on first and then queues the hide.
		disableMouseEvents();
		QCoreApplication.invokeAndWait(new KShellGUIWaitIconShow(this, component));
	}

	public void hideWaitDialog() {
		enableMouseEvents();
		QCoreApplication.invokeLater(new KShellGUIWaitIconHide(this));
	}

	public void disableMouseEvents() {
		if(scene != null) {
			scene.setAcceptsMouseEvents(false);
		}
	}

	public void enableMouseEvents() {
		// During a project import this returns early, so only projectImportFinished turns input
		// back on.
		if(isImportingProject) {
			return;
		}
		if(scene != null) {
			scene.setAcceptsMouseEvents(true);
		}
	}

	public void itemRemoved(QGraphicsItem item) {
		// The callback is told only when the count falls to exactly 0. From 0, an extra removal
		// goes to -1, sends nothing and is clamped back to 0.
		overlappingItemsCount--;

		if(overlappingItemsCount == 0) {
			callback.applicationAreaObscured(false);
		}
		if(overlappingItemsCount < 0) {
			overlappingItemsCount = 0;
		}
	}

	public void itemAdded(QGraphicsItem item) {
		// The callback is told only on the change from 0 to 1. Going from 1 to 2 sends nothing.
		overlappingItemsCount++;

		if(overlappingItemsCount == 1) {
			callback.applicationAreaObscured(true);
		}
	}

	public void setStatusBarPluginRaised(int id, boolean raised) {
		if(statusBar != null) {
			statusBar.setStatusBarPluginRaised(id, raised);
		}
	}

	/**
	 * A full-scene item that flashes between two colours once a second above other content. It
	 * takes mouse presses and hides itself on release.
	 */
	static class IdentifyPane
		extends KComponent
	{

		private QColor color1;
		private QColor color2;
		QTimer timer;
		private boolean useColor1 = true;

		private IdentifyPane(QColor color1, QColor color2) {
			this.color1 = color1;
			this.color2 = color2;

			// identify timer

			timer = new QTimer();

			// The slot is connected by its signature string, so timeout() must keep this exact
			// name. The timer repeats until stopped.
			timer.timeout.connect(this, "timeout()");
			timer.setInterval(1000);
			timer.setSingleShot(false);

			setZValue(1000);
		}

		public void timeout() {
			// Each tick swaps the colour and repaints, so a full cycle takes two seconds.
			useColor1 = !useColor1;
			repaint();
		}

		/**
		 * Drops the colours and stops and disposes the timer. A second call skips the timer part
		 * because the field is then null.
		 */
		public void release() {
			color1 = null;
			color2 = null;

			if(timer != null) {
				timer.stop();
				timer.dispose();
				timer = null;
			}
		}

		public void paint(QPainter p, QStyleOptionGraphicsItem option,
			QWidget widget)
		{
			// Fills the whole bounding rectangle, covering the scene beneath it.
			p.fillRect(super.boundingRect, (useColor1 ? color1 : color2));
		}

		public void mousePressEvent(QGraphicsSceneMouseEvent event) {
			// Accepting the press is what makes Qt deliver the matching release to this item, so a
			// tap anywhere hides the pane.
			event.accept();
		}

		public void mouseReleaseEvent(QGraphicsSceneMouseEvent event) {
			hideIdentifyPane();
		}

		public void showIdentifyPane() {
			// The pane is shown on the Qt main thread and that thread is waited for before the
			// sound starts.
			QCoreApplication.invokeAndWait(new KShellGUIIdentifyPaneShow(this));

			Activator.playHello();
		}

		public void hideIdentifyPane() {
			// The sound is stopped before the pane is hidden.
			Activator.stopHello();

			QCoreApplication.invokeAndWait(new KShellGUIIdentifyPaneHide(this));
		}
	}
}
