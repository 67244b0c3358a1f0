/*
 * Provides a frame control that shows a push button and, when released, takes the user to another
 * application screen named by its configuration, either by switching screens or by showing that
 * application in a dialog. The constructor looks up the shell through the OSGi service registry
 * and keeps the shell field current with a service listener, which dispose removes again.
 * createUIInstance builds the button and reads the link settings that invoke later uses, and
 * releasedShort and releasedLong both call invoke. handleRequest enables or disables the button
 * from data point 1, and getState reports the button's label or icon, centre and raw data point
 * value.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.AppInfo;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.additional.KDialog;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.control.KPushButton1;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.BorderLayout;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class CFPageLinkButton extends CFPushButton implements KActionListener
{
    protected static final String LINK_TYPE = "$LINK_TYPE";
    protected static final String LINK_ID = "$LINK_ID";
    protected static final String LINK_DIALOG = "$LINK_DIALOG";
    protected static final String VALUE = "VALUE";
    protected static final String BUTTON_TEXT = "BUTTON_TEXT_STATIC";
    protected static final String BUTTON_ICON = "BUTTON_ICON_STATIC";

    protected KShell shell;
    protected String linkType;
    protected int linkID;
    protected boolean linkDialog = false;
    protected Object value;

    /**
     * Kept so dispose can unregister the same listener object that the constructor registered.
     */
    private ServiceListener shellServiceListener;
    private BundleContext bc;

    /**
     * Unregisters the listener before clearing the fields; after this, shell is null, so a later
     * invoke throws.
     */
    public void dispose()
    {
        super.dispose();
        if (bc != null)
        {
            try
            {
                // Any failure on removal is only printed, so the fields below are still cleared.
                bc.removeServiceListener(shellServiceListener);
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
            shellServiceListener = null;
            bc = null;
        }
        shell = null;
    }

    private KPushButton1 control;

    public CFPageLinkButton(String appType, int appId, BundleContext bc)
    {
        super(appType, appId);

        // The service is found under the ApplicationManager name but kept as a KShell; invoke
        // casts it back to ApplicationManager, so the registered object must be both.
        ServiceReference ref = bc.getServiceReference(ApplicationManager.class.getName());
        shell = (ref != null) ? (KShell)bc.getService(ref) : null;

        try
        {
            this.bc = bc;
            // The listener reads the constructor's bc parameter, not the field, so it still works
            // after dispose nulls the field.
            shellServiceListener = new ServiceListener()
            {
                public void serviceChanged(ServiceEvent event)
                {
                    int eventType = event.getType();

                    switch (eventType)
                    {
                        // A new registration is only taken up while no shell is held; with a shell
                        // present this breaks, and with none it falls through into the same lookup
                        // as unregistering.
                        case ServiceEvent.REGISTERED:
                            if (shell != null)
                            {
                                break;
                            }

                        // On unregistering, the lookup runs again, so the field then holds
                        // whatever other manager is still registered, or null if
                        // getServiceReference finds none or only the departing one.
                        case ServiceEvent.UNREGISTERING:
                            ServiceReference ref = bc.getServiceReference(ApplicationManager.class.getName());
                            // During UNREGISTERING the departing service can still be the one the
                            // lookup returns, so that match is dropped instead of being used
                            // again.
                            if (eventType == ServiceEvent.UNREGISTERING && event.getServiceReference().equals(ref))
                            {
                                ref = null;
                            }
                            shell = (ref != null) ? (KShell)bc.getService(ref) : null;
                            break;
                    }
                }
            };
            // The filter limits events to services registered under the ApplicationManager name.
            bc.addServiceListener(shellServiceListener, "(objectClass=" + ApplicationManager.class.getName() + ")");
        }
        catch(InvalidSyntaxException e)
        {
            Logger.error(this, "Cannot init pageLink", e);
        }
    }

    public void init()
    {
        debug("Initializing parameters");
        super.init();
    }

    public PComponent createUIInstance()
    {
        // The control is stored in uiCrossRefs because getState later reads it back as the first
        // entry there.
        control = new KPushButton1(frameSize);
        uiCrossRefs.addElement(control);
        control.setFunctionColor(LookAndFeel.getLFColor("ControlFrame", "Function Line Neutral"));
        control.addActionListener(this);
        applyGeneralParams(control);

        // textIcon is set by CFPushButton.init, so init must run before this method; any value
        // other than TEXT gets the icon path.
        if (textIcon == TEXT)
        {
            String buttonText = getLocalizedConfigProperty(BUTTON_TEXT);
            debug("  button text: " + buttonText);
            control.setText(buttonText);
            control.setLinkButton();
        }
        else
        {
            Image image = getButtonImage(BUTTON_ICON, "CP_CF_HCF_jump-to");
            Image disabledImage = getButtonImageDisabled(BUTTON_ICON, "CP_CF_HCF_jump-to");
            debug("  button image: " + image);
            control.setIcon(image, disabledImage);
        }

        // These three settings are read here and used by invoke; without them linkType is null and
        // linkID is -1.
        linkType = getString(LINK_TYPE, null);
        debug("  linkType: " + linkType);
        linkID = getInt(LINK_ID, -1);
        debug("  linkID: " + linkID);
        linkDialog = getBoolean(LINK_DIALOG, false);
        debug("  linkDialog: " + linkDialog);

        // data type 1 = boolean value, 2 = numeric value
        byte datatypeParam = getByte(DATATYPE, (byte) 1, (byte) 2, (byte) 2);
        debug("  datatypeParam: " + datatypeParam);
        // VALUE is cast to Boolean or Number to match the data type, with FALSE or 0 as the
        // default when it is not configured.
        switch (datatypeParam)
        {
            case 1:
                value = (Boolean)getObject(VALUE, Boolean.FALSE);
                break;
            case 2:
                value = (Number)getObject(VALUE, new Integer(0));
                break;
        }
        return control;
    }

    public void longPress(KAction action)
    {
        // nop
        debug("Long press");
    }

    public void releasedLong(KAction action)
    {
        debug("Released long");
        invoke();
    }

    /**
     * A short release and a long release both open the link the same way.
     */
    public void releasedShort(KAction action)
    {
        debug("Released short");
        invoke();
    }

    /**
     * With linkDialog set, the linked application is shown in a dialog later on the GUI thread;
     * otherwise the shell switches the screen directly. With no shell, every release throws a
     * RuntimeException.
     */
    protected void invoke()
    {
        debug("  shell: " + shell);
        if (shell != null)
        {
            if (linkDialog)
            {
System.out.println("PageLink invoke later dialog");
                    PGUIUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The lookup runs inside the deferred task, so it uses the link
                            // settings as they are when the task runs; an unknown link only
                            // returns without showing anything.
                            final KApplication linkApp = ((ApplicationManager)shell).getApplication(linkType, linkID);
System.out.println("ACTIVATING NEW APP: " + linkApp);
                            if (linkApp == null)
                            {
                                return;
                            }
                            linkApp.activate();

                            KDialog dialog = new KDialog("PageLink Dialog")
                            {
                            };

                            dialog.getContentPane().setLayout(new BorderLayout());
                            dialog.getContentPane().add(linkApp.getUI(), "Center");

                            // The current screen's application is deactivated before the dialog is
                            // shown, and it is activated again only after setVisible returns and
                            // the linked application has been disposed.
                            AppInfo currentInfo = shell.getCurrentScreen();
                            KApplication currentApp = ((ApplicationManager)shell).getApplication(currentInfo.getApplicationType(), currentInfo.getApplicationId());
System.out.println("DEACTIVATING CURRENT APP: " + currentApp);
                            currentApp.deactivate();

System.out.println("Show dialog: " + dialog);

                            dialog.pack();
                            dialog.setVisible(true);

                            linkApp.dispose();
                            currentApp.activate();

                            if (dialog != null)
                            {
System.out.println("Dispose PageLink dialog");
                                dialog.dispose();
                                dialog = null;
                            }
                        }
                    });
            }
            else
            {
                shell.showScreen(linkType, linkID);
            }
        }
        else
        {
            throw new RuntimeException("Shell is null");
        }
    }

    public void risingEdge(KAction action)
    {
        // nop
        debug("Rising edge");
    }

    /**
     * For data point 1, a Boolean gives its own value and a Number is enabled when nonzero (0
     * disables, 5 enables); null or any other type enables the button. Every other id goes to the
     * superclass.
     */
    public void handleRequest(int dpId, Object data)
    {
        // data point 1 enables or disables the button
        if (dpId == 1)
        {
            boolean enabled = true;
            if (data instanceof Boolean)
            {
                enabled = ((Boolean)data).booleanValue();
            }
            else if (data instanceof Number)
            {
                enabled = ((Number)data).intValue() != 0;
            }
            control.setEnabled(enabled);
        }
        else
        {
            super.handleRequest(dpId, data);
        }
    }

    /**
     * Relies on createUIInstance having run, since the control is taken from uiCrossRefs.
     */
    public StateNode getState() {
        KPushButton1 control = (KPushButton1)uiCrossRefs.elementAt(0);

        StateNode stateNode = new StateNode();
        stateNode.setName("CP-LINK");

        if (textIcon == TEXT)
        {
            stateNode.setProperty("@DS_" + BUTTON_TEXT, control.getText());
        }
        else
        {
            // In icon mode the icon's path is stored instead of the text, matching the branch
            // taken in createUIInstance.
            stateNode.setProperty("@DS_" + BUTTON_ICON, getImagePath(control.getIcon()));
        }

        final Rectangle buttonBounds = control.getButtonBounds();
        // The reported X and Y are the centre of the button bounds, not the frame origin.
        final Point buttonCenter = getButtonCenter(control, buttonBounds);
        stateNode.setProperty("@DS_X", new Integer(buttonCenter.x));
        stateNode.setProperty("@DS_Y", new Integer(buttonCenter.y));

        StateNode dp = new StateNode();
        stateNode.addChild(dp);

        dp.setName("DATA_POINTS");

        // The DATA_POINTS child is always added, but it gets a VALUE0 property only when data
        // point 0 has a raw value.
        byte[] dpValue = getDataPointRawValue(0);
        if (dpValue != null)
            dp.setProperty("@DS_VALUE0", dpValue);

        return stateNode;
    }
}
