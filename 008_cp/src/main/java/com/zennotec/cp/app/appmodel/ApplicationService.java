/*
 * Abstract base for an application that is driven by a configuration tree and talks to datapoints
 * through a DPCommunicatorImpl. init creates the communicator once and passes it the data types
 * node. If a root node exists, it then runs the configurationInitted hook with the FACTORY_CREATE
 * change path; otherwise it runs initDefaultConfiguration. Each configurationUpdated re-registers
 * datapoints from the tree, runs the hook and notifies the ConfigurationListener objects. The
 * send, read and get methods delegate to the communicator and log failures instead of throwing,
 * until internalStopApp releases it. Static helpers give the database directory and the minimum or
 * maximum value for a datapoint type code.
 */
package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.impl.sys.lib.SysLibLog;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPListener;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.BundleContext;

public abstract class ApplicationService extends DefaultCPConfigurable implements DPListener, CPState
{
	private final static String HEADER = "ApplicationService";
	/**
	 * Marker held in the change path while configurationInitted runs from init, so
	 * getConfigChangePath lets a subclass tell first creation from a later update.
	 */
	public final static String FACTORY_CREATE = "FACTORY_CREATE";

	/**
	 * System property naming the parent of the database folder; when it is unset, getDBRootFile
	 * falls back to mbs.storage.root, then to the relative directory storage.
	 */
	public final static String BJE_DB_ROOT_PATH_KEY = "com.zennotec.db.root.path";
	public final static String BJE_DB_DIR = "bje_db";

	/**
	 * Created lazily in init, then released and nulled in internalStopApp; every datapoint method
	 * checks it for null, so calls made before init or after stop are logged rather than sent.
	 */
	protected DPCommunicatorImpl dpCommunicator;
	protected ApplicationFactory factory;
	/**
	 * Non-null only while configurationInitted0 or configurationUpdated0 is running; both set it
	 * before the nested call and reset it to null afterwards.
	 */
	private String configurationChangedPath;
	/**
	 * Shared by all instances: the running sum, in milliseconds, of configuration processing time
	 * when short timing debug is on, mirrored into the system property config.init.total.time.
	 */
	private static long configInitTotalTime = 0;
	private ApplicationLocalizer localizer;
	/**
	 * Registered listeners, kept free of null and duplicates by addConfigurationListener, and
	 * notified after each configuration update that is not skipped.
	 */
	private Vector configListeners;

	public ApplicationService(String appType, int appId, ApplicationFactory factory)
	{
		super(appType, appId, false);
		// The factory is asked for this type's priority before it is stored, so a null factory
		// fails here with a NullPointerException.
		this.setConfigurationPriority(factory.getConfigurationPriority(appType));
		this.factory = factory;
		this.localizer = new ApplicationLocalizer(this);
		this.configListeners = new Vector(1);
		if (SysLibLog.isDebugOn(8))
		{
			SysLibLog.debug(this, HEADER, 8, "Created App Service: " + type + "," + id);
		}
	}

	/**
	 * Builds <root>/bje_db and calls mkdirs on every call, for example storage/bje_db relative to
	 * the working directory when neither property is set; the mkdirs result is not checked.
	 */
	public static File getDBRootFile()
	{
		String root = System.getProperty(BJE_DB_ROOT_PATH_KEY);
		if (root == null)
		{
			root = System.getProperty("mbs.storage.root", "storage");
		}

		File dbRoot = new File(new File(root), BJE_DB_DIR);
		dbRoot.mkdirs();
		return dbRoot;
	}

	/**
	 * Resolves a named folder under getDBRootFile and creates it when absent, for example dbName x
	 * gives storage/bje_db/x with default properties.
	 */
	public static File getDBRootFile(String dbName)
	{
		File dbDir = new File(getDBRootFile(), dbName);
		if (!dbDir.exists())
		{
			dbDir.mkdirs();
		}
		return dbDir;
	}

	/*
	 * Intentionally empty.
	 */
	public final void setBundleContext(BundleContext bc)
	{

	}

