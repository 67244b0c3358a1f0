package com.zennotec.cp.sys.rm.client;

/**
 * Remote control of the panel UI; coordinates are screen positions on the panel.
 */
public interface ShellManager {

	/**
	 * Shows the control panel window
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void showCPFrame() throws CPException;

	/**
	 * Goes to welcome screen.
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void goToWelcomeScreen() throws CPException;

	/**
	 * Goes to a given screen
	 * 
	 * @param configObject
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void goToScreen(CPConfigurationObject configObject)
			throws CPException;

	/**
	 * Retrieves the current screen
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public CPConfigurationObject getCurrentScreeen() throws CPException;

	/**
	 * Performs mouse button press at the given coordinates
	 * 
	 * @param x
	 * @param y
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void mousePress(int x, int y) throws CPException;

	/**
	 * Performs mouse button release at the given coordinates
	 * 
	 * @param x
	 * @param y
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void mouseRelease(int x, int y) throws CPException;

	/**
	 * Simulates touch
	 * 
	 * @param x
	 * @param y
	 * @param cursorIndex
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void mouseTouch(int x, int y, int cursorIndex) throws CPException;

	/**
	 * Simulates mouse movement
	 * 
	 * @param startX
	 * @param startY
	 * @param endX
	 * @param endY
	 * @param movmentTimeStepTimeLapse
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void mouseMove(int startX, int startY, int endX, int endY,
			int movmentTimeStepTimeLapse) throws CPException;

	/**
	 * Calculates state width based on the pattern passed as array of string
	 * 
	 * @param states
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public int calcWidth(String[] states) throws CPException;

	/**
	 * Sets date time lapse mode.
	 * 
	 * @param mode
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void setDateTimeLapse(int mode) throws CPException;

	/**
	 * Forces panel to identify itself.
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void identifyPanel() throws CPException;

	/**
	 * Forces the panel to identify itself, but for certain time.
	 * 
	 * @param time
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void identifyPanel(int time) throws CPException;

	/**
	 * Retrieves the free space on the file system.
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public long getFreeSpace() throws CPException;

	/**
	 * Shuts down the application
	 * 
	 * @throws com.zennotec.cp.sys.rm.client.CPException
	 */
	public void shutdown() throws CPException;
}
