/*
 * Factory for CustomFile nodes: mount roots from an FSMountInfo, standard files from a
 * java.io.File or from a mount plus a string, and holders of given children carrying a
 * LocalizedNameCallable. It also wraps File arrays under a parent, builds path arrays from two
 * strings, reports a file's mount type, name and path, and takes a special-files handler.
 */
package com.zennotec.cp.app.filebrowser2.data;

import java.io.File;

public interface FileHelper {
	MountFile createMountFile(FSMountInfo fsMountInfo, LocalizedNameCallable localizedNameCallable, String string);
	CustomFile createStandardFile(CustomFile parentFolder, File src);
	CustomFile createStandardFile(MountFile mountFile, String string);
	CustomFile createFilesHolder(LocalizedNameCallable localizedNameCallable, CustomFile[] children);
	CustomFile createFilesHolder(CustomFile parentFile, File src, LocalizedNameCallable localizedNameCallable, CustomFile[] children);

	/**
	 * Lists the entries of a directory as children of the given folder.
	 */
	CustomFile[] listFiles(CustomFile folder, File file);
	CustomFile[] wrap(CustomFile parentFolder, File files[]);
	CustomFile[] createPath(String root, String file);

	int getMountType(CustomFile file);
	String getMountName(CustomFile file);
	String getMountPath(CustomFile file);

	void setSpecialFilesHandler(SpecialFilesHandler specialFilesHandler);
}
