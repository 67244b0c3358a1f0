/*
 * Serves the CP-BROWSER configuration's localization files and other resources from the bundle's
 * data area, where Activator extracted them. It reaches that area through the static bc that
 * Activator.start sets, so the file-based methods need start to have run first. Locale lookups for
 * any other configuration name return null, as do the image, skin, sound and resource listings.
 * Locale files sit under localization/singletons and are named CP-BROWSER_<language>.properties.
 */
package com.zennotec.ipp.impl.bookmarks;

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

/** Returns locale properties for local directory */
public class CPBookmarksResourceProviderImpl implements CPResourceProvider {

    private static final String PROP_EXTENSION = ".properties"; //$NON-NLS-1$

    /**
     * Resolves to "localization/singletons", matching the folder layout Activator extracts.
     */
    private static final String LOC_DIR = "localization" + '/' 
        + Bookmarks.APP_SAVE_PATH;
    static BundleContext bc;
    
    public InputStream getImage(String name, String cfgName) throws IOException {
        return null;
    }

    public UTF8Properties getLocale(String language, String cfgName) {
        if (!Bookmarks.CONFIG_NAME.equals(cfgName))
            return null;
        // will throw if 'bc' is null but if 'bc' is still null at 
        // this point the resource is incorrectly set up anyway
        File f = new File(bc.getDataFile(""), 
                LOC_DIR + '/' + cfgName + '_' + language + PROP_EXTENSION);
        UTF8Properties result = null;
        // For language "de" the file read is <data
        // area>/localization/singletons/CP-BROWSER_de.properties; if that file is missing, result
        // stays null.
        if (f.isFile()) {
            result = new UTF8Properties();
            LocalizationUtil.loadProps(result, f);
        }
        if (result != null) {
            result.cfgName = Bookmarks.CONFIG_NAME;
            result.locale = language;
            result.dir = Bookmarks.APP_SAVE_PATH;
        }
        // A file with no entries is treated like a missing one, so callers get null in both cases.
        return result == null || result.size() == 0 ? null : result;
    }

    public InputStream getSkinFile(String name, Skin skin) throws IOException {
        return null;
    }

    public InputStream getSoundFile(String name) throws IOException {
        return null;
    }

    public String[] listImages(String cfgName) {
        return null;
    }

    public List<String> listResources() {
        return null;
    }

    public List<Skin> listSkins() {
        return null;
    }

    public String[] listSoundFiles() {
        return null;
    }

    public String[] listSupportedLocales(String cfgName) {
        if (!Bookmarks.CONFIG_NAME.equals(cfgName))
            return null;
        File base = new File(bc.getDataFile(""), LOC_DIR);
        String[] res = null;
        // A missing folder gives null, while a folder with no matching files gives an empty array.
        if (base.isDirectory()) { 
            String[] locales = base.list();
            List<String> list = new LinkedList<String>();
            // Keeps names that start with the config name and end in .properties, and cuts out the
            // part between them: "CP-BROWSER_de.properties" is cut from index 11 to 13, giving
            // "de".
            for (String localeFile : locales) {
                // file names have the form <cfgName>_<locale>.properties
                if (localeFile.startsWith(cfgName) && localeFile.endsWith(PROP_EXTENSION)) 
                    list.add(localeFile.substring(cfgName.length() + 1,
                            localeFile.lastIndexOf(PROP_EXTENSION)));
            }
            res = new String[list.size()];
            list.toArray(res);
        }
        return res;
    }

    public InputStream openStream(String resource) throws IOException {
        // The resource name is resolved relative to the data area, not the bundle; a missing file
        // makes FileInputStream throw FileNotFoundException.
        File resourceFile = bc.getDataFile(resource);
        return new FileInputStream(resourceFile);
    }

    public List<UTF8Properties> getAllProperties(String locale) {
        UTF8Properties res = getLocale(locale, Bookmarks.CONFIG_NAME);
        // Returns a one-element list when the CP-BROWSER locale exists, and null rather than an
        // empty list when it does not.
        List<UTF8Properties> resList = res == null ? null : new LinkedList<UTF8Properties>();
        if (resList != null)
            resList.add(res);
        return resList;
    }

    public boolean isAlwaysPresent(UTF8Properties props) {
        // Nothing from this provider, whether properties or resources, is reported as always
        // present.
        return false;
    }

    public boolean isAlwaysPresentResource(String dir, String resName,
            CPResourceManager.ResourceType type) {
        return false;
    }

}