	/**
	 * The application service will be initiated here:
	 * the datapoint communicator is created and the configuration is processed.
	 */
	public final void init()
	{
		// Time is taken only with full debug on; otherwise it stays 0 until short debug resets it
		// before configuration processing.
		long time = ApplicationManager.TIME_FULL_DEBUG ? System.currentTimeMillis() : 0;
		try
		{
			// The communicator is created once, so a repeated init reuses it and only refreshes
			// the data type configuration.
			if (dpCommunicator == null)
			{
				dpCommunicator = new DPCommunicatorImpl(this);
				if (ApplicationManager.TIME_FULL_DEBUG)
				{
					System.out
							.println("ApplicationWrapper (" + type + ", " + id
									+ "), method setBundleContext -> create DPComunicator: "
									+ (System.currentTimeMillis() - time));
					time = System.currentTimeMillis();
				}
			}

			// getDataTypesNode returns null without a root, and may first fill defaults into the
			// found node through fillDataTypesDefaults.
			dpCommunicator.setDataTypesConfigurations(getDataTypesNode());
			if (ApplicationManager.TIME_FULL_DEBUG)
			{
				System.out
						.println("ApplicationWrapper (" + type + ", " + id
								+ "), method setBundleContext -> DPComunicator.setDataTypesConfigurations: "
								+ (System.currentTimeMillis() - time));
			}
		}
		catch (Throwable t)
		{
			// A datapoint setup failure is only logged, so configuration processing below still
			// runs.
			SysLibLog.error(this, HEADER, 9, "Cannot initialize DataPoints for appType=" + type + " id=" + id, t);
		}
		if (ApplicationManager.TIME_SHORT_DEBUG)
		{
			time = System.currentTimeMillis();
		}
		try
		{
			// With a configuration tree, the subclass hook runs with the FACTORY_CREATE change
			// path; without one, the subclass supplies its own defaults.
			if (this.root != null)
			{
				configurationInitted0();
				if (ApplicationManager.TIME_SHORT_DEBUG)
				{
					time = System.currentTimeMillis() - time;
					if (ApplicationManager.TIME_FULL_DEBUG)
					{
						System.out.println("ApplicationWrapper (" + type + ", " + id
								+ "), method setBundleContext -> configurationInitted: " + time);
					}
				}
			}
			else
			{
				initDefaultConfiguration();
				if (ApplicationManager.TIME_SHORT_DEBUG)
				{
					time = System.currentTimeMillis() - time;
					if (ApplicationManager.TIME_FULL_DEBUG)
					{
						System.out.println("ApplicationWrapper (" + type + ", " + id
								+ "), method setBundleContext -> initDefaultConfiguration: " + time);
					}
				}
			}

		}
		catch (Throwable t)
		{
			SysLibLog.error(this, HEADER, 9, "Exception in processing the configuration for appType=" + type + " id=" + id,
					t);
		}
		if (ApplicationManager.TIME_SHORT_DEBUG)
		{
			// Adds this instance's configuration processing milliseconds to the shared total.
			ApplicationService.configInitTotalTime += time;
			System.getProperties().put("config.init.total.time", new Long(ApplicationService.configInitTotalTime));
		}

	}

	/**
	 * subclass stopApp runs first, while the communicator, localizer and factory are still
	 * available. After this, sends log a missing communicator and getApplicationServiceFactory
	 * returns null.
	 */
	public final void internalStopApp()
	{
		if (SysLibLog.isDebugOn(8))
		{
			SysLibLog.debug(this, HEADER, 8, "Stop App Service " + type + "," + id);
		}
		stopApp();
		super.dispose();
		if (this.dpCommunicator != null)
		{
			dpCommunicator.release();
			dpCommunicator = null;
		}
		if (this.localizer != null)
		{
			this.localizer.dispose();
			this.localizer = null;
		}
		this.factory = null;
	}

	/**
	 * Subclass hook, empty by default, called by internalStopApp before any resource is released.
	 */
	public void stopApp()
	{

	}

	/**
	 * Unlike internalStopApp, this keeps the communicator: after deleteApp it only cleans it, then
	 * calls delete from the configurable base.
	 */
	public final void internalDeleteApp()
	{
		if (SysLibLog.isDebugOn(8))
		{
			SysLibLog.debug(this, HEADER, 8, "Delete App Service " + type + "," + id);
		}

		deleteApp();
		if (this.dpCommunicator != null)
		{
			this.dpCommunicator.clean();
		}
		delete();
	}

