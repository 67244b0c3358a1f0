package com.zennotec.cp.impl.app.web.wgui;

import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WLink;
import org.welnetra.services.wgui.event.ActionListener;

/**
 * Displays a button that is used alongside the group tree view to indicate
 * the application which will be viewed in the main content pane.
 *
 */
public class AppSelectionButton extends WLink {

    private WComboBox groupComboBox;
    private int group;

    /**
     * Holds the combo box so the listener can read which group entry goes with this button.
     */
    public AppSelectionButton(int group, int componentId,
                    WComboBox groupComboBox, ActionListener actionListener) {
        super(componentId);
        this.group = group;
        this.groupComboBox = groupComboBox;
        setCmdTarget("main.tree");
        setTarget("content");
        setImageSource("/web/res/images/teasersubmit.gif");
        setImageHeight(18);
        setImageWidth(17);
        // Clears any link reference, so the click relies on the command target and action
        // listener.
        setReference(null);
        setCssClass("appselect");
        addActionListener(actionListener);
    }

    /**
     * Leaves group at zero and groupComboBox null; only the full constructor sets them.
     */
    public AppSelectionButton(int componentId, String inst) {
        super(componentId, inst);
    }

    public WComboBox getGroupComboBox() {
        return groupComboBox;
    }


    public int getGroup() {
        return group;
    }

}
