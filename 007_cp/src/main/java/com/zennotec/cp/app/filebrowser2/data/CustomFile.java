/*
 * Browser file node, a TreeNode with name, path, settable parent, children, existence and
 * directory checks, and an icon.
 */
package com.zennotec.cp.app.filebrowser2.data;

import com.zennotec.cp.sys.utils.TreeNode;

public interface CustomFile extends TreeNode {

	String getName();
	String getAbsolutePath();
	
	CustomFile getParentFile();
	void setParentFile(CustomFile parent);

	CustomFile[] listFiles();
	
	boolean exists();

	boolean isDirectory();

	void setIconDescriptor(IconDescriptor iconDescriptor);

	IconDescriptor getIconDescriptor();

}