	/**
	 * Subclass hook, empty by default, run first in internalDeleteApp.
	 */
	public void deleteApp()
	{

	}

	public ApplicationFactory getApplicationServiceFactory()
	{
		return this.factory;
	}

	/**
	 * Stores one property of the configuration node at the tree path (in memory and in the DB), or
	 * removes it when the value is null; a failure is only logged.
	 */
	public void saveConfigProperty(String[] tree, String key, Object value)
	{
		try
		{
			if (value == null)
			{
				removeProperty(tree, key);
			}
			else
			{
				setProperty(tree, key, value);
			}
		}
		catch (Throwable t)
		{
			SysLibLog.error(this, HEADER, 9, "Cannot save configuration property " + key + " of " + this, t);
		}
	}

	/**
	 * Adds or replaces the child node below the tree path (in memory and in the DB); a failure is
	 * only logged.
	 */
	public void saveConfigNode(String[] tree, ConfigNode childNode)
	{
		try
		{
			setNode(tree, childNode);
		}
		catch (Throwable t)
		{
			SysLibLog.error(this, HEADER, 9, "Cannot save configuration node " + childNode.getName() + " of " + this, t);
		}
	}

	/**
	 * Walks getDataPointsPath from the root and stops at the first missing child; with the default
	 * path it registers the root's DATA_POINTS child. Without a root, null goes to the
	 * communicator, logged as deleting datapoints; if the path is missing, the communicator is not
	 * called.
	 */
	private void registerDatapoints()
	{
		if (this.root == null)
		{
			if (SysLibLog.isDebugOn(9))
			{
				SysLibLog.debug(this, HEADER, 9, "Deleting DATAPOINTS");
			}

			registerDataPoints(null);
		}
		else
		{
			String[] nodeNames = getDataPointsPath();
			int depth = nodeNames.length;
			ConfigNode dpNode = this.root;
			for (int i = 0; i < depth && dpNode != null; i++)
			{
				dpNode = dpNode.getChild(nodeNames[i]);
			}
			if (dpNode != null)
			{
				if (SysLibLog.isDebugOn(9))
				{
					SysLibLog.debug(this, HEADER, 9, "REGISTER DATAPOINTS");
				}
				registerDataPoints(dpNode);
			}
			else
			{
				if (SysLibLog.isDebugOn(9))
				{
					SysLibLog.debug(this, HEADER, 9, "NO DATAPOINTS!");
				}
			}
		}

	}

	/**
	 * Each element is one child name below the root; override it to place the datapoints node
	 * elsewhere.
	 */
	protected String[] getDataPointsPath()
	{
		return new String[]
		{ "DATA_POINTS" };
	}

	/**
	 * Empty by default, so the data types node is the root itself.
	 */
	protected String[] getDataTypesPath()
	{
		return new String[]
		{};
	}

	protected int getEnabledDatapoint()
	{
		return -1;
	}

	/**
	 * Returns null when there is no root or the last path element is missing; defaults are filled
	 * only into a node that was found.
	 */
	protected ConfigNode getDataTypesNode()
	{
		if (this.root == null)
			return null;

		String[] nodeNames = getDataTypesPath();
		int depth = nodeNames.length;
		ConfigNode dataTypesNode = this.root;
		for (int i = 0; i < depth; i++)
		{
			dataTypesNode = dataTypesNode.getChild(nodeNames[i]);
		}

		if (dataTypesNode != null)
		{
			if (SysLibLog.isDebugOn(9))
			{
				SysLibLog.debug(this, HEADER, 9, "REGISTER DATAPOINT TYPES");
			}
			fillDataTypesDefaults(dataTypesNode);
		}

		return dataTypesNode;
	}

	/**
	 * Fill the data types nodes with default values.
	 * This method will be called when datatype nodes
	 * are available and before the registration of datapoints begin.
	 * <p>
	 * The default implementation will be empty
	 * <p>
	 * The implementation of this class could fill
	 * the node with the default values, if they
	 * aren't exist.
	 * <p>
	 * @param dataTypesNode found {@link ConfigNode} with datatypes, never <code>null</code>.
	 */
	public void fillDataTypesDefaults(ConfigNode dataTypesNode)
	{

	}


