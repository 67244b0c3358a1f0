package com.zennotec.cp.app.filebrowser2.data;

/**
 * Immutable value naming an icon by group and key, plus a frame index.
 */
public class IconDescriptor {
	public final String iconGroup;
	public final String iconKey;
	public final int frameIndex;
	
	public IconDescriptor(String iconGroup, String iconKey, int frameIndex) {
		this.iconGroup = iconGroup;
		this.iconKey = iconKey;
		this.frameIndex = frameIndex;
	}
}
