// Stand-in for the project editor's (host program) ResourceManager: the editor's images, read from
// the registered resource providers; null where none has the image.
package com.zennotec.ipp.core.resources;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ResourceManager {
	private static final List<CPResourceProvider> PROVIDERS = new CopyOnWriteArrayList<CPResourceProvider>();

	public static void addProvider(CPResourceProvider p) {
		PROVIDERS.add(p);
	}

	public static Image getImage(String name, String cfgName) {
		for (CPResourceProvider p : PROVIDERS) {
			try (InputStream in = p.getImage(name, cfgName)) {
				if (in != null)
					return new Image(Display.getDefault(), in);
			} catch (Exception e) {
			}
		}
		return null;
	}
}
