/*
 * Starts and stops the panel's system services as an OSGi bundle activator: start() builds each
 * hardware, network, camera, configuration and sound component and registers most of them as
 * services, and stop() unregisters them and releases their resources. start() first sets the
 * static isLinux and isR2 flags and keeps the context in a static field, which
 * getDocumentBuilderFactory() and getTimer() read. On R2 only, it also registers a sound monitor
 * factory and creates a broadcast manager once two things have happened: a CP-UPNP configurable
 * service is tracked, and the framework has reported STARTED. stop() clears the static context, so
 * the static lookups return null before start() and after stop().
 */
package com.zennotec.cp.impl.sys.activator;

import com.zennotec.cp.impl.sys.astro.AstroHandlerImpl;
import com.zennotec.cp.impl.sys.atmel.AtmelHandlerImpl;
import com.zennotec.cp.impl.sys.bc.BroadcastManagerImpl;
import com.zennotec.cp.impl.sys.firmware.FirmwareHandlerImpl;
import com.zennotec.cp.impl.sys.hotkey.HotkeyImpl;
import com.zennotec.cp.impl.sys.infrared.InfraredImpl;
import com.zennotec.cp.impl.sys.ncc.NetworkCameraHandlerImpl;
import com.zennotec.cp.impl.sys.ncc.axis.Axis215Driver;
import com.zennotec.cp.impl.sys.ncc.mobotix.MobotixDriver;
import com.zennotec.cp.impl.sys.net.NetworkConfiguration;
import com.zennotec.cp.impl.sys.net.WLANScannerImpl;
import com.zennotec.cp.impl.sys.snd.HalfDuplexImpl;
import com.zennotec.cp.impl.sys.snd.SoundMonitorFactory;
import com.zennotec.cp.impl.sys.sound.DefaultSoundChannelFactory;
import com.zennotec.cp.impl.sys.sound.SoundChannelWIN;
import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.atmel.AtmelHandler;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.ncc.NetworkCameraDriver;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;
import com.zennotec.cp.sys.net.WLANScanner;
import com.zennotec.cp.sys.snd.HalfDuplex;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import com.zalnoren.util.timer.Timer;

/**
 * The one instance is also the framework listener and the tracker customizer, so frameworkEvent()
 * and the tracker callbacks share frameworkStarted, hasUPNP, upnp and broadcastManager with
 * start() and stop().
 */
public class Activator implements BundleActivator, FrameworkListener, ServiceTrackerCustomizer {
	// Served interfaces
	private ServiceRegistration atmelHandlerReg = null;
	/**
	 * Each ...Reg field is paired with the object it registered; stop() treats a non-null
	 * registration as the sign that the pair exists and must be released.
	 */
	private AtmelHandlerImpl atmelHandler = null;

	private ServiceRegistration astroHandlerReg = null;
	private AstroHandlerImpl astroHandler = null;

	private ServiceRegistration firmwareHandlerReg = null;
	private FirmwareHandlerImpl firmwareHandler = null;

	private ServiceRegistration ncHandlerReg = null;
	private NetworkCameraHandlerImpl ncHandler = null;

	private ServiceRegistration axisDriverReg = null;
	private Axis215Driver axisDriver = null;

	private ServiceRegistration mobotixDriverReg = null;
	private MobotixDriver mobotixDriver = null;
	
	// Non-served components
	private HotkeyImpl hotkey = null;
	/**
	 * Hotkey and infrared are created in start() but never registered as services; stop() only
	 * calls cleanup() on them.
	 */
	private InfraredImpl infrared = null;

	// Hotkey names configuration
	private ServiceRegistration hkeyConfigReg = null;
	private DefaultCPConfigurable hkeyConfig = null;

	// Nc network configuration
	private ServiceRegistration netConfigReg = null;
	private NetworkConfiguration netConfig = null;

	// WLAN scanner
	private ServiceRegistration wlanReg = null;
	private WLANScanner wlan = null;

	private ServiceRegistration sndFactoryReg = null;
	/**
	 * Set only on R2; register() on the factory returns the registration kept in sndFactoryReg.
	 */
	private SoundMonitorFactory sndFactory = null;
	
	private ServiceRegistration halfDuplexReg = null;
	private HalfDuplexImpl halfDuplex = null;

