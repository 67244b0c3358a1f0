package com.zennotec.cp.impl.sys.hotkey;

import com.zennotec.cp.impl.sys.activator.Activator;
import com.zennotec.cp.impl.sys.activator.Logger;
import com.zennotec.cp.sys.hotkey.Hotkey;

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
 * Open the hotkey file and read hotkey event on a separate thread.
 * <p>
 * The content of the event device file has entries of 16 bytes, which can be parsed:<br>
 * 0-3: time seconds, as a raw <br>
 * 4-7: time microseconds, as a raw <br>
 * 8-9: type of the event, as an unsigned integer in little endian <br>
 * 10-11: event code, as an unsigned integer in little endian <br>
 * 12-15: event value, as an unsigned integer in little endian
 * 
 */
public class HotkeyImpl implements Hotkey, Runnable {

	public static final String HOTKEY_FILE_PROP = "bje.cp.amtel.hotkey.file";
	public static final int    LOG_LEVEL = 5;

	private BundleContext      bc;
	private boolean            running = false;
	private Object             syncObj = new Object();
	private FileInputStream    in;
	private byte[]             data;
	private Thread             waitingThread;

    /**
     * Starts the reader thread at once, so events can be posted as soon as the instance exists.
     */
    public HotkeyImpl(BundleContext bc) {
        this.bc = bc;
        startRunning();
    }
    
    public void run() {
    	
    	// The device path can be overridden by this system property; without it the default device
    	// node is used.
    	String filename = System.getProperty(HOTKEY_FILE_PROP, Activator.rootPath("/dev/input/atmel-hotkey")); 
    	File f = new File(filename);
    	if (!f.exists()) {
    		if (Logger.isDebugOn(LOG_LEVEL)) {
    			Logger.debug(LOG_LEVEL, "Hotkey file is not found '" + filename + "'");
    		}
    		// Clearing the flag lets a later startRunning call create a new thread, since that
    		// method returns early while running is true.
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
    	// create an 16-bytes array to read the hotkey events from the file
		data = new byte[16];
    	// Blocks in read until an event arrives; stopRunning ends the loop by clearing running and
    	// closing the stream, which makes the read throw IOException.
    	while (running) {
        	try {
        		Thread t = Thread.currentThread();
        		String tName = t.getName();
        		// The thread name shows the current state, so a thread dump tells whether it is
        		// blocked waiting or dispatching.
        		t.setName(tName + " waiting for key event");
        		int hotkey = readHotkey();
        		t.setName(tName);
        		// A read may return after stopRunning was called; this check keeps an event from
        		// being posted once stopping has begun.
        		if (!running)
					break;
        		if (hotkey != -1) {
	        		t.setName(tName + " dispatching hotkey: " + hotkey);
					notifyEventAdmin(hotkey);
	        		t.setName(tName);
        		}
			} catch (IOException ie) {
				if (Logger.isDebugOn(LOG_LEVEL)) {
					Logger.debug(LOG_LEVEL, "IOException. " + ie.getMessage());
				}
				// An IOException is the normal result of closing the stream during shutdown, so it
				// is only logged at debug level.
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
		waitingThread = new Thread(this, "BJE Hotkey Thread started on " + new Date().toString());
		waitingThread.setDaemon(true);
		waitingThread.start();
	}

	/**
	 * Flag first, then close the stream, so the reader sees running false when its blocked read
	 * fails.
	 */
	private void stopRunning() {
		running = false;
		synchronized (syncObj) {
			// release any waiting thread blocked on syncObj
			syncObj.notifyAll();
		}
		// Assumes startRunning has run, which the constructor guarantees; waitingThread is never
		// null here.
		waitingThread.setName(waitingThread.getName() + " stopped");
		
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
	
	/**
	 * Events are silently dropped when no EventAdmin is registered.
	 */
	private void notifyEventAdmin(int hotkey) {
		EventAdmin ea = getEventAdmin();
		if (ea == null)
			return;
		
		Dictionary props = new Hashtable();
		props.put("key", new Integer(hotkey));
		Event e = new Event("com/zennotec/hotkey", props);
		try {
			if (Logger.isDebugOn(LOG_LEVEL)) {
				Logger.debug(LOG_LEVEL, "Send hotkey event for " + hotkey);
			}
			// postEvent is asynchronous; any failure is swallowed so the reader loop keeps
			// running.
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
	
	private int readHotkey() throws Exception {
		int len = 16;
		
    	// A short read, including -1 at end of stream, yields -1 and is skipped rather than
    	// reassembled from later reads.
    	int bytesRead = in.read(data);
    	if (bytesRead != len) {
    		if (Logger.isDebugOn(LOG_LEVEL)) {
    			Logger.debug(LOG_LEVEL, "Read bytes are not " + len + " but " + bytesRead);
    		}
    		return -1;
    	}
    	
    	// parse the hotkey event according to the following format from linux/input.h:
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
		// value is read as 4 bytes, so a negative signed value keeps its bit pattern as a Java
		// int.
		int value = extractBytesLittleEndian(data, 15, 12);
		if (Logger.isDebugOn(LOG_LEVEL)) {
			Logger.debug(LOG_LEVEL, "Read hotkey event: time " + secs + "." + usecs
					+ ", type " + type + ", code " + code + ", value " + value);
		}
		// map the code to our hotkey events
		if (type == 1 && value == 1) { // key is pressed
			// Codes 59 to 64 map to hotkeys 1 to 6; any other code returns -1.
			switch (code) {
				case 59: return 1;
				case 60: return 2;
				case 61: return 3;
				case 62: return 4;
				case 63: return 5;
				case 64: return 6;
			}
		}
		return -1; // no hotkey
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
			// The byte at leftIndex is most significant, e.g. bytes {0x34, 0x12} at indexes 0..1
			// with leftIndex 1 give 0x1234 = 4660.
			shift = (bytesNum - 1 - i) * 8;
			// Masking with 0xff stops sign extension, so byte 0xFF adds 255, not -1.
			value = value + ((b[leftIndex - i] & 0xff) << shift);
		}
		return value;
	}
	
}
