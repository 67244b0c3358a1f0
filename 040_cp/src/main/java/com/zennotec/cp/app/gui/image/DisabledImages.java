/*
 * Resolves images that have a default and a disabled state, in one of two layouts chosen by
 * whether a sub folder is given. With a sub folder, def and dis are loaded from
 * <group+suffix>/<subFolder>_def+suffix and _dis+suffix, and a key is looked up in the table for
 * its state. Without one, only a single ini file in the group folder is loaded, and its third row,
 * the type, must equal "_" plus the requested type. For example, for dis the row must hold _dis,
 * and for the empty type it must hold a lone underscore.
 */
package com.zennotec.cp.app.gui.image;

import java.io.IOException;

/** Provider that supports images with default state and disabled state. */
public class DisabledImages extends ImageProvider implements ImageGroups, ImageTypes {
	// files, keys, types
	String [][] def;
	/**
	 * Loaded only in the sub-folder layout; without a sub folder it stays null.
	 */
	String [][] dis;

	private final String group;
	/**
	 * Null selects the single-file layout in which rows are matched by their type column.
	 */
	private final String subFolder;
	
	public DisabledImages(String group) {
		this(group, null);
	}
	
	public DisabledImages(String group, String subFolder) {
		this.group = group;
		this.subFolder = subFolder;
	}
	
	@Override
	public String getFileLocation(String imageKey, String type) {
		if (this.subFolder != null ) {
			String names[] = this.getImageKeys(type);		
			
			for (int i = 0; i < names.length; i++) {
				if (imageKey.equals(names[i])) {
					// File names are set according to images kind
					String fileName = this.getImageFiles(type)[i];		
					return getSubFolder(type) + "/" + fileName;
				}
			}
			
			// Only the sub-folder layout prints a not-found message; both layouts then return
			// null.
			System.out.println("Not found image: " + imageKey + ", type:" + type + ", group:" + getGroup()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			// Adds an underscore to match the stored type values, so a request with type dis
			// compares against _dis.
			type = "_" + type; //$NON-NLS-1$
			
			String files[] = this.def[0]; // files
			String names[] = this.def[1]; // names
			String types[] = this.def[2]; // types
			
			for (int i = 0; i < names.length; i++) {
				if (imageKey.equals(names[i]) && type.equals(types[i])) {
					// File names are set according to images kind
					String fileName = files[i];	
					return getMainFolder() + "/" + fileName;
				}
			}
		}
		
		// not found image name
		return null;
	}
	
	public String getGroup() {		
		return this.group;
	}
	
	public String getMainFolder() {
		return this.group + getSkinSuffix();
	}
	
	/**
	 * Any type other than dis maps to the def folder. For example, with sub folder CP_APP and
	 * suffix _LI, a dis request gives 10_applicationfunctions-CP_APP_LI/CP_APP_dis_LI.
	 */
	public String getSubFolder(String type) {
		String mainFolder = getMainFolder();
		if (!type.equals("dis")) {
			type = "def";
		}
		
		return this.subFolder != null ? mainFolder + "/" + this.subFolder + "_" + type + getSkinSuffix() : mainFolder; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public String[] getImageKeys(String type) {
		if (type.equals("def")) {
			return this.def[1];
		} else if (type.equals("dis")) {
			return this.dis[1];
		}
		return this.def[1];
	}

	public String[] getImageFiles(String type) {
		if (type.equals("def")) {
			return this.def[0];			
		} else if (type.equals("dis")) {
			return this.dis[0];
		}
		
		return this.def[0];
	}
	
	public String[] getImageTypes() {
		return new String[] {"def", "dis"};
	}
	
	/**
	 * Which tables are loaded depends on the sub folder. An IOException is printed and leaves the
	 * affected tables unset.
	 */
	public void init() {
		try {
			if (this.subFolder != null) {
				this.def = ImageProvider.loadIniFile(getSubFolder("def"));
				this.dis = ImageProvider.loadIniFile(getSubFolder("dis"));
			} else {
				this.def = ImageProvider.loadIniFile(getMainFolder());
			}
		} catch (IOException e) {		    
			e.printStackTrace();
		}
	}
}
