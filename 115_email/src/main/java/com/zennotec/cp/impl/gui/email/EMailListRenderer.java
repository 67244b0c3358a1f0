/*
 * Builds the cells of the e-mail list from EMailMessage elements, one component per column. Column
 * 0 is a button with the sender and a read/unread icon. Column 1 is a button with the subject and
 * an attachment marker. Column 2 is a label with the timestamp, and any other column yields null.
 * Only the column 0 icon is refreshed in place, so marking a message read updates the row without
 * rebuilding it.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.email.EMailMessage;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.sys.utils.DateUtils;

public class EMailListRenderer extends KListRenderer
{

	public final KMultipartImage LIST_ICON = KSkinManager.getImage("08", "004");
	public final KMultipartImage ATTACH_ICON = KSkinManager.getImage("08", "054");

	public KScrollableComponent getCellComponent(KList list, Object element, int column)
	{
		// The cast fails with ClassCastException if the list holds anything other than
		// EMailMessage.
		EMailMessage message = (EMailMessage) element;
		KScrollableComponent component = null;

		if (column == 0)
		{
			// Frame 0 is used for read messages and frame 1 for unread ones; updateCellComponent
			// uses the same mapping.
			KPushButton button = new KPushButton(message.getSender(), message.isRead() ? LIST_ICON.getFrame(0) : LIST_ICON.getFrame(1));
			button.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			// Propagating mouse events lets presses reach the list, so the row can be selected
			// through the button.
			button.setPropagateMouseEvents(true);
			component = button;
		}
		else if (column == 1)
		{
			KPushButton button = new KPushButton(message.getSubject());
			button.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
			button.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			button.setPropagateMouseEvents(true);
			if (message.hasAttachment()) button.setAdditionalIcon(ATTACH_ICON);
			component = button;
		}
		else if (column == 2)
		{
			component = new KLabel(DateUtils.getDateTimeStamp(message.getTime(), true));
		}
		return component;
	}

	/**
	 * The cast assumes the column 0 component is the KPushButton built by getCellComponent.
	 */
	public void updateCellComponent(KList list, Object element, int column, KScrollableComponent component)
	{
		if (column == 0)
		{
			((KPushButton) component).setIcon(((EMailMessage) element).isRead() ? LIST_ICON.getFrame(0) : LIST_ICON.getFrame(1));
		}
	}

	public boolean hasShadowEffect()
	{
		return true;
	}

	public boolean hasRoundedEdges()
	{
		return false;
	}

	public boolean hasSize3()
	{
		return false;
	}

	/**
	 * Reuses the left column inset from the base renderer as the gap between columns.
	 */
	public int getInsetBetweenColumns()
	{
		return COLUMN_INSETS.left;
	}
}
