package com.zennotec.cp.sys.rm.client;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Remote configuration operations; each call may fail with CPException carrying one of its error
 * codes.
 */
public interface ConfigurationManager {
	/**
	 * Creates an application.
	 * 
	 * @param configObject
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void createApplication(CPConfigurationObject configObject)
			throws CPException;

	/**
	 * Destroys an application.
	 * 
	 * @param configObject
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void destroyApplication(CPConfigurationObject configObject)
			throws CPException;

	/**
	 * Lists all applications.
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public CPConfigurationObject[] listApplications() throws CPException;

	/**
	 * Lists all applications of ceratin type.
	 * 
	 * @param configType
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public CPConfigurationObject[] listApplications(String configType)
			throws CPException;

	/**
	 * Sends the configuration to server
	 * 
	 * @param configObject
	 * @param root
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void setConfiguration(CPConfigurationObject configObject,
			ConfigNode root) throws CPException;

	/**
	 * Retrieves the config node.
	 * 
	 * @param configObject
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public ConfigNode getConfiguration(CPConfigurationObject configObject)
			throws CPException;

	/**
	 * Sets a property value of certain application.
	 * 
	 * @param configObject
	 * 
	 * @param paths
	 * @param propertyName
	 * @param propertyValue
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void setProperty(CPConfigurationObject configObject, String[] paths,
			String propertyName, Object propertyValue) throws CPException;

	/**
	 * Returns the value of the property in certain application
	 * 
	 * @param configObject
	 * 
	 * @param paths
	 * @param propertyName
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public Object getProperty(CPConfigurationObject configObject,
			String[] paths, String propertyName) throws CPException;

	/**
	 * Resets the CA panel to factory default settings.
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void resetAll() throws CPException;

	/**
	 * Sends the cp.conf file.
	 * 
	 * @param is
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public int sendConfiguration(InputStream is) throws CPException;

	/**
	 * Retrieves the cp.conf file and writes it into thhe given OutputStream.
	 * 
	 * @param out
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void getConfiguration(OutputStream out) throws CPException;

	/**
	 * Sends os image file to the server.
	 * 
	 * @param is
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void updateOSImage(InputStream is) throws CPException;

	/**
	 * Sends os image file to the server.
	 * 
	 * @param path
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void updateOSImage(String path) throws CPException;

	/**
	 * Sends the command to get full state node foe the specified undertaking.
	 * 
	 * @param undertaking
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public StateNode getFullState(CPConfigurationObject undertaking)
			throws CPException;

	/**
	 * Sends command to get state property value.
	 * 
	 * @param configObject
	 * 
	 * @param paths
	 * @param lastPathComponent
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public Object getStateProperty(CPConfigurationObject configObject,
			String[] paths, String lastPathComponent) throws CPException;

	/**
	 * Save configuration.
	 * 
	 * @param saveType
	 * @param backupName
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void saveConfig(byte saveType, String backupName)
			throws CPException;

	/**
	 * Notifies the server that the configuration archive file was updated.
	 * Server will get the data on its own. This method will block until server
	 * notifies it is finished with processing. Then it will return
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void localizationUpdated() throws CPException;

	/**
	 * Notifies the server that the resources archive file was updated. Server
	 * will get the data on its own. This method will block until server notifies
	 * it is finished with processing. Then it will return
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void resourcesUpdated() throws CPException;

	/**
	 * Resets only the configurations and keeps the rest of the settings.
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void resetConfigurations() throws CPException;

	/**
	 * Used to notify server that update started. The server will respond with
	 * confirmation.
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void updateStarted() throws CPException;

	/**
	 * Used to notify server that update finished. The server will respond with
	 * confirmation.
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void updateFinished() throws CPException;
}
