package com.zennotec.cp.app.mielecf.logic;

import com.zennotec.cp.app.mielecf.app.MieleApplianceWrapper;
import com.zalnoren.util.timer.TimerListener;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;

/**
 * This class performs connections to the MIELE GW and to retrieve information
 * about all appliances in according GW.
 * 
 */
public class HomebusOverviewConnection implements TimerListener {
    /**
     * Field control.
     */
    HomebusControl control;
    /**
     * Field appliances.
     */
    Hashtable appliances;
    /**
     * Field parser.
     */
    SAXParser parser = null;

    /**
     * Field workers.
     */
    Hashtable workers = new Hashtable();

    /**
     * Only the first worker to run waits about 700 ms. Every later run sees firstPass cleared and
     * returns at once.
     */
    static class Worker extends Thread {
        private String addr;
        private final HomebusOverviewConnection outer;

        Worker(HomebusOverviewConnection connection, String addr) {
            super();
            this.outer = connection;
            this.addr = addr;
        }

        public void run() {
            InputStream is = null;
            // The firstPass flag is shared and not synchronized, so two workers starting together
            // may both wait.
            if (outer.firstPass) {
                Object o = new Object();
                // Waiting on a private object that no one else can reach works as a plain timed
                // sleep.
                synchronized (o) {
                    try {
                      o.wait(700);
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
                outer.firstPass = false;
            }
        }

    }

    boolean firstPass = true;

    /**
     * Constructor for HomebusOverviewConnection.
     * 
     * @param httpBridgeCtrl
     * @param appliances
     * @param parser
     */
    public HomebusOverviewConnection(HomebusControl httpBridgeCtrl,
            Hashtable appliances, SAXParser parser) {
        
        this.control = httpBridgeCtrl;
        this.appliances = appliances;
        this.parser = parser;
    }

  /**
   * Method updateStates.
   */
    public void updateStates() {
        Vector gateways = getGateways();
        for (int i = 0; i < gateways.size(); i++) {
            String addr = (String) gateways.elementAt(i);
            Object o = workers.get(addr);
            // Creates and starts one worker per gateway address and keeps it for later polls.
            if (o == null) {
                Worker w = new Worker(this, addr);
                workers.put(addr, w);
                w.start();
            }
        }
    }

    /**
     * Method populateError.
     * 
     * @param addr
     * @param state
     */
    private void populateError(String addr, String state) {
        // Locks the shared table so iteration does not race with updates to it. The keys are the
        // appliance wrappers, and every one is set to -1 regardless of addr.
        synchronized (appliances) {
            Enumeration keys = appliances.keys();
            while (keys.hasMoreElements()) {
                MieleApplianceWrapper aCtrl = (MieleApplianceWrapper) keys
                        .nextElement();
                aCtrl.setStateInt(-1);
            }
        }
    }

    /**
     * method dispose.
     */
    public void dispose() {
        // After dispose, any method that locks on appliances throws NullPointerException.
        control = null;
        appliances = null;
        parser = null;

    }

    /**
     * method timer.
     * 
     * @see com.zalnoren.util.timer.TimerListener#timer(int)
     * @param index
     */
    public void timer(int index) {
        updateStates();
    }

    /**
     * Method getGateways.
     * 
     * @return Vector
     */
    private Vector getGateways() {
        // Always returns an empty list, so updateStates creates no workers.
        Vector result = new Vector();
        return result;
    }

    /**
     * Method isVisible.
     * 
     * @return boolean
     */
    private boolean isVisible() {
        synchronized (appliances) {
            Enumeration keys = appliances.keys();
            while (keys.hasMoreElements()) {
                MieleApplianceWrapper mac = (MieleApplianceWrapper) keys
                        .nextElement();
            }
            // Always returns false. The loop only walks the keys under the lock.
            return false;

        }
    }

}
