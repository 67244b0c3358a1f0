/*
 * A tree node for one application group. It builds a GroupTreeComponent as its visible entry and a
 * collapsed sublevel WTree for child entries, then links the component back to itself.
 */
package com.zennotec.cp.impl.app.web.wgui;

import org.welnetra.services.wgui.WTree;
import org.welnetra.services.wgui.WTreeNode;
import org.welnetra.services.wgui.event.ActionListener;

/**
 * Specialised WTreeNode that holds references to other components in the
 * main tree object.
 */
public class GroupTreeNode extends WTreeNode {
    private int group;
    private GroupTreeComponent groupTreeComp;

    public GroupTreeNode(int grp, int componentId, String groupName,
                                    ActionListener actionListener) {
        super();
        group = grp;
        groupTreeComp = new GroupTreeComponent(grp, componentId,
                                                groupName, actionListener);
        setWComponent(groupTreeComp);

        // The subtree takes componentId + 1, so callers must leave that id free; for example, id
        // 10 gives the button 10 and the subtree 11.
        WTree tree = new WTree(componentId + 1);
        tree.setCssClass("sublevel");
        tree.setExpanded(false);
        tree.setType(1);
        setWTree(tree);
        // Done last, so the back link refers to a node whose component and subtree are already
        // set.
        groupTreeComp.setGroupTreeNode(this);
    }

    public int getGroup() {
        return group;
    }


    public GroupTreeComponent getGroupTreeComponent() {
        return groupTreeComp;
    }

}
