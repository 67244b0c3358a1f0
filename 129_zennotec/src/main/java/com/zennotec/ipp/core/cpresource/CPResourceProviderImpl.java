package com.zennotec.ipp.core.cpresource;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.db.DBAccessFactory;
import com.zennotec.ipp.core.properties.db.IDBAccess;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.core.resources.Skin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * Implementation of the CPResourceProvider service.
 *
 */

public class CPResourceProviderImpl implements CPResourceProvider {
	/** directory prefixes of properties that are always present */
	private static final String[] ALWAYS_PRESENT_LOCALES =  { "always_present" };
	/** configuration names that are never always present */
	private static final String[] ALWAYS_PRESENT_FILTER =  { "CP-LOGIC", "CP-SYS-HKEY" };
	/* folders */
	private static final String SKINS_FOLDER = "skin";
	private static final String SOUNDS_FOLDER = "sounds";
	private static final String IMAGES_FOLDER = "images";

	/** cache locales */
	private final static Map<String,String[]> LOC_CACHE = new HashMap<>();

	/**
	 * Holds the most recently constructed provider so that Activator.stop can close its database.
	 */
	private static CPResourceProviderImpl instance;
	/** Database access methods */
	private IDBAccess db;

	/** Current bundle's resource base */
	private File base;

	/**
	 * Create a provider
	 */
	public CPResourceProviderImpl( ) {
		instance = this;
		// Requires the bundle to have been started; if no Activator is active, construction fails
		// with a NullPointerException.
		base = Activator.getActiveInstance().getResourceBase();
		this.db = DBAccessFactory.getDao(new File(base, Activator.DB_NAME).getAbsolutePath(), 1);
		try {
			// A first query, with failures ignored, so that a database problem here does not
			// prevent the provider from being created.
			db.getAll("", "");
		} catch (Exception e) {
		}
	}

	/**
	 * Get instance of this class to close the database
	 *
	 * @return last created instance or null
	 */
	static CPResourceProviderImpl getInstance( ) {
		return instance;
	}

	public List<String> listResources( ) {
		final List<String> res = new ArrayList<String>();
		// Assumes base is an existing directory; otherwise listFiles returns null and this loop
		// throws.
		for( final File f : base.listFiles() ) {
			if(f.getName().indexOf("CVS")==-1)
			listNames( f, res, "" );
		}
		return res;
	}

	public InputStream openStream( final String resource ) throws IOException {
		final File resourceFile = new File( base, resource );
		return new FileInputStream( resourceFile );
	}

	public InputStream getImage( final String name, final String cfgName ) throws IOException {
		// With a configuration name the image folder is searched recursively; if nothing matches,
		// the result is null instead of an exception.
		final String path = cfgName == null ? IMAGES_FOLDER : findPath(new File(base, IMAGES_FOLDER),cfgName, true);
		return path == null ? null : openInputStream( path + '/' + name );
	}

	public UTF8Properties getLocale( final String language, final String cfgName) {
		if (db == null)
			return null;
		// get all that match and select 1st one
		List<UTF8Properties> found = db.getAll(cfgName, language);
		return found == null || found.size() == 0 ? null : found.get(0);
	}

	public InputStream getSkinFile( final String name, final Skin skin ) throws IOException {
		return openInputStream( SKINS_FOLDER + '/' + name );
	}

	public InputStream getSoundFile( final String name ) throws IOException {
		return openInputStream( SOUNDS_FOLDER + '/' + name );
	}

	
	public String[] listImages( final String cfgName ) {
		// if cfgName is given, do search in respective folder
		File baseDir = null;
		if (cfgName != null) {
			final String path = findPath(new File(base, IMAGES_FOLDER),cfgName, true);
			if (path != null) {
				baseDir = new File(base, path);
			}
		} else {
			baseDir = new File(base, IMAGES_FOLDER);
		}
		
		String[] res = null;
		if( baseDir != null && baseDir.isDirectory() ) {
			res = baseDir.list();
		}
		return res;
	}

	
	/**
	 * List the skins found in the skin folder
	 * 
	 * @return list of skins or null if none found
	 */
	public List<Skin> listSkins( ) {
		List<Skin> res = null;
		final File skinsDir = new File( base, SKINS_FOLDER );
		if( skinsDir.isDirectory() ) {
			final String[] files = skinsDir.list();
			// An empty skin directory gives null, the same as a missing one, not an empty list.
			if( files.length > 0 ) {
				res = new ArrayList<Skin>();
				for( final String file : files ) {
					this.addSkin( file, res );
				}
			}
		}
		return res;
	}
	
	
	public String[] listSoundFiles( ) {
		final File dir = new File( base, SOUNDS_FOLDER );
		String[] res = null;
		if( dir.isDirectory() ) {
			res = dir.list();
		}
		return res;
	}
	
	
	public String[] listSupportedLocales( final String cfgName ) {
		// Entries are cached for good once computed, so later database changes are not seen; a
		// null result is not cached and is asked for again next time.
		if( LOC_CACHE.containsKey( cfgName ) ) {
			return LOC_CACHE.get( cfgName );
		}
		if (db == null)
			return null;
		String[] locales = null;
		List<UTF8Properties> res = db.getAll(cfgName, null);
		if( res != null ) {
			List<String> tmp = new ArrayList<>(res.size());
			for( UTF8Properties props : res ) {
				String locale = props.locale;
				// Keeps the first occurrence of each locale, in database order, and drops null
				// locales.
				if (locale != null && !tmp.contains(locale))
					tmp.add(locale);
			}
			locales = new String[tmp.size()];
			tmp.toArray(locales);
			LOC_CACHE.put( cfgName, locales );
		}
		return locales;
	}
	
