package com.zennotec.cp.app.gui.image;

import com.zennotec.cp.app.gui.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public abstract class ImageProvider{
	
	public abstract String getGroup();

	public abstract String[] getImageTypes();
	
	public abstract String[] getImageKeys(String type); 
	
	public abstract String getFileLocation(String key, String type);
	
	public String getCurrentSkin(){
		return ImageManager.getCurrentSkin();
	}

	public String getSkinSuffix() {
		return ImageManager.getSkinSuffix();
	}

	public abstract void init();

	/**
	 * Reads the 'files.ini' of the given folder in the skin zip. Each line
	 * holds the file name, its constant and an optional third value,
	 * separated by tabs.
	 * 
	 * @return the three columns, or null if the file cannot be read
	 */
	public static String[][] loadIniFile(String rootFolder) throws IOException {

		// Entry paths in the zip use '/' separators.
		InputStream iniStream = ImageManager.getZipStream(rootFolder+"/files.ini");
		if (iniStream == null) {
			return (String[][]) null;
		}

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				iniStream));
		try {

		String line = reader.readLine();
		int total = 0;
		// An optional first line "# total N" sets the capacity. If missing, the lines are counted
		// and the file is read again from its first line, which is then an entry.
		if (line != null && line.startsWith("# total")) {
			String countStr = line.substring("# total".length());
			total = Integer.parseInt(countStr.trim());
		} else {
			while (reader.readLine() != null) {
				total++;
			}
			reader.close();
			reader = new BufferedReader(new InputStreamReader(
					ImageManager.getZipStream(rootFolder+"/files.ini")));
		}

		// Row 0 holds file names, row 1 constants, row 2 the third value; columns are entries.
		// Unused columns stay null.
		String[][] namesConsts = new String[3][total+1];

		int count = 0;
		// Reading stops after total+1 entries; example: "# total 3" allows up to 4 entries.
		while ((line = reader.readLine()) != null && count <= total) {
			if (line.startsWith("#")) {
				continue;
			}
			StringTokenizer st = new StringTokenizer(line, "\t"); 

			// read first the file-name
			namesConsts[0][count] = st.nextToken();

			// second is the constant
			if (st.hasMoreTokens()) {
				// A missing constant leaves the cell null.
				namesConsts[1][count] = st.nextToken();
			} else {
				if (Logger.isDebugOn()) {
					Logger.debug("SkinImages: missing constant for file " 
							+ namesConsts[0][count] + " in " + rootFolder);
				}
			}
			
			//optional third value, empty if missing
			if(st.hasMoreTokens()){
				namesConsts[2][count]=st.nextToken();
			}else{
				namesConsts[2][count]="";
			}
			count++;
		}
		return namesConsts;
		} finally {
			reader.close();
		}
	}
	
}
