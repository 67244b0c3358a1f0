package com.zennotec.cp.app.gui.image;

import com.zennotec.cp.app.gui.ImageLoader;
import com.zennotec.cp.app.gui.Logger;
import com.trolltech.qt.gui.QPixmap;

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

/**
 * The class to use for accessing any images - watermarks, icons etc.
 * 
 * The image manager always handles images returning QPixmap', loading them based
 * on a group (folder name), a type (sub-types) and a key denoting the image -
 * both type and key can be blank.
 * 
 * Each group of images (folder with images) is represented by one instance of
 * the ImageProvider class which knows how to reach the actual image based on
 * it's key and type.
 * 
 * See: {@link ImageProvider}
 * 
 */
public class ImageManager {
	// supported groups and their providers
	private static Hashtable imageProvidres = new Hashtable(40);

	// folder where extra (user) images can be read from
	private static File userImageFolder;

	// **** ZIP FILE INFO
	private static String skinName;
	private static String skinSuffix;
	private static ZipFile skinZip;

	// maps the skin name to the suffix used in the image file names
	private static String getSkinsuffix(String skinName) {
		// Only these three names are accepted; loadSkinIcons picks its zip file from the same
		// three names.
		if (skinName.equals("BLACK")) {
			// black
			return "_BK";
		} else if (skinName.equals("BLUE")) {
			// blue
			return "_BLU";
		} else if (skinName.equals("LIGHT")) {
			// light
			return "_LI";
		} else {
			// Unknown skins fail here instead of producing image paths with a wrong suffix.
			throw new RuntimeException("Not supported skin: " + skinName);
		}
	}

	public static String getCurrentSkin() {
		return skinName;
	}

	public static String getSkinSuffix() {
		return skinSuffix;
	}

	/**
	 * Loads the icons for the current skin into memory.
	 * <p>
	 * The skin zip (BLACK.zip, BLUE.zip or LIGHT.zip) is searched in the folder
	 * passed as parameter. The user images are read from the
	 * 'resources/images' folder under the storage root (system property
	 * 'mbs.storage.root').
	 * 
	 * @param skinFolder
	 *            folder where the skins are to be found.
	 */
	public static void loadSkinIcons(File skinFolder) throws ZipException,
			IOException {
		// search for user defined images directly in the resources folder 
		userImageFolder = new File(System.getProperty(
				"mbs.storage.root", "storage") + File.separator + "resources" + File.separator + "images");
		File skin = null;

		if (!skinFolder.exists()) {
			throw new IllegalArgumentException("cannot find icons zip at '"
					+ skinFolder.getAbsolutePath() + "'");
		}

		// Now look for the skin zip in the skin folder.
		File[] skins = skinFolder.listFiles();
		String name;
		// The first matching zip in listing order wins; the listing order is not fixed, so with
		// several skins present which one is used can vary.
		for (int i = 0; i < skins.length; i++) {
			name = skins[i].getName();
			if (name.equals("BLACK.zip") || name.equals("BLUE.zip")
					|| name.equals("LIGHT.zip")) {

				skin = skins[i];
				skinName = name.substring(0, name.indexOf('.'));
				Logger.info("Reading skin " + skinName + " from "
						+ skinFolder.getAbsolutePath());
				break;
			}
		}
		if (skin != null && skin.exists()) {
			// The suffix has to be set before the providers are initialised, since they build
			// paths with it.
			skinSuffix = getSkinsuffix(getCurrentSkin());
			// The zip stays open until uninitialize; getZipStream reads from it.
			skinZip = new ZipFile(skin);
			if (Logger.isDebugOn()) {
				dumpIniFiles();
			}
			// initialize all image providers
			initDefaultProviders();
		} else {
			throw new IllegalArgumentException("cannot find icons zip at '"
					+ skinFolder.getAbsolutePath() + "'");
		}
	}

	/**
	 * Returns null, after logging, when the entry is missing or cannot be read, including when no
	 * skin is loaded.
	 */
	public static InputStream getZipStream(String file) {
		try {
			ZipEntry entry = skinZip.getEntry(file);
			if (entry == null) {
				// Caught below, so callers see null rather than this exception.
				throw new IllegalArgumentException(
						"ERROR in skin ZIP - entry not found: '" + file + "'");
			}
			return skinZip.getInputStream(entry);
		} catch (Exception e) {
			Logger.error("Cannot read zip entry " + file, e);
		}
		return null;
	}

