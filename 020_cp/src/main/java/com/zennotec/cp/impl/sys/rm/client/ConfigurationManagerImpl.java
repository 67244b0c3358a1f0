/*
 * Sends configuration and state requests for the CONF topic and decodes the replies for callers.
 * Each public method takes a fresh Connection from the stored CPConnectionImpl and creates a
 * message on that topic. It writes an action byte first, then the method's arguments in a fixed
 * order, and passes the message to the static CPConnectionImpl.sendMessage. The second argument of
 * sendMessage is true only when a reply is read back; those replies are decoded with ConfigUtils
 * or read as raw ints and bytes. Failures while building a message become CPException code 0, and
 * failures while reading a reply become code 10.
 */
package com.zennotec.cp.impl.sys.rm.client;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.rm.client.CPConfigurationObject;
import com.zennotec.cp.sys.rm.client.CPException;
import com.zennotec.cp.sys.rm.client.ConfigurationManager;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ConfigurationManagerImpl implements ConfigurationManager {

	/**
	 * Every request built in this class is created under this topic, so the receiving side can
	 * route it to its configuration handling.
	 */
	public static final String MESSAGE_TOPIC = "CONF";
	
	/**
	 * Separator passed to ConfigUtils.treeToPath, which joins the tree segments into the single
	 * path string sent with property requests.
	 */
	private static final String PATH_DELITER = ".";
	/**
	 * Size of the copy buffer and of the BufferedOutputStream used when streaming configuration
	 * archives in either direction.
	 */
	private static final int BUFFER_SIZE = 2048;
	
	/**
	 * Source of connections; getConnection is called again for every request rather than keeping
	 * one Connection in a field.
	 */
	private CPConnectionImpl cpConnection = null;
	
	/**
	 * The manager holds no other state, so all requests depend on this CPConnectionImpl.
	 */
	public ConfigurationManagerImpl(CPConnectionImpl cpConnection) {
		this.cpConnection = cpConnection;
	}
	
	public void createApplication(CPConfigurationObject conf)
			throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("createApplication()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			// The action byte comes first so the receiver can tell how to parse the rest. Here it
			// is followed by the config type as UTF and the instance id as int, and the same
			// three-field header is used by the other per-application requests.
			final byte action = 1; //create application
			out.writeByte(action);
			out.writeUTF(conf.getConfigType());
			out.writeInt(conf.getInstanceId());
		} catch(Exception e) {
			// sendMessage is called outside this try block, so any CPException it throws reaches
			// the caller unwrapped; only errors from building the message become code 0.
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}

		//Send message to server
		CPConnectionImpl.sendMessage(message,false);	
	}

	public void destroyApplication(CPConfigurationObject conf)
			throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("destroyApplication()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			// The payload has the same layout as the create request; only the action value 2
			// differs.
			final byte action = 2; //destroy application
			out.writeByte(action);
			out.writeUTF(conf.getConfigType());
			out.writeInt(conf.getInstanceId());
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		CPConnectionImpl.sendMessage(message,false);
	}

	public ConfigNode getConfiguration(CPConfigurationObject conf)
			throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("getConfiguration()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 6; //get configuration
			out.writeByte(action);
			out.writeUTF(conf.getConfigType());
			out.writeInt(conf.getInstanceId());
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		Message responseMessage = CPConnectionImpl.sendMessage(message,true);
		
		//Read response message
		try {
			// The whole reply body is handed to ConfigUtils.readConfigNode, and any decoding error
			// is reported as code 10.
			return ConfigUtils.readConfigNode(responseMessage.getInput());
		} catch(Exception e) {
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}
	}

	/**
	 * This overload asks for all configurations at once with action 12 and no further fields. It
	 * copies the reply's bytes unchanged into the caller's stream.
	 */
	public void getConfiguration(OutputStream zipOut) throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("getConfiguration()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 12; //get all configurations
			out.writeByte(action);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	

		//Send message to server
		Message responseMessage = CPConnectionImpl.sendMessage(message,true);

		//Read response message
		try {
			DataInputStream in = responseMessage.getInput();
			byte data[] = new byte[BUFFER_SIZE];
			BufferedOutputStream dest = new BufferedOutputStream(zipOut,BUFFER_SIZE);
			int count;
			// The loop reads at most 2048 bytes per call until end of input. A 5000-byte reply,
			// for example, is copied in at least three reads. An empty reply writes nothing.
			while((count = in.read(data,0,BUFFER_SIZE)) != -1) {
				dest.write(data,0,count);
			}
			// The flush pushes the bytes still held in the buffer into zipOut. The wrapper is
			// never closed, so without this the tail of the data would be lost; zipOut itself is
			// left open for the caller.
			dest.flush();
		} catch(Exception e) {
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}
	}
	
	
	public StateNode getFullState(CPConfigurationObject conf)
			throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("getFullState()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			// The request uses the same header as getConfiguration(conf), but the reply is decoded
			// as a StateNode.
			final byte action = 15; //get full state
			out.writeByte(action);
			out.writeUTF(conf.getConfigType());
			out.writeInt(conf.getInstanceId());
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	

		//Send message to server
		Message responseMessage = CPConnectionImpl.sendMessage(message,true);

		//Read response message
		try {
			return  ConfigUtils.readStateNode(responseMessage.getInput());
		} catch(Exception e) {
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}
	}
	
	public Object getProperty(CPConfigurationObject conf, String[] tree,
			String key) throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("getProperty()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 8; //get property
			out.writeByte(action);
			out.writeUTF(conf.getConfigType());
			out.writeInt(conf.getInstanceId());
			// The tree segments are joined into one path with PATH_DELITER, and the path is
			// written before the key. The receiver needs this order to locate the property.
			out.writeUTF(ConfigUtils.treeToPath(tree,PATH_DELITER));
			out.writeUTF(key);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		Message responseMessage = CPConnectionImpl.sendMessage(message,true);
		
		//Read response message
		try {
			// The value is decoded by the same ConfigUtils.readPropertyValue used for state
			// properties, so its runtime type depends on what the reply encodes.
			return ConfigUtils.readPropertyValue(responseMessage.getInput());
		} catch(Exception e) {
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}
	}
	
	
	public Object getStateProperty(CPConfigurationObject conf, String[] tree,
			String key) throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("getStateProperty()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			// The layout is identical to getProperty; action 16 alone selects the state tree
			// instead of the configuration tree.
			final byte action = 16; //get state property
			out.writeByte(action);
			out.writeUTF(conf.getConfigType());
			out.writeInt(conf.getInstanceId());
			out.writeUTF(ConfigUtils.treeToPath(tree,PATH_DELITER));
			out.writeUTF(key);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		Message responseMessage = CPConnectionImpl.sendMessage(message,true);
		
		//Read response message
		try {
			return ConfigUtils.readPropertyValue(responseMessage.getInput());
		} catch(Exception e) {
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}
	}
	
	public CPConfigurationObject[] listApplications() throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("listApplications()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 3; //list applications
			out.writeByte(action);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		Message responseMessage = CPConnectionImpl.sendMessage(message,true);
		
		//Parse response message
		try {
			DataInputStream in = responseMessage.getInput();
			// The reply is an int count followed by one (UTF type, int id) pair per application. A
			// count of 2 reads two pairs and returns two objects, and a count of 0 returns an
			// empty array. A negative count fails the array allocation and is reported as code 10.
			final int appSize = in.readInt();
			CPConfigurationObject apps[] = new CPConfigurationObject[appSize];
			for(int i=0;i < appSize;i++) {
				String configType = in.readUTF();
				int configId = in.readInt();
				apps[i] =  new CPConfigurationObject(configType, configId);
			}
			
			return apps;
		} catch(Exception e) {
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}
	}

	public CPConfigurationObject[] listApplications(String ldapFilter)
			throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("listApplications()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			// The filter string is sent as given, with no check here, and is evaluated by the
			// receiver. The reply has the same layout as the unfiltered list.
			final byte action = 4; //list applications matching a filter
			out.writeByte(action);
			out.writeUTF(ldapFilter);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		Message responseMessage = CPConnectionImpl.sendMessage(message,true);
		
		//Parse response message
		try {
			DataInputStream in = responseMessage.getInput();
			final int appSize = in.readInt();
			CPConfigurationObject apps[] = new CPConfigurationObject[appSize];
			for(int i=0;i < appSize;i++) {
				String configType = in.readUTF();
				int configId = in.readInt();
				apps[i] =  new CPConfigurationObject(configType, configId);
			}
			
			return apps;
		} catch(Exception e) {
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}		
	}

		
	public void resetAll() throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("resetConfigs()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			// Only the action byte is sent, and no reply is awaited.
			final byte action = 9; //reset all
			out.writeByte(action);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		CPConnectionImpl.sendMessage(message,false);
	}

	
	/**
	 * The storage byte is sent to the receiver and is also used locally to choose the error text
	 * when the reply reports that no storage was found.
	 */
	public void saveConfig(byte storage, String location) throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("saveConfig()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 17; //save config
			out.writeByte(action);
			out.writeByte(storage);
			out.writeUTF(location);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		Message responseMessage = CPConnectionImpl.sendMessage(message,true);
		
		//Read response message
		try {
			DataInputStream in = responseMessage.getInput();
			// The reply is a single int result code. 0 returns normally. -1 throws code 5 for
			// storage 1, code 6 for storage 2 and code 10 otherwise. -2 throws code 7 and -3
			// throws code 8. Any other value throws code 10 with the value in the message.
			final int resultCode = in.readInt();
			switch(resultCode) {
			case 0:
				return;
			case -1:
				if(storage == 1) //USB
					throw new CPException("No USB found!", 5);
				if(storage == 2) //SD
					throw new CPException("No SD found!", 6);
				
				throw new CPException("No USB/SD found!", 10);
			case -2:
				throw new CPException("No free space!", 7);
			case -3:
				throw new CPException("IOException occured!", 8);
			default:
				throw new CPException("Unknown result code: "+resultCode, 10);
			}
		} catch(CPException cpe) {
			throw cpe;
		} catch(Exception e) {
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}	
	}

	
	/**
	 * The action byte 10 is followed directly by every byte of zipIn until end of input, with no
	 * length prefix. The int in the reply is returned to the caller without interpretation. zipIn
	 * is not closed here.
	 */
	public int sendConfiguration(InputStream zipIn) throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("sendConfiguration()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 10; //send configuration
			out.writeByte(action);
			byte data[] = new byte[BUFFER_SIZE];
			// The buffer wraps the message's own output, so the flush below is needed before
			// sending. Without it, up to 2048 trailing bytes would be missing from the message.
			BufferedOutputStream dest = new BufferedOutputStream(out,BUFFER_SIZE);
			int count;
			while((count = zipIn.read(data,0,BUFFER_SIZE)) != -1) {
				dest.write(data,0,count);
			}
			dest.flush();
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	

		//Send message to server
		Message responseMessage = CPConnectionImpl.sendMessage(message,true);
		
		//Parse the response message
		try {
			DataInputStream in = responseMessage.getInput();
			return in.readInt();
		} catch(Exception e) {
			throw new CPException("Failed to read response message! Reason: " + e.getMessage(), 10);
		}
	}

	public void setConfiguration(CPConfigurationObject conf, ConfigNode node)
			throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("setConfiguration()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			byte action = 5; //set configuration
			out.writeByte(action);
			out.writeUTF(conf.getConfigType());
			out.writeInt(conf.getInstanceId());
			// The serialized node follows the usual type and id header. getConfiguration decodes
			// the same node format with readConfigNode.
			ConfigUtils.writeConfigNode(out, node);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}
		
		//Send message to server
		CPConnectionImpl.sendMessage(message,false);	
	}

	public void setProperty(CPConfigurationObject conf, String[] tree,
			String key, Object value) throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("setProperty()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 7; //set property
			out.writeByte(action);
			out.writeUTF(conf.getConfigType());
			out.writeInt(conf.getInstanceId());
			out.writeUTF(ConfigUtils.treeToPath(tree,PATH_DELITER));
			out.writeUTF(key);
			// The value is encoded by ConfigUtils.writePropertyValue after the path and key;
			// getProperty decodes it with readPropertyValue.
			ConfigUtils.writePropertyValue(out,value);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		CPConnectionImpl.sendMessage(message,false);
	}

	
	public void updateOSImage(InputStream osFile) throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("updateOSImage()");

		throw new CPException("Not implemented!", 0);
	}

	public void updateOSImage(String filePath) throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("updateOSImage()");

		throw new CPException("Not implemented!", 0);
	}

	public void localizationUpdated() throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("localizationUpdated()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			// Actions 21 to 25 are one-way notifications: each sends only its action byte and
			// reads no reply.
			final byte action = 21; //localization updated
			out.writeByte(action);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		CPConnectionImpl.sendMessage(message,false);
	}

	public void resourcesUpdated() throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("resourcesUpdated()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 22; //resources updated
			out.writeByte(action);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		CPConnectionImpl.sendMessage(message,false);
	}

	public void resetConfigurations() throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("resetConfigurations()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 23; //reset configurations
			out.writeByte(action);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		CPConnectionImpl.sendMessage(message,false);
		
	}

	public void updateStarted() throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("updateStarted()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 24; //update started
			out.writeByte(action);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		CPConnectionImpl.sendMessage(message,false);
	}

	public void updateFinished() throws CPException {
		if(Logger.isDebugOn())
			Logger.debug("updateFinished()");

		//Create message
		Connection connection = cpConnection.getConnection();
		Message message = null;
		try {
			message = connection.createMessage(MESSAGE_TOPIC, true);
			DataOutputStream out = message.getOutput();
			final byte action = 25; //update finished
			out.writeByte(action);
		} catch(Exception e) {
			throw new CPException("Failed to create message! Reason: " + e.getMessage(), 0);
		}	
		
		//Send message to server
		CPConnectionImpl.sendMessage(message,false);
	}
}
