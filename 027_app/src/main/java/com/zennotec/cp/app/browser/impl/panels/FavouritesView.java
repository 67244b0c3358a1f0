/*
 * Shows bookmarks in a four-column selection list (icon, title, autofit flag, fullscreen flag)
 * with an Open button. setFavourites fills the table and favouritesList in the same order, so a
 * table row index is also the index of its BookmarkItem, and the highlight, update and selection
 * methods all rely on this. Opening sends the highlighted item to GUIEventListener.openPage, and
 * toggling the autofit or fullscreen cell writes the flag straight into the highlighted
 * BookmarkItem. dispose empties the table and the list and nulls every reference.
 */
package com.zennotec.cp.app.browser.impl.panels;

import com.zennotec.cp.app.browser.impl.Constants;
import com.zennotec.cp.app.browser.impl.GUIEventListener;
import com.zennotec.cp.app.browser.impl.Localizator;
import com.zennotec.cp.app.browser.impl.bookmark.BookmarkItem;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zalnoren.mgui.PComponent;

import java.util.Vector;

public class FavouritesView extends KPanel implements Constants, KActionListener, KListActionListener {
	private static final String RESOURCE_TABLE_PAGETITLE = "FavoritesTable.PageTitle";
	private static final String RESOURCE_TABLE_FULLSCREEN = "FavoritesTable.Fullscreen";
	private static final String RESOURCE_TABLE_AUTOFIT = "FavoritesTable.Autofit";
	private static final String RESOURCE_BUTTON_OPEN = "Button.Open";

	private KSelectionList favourites;
	private KPushButton    openButton;
	private GUIEventListener guiListener;
	/**
	 * Holds the BookmarkItem for each table row, at the same index as the row.
	 */
	private Vector         favouritesList;

	public FavouritesView(GUIEventListener guiListener, Localizator localizator) {
		super(null,"Favourites view");
		
		this.guiListener = guiListener;

		this.setBounds(0,0,788,346);
		
		favouritesList = new Vector();
        
		favourites = new KSelectionList(60);
		favourites.setBounds(0,27,589,346);		
		favourites.setKListActionListener(this);

		String icon = "";
		String pageTitle = localizator.getLocalizationText(RESOURCE_TABLE_PAGETITLE);
		String autofit = localizator.getLocalizationText(RESOURCE_TABLE_AUTOFIT);
		String fullscreen = localizator.getLocalizationText(RESOURCE_TABLE_FULLSCREEN);
		// The header order fixes the column numbers used below: 0 icon, 1 title, 2 autofit, 3
		// fullscreen.
		favourites.setHeaders(new Object[]{icon,pageTitle,autofit,fullscreen});
		
        this.add(favourites);		

        openButton = new KPushButton(localizator.getLocalizationText(RESOURCE_BUTTON_OPEN),false,true);
        openButton.setBounds(597,297,191,49);
        openButton.setLinkButton();
        openButton.addKActionListener(this);
        // Open stays disabled until setFavourites supplies at least one row.
        openButton.setEnabled(false);  
        this.add(openButton);
	}
	
	public void dispose() {
		if (favourites != null) {
			favourites.removeAllData(false);
			favourites.dispose();
			favourites = null;
		}
		if (openButton != null) {
			openButton.dispose();
			openButton = null;
		}
		favouritesList.clear();
		favouritesList = null;
		guiListener = null;
		super.dispose();
	}

	/**
	 * Replaces all rows; the parameter shadows the field, so this.favourites is the table. Flags
	 * become Boolean.TRUE or Boolean.FALSE cells. For example, three items give rows 0 to 2 and
	 * enable Open, while an empty array leaves the table and the list empty and Open disabled.
	 */
	public void setFavourites(BookmarkItem[] favourites) {
		this.favourites.removeAllData(false);		
		favouritesList.clear();
		for (int i=0;i<favourites.length;i++) {
			this.favourites.addRow(new Object[]{favourites[i].getIconImage(),favourites[i].getTitle(),(favourites[i].isAutofit() ? Boolean.TRUE : Boolean.FALSE),(favourites[i].isFullscreen() ? Boolean.TRUE : Boolean.FALSE)});
			favouritesList.add(favourites[i]);
		}
		openButton.setEnabled(favourites.length > 0);
	}
	
	public void updateElementIcon(BookmarkItem item) {
		updateFavourite(item, 0);
	}

	public void updateElementAutofit(BookmarkItem item) {
		updateFavourite(item,2);
	}
	
	/**
	 * Finds the row with Vector.indexOf, which matches by equals, and returns quietly if the item
	 * is not shown; only columns 0 and 2 are refreshed, and any other column number does nothing.
	 */
	private void updateFavourite(BookmarkItem item, int column) {
		int indexOf = favouritesList.indexOf(item);
		if (indexOf == -1) {
			return ;
		}
		if (column == 0) {
			favourites.updateData(item.getIconImage(), indexOf, 0);
		} else if (column == 2) {
			favourites.updateData(item.isAutofit() ? Boolean.TRUE : Boolean.FALSE, indexOf, 2);
		}
	}
	
	private void buttonPressed(KAction action) {
		PComponent button = action.getSource();
		if (button == openButton) {
			guiListener.openPage(getHighlighted());
		}
	}

	/**
	 * Maps the highlighted table row to its BookmarkItem by index; Vector.elementAt throws
	 * ArrayIndexOutOfBoundsException if that row is not a valid index into favouritesList.
	 */
	private BookmarkItem getHighlighted() {
		BookmarkItem result = (BookmarkItem)favouritesList.elementAt(favourites.getHighlightedRow());

		return result;
	}
	
	public void risingEdge(KAction action) {
	}

	public void longPress(KAction action) {
	}

	/**
	 * Short and long releases both open the page, while rising edge and long press are ignored.
	 */
	public void releasedLong(KAction action) {
		buttonPressed(action);
	}

	public void releasedShort(KAction action) {
		buttonPressed(action);
	}		

	public void highlightChanged(KSelectionList list, int rowId) {
	}

	/**
	 * Applies a toggled check cell to the highlighted item rather than to rowId: column 2 sets
	 * autofit, column 3 sets fullscreen, and other columns change nothing.
	 */
	public void selectionChanged(KSelectionList list, int rowId, int columnId, boolean isSelected) {
		BookmarkItem element = getHighlighted();
		
		if (element != null) {
			if (columnId == 2) {
				element.setAutofit(isSelected);
			} else if (columnId == 3) {
				element.setFullscreen(isSelected);
			}
		}
	}
}