	/**
	 * Only called when debug is on, so the checks inside are repeated.
	 */
	private static void dumpIniFiles() throws IOException {
		// Throws NullPointerException if files.ini is missing, since getZipStream then returns
		// null.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				getZipStream("files.ini")));
		String line = reader.readLine();
		if (Logger.isDebugOn()) {
			Logger.debug("*****");
		}
		while (line != null) {
			if (Logger.isDebugOn()) {
				Logger.debug(line);
			}
			line = reader.readLine();
		}
		reader.close();
		if (Logger.isDebugOn()) {
			Logger.debug("*****");
		}
	}

	/**
	 * Initialize existing image group providers.
	 */
	public static void initDefaultProviders() {
		addImageProvider(new StatusbarImages());
		addImageProvider(new NavbarImages());
		addImageProvider(new SimpleProvider("04_flyout_watermark-CP_WM"));
		addImageProvider(new SimpleProvider("07_scene_watermark-CP_WM"));
		addImageProvider(new CFButtonImages());
		addImageProvider(new DisabledImages("10_applicationfunctions-CP_APP",
				"CP_APP"));
		addImageProvider(new ListImages());
		addImageProvider(new SimpleProvider("13_state-display-CP_SD2"));
		addImageProvider(new SimpleProvider("15_state-display-CP-MC_SD2"));
		addImageProvider(new SimpleProvider("14_dialogues-CP-MC_DIA"));
		addImageProvider(new SimpleProvider("16_compact-watermark-CP_WM_COMPACT"));
		addImageProvider(new SimpleProvider("19_miele_watermark_CP_HCF"));
		addImageProvider(new SimpleProvider("20_miele_metainfo_CP"));
		addImageProvider(new SimpleProvider("21_state-display-floorplan-CP_SDF"));
		addImageProvider(new SimpleProvider("CP_APP_PIN"));
		addImageProvider(new SimpleProvider("CP_CF_APP_slider"));
		addImageProvider(new SimpleProvider("CP_CF"));
		addImageProvider(new SimpleProvider("CP_CF_bubbles"));
		addImageProvider(new SimpleProvider("CP_CF_graphic"));
		
		
		addImageProvider(new DisabledImages("CP_LIST_checkbox"));
		addImageProvider(new DisabledImages("CP_LIST_radiobutton"));
		addImageProvider(new SimpleProvider("CP_LIST_scrollbar"));
		addImageProvider(new SimpleProvider("CP_LIST_selectbox"));
		addImageProvider(new SimpleProvider("CP_NB"));
		addImageProvider(new SimpleProvider("CP_screensaver"));

		addImageProvider(new SimpleProvider("24_des_CP"));
		addImageProvider(new SimpleProvider("CP-MC_peak"));
		addImageProvider(new SimpleProvider("CP-MC_progressbar_multimedia"));
		addImageProvider(new SimpleProvider("22_multimedia-info-CP-MC"));
		addImageProvider(new SimpleProvider("23_screensaver_CP"));
		
		// Builds the windrose image path and looks it up; the result is not used.
		checkGraphic360();
	}
	//--------- checking windrose360
	private static void checkGraphic360(){
		String image = "CP_CF_graphic" +getSkinSuffix()+
				"/wind-rotate/CP_CF_windrose_360"+
				skinSuffix +".png";
		ZipEntry entry = skinZip.getEntry(image);
		boolean bMissing = entry == null;
	}

	/**
	 * Adds a new Image provider.
	 * 
	 * @param provider
	 *            the provider of images frm the folder
	 */
	public static void addImageProvider(ImageProvider provider) {
		// Every failure, including Errors, is logged and swallowed, and the provider is then not
		// registered, so its group later counts as unsupported.
		try {
			provider.init();
			// Providers are keyed by group; a second provider for the same group replaces the
			// first.
			imageProvidres.put(provider.getGroup(), provider);
			if (Logger.isDebugOn()) {
				Logger.info("SKIN: loaded images for group: "
						+ provider.getGroup());
			}
		} catch (Throwable e) {
			Logger.error(
					"cannot init image group " + provider.getGroup(), e);
		}
	}

	/**
	 * Returns the image provider for the given group.
	 * 
	 * @param imageGroup
	 *            the name of the group to be found
	 * @return the Image provider or null if no group with this name exists
	 */
	public static ImageProvider getImageProvider(String imageGroup) {
		return (ImageProvider) imageProvidres.get(imageGroup);
	}

	/**
	 * Gets an image by its group and name.
	 * 
	 * @param imageGroup
	 *            the logical identifyer for the group.
	 * @param imageKey
	 *            the image icon name
	 * @return the corresponding image or null
	 */
	public static QPixmap getImage(String imageGroup, String imageKey) {
		return getImage(imageGroup, "", imageKey);
	}

