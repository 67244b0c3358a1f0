package com.zennotec.cp.app.cscreens.data;

/**
 * A screen made of several pages (swap pages, rooms, floors).
 */
public class MultiPageInfo extends PageInfo {

	private final PageInfo[] pages;

	public MultiPageInfo(String type, PageInfo[] pages) {
		super(type);
		// Keeps the caller's array itself, not a copy.
		this.pages = pages;
	}

	public PageInfo[] getPages() {
		return pages;
	}
}
