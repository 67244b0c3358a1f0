/*
 * Bundle activator for the DES GUI. start stores the bundle context in a static field, registers
 * this object as the ApplicationGUIFactory service and opens a tracker on NotificationCenter
 * services with this object as its customizer. The GUIHandler and StatusBarPlugin exist between
 * applicationServiceCreated and applicationServiceDeleting, and createApplicationGUI delegates to
 * that handler. The static helpers look up platform services through the shared context on every
 * call, so start must have run before any of them is used. The notification helpers share the
 * tracked center and the registered category id, where -1 means no category is registered.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowser;
import com.zennotec.cp.app.filebrowser2.browse.FileBrowserFactory;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.notification.NotificationCategory;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import java.util.Dictionary;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class Activator implements ApplicationGUIFactory, BundleActivator, ServiceTrackerCustomizer
{
	private GUIHandler guiHandler;
	private ServiceRegistration sReg;
	
	private StatusBarPlugin sbar;
	
	private Logger logger;
	
	// Id returned by NotificationCenter.addCategory; -1 means none is registered, and the post and
	// remove helpers then do nothing.
	private static int catId = -1;
	private static NotificationCenter ncen;
	
	private ServiceTracker tracker;
	
	// Shared by all static helpers; set in start and not cleared by any shown code.
	static BundleContext bc;
	
	public void start(BundleContext bc) throws Exception
	{
		Activator.bc = bc;
		
		logger = new Logger(bc);
		
		// Registered with no properties; the registration is kept so stop can withdraw it.
		sReg = bc.registerService(ApplicationGUIFactory.class.getName(), this, null);
		// This object is the customizer, so addingService and removedService receive each
		// NotificationCenter the tracker sees.
		tracker = new ServiceTracker(bc, NotificationCenter.class.getName(), this);
		tracker.open();
	}
	
	public void stop(BundleContext bc) throws Exception
	{
		sReg.unregister();
		// Releases the handler and status bar through the same path as a deleted application
		// service; that method does not use its argument.
		applicationServiceDeleting(null);
		logger.close();
		logger = null;
		
		tracker.close();
	}
	
	public String[] getApplicationTypes()
	{
		return DESApplication.TYPES;
	}
	
	public ApplicationGUI createApplicationGUI(ApplicationContext ctx)
	{
		// Requires applicationServiceCreated to have run first; ctx is not used because the
		// handler holds its own context.
		return guiHandler.createApplicationGUI();
	}
	
	public ApplicationGUI createApplicationGUI(ApplicationContext ctx, int characterType)
	{
		// The character type is ignored, so both overloads build the same GUI.
		return createApplicationGUI(ctx);
	}
	
	public void applicationServiceCreated(ApplicationContext appCtx)
	{
		sbar = new StatusBarPlugin(appCtx.getApplicationService());
		guiHandler = new GUIHandler(appCtx, sbar);
	}
	
	public void applicationServiceDeleting(ApplicationContext appCtx)
	{
		if(guiHandler != null)
		{
			guiHandler.release();
			guiHandler = null;
		}
		if(sbar != null)
		{
			sbar.release();
			sbar = null;
		}
	}
	
	public static void postWarning(String messageKey)
	{
		// The SystemNotifications service is looked up on each call and released right after
		// posting; if none is registered the warning is dropped.
		ServiceReference sRef = bc.getServiceReference(SystemNotifications.class.getName());
		if(sRef != null)
		{
			SystemNotifications sysNotif = (SystemNotifications)bc.getService(sRef);
			sysNotif.postWarning("CP-DES", messageKey);
			bc.ungetService(sRef);
		}
	}

	public static void postInfo(String messageKey)
	{
		ServiceReference sRef = bc.getServiceReference(SystemNotifications.class.getName());
		if(sRef != null)
		{
			SystemNotifications sysNotif = (SystemNotifications)bc.getService(sRef);
			sysNotif.postInfo("CP-DES", messageKey);
			bc.ungetService(sRef);
		}
	}
	
	public static void launch(Runnable r, String name)
	{
		// Runs r through the ThreadPoolManager when one is registered, otherwise on a new plain
		// thread that carries the same name.
		ServiceReference sRef = bc.getServiceReference(ThreadPoolManager.class.getName());
		if(sRef != null)
		{
			ThreadPoolManager tp = (ThreadPoolManager)bc.getService(sRef);
			tp.execute(r, name);
			bc.ungetService(sRef);
		}
		else
		{
			Thread t = new Thread(r, name);
			t.start();
		}
	}
	
	public static Timer getTimer()
	{
		// Stays null when no Timer service is registered, so callers must check the result.
		Timer tim = null;
		
		ServiceReference sRef = bc.getServiceReference(Timer.class.getName());
		if(sRef != null)
		{
			tim = (Timer)bc.getService(sRef);
			bc.ungetService(sRef);
		}
		
		return tim;
	}

	/**
	 * Sends an OSGI EventAdmin-compliant event. If no EventAdmin
	 * service is registered (or it is not retrieved properly), the
	 * event goes nowhere.
	 * 
	 * @param topic					The event's topic
	 * @param props					The event's properties
	 */
	public static void sendEventAdminEvent(String topic, Dictionary props)
	{
		EventAdmin eventAdmin = null;
		
		ServiceReference sRef = bc.getServiceReference(EventAdmin.class.getName());
		if(sRef != null)
		{
			eventAdmin = (EventAdmin)bc.getService(sRef);
			bc.ungetService(sRef);
		}
		
		if(eventAdmin != null)
		{
			// sendEvent delivers synchronously, so this returns only after the event handlers have
			// run.
			eventAdmin.sendEvent(new Event(topic, props));
		}
	}
	
	public static void addCategory(NotificationCategory cat)
	{
		if(ncen == null && catId == -1)
		{
			return;
		}
		
		// Stores the new id, which later removeCategory, postMissedCall and removeNotification
		// calls use.
		catId = ncen.addCategory(cat);
	}
	
	public static void removeCategory()
	{
		if(catId == -1 || ncen == null)
		{
			return;
		}
		
		ncen.removeCategory(catId);
		// Reset so the other helpers stop using the removed category.
		catId = -1;
	}
	
	public static int postMissedCall(String stationName, String message, long timestamp)
	{
		if(catId == -1 || ncen == null)
		{
			return -1;
		}
		
		// Returns the entry id from the center, which removeNotification takes later; the -1 above
		// means nothing was posted.
		return ncen.postNotification(catId, message, stationName, timestamp);
	}
	
	public static void removeNotification(int entryID)
	{
		if(catId == -1 || ncen == null)
		{
			return;
		}
		
		ncen.removeNotification(catId, entryID);
	}
	
	/**
	 * Returns the microphone channel from the sound channel
	 * factory service. If no factory service is currently registered
	 * (or if it cannot be retrieved), null is returned.
	 * 
	 * @return The microphone channel, or null.
	 */
	public static SoundChannel getMicrophoneChannel()
	{
		SoundChannelFactory fact = null;
		
		ServiceReference sRef = bc.getServiceReference(SoundChannelFactory.class.getName());
		if(sRef != null)
		{
			fact = (SoundChannelFactory)bc.getService(sRef);
			bc.ungetService(sRef);
		}
		
		if(fact != null)
		{
			return fact.getChannelInstance("mic");
		}
		
		return null;
	}
	
	public static FileBrowser getFileBrowser()
	{
		ServiceReference sRef = bc.getServiceReference(FileBrowserFactory.class.getName());
		if(sRef != null)
		{
			FileBrowserFactory fbf = (FileBrowserFactory) bc.getService(sRef);
			bc.ungetService(sRef);
			return fbf.getFileBrowser("CP-DES");
		}
		
		return null;
	}
	
	public Object addingService(ServiceReference ref)
	{
		// The returned object becomes the tracked service and is handed back to removedService.
		Object service = bc.getService(ref);
		
		if(service instanceof NotificationCenter)
		{
			ncen = (NotificationCenter)service;
			// If no handler exists yet, no category is added here.
			if(guiHandler != null)
			{
				addCategory(guiHandler.getCategory());
			}
		}
		
		return service;
	}

	public void modifiedService(ServiceReference ref, Object service) {}

	public void removedService(ServiceReference ref, Object service)
	{
		if(service instanceof NotificationCenter)
		{
			if(guiHandler != null)
			{
				removeCategory();
			}
			// Cleared even when there is no handler, so the helpers above then find no center.
			ncen = null;
		}
	}
}
