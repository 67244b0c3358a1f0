package com.zennotec.cp.impl.app.calendar;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class Activator extends AbstractApplicationFactory
{
	private static final String NAME = "CP-CAL", CUSTOM_DB = "bje_calendar";

	/**
	 * One tracker follows both services by matching either object class in a single OR filter.
	 */
	public static final String FILTER = "(|(objectClass=" + ThreadPoolManager.class.getName() + ")" + "(" + Constants.OBJECTCLASS + '=' + DBManager.class.getName() + "))";
	private static ThreadPoolManager threadPool;
	private Logger logger;
	private static DBManager dbManager;

	/** This method gets called when the bundle is started on the gateway.
	 *
	 * @param bundleContext the bundle context to be used when registering services
	 */
	@Override
	public void start(BundleContext bundleContext) throws Exception
	{
		logger = new Logger(bundleContext);
		// The tracker opens before the factory is registered, so that the thread pool and
		// database are looked up early.
		super.start(bundleContext);
	}

	/**	 This method gets called when the bundle is stopped from the gateway.
	 * It should deinitialize the bundle.
	 *
	 * @param bundleContext the bundle context to be used when unregistering
 	 * services.
	 */
	@Override
	public void stop(BundleContext bundleContext) throws Exception
	{
		// Unregisters the factory before the tracker is closed, so the database and pool stay
		// reachable while it stops.
		super.stop(bundleContext);
		logger.close();
		logger = null;
	}

	public ApplicationService createApplicationService(String appType, int instanceId)
	{
		return new CalendarApplicationServiceImpl(appType, instanceId, this, bc);
	}

	public int getInstanceType(String appType)
	{
		return INSTANCE_TYPE_SINGLETON;
	}

	public String getServicesFilter()
	{
		return FILTER;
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
			dbManager = (DBManager)o;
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
			dbManager = null;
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

	/**
	 * Gets the calendar DB; each call is paired with a call of ungetDB.
	 */
	public static DB getDB()
	{
		// Fails fast rather than handing out null when the DBManager is absent or getCustomDB
		// failed.
		DB db = null;
		try
		{
			if(dbManager != null) db = dbManager.getCustomDB(CUSTOM_DB);
		}
		catch (Exception e)
		{
			Logger.error("Failed to get db! ", e);
		}
		if(db == null) throw new RuntimeException("DB is null");
		return db;
	}

	/**
	 * Releases the calendar DB got from getDB.
	 */
	public static void ungetDB()
	{
		try
		{
			if(dbManager != null) dbManager.ungetCustomDB(CUSTOM_DB);
		}
		catch (Exception e)
		{
			Logger.error("Failed to unget db! ", e);
		}
	}

}