	/**
	 * Send the datapoint id and its value
	 * through the datapoint communicator.
	 * Errors are logged, not thrown.
	 * <p>
	 * @param dpID datapoint id
	 * @param javaValue
	 *              Java object, which corresponds to the datapoint.
	 */
	public void sendRequest(int dpID, Object javaValue)
	{
		try
		{
			// At debug level 9, the caller's stack trace is also printed to standard error,
			// showing where the send came from.
			if(SysLibLog.isDebugOn(9)) {
				SysLibLog.debug(this, HEADER, 9, "SEND Datapoint: " + dpID + " = " + javaValue);
				Thread.dumpStack();
			}
			if (dpCommunicator != null)
			{
				long time = ApplicationManager.TIME_FULL_DEBUG ? System.currentTimeMillis() : 0;
				dpCommunicator.sendRequest(dpID, javaValue);
				if (ApplicationManager.TIME_FULL_DEBUG)
				{
					time = System.currentTimeMillis() - time;
					// A send taking more than one second gets a !!! CHECK prefix; for example 1500
					// ms is prefixed and 1000 ms is not.
					String prefix = time > 1000 ? "!!! CHECK " : "";
					System.out.println(prefix + "send KNX from application" + this.type + "," + this.id + ", dp: " + dpID
							+ ", value: " + javaValue + ", time: " + time + ", in thread: "
							+ Thread.currentThread().getName());
				}
			}
			else
			{
				if (SysLibLog.isDebugOn(9))
				{
					SysLibLog.debug("ApplicationService", 9, "No datapoint commnucator");
				}
			}
		}
		catch (Exception e)
		{
			// Only Exception is caught here, so an Error raised during the send reaches the
			// caller.
			SysLibLog.error(this, HEADER, 9, "Cannot send Data Point: " + dpID, e);
		}
	}

	/**
	 * Sends a dp read request to the KNX bus
	 * @param dpID datapoint id
	 */
	public void sendReadRequest(int dpID)
	{
		try
		{
			if(SysLibLog.isDebugOn(9)) {
				SysLibLog.debug(this, HEADER, 9, "SEND Read Datapoint: " + dpID);
				Thread.dumpStack();
			}
			if (dpCommunicator != null)
			{
				long time = ApplicationManager.TIME_FULL_DEBUG ? System.currentTimeMillis() : 0;
				// Same timing and one second prefix rule as sendRequest, for a read request.
				dpCommunicator.sendReadRequest(dpID);
				if (ApplicationManager.TIME_FULL_DEBUG)
				{
					time = System.currentTimeMillis() - time;
					String prefix = time > 1000 ? "!!! CHECK " : "";
					System.out.println(prefix + "send KNX read from application" + this.type + "," + this.id + ", dp: " + dpID
							+ ", time: " + time + ", in thread: "
							+ Thread.currentThread().getName());
				}
			}
			else
			{
				if (SysLibLog.isDebugOn(9))
				{
					SysLibLog.debug("ApplicationService", 9, "No datapoint commnucator");
				}
			}
		}
		catch (Exception e)
		{
			SysLibLog.error(this, HEADER, 9, "Cannot send Read Data Point: " + dpID, e);
		}
	}

	/**
	 * Set the datapoint id and its value
	 * through the datapoint communicator, without sending it.
	 * Errors are logged, not thrown.
	 * <p>
	 * @param dpID datapoint id
	 * @param javaValue
	 *              Java object, which corresponds to the datapoint.
	 */
	public void setRequest(int dpID, Object javaValue)
	{
		try
		{
			if(SysLibLog.isDebugOn(9)) {
				SysLibLog.debug(this, HEADER, 9, "SET Datapoint: " + dpID + " = " + javaValue);
				Thread.dumpStack();
			}
			if (dpCommunicator != null)
			{
				// Unlike sendRequest, this only stores the value in the communicator.
				dpCommunicator.setRequest(dpID, javaValue);
			}
			else
			{
				if (SysLibLog.isDebugOn(9))
				{
					SysLibLog.debug(this, HEADER, 9, "No datapoint commnucator");
				}
			}
		}
		catch (Exception e)
		{
			SysLibLog.error(this, HEADER, 9, "Cannot set Data Point: " + dpID, e);
		}
	}

