package com.zennotec.cp.app.mielecf;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.sys.mielegw.ActionExecutionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;

/**
 * 
 * MieleControlFrame interface provides convenient methods for managing of the MieleControlFrameImpl - application.<br>
 */
public interface MieleControlFrame extends CFControlFrame {
    /**
	 * Type of the application
	 */
    static final public String TYPE = "CP-MIELE";

    /**
     * @return the simple name of the Miele device
     */
    String getName();

    /**
     * @return the UUID of the Miele device
     */
    String getUID();

    /**
     * @return the type of this appliance
     */
    String getApplianceType();

    /**
     * @return the device type byte
     */
    byte getApplianceTypeIndex();

    /**
     * @return the class of the device
     */
    int getApplianceClass();

    /**
     * Returns the homebus device bound to this control frame. It can be null, because
     * HomebusControl clears the binding when no device from the gateway matches this frame or when
     * the gateway is gone.
     */
    HomebusDevice getHomebusDevice();

    /**
     * This executes the specified action on the CF.
     * 
     * @param actionURL
     * @return an object containing information contained in the &lt;Status&gt; and &lt;Message&gt;elements returned
     *         after the action is executed
     */
    ActionExecutionInfo executeAction(String actionURL);

}