	/**
	 * Exists only while both hasUPNP and frameworkStarted hold. It is released in stop() on R2 or
	 * when the UPnP service goes away.
	 */
	private BroadcastManagerImpl broadcastManager = null;

	// Bundle logging
	private Logger logger = null;

	// Are we running on Linux ?
	public static boolean isLinux = false;

	/**
	 * True when bje.cp.release contains "r2" in any case; the default "R1" gives false.
	 */
	public static boolean isR2;

	// Current BundleContext
	private BundleContext bc = null;

	// BundleContext for the static service look-ups
	private static BundleContext context = null;

	// UPNP Broadcast manager
	private boolean frameworkStarted;
	private boolean hasUPNP;
	private ServiceTracker tracker = null;
	private CPConfigurable upnp = null;

	/**
	 * The flags are set before any component is built, because the components may read isLinux or
	 * isR2 while they are constructed.
	 */
	public void start(BundleContext bc) throws Exception {
		this.bc = bc;
		context = bc;

		// This need to be done at first
		String os = System.getProperty("os.name", "linux");
		// os.name falls back to "linux" when the property is absent, so isLinux is then true.
		isLinux = os.toLowerCase().indexOf("linux") != -1;
		
		String release = System.getProperty("bje.cp.release", "R1");
		isR2 = release.toLowerCase().indexOf("r2") != -1;
		
		// Initialize the logger
		logger = new Logger(bc);

		// Instantiate all objects if necessary

		// Atmel
		atmelHandler = new AtmelHandlerImpl(bc);
		atmelHandlerReg = bc.registerService(AtmelHandler.class.getName(), atmelHandler, null);

		// Astro
		astroHandler = new AstroHandlerImpl();
		astroHandlerReg = bc.registerService(AstroHandler.class.getName(), astroHandler, null);

		// Network cameras and Axis
		ncHandler = new NetworkCameraHandlerImpl(bc);
		ncHandlerReg = bc.registerService(NetworkCameraHandler.class.getName(), ncHandler, null);
		axisDriver = new Axis215Driver();
		Hashtable props = new Hashtable();
		props.put("cameraType", "AXIS215");
		// Both drivers register under the same NetworkCameraDriver interface, so cameraType and
		// cameraTypeIndex (1 here, 2 for Mobotix) are what set them apart.
		props.put("cameraTypeIndex", new Integer(1));
		axisDriverReg = bc.registerService(NetworkCameraDriver.class.getName(), axisDriver, props);

		// Mobotix
		mobotixDriver = new MobotixDriver();
		props = new Hashtable();
		props.put("cameraType", "MOBOTIX");
		props.put("cameraTypeIndex", new Integer(2));
		mobotixDriverReg = bc.registerService(NetworkCameraDriver.class.getName(), mobotixDriver, props);
		
		// Firmware
		firmwareHandler = new FirmwareHandlerImpl(bc);
		firmwareHandlerReg = bc.registerService(FirmwareHandler.class.getName(), firmwareHandler, null);

		// Network
		netConfig = new NetworkConfiguration(bc);
		// A fresh table keeps the camera keys out of the configuration's properties, since appType
		// and appId are different keys.
		props = new Hashtable();
		props.put("appType", "CP-SYS-NET");
		props.put("appId", NetworkConfiguration.APP_ID);
		// appType and appId let consumers filter CPConfigurable services; the tracker below uses
		// the same appType key to find the CP-UPNP one.
		netConfigReg = bc.registerService(CPConfigurable.class.getName(), netConfig, props);

		// Hotkeys and the configuration of their names
		hotkey = new HotkeyImpl(bc);
		// The appId -1 given to the constructor matches the appId property it is registered with.
		hkeyConfig = new DefaultCPConfigurable("CP-SYS-HKEY", -1);
		props = new Hashtable();
		props.put("appType", "CP-SYS-HKEY");
		props.put("appId", new Integer(-1));
		hkeyConfigReg = bc.registerService(CPConfigurable.class.getName(), hkeyConfig, props);

		// Infrared
		infrared = new InfraredImpl(bc);

		// WLAN Scanner
		wlan = new WLANScannerImpl();
		wlanReg = bc.registerService(WLANScanner.class.getName(), wlan, null);

		// Broadcast and sound monitor
		if (isR2) {
			sndFactory = new SoundMonitorFactory(bc);
			sndFactoryReg = sndFactory.register();

			// Bundle 0 is the system bundle. If it is already ACTIVE, the STARTED event has
			// passed, so the flag is set here rather than waiting for frameworkEvent().
			if (bc.getBundle(0).getState() == Bundle.ACTIVE) {
				frameworkStarted = true;
			} else {
				frameworkStarted = false;
				bc.addFrameworkListener(this);
			}

			try {
				// Builds the filter "(&(objectClass=<CPConfigurable>)(appType=CP-UPNP))", which
				// matches only configurables registered with that appType.
				StringBuffer b = new StringBuffer();

				b.append("(&(objectClass=");
				b.append(CPConfigurable.class.getName());
				b.append(")");
				b.append("(appType=CP-UPNP)");
				b.append(")");
				
				// open() can call addingService() at once for a service that is already
				// registered. frameworkStarted must therefore be set before this point, or that
				// first registerBroadcastManager() would see it false.
				tracker = new ServiceTracker(bc, bc.createFilter(b.toString()), this);
				tracker.open();

			} catch (InvalidSyntaxException ise) {
			}
		}
		
		// Registered on every release, not only on R2.
		halfDuplex = new HalfDuplexImpl(bc);
		halfDuplexReg = bc.registerService(HalfDuplex.class.getName(), halfDuplex, null);

		// Sound channels (system, ringtone, media ...); it registers itself as SoundChannelFactory.
		// The channel device is named by bje.cp.sound.spi, default the plain development channel.
		new DefaultSoundChannelFactory(bc, loadClass(System.getProperty("bje.cp.sound.spi", SoundChannelWIN.class.getName())));
	}

