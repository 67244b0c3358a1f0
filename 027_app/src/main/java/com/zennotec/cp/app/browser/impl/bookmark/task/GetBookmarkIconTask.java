package com.zennotec.cp.app.browser.impl.bookmark.task;

import com.zennotec.cp.app.browser.impl.bookmark.BookmarkItem;
import com.zennotec.cp.app.browser.impl.bookmark.BookmarkManager;
import com.zennotec.cp.app.browser.impl.bookmark.IconManager;
import com.zennotec.cp.app.browser.impl.task.NetworkSubtask;
import com.zennotec.cp.app.browser.impl.task.NetworkTask;
import com.zennotec.cp.app.browser.impl.task.Observer;

/**
 * Task retrieving the icon of a single bookmark
 */
public class GetBookmarkIconTask extends NetworkTask
{
	/**
	 * Pass the parameters to the super constructor
	 * 
	 * @param item
	 *            the BookmarkItem to target
	 */
	public GetBookmarkIconTask(final BookmarkItem item)
	{
		super(item.getURL(), createSubtask(item));
	}

	/**
	 * Pass the parameters to the super constructor
	 * 
	 * @param url
	 *            the URL of the bookmark to target
	 * @param index
	 *            the index of the bookmark to target
	 */
	public GetBookmarkIconTask(final String url, final int index)
	{
		super(url, createSubtask(url, index, null));
	}

	/**
	 * 
	 * @param item
	 *            the BookmarkItem to target
	 * @return the associated BookmarkIconSubtask
	 */
	public static NetworkSubtask createSubtask(final BookmarkItem item)
	{
		// The item is passed as both the target and the subtask observer, so the item must act as
		// an Observer.
		return new BookmarkIconSubtask(item, item);
	}

	/**
	 * Obtain the bookmark and pass on parameters to the proper constructor
	 * 
	 * @param url
	 *            the URL of the bookmark to target
	 * @param index
	 *            the index of the bookmark to target
	 * @param subtaskObserver
	 *            the TaskObserver of the subtask
	 * @return the associated BookmarkIconSubtask, or generic subtask equivalent
	 */
	public static NetworkSubtask createSubtask(final String url,
			final int index, final Observer subtaskObserver)
	{
		// The lookup may return null when no bookmark matches the URL and index; the else branch
		// covers that case.
		final BookmarkItem item = BookmarkManager.getManager().getBookmark(
				url, index);

		if (item != null)
		{
			return new BookmarkIconSubtask(item, subtaskObserver);
		}
		else
		{
			// The fallback subtask performs the same icon lookup as BookmarkIconSubtask, but with
			// the raw URL and index because no BookmarkItem exists.
			return new NetworkSubtask(url, subtaskObserver)
			{
				public boolean execute()
				{
					final String iconPath = IconManager.getIconLocation(url,
							index, true);

					final boolean success = iconPath != null;

					return success;
				}
			};
		}
	}
}
