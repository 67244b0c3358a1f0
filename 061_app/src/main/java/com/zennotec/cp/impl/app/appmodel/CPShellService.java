/*
 * Shell application service that handles no requests and reports a state tree with the manager's
 * application counts and state info entries.
 */
package com.zennotec.cp.impl.app.appmodel;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.StateNode;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Class represents specific implementation of ApplicationService for 
 * service responsible to shell.
 */
public class CPShellService extends ApplicationService {
	/**
	 * Type of the service
	 */
    protected final static String CP_SHELL = "CP-SHELL";
    
    /**
     * Constructor.
     * @param factory - factory of the application service
     */
    public CPShellService(Factory factory) {
        // Always built with id -1, and the factory reuses one instance for every shell request.
        super(CP_SHELL, -1, factory);
    }

    protected void close() {
		
	}
	
	@Override
	public void handleRequest(int id, Object arg) {}

	@Override
	public StateNode getState() {
		StateNode root = new StateNode();
		StateNode state = new StateNode();
		root.setName(CP_SHELL);

		state.setName("SERVICE");
        // This is null after the factory is closed, and then the SERVICE node is returned without
        // properties.
        ApplicationManagerImpl manager = ((Factory)factory).getApplicationManagerImpl();
		if(manager != null) {
			state.setProperty("appSize", new Integer(manager.getApplicationsSize()));
			state.setProperty("appDBSize", new Integer(manager.getApplicationsDBSize()));
			Hashtable table = manager.getCPStateInfoTable();
			if(table != null) {
				Enumeration keys = table.keys();
				while (keys.hasMoreElements()) {
					// Keys must be Strings, and each table entry is copied as a property of the
					// SERVICE node.
					String key = (String) keys.nextElement();
					state.setProperty(key, table.get(key));
				}
			}
		}      
		
		root.addChild(state);
		return root;
	}
	
	
	
}