	/**
	 * Teardown runs roughly in the reverse grouping of start(): the R2 extras first, then each
	 * registered service, and the logger last so components can still log while they clean up.
	 */
	public void stop(BundleContext bc) throws Exception {
		if (isR2) {
			if (sndFactoryReg != null) {
				sndFactoryReg.unregister();
				sndFactoryReg = null;
			}

			if (sndFactory != null) {
				sndFactory.cleanup();
				sndFactory = null;
			}

			// Under OSGi rules, removing a listener that was never added (the framework was
			// already active at start) does nothing.
			bc.removeFrameworkListener(this);

			if (broadcastManager != null) {
				broadcastManager.release();
				broadcastManager = null;
			}
		}

		if (atmelHandlerReg != null) {
			atmelHandlerReg.unregister();
			atmelHandlerReg = null;
			// The service is unregistered before cleanup(), so it is withdrawn from the registry
			// before its resources are released.
			atmelHandler.cleanup();
			atmelHandler = null;
		}

		if (astroHandlerReg != null) {
			astroHandlerReg.unregister();
			astroHandlerReg = null;
			astroHandler = null;
		}

		if (firmwareHandlerReg != null) {
			firmwareHandlerReg.unregister();
			firmwareHandlerReg = null;
			firmwareHandler.cleanup();
			firmwareHandler = null;
		}

		if (ncHandlerReg != null) {
			ncHandlerReg.unregister();
			ncHandlerReg = null;
			ncHandler.cleanup();
			ncHandler = null;
		}

		if (axisDriverReg != null) {
			axisDriverReg.unregister();
			axisDriverReg = null;
			axisDriver = null;
		}

		if (mobotixDriverReg != null) {
			mobotixDriverReg.unregister();
			mobotixDriverReg = null;
			mobotixDriver = null;
		}

		if (netConfigReg != null) {
			netConfigReg.unregister();
			netConfigReg = null;
			netConfig = null;
		}

		if (wlanReg != null) {
			wlanReg.unregister();
			wlanReg = null;
			wlan = null;
		}

		if (hkeyConfigReg != null) {
			hkeyConfigReg.unregister();
			hkeyConfigReg = null;
			hkeyConfig = null;
		}

		if (hotkey != null) {
			hotkey.cleanup();
			hotkey = null;
		}

		if (infrared != null) {
			infrared.cleanup();
			infrared = null;
		}
		
		if (halfDuplexReg != null) {
			halfDuplexReg.unregister();
			halfDuplexReg = null;
			halfDuplex.dispose();
			halfDuplex = null;
		}
		
		// This also clears Logger's static log, after which Logger.info() and isDebugOn() do
		// nothing and the other static log calls fail.
		logger.close();
		logger = null;
		// With the static context null, getDocumentBuilderFactory() and getTimer() return null.
		context = null;
	}

