package com.zennotec.cp.impl.gui.datalogger;

import com.zennotec.cp.app.datalogger.DataLoggerApp;
import com.zennotec.cp.app.datalogger.DataLoggerGUI;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.impl.gui.datalogger.ui.DataLoggerView;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

/**
 * An implementation of the data logger GUI.
 */
public class DataLoggerGUIImpl implements ApplicationGUI, DataLoggerGUI
{
    // the underlying view displaying the channel data
    private DataLoggerView dataLoggerView;

    // event handler registration
    private ServiceRegistration eventHandlerReg;
    
    /**
     * Constructor.
     * @param appService the data logger application service
     */
    public DataLoggerGUIImpl(DataLoggerApp appService)
    {
        // The view must be built before it is registered as an event handler, and it must have
        // channels before the first update request below.
        super();
        dataLoggerView = new DataLoggerView();
        // getChannels() must return at least one channel; both this call and the update request
        // below index element 0.
        dataLoggerView.initDataLogger(appService.getChannels());
        
        // register for screensaver events
        final String[] sysPrefsTopic = new String[] { "bje/cp/screensaver/started" };
        // Initial capacity 2 is enough for the single "event.topics" property.
        final Hashtable sysPrefProps = new Hashtable(2);
        // EventAdmin matches this topic against the one checked in DataLoggerView.handleEvent; the
        // two strings must stay identical.
        sysPrefProps.put("event.topics", sysPrefsTopic);
        eventHandlerReg = 
            Activator.bc.registerService(EventHandler.class.getName(), dataLoggerView, sysPrefProps);
        
        // set this GUI as the handler for the data logger application service
        Activator.setGUIHandler(this);
        
        // get data for the initially displayed channel
        Activator.updateChannel(appService.getChannels()[0].getId());
    }
    
    /**
     * Gets the default window size of the data logger. 
     * @return the default window size
     */
    public int getDefaultWindowSize()
    {
        // Throws a NullPointerException after deactivate(), because the view is cleared there.
        return dataLoggerView.getDefaultWindowSize();
    }
    
    // * * * Provided Elements from ApplicationGUI interface * * * //
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#getState()
     */
    public StateNode getState()
    {
        return null; // no state
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#getType()
     */
    public String getType()
    {
        // Must equal the type returned by Activator.getApplicationTypes().
        return "CP-LOG";
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#getInstanceId()
     */
    public int getInstanceId()
    {
        // -1 marks that there are no distinct instance IDs for this GUI.
        return -1;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#getUI()
     */
    public KComponent getUI()
    {
        return dataLoggerView;
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#getChildren()
     */
    public ApplicationGUI[] getChildren()
    {
        return null; // not a container
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#deactivate()
     */
    public void deactivate()
    {
        // The handler is detached first so the service does not call back into a view that is
        // being destroyed.
        Activator.setGUIHandler(null);
        
        // The null checks make a repeated deactivate() harmless.
        if (eventHandlerReg != null) {
            eventHandlerReg.unregister();
            eventHandlerReg = null;
        }
        
        if (dataLoggerView != null) {
            dataLoggerView.destroy();
            dataLoggerView = null;
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#showApplicationGUI(java.util.Dictionary)
     */
    public void showApplicationGUI(Dictionary properties)
    {
        // nothing to be done
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#accessLevelChanged(int)
     */
	public void accessLevelChanged(int newAccessLevel) 
	{
		// nothing to be done
	}
}