	/**
	 * Returns def whenever the communicator is missing, a call throws or the value is null; for
	 * example getDataPointValue(5, 0) gives 0 before init.
	 */
	public Object getDataPointValue(int dpID, Object def)
	{
		Object o = null;
		try
		{
			if (dpCommunicator != null)
			{
				o = dpCommunicator.getValue(dpID, def);
			}
			else
			{
				// Thrown only to reach the shared logging path in the catch below.
				throw new RuntimeException("No datapoint commnucator");
			}
		}
		catch (Throwable t)
		{
			SysLibLog.error(this, HEADER, 9, "Cannot read value of DP" + dpID, t);
		}
		if (o == null)
		{
			o = def;
		}
		return o;
	}

	/**
	 * Returns null on any failure, including a missing communicator, so a null result cannot tell
	 * an error from a value that is absent.
	 */
	public Object getDataPointValue(int dpID)
	{
		try
		{
			if (dpCommunicator != null)
			{
				return dpCommunicator.getValue(dpID);
			}
			else
			{
				throw new RuntimeException("No datapoint commnucator");
			}
		}
		catch (Throwable t)
		{
			SysLibLog.error(this, HEADER, 9, "Cannot read value of DP" + dpID, t);
			return null;
		}
	}

	/**
	 * gets the datapoint RAW value from the DP communicator.
	 * @param dpID datapoint id
	 * @return the raw value, an empty array if there is none, or <code>null</code> on error
	 */
	public byte[] getDataPointRawValue(int dpID)
	{
		try
		{
			if (dpCommunicator != null)
			{
				byte[] bytes = dpCommunicator.getRawValue(dpID);
				// A missing value becomes an empty array, so null is left to mean an error.
				if (bytes == null)
				{
					bytes = new byte[0];
				}
				return bytes;
			}
			else
			{
				throw new RuntimeException("No datapoint commnucator");
			}
		}
		catch (Throwable t)
		{
			SysLibLog.error(this, HEADER, 9, "Cannot read value of DP" + dpID, t);
			return null;
		}
	}

	/**
	 * Unlike the other accessors, a missing communicator throws a RuntimeException to the caller
	 * instead of being logged.
	 */
	public boolean hasPersistentStore(int dpID)
	{
		if (this.dpCommunicator != null)
		{
			return dpCommunicator.hasPersistentStore(dpID);
		}
		else
		{
			throw new RuntimeException("No datapoint commnucator");
		}
	}

	/**
	 * Sets the configuration; the time taken is printed
	 * when short timing debug is on.
	 */
	public final void setConfig(com.zennotec.cp.sys.config.ConfigNode rootNode)
	{
		long time = 0;
		if (ApplicationManager.TIME_SHORT_DEBUG)
		{
			time = System.currentTimeMillis();
		}
		super.setConfig(rootNode);
		if (ApplicationManager.TIME_SHORT_DEBUG)
		{
			time = System.currentTimeMillis() - time;
			System.out.println("application " + type + " " + id + "(" + this.getClass() + ") time for setConfig: " + time
					+ "ms");
		}
	}

	/**
	 * Boolean.getBoolean reads system property com.zennotec.update and is true only for the string
	 * true, ignoring case.
	 */
	public boolean isSystemUpdating()
	{
		return Boolean.getBoolean("com.zennotec.update");
	}

	public void initDefaultConfiguration()
	{
	}

	/**
	 * Data types are set before the datapoint configuration; nothing happens until init has
	 * created the communicator, and failures are logged.
	 */
	private void registerDataPoints(ConfigNode dpNode)
	{
		if (dpCommunicator == null)
		{
			return;
		}
		if (SysLibLog.isDebugOn(9))
		{
			SysLibLog.debug(this, HEADER, 9, "AppWrapper register Datapoints.");
		}

		try
		{
			this.dpCommunicator.setDataTypesConfigurations(getDataTypesNode());
			this.dpCommunicator.setDPConfiguration(dpNode);
		}
		catch (Throwable t)
		{
			SysLibLog.error(this, HEADER, 9, "Cannot initialize DataPoints ", t);
		}
	}

	/**
	 * FACTORY_CREATE during the first configurationInitted from init, the changed path during
	 * configurationUpdated0, and null otherwise.
	 */
	protected String getConfigChangePath()
	{
		return configurationChangedPath;
	}

