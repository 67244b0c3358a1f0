package com.zennotec.cp.app.browser.impl.bookmark.task;

import com.zennotec.cp.app.browser.impl.bookmark.BookmarkItem;
import com.zennotec.cp.app.browser.impl.bookmark.IconManager;
import com.zennotec.cp.app.browser.impl.task.NetworkSubtask;
import com.zennotec.cp.app.browser.impl.task.Observer;

/**
 * Bookmark icon retrieval subtask
 */
public class BookmarkIconSubtask extends NetworkSubtask
{
	private final BookmarkItem item;

	/**
	 * Initializes a the subtask with a bookmark item
	 * 
	 * @param item
	 *            the BookmarkItem
	 * @param subtaskObserver
	 *            the TaskObserver
	 */
	public BookmarkIconSubtask(final BookmarkItem item,
			final Observer subtaskObserver)
	{
		super(item.getURL(), subtaskObserver);
		this.item = item;
	}

	/**
	 * Looks up the icon location of the bookmark
	 * 
	 * @return true if an icon location was found
	 */
	public boolean execute()
	{
		// The third argument is passed as true here, the same as in the fallback subtask built by
		// GetBookmarkIconTask.
		final String iconPath = IconManager.getIconLocation(item.getURL(), item
				.getBookmarkIndex(), true);

		// Success means only that an icon location was found, not that any icon data was fetched
		// here.
		final boolean success = iconPath != null;

		return success;
	}

	/**
	 * @return the bookmark this subtask targets
	 */
	public BookmarkItem getBookmark()
	{
		return item;
	}
}
