package com.zennotec.cp.app.gui.image;

import java.io.IOException;

public class CFButtonImages extends ImageProvider implements ImageGroups, ImageTypes {
	// files, keys, types
	String [][] pin;
	/**
	 * Row 0 of each table holds file names and row 1 holds keys; the entries in both rows match up
	 * by index.
	 */
	String [][] def;	
	String [][] dis;
	
	@Override
	public String getFileLocation(String imageKey, String imageTypeArg) {
		if (imageTypeArg == null) {
			throw new IllegalArgumentException("Specify image type for image " + imageKey);
		}
				
		String types[] = this.getImageKeys(imageTypeArg);	
		
		for (int i = 0; i < types.length; i++) {
			if (imageKey.equals(types[i])) {
				// File names are set according to images type
				String fileName = this.getImageFiles(imageTypeArg)[i];				
				
				// The folder name uses the type argument as given. An unknown type reads keys from
				// def but still builds a folder name from that type.
				String baseDir = GROUP_CF_BUTTONS + getSkinSuffix();
				
				// The empty type, which getImage(group, key) passes, resolves to the def folder.
				if (imageTypeArg.length() == 0) {					
					baseDir = baseDir + "/CP_CF_HCF_def" + getSkinSuffix();
				} else {
					baseDir = baseDir + "/CP_CF_HCF_" + imageTypeArg + getSkinSuffix();
				}
				
				baseDir = baseDir + "/" + fileName;

				return baseDir;
			}
		}
		
		// not found image name
		return null;
	}
	
	public String getGroup() {		
		return GROUP_CF_BUTTONS; 
	}
	
	@Override
	public String[] getImageKeys(String type) {
		if (type.equals("def")) {
			return this.def[1];
		} else if (type.equals("pin")) {
			return this.pin[1];
		} else if (type.equals("dis")) {
			return this.dis[1];
		}
		// Any other type, including the empty one, falls back to the def keys.
		return this.def[1];
	}

	public String[] getImageFiles(String imageType) {
		if (imageType.equals("def")) {
			return this.def[0];			
		} else if (imageType.equals("dis")) {
			return this.dis[0];
		} else if (imageType.equals("pin")) {
			return this.pin[0];
		}
				
		return this.def[0];
	}
		
	@Override
	public String[] getImageTypes() {
		return new String[] {"pin", "def", "dis"};
	}
	
	@Override
	public void init() {
		// If a load throws IOException, the trace is printed and that table and the ones after it
		// keep their previous values, which is null on the first init.
		try  {			
			this.def = ImageProvider.loadIniFile(GROUP_CF_BUTTONS + getSkinSuffix() + 
					"/CP_CF_HCF_def" + getSkinSuffix());
			this.dis = ImageProvider.loadIniFile(GROUP_CF_BUTTONS + getSkinSuffix() + 
					"/CP_CF_HCF_dis" + getSkinSuffix());
			this.pin = ImageProvider.loadIniFile(GROUP_CF_BUTTONS + getSkinSuffix() + 
					"/CP_CF_HCF_pin" + getSkinSuffix());
		} catch (IOException e) {		    
			e.printStackTrace();
		}
	}

}
