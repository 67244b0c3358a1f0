/*
 * Legend panel of three by one grid cells that holds the names and colours of the data-logger
 * sub-channels for KDataLoggerExplanationUI to draw. setSubChannelsData stores both arrays as
 * given and repaints, and the UI reads them back through the getters.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.ui.KDataLoggerExplanationUI;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;

public class KDataLoggerExplanation extends KControlPanel {

    private KComponentUI componentUI;
    private String[] subChannelNames;
    private String[] subChannelColors;

    public KDataLoggerExplanation() {
        super("Data Logger Explanation", true);
        setSize(GUIConstants.getCellSize(3, 1));
        setFunctionLineColor(KSkinManager.getColor("Flyout", "Separator 2"));
        setFunctionLineHeight(1);
    }

    // <editor-fold defaultstate="collapsed" desc=" Getter/Setter ">
    public void setSubChannelsData(String[] subChannelNames,
            String[] subChannelColors) {
        // The two arrays are kept by reference and are expected to match index for index.
        this.subChannelNames = subChannelNames;
        this.subChannelColors = subChannelColors;
        repaint();
    }

    public String[] getSubChannelNames() {
        return subChannelNames;
    }

    public String[] getSubChannelColors() {
        return subChannelColors;
    }

    @Override
    public KComponentUI getComponentUI() {
        // The UI object is created on first request and reused afterwards.
        if (componentUI == null) {
            componentUI = new KDataLoggerExplanationUI();
        }
        return componentUI;
    }
    // </editor-fold>
}
