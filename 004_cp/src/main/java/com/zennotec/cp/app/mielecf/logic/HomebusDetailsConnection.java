package com.zennotec.cp.app.mielecf.logic;

import com.zennotec.cp.app.mielecf.Logger;
import com.zennotec.cp.app.mielecf.MieleAppliance;
import com.zennotec.cp.app.mielecf.MieleConstants;
import com.zennotec.cp.app.mielecf.app.MieleApplianceWrapper;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.SAXParser;

/**
 * 
 * This class creates connection to MIELE GW and to retrieve information about
 * specific appliance according the appliance ID.
 * 
 * 
 */
public class HomebusDetailsConnection extends Thread implements TimerListener {
    /**
     * Field aCtrl.
     */
    MieleApplianceWrapper aCtrl;
    /**
     * Field control.
     */
    HomebusControl control;

    /**
     * Field handler.
     */
    HomebusDetailsXMLHandler handler;
    /**
     * Set for the duration of run() only. It is not reset if an Error escapes the catch blocks.
     */
    boolean working = false;
    SAXParser parser = null;

    /**
     * Constructor for HomebusDetailsConnection.
     * 
     * @param control
     * @param aCtrl
     * @param parser
     */
    public HomebusDetailsConnection(HomebusControl control,
            MieleApplianceWrapper aCtrl, SAXParser parser) {
        this.control = control;
        this.aCtrl = aCtrl;
        this.parser = parser;

        handler = new HomebusDetailsXMLHandler(this.aCtrl);
    }

    /**
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        InputStream is = null;
        working = true;
        try {
            HomebusDevice device = aCtrl.getHomebusDevice();
            String detailsURL = (device != null) ? device.getOverveiwData().getDetailsURL() : null;
            // An appliance not linked to a gateway device has no details URL and is reported offline.
            if (detailsURL == null) {
                populateError("OFFLINE_STATE");
            } else {

            // An empty or malformed URL throws MalformedURLException, which is an IOException, so
            // it ends in OFFLINE_STATE.
            URL url_ = new URL(detailsURL);
            HttpURLConnection conn = (HttpURLConnection) url_.openConnection();
            is = conn.getInputStream();

            // Read the XML file
          if (parser != null){
        	  // The shared handler resets its state in startDocument, so each parse starts with a
        	  // fresh appliance.
        	  parser.parse(is, handler);
    
            MieleAppliance mieleApp = handler.getApplianceInfo();
            populateData(mieleApp);
          } else {
                Logger.error("XML Parser not found!!!", new Exception());
                populateError("ERROR_STATE");
            }
            }
        } catch (IOException ioex) {
            Logger.error("IOException contacting details for " + aCtrl, ioex);
            populateError("OFFLINE_STATE");
        } catch (Exception ex) {
            Logger.error("Exception contacting details for " + aCtrl, ex);
            populateError("ERROR_STATE");
        } finally {
            // The stream is closed on every path. Close failures are ignored so they cannot hide
            // the earlier outcome.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
        working = false;
    }

    /**
     * method poll.
     */
    public void poll() {
    }

    /**
     * Requests the given action URL and discards the response.
     */
    public void executeAction(String URLstring) {
        InputStream is = null;
        try {
            URL url_ = new URL(URLstring);
            HttpURLConnection conn = (HttpURLConnection) url_.openConnection();
            is = conn.getInputStream();
            // read the data
            byte[] data = new byte[512];
            // Drains the body to the end so the request completes. The bytes themselves are
            // discarded.
            while (is.read(data) > 0) {
            }

        } catch (Exception ioex) {
            ioex.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Method populateData.
     * 
     * @param info
     */
    private void populateData(MieleAppliance info) {
        int errCount = info.errors.size();
        if (errCount != 0 || info.name == null) // if errors present or name
                                                // missing
        {
            // An error is raised only when both the name and the state are missing. Errors alone,
            // or a missing name with a state present, pass silently.
            if (info.stateText == null && info.name == null) {
                Logger
                        .error("NOT VALID XML RETURNED FROM DETAILS HOMEBUS!",
                                new Exception());
                populateError("ERROR_STATE");
            }
        }
    }

    /**
     * Method populateError.
     * 
     * @param stateResource
     */
    private void populateError(String stateResource) {
        // State -1 marks the appliance as failed before the localized state pair is built.
        aCtrl.setStateInt(-1);
        Vector data = new Vector(1);
        String applState = MieleConstants.getResource("STATE",
                aCtrl);
        String applErrorState = MieleConstants.getResource(
                stateResource, aCtrl);
        data.add(new String[] { applState, applErrorState });
    }

    /**
     * method dispose.
     */
    public void dispose() {
        // do nothing here
    }

    /**
     * method timer.
     * 
     * @param arg0
     */
    public void timer(int arg0) {
    }
}
