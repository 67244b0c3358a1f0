/*
 * Value slider control frame GUI that differs from its parent only in supplying a KValueSlider as
 * its control widget.
 */
package com.zennotec.cp.impl.gui.cf.bubbles;

import com.zennotec.cp.app.gui.bubbles.KValueSlider;
import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.impl.gui.cf.CFApplicationGUIFactory;
import com.zennotec.cp.impl.gui.cf.CFValueSliderControlGUI;

public class CFValueSliderControlBubble extends CFValueSliderControlGUI {

    public CFValueSliderControlBubble(ApplicationContext appContext, CFApplicationGUIFactory factory) {
        super(appContext, factory);
    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.impl.gui.cf.CFValueSliderControlGUI#createControl()
     */
    protected KDimmerControl1 createControl() {
        // The parent's createControl return type is KDimmerControl1, so a KValueSlider is returned
        // through that type.
        return new KValueSlider();
    }

}
