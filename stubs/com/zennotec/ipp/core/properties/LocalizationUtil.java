// Stand-in for the project editor's (host program) LocalizationUtil: reads a localization file.
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.UTF8Properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LocalizationUtil {
	public static void loadProps(UTF8Properties props, File f) {
		try (InputStream in = new FileInputStream(f)) {
			props.load(in);
		} catch (IOException e) {
			props.clear();
		}
	}
}
