/*
 * Connects the camera surveillance screen to the application framework. It builds the main panel
 * and forwards window open and close to it. It shows one camera when the activation properties
 * carry a CAMERA_INDEX and the overview otherwise. While told there is activity, it registers
 * itself as an OSGi BackgroundPlayerInterrupter service. After deactivate the panel reference is
 * null, and the null checks turn later callbacks into no-ops.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.appmodel.BackgroundPlayerInterrupter;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class CameraSurveillanceGui implements ApplicationGUI, ApplicationWindowListener,
    BackgroundPlayerInterrupter
{
    CameraSurveillanceMainPanel mainPanel;
    ApplicationContext ctx;
    private BundleContext bc;
    private ServiceRegistration playerInterrupterReg;
    private Object playerInterrupterSync = new Object();

    public CameraSurveillanceGui(ApplicationContext ctx, BundleContext bc)
    {
        this.ctx = ctx;
        this.bc = bc;
        Dictionary props = ctx.getActivationProperties();
        // The flag is true only when activation properties exist and contain a CAMERA_INDEX entry.
        mainPanel = new CameraSurveillanceMainPanel(this, props != null &&
                props.get("CAMERA_INDEX") != null);
    }

    public StateNode getState()
    {
        return null;
    }

    public String getType()
    {
        return "CP-CAM";
    }

    public int getInstanceId()
    {
        return -1;
    }

    public KComponent getUI()
    {
        return mainPanel;
    }

    public ApplicationGUI[] getChildren()
    {
        return null;
    }

    /**
     * Destroys the panel once; clearing the field makes repeated calls and later window callbacks
     * do nothing.
     */
    public void deactivate()
    {
        if (mainPanel != null) {
            mainPanel.destroy();
            mainPanel = null;
        }
    }

    public void accessLevelChanged(int newLevel)
    {
    }

    public void showApplicationGUI(Dictionary props)
    {
        if (props != null && mainPanel != null) {
            // The entry must be an Integer; any other type throws ClassCastException here. Without
            // an index nothing is shown.
            final Integer index = (Integer)props.get("CAMERA_INDEX");
            if (index != null) {
                // The panel switch runs later on the Qt thread; an index the panel rejects is
                // reported as an error instead of propagating.
                QCoreApplication.invokeLater(new QTRunnable() {
                    public void safeRun()
                    {
                        try {
                            mainPanel.showCameraPanel(index.intValue());
                        } catch (IndexOutOfBoundsException ioobe) {
                            Activator.showError("Cannot start camera with index " + index,
                                    ioobe, "Error.Camera.Start");
                        }
                    }
                });
            }
        }
    }

    /**
     * Activation properties are read again at open time. With no index, or an index the panel
     * rejects, the code falls through to the overview, because the return is skipped when the
     * exception is caught.
     */
    public void windowOpened()
    {
        Integer camIndex = null;
        Dictionary props = ctx.getActivationProperties();
        if (props != null) {
            camIndex = (Integer)props.get("CAMERA_INDEX");
        }
        if (mainPanel != null) {
            final Integer index = camIndex;
            QCoreApplication.invokeLater(new QTRunnable() {
                public void safeRun()
                {
                    if (index != null) {
                        try {
                            mainPanel.showCameraPanel(index.intValue());
                            return;
                        } catch (IndexOutOfBoundsException ioobe) {
                            Activator.showError("Cannot start camera with index " + index,
                                    ioobe, "Error.Camera.Start");
                        }
                    }
                    mainPanel.showOverview();
                }
            });
        }
    }

    public void windowClosing()
    {
        if (mainPanel != null) {
            // invokeAndWait makes the panel close and its video hide before this callback returns
            // to the framework.
            QCoreApplication.invokeAndWait(new QTRunnable() {
                public void safeRun()
                {
                    mainPanel.closing();
                    mainPanel.hideVideoPanel();
                }
            });
        }
    }

    public void windowActivated()
    {
    }

    public void windowDeactivated()
    {
    }

    /**
     * Registration is idempotent: true registers this object once, with no service properties, and
     * false unregisters only if registered. The lock keeps concurrent calls from registering twice
     * or unregistering a stale registration.
     */
    void registerBackgroundPlayerInterrupter(boolean activity)
    {
        synchronized (playerInterrupterSync) {
            if (activity) {
                if (playerInterrupterReg == null) {
                    playerInterrupterReg = bc.registerService(
                            BackgroundPlayerInterrupter.class.getName(),
                            this, null);
                }
            } else {
                if (playerInterrupterReg != null) {
                    playerInterrupterReg.unregister();
                    playerInterrupterReg = null;
                }
            }
        }
    }
}
