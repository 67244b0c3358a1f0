package com.zennotec.cp.sys.dpe;

import java.util.Dictionary;

/**
 * Protocol-side access to group addresses; implementations register under CLASS.
 */
public interface DPProtocolCommunicator {

	/** The name of interface implementing classes must be registered with **/
	public static final String CLASS = "com.zennotec.cp.sys.dpe.DPProtocolCommunicator";
	/** The name to return for the communication protocol type **/
	public static final String COMM_TYPE = "communicator.type";
	/** A user provided object to be passed through to the controller */
	public static final String SENDER = "com.zennotec.cp.sys.dpe.Sender";
	/** A user provided object to be passed through to the controller */
	public static final String SENDER_INFO = "com.zennotec.cp.sys.dpe.SenderInfo";
	/** The name to be given to send values to the control module */
	public static final String INTERNAL_BUS = "com.zennotec.cp.sys.dpe.InternalBus";

	/**
	 * Sends a write command to for a specific address with the given value.
	 * Also the values sender and sender info objects can be set
	 * 
	 * @param address
	 *            the address of the specific function to execute
	 * @param bytes
	 *            the bytes to write
	 * @param sender
	 *            the object sending the write command
	 * @param senderInfo
	 *            the object containing extra information about the sender of
	 *            this write command
	 */
	public void sendGroupValueWrite(String address, byte[] bytes, int priority,
			Object sender, Object senderInfo);

	/**
	 * Sends a response for a specific address with the given value.
	 * 
	 * @param address
	 *            the address of the specific function
	 * @param bytes
	 *            the bytes to send
	 */
	public void sendGroupValueResponse(String address, byte[] bytes,
			int priority);

	/**
	 * Reads the current value of the given address.
	 * 
	 * @param address
	 *            the address of the function to read
	 * @return the raw bytes of the value
	 */
	public byte[] readGroupValue(String address);

	/**
	 * Reads the current value of the given address, without a default value for an address that
	 * has none yet.
	 * 
	 * @param address
	 *            the address of the function to read
	 * @return the raw bytes of the value, or null
	 */
	public byte[] getCurrentGroupValueNoDefault(String address);

	/**
	 * Sends a read request to the address stated.
	 * 
	 * @param address
	 *            the address of the function to follow
	 */
	public void sendGroupValueRead(String address, int priority);

	/**
	 * Register the communicator to get all functions and monitor there values
	 * 
	 * @param l
	 *            The listener that will get all functions values
	 * @param functionAddresses
	 *            The function addresses that info will be grabbed from
	 */
	public void registerDPComunicator(DPProtocolListener l,
			String[] functionAddresses);

	/**
	 * Disconnect the communicator to get all functions and monitor there values
	 * 
	 * @param l
	 *            The listener that will get all functions values
	 */
	public void unregisterDPComunicator(DPProtocolListener l);

	/**
	 * Returns the functions type
	 * 
	 * @param address
	 *            The address of wanted function
	 * @return The function type (return null if function doesn't exist)
	 */
	public String getType(String address);

	/**
	 * Returns all the connected functions addresses
	 * 
	 * @return An array of all the function addresses
	 */
	public String[] getFunctionAddresses();

	/**
	 * Returns the function object that for the given address
	 * 
	 * @param address
	 *            The EMS address required
	 * 
	 * @return The created function object
	 */
	public DPFunction getFunction(String address);

	/**
	 * Creates a array of all the functions with in the group
	 * 
	 * @return The array of function loaded
	 */
	public DPFunction[] loadFunctions();

	/**
	 * Creates an array of functions for the given addresses
	 * 
	 * @param addresses
	 *            The addresses to get functions for
	 * @return The array of functions found
	 */
	public DPFunction[] loadFunctions(String[] addresses);

	/**
	 * Get the initial raw value of a stated function
	 * 
	 * @param address
	 *            The function address (group address) for the function
	 * @return The raw bytes of the current function
	 */
	public byte[] getInitialRawValue(String address);

	/**
	 * Returns all the initial values for all the function address.
	 * 
	 * @return A dictionary of all the current values with function address as key
	 */
	public Dictionary getGroupAddressValues();

}