	/**
	 * Synchronized together with configurationUpdated, so the shared change path is not replaced
	 * while another update on this instance reads it.
	 */
	protected final synchronized void configurationUpdated0(String changedPath)
	{
		configurationChangedPath = changedPath;
		super.configurationUpdated0(changedPath);
		configurationChangedPath = null;
	}

	/**
	 * Datapoints are re-registered on every update. When the system is updating and this is the
	 * CP-WELCOME app, the method returns after registering, without running configurationInitted
	 * or notifying listeners.
	 */
	protected final synchronized void configurationUpdated()
	{
		long time = ApplicationManager.TIME_FULL_DEBUG ? System.currentTimeMillis() : 0;

		registerDatapoints();
		if (ApplicationManager.TIME_FULL_DEBUG)
		{
			System.out.println("ApplicationWrapper (" + type + ", " + id
					+ "), method configurationUpdated -> registerDatapoints: " + (System.currentTimeMillis() - time));
			time = System.currentTimeMillis();
		}

		if (isSystemUpdating() && "CP-WELCOME".equals(getType()))
		{
			if (SysLibLog.isDebugOn(8))
			{
				SysLibLog.debug(this, HEADER, 8, "Skip ACTIVATE while system is updating.");
			}
			return;
		}

		configurationInitted();

		this.fireConfigurationChangedExternally();
		if (ApplicationManager.TIME_FULL_DEBUG)
		{
			time = System.currentTimeMillis() - time;
			System.out.println("ApplicationWrapper (" + type + ", " + id
					+ "), method configurationUpdated -> configurationInitted: " + time);
			time = System.currentTimeMillis();
		}
	}

	/**
	 * Subclass hook, empty by default; it runs from init with the FACTORY_CREATE path and from
	 * each configurationUpdated that is not skipped.
	 */
	protected void configurationInitted()
	{

	}

	private void configurationInitted0()
	{
		configurationChangedPath = ApplicationService.FACTORY_CREATE;
		configurationInitted();
		configurationChangedPath = null;
	}

	public abstract StateNode getState();

	public abstract void handleRequest(int datapointID, Object value);

	/**
	 * The type code is the Byte property $DP<id>_DATATYPE, for example $DP3_DATATYPE for dpId 3,
	 * or defaultDataType if it is absent; a non-Byte value throws ClassCastException. Codes
	 * without a numeric bound return null, and unknown codes are logged and also return null.
	 */
	public static Object getDataTypeMin(ConfigNode dpTypes, int dpId, int defaultDataType)
	{
		int dpType = defaultDataType;
		Byte dpTypeObj = (Byte) dpTypes.getProperty("$DP" + dpId
				+ "_DATATYPE");
		if (dpTypeObj != null)
			dpType = dpTypeObj.byteValue();

		// dp type codes as stored in the $DP<id>_DATATYPE property
		switch (dpType)
		{
			case 1 :
				return Boolean.FALSE;
			case 2 :
				return new DP2Bit(false, false);
			case 3 :
				return null;
			case 4 :
				return new Byte(Byte.MIN_VALUE);
			case 5 :
				return new Integer(0);
			case 6 :
				return null;
			case 7 :
				return new Short(Short.MIN_VALUE);
			case 8 :
				return new Integer(0);
			case 9 :
				return new Double(-671088.64);
			case 10 :
				return new Integer(Integer.MIN_VALUE);
			case 11 :
				return new Long(0);
			case 12 :
				return new Double(-3.4028235E38);
			case 13 :
				return null;
			case 14 :
				return null;
			case 15 :
				return null;
			case 16 :
				return null;
			case 17 :
				return new Long(Long.MIN_VALUE);
			case 18 :
				return null;

			default :
				SysLibLog.error(HEADER, 9, "Unknown dp type: " + dpType, new IllegalArgumentException("Unknown dp type: "
						+ dpType));
				return null;
		}
	}

