/*
 * Simulates infrared remote events from keyboard input. Key presses with a chosen modifier
 * combination are posted to EventAdmin on the topic "com/zennotec/infrared", each with a key and
 * an action number. A ServiceTracker supplies EventAdmin and Timer, and every addingService call
 * runs start(), which attaches the Env key listener and the logging event handler only once both
 * services are held. A press posts action 1 and arms the timer, timer callbacks post 5 or 9 while
 * the key is held, and release posts 2, 6 or 10 depending on how long the key was down.
 */
package com.zennotec.cp.impl.sys.infrared;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class InfraredSim implements KeyListener, EventHandler, TimerListener, ServiceTrackerCustomizer {

	private BundleContext bc;
	private ServiceTracker tracker;
	private EventAdmin eventAdminServ;
	private Timer timerServ;
	private ServiceReference eventAdminRef, timerRef;
	private ServiceRegistration eventHandlerReg;
	private Hashtable keyCodesMap;

	/**
	 * The key sent for the current press. keyReleased acts only when the released key code equals
	 * it.
	 */
	private Integer m_keyToSend;
	private int m_curKeyState = 0;
    private final static int KEY_DOWN	= 1;
    private final static int KEY_RELEASED = 0;
    private long m_startTime = 0;
    private boolean m_isDebugMode;
    /**
     * Index into both mask arrays. The default 2 accepts modifiers 10 or 34, and the
     * bje.ir.keyboard property can override it.
     */
    private int m_modifierIndex = 2;
    private Env env;
    // modifier masks selected by m_modifierIndex
    private static int[] m_simModifierMasks = {2, 8, 10, 3, 9, 11};
    private static int[] m_simModifierExtraMasks = {2, 32, 34, 3, 33, 35};
    
    
    // terminate long press after some millisecs
    private static final int LONG_PRESS_DELAY = 500;
    private static final int EXTRA_LONG_PRESS_DELAY = 3000;
	
    public InfraredSim(BundleContext context) {
        bc = context;
        initMap();
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        m_isDebugMode = Boolean.getBoolean("bje.ir.debug");
        try {
        	// If the property is missing or not a number, parseInt throws and the default index 2
        	// is kept.
        	m_modifierIndex = Integer.parseInt(System.getProperty("bje.ir.keyboard"));
        } catch (Exception e) {}
        if (m_isDebugMode) 
			debug("key modifier index: " + m_modifierIndex + ", key mask: " + m_simModifierMasks[m_modifierIndex] + 
					" (" + m_simModifierExtraMasks[m_modifierIndex] + ")");
	}
    
    private void debug(String msg) {
		System.out.println("[IR Simulator] " + msg);
    }

	/**
	 * Maps each accepted key code to itself: 65 to 70, digits 48 to 57, and 116 to 121. keyPressed
	 * falls back to the raw code when a code is absent, so the sent key always equals the pressed
	 * code.
	 */
	private void initMap() {
		keyCodesMap = new Hashtable();
		keyCodesMap.put(IntOf(65), 	IntOf(65));
		keyCodesMap.put(IntOf(66), 	IntOf(66));
		keyCodesMap.put(IntOf(67), 	IntOf(67));
		keyCodesMap.put(IntOf(68), 	IntOf(68));
		keyCodesMap.put(IntOf(69), 	IntOf(69));
		keyCodesMap.put(IntOf(70), 	IntOf(70));
		// digits
		int nKeyCode0 = 48;
		for (int i = nKeyCode0; i < nKeyCode0+10; i++) {
			keyCodesMap.put(IntOf(i), IntOf(i));
		}
		keyCodesMap.put(IntOf(116), IntOf(116));
		keyCodesMap.put(IntOf(117), IntOf(117));
		keyCodesMap.put(IntOf(118), IntOf(118));
		keyCodesMap.put(IntOf(119), IntOf(119));
		keyCodesMap.put(IntOf(120), IntOf(120));
		keyCodesMap.put(IntOf(121), IntOf(121));
	}

    public void init() {
       try {
            tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
        } catch (Exception e) {      
        }
        tracker.open();
    }
	
    public void cleanup() {
        if (eventHandlerReg != null) {
            eventHandlerReg.unregister();
            eventHandlerReg = null;
        }

        if (tracker != null) {
            tracker.close();
            tracker = null;
        }

        if (eventAdminServ != null) {
            bc.ungetService(eventAdminRef);
            eventAdminServ = null;
        }
        if (timerServ != null) {
            bc.ungetService(timerRef);
            timerRef = null;
        }
        keyCodesMap = null;
		bc = null;
		if (env != null) {
			env.removeKeyListener(this);
		}
    }
	
	public void start() {
        // Both services are required, because postEvent uses eventAdminServ and keyPressed and
        // keyReleased use timerServ.
        if (eventAdminServ == null || timerServ == null) {
            return;
        }
        env = Env.getShared();
    	env.addKeyListener(this);
        
		// The handler is registered at most once. handleEvent only logs events on this topic in
		// debug mode, including the ones this class posts itself.
		if (eventHandlerReg == null) {
	        String[] topic = new String[] { "com/zennotec/infrared" };
	        Hashtable props = new Hashtable(2);
	        props.put("event.topics", topic);
	        eventHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);
		}
	}
    
	public void keyPressed(KeyEvent e) {
    	// Repeated presses are ignored while a key is down, until keyReleased resets the state.
    	if (m_curKeyState == KEY_DOWN) { // only for the 1st event!!!
    		return;
    	}
    	
		int curModifiers = e.getModifiers();
		int curKey = e.getKeyCode();
		// Accepts only codes above 20 whose modifiers match one of the two masks exactly. For
		// example, with index 2, modifiers 10 or 34 pass and 8 does not.
		if (curKey > 20 && 
			(curModifiers == m_simModifierMasks[m_modifierIndex] || 
			 curModifiers == m_simModifierExtraMasks[m_modifierIndex])) {
	    	if (m_isDebugMode) {
				debug("keyPressed: key = " + e.getKeyCode() + "(" + e.getKeyChar() + "), " +
				"modifiers: " + curModifiers);
			}
			Integer keyCode = IntOf(curKey);
			m_keyToSend = (Integer) keyCodesMap.get(keyCode);
			if (m_keyToSend == null) {
				m_keyToSend = keyCode;
			}
			postEvent(1, m_keyToSend);
			timerServ.addNotifyListener(this, 5, 0, LONG_PRESS_DELAY, 0);
			// The start time is read by both timer() and keyReleased to measure how long the key
			// has been held.
			m_startTime = System.currentTimeMillis();
			m_curKeyState = KEY_DOWN;
		}
	}
	
	private Integer IntOf(int nValue) {
		return new Integer(nValue);
	}

	public void keyReleased(KeyEvent e) { 
		int curModifiers = e.getModifiers();
    	if (null == m_keyToSend ||
    		e.getKeyCode() != m_keyToSend.intValue()) {
    		return;
    	}
    	
    	if (m_isDebugMode) { 
			debug("keyReleased: key = " + e.getKeyCode() + "(" + e.getKeyChar() + "), " +
				"modifiers: " + curModifiers);
    	}
		
		// key is up -> remove timer
		long delay = System.currentTimeMillis() - m_startTime;
		// The action depends on hold time. At 200 ms it is 2. At 1200 ms it is 6, after the timer
		// posted 5. At 4000 ms it is 10, after 5 and 9 were posted.
		timerServ.removeListener(this, 0);
		// send releasing event
		if ( delay < LONG_PRESS_DELAY ) {
			postEvent(2, m_keyToSend);
		} else if (delay < EXTRA_LONG_PRESS_DELAY) {
			postEvent(6, m_keyToSend);
		} else {
			postEvent(10, m_keyToSend);
		}
		m_curKeyState = KEY_RELEASED;
	}

	public void keyTyped(KeyEvent e) {
  	} 

    private void postEvent(int nAction, Integer nActionKey) {
    	Hashtable props = new Hashtable();
		props.put("key", nActionKey);
		props.put("action", new Integer(nAction));
    	if (m_isDebugMode) {
			debug("send IR event, action: " + nAction + ", key: " + nActionKey);
		}
		eventAdminServ.postEvent(new Event("com/zennotec/infrared", props));
	}

	public void handleEvent(Event e) { 
    	if (m_isDebugMode) {
			debug("received IR event, action: " + e.getProperty("action") + 
					", key: " + e.getProperty("key"));
		}
	}
	
	public void timer(int arg0) {
    	if (m_isDebugMode) {
    		debug("timer: delay = " + (System.currentTimeMillis()-m_startTime));
    	}
		// The first callback comes at about 500 ms, below 3000, so it posts 5 and registers again
		// for 2500 ms (3000 minus 500). The next callback, near 3000 ms, finds the elapsed time
		// not below 3000, so it posts 9 and registers no further callback.
		boolean bLongDelay = (System.currentTimeMillis()-m_startTime) < EXTRA_LONG_PRESS_DELAY;
		// before the extra long delay: report a long press and wait for an extra long one
		int nAction = bLongDelay ? 5 : 9; 
		postEvent(nAction, m_keyToSend);
		if (bLongDelay) 
			timerServ.addNotifyListener(this, 5, 0, EXTRA_LONG_PRESS_DELAY-LONG_PRESS_DELAY, 0);
		
	}

	/**
	 * Filter matching services registered under either the EventAdmin or the Timer interface name.
	 */
	private static final String FILTER = "(|(objectClass="
		+ EventAdmin.class.getName() + ')' 
		+ '(' 
		+ "objectClass" 
		+ "=" 
		+ Timer.class.getName() 
		+ ')' + ')';
	
	/**
	 * Called for each matched service. Stores whichever service it is, then tries start().
	 */
	public Object addingService(ServiceReference ref) {
		Object servObj = bc.getService(ref);
        if (servObj instanceof EventAdmin) {
            eventAdminServ = (EventAdmin)servObj;
			eventAdminRef = ref;
		} else if (servObj instanceof Timer) {
			timerServ = (Timer)servObj;
			timerRef = ref;
		}
        start();
        return servObj;
	}

	public void modifiedService(ServiceReference ref, Object servObj) {
	}

	public void removedService(ServiceReference ref, Object servObj) {
		// Both fields are cleared whichever service left, so start() returns early. The key
		// listener is detached and the state reset, so the next press is accepted.
		eventAdminServ = null;
		timerServ = null;
		if (env != null) {
			env.removeKeyListener(this);
		}
		m_curKeyState = KEY_RELEASED;
		bc.ungetService(ref);
	}
	
}
