/*
 * Adapts the screen saver service to the application GUI interface and drives a lazily created
 * ScreenSaverWidget on the Qt thread. The constructor registers the object as the service's screen
 * saver listener. turnOn builds or reshows the widget through invokeLater. turnOff and
 * displayIsOff queue a hide. deactivate destroys the widget through invokeAndWait before switching
 * the display on. The ssWidget field is read on the calling thread and again inside each queued
 * runnable, because it can change between the two. Most other ApplicationGUI methods return null
 * or ignore their input.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.screensaver.ScreenSaverGuiListener;
import com.zennotec.cp.app.screensaver.control.ScreenSaverControl;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QCoreApplication;

import java.util.Dictionary;

public class ScreenSaverWidgetGui implements ApplicationGUI, 
                                             ScreenSaverGuiListener {

    /**
     * Null until the first turnOn that finds the skin initialized; only deactivate sets it back to
     * null, so a hidden widget is kept for reuse.
     */
    ScreenSaverWidget ssWidget;
    
    private ApplicationService appService;
    
    public ScreenSaverWidgetGui(ApplicationContext ctx) {
        appService = ctx.getApplicationService();
        Activator.ssService.setScreenSaverListener(this);
    }

    public StateNode getState() {
        return null;
    }

    public void accessLevelChanged(int newLevel) {
        /* Ignore. */
    }

    public String getType() {
        // The application service must be a DefaultCPConfigurable, otherwise this cast and the one
        // in getInstanceId throw ClassCastException.
        return ((DefaultCPConfigurable)appService).getType();
    }

    public int getInstanceId() {
        return ((DefaultCPConfigurable)appService).getInstanceId();
    }
    
    public KComponent getUI() {
        return null;
    }
    
    public void showApplicationGUI(Dictionary props) {
        /* Ignore.*/
    }

    public ApplicationGUI[] getChildren() {
        return null;        
    }
    
    public void deactivate() {
        if (ssWidget != null) {
            // invokeAndWait blocks until the widget is destroyed, so turnDisplayOn runs only after
            // teardown; the inner null check covers a change to ssWidget between the outer test
            // and the Qt-thread run.
            QCoreApplication.invokeAndWait(new QTRunnable() {
                @Override
                public void safeRun() {
                    if (ssWidget != null) {
                        ssWidget.hideScreenSaverPanel(true);
                        ssWidget.destroy();
                        ssWidget = null;
                    }
                }
            });
        }
        ((ScreenSaverControl) Activator.ssService).turnDisplayOn();
    }

    public void turnOn() {
        QCoreApplication.invokeLater(new QTRunnable() {
            @Override
            public void safeRun() {
                // If the skin manager is not ready, nothing is shown; resetting the service
                // counters is the only effect.
                if (KSkinManager.isInitialized()) {
                    // The first successful call builds the widget; later calls unhide the widget
                    // that turnOff left in place before showing the panel again.
                    if (ssWidget == null) {
                        ssWidget = new ScreenSaverWidget();
                    } else { /* Was displayOFF. */
                        ssWidget.hideScreenSaverPanel(false);
                    }
                    ssWidget.showScreenSaverPanel();
                } else {
                    /* Wait till QT is ready. */
                    ((ScreenSaverControl) Activator.ssService).resetCounters();                    
                }
            }
        });
    }

    public void turnOff() {
        turnOff(true);
    }
    
    /**
     * turnOff passes true and displayIsOff passes false; the flag both chooses whether the display
     * is switched on and becomes hideScene for turnOff0.
     */
    private void turnOff(final boolean toSwitchDisplayOn) {
        if (ssWidget != null) {
            QCoreApplication.invokeLater(new QTRunnable() {
                @Override
                public void safeRun() {
                    turnOff0(toSwitchDisplayOn);
                }
            });
        }
        
        // This runs on the calling thread at once, so the display can be switched on before the
        // queued hide has run.
        if (toSwitchDisplayOn && Activator.ssService != null) {
            ((ScreenSaverControl) Activator.ssService).turnDisplayOn();
        }
    }

    final void turnOff0(boolean hideScene) {
        if (ssWidget != null) {
            ssWidget.hideScreenSaverPanel(hideScene);
        }
    }
    
    public void switchMode(final byte type) {
        // On the Qt main thread the mode changes before this method returns; from any other thread
        // the change is only queued.
        if (KUtils.isQTMainThread()) {
            switchMode0(type);
        } else {
            QCoreApplication.invokeLater(new QTRunnable() {
                @Override
                public void safeRun() {
                    switchMode0(type);
                }
            });
        }
    }

    final void switchMode0(byte type) {
        if (ssWidget != null) {
            ssWidget.switchMode(type);
        }
    }
    
    public void displayIsOff() {
        // The panel is hidden with hideScene false, and the display is not switched back on.
        turnOff(false);
    }
}
