package com.zennotec.cp.app.filebrowser2.data;

/**
 * CustomFile for a mount that can attempt mounting and report mount details.
 */
public interface MountFile extends CustomFile {
	boolean tryMounting();

	int getMountType();
	String getMountName();
	String getMountPath();
	String getRelativePath();
}