	/**
	 * Gets an image by its group, name and type (based on the folder it is
	 * in).
	 * 
	 * @param imageGroup
	 *            the logical identifyer for the group.
	 * @param imageType
	 *            the type in the group
	 * @param imageKey
	 *            the image icon name
	 * @return the corresponding image or null
	 */
	public static QPixmap getImage(String imageGroup, String imageType,
			String imageKey) {
		// we have a group and an imageKey -> try to load the image
		if (imageGroup == null || imageKey == null || imageKey.length() == 0) {
			return null;
		}
		ImageProvider images = getImageProvider(imageGroup);
		if (images == null) {
			String errorMessage = "Unsupported image group: '" + imageGroup
					+ "'";
			Logger.error(errorMessage, new IllegalArgumentException(errorMessage));
			return null;
		}
		// here - group and provider exist, ask for the image location
		String fileName = images.getFileLocation(imageKey, imageType);
		if (fileName == null) {
			String errorMessage = "Image group: '" + imageGroup
					+ "' does not support image '" + imageKey
					+ "' of type '" + imageType + "'";
			// missing disabled RTC images are only logged at debug level
			if(imageGroup.equals("09_control-frames-CP_CF_HCF") && imageType.equals("dis") && isRTCBigImage(imageKey)){
				Logger.debug(errorMessage);
			}else{
				Logger.error(errorMessage, new IllegalArgumentException(errorMessage));
			}
			return null;
		}
		QPixmap image;
		try{
			image = ImageLoader.getZipImage(fileName);
		}catch(RuntimeException e){
			String errorMessage = "Cannot load image from group: '" + imageGroup
			+ "', imageKey: '" + imageKey
			+ "' of type '" + imageType + "'";
			Logger.error(errorMessage,e);
			// Rethrown after logging so the caller sees the loading failure; a null image is only
			// logged.
			throw e;
		}
		if (image == null) {
			String errorMessage = "Cannot load image from group: '" + imageGroup
			+ "', imageKey: '" + imageKey
			+ "' of type '" + imageType + "'";
			Logger.error(errorMessage, new IllegalArgumentException(errorMessage));
		}
		return image;
	}

	private static boolean isRTCBigImage(String imageKey) {
		if (imageKey.equals("061")
				|| imageKey.equals("060")
				|| imageKey.equals("062")
				
				|| imageKey.equals("CP_CF_HCF_RTC_off")
				|| imageKey.equals("CP_CF_HCF_RTC_man_heat")
				|| imageKey.equals("CP_CF_HCF_RTC_man_cool")
				|| imageKey.equals("CP_CF_HCF_RTC_condens")
				|| imageKey.equals("CP_CF_HCF_RTC_dewpoint")) {
			return true;
		}
		
		return false;
	}
	/**
	 * Loads an user image from the images folder in the resources folder.
	 * 
	 * @param imagePath
	 *            relative to 'images'
	 * @return loaded pixmap or null if error
	 */
	public static QPixmap getUserImage(String imagePath) {
		// userImageFolder is set by loadSkinIcons; called earlier, the path resolves against the
		// working directory.
		String userFile = new File(userImageFolder, imagePath).getAbsolutePath();
		try {
			// A file that cannot be read normally gives an empty pixmap rather than an exception,
			// so the catch only covers thrown errors.
			return new QPixmap(userFile, null);
		} catch (Exception e) {
			String errorMessage = "Cannot load user image: '" + imagePath
					+ "', folder: '" + userFile + "'";
			if (Logger.isDebugOn()) {
				Logger.error(errorMessage, new IllegalArgumentException(errorMessage));
			}
			return null;
		}
	}

	private static void dumpProjectIcons(ZipInputStream zip) {
		try {
			System.out.println("reading project zip"+ (zip.available() > 0));
			ZipEntry zipEntry = null;
			while ((zipEntry = zip.getNextEntry()) != null) {
				String zipEntryName = zipEntry.getName();
				if (zipEntry.isDirectory()) {
					System.out.println("<DIR> " + zipEntryName);
					continue;
				}
				System.out.println(" - " + zipEntryName);
				StringTokenizer st = new StringTokenizer(zipEntryName,"/");
				while(st.hasMoreTokens()){
					String token=st.nextToken().trim();
					System.out.println(" - > " + token);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void uninitialize(){
		try{
			if(skinZip!=null){
				skinZip.close();
				System.out.println("Zip file released: "+skinZip.getName());
			}
		}catch (Throwable t) {
			t.printStackTrace();
		}
		// Cleared even when closing fails, so later zip access returns null instead of reaching a
		// closed file.
		skinZip=null;
	}
	// TEST MAIN - loads the skin from the folder given by 'bje.cp.skin'
	public static void main(String[] args) {
		String fileName = System.getProperty("bje.cp.skin",
				"test\\cp\\project\\resources\\skin\\");
		try {
			ImageManager.loadSkinIcons(new File(fileName));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