	/**
	 * Path of a device file or tool of the panel's root file system inside the run folder (system
	 * property cp.run.dir, default "run"), e.g. "/dev/atmel_eeprom" gives "run/dev/atmel_eeprom".
	 */
	public static String rootPath(String path) {
		// A relative run folder such as the default "run" is resolved against the process's
		// working directory when the path is used.
		return new File(System.getProperty("cp.run.dir", "run"), path).getPath();
	}

	/**
	 * The XML parser factory: a registered DocumentBuilderFactory service (OSGi XML parser
	 * service) if there is one, else the platform's. Each call gives a fresh factory, since
	 * callers configure it. Null when the bundle is not started.
	 */
	public static DocumentBuilderFactory getDocumentBuilderFactory() {
		// A local copy keeps one value for both the null check and the lookups, even if stop()
		// clears the static field in between.
		BundleContext ctx = context;
		if (ctx == null) {
			return null;
		}
		ServiceReference ref = ctx.getServiceReference(DocumentBuilderFactory.class.getName());
		if (ref != null) {
			DocumentBuilderFactory dbf = (DocumentBuilderFactory) ctx.getService(ref);
			ctx.ungetService(ref);
			if (dbf != null) {
				return dbf;
			}
		}
		// When no service is registered, or the service object is null, the platform's default
		// JAXP factory is returned.
		return DocumentBuilderFactory.newInstance();
	}

	/**
	 * The registered Timer service, or null when there is none.
	 */
	public static Timer getTimer() {
		BundleContext ctx = context;
		if (ctx == null) {
			return null;
		}
		// Any of several registered Timers may be returned; getServiceReference picks by ranking,
		// then by lowest service id.
		ServiceReference ref = ctx.getServiceReference(Timer.class.getName());
		if (ref == null) {
			return null;
		}
		Timer t = (Timer) ctx.getService(ref);
		ctx.ungetService(ref);
		return t;
	}

	public void frameworkEvent(FrameworkEvent evt) {
		// Only STARTED matters. It can arrive before or after the UPnP service is tracked.
		if (evt.getType() == FrameworkEvent.STARTED) {
			if (isR2) {
				frameworkStarted = true;
				registerBroadcastManager();
			}
		}
	}

	public Object addingService(ServiceReference reference) {
		// Called by the tracker for each service matching the CP-UPNP filter, including those
		// present when open() runs.
		Object service = bc.getService(reference);

		if (service instanceof CPConfigurable) {
			upnp = (CPConfigurable) service;
			hasUPNP = true;

			registerBroadcastManager();
			return service;
		}

		// Returning null tells the tracker not to track this reference, so removedService() is
		// never called for it.
		return null;
	}

	public void modifiedService(ServiceReference reference, Object service) {
	}

	/**
	 * Reverses addingService(): the manager is released and the flags are cleared, so a later UPnP
	 * service can build a new manager.
	 */
	public void removedService(ServiceReference reference, Object service) {
		if (service instanceof CPConfigurable) {
			hasUPNP = false;

			if (broadcastManager != null) {
				broadcastManager.release();
				broadcastManager = null;
			}

			upnp = null;
		}
	}

	// Creates the broadcast manager once UPNP is present and the framework has started
	private void registerBroadcastManager() {
		// Either event may come first. For example, if UPnP is tracked before STARTED,
		// addingService() does nothing here and frameworkEvent() then creates the manager.
		if (hasUPNP && frameworkStarted) {
			broadcastManager = new BroadcastManagerImpl(bc, upnp);
		}
	}
	
	/**
	 * Class.forName resolves the name with the class loader of this class, so the named class must
	 * be visible to this bundle.
	 */
	static Class loadClass(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException cnfe) {
			// The checked exception is turned into an Error so start() needs no try block around
			// the sound channel class named by bje.cp.sound.spi.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
