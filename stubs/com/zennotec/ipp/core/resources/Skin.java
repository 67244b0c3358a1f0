// Stand-in for the project editor's (host program) Skin: a skin id and its files.
package com.zennotec.ipp.core.resources;

import java.util.List;

public class Skin {
	private final int id;
	private final List<String> files;

	public Skin(int id, List<String> files) {
		this.id = id;
		this.files = files;
	}

	public int getId() {
		return id;
	}

	public List<String> getFiles() {
		return files;
	}

	public void addSkinFile(String file) {
		files.add(file);
	}
}