	/**
	 * Reads the type code the same way as getDataTypeMin. Code 5 also reads $DP<id>_VALUE_FORMAT:
	 * if it is absent or 2, the result is 100, and any other format gives 255.
	 */
	public static Object getDataTypeMax(ConfigNode dpTypes, int dpId, int defaultDataType)
	{
		int dpType = defaultDataType;
		Byte dpTypeObj = (Byte) dpTypes.getProperty("$DP" + dpId
				+ "_DATATYPE");
		if (dpTypeObj != null) dpType = dpTypeObj.byteValue();

		// dp type codes as stored in the $DP<id>_DATATYPE property
		switch (dpType)
		{
			case 1 :
				return Boolean.TRUE;
			case 2 :
				return new DP2Bit(true, true);
			case 3 :
				return null;
			case 4 :
				return new Byte(Byte.MAX_VALUE);
			case 5 :
				{
					// value format 2 is the percentage format
					byte vFormat = 2;
					Byte byteObj = (Byte) dpTypes
							.getProperty("$DP" + dpId + "_VALUE_FORMAT");
					if (byteObj != null) vFormat = byteObj.byteValue();
					if (vFormat == 2)
						return new Integer(100);
					else
						return new Integer(255);
				}
			case 6 :
				return null;
			case 7 :
				return new Short(Short.MAX_VALUE);
			case 8 :
				return new Integer(65535);
			case 9 :
				return new Double(670760.96);
			case 10 :
				return new Integer(Integer.MAX_VALUE);
			case 11 :
				return new Long(4294967295L);
			case 12 :
				return new Double(3.4028235E38);
			case 13 :
				return null;
			case 14 :
				return null;
			case 15 :
				return null;
			case 16 :
				return null;
			case 17 :
				return new Long(Long.MAX_VALUE);
			case 18 :
				return null;

			default :
				SysLibLog.error(HEADER, 9, "Unknown dp type: " + dpType, new IllegalArgumentException("Unknown dp type: "
						+ dpType));
				return null;
		}
	}

	/**
	 * Formats an array such as {1, -2} as [1, -2]; an empty array gives [], and null gives the
	 * empty string.
	 */
	protected static String toString(byte[] data)
	{
		String dpStr = "";
		if (data != null)
		{
			dpStr = "[";
			for (int i = 0; i < data.length; i++)
			{
				dpStr += data[i];
				if (i < data.length - 1)
				{
					dpStr += ", ";
				}
				else
				{
					dpStr += "]";
				}
			}
			// The loop adds the closing bracket only after the last element, so an empty array
			// gets it here.
			if (data.length == 0)
			{
				dpStr += "]";
			}
		}
		return dpStr;
	}

	public ApplicationLocalizer getLocalizer()
	{
		return localizer;
	}

	/**
	 * Same format as the byte version, for int arrays; for example {7} gives [7].
	 */
	protected static String toString(int[] data)
	{
		String dpStr = "";
		if (data != null)
		{
			dpStr = "[";
			for (int i = 0; i < data.length; i++)
			{
				dpStr += data[i];
				if (i < data.length - 1)
				{
					dpStr += ", ";
				}
				else
				{
					dpStr += "]";
				}
			}
			if (data.length == 0)
			{
				dpStr += "]";
			}
		}
		return dpStr;
	}

	public String toString()
	{
		return "ApplicationService type=" + this.getType() + " id=" + this.getInstanceId();
	}

	/**
	 * Returns the live Vector rather than a copy, so changes made by callers affect which
	 * listeners are notified.
	 */
	public Vector getConfigurationListeners()
	{
		return this.configListeners;
	}

	/**
	 * Null is ignored, and duplicates are detected with Vector.contains, which compares using
	 * equals.
	 */
	public void addConfigurationListener(ConfigurationListener l)
	{
		if (l != null)
		{
			if (!configListeners.contains(l))
			{
				this.configListeners.addElement(l);
			}
		}
	}

	public void removeConfigurationListener(ConfigurationListener l)
	{
		if (l != null)
		{
			this.configListeners.removeElement(l);
		}
	}

	/**
	 * Notifies listeners in registration order; a listener that throws stops the remaining ones,
	 * and the exception propagates out of configurationUpdated.
	 */
	private void fireConfigurationChangedExternally()
	{
		Enumeration en = configListeners.elements();
		while (en.hasMoreElements())
		{
			((ConfigurationListener) en.nextElement()).configurationChangedExternally(this);
		}
	}

}
