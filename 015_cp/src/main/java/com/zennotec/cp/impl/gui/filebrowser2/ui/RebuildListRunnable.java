/*
 * Rebuilds the widget's file list: it takes down any old list, builds a new one from the column
 * set (computed once and then reused), restores header buttons and sort order, and fills it with
 * the already sorted items. When sorting is on, it then reports the sort to Activator with the
 * application name, the sort column and direction, and the files now in the list.
 */
package com.zennotec.cp.impl.gui.filebrowser2.ui;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.impl.gui.filebrowser2.Activator;
import com.zennotec.cp.sys.utils.TreeNode;

class RebuildListRunnable extends QTRunnable {

	private final FileBrowserWidgetImpl widget;
	private final FileBrowserWidgetImpl.ListColumns columnsWrapper;
	private final TreeNode current;
	private final TreeNode[] sortedItems;

	RebuildListRunnable(FileBrowserWidgetImpl widget,
			FileBrowserWidgetImpl.ListColumns listColumns, TreeNode current, TreeNode[] sortedItems) {
		this.widget = widget;
		this.columnsWrapper = listColumns;
		this.current = current;
		this.sortedItems = sortedItems;
	}

	@Override
	public void safeRun() {
		// tear down the previous list before building a new one
		if (widget.browserList != null) {
			if (widget.listHeaderButtons != null)
				widget.browserList.setHeaderButtons(null);
			// The old list stops notifying the widget before it is destroyed.
			widget.browserList.removeKListActionListener(widget);
			((KComponent) widget.browserList).destroy();
		}
		// Columns are computed only on the first run for this wrapper; later runs sharing it reuse
		// them.
		if (columnsWrapper.listColumns == null)
			columnsWrapper.listColumns = widget.getColumns(current, sortedItems);
		widget.browserList = widget.createList(columnsWrapper.listColumns);
		if (widget.listHeaderButtons != null)
			widget.browserList.setHeaderButtons(widget.listHeaderButtons);
		if (widget.isToSort())
			widget.browserList.setSortedColumn(widget.sortingColumn,
					widget.parseSortingDirection(widget.sortingDirection));
		widget.addSortListener();
		widget.setCurrentItem(current);
		widget.browserList.addElements(sortedItems);
		widget.add(widget.browserList);
		// Runs after addElements, so parseFiles sees the filled list.
		if (widget.isToSort())
			Activator.sorted(widget.getApplicationName(),
					widget.sortingColumn,
					widget.sortingDirection,
					FileBrowserWidgetImpl.parseFiles(widget.browserList.getElements()));
	}

}
