/*
 * Keeps a scene dimmer's min and max buttons in step with its value, then forwards every action to
 * an optional chained listener set by setActionListener. Button state is recomputed on the rising
 * edge of action type 4 and on a short or long release of types 0 and 1, always before forwarding.
 */
package com.zennotec.cp.app.scenes.impl.gui;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.control.KDimmerControl1;
import com.zennotec.cp.app.gui.control.KDimmerControl2;

/**
 * The actions for the dimmer.
 */
public class DimmerListener implements KActionListener {
    
    private KActionListener actionListener;
    private SceneDimmer dimmer;
    private KSlider slider;

    public DimmerListener(SceneDimmer dimmer, KSlider slider) {
        this.dimmer = dimmer;
        this.slider = slider;
    }

    public void risingEdge(KAction action) {
        if(action.getActionType() == 4) {
            updateButtons();
        }
        if(actionListener != null) {
            actionListener.risingEdge(action);
        }
    }

    public void longPress(KAction action) {
        if(actionListener != null) {
            actionListener.longPress(action);
        }
    }

    public void releasedLong(KAction action) {
        actionPerformed(action);
        if(actionListener != null) {
            actionListener.releasedLong(action);
        }
    }

    public void releasedShort(KAction action) {
        actionPerformed(action);
        if(actionListener != null) {
            actionListener.releasedShort(action);
        }
    }
    
    private void actionPerformed(KAction action) {
        switch(action.getActionType()) {
            case 0:
            case 1:
                updateButtons();
                break;
        }
    }
    
    /**
     * Compares the dimmer value with the slider bounds. With a range of 0 to 100 and a value of 0,
     * min is disabled and max is enabled; at 50 both are enabled. The dimmer must be both control
     * types at runtime, or the casts throw.
     */
    public void updateButtons() {
        double value = ((KDimmerControl2) dimmer).getValue();
        ((KDimmerControl1) dimmer).enableMinButton(value > slider.getMinimum());
        ((KDimmerControl1) dimmer).enableMaxButton(value < slider.getMaximum());
    }
    
    public void setActionListener(KActionListener listener) {
        this.actionListener = listener;
    }
}
