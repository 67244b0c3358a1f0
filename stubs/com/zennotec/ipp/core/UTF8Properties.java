// Stand-in for the project editor's (host program, not in the tree) UTF8Properties: the localized
// texts of one configuration and locale, read as UTF-8.
package com.zennotec.ipp.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class UTF8Properties extends Properties {
	public String cfgName;
	public String locale;
	public String dir;

	public synchronized void load(InputStream in) throws IOException {
		load(new InputStreamReader(in, StandardCharsets.UTF_8));
	}
}
