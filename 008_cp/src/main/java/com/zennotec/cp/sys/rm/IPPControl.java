/*
 * Declares calls that open the navigation editor or a named screen's editor.
 */
package com.zennotec.cp.sys.rm;

public interface IPPControl {
	public void showNavigationEditor();
	public void showScreenEditor(String name);
}