	public boolean isAlwaysPresentResource( final String dir, final String resName, final CPResourceManager.ResourceType type ) {
		return false;
	}
	
	public boolean isAlwaysPresent( final UTF8Properties props ) {
		boolean res = false;
		// Configurations named by the filter are never always present, even under an
		// always-present directory or when named CP-CONT.
		for( String filter : ALWAYS_PRESENT_FILTER ) {
			if (filter.equals(props.cfgName))
				return res;
		}
		for( String s : ALWAYS_PRESENT_LOCALES ) {
			if( props.dir != null && props.dir.startsWith( s ) ) {
				res = true;
				break;
			}
		}
		// Besides a matching directory prefix, the CP-CONT configuration always counts as always
		// present.
		res = !res ? "CP-CONT".equals(props.cfgName) : res;
		return res;
	}
	
	public List<UTF8Properties> getAllProperties(final String locale) {
		if (db == null)
			return null;
		return db.getAll(null, locale);
	}

	void close( ) {
		if (db != null) {
			try {
				db.close();
			}
			catch( final Exception ex ) {
				// read-only database errors are ignored
				if (! "com.db4o.ext.DatabaseReadOnlyException".contains(ex.getClass().getName())) {
					// log to the plugin log
					Activator.getActiveInstance().getLog().log( new Status( IStatus.ERROR, Activator.PLUGIN_ID, "Failed to close database", null, ex ) );
				}
			}
		}
	}
	

	/**
	 * Add the given skin file (and infos) to the given list.
	 * 
	 * @param fileName skin file name
	 * @param list current skin information 
	 */
	private void addSkin( final String fileName, final List<Skin> list ) {
		// Only the last extension is removed, e.g. "blue.old.png" gives type "blue.old", which
		// matches no skin.
		final String type = fileName.indexOf( '.' ) >= 0 ? fileName.substring( 0, fileName.lastIndexOf( '.' ) ) : fileName;
		// the skin type is the upper-cased file name without extension
		final Skins sInfo = Skins.forString( type.toUpperCase() );
		if( sInfo != null ) {
			// check existing skins
			boolean found = false;
			for( final Skin s : list ) {
				// Several files of one skin, such as "black.png" and "black.gif", are merged into
				// one Skin entry.
				if( s.getId() == sInfo.id ) {
					found = true;
					s.addSkinFile( fileName );
				}
			}
			if( !found ) {
				// new skin
				final List<String> files = new ArrayList<String>();
				files.add( fileName );
				list.add( new Skin( sInfo.id, files ) );
			}
		}
	}

	
	/**
	 * Open an input stream for the given resource
	 * 
	 * @param fileName resource path relative to the resource base
	 * @return input stream of file or null if it is not a file
	 * @throws IOException on any error
	 */
	private InputStream openInputStream( final String fileName ) throws IOException {
		InputStream res = null;
		final File f = new File( base, fileName );
		if( f.isFile() ) {
			res = new FileInputStream( f );
		}
		return res;
	}

	
	/**
	 * Get the path to a config file in the directory base (given)
	 * 
	 * @param dir root directory where path has to be found
	 * @param cfgName name of configuration directory
	 * @param includeParentName if set to true the parent name is included to name
	 * @return path (relative to dir) to configuration file used by the given config
	 */
	private String findPath( final File dir, final String cfgName, final boolean includeParentName ) {
		String res = null;
		if( dir.isDirectory() ) {
			// check config path
			final File[] files = dir.listFiles();
			for( final File f : files ) {
				// A substring match, so cfgName "A" also matches "BA"; files in this directory are
				// checked before any subdirectory is searched.
				if( f.getName().indexOf( cfgName ) != -1 ) {
					res = includeParentName ?  dir.getName() + '/' + f.getName() : f.getName();
					break;
				}
			}
			if( res == null ) {
				// didnt find the target file in the current directory so peek into sub directories
				for( final File f : files ) {
					if( f.isDirectory() ) {
						// recurse
						final String path = findPath( f, cfgName, true );
						if( path != null ) {
							// Recursive calls always include their directory's name, so the result
							// runs from dir's own name down, e.g. "images/sub/cfg".
							res = dir.getName() + '/' + path;
							break;
						}
					}
				}
			}
		}
		return res;
	}

	
	/**
	 * Collect the relative names of all files below the given file, skipping CVS directories
	 * 
	 * @param file file or directory to collect
	 * @param list list the names are added to
	 * @param base path prefix of the given file
	 */
	private void listNames( final File file, final List<String> list, final String base ) {
		if( file.isFile() ) {
			list.add( base + file.getName() );
		}
		else if( file.isDirectory() && file.getName().indexOf( "CVS" ) == -1 ) {
			for( final File f : file.listFiles() ) {
				listNames( f, list, base + file.getName() + '/' );
			}
		}
	}
}
