/*
 * Supplies the list of control-frame application types and creates one implementation object for
 * each requested type and id, passing this factory to each one. The lifecycle methods wrap the
 * base class: the logger is opened before the base start and closed after the base stop. This
 * keeps the logger available for the whole time the base class is running.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.cf.ApplicationTypes;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class CFApplicationFactory extends AbstractApplicationFactory implements ApplicationTypes
{
	
	private Logger log;
	
	public void start(BundleContext bc) throws Exception
	{
	    log = new Logger(bc);
        super.start(bc);
	}
	
	public void stop(BundleContext bc) throws Exception
	{
	    super.stop(bc);
	    log.close();
	}
	
	/**
	 * Lists the same sixteen types that createApplicationService handles. A type added here
	 * without a matching branch there yields a null service.
	 */
	public String[] getApplicationTypes()
	{
		return new String[] {CP_PB1, CP_PB2, CP_PB3, CP_PB4, CP_DIM, CP_VSCTRL, CP_STEPSWITCH, CP_BLINDS, CP_VALTXT, CP_WEBLINK, CP_LINK, CP_RVLINK, CP_CAMLINK, CP_RGB, CP_KNXAUDIO, CP_SONOSCTRL};
	}
	
	public int getInstanceType(String appType)
	{
		return 2;
	}
	
	/**
	 * The constant is compared against type, so a null or unknown type falls through every branch
	 * and returns null. For example, "CP-BLINDS" gives a CFBlindControlImpl. Only the CP-SONOSCTRL
	 * branch passes a fourth argument, bc.
	 */
	public ApplicationService createApplicationService(String type, int id)
	{
		if (CP_PB1.equals(type)) {
			return new CFPushButton1Impl(type, id, this);
		} else if (CP_PB2.equals(type)) {
			return new CFPushButton2Impl(type, id, this);
		} else if (CP_PB3.equals(type)) {
			return new CFPushButton3Impl(type, id, this);
		} else if (CP_PB4.equals(type)) {
			return new CFPushButton4Impl(type, id, this);
        } else if (CP_DIM.equals(type)) {
            return new CFDimmerControlImpl(type, id, this);
        } else if (CP_VSCTRL.equals(type)) {
            return new CFValueSliderControlImpl(type, id, this);
        } else if (CP_STEPSWITCH.equals(type)) {
            return new CFStepSwitchImpl(type, id, this);
        } else if (CP_BLINDS.equals(type)) {
            return new CFBlindControlImpl(type, id, this);
        } else if (CP_VALTXT.equals(type)) {
            return new CFValueDisplayImpl(type, id, this);
        } else if (CP_LINK.equals(type)) {
            return new CFPageLinkButtonImpl(type, id, this);
        } else if (CP_WEBLINK.equals(type)) {
            return new CFWebLinkButtonImpl(type, id, this);
        } else if (CP_RVLINK.equals(type)) {
            return new CFRoomViewLinkButtonImpl(type, id, this);
        } else if (CP_CAMLINK.equals(type)) {
            return new CFCameraLinkButtonImpl(type, id, this);
        } else if (CP_RGB.equals(type)) {
            return new CFRGBControlImpl(type, id, this);
        } else if (CP_KNXAUDIO.equals(type)) {
            return new CFKNXAudioControlImpl(type, id, this);
        } else if (CP_SONOSCTRL.equals(type)) {
            return new CFSonosAudioControlImpl(type, id, this, bc);
        } else {
			return null;
		}
	}
	
	public Object addingService(ServiceReference sr) {
	    return null;
	}
	
    public void modifiedService(ServiceReference ref, Object service) {}

    public void removedService(ServiceReference ref, Object service) {}

    public String getServicesFilter() {
        return null;
    }
    
    public int getConfigurationPriority(String appType)
    {
    	return 50;
    }
}
