/*
 * Shows a splash desktop with a logo image, a system-information panel and an optional boot
 * progress bar while the OSGi framework starts, then gives the screen up when another desktop
 * takes over. start builds the screen and registers the object as a listener for bundles, the
 * framework, services, Env property changes and, if enabled, keys. Image decoders, input
 * providers, the tick listener and the log service found at start or announced later are routed by
 * registerService and unregisterService, and each reference is kept in serviceReferences so that
 * stop can release it. The quit hotkey and the framework STARTED event share isQuitting and
 * isFwStarted, so a quit asked for before start-up finishes is carried out once the framework
 * reports STARTED.
 */
package com.zennotec.cp.logo;

import com.zennotec.cp.app.event.TickListener;
import com.zennotec.cp.logo.gui.LogoProgress;
import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.InputProvider;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * The activator class that implements {@link BundleActivator}
 * 
 */
public class LogoActivator implements BundleActivator, ServiceListener, PropertyChangeListener, KeyListener, FrameworkListener, BundleListener {
	/**
	 * Logo shown as the splash content pane background; start loads it only while it is null, and
	 * it is disposed and set back to null once the splash desktop is destroyed or replaced.
	 */
	protected Image mguiImage;
	/**
	 * Splash desktop built in start; propertyChange and quitDesktop compare it by identity with
	 * Env's current desktop to tell whether the logo is still on screen.
	 */
	protected Desktop desktop;
	BundleContext bc;
	boolean stopping;
	/**
	 * Every reference passed to registerService is appended, whatever its type, and stop walks
	 * this list to unregister and unget each one.
	 */
	Vector serviceReferences;

	/**
	 * Type codes for registerService and unregisterService; UNIDENTIFIED (the only negative code)
	 * means the type is worked out from the reference's objectClass property.
	 */
	private static final byte UNIDENTIFIED = -1;
	private static final byte IMAGE_DECODER = 1;
	private static final byte INPUT_PROVIDER = 2;
	private static final byte TICK_LISTENER = 3;

	private static final byte LOG_SERVICE = 100;
	/**
	 * These flags are read once per instance from system properties; Boolean.getBoolean is true
	 * only when the property exists and equals "true", ignoring case.
	 */
	boolean DEBUG = Boolean.getBoolean("bje.cp.logo.debug");
	boolean MOUSE_HIDDEN = Boolean.getBoolean("bje.cp.mgui.mousehidden");
	/**
	 * Static, so it is shared by every instance and read once when the class loads; it gates the
	 * quit hotkey, filter mode and key listener registration.
	 */
	private static boolean HOTKEYS_ENABLED = Boolean.getBoolean("bje.cp.mgui.hotkeys");
	boolean LOGO_DISABLE = Boolean.getBoolean("bje.cp.logo.disable");

	Object logService;

	/**
	 * Set at the top of start; used for the start-up time printed on framework STARTED and for the
	 * uptime printed in stop.
	 */
	private long frameworkStartingTime;
	/**
	 * Set when the quit hotkey is seen; if the framework has not started yet, frameworkEvent
	 * performs the exit later and then clears it.
	 */
	private boolean isQuitting = false;

	private Env env;
	/**
	 * Static flag set on the first framework STARTED event; keyReleased reads it to choose between
	 * quitting now and deferring.
	 */
	static boolean isFwStarted = false;
	/**
	 * Holds the most recently registered TickListener; unregistering any TickListener reference
	 * sets it to null.
	 */
	static TickListener tickListener = null;

	protected LogoProgress progress;
	/**
	 * Count of bundle STARTED events seen so far, pushed into the progress bar when one exists.
	 */
	protected int currentStep = 0;

