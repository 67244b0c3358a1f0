/*
 * Keeps one shared list of bookmarks read from configuration, created on the first getManager
 * call. The indexed createBookmark stores each new item unless an equal one is held, while the
 * URL-only overload returns an item that is never stored, so getBookmark finds only configured
 * bookmarks.
 */
package com.zennotec.cp.app.browser.impl.bookmark;

import com.zennotec.cp.app.browser.impl.BookmarksApplication;
import com.zennotec.cp.app.browser.impl.task.Observer;

import java.util.LinkedList;
import java.util.List;

public class BookmarkManager {
	private static BookmarkManager manager;
	private List bookmarks;
	
	private BookmarkManager() {
		bookmarks = new LinkedList();
	}
	
	public static BookmarkManager getManager() {
		if (manager == null) {
			manager = new BookmarkManager();
		}
		return manager;
	}
	
	public BookmarkItem createBookmark(BookmarksApplication application, int bookmarkIndex, Observer observer) {
		BookmarkItem b = new BookmarkItem(application, bookmarkIndex, observer);
		// Equality means same index and URL; a duplicate is still returned but not stored, so
		// getBookmark keeps returning the first one.
		if (!bookmarks.contains(b)) {
			bookmarks.add(b);
		}
		return b;
	}
	
	public BookmarkItem createBookmark(String url, boolean isFullscreen) {
		return new BookmarkItem(url, isFullscreen);
	}
	
	public void clearBookmarks() {
		bookmarks.clear();
	}
	
	public BookmarkItem getBookmark(String url, int bookmarkIndex) {
		for (int i = 0; i < bookmarks.size(); i++) {
			BookmarkItem b = (BookmarkItem) bookmarks.get(i);
			if (b.getURL().equals(url) && b.getBookmarkIndex() == bookmarkIndex) {
				return b;
			}
		}
		return null;
	}
}
