/*
 * Loads a colour skin from a zip file, keeps the zip open in static state, and resolves image
 * requests through per-group providers. loadSkinIcons picks the zip and sets the skin name and
 * suffix, then opens the zip and registers the default providers. getImage asks the registered
 * provider for a zip path and loads the image from it. Callers must run loadSkinIcons before they
 * request images, and uninitialize closes the zip again. getUserImage does not use the zip: it
 * reads files from a storage folder on disk.
 */
package com.zennotec.cp.app.gui.image;

import com.zennotec.cp.app.gui.ImageLoader;
import com.zennotec.cp.app.gui.control.KValueDisplay;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ImageManager {

	/**
	 * Maps each group string to its ImageProvider; a later provider with the same group replaces
	 * the earlier one.
	 */
	private static Hashtable imageProvidres = new Hashtable(40);
	
	/**
	 * Zip file name without its extension, for example BLUE for BLUE.zip; stays null until
	 * loadSkinIcons finds a zip.
	 */
	private static String skinName;
	
	private static String skinSuffix;
	
	private static ZipFile skinZip;
	
	/**
	 * Set by loadSkinIcons to <mbs.storage.root or storage>/resources/images.
	 */
	private static File userImageFolder;
			
	/**
	 * Errors while closing are only printed. The reference is cleared either way, so calling this
	 * twice does nothing the second time.
	 */
	public static void uninitialize() {
		try {
			if (skinZip != null) {
				skinZip.close();
				System.out.println("Zip file released: " + skinZip.getName());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		skinZip = null;
	}
	
	/**
	 * Maps a skin name to its folder and file suffix: BLACK gives _BK, BLUE gives _BLU and LIGHT
	 * gives _LI. Any other name throws.
	 */
	private static String getSkinsuffix(String skin) {
		if (skin.equals("BLACK")) { //$NON-NLS-1$
			return "_BK"; //$NON-NLS-1$
	    } else if (skin.equals("BLUE")) {	    	 //$NON-NLS-1$
			return "_BLU"; //$NON-NLS-1$
	    } else if (skin.equals("LIGHT")) { //$NON-NLS-1$
	    	return "_LI"; //$NON-NLS-1$
	    }
		
		throw new RuntimeException("Not supported skin: " + skin);
	}
	
	public static String getCurrentSkin() {
		return skinName;
	}
	
	public static String getSkinSuffix() {
		return skinSuffix;
	}
	
	/**
	 * The order of steps matters here: the suffix and the open zip must be in place before
	 * initDefaultProviders runs, because checkGraphic360 reads skinZip directly.
	 */
	public static void loadSkinIcons(File skinFolder) throws ZipException, IOException {
		// where user images are located
		ImageManager.userImageFolder = new File(System.getProperty("mbs.storage.root", "storage") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				+ File.separator + "resources" + File.separator + "images"); //$NON-NLS-1$ //$NON-NLS-2$
				
		if (!skinFolder.exists()) {
			throw new IllegalArgumentException("cannot find icons zip at '" + skinFolder.getAbsolutePath() + "'");
		}
		File files[] = skinFolder.listFiles();
		
		File zipFile = null;
		
		// Takes the first of BLACK.zip, BLUE.zip or LIGHT.zip in the order listFiles returns them.
		// If a folder holds several of these zips, which one wins depends on that order.
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (name.equals("BLACK.zip") || name.equals("BLUE.zip") || name.equals("LIGHT.zip")) {
				zipFile = files[i];
				ImageManager.skinName = name.substring(0, name.indexOf('.'));
				LoggerEx.info("Reading skin " + ImageManager.skinName + " from " + skinFolder.getAbsolutePath());
				break;
			}
		}
		
		if (zipFile == null || !zipFile.exists()) {
			throw new IllegalArgumentException("cannot find icons zip at '" + skinFolder.getAbsolutePath() + "'");	
		}
		
		ImageManager.skinSuffix = getSkinsuffix(getCurrentSkin());
		ImageManager.skinZip = new ZipFile(zipFile);			
					
		if (LoggerEx.isDebugOn()) {
			dumpIniFiles();
		}
		
		initDefaultProviders();		
	}
	
	/**
	 * A missing entry or any other failure is logged and turns into a null return, so callers must
	 * check for null rather than catch an exception.
	 */
	public static InputStream getZipStream(String ini) {
				
		try {
			ZipEntry entry = ImageManager.skinZip.getEntry(ini);
			if (entry == null) {
				throw new IllegalArgumentException("ERROR in skin ZIP - entry not found: '" + ini + "'");
			}			
			return ImageManager.skinZip.getInputStream(entry);
						
		} catch (Exception e) {
			LoggerEx.error("Cannot read zip entry " + ini, e);
			return null;
		}
	}
		
	private static void dumpIniFiles() throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(getZipStream("files.ini")));
		
		String line = reader.readLine();
		
		if (LoggerEx.isDebugOn()) {
			LoggerEx.debug("*****");
		}
		while (line != null) {
			if (LoggerEx.isDebugOn()) {
				LoggerEx.debug(line);
			}
			line = reader.readLine();		
		}
		if (LoggerEx.isDebugOn()) {
			LoggerEx.debug("*****");
		}
	}
	
	/**
	 * Each registration runs the provider's init at once. A provider whose init throws is logged
	 * and left out, and the remaining providers are still registered.
	 */
	public static void initDefaultProviders() {
	    addImageProvider(new StatusbarImages());	    
	    addImageProvider(new NavbarImages());	    
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_FLYOUTS_WM));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_SCENES_WM));
	    addImageProvider(new CFButtonImages());
	    addImageProvider(new DisabledImages(ImageGroups.GROUP_APP_BUTTONS, "CP_APP"));
	    addImageProvider(new ListImages());
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_CF_SD));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_CF_SD_MC));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_DIALOGS));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_COMPACT));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_MIELE_WM));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_MIELE_INFO));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_FLOORPLAN_SD));	    
	    
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_PIN));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_SLIDER));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_CF_BITMAP));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_CF_BUBBLES));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_CF_GRAPHIC));
	    
	    addImageProvider(new DisabledImages(ImageGroups.GROUP_CHECKBOX));
	    addImageProvider(new DisabledImages(ImageGroups.GROUP_RADIOBUTTON));
	    
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_SCROLL_BAR));	    
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_SELECT_BOX));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_NAV_BAR_BG));
	    
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_SCREENSAVER));
	    
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_DES));
	    
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_PEAK));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_PROGRESS_BAR));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_MULTIMEDIA));
	    addImageProvider(new SimpleProvider(ImageGroups.GROUP_SCREENSAVER_23));
	    
	    checkGraphic360();
	}
	
	/**
	 * Builds a path such as CP_CF_graphic_BLU/wind-rotate/CP_CF_windrose_360_BLU.png and sets
	 * IMAGES_90_DEGREE to true only when that entry is absent from the zip.
	 */
	private static void checkGraphic360() {
    		String imgFile = ImageGroups.GROUP_CF_GRAPHIC + ImageManager.getSkinSuffix() + "/wind-rotate/CP_CF_windrose_360" + ImageManager.getSkinSuffix() + ".png";       
    		
    		ZipEntry entry = skinZip.getEntry(imgFile);
    		
    		boolean hasImages = (entry == null);
    		
    		KValueDisplay.IMAGES_90_DEGREE = hasImages;
    }
	
	/**
	 * The provider goes into the table only after init returns. A null group makes Hashtable.put
	 * throw, which is caught and logged here.
	 */
	public static void addImageProvider(ImageProvider provider) {
		try {
			provider.init();
			imageProvidres.put(provider.getGroup(), provider);
						
			if (LoggerEx.isDebugOn()) {
				LoggerEx.info("SKIN: loaded images for group: " + provider.getGroup());
			}
		} catch (Throwable t) {
			LoggerEx.error("cannot init image group " + provider.getGroup(), t);
		}
	}
	
	public static ImageProvider getImageProvider(String group) {
		return (ImageProvider) imageProvidres.get(group);
	}
	
	/**
	 * Uses the empty type, which CFButtonImages maps to its default folder and DisabledImages
	 * matches against its default entries.
	 */
	public static Image getImage(String group, String key) {
		return getImage(group, "", key); //$NON-NLS-1$
	}
	
	public static Image getImage(String group, String type, String key) {
		// A null group, a null key or an empty key returns null without logging anything.
		if (group == null || key == null || key.length() == 0) {
			return null;
		}
		
		ImageProvider iPro = getImageProvider(group);
		if (iPro == null) {
		    String msg = "Unsupported image group: '" + group + "'";
		    LoggerEx.error(msg, new IllegalArgumentException(msg));
		    return null;
		}
		
		String fullName = iPro.getFileLocation(key, type);
		if (fullName == null) {
		    String msg = "Image group: '" + group + "' does not support image '" + key + "' of type '" + type + "'";
			// Disabled variants of the big RTC button images may be missing, so only that case is
			// logged at debug level.
			if (group.equals(ImageGroups.GROUP_CF_BUTTONS) && type.equals("dis") && isRTCBigImage(key)) {
				LoggerEx.debug(msg);
			} else {
				LoggerEx.error(msg, new IllegalArgumentException(msg));
			}
		    return null;
		}
		Image img;
		try {
		    img = ImageLoader.getZipImage(fullName);
		} catch (RuntimeException e) {
		    String msg = "Cannot load image from group: '" + group + "', imageKey: '" + key + "' of type '" + type + "'";
		    LoggerEx.error(msg, e);
		    // A loader exception is logged with the group, key and type for context and then
		    // rethrown unchanged.
		    throw e;
		}
		if (img == null) {
		    String msg = "Cannot load image from group: '" + group + "', imageKey: '" + key + "' of type '" + type + "'";
		    LoggerEx.error(msg, new IllegalArgumentException(msg));
		    return null;
		} else {
			
		    return img;
		}
	}

	
	/**
	 * True for exactly the eight big RTC state keys listed.
	 */
	private static boolean isRTCBigImage(String key)
	{
		// big RTC images
		if (key.equals("CP_CF_HCF_RTC_comfort")
				|| key.equals("CP_CF_HCF_RTC_standby")
				|| key.equals("CP_CF_HCF_RTC_night")
				|| key.equals("CP_CF_HCF_RTC_off")
				|| key.equals("CP_CF_HCF_RTC_man_heat")
				|| key.equals("CP_CF_HCF_RTC_man_cool")
				|| key.equals("CP_CF_HCF_RTC_condens")
				|| key.equals("CP_CF_HCF_RTC_dewpoint")
				)
				return true;						
		return false;
	}
	
	/**
	 * If loadSkinIcons has not yet run, userImageFolder is null and File treats fileName as a path
	 * on its own. A failed load is logged only when debug is on, and null is returned.
	 */
	public static Image getUserImage(String fileName) {
		String absolutePath = new File(userImageFolder, fileName).getAbsolutePath();
		Image img = Env.getShared().createImage(absolutePath);
		if (img == null) 
		{
		    String msg = "Cannot load user image: '" + fileName + "', folder: '" + absolutePath + "'";
		    if (LoggerEx.isDebugOn()) {
		        LoggerEx.error(msg, new IllegalArgumentException(msg));
		    }
		}
		return img;
	}
	
	/**
	 * Prints each directory entry, and for each file entry prints its name followed by each of its
	 * path segments split on slashes.
	 */
	private static void dumpProjectIcons(ZipInputStream in) {
		// use to dump all icons from skin ZIP
		try {
			System.out.println("reading project zip" + (in.available() > 0));	
			ZipEntry zipent=null;
			while ( (zipent=in.getNextEntry()) != null) {
				String entryName=zipent.getName();
				if(zipent.isDirectory()){
					System.out.println("<DIR> " + entryName);
				} else {
					System.out.println(" - " + entryName);
					StringTokenizer st = new StringTokenizer(entryName,"/");
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						token=token.trim();
						System.out.println(" - > " + token);
					}
				}
			}
		} catch (IOException e) {	
			e.printStackTrace();
		}		
	}
	
	

	/**
	 * Loads a skin from the folder named by the bje.cp.skin system property, or from a relative
	 * test path when that property is not set.
	 */
	public static void main(String[] args) {
		String file = System.getProperty("bje.cp.skin","test\\cp\\project\\resources\\skin\\");
		try {
			ImageManager.loadSkinIcons(new File(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