	/**
	 * With the DEBUGGER system property set to true, construction blocks for 5000 ms so a debugger
	 * can attach before start runs.
	 */
	public LogoActivator() {

		if (Boolean.getBoolean("DEBUGGER")) {
			System.out.println("Wait 5 seconds for debugger");
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void frameworkEvent(FrameworkEvent e) {
		// the STARTED event arrives once the framework has started all bundles
		if (e.getType() == FrameworkEvent.STARTED) {
			long frameworkStartedTime = System.currentTimeMillis();
			// Elapsed time runs from the start of start to the STARTED event, e.g. start at 1000
			// ms and STARTED at 4500 ms prints 3500ms.
			System.out.println("Server started for " + (frameworkStartedTime - frameworkStartingTime) + "ms");
			isFwStarted = true;

			// A quit hotkey pressed before start-up finished was only recorded in keyReleased; it
			// is acted on here now that the framework is up.
			if (HOTKEYS_ENABLED && isQuitting) {
				if (DEBUG) {
					System.out.println("[BJE Activator] Quit event pending! PGUIUtilities.safeExit(" + bc + ")");
				}
				// Destroying desktop (and eventually the framework)
				PGUIUtilities.safeExit(bc);
				isQuitting = false;
			}
		}
	}

	/**
	 * Handles services announced after start; UNIDENTIFIED is passed so the type comes from
	 * objectClass, and other event types are ignored.
	 */
	public void serviceChanged(ServiceEvent e) {
		int type = e.getType();
		ServiceReference serviceRef = e.getServiceReference();

		// Events for services that return null from getService are dropped; in OSGi an
		// UNREGISTERING event arrives before the service is gone, so unregistration still gets the
		// instance here.
		if (bc.getService(serviceRef) != null) { // service ready
			try {
				switch (type) {
				case ServiceEvent.REGISTERED:
					registerService(serviceRef, UNIDENTIFIED);
					break;

				case ServiceEvent.UNREGISTERING:
					unregisterService(serviceRef,  UNIDENTIFIED);
					break;

				default:
					break;
				}
			} catch (Throwable t) {
				// Any failure in registration is swallowed so the framework's event delivery is
				// not disturbed; it is logged only when DEBUG is on.
				if (DEBUG) {
					PGUIUtilities.log(1, "[BJE Activator] Error registering or unregistering ImageDecoder or InputProvider!", t);
				}
			}
		}
	}

	/**
	 * Hooks one service into the GUI layer by type and then records the reference; start passes
	 * the type explicitly, serviceChanged passes UNIDENTIFIED.
	 */
	public void registerService(ServiceReference serviceRef, byte type) {

		// objectClass is the standard OSGi property that lists the interface names a service was
		// registered under.
		type = (type == UNIDENTIFIED) ? getServiceType((String[]) serviceRef.getProperty("objectClass")) : type;
		
		switch (type) {
		case IMAGE_DECODER:
			ImageDecoder instance = (ImageDecoder) bc.getService(serviceRef);
			if (instance != null) {
				Class dclass = instance.getClass();
				// Extensions may be missing (one call with null), a single String (one call) or a
				// String[] (one call each, e.g. {"png","gif"} gives two calls); a value of any
				// other type adds nothing.
				Object ext = serviceRef.getProperty("Extensions");
				if (ext == null) {
					env.addImageDecoder(dclass, null);
				} else if (ext instanceof String) {
					env.addImageDecoder(dclass, (String) ext);
				} else if (ext instanceof String[]) {
					String[] extensions = (String[]) ext;
					int size = extensions.length;
					for (int i = 0; i < size; i++) {
						env.addImageDecoder(dclass, extensions[i]);
					}
				}
			}
			if (DEBUG) {
				PGUIUtilities.log(4, "[BJE Activator] Registering image decoder :" + instance);
			}
			break;

		case INPUT_PROVIDER:
			InputProvider provider = (InputProvider) bc.getService(serviceRef);
			if (provider != null) {
				FocusManager.getShared().addInputProvider(provider);
			}
			if (DEBUG) {
				PGUIUtilities.log(4, "[BJE Activator] Registering input provider :" + provider);
			}
			break;

		case TICK_LISTENER:
			// A later TickListener replaces an earlier one; only one is held at a time.
			tickListener = (TickListener) bc.getService(serviceRef);
			break;

		// Hands the log service to PGUIUtilities, so later PGUIUtilities.log calls, including the
		// next line, can use it.
		case LOG_SERVICE:
			final Object ref = bc.getService(serviceRef);
			PGUIUtilities.setLogService(ref);
			PGUIUtilities.log(4, "[BJE Activator] Set new LogService: " + ref);
			break;

		default:
			break;
		}
		// Recorded even for unidentified types or a null instance; a reference registered twice
		// appears twice.
		serviceReferences.addElement(serviceRef);
	}

	/**
	 * Mirror of registerService: undoes the Env, FocusManager or PGUIUtilities hookup for the
	 * type, then drops the reference from the list.
	 */
	public void unregisterService(ServiceReference serviceRef, byte serviceType) {

		// Any negative code, not just UNIDENTIFIED, makes the type come from objectClass.
		byte type = (serviceType < 0) ? getServiceType((String[]) serviceRef.getProperty("objectClass")) : serviceType;
		switch (type) {
		case IMAGE_DECODER:
			ImageDecoder instance = (ImageDecoder) bc.getService(serviceRef);
			if (instance != null) {
				Class dclass = instance.getClass();
				// The same three Extensions shapes as in registerService are handled, so removal
				// matches how the decoder was added.
				Object ext = serviceRef.getProperty("Extensions");
				if (ext == null) {
					env.removeImageDecoder(dclass, null);
				} else if (ext instanceof String) {
					env.removeImageDecoder(dclass, (String) ext);
				} else if (ext instanceof String[]) {
					String[] extensions = (String[]) ext;
					int size = extensions.length;
					for (int i = 0; i < size; i++) {
						env.removeImageDecoder(dclass, extensions[i]);
					}
				}
			}
			if (DEBUG) {
				PGUIUtilities.log(4, "[BJE Activator] Unregistering image decoder :" + instance);
			}
			break;

		case INPUT_PROVIDER:
			InputProvider provider = (InputProvider) bc.getService(serviceRef);
			if (provider != null) {
				FocusManager.getShared().removeInputProvider(provider);
			}
			if (DEBUG) {
				PGUIUtilities.log(4, "[BJE Activator] Unregistering input provider :" + provider);
			}
			break;

		case TICK_LISTENER:
			tickListener = null;
			break;

		case LOG_SERVICE:
			PGUIUtilities.log(4, "[BJE Activator] Remove LogService!");
			PGUIUtilities.setLogService(null);
			break;

		default:
			break;
		}
		// removeElement drops only the first matching entry, so a reference recorded twice leaves
		// one copy behind.
		serviceReferences.removeElement(serviceRef);
	}

	/**
	 * Set-up order matters: the fault manager and the bundle listener come first, the service
	 * listener is added before existing services are enumerated, and the splash screen is built
	 * last. Everything after the bundle listener sits in one catch of Throwable, so a failure
	 * prints a trace and stops the remaining set-up without failing the bundle start.
	 */
	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		FaultManager fm = null;
		final ServiceReference fmRef = bc.getServiceReference(FaultManager.class.getName());
		if(fmRef!=null) {
			fm = (FaultManager)bc.getService(fmRef);
			PGUIUtilities.fm = fm;
		}
		
		// Added outside the try so bundle STARTED events are counted from the start, even if
		// splash set-up later fails.
		bc.addBundleListener(this);
		try {
			final long t1 = System.currentTimeMillis();
			frameworkStartingTime = t1;
			stopping = false;

			// Preview mode forces the video mode and preloads native SDL and Pango libraries, in
			// array order, from a folder relative to user.dir; the first failure stops the
			// remaining loads but start continues.
			if (isPreviewMode()) {
				System.setProperty("mgui.video", "800x540x32");
				try {
					String dllPath = "/../../../lib/mgui/runtimes/win32/x86/sdl_ttf_pango/";
					String[] pangoDLLs = new String[] { "zlib1.dll", "libexpat.dll", "iconv.dll", "intl.dll",
							"libfreetype-6.dll", "freetype6.dll", "libfontconfig-1.dll", "libglib-2.0-0.dll",
							"libgmodule-2.0-0.dll", "libgobject-2.0-0.dll", "libpango-1.0-0.dll",
							"libpangoft2-1.0-0.dll", "SDL.dll", "SDL_Pango.dll", "SDL_ttf.dll", "gfx.dll" };
					File folder = new File(System.getProperty("user.dir") + "/" + dllPath);
					for (int i = 0; i < pangoDLLs.length; i++) {
						String dllName = pangoDLLs[i];
						String dllLocation = new File(folder, dllName).getCanonicalPath();
						System.out.println("Loading library " + dllLocation);
						System.load(dllLocation);
					}
				} catch (Throwable t) {
					System.out
							.println("Cannot preload SDL Pango libraries, continue anyway. Errors may occur if older SDL library is installed in windows dir.");
					System.err.println(t);
				}
			}

			PGUIUtilities.sharedContextPut(PGUIUtilities.SAFE_BUNDLE_CONTEXT, bc);
			env = Env.getShared();
			//If the preview mode is enabled , then hide comfort panel gui if any.
			if(isPreviewMode()) {
				hideComfortPanelGUI();
			}
			if (DEBUG) {
				System.out.println("[BJE Activator] Initial cursor visible : " + !MOUSE_HIDDEN);
			}
			// Initial cursor visibility follows bje.cp.mgui.mousehidden; the Alt hotkey can flip
			// it later.
			env.setCursorVisible(!MOUSE_HIDDEN);
			// These three loaders are removed by class name and extension, so images of those
			// formats are handled only by decoders registered as services.
			env.removeImageDecoder("com.zalnoren.mgui.utils.imagedecoder.xbm.XbmLoader", "xbm");
			env.removeImageDecoder("com.zalnoren.mgui.utils.imagedecoder.xpm.XpmLoader", "xpm");
			env.removeImageDecoder("com.zalnoren.mgui.utils.imagedecoder.wbmp.WbmpLoader", "wbmp");
			// The Env property listener is added exactly once, early when the logo is enabled and
			// after service registration when it is disabled.
			if (!LOGO_DISABLE) {
				env.addPropertyChangeListener(this);
			}

			// Created before the service listener is added, because serviceChanged calls
			// registerService, which appends to this list.
			this.serviceReferences = new Vector(5);
			bc.addFrameworkListener(this);
			// listen for image decoders, input providers, tick listeners and log services
			bc.addServiceListener(this, '(' + "|(objectClass=com.zalnoren.mgui.utils.imagedecoder.ImageDecoder)"
					+ "(objectClass=com.zalnoren.mgui.InputProvider)" + "(objectClass=" + TickListener.class.getName() + ")" + "(objectClass" + '='
					+ "org.osgi.service.log.LogService)" + ')');

			// Services registered before the listener existed are picked up here with an explicit
			// type, so objectClass is not consulted.
			ServiceReference[] references = bc.getServiceReferences("com.zalnoren.mgui.utils.imagedecoder.ImageDecoder",
					null);
			if (references != null) {
				for (int i = 0; i < references.length; i++) {
					registerService(references[i],IMAGE_DECODER);
				}
			}
			references = bc.getServiceReferences("com.zalnoren.mgui.InputProvider", null);
			if (references != null) {
				for (int i = 0; i < references.length; i++) {
					registerService(references[i],INPUT_PROVIDER);
				}
			}
			references = bc.getServiceReferences(TickListener.class.getName(), null);
			if (references != null) {
				for (int i = 0; i < references.length; i++) {
					registerService(references[i],TICK_LISTENER);
				}
			}
			references = bc.getServiceReferences("org.osgi.service.log.LogService", null);
			if (references != null) {
				for (int i = 0; i < references.length; i++) {
					registerService(references[i],LOG_SERVICE);
				}
			}

			// Both font lookups are done only when the logo is enabled, and their results are not
			// kept here.
			if (!LOGO_DISABLE) {
				LookAndFeel.getLFFont("Defaults", "Smallest font");
				LookAndFeel.getLFFont("Defaults", "Font");
			}

			if (LOGO_DISABLE) {
				env.addPropertyChangeListener(this);
			}

			if (Env.DEBUG) {
				PGUIUtilities.log(4, "[BJE Activator.start] setting splash desktop");
			}

			desktop = new Desktop();
			((AbstractWindow) desktop).setTitle("Splash Desktop");

			// The logo path comes from bje.cp.logo.file, or from
			// storage/resources/images/bje-logo.jpg under mbs.storage.root when that file exists;
			// if loading fails, mguiImage stays null and the background is set to null.
			if (mguiImage == null) {
				String logoFile = System.getProperty("bje.cp.logo.file", "../../../bje-logo.jpg");
				File logoStorage = new File(System.getProperty("mbs.storage.root", "storage") + "/resources/images/bje-logo.jpg");
				if (logoStorage.exists()) {
					logoFile = logoStorage.getAbsolutePath();
				}
				try {
					mguiImage = env.createImage(logoFile);
				} catch (Throwable t) {
					System.out.println("cannot create logo image from " + logoFile);
				}
			}
			((AbstractWindow)desktop).getContentPane().setBackgroundImageDrawStyle(3);
			((AbstractWindow)desktop).getContentPane().setBackgroundImage( mguiImage);

			env.setCurrentDesktop(desktop);
			final long t3 = System.currentTimeMillis();
			System.out.println("BJE logo shown for: " + (t3 - t1) + "ms");
			
			// Network values come from the file named by bje.cp.netinfo; checkAvailability turns
			// missing keys into "X" and empty values into "[...]".
			Properties props = loadSystemData();
			// The serial number is shown upper-cased and falls back to the built-in default when
			// the property is absent.
			String serial = System.getProperty("bje.cp.atmel.serial","3412.bebafeca");
			String ver  = System.getProperty("bje.cp.fwversion");
			String mac  = checkAvailability(props.getProperty("MAC"));
			String ip   = checkAvailability(props.getProperty("IP"));
			String mask = checkAvailability(props.getProperty("NETMASK"));
			String gw   = checkAvailability(props.getProperty("GW"));
			
			((AbstractWindow)desktop).getContentPane().setLayout(null);
			
			// logo.properties under the storage root supplies caption texts, the right-to-left
			// flag and progress settings; if it is missing, every getProperty default below is
			// used.
			Properties lang = loadLanguageData();
			// Boolean.valueOf is true only for "true" in any case; any other value lays the screen
			// out left to right.
			boolean isRTL = Boolean.valueOf(lang.getProperty("SYS.RTL","false"));

			Font f = LookAndFeel.getFont(com.zalnoren.mgui.Env.defaultFontName + ", 16, 0", (Font) null);
			
			// Progress bar needed only for R2
			String property = System.getProperty("bje.cp.release");
			// The progress bar exists only when bje.cp.release contains "R2". Its maximum comes
			// from BOOT.STEPS, then bje.cp.bundles, then 150, and a non-numeric value makes
			// parseInt throw into the outer catch, which skips every label below.
			if( property!=null && property.indexOf("R2")!=-1) {
				String defaultBundlesCount = System.getProperty("bje.cp.bundles","150");
				progress = new LogoProgress(lang.getProperty("BOOT.SKIN", "black"),Integer.parseInt(lang.getProperty("BOOT.STEPS", defaultBundlesCount)));
				progress.setLocation(269,240);
				((AbstractWindow)desktop).getContentPane().add(progress);
			}
			
			// A 2-pixel white rule at y=313 separates the heading at y=283 from the rows below it.
			final LineBorder topBorder = new LineBorder(Color.white, 2);
			PPanel p = new PPanel();
			p.setBounds(220,313,360,2);
			p.setBorder(topBorder);
			((AbstractWindow)desktop).getContentPane().add(p);
			
			PLabel sys = new PLabel(lang.getProperty("SYS.INFO", "System Information"));
			sys.setRightToLeft(isRTL);
			sys.setBounds(222, 283, 356 - 0, 19);
			sys.setFont(f);
			((AbstractWindow)desktop).getContentPane().add(sys);
			sys.setForeground(Color.white);
			
			// Caption rows are 20 pixels apart, from y=323 for the serial to y=423 for the
			// gateway, each 356 wide starting at x=222.
			PLabel ser = new PLabel(lang.getProperty("SER.NUM", "Serial Number:"));
			ser.setRightToLeft(isRTL);
			ser.setBounds(222, 323, 356 - 0, 19);
			ser.setFont(f);
			((AbstractWindow)desktop).getContentPane().add(ser);
			ser.setForeground(Color.white);
			
			PLabel fw = new PLabel(lang.getProperty("FW.VER", "Firmware Version:"));
			fw.setRightToLeft(isRTL);
			fw.setBounds(222, 343, 356 - 0, 19);
			fw.setFont(f);
			((AbstractWindow)desktop).getContentPane().add(fw);
			fw.setForeground(Color.white);
			
			PLabel mc = new PLabel(lang.getProperty("MAC.ADDRESS", "MAC Address:"));
			mc.setRightToLeft(isRTL);
			mc.setBounds(222, 363, 356 - 0, 19);
			mc.setFont(f);
			((AbstractWindow)desktop).getContentPane().add(mc);
			mc.setForeground(Color.white);
			
			PLabel ipL = new PLabel(lang.getProperty("IP.ADDRESS", "IP Address:"));
			ipL.setRightToLeft(isRTL);
			ipL.setBounds(222, 383, 356 - 0, 19);
			ipL.setFont(f);
			((AbstractWindow)desktop).getContentPane().add(ipL);
			ipL.setForeground(Color.white);
			
			PLabel netL = new PLabel(lang.getProperty("NET.MASK", "Network Mask:"));
			netL.setRightToLeft(isRTL);
			netL.setBounds(222, 403, 356 - 0, 19);
			netL.setFont(f);
			((AbstractWindow)desktop).getContentPane().add(netL);
			netL.setForeground(Color.white);
			
			PLabel gwL = new PLabel(lang.getProperty("GW.ADDRESS", "Gateway Address:"));
			gwL.setRightToLeft(isRTL);
			gwL.setBounds(222, 423, 356 - 0, 19);
			gwL.setFont(f);
			((AbstractWindow)desktop).getContentPane().add(gwL);
			gwL.setForeground(Color.white);
			
			// The value column starts at x=422 (422..622) for left-to-right text and at x=192
			// (192..392) when right to left, next to the 222..578 captions.
			int valX = isRTL ? 192 : 422;
			
			if (serial != null) {
				// Each value label carries a trailing space after its text.
				PLabel lab = new PLabel(serial.toUpperCase() + " ");
				lab.setRightToLeft(isRTL);
				lab.setBounds(valX, 323, 200, 19);
				lab.setForeground(Color.white);
				lab.setFont(f);
				((AbstractWindow)desktop).getContentPane().add(lab);
			}
			if (ver != null) {
				PLabel lab = new PLabel(ver + " ");
				lab.setRightToLeft(isRTL);
				lab.setBounds(valX, 343, 200, 19);
				lab.setForeground(Color.white);
				lab.setFont(f);
				((AbstractWindow)desktop).getContentPane().add(lab);
			}
			if (mac != null) {
				PLabel lab = new PLabel(mac + " ");
				lab.setRightToLeft(isRTL);
				lab.setBounds(valX, 363, 200, 19);
				lab.setForeground(Color.white);
				lab.setFont(f);
				((AbstractWindow)desktop).getContentPane().add(lab);
			}
			if (ip != null) {
				PLabel lab = new PLabel(ip + " ");
				lab.setRightToLeft(isRTL);
				lab.setBounds(valX, 383, 200, 19);
				lab.setForeground(Color.white);
				lab.setFont(f);
				((AbstractWindow)desktop).getContentPane().add(lab);
			}
			if (mask != null) {
				PLabel lab = new PLabel(mask + " ");
				lab.setRightToLeft(isRTL);
				lab.setBounds(valX, 403, 200, 19);
				lab.setForeground(Color.white);
				lab.setFont(f);
				((AbstractWindow)desktop).getContentPane().add(lab);
			}
			if (serial != null) {
				PLabel lab = new PLabel(gw + " ");
				lab.setRightToLeft(isRTL);
				lab.setBounds(valX, 423, 200, 19);
				lab.setForeground(Color.white);
				lab.setFont(f);
				((AbstractWindow)desktop).getContentPane().add(lab);
			}
			// Filter mode is turned on with the key listener so keyReleased can catch the hotkeys;
			// stop undoes both under the same flag.
			if (HOTKEYS_ENABLED) {
				if (DEBUG) {
					System.out.println("[BJE Activator] Enabling quit hotkey...");
				}
				env.setFilterModeEnabled(true);
				env.addKeyListener(this);
			}
		} catch (Throwable t) {
			System.out.println("Problem while initializing the logo splash screen");
			t.printStackTrace();
		}
	}

	private String checkAvailability(String val) {
		if(val==null) {
			val = "X";
		} else if( val.length()==0) {
			val = "[...]";
		}
		
		return val;
	}

	public void stop(BundleContext bc) throws Exception {
		// Uptime in whole seconds split into h:m:s with zero padding, e.g. 3725 s prints 01:02:05;
		// hours are not wrapped, so 100 hours prints 100.
		long opTime = (System.currentTimeMillis() - frameworkStartingTime) / 1000;
		long opTimes = opTime % 60;
		long opTimem = (opTime / 60) % 60;
		long opTimeh = (opTime / 60) / 60;
		System.out.println("Server operating hours: " + (opTimeh < 10 ? "0" : "") + opTimeh + ":"
				+ (opTimem < 10 ? "0" : "") + opTimem + ":" + (opTimes < 10 ? "0" : "") + opTimes);

		// Listeners are removed before services are released so no callback runs on a
		// half-torn-down state.
		stopping = true;
		bc.removeFrameworkListener(this);
		env.removePropertyChangeListener(this);
		if (HOTKEYS_ENABLED) {
			env.setFilterModeEnabled(false);
			env.removeKeyListener(this);
		}

		// The shared log service is cleared before the loop, so logging during the unregistration
		// below does not go through it.
		PGUIUtilities.setLogService(null);

		// iterate backwards since unregisterService removes the reference from the list
		for (int i = serviceReferences.size() - 1; i >= 0; i--) {
			ServiceReference service = (ServiceReference) serviceReferences.elementAt(i);
			unregisterService(service, UNIDENTIFIED);
			// Each recorded reference is also released with ungetService after its GUI hookup is
			// undone.
			bc.ungetService(service);
		}
		bc = null;
	}

	// ----------------------------POWER ON LOGO IMPLEMENTATION----------------------------

	/**
	 * Removes the logo.
	 * 
	 * @param pce a <code>PropertyChangeEvent</code> object describing the event source and the property that has changed.
	 */
	public void propertyChange(PropertyChangeEvent pce) {
		// Reacts to two Env properties: destroyingDesktop, for the splash desktop still current,
		// disposes the logo and exits; currentDesktop, when the splash was the old value, only
		// disposes the logo.
		if (DEBUG) {
			System.out.println("[BJE Activator] propertyChange() Prop.name=" + pce.getPropertyName() + " | old="
					+ pce.getOldValue() + " | new=" + pce.getNewValue() + ", src=" + pce.getSource());
		}
		if ("destroyingDesktop".equals(pce.getPropertyName())) {
			// Only the splash desktop's own destruction triggers safeExit; destroying any other
			// desktop is ignored.
			if (desktop != null && desktop == env.getCurrentDesktop()) {
				((AbstractWindow)desktop).getContentPane().setBackgroundImage(null);

				if (mguiImage != null) {
					mguiImage.dispose();
					mguiImage = null;
				}
				PGUIUtilities.safeExit(bc);
			}
		} else if (desktop != null && mguiImage != null && "currentDesktop".equals(pce.getPropertyName())) {
			// Moving away from the splash desktop frees the logo image; switching to it needs no
			// action.
			if (pce.getOldValue() == desktop) {
				if (DEBUG) {
					System.out.println("[BJE Activator] Logo desktop was changed - dispoing logo img : " + mguiImage);
				}
				if (mguiImage != null) {
					((AbstractWindow)desktop).getContentPane().setBackgroundImage(null);
					mguiImage.dispose();
					mguiImage = null;
				}
			} else if (pce.getNewValue() == desktop) {
				// we set a new desktop, so we wait the old to quit
			}
		}
	}

	/**
	 * Scans objectClass names in array order and returns the first known type; within one name the
	 * checks are decoder, input provider, log service, tick listener.
	 */
	private byte getServiceType(String[] objectClasses) {
		if (objectClasses != null) {
			for (int i = 0; i < objectClasses.length; i++) {
				String name = objectClasses[i];
				if (name.equals("com.zalnoren.mgui.utils.imagedecoder.ImageDecoder")) {
					return IMAGE_DECODER;
				}
				if (name.equals("com.zalnoren.mgui.InputProvider")) {
					return INPUT_PROVIDER;
				}
				if (name.equals("org.osgi.service.log.LogService")) {
					return LOG_SERVICE;
				}
				if (name.equals(TickListener.class.getName())) {
					return TICK_LISTENER;
				}
			}
		}

		return UNIDENTIFIED;
	}

	/**
	 * Check for hot key key-sequence for triggering quit action.
	 * 
	 * @param ke The key event.
	 * @return <code>true</code> if the quit sequence is detected; <code>false</code> otherwise
	 */
	public boolean isQuitSequence(final KeyEvent ke) {
		// Needs the key code plus bit 2 and at least one bit of ALT_MASK in the modifiers; without
		// the modifiers the key alone is ignored.
		if (ke.getKeyCode() == 27) { // Esc
			final int modifiers = ke.getModifiers();
			if ((modifiers & 2) != 0
					&& (modifiers & ALT_MASK) != 0) {
				System.out.println("[BJE Activator] Quit requested! [ "
						+ KeyEvent.getKeyModifiersText(modifiers)
						+ '+' + KeyEvent.getKeyText(ke.getKeyCode())
						+ " ]");
				return true;
			}
		}
		return false;
	}

	/**
	 * Check for hot key key-sequence for triggering mouse visibility toggle action.
	 * 
	 * @param ke The key event.
	 * @return <code>true</code> if the toggle sequence is detected; <code>false</code> otherwise
	 */
	public boolean isMouseToggleSequence(final KeyEvent ke) {
		// Uses the same modifier test as isQuitSequence, with a different key code.
		if (ke.getKeyCode() == 77) { // M
			final int modifiers = ke.getModifiers();
			if ((modifiers & 2) != 0
					&& (modifiers & ALT_MASK) != 0) {
				if (DEBUG)
					System.out.println("[BJE Activator] Mouse Toggle requested! [ "
							+ KeyEvent.getKeyModifiersText(modifiers)
							+ '+' + KeyEvent.getKeyText(ke.getKeyCode())
							+ " ]");
				return true;
			}
		}
		return false;
	}

	/**
	 * Check for hot key key-sequence for triggering repaint action.
	 * 
	 * @param ke The key event.
	 * @return <code>true</code> if the repaint sequence is detected; <code>false</code> otherwise
	 */
	public boolean isRepaintSequence(final KeyEvent ke) {
		// Uses the same modifier test as isQuitSequence, with a different key code.
		if (ke.getKeyCode() == 80) { // P
			final int modifiers = ke.getModifiers();
			if ((modifiers & 2) != 0
					&& (modifiers & ALT_MASK) != 0) {
				if (DEBUG)
					System.out.println("[BJE Activator] Repaint requested! [ "
							+ KeyEvent.getKeyModifiersText(modifiers)
							+ '+' + KeyEvent.getKeyText(ke.getKeyCode())
							+ " ]");
				return true;
			}
		}
		return false;
	}

	/**
	 * Check for hot key key-sequence for triggering revalidate action.
	 * 
	 * @param ke The key event.
	 * @return <code>true</code> if the revalidate sequence is detected; <code>false</code> otherwise
	 */
	public boolean isRevalidateSequence(final KeyEvent ke) {
		// Uses the same modifier test as isQuitSequence, with a different key code.
		if (ke.getKeyCode() == 86) { // V
			final int modifiers = ke.getModifiers();
			if ((modifiers & 2) != 0
					&& (modifiers & ALT_MASK) != 0) {
				if (DEBUG)
					System.out.println("[BJE Activator] Revalidate requested! [ "
							+ KeyEvent.getKeyModifiersText(modifiers)
							+ '+' + KeyEvent.getKeyText(ke.getKeyCode())
							+ " ]");
				return true;
			}
		}
		return false;
	}

	/**
	 * Releases the logo image of the splash desktop and exits through PGUIUtilities.safeExit.
	 */
	private void quitDesktop() {
		// Drops the logo only while the splash desktop is still current, but calls safeExit in
		// every case.
		if (DEBUG)
			System.out.println("[BJE Activator] quitDesktop() : isQuitting=" + isQuitting + ", isFwStaretd=" + isFwStarted);
		if (desktop != null && desktop == env.getCurrentDesktop()) {

			((AbstractWindow)desktop).getContentPane().setBackgroundImage(null);
			if (mguiImage != null) {
				mguiImage.dispose();
				mguiImage = null;
			}
		}
		if (DEBUG)
			System.out.println("[BJE Activator] quitDesktop() GUIUtilities.safeExit(" + bc + ")");
		PGUIUtilities.safeExit(bc);
	}

	/**
	 * Read on each call rather than cached, so start's two checks see the property's current
	 * value.
	 */
	public boolean isPreviewMode() {
		return Boolean.getBoolean("cp.preview");
	}

	public void hideComfortPanelGUI() {
		env.setDesktopState( Env.DESKTOP_HIDDEN);
	}

	// ----------------------------Key Event Handling----------------------------
	public void keyReleased(KeyEvent ke) {
		// Hotkeys are checked in order: mouse toggle, repaint, revalidate, then quit; only quit
		// also needs HOTKEYS_ENABLED, though keys reach here only when that flag put the listener
		// in place.
		if (isMouseToggleSequence(ke)) {
			// Visibility is read from and written back to the system property, so the MOUSE_HIDDEN
			// field keeps its start value.
			boolean newVis = !isMouseVisible();
			setMouseVisible(newVis);
		} else if (isRepaintSequence(ke)) {
			System.out.println("repaint");
			((PComponent)env.getCurrentDesktop()).paintImmediately();
		} else if (isRevalidateSequence(ke)) {
			System.out.println("revalidate");
			((PComponent)env.getCurrentDesktop()).invalidateTree();
			((PComponent)env.getCurrentDesktop()).validate();
			((PComponent)env.getCurrentDesktop()).paintImmediately();
		} else if (HOTKEYS_ENABLED) {
			// A second quit is ignored while isQuitting is set; before framework STARTED the exit
			// is deferred to frameworkEvent, and the flag is set in both cases.
			if (!isQuitting && isQuitSequence(ke)) {
				System.out.println("quit");
				if (isFwStarted) {
					if (DEBUG) {
						System.out.println("[BJE Activator] Destroying mGUI Desktop... NOW!");
					}
					quitDesktop();
				} else {
					if (DEBUG) {
						System.out.println("[BJE Activator] Destroying mGUI Desktop (after fw is started)...");
					}
				}
				isQuitting = true;
			}
		}
	}

	public void keyTyped(KeyEvent ke) {
	}

	public void keyPressed(KeyEvent ke) {
	}

	/**
	 * With bje.cp.netinfo unset the result is empty; I/O errors are swallowed, leaving an empty or
	 * partly filled Properties object.
	 */
	private Properties loadSystemData() {
		Properties props = new Properties();
		try {
			String netinfo = System.getProperty("bje.cp.netinfo");
			if (netinfo != null) {
				FileInputStream in = new FileInputStream(netinfo);
				props.load(in);
				in.close();
			}
		} catch (IOException ex) {
			if (DEBUG) {
				ex.printStackTrace();
			}
		}
		return props;
	}
	
	/**
	 * A missing or unreadable logo.properties yields empty properties, so every caption falls back
	 * to its built-in English default.
	 */
	private Properties loadLanguageData() {
		Properties props = new Properties();
		try {
			File f = new File(System.getProperty("mbs.storage.root", "storage") + "/logo.properties");
			FileInputStream in = new FileInputStream(System.getProperty("mbs.storage.root", "storage") + "/logo.properties");
			props.load(in);
			in.close();
		} catch (IOException ex) {
			if (DEBUG) {
				ex.printStackTrace();
			}
		}
		return props;
	}

	private boolean isMouseVisible() {
		return !Boolean.getBoolean("bje.cp.mgui.mousehidden");
	}

	/**
	 * Stores the new state in the system property as well as in Env, so isMouseVisible reflects it
	 * on the next toggle.
	 */
	private void setMouseVisible(boolean visible) {
		if (DEBUG)
			System.out.println("[BJE Activator] setMouseVisible (" + visible + ") oldVisible=" + isMouseVisible());
		System.setProperty("bje.cp.mgui.mousehidden", Boolean.toString(!visible));
		env.setCursorVisible(visible);
	}

	private static final int ALT_MASK = 44;

	public void bundleChanged(BundleEvent e) {
		//We only care for the STARTED event type
		if (e.getType() == BundleEvent.STARTED) {
			// Every bundle start counts, including those after the splash is replaced; with the
			// default 150 steps, the 75th start sets the bar to 75.
			currentStep++;
			if (progress != null) {
				progress.setValue(currentStep);
			}
		}
	}
}
