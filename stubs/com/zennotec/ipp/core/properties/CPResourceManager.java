// Stand-in for the project editor's (host program) CPResourceManager: the kinds of panel resources
// and the removal of an object's resource files (the editor's project files are not kept here).
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.IObject;

public class CPResourceManager {
	public enum ResourceType { IMAGE, SKIN, SOUND, LOCALE }

	public static void delete(IObject object) {
	}
}
