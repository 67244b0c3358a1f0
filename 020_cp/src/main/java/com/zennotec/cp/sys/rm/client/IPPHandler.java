package com.zennotec.cp.sys.rm.client;

/**
 * This interface must be implemented by all objects that are interested in
 * diagnostics data.
 */
public interface IPPHandler {

	/** Used to show the topology modeler * */
	public abstract void showNavigationEditor();

	/** Used to show thhe screen editor * */
	public abstract void showScreenEditor(String screenEditor);
}
