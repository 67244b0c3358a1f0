/*
 * Bubble variant of the RGB control GUI that supplies a KRGBLightControl and puts the headline on
 * the light dialog.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.RGBControl;
import com.zennotec.cp.app.gui.bubbles.KRGBLightControl;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.impl.gui.cf.CFRGBControlGUI;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

public class CFRGBControlBubble extends CFRGBControlGUI {

    public CFRGBControlBubble(ApplicationContext applicationContext, CFApplicationGUIFactory guiFactory) {
        super(applicationContext, guiFactory);
    }

    /**
     * For RGBW, both channel states are copied onto the control. Otherwise, control type 1 copies
     * only the RGB state, type 4 makes the control white-only with the white state, and any other
     * type sets neither.
     */
    @Override
    protected RGBControl createRGBControl(boolean isRGBW) {
        KRGBLightControl control = new KRGBLightControl();
        control.setRGBW(isRGBW);

        // for extended RGBW device we set the devices state
        if (isRGBW) {
            control.setRGBActivated(getRGBControl().isRGBOn());
            control.setWhiteActivated(getRGBControl().isWhiteOn());
        } else {
            if (getRGBControl().getControlType() == 1) {
                control.setRGBActivated(getRGBControl().isRGBOn());
            } else if (getRGBControl().getControlType() == 4) {
                control.setWhite(true);
                control.setWhiteActivated(getRGBControl().isWhiteOn());
            }
        }
        return control;
    }

    /**
     * A null component is skipped. The access level comes from the service, and the localized
     * headline becomes the dialog title.
     */
    @Override
    protected void applyGeneralParams(KComponent c) {
        if (c != null) {
            c.setAccessLevel(((DefaultCPConfigurable) appService).getAccessLevel());
            String headline = getLocalizedConfigProperty("HEADLINE_TEXT", true);
            getRgbLightDialog().setTitle(headline);
        }
    }

}
