/*
 * A tree button standing for one application group, carrying the group number and a back link to
 * its GroupTreeNode. The first constructor sets the label, listener, targets and reference.
 * GroupTreeNode then supplies the back link through the setter.
 */
package com.zennotec.cp.impl.app.web.wgui;

import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.lw.LWButton;

/**
 * Lightweight button component that allows the user to select an application
 * for viewing. 
 */
public class GroupTreeComponent extends LWButton {
    private  int group;
    private GroupTreeNode groupTreeNode;


    public GroupTreeComponent(int grp, int componentId, String groupName,
                                    ActionListener actionListener) {
        super(componentId);
        this.group = grp;
        setResourceType("webaccess");
        setText(groupName);
        addActionListener(actionListener);
        setSelectedCssClass("act");
        setCmdTarget("main.tree");
        setTarget("content");
        setReference("/web/content");
    }

    /**
     * Built from an instance string only, so the group stays 0 and the node link stays null.
     */
    public GroupTreeComponent(int componentId, String inst) {
        super(componentId, inst);
    }

    public int getGroup() {
        return group;
    }

    public GroupTreeNode getGroupTreeNode() {
        return groupTreeNode;
    }

    /**
     * GroupTreeNode's constructor calls this right after creating the component, so the two point
     * at each other.
     */
    public void setGroupTreeNode(GroupTreeNode groupTreeNode) {
        this.groupTreeNode = groupTreeNode;
    }

}
