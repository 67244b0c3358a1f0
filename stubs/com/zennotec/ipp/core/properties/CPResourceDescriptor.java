// Stand-in for the project editor's (host program) CPResourceDescriptor: a property whose value
// names a resource file in a folder.
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.IObject;

import java.io.File;

public class CPResourceDescriptor extends PropertyDescriptor {
	private final File baseDirectory;

	public CPResourceDescriptor(String id, String label, File baseDirectory) {
		super(id, label);
		this.baseDirectory = baseDirectory;
	}

	public File getBaseDirectory(IObject object) {
		return baseDirectory;
	}
}
