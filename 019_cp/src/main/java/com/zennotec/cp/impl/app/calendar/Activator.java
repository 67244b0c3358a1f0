package com.zennotec.cp.impl.app.calendar;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer
{
	private static final String NAME = "CP-CAL", CUSTOM_DB = "bje_calendar";

	/**
	 * One tracker follows both services by matching either object class in a single OR filter.
	 */
	public static final String FILTER = "(|(objectClass=" + ThreadPoolManager.class.getName() + ")" + "(" + Constants.OBJECTCLASS + '=' + DBManager.class.getName() + "))";
	private BundleContext bc;
	private ServiceTracker threadTracker;

	private static ThreadPoolManager threadPool;
	private Logger logger;
	private static DB db;

	protected static CalendarWrapper wrapper;

	/** This method gets called when the bundle is started on the gateway.
	 *
	 * @param bundleContext the bundle context to be used when registering services
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception
	{
		bc  = bundleContext;
		logger = new Logger(bc);
		// The tracker must be open before super.init so that the thread pool and database are
		// looked up early.
		threadTracker = new ServiceTracker(bundleContext, bundleContext.createFilter(FILTER), this);
		threadTracker.open();
		super.init(bundleContext);
	}

	/**	 This method gets called when the bundle is stopped from the gateway.
	 * It should deinitialize the bundle.
	 *
	 * @param bundleContext the bundle context to be used when unregistering
 	 * services.
	 */
	@Override
	public void stop(BundleContext bundleContext)
	{
		// Shuts down the application model before the tracker is closed, so the database and pool
		// stay reachable while it stops.
		super.destroy(bundleContext);
		threadTracker.close();
		threadTracker = null;
		logger.close();
		logger = null;
		wrapper = null;
	}

	@Override
	public KApplication createApplication(String applicationType, int instanceId)
	{
		// Each new application shares the wrapper last made by createApplicationWrapper; it is
		// null if none was made yet.
		return new CalendarFullScreen(applicationType, wrapper);
	}

	@Override
	public ApplicationWrapper createApplicationWrapper(String appType, int instanceId)
	{
		wrapper = new CalendarWrapper(appType, instanceId, this, bc);
		return wrapper;
	}

	@Override
	public String[] getApplicationTypes()
	{
		return new String[]{NAME};
	}

	public Object addingService(ServiceReference serviceReference)
	{
		Object o = bc.getService(serviceReference);
		if(o instanceof ThreadPoolManager)
			threadPool = (ThreadPoolManager) o;
		else if(o instanceof DBManager)
		{
			try
			{
				DBManager mgr = (DBManager)o;
				// A failure here leaves db null, and getDB then throws on every call.
				db = mgr.getCustomDB(CUSTOM_DB);
			}
			catch (Exception e)
			{
				Logger.error("Failed to get db! ", e);
			}
		}
		return o;
	}

	public void modifiedService(ServiceReference serviceReference, Object o)
	{
	}

	public void removedService(ServiceReference serviceReference, Object o)
	{
		if(o instanceof ThreadPoolManager)
			threadPool = null;
		else if(o instanceof DBManager)
		{
			try
			{
				DBManager mgr = (DBManager)o;
				// db is not cleared after this, so getDB keeps returning the released handle.
				mgr.ungetCustomDB(db);
			}
			catch (Exception e)
			{
				// ignored, the service is going away anyway
			}
		}
	}

	/**
	 * Runs the job on the pool when one is tracked, otherwise synchronously on the caller's
	 * thread.
	 */
	public static void exec(Runnable job, String name)
	{
		ThreadPoolManager tpm = threadPool;
		if(tpm != null)
			tpm.execute(job, name);
		else
			job.run();
	}

	public static DB getDB()
	{
		// Fails fast rather than handing out null when the DBManager is absent or getCustomDB
		// failed.
		if(db == null) throw new RuntimeException("DB is null");
		return db;
	}

}
