/*
 * Serves as the ApplicationGUI for one RTC application instance, and builds its RTCGUIImpl lazily
 * on the first getUI call using the stored character type. When constructed with character type
 * -1, it also creates a StatusBarRTCGUIImpl and registers that object's UI as a TemperaturePlugin
 * service. Once the plugin reports disposal, the registration is withdrawn on a separate thread.
 * deactivate closes the lazy GUI, unregisters the plugin if it is still registered, and closes the
 * status bar GUI; a later getUI then builds a fresh RTCGUIImpl.
 */
package com.zennotec.cp.impl.gui.rtc3;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.TemperaturePlugin;
import com.zennotec.cp.app.rtc3.RTCApplication;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * <code>RTCController</code> implements the
 * <code>ApplicationGUI</code>. It maintains access to the
 * <code>RTCGUIImpl</code> object.
 * 
 * 
 */
public class RTCController implements ApplicationGUI {
    
    private BundleContext bc;
    private RTCApplication application;
    private RTCGUIImpl rtcguiImpl;
    private StatusBarRTCGUIImpl statusBarRTCGUI;
    private int instanceId;
    private int characterType;
    /**
     * Package-private; written by the constructor and cleared by both the dispose thread and
     * deactivate.
     */
    ServiceRegistration temperaturePluginRegistration;
    
    public RTCController(BundleContext bc, RTCApplication application, int instanceId, int characterType) {
        this.bc = bc;
        this.application = application;
        this.instanceId = instanceId;
        this.characterType = characterType;
        // -1 marks the status bar RTC controller
        if (characterType == -1) {
            statusBarRTCGUI = new StatusBarRTCGUIImpl(bc, application); 
            statusBarRTCGUI.setDisposeListener(new DisposeListener() {
                public void pluginDisposed(KComponent plugin) {
                    new Thread("plugin unregister") {
                        public void run() {
                            // Copying to a local keeps the null check and the unregister on the
                            // same reference, even if deactivate clears the field in between.
                            ServiceRegistration reg = temperaturePluginRegistration;
                            if (reg != null) {
                                reg.unregister();
                                temperaturePluginRegistration = null;
                            }
                        }
                    }.start();            
                }
            });
            // The cast requires StatusBarRTCGUIImpl to be an RTCGUIImpl.
            temperaturePluginRegistration = bc.registerService(TemperaturePlugin.class.getName(),
                ((RTCGUIImpl)statusBarRTCGUI).getUI(),
                null);
            
        }
    }
    public void setCharacterType(int characterType) {
        // Only affects a GUI not yet built, because getUI reads characterType just when rtcguiImpl
        // is null.
        this.characterType = characterType;
    }
    public StateNode getState() {
        return null;
    }
    public String getType() {
        return "CP-RTC";
    }
    public int getInstanceId() {
        return instanceId;
    }
    public KComponent getUI() {
        // The first call creates the GUI, and later calls reuse it until deactivate sets the field
        // back to null.
        if (rtcguiImpl == null) {
            rtcguiImpl = new RTCGUIImpl(bc, application, characterType);
        }
        return rtcguiImpl.getUI();
    }
    public ApplicationGUI[] getChildren() {
        return null;
    }
    public void deactivate() {
        if (rtcguiImpl != null) {
            rtcguiImpl.close();
            rtcguiImpl = null;
        }
        if (temperaturePluginRegistration != null) {
            // Clearing the field after unregistering keeps a later dispose thread from
            // unregistering it again.
            temperaturePluginRegistration.unregister();
            temperaturePluginRegistration = null;
        }
        if (statusBarRTCGUI != null) {            
            ((RTCGUIImpl)statusBarRTCGUI).close();
            statusBarRTCGUI = null;            
        }        
    }
    public void accessLevelChanged(int newLevel) {
    }
    public void showApplicationGUI(Dictionary props) {
    }
}
