package com.zennotec.cp.app.browser.impl.bookmark.task;

import com.zennotec.cp.app.browser.impl.bookmark.BookmarkItem;
import com.zennotec.cp.app.browser.impl.task.NetworkSubtask;
import com.zennotec.cp.app.browser.impl.task.NetworkTask;

/**
 * Retrieves all of the icons for a list of bookmarks
 */
public class GetAllBookmarksIconsTask extends NetworkTask
{
	public static final String GET_ALL_BOOKMARK_ICONS = "get all bookmark icons";

	/**
	 * Initializes the parent task with the BookmarkIconSubtasks
	 * 
	 * @param items
	 *            the list of bookmarks to target
	 */
	public GetAllBookmarksIconsTask(final BookmarkItem items[])
	{
		super(GET_ALL_BOOKMARK_ICONS, createSubtasks(items));
	}

	/**
	 * Initializes the parent task with bookmark URLs
	 * 
	 * @param items
	 *            the list of bookmark URLs to target
	 */
	public GetAllBookmarksIconsTask(final String items[])
	{
		super(GET_ALL_BOOKMARK_ICONS, createSubtasks(items));
	}

	/**
	 * 
	 * @param items
	 *            the list of bookmarks to target
	 * @return the list of BookmarkIconSubTasks
	 */
	public static NetworkSubtask[] createSubtasks(final BookmarkItem items[])
	{
		// An empty array yields an empty subtask array; a null array throws before the super
		// constructor runs.
		final NetworkSubtask[] subtasks = new NetworkSubtask[items.length];

		for (int i = 0; i < subtasks.length; ++i)
		{
			// Each subtask uses its bookmark item as its observer, through the single-argument
			// createSubtask.
			subtasks[i] = GetBookmarkIconTask.createSubtask(items[i]);
		}

		return subtasks;
	}

	/**
	 * 
	 * @param items
	 *            the list of bookmark URLs to target
	 * @return the list of BookmarkIconSubTasks
	 */
	public static NetworkSubtask[] createSubtasks(final String items[])
	{
		final NetworkSubtask[] subtasks = new NetworkSubtask[items.length];

		for (int i = 0; i < subtasks.length; ++i)
		{
			// Bookmark indexes passed here start at 1, so the first URL gets index 1, the second
			// index 2, and so on.
			subtasks[i] = GetBookmarkIconTask.createSubtask(items[i], i + 1,
					null);
		}

		return subtasks;
	}
}
