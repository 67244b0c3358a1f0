/*
 * OSGi bundle activator that registers itself as the ApplicationGUIFactory for the control-frame
 * application types and builds the matching GUI object for each application context. On start it
 * opens a ServiceTracker for Timer, SequenceCommandProvider and NetworkCameraHandler services;
 * addingService and removedService keep one reference of each, which the GUIs fetch by class
 * through getService. createApplicationGUI maps the service's type string to a GUI class, trying
 * the bubble variants first for character type 3. Link-button services are also followed: their
 * contexts are stored when created, and a goToLink callback switches the application GUI to the
 * button's target.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.ApplicationTypes;
import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFLinkButton;
import com.zennotec.cp.app.cf.CFLinkButtonListener;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.impl.gui.cf.bubbles.CFBlindControlBubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFDimmerControlBubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFDimmerSliderControlBubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFKNXAudioBubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFPushButton1Bubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFPushButton2Bubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFPushButton4Bubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFRGBControlBubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFSonosAudioBubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFStepSwitchBubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFValueDisplayBubble;
import com.zennotec.cp.impl.gui.cf.bubbles.CFValueSliderControlBubble;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.ncc.NetworkCameraHandler;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.util.timer.Timer;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class CFApplicationGUIFactory implements ApplicationGUIFactory, BundleActivator, ServiceTrackerCustomizer, ApplicationTypes, CFLinkButtonListener
{
    /**
     * Class names used both to build the tracker filter and to answer getService lookups, so the
     * two stay in sync.
     */
    private static final String TIMER = Timer.class.getName();

    private static final String SEQ_COMMAND_PROVIDER = SequenceCommandProvider.class.getName();

    private static final String NET_CAM_HANDLER = NetworkCameraHandler.class.getName();

    protected BundleContext bc;
    /**
     * Stays null if the filter cannot be parsed; stop checks for this.
     */
    private ServiceTracker tracker;
    private ServiceRegistration servReg;

    /**
     * Current tracked services; each is null until a matching service arrives and again after it
     * is removed.
     */
    private Timer timer;
    private SequenceCommandProvider sequenceCommandProvider;

    private Logger logger = null;
    /**
     * Created lazily on the first link button; maps each CFLinkButton service to its
     * ApplicationContext so goToLink can find the context from the button alone.
     */
    private Map appCtxMap = null;

    private NetworkCameraHandler netCamHandler;
    
    /**
     * The tracker is opened before the factory is registered, so services already present are
     * picked up first; an invalid filter only prints a stack trace, and the factory is still
     * registered without tracked services.
     */
    public void start(BundleContext bc)
    {
        this.bc = bc;

        logger = new Logger(bc);

        if (getServicesFilter() != null)
        {
            try
            {
                tracker = new ServiceTracker(bc, bc.createFilter(getServicesFilter()), this);
                tracker.open();
            }
            catch (InvalidSyntaxException e)
            {
                e.printStackTrace();
            }
        }

        servReg = bc.registerService(ApplicationGUIFactory.class.getName(),
                                     this,
                                     null);
    }

    /**
     * Expects start to have completed, since servReg and logger are used without null checks; the
     * tracker is closed only if it was opened.
     */
    public void stop(BundleContext bc)
    {
        servReg.unregister();

        if (tracker != null)
        {
            tracker.close();
        }

        logger.close();
    }

    /**
     * Compares by class name and returns the reference held now, which may be null; any other
     * class also yields null.
     */
    public Object getService(Class clazz)
    {
        String classname = clazz.getName();

        if (TIMER.equals(classname))
        {
            return timer;
        }

        if (SEQ_COMMAND_PROVIDER.equals(classname))
        {
            return sequenceCommandProvider;
        }

        if(NET_CAM_HANDLER.equals(classname))
        {
            return netCamHandler;
        }
        
        return null;
    }

    /**
     * Builds an OSGi LDAP OR filter of the form (|(objectClass=A)(objectClass=B)(objectClass=C))
     * over the three tracked class names.
     */
    public String getServicesFilter()
    {
        return "(|"
               + "(" + "objectClass" + "=" + TIMER + ")"
               + "(" + "objectClass" + "=" + SEQ_COMMAND_PROVIDER + ")"
               + "(" + "objectClass" + "=" + NET_CAM_HANDLER + ")"
               + ")";
    }

    /**
     * Only the first service of each type is kept; a later one of a type already held is released
     * with ungetService, and returning null tells the ServiceTracker not to track that reference.
     * A single object that implements several tracked types can fill several slots at once.
     */
    public Object addingService(ServiceReference servRef)
    {
        Object service = bc.getService(servRef);

        boolean needed = false;

        if (service instanceof Timer && timer == null)
        {
            timer = (Timer) service;
            needed = true;
        }

        if (service instanceof SequenceCommandProvider && sequenceCommandProvider == null)
        {
            sequenceCommandProvider = (SequenceCommandProvider) service;
            needed = true;
        }

        if (service instanceof NetworkCameraHandler && netCamHandler == null)
        {
            netCamHandler = (NetworkCameraHandler) service;
            needed = true;
        }

        if (!needed)
        {
            bc.ungetService(servRef);

            service = null;
        }

        return service;
    }

    public void modifiedService(ServiceReference servRef, Object service)
    {
    }

    /**
     * Clears every slot that holds this exact object, then releases the service reference.
     */
    public void removedService(ServiceReference servRef, Object service)
    {
        if (service == timer)
        {
            timer = null;
        }

        if (service == sequenceCommandProvider)
        {
            sequenceCommandProvider = null;            
        }

        if (service == netCamHandler)
        {
            netCamHandler = null;            
        }

        bc.ungetService(servRef);
    }

    /**
     * Lists the 16 type strings this factory answers for; each has a branch in
     * createApplicationGUI(ApplicationContext).
     */
    public String[] getApplicationTypes()
    {
        return new String[]
                   {
                       "CP-PB1",
                       "CP-PB2",
                       "CP-PB3",
                       "CP-PB4",
                       "CP-DIM",
                       "CP-VSCTRL",
                       "CP-STEPSWITCH",
                       "CP-BLINDS",
                       "CP-VALTXT",
                       "CP-WEBLINK",
                       "CP-LINK",
                       "CP-RVLINK",
                       "CP-CAMLINK",
                       "CP-RGB",
                       "CP-KNXAUDIO",
                       "CP-SONOSCTRL"
                   };
    }

    /**
     * Falls back to the standard GUI when createBubbleGUI returns null, as it does for CP-LINK,
     * CP-WEBLINK, CP-RVLINK and CP-CAMLINK, so character type 3 still gets a GUI for those types.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext,
                                               int characterType)
    {
        // character type 3 uses the bubble GUIs where available
        if(characterType == 3)
        {
            ApplicationGUI gui = createBubbleGUI(appContext);
            
            if(gui != null)
            {
                return gui;
            }
        }

        return createApplicationGUI(appContext);
    }

    /**
     * Picks the GUI class by the service's type string; a type outside the list gives null.
     */
    public ApplicationGUI createApplicationGUI(ApplicationContext appContext)
    {
        String applicationType = ((DefaultCPConfigurable) appContext.getApplicationService()).getType();

        if ("CP-PB1".equals(applicationType))
        {
            return new CFPushButton1GUI(appContext, this);
        }
        
        if ("CP-PB2".equals(applicationType))
        {
            return new CFPushButton2GUI(appContext, this);
        }
        
        if ("CP-PB3".equals(applicationType))
        {
            return new CFPushButton3GUI(appContext, this);
        }
        
        if ("CP-PB4".equals(applicationType))
        {
            return new CFPushButton4GUI(appContext, this);
        }
        
        if ("CP-DIM".equals(applicationType))
        {
            return new CFDimmerControlGUI(appContext, this);
        }
        
        if ("CP-VSCTRL".equals(applicationType))
        {
            return new CFValueSliderControlGUI(appContext, this);
        }
        
        if ("CP-STEPSWITCH".equals(applicationType))
        {
            return new CFStepSwitchGUI(appContext, this);
        }

        if ("CP-BLINDS".equals(applicationType))
        {
            return new CFBlindControlGUI(appContext, this);
        }

        if ("CP-VALTXT".equals(applicationType))
        {
            return new CFValueDisplayGUI(appContext, this);
        }

        if ("CP-LINK".equals(applicationType))
        {
            return new CFPageLinkButtonGUI(appContext, this);
        }
        
        if ("CP-WEBLINK".equals(applicationType))
        {
            return new CFWebLinkButtonGUI(appContext, this);
        }
        
        if ("CP-RVLINK".equals(applicationType))
        {
            return new CFRoomViewLinkButtonGUI(appContext, this);
        }

        if ("CP-CAMLINK".equals(applicationType))
        {
            return new CFCameraLinkButtonGUI(appContext, this);
        }

        if ("CP-RGB".equals(applicationType))
        {
            return new CFRGBControlGUI(appContext, this);
        }

        if ("CP-KNXAUDIO".equals(applicationType))
        {
            return new CFKNXAudioControlGUI(appContext, this);
        }
        
        if("CP-SONOSCTRL".equals(applicationType))
        {
            return new CFSonosAudioControlGUI(appContext, this);
        }

        return null;
    }
    
    private ApplicationGUI createBubbleGUI(ApplicationContext appContext)
    {
        String applicationType = ((DefaultCPConfigurable) appContext.getApplicationService()).getType();

        if ("CP-PB1".equals(applicationType))
        {
            return new CFPushButton1Bubble(appContext, this);
        }
        
        if ("CP-PB2".equals(applicationType))
        {
            return new CFPushButton2Bubble(appContext, this);
        }
        
        // CP-PB3 is built as a CFDimmerControlBubble, not as a push-button bubble.
        if ("CP-PB3".equals(applicationType))
        {
            return new CFDimmerControlBubble(appContext, this);
        }
        
        if ("CP-PB4".equals(applicationType))
        {
            return new CFPushButton4Bubble(appContext, this);
        }
        
        if ("CP-DIM".equals(applicationType))
        {
            // PB_DIM_TYPE 2 selects the slider bubble; any other value, including the default 1,
            // selects the button-style dimmer bubble.
            int dimmerType = ((DefaultCPConfigurable) appContext.getApplicationService()).getByte("PB_DIM_TYPE", (byte) 1);
            
            if(dimmerType == 2)
            {
                return new CFDimmerSliderControlBubble(appContext, this);    
            }
            else
            {
                return new CFDimmerControlBubble(appContext, this);                
            }
        }
        
        if ("CP-VSCTRL".equals(applicationType))
        {
            return new CFValueSliderControlBubble(appContext, this);
        }
        
        if ("CP-STEPSWITCH".equals(applicationType))
        {
            return new CFStepSwitchBubble(appContext, this);
        }

        if ("CP-BLINDS".equals(applicationType))
        {
            return new CFBlindControlBubble(appContext, this);
        }
        
        if ("CP-VALTXT".equals(applicationType))
        {
            return new CFValueDisplayBubble(appContext, this);
        }

        if ("CP-RGB".equals(applicationType))
        {
            return new CFRGBControlBubble(appContext, this);
        }

        if ("CP-KNXAUDIO".equals(applicationType))
        {
            return new CFKNXAudioBubble(appContext, this);
        }

        if ("CP-SONOSCTRL".equals(applicationType))
        {
            return new CFSonosAudioBubble(appContext, this);
        }

        return null;
    }
    
    /**
     * Only CFLinkButton services are followed; all other service types are ignored here and in
     * applicationServiceDeleting.
     */
    public void applicationServiceCreated(ApplicationContext appCtx)
    {
        ApplicationService appService = appCtx.getApplicationService();

        if (appService instanceof CFLinkButton)
        {
            addLinkButtonListener(appCtx, appService);
        }
    }

    public void applicationServiceDeleting(ApplicationContext appCtx)
    {
        ApplicationService appService = appCtx.getApplicationService();

        if (appService instanceof CFLinkButton)
        {
            removeLinkButtonListener(appCtx, appService);
        }
    }

    private void addLinkButtonListener(ApplicationContext appCtx, ApplicationService appService)
    {
        if (appCtxMap == null)
        {
            appCtxMap = new HashMap();
        }

        // A second creation call for the same service replaces its stored context.
        appCtxMap.put(appService, appCtx);

        ((CFLinkButton) appService).addListener(this);
    }

    /**
     * Deregisters the listener even if no map exists yet, then drops the service's context entry.
     */
    private void removeLinkButtonListener(ApplicationContext appCtx, ApplicationService appService)
    {
        ((CFLinkButton) appService).removeListener(this);

        if (appCtxMap != null)
        {
            appCtxMap.remove(appService);
        }
    }

    private ApplicationContext getApplicationContext(CFLinkButton linkButton)
    {
        return appCtxMap != null ? (ApplicationContext) appCtxMap.get(linkButton) : null;
    }

    /**
     * Nothing to do here.
     */
    public void setEnabled(CFControlFrame cf, boolean enabled)
    {
    }

    /**
     * Does nothing for a button whose context is not stored; otherwise it prepares a GUI switch
     * from the button's link type, id and properties and launches it at once.
     */
    public void goToLink(CFLinkButton linkButton)
    {
        ApplicationContext appCtx = getApplicationContext(linkButton);

        if (appCtx != null)
        {
            appCtx.prepareApplicationGUISwitching(linkButton.getLinkType(), linkButton.getLinkId(), linkButton.getLinkProperties()).launch();
        }
    }
}
