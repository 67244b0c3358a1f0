/*
 * Models an HTTP media item as a leaf entry in the file browser tree. Its URL serves as its
 * absolute path, so filters and players can handle it like a file, and equality and hashing depend
 * on the URL alone. The parent link and icon descriptor are its only mutable state. The tree-node
 * methods delegate to the file methods, so the item reports no sub-items and is never a directory.
 */
package com.zennotec.cp.impl.app.mplayer2.data;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.IconDescriptor;
import com.zennotec.cp.app.mplayer2.data.WebStream;
import com.zennotec.cp.sys.utils.TreeNode;

/**
 * Represents an HTTP based media item.
 *
 */
public class WebSource implements WebStream {
	private final String configName;
	private final String name;
	private final String url;
	private final boolean isVideo;
	/**
	 * Not final: setParentFile can reattach the item, and getParent returns this same value.
	 */
	private CustomFile parent;
	private IconDescriptor descriptor;
    
	public WebSource(String configName, CustomFile parent, String name, String url, boolean isVideo) {
		this.configName = configName;
		this.parent = parent;
		this.name = name;
		this.url = url;
		this.isVideo = isVideo;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.mplayer2.data.WebStream#getConfigName()
	 */
	public String getConfigName() {
		return configName;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFile#getName()
	 */
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFile#setIconDescriptor(com.zennotec.cp.app.filebrowser2.data.IconDescriptor)
	 */
	public void setIconDescriptor(IconDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFile#getIconDescriptor()
	 */
	public IconDescriptor getIconDescriptor() {
		return descriptor;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFile#getAbsolutePath()
	 */
	public String getAbsolutePath() {
		// Returning the URL here is what lets MPlayerFileFilter accept the item only when a URL is
		// set.
		return url;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFile#getParentFile()
	 */
	public CustomFile getParentFile() {
		return parent;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFile#setParentFile(com.zennotec.cp.app.filebrowser2.data.CustomFile)
	 */
	public void setParentFile(CustomFile parent) {
		this.parent = parent;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFile#listFiles()
	 */
	public CustomFile[] listFiles() {
		// Null, not an empty array, signals no children; getSubItems passes the same null on.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFile#exists()
	 */
	public boolean exists() {
		// Always reports existence, since no check against the remote URL is made.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.filebrowser2.data.CustomFile#isDirectory()
	 */
	public boolean isDirectory() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.app.mplayer2.data.WebStream#isVideo()
	 */
	public boolean isVideo() {
		return isVideo;
	}

	/**
	 * @see com.zennotec.cp.sys.utils.TreeNode#getParent()
	 */
	public TreeNode getParent() {
		return getParentFile();
	}

	/**
	 * @see com.zennotec.cp.sys.utils.TreeNode#hasSubItems()
	 */
	public boolean hasSubItems() {
		return isDirectory();
	}

	/**
	 * @see com.zennotec.cp.sys.utils.TreeNode#getSubItems()
	 */
	public TreeNode[] getSubItems() {
		return listFiles();
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Hash uses only the URL, matching equals; a null URL hashes as 31 * 1 + 0 = 31.
		final int prime=31; 
		int result=1; 
        result = prime * result + ((url == null) ? 0 : url.hashCode());

		return result;
	}

	/**
	 * Two web sources are equal when their URLs are equal.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {		
		if(this == obj) {
			return true;
		}

		if(obj == null) {
			return false;
		}

		if(!(obj instanceof WebSource)) {
			return false;
		}

		WebSource other = (WebSource)obj;
		// Two sources with null URLs compare equal, whatever their names or video flags.
		if(url == null) {
			if(other.url != null) {
				return false;
			}
		} else {
			if(!url.equals(other.url)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Prints name, URL and video flag; configName and parent are left out.
		StringBuffer sb = new StringBuffer();
		sb.append("WebSource [");
			sb.append("name=");
			sb.append(name);
			sb.append(", ");
			sb.append("url=");
			sb.append(url);
			sb.append(", ");
			sb.append("isVideo=");
			sb.append(isVideo);
		sb.append("]");

		return sb.toString();
	}
}
