/*
 * Supplies the GUI toolkit's skin manager. On the first initialize it builds the resource cache,
 * loads the skin icons through ImageManager and then the skin's ".ini" colors from a folder under
 * the storage root, and marks both the skin manager and LookAndFeel as initialized. Later image,
 * font and color lookups resolve through LookAndFeel strings, with fallbacks for images and fonts.
 * initialize and uninitialize are synchronized on the manager, and the initializedSM flag makes
 * repeated initialize calls return at once.
 */
package com.zennotec.cp.app.gui;

import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.SkinManager;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.utils.Hashtable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class KSkinManager extends SkinManager {

	// ////////////////////////////////////////////////////////////////////////
	// -- System Property name, that defines if the system is exiting
	// -- isSystemExiting() should be used instead
	// //////////////////////////////////////////////////////////////////////////
	public static final String SYSTEM_PROP_SYSTEM_EXITING = "bje.cp.exiting";

	// ////////////////////////////////////////////////////////////////////////
	// -- Returns true if the system is exiting.
	// ////////////////////////////////////////////////////////////////////////
	public static boolean isSystemExiting() {
		// Boolean.getBoolean reads the system property and is true only when its value equals
		// "true", ignoring case; an unset property gives false.
		return Boolean.getBoolean(SYSTEM_PROP_SYSTEM_EXITING);
	}

	public synchronized void initialize() {
		// Once initialized, later calls return without rebuilding the cache or reloading the skin.
		if (super.initializedSM) {
			return;
		}

		long t1 = System.currentTimeMillis();

		try {
			Logger.debug("!!! START INITIALIZING KSKIN");

			super.cache = new Hashtable(300);

			// The skin folder is <root>/resources/skin, where the root comes from the
			// "mbs.storage.root" property and defaults to the relative path "storage".
			File skinFolder = new File(System.getProperty("mbs.storage.root", "storage") + File.separator
					+ "resources" + File.separator + "skin");

			super.cloader = getClass().getClassLoader();

			ImageManager.loadSkinIcons(skinFolder);

			// Colors are loaded after the icons and pick their .ini file from the skin name
			// ImageManager reports as current.
			loadSkinColors(skinFolder);

			// The flags are set only after both loads succeed, so a failure leaves the manager
			// uninitialized and a later call tries again.
			super.skinLoaded = true;

			super.initializedSM = true;

			LookAndFeel.initialized = true;

			long t2 = System.currentTimeMillis();

			Logger.info("Loaded skin " + ImageManager.getCurrentSkin() + " for: " + (t2 - t1) + "ms");

		} catch (Throwable t) {
			String message = "Problem while initializing the KSkin Manager";

			Logger.error(message, t);

			// Any failure, including the Error thrown when the .ini is missing, is logged with its
			// stack and rethrown as a RuntimeException carrying only the cause's text.
			throw new RuntimeException(message + ": " + t);
		}
		Logger.debug("current thread: " + Thread.currentThread());
	}

	public synchronized void uninitialize() {
		super.uninitialize();
		ImageManager.uninitialize();
		ImageLoader.clearImageCache();
	}

	private void loadSkinColors(File skinFolder) throws IOException {
		String skinName = ImageManager.getCurrentSkin();
		String skinIni = skinName + ".ini";
		InputStream rstream = null;
		boolean colorsInZip = false;
		if (!colorsInZip) {
			try {
				// For a skin named "blue" this opens <skin folder>/blue.ini; an open failure is
				// only printed and leaves rstream null, which the check below turns into an Error.
				rstream = new FileInputStream(new File(skinFolder, skinIni));
			} catch (Throwable t) {
				System.out.println(t);
			}
		} else {
			rstream = ImageManager.getZipStream(skinIni);
		}

		if (rstream == null) {
			throw new Error("Can not load skin " + skinName + ", missing file: " + skinIni);
		}

		loadSkin(skinIni, rstream);
	}

	private void loadmGUISkin() throws IOException {
		String skinName = ImageManager.getCurrentSkin();
		String skinIni = skinName + ".ini";
		URL url = (super.cloader == null) ? ClassLoader.getSystemResource(skinIni) : super.cloader
				.getResource(skinIni);
		Logger.debug("!!! loading BJE skin from: " + url);
		Logger.debug("Skin classLoader: " + super.cloader);
		InputStream rstream = url.openStream();

		if (rstream == null) {
			throw new Error("Can not get defaultini InputStream");
		}

		loadSkin(skinIni, rstream);

	}

	/**
	 * True once the current look and feel has been cleared, which the activator's stop does by
	 * setting it to null.
	 */
	public static boolean isDestroyed() {
		return (LookAndFeel.currentLookAndFeel == null);
	}

	public synchronized Image getImage(String prefix, String suffix) {
		// A missing entry with a non-null suffix gives null; with a null suffix the prefix is
		// retried as a key in the "Images" section before ImageLoader loads the named file.
		String imageFile = LookAndFeel.getLFString(prefix, suffix);

		if (imageFile == null) {
			if (suffix != null) {
				return null;
			}

			imageFile = LookAndFeel.getLFString("Images", prefix);
		}

		return ImageLoader.getLFImage(imageFile);
	}

	public Font getFont(String prefix, String suffix) {

		// Null prefix or suffix gives null without a lookup. Otherwise a font the superclass
		// resolves wins, and if there is none the skin string is treated as a font size.
		if ((prefix == null) || (suffix == null)) {
			return null;
		}

		Font f = super.getFont(prefix, suffix);

		if (f == null) {
			f = LookAndFeel.getFont(addPrefixAndSuffix(getString(prefix, suffix)), null);
		}

		return f;
	}

	private String addPrefixAndSuffix(String fontSize) {
		// For default font name "Sans" and skin value "12" this builds "Sans, 12, 0", the trailing
		// 0 selecting the plain style.
		return Env.defaultFontName + ", " + fontSize + ", 0"; // 0 - plain, 1
		// - bold, 2 -
		// italic
	}

	public Color getColor(String colorValue) {
		return LookAndFeel.getColor(colorValue, null);
	}

	public synchronized Color getColor(String prefix, String suffix) {
		Color color = super.getColor(prefix, suffix);

		// A missing color is only logged, and only at the default debug level; the null is still
		// returned.
		if ((color == null) && Logger.isDebugOn()) {
			Logger.debug("cannot load color: " + prefix + ", " + suffix);
		}

		return color;
	}

	public ComponentUI getUI(PComponent target) {

		ComponentUI ui = super.getUI(target);

		return ui;
	}

}
