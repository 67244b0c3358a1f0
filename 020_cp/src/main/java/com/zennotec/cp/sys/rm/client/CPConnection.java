package com.zennotec.cp.sys.rm.client;

/**
 * This interface provides access to all services of control panel, provided the
 * user has enough access rights. All the methods could throw CPException. With
 * this exception the description of the exceptional event is given and it gives
 * the possibilities to recognize the error type according to the error code if
 * such is exist. The error codes are declared in CPException class.
 */
public interface CPConnection {

	/**
	 * Registers KNXMessageListener for specified group address.
	 * 
	 * @param l --
	 *            the listener
	 * @param groupAddress
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void addKNXMessageListener(KNXMessageListener l, String groupAddress)
			throws CPException;

	/**
	 * Remove the listener.
	 * 
	 * @param l
	 */
	public void removeKNXMessageListener(KNXMessageListener l)
			throws CPException;

	/**
	 * Sends a KNX message.
	 * 
	 * @param message
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void sendKNXMessage(KNXMessage message) throws CPException;

	/**
	 * Returns a ConfigurationManager.
	 */
	public ConfigurationManager getConifgurationManager();

	/**
	 * Returns a Shell manager.
	 */
	public ShellManager getShellManager();

	/**
	 * Retrieves the error log appender with given name.
	 * 
	 * @param destPath
	 */
	public void retrieveErrorLogs(String destPath) throws CPException;

	/**
	 * Retrieves the debug log appender with given name.
	 * 
	 * @param destPath
	 */
	public void retrieveDebugLogs(String destPath) throws CPException;

	/**
	 * Adds ae IPPHandler to handle Runtime diagnostics requires from the remote
	 * server.
	 * 
	 * @param ippHandler
	 */
	public void addIPPHandler(IPPHandler ippHandler);

	/**
	 * Removes the IPPHandler
	 * 
	 * @param ippHandler
	 */
	public void removeIPPHandler(IPPHandler ippHandler);

	/**
	 * Closes the current connection.
	 */

	public void close();

	/**
	 * Tests if the connection is still active.
	 * 
	 * @return <code>true</code> if connection is active <code>false</code> otherwise
	 */

	public boolean isActive();

	/**
	 * Retrieves detailed information about the memory use from the panel.
	 */

	public String retrieveMemInfo() throws CPException;

	/**
	 * Retrieves the number of bytes used by the specified application.
	 */

	public long retrieveUsedMemory(int aAppId) throws CPException;
}
