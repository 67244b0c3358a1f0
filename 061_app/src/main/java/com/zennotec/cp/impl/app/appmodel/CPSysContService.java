/*
 * System container service that makes sure a configuration exists. When configuration is
 * initialized or a default is requested, it builds a fixed container node with four link entries
 * and saves it, unless one is already present.
 */
package com.zennotec.cp.impl.app.appmodel;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;

public class CPSysContService extends ApplicationService{
	/**
	 * Type of the service
	 */
	protected final static String CP_SYS_CONT = "CP-SYS-CONT";
	
	/**
     * Constructor.
     * @param factory - factory of the application service
     */
	public CPSysContService(Factory factory) {
        super(CP_SYS_CONT, -1, factory);
    }
	
	@Override
	public void handleRequest(int id, Object arg) {
		
	}

	@Override
	public StateNode getState() {
		return null;
	}


	protected void configurationInitted() {
		checkConfiguration();
	}

	public void initDefaultConfiguration() {
		checkConfiguration();
	}
	
	// Creates and saves the default configuration if none exists yet
	private void checkConfiguration() {
		// root is the inherited configuration node; if it is already set it is kept, so the
		// default is built and saved at most once.
		if(root != null) {
			return;
		}
		root = createSystemContainerNode();
		save();
		
	}

	private ConfigNode createSystemContainerNode() {
		ConfigNode root = new ConfigNode();
		root.setName(CP_SYS_CONT);
		root.setProperty("ICON", "091");
		long currentTime = System.currentTimeMillis();
		// Creation time in milliseconds, stored as a Long.
		root.setProperty("$UPDATED", new Long(currentTime));
		ConfigNode entry1 = new ConfigNode();
        entry1.setName("ENTRY1");
        entry1.setProperty("$LINK_TYPE", "CP-IMPORT");
        // Each entry names an application type in $LINK_TYPE with $LINK_ID -1, the same id that
        // the shell and system container services are constructed with.
        entry1.setProperty("$LINK_ID", new Integer(-1));
        root.addChild(entry1);
        ConfigNode entry2 = new ConfigNode();
        entry2.setName("ENTRY2");
        entry2.setProperty("$LINK_TYPE", "CP-EXPORT");
        entry2.setProperty("$LINK_ID", new Integer(-1));
        root.addChild(entry2);
        ConfigNode entry3 = new ConfigNode();
        entry3.setName("ENTRY3");
        entry3.setProperty("$LINK_TYPE", "CP-SYS-PREFS");
        entry3.setProperty("$LINK_ID", new Integer(-1));
        root.addChild(entry3);
        ConfigNode entry4 = new ConfigNode();
        entry4.setName("ENTRY4");
        entry4.setProperty("$LINK_TYPE", "CP-DEVICE-INFO");
        entry4.setProperty("$LINK_ID", new Integer(-1));
        root.addChild(entry4);
        return root;
	}
}
