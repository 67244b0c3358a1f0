package com.zennotec.cp.impl.gui.stimer;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.stimer.ShortTimerService;
import com.zennotec.cp.impl.gui.stimer.panels.ShortTimerView;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Dictionary;

/**
 * The GUI for the Short Timer.
 */
public class ShortTimerGUI implements ApplicationGUI
    {

    private ApplicationContext applicationContext;
    private ShortTimerView shortTimerView;
    private ShortTimerService shortTimerService;

    /**
     * Construct the Short Timer GUI application.
     *
     * @param applicationContext
     *            this ApplicationGUI's application context
     */
    public ShortTimerGUI(ApplicationContext applicationContext)
        {
        super();
        this.applicationContext = applicationContext;
        ApplicationService appService = applicationContext.getApplicationService();
        // The cast assumes this factory is only used for CP-SRTTMR services; any other service
        // type throws ClassCastException.
        shortTimerService = (ShortTimerService)appService;
        shortTimerView = new ShortTimerView(shortTimerService, appService.getLocalizer());
        }

    /**
     * Gets the instance ID of the application service.
     *
     * @return the instance ID
     */
    public int getInstanceId()
        {
        // Assumes the application service also extends DefaultCPConfigurable; otherwise this cast
        // fails.
        return ((DefaultCPConfigurable)applicationContext.getApplicationService()).getInstanceId();
        }

    /**
     * Gets the state of the ApplicationGUI
     *
     * @return always <code>null</code>
     */
    public StateNode getState()
        {
        // No state to save here.
        return null;
        }

    /**
     * Returns what type the ApplicationGUI is.
     *
     * @return a String denoting the APP_TYPE
     */
    public String getType()
        {
        return ((DefaultCPConfigurable)applicationContext.getApplicationService()).getType();
        }

    /**
     * Returns the Component that visualizes the application service in the GUI
     *
     * @return a Component
     */
    public KComponent getUI()
        {
        // The view is nulled by deactivate, so after that this returns null.
        return (KComponent)shortTimerView;
        }

    /**
     * Deactivates the application and destroys its view.
     */
    public void deactivate()
        {
        ((KComponent)shortTimerView).destroy();
        // Dropping the reference lets the destroyed view be collected; getUI must not be used
        // afterwards.
        shortTimerView = null;
        }

    /**
     * Returns the list of children ApplicationGUI's.
     *
     * @return null since ShortTimerGUI does not have any children.
     */
    public ApplicationGUI[] getChildren()
        {
        // Returns null rather than an empty array, so callers must check for null.
        return null;
        }

    /**
     * Called when the access level of the current user was changed. Does nothing.
     */
    public void accessLevelChanged(int newLevel)
        {
        }

    /**
     * Not implemented.
     */
    public void showApplicationGUI(Dictionary props)
        {
        }

    }
