/*
 * Provides resources for the "CP-INTCOM" configuration only, reading files that Activator
 * extracted into the bundle data area through the shared static context. getLocale loads one
 * localization file, listSupportedLocales derives locale codes from file names, and
 * getAllProperties wraps getLocale. Image, skin, sound and listing requests return null, and both
 * presence checks return false.
 */
package com.zennotec.ipp.impl.intercom;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.LocalizationUtil;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.core.resources.Skin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;

public class CPIntercomResourceProviderImpl implements CPResourceProvider
{
	private static final String PROP_EXTENSION = ".properties"; //$NON-NLS-1$
	private static final String LOC_DIR = "localization/singletons"; //$NON-NLS-1$
	/**
	 * Assigned by Activator.start. Every method here that touches files dereferences it, so they
	 * can only be called after the bundle has started.
	 */
	static BundleContext bc;

	/**
     * @throws IOException
	 * @see com.zennotec.ipp.core.resources.CPResourceProvider#getImage(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public InputStream getImage(String name, String cfgName) throws IOException
	{
		return null;
	}

	/**
	 * @see com.zennotec.ipp.core.resources.CPResourceProvider#getLocale(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public UTF8Properties getLocale(String language, String cfgName)
	{
		// Any configuration name other than "CP-INTCOM" returns null without touching the file
		// system.
		if (!"CP-INTCOM".equals(cfgName)) //$NON-NLS-1$
		{
			return null;
		}

		// For language "de" this resolves to <data
		// area>/localization/singletons/CP-INTCOM_de.properties, the layout Activator produces
		// after it strips "resources/".
		File f = new File(bc.getDataFile(""), LOC_DIR + '/' + cfgName + '_'
		        + language + PROP_EXTENSION);
		UTF8Properties result = null;
		if (f.isFile())
		{
			result = new UTF8Properties();
			LocalizationUtil.loadProps(result, f);
		}
		if (result != null)
		{
			// The dir value "singletons" matches Intercom.APP_SAVE_PATH.
			result.cfgName = "CP-INTCOM"; //$NON-NLS-1$
			result.locale = language;
			result.dir = "singletons"; //$NON-NLS-1$
		}
		// A file that exists but holds no entries is treated the same as a missing file and gives
		// null.
		return (result == null || result.size() == 0) ? null : result;
	}

	/**
	 * @see com.zennotec.ipp.core.resources.CPResourceProvider#getSkinFile(java.lang.String,
	 *      com.zennotec.ipp.core.resources.Skin)
	 */
	@Override
	public InputStream getSkinFile(String name, Skin skin) throws IOException
	{
		return null;
	}

	/**
	 * @see com.zennotec.ipp.core.resources.CPResourceProvider#getSoundFile(java.lang.String)
	 */
	@Override
	public InputStream getSoundFile(String name) throws IOException
	{
		return null;
	}

	/**
	 * @see com.zennotec.ipp.core.resources.CPResourceProvider#listImages(java.lang.String)
	 */
	@Override
	public String[] listImages(String cfgName)
	{
		return null;
	}

	/**
	 * @see com.zennotec.ipp.core.resources.CPResourceProvider#listResources()
	 */
	@Override
	public List<String> listResources()
	{
		return null;
	}

	/**
	 * @see com.zennotec.ipp.core.resources.CPResourceProvider#listSkins()
	 */
	@Override
	public List<Skin> listSkins()
	{
		return null;
	}

	/**
	 * @see com.zennotec.ipp.core.resources.CPResourceProvider#listSoundFiles()
	 */
	@Override
	public String[] listSoundFiles()
	{
		return null;
	}

	/**
	 * @see com.zennotec.ipp.core.resources.CPResourceProvider#listSupportedLocales(java.lang.String)
	 */
	@Override
	public String[] listSupportedLocales(String cfgName)
	{
		if (!"CP-INTCOM".equals(cfgName)) //$NON-NLS-1$
		{
			return null;
		}

		File base = new File(bc.getDataFile(""), LOC_DIR);
		String[] res = null;

		// A missing folder gives null, while an existing folder with no matching files gives an
		// empty array.
		if (base.isDirectory())
		{
			String[] locales = base.list();
			List<String> list = new LinkedList<>();
			for (String localeFile : locales)
			{
				// Only files starting with the configuration name and ending in ".properties"
				// count.
				if (localeFile.startsWith(cfgName)
				        && localeFile.endsWith(PROP_EXTENSION))
				{
					// The +1 skips the separator after the configuration name. For example,
					// "CP-INTCOM_de.properties" starts at 10 and ends before index 12, giving
					// "de".
					list.add(localeFile.substring(cfgName.length() + 1,
					        localeFile.lastIndexOf(PROP_EXTENSION)));
				}
			}
			res = new String[list.size()];
			list.toArray(res);
		}

		return res;
	}

	/**
	 * @throws IOException
	 * @see com.zennotec.ipp.core.resources.CPResourceProvider#openStream(java.lang.String)
	 */
	@Override
	public InputStream openStream(String resource) throws IOException
	{
		// The path is relative to the data area. A missing file makes FileInputStream throw
		// FileNotFoundException, and the caller must close the returned stream.
		File resourceFile = bc.getDataFile(resource);
		return new FileInputStream(resourceFile);
	}

	@Override
	public List<UTF8Properties> getAllProperties(String locale)
	{
		UTF8Properties res = getLocale(locale, "CP-INTCOM");
		// Returns null rather than an empty list when no properties exist for the locale.
		// Otherwise the list holds exactly one element.
		List<UTF8Properties> resList = res == null ? null
		        : new LinkedList<UTF8Properties>();
		if (resList != null)
		{
			resList.add(res);
		}
		return resList;
	}

	@Override
	public boolean isAlwaysPresent(UTF8Properties props)
	{
		return false;
	}

	@Override
	public boolean isAlwaysPresentResource(String dir, String resName,
	        CPResourceManager.ResourceType type)
	{
		return false;
	}
}
