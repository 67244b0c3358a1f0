package com.zennotec.cp.impl.sys.infrared;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.infrared.Infrared;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Open and read file.
 */
public class InfraredImpl implements Infrared, Runnable {

	public static final String INFRARED_FILE_PROP = "bje.cp.amtel.infrared.file";
	public static final int    LOG_LEVEL = 6;

	private BundleContext      bc;
	private boolean            running = false;
	private Object             syncObj = new Object();
	private FileInputStream    in;
	private byte[]             data;
	private InfraredSim        simulator;
	private Thread             waitingThread;

    public InfraredImpl(BundleContext bc) {
        this.bc = bc;
        // The simulator is created and started even when the device file is absent, so key events
        // can still be produced from the keyboard.
        simulator = new InfraredSim(bc);
        simulator.init();
        startRunning();
    }
    
    public void run() {
    	
    	// The device path can be overridden by this system property; without it the default device
    	// node is used.
    	String filename = System.getProperty(INFRARED_FILE_PROP, Activator.rootPath("/dev/input/atmel-ir")); 
    	File f = new File(filename);
    	if (!f.exists()) {
    		if (Logger.isDebugOn(LOG_LEVEL)) {
    			Logger.debug(LOG_LEVEL, "Infrared file is not found '" + filename + "'");
    		}
    		running = false;
    		return;
    	}
    	try {
    		in = new FileInputStream(f);
    	} catch (Exception e) {
    		Logger.error(LOG_LEVEL, "Failed to open file " + filename, e);
    		running = false;
    		return;
    	}
    	// create an 16-bytes array to read the infrared events from the file
		data = new byte[16];
    	// stopRunning ends the blocked read by closing the stream, which surfaces as an
    	// IOException below.
    	while (running) {
        	try {
        		Thread t = Thread.currentThread();
        		String tName = t.getName();
        		t.setName(tName + " waiting for key event");
        		Object[] result = readInfraredKey();
        		t.setName(tName);
        		// A read may return after stopRunning was called; this check keeps an event from
        		// being posted then.
        		if (!running)
					break;
        		// A result of -1 carries a one-element array, so result[1] is only read after this
        		// check.
        		if (((Integer)result[0]).intValue() != -1) {
	        		t.setName(tName + " dispatching IR key: " + result[0] + " on action " + result[1]);
					notifyEventAdmin(result);
	        		t.setName(tName);
        		}
			} catch (IOException ie) {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "IOException. " + ie.getMessage());
				}
				// An IOException is expected when the stream is closed during shutdown, so it is
				// only logged at debug level.
				break;
    		} catch (Exception e) {
        		Logger.error(LOG_LEVEL, "Failed to read from file " + filename, e);
        		break;
    		}
    	}
    }

    public void cleanup() {
        stopRunning();
    }
    
	private void startRunning() {
		if (running)
			return;
		running = true;
		waitingThread = new Thread(this, "BJE Infrared Thread started on " + new Date().toString());
		waitingThread.setDaemon(true);
		waitingThread.start();
	}

	private void stopRunning() {
		running = false;
		synchronized (syncObj) {
			// release any waiting thread blocked on syncObj
			syncObj.notifyAll();
		}
		waitingThread.setName(waitingThread.getName() + " stopped");
		
		// Stops the simulator too, so its listeners and service registrations end along with this
		// reader.
		simulator.cleanup();
		if (in != null) {
			try {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "Close file stream");
				}
				in.close();
				in = null;
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	private void notifyEventAdmin(Object[] key) {
		EventAdmin ea = getEventAdmin();
		if (ea == null)
			return;
		
		Dictionary props = new Hashtable();
		// The key and action properties use the same names as the simulator, so handlers see one
		// event format.
		props.put("key", key[0]);
		props.put("action", key[1]);
		Event e = new Event("com/zennotec/infrared", props);
		try {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Send infrared event for " + key[0] + "|" + key[1]);
			}
			ea.postEvent(e);
		} catch (Exception ee) {			
		}
	}
	
	private EventAdmin getEventAdmin() {
    	ServiceReference eventAdminReference = bc
        .getServiceReference(EventAdmin.class.getName());  
        if (null != eventAdminReference) {
            return (EventAdmin) bc.getService(eventAdminReference);
        } else {
            return null;
        }
	}
	
	private Object[] readInfraredKey() throws Exception {
		int len = 16;
		
    	// A short read returns the single-element -1 result and is not retried.
    	int bytesRead = in.read(data);
    	if (bytesRead != len) {
    		if (Logger.isDebugOn(LOG_LEVEL)) {
    			Logger.debug(LOG_LEVEL, "Read bytes are not " + len + " but " + bytesRead);
    		}
    		return new Object[] { new Integer(-1) };
    	}
    	
    	// parse the infrared event according to the following format from linux/input.h:
		// struct input_event {
		// struct timeval time; // 4 + 4
		// __u16 type; // 2
		// __u16 code; // 2
		// __s32 value; // 4
		// };
		int secs = extractBytesLittleEndian(data, 3, 0);
		int usecs = extractBytesLittleEndian(data, 7, 4);
		int type = extractBytesLittleEndian(data, 9, 8);
		int code = extractBytesLittleEndian(data, 11, 10);
		// Bytes 12-13 are taken as the key and byte 14 alone as the action; byte 15 is ignored.
		int key = extractBytesLittleEndian(data, 13, 12);
		int value = extractBytesLittleEndian(data, 14, 14); // action
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Read infrared event: time " + secs + "." + usecs
					+ ", type " + type + ", code " + code + ", key " + key + ", action " + value);
		}
		// map the code to our infrared events
		if (type == 3 && code == 0) {
			return new Object[] { new Integer(key), new Integer(value) };
		}
		return new Object[] { new Integer(-1) };
	}
	
	
	/** 
	 * Extracts the integer value from bytes between the specified indexes on the byte array 
	 * with respect to the little-endian byte order of the input. More than 4 bytes can not be supported. 
	 * @param b the byte array from which to extract the value
	 * @param leftIndex the most significant byte of the value in the byte array
	 * @param rightIndex the least significant byte of the value in the byte array
	 * @return the integer value from specified bytes in the array
	 * @throws IllegalArgumentException if leftIndex is out of range or more than 4 bytes are specified
	 */
	public static int extractBytesLittleEndian(byte[] b, int leftIndex, int rightIndex) {
		// Only the upper index is checked; a negative rightIndex or rightIndex greater than
		// leftIndex is not rejected here.
		int bsize = b.length - 1;
		int bytesNum = 0;
		if (leftIndex > bsize) 
			throw new IllegalArgumentException("ArrayIndexOutOfBoundsException. " + leftIndex + " > last byte array index (" + bsize + ") !");		
		bytesNum = leftIndex - rightIndex + 1;
		if (bytesNum > 4) 
			throw new IllegalArgumentException("Can not create integer from more than 4 bytes!");		
		int value = 0x00;
		int shift = 0;
		for (int i = 0; i < bytesNum; i++) {
			// Worked case: leftIndex 14, rightIndex 14 gives bytesNum 1 and shift 0, so the result
			// is byte 14 as 0..255.
			shift = (bytesNum - 1 - i) * 8;
			value = value + ((b[leftIndex - i] & 0xff) << shift);
		}
		return value;
	}
	
}
