package com.zennotec.cp.impl.app.web.wgui;

import com.zennotec.cp.app.web.CPWebApplication;

import org.welnetra.services.wgui.WTreeNode;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.lw.LWButton;

/**
 * Specialised lightweight button component that links back into the main component
 * area. The reference property is set to the application instance alias which is
 * used to locate the HTML page associated with the application
 *
 */
public class AppTreeComponent extends LWButton {

    private WTreeNode treeNode;
    private int appGroup;
    private CPWebApplication app;

    public AppTreeComponent(int componentId,
                            CPWebApplication app,
                            ActionListener actionListener) {
        super(componentId);
        // Label is the application type and instance id in brackets, e.g. "[mail 3]".
        setText("[" + app.getApplicationType() +  " " + app.getInstanceId() + "]");
        // The alias is what locates the HTML page for the application in the content frame.
        setReference(app.getAlias());
        setTarget("content");
        addActionListener(actionListener);
        setSelectedCssClass("act");
        appGroup = app.getGroup();
        this.app = app;
    }

    /**
     * Ignores app and actionListener, so getCPWebApplication returns null and getAppGroup returns
     * zero.
     */
    public AppTreeComponent(int componentId,
                            String instanceId,
                            CPWebApplication app,
                            ActionListener actionListener) {
        super(componentId, instanceId);
    }


    public int getAppGroup() {
        return appGroup;
    }

    /**
     * treeNode is never assigned in this class, so this returns null.
     */
    public WTreeNode getWTreeNode() {
        return treeNode;
    }

    /**
     * Drops the application reference after the button is released; later calls to
     * getCPWebApplication return null.
     */
    public void release() {
        super.release();
        app = null;
    }

    public CPWebApplication getCPWebApplication() {
        return app;
    }
}
