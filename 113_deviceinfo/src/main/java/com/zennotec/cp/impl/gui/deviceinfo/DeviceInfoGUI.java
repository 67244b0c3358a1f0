/*
 * Builds the device information page for one application service and hands it to the GUI framework
 * as an application GUI. The constructor takes the service from the context and lays out a root
 * panel at once, holding a localized page title with a DeviceInfoPanel placed just below it; getUI
 * returns that root panel. The type and instance id are read from the service, which must also be
 * a DefaultCPConfigurable or those calls throw ClassCastException. deactivate destroys the root
 * panel and clears both panel fields, after which getUI returns null and access-level changes no
 * longer repaint.
 */
package com.zennotec.cp.impl.gui.deviceinfo;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QSizeF;

import java.util.Dictionary;

public class DeviceInfoGUI implements ApplicationGUI, ApplicationWindowListener {

    protected ApplicationContext     appContext;
    protected ApplicationService     appService;
    
    protected DeviceInfoGUIFactory   factory;
    
    protected KPanel                 rootPanel;

    private DeviceInfoPanel deviceInfoPanel;

    /**
     * Construct the application GUI.
     * 
     * @param appContext the application context.
     * @param factory the factory which created this GUI.
     */
    public DeviceInfoGUI(ApplicationContext appContext, DeviceInfoGUIFactory factory)
    {
        this.appContext = appContext;
        // The service is fetched here, before init runs, because init needs it for the localizer
        // and for the DeviceInfoPanel.
        this.appService = appContext.getApplicationService();
        this.factory = factory;

        // The whole UI is built during construction, and showApplicationGUI does nothing, so the
        // page is ready as soon as the factory returns this object.
        init();
    } 
    
    /**
     * Initialize UI.
     */
    private final void init()
    {
        rootPanel = new KPanel("Device Info Panel", true);
        rootPanel.setSize(GUIConstants.getApplicationPageSize());
        
        rootPanel.add(new KPageTitle(appService.getLocalizer().getTitle()));

        // Passes one past the last row and column indices so that the resulting size spans the
        // full cell grid, and the panel is given that whole area.
        QSizeF size = GUIConstants.getCellSize(GUIConstants.getLastCellRow()+1, GUIConstants.getLastCellColumn()+1);
        deviceInfoPanel = new DeviceInfoPanel(appService, size);
        // Starts the panel one pixel below the page title so that the two do not overlap.
        deviceInfoPanel.setBounds(0, GUIConstants.getPageTitleSize().height() + 1, size.width(), size.height());
        rootPanel.add(deviceInfoPanel);
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#getType()
     */
    public final String getType()
    {
        // The cast requires the service object to also be a DefaultCPConfigurable; getInstanceId
        // depends on the same cast.
        return ((DefaultCPConfigurable)appService).getType();
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#getInstanceId()
     */
    public final int getInstanceId()
    {
        return ((DefaultCPConfigurable)appService).getInstanceId();
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#getUI()
     */
    public KComponent getUI()
    {
        return rootPanel;
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#getChildren()
     */
    public ApplicationGUI[] getChildren()
    {
        // This GUI has no child application GUIs.
        return null;
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#deactivate()
     */
    public void deactivate()
    {
        // The null check makes a second deactivate call harmless, because the first call already
        // cleared rootPanel.
        if(rootPanel != null) 
        {
            rootPanel.destroy();
            rootPanel = null;
        }
        // Cleared together with the root panel so that no reference to the content panel outlives
        // deactivation.
        deviceInfoPanel = null;
    }

    public void accessLevelChanged(int newLevel)
    {
        // Repaints only while the UI exists; after deactivate this does nothing.
        if(rootPanel != null) rootPanel.repaint();
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#showApplicationGUI(java.util.Dictionary)
     */
    public void showApplicationGUI(Dictionary props)
    {
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationGUI#getState()
     */
    public StateNode getState()
    {
        // There is no state to save, so null is returned.
        return null;
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationWindowListener#windowOpened()
     */
    public void windowOpened()
    {
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationWindowListener#windowClosing()
     */
    public void windowClosing()
    {
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationWindowListener#windowActivated()
     */
    public void windowActivated()
    {
    }

    /**
     * @see com.zennotec.cp.app.guimodel.ApplicationWindowListener#windowDeactivated()
     */
    public void windowDeactivated()
    {
    }
}
