// Stand-in for the project editor's (host program) CPResourceProvider: the service through which
// a plug-in serves the panel's resources (localized texts, images, skins, sounds).
package com.zennotec.ipp.core.resources;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.CPResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface CPResourceProvider {
	List<String> listResources();

	InputStream openStream(String resource) throws IOException;

	InputStream getImage(String name, String cfgName) throws IOException;

	UTF8Properties getLocale(String language, String cfgName);

	InputStream getSkinFile(String name, Skin skin) throws IOException;

	InputStream getSoundFile(String name) throws IOException;

	String[] listImages(String cfgName);

	List<Skin> listSkins();

	String[] listSoundFiles();

	String[] listSupportedLocales(String cfgName);

	boolean isAlwaysPresentResource(String dir, String resName, CPResourceManager.ResourceType type);

	boolean isAlwaysPresent(UTF8Properties props);

	List<UTF8Properties> getAllProperties(String locale);
}
