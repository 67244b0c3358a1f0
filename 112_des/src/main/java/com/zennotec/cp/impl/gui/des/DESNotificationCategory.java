package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.notification.NotificationCategory;
import com.zalnoren.util.hash.HashIntObjNS;

import java.util.Hashtable;

public class DESNotificationCategory implements NotificationCategory
{
	/**
	 * Maps notification entry ids to history events.
	 */
	HashIntObjNS events = new HashIntObjNS(1);
	ApplicationContext ctx;
	
	public DESNotificationCategory(ApplicationContext ctx)
	{
		this.ctx = ctx;
	}
	
	/**
	 * Adds the DESHistoryEvent to the event hashtable. Once it has
	 * been added, a click on its notification entry opens the event.
	 * 
	 * @param entryKey					The reference from the notification center.
	 * @param event						The event it is registered to handle clicks for.
	 */
	void addEvent(int entryKey, DESHistoryEvent event)
	{
		events.put(entryKey, event);
	}
	
	/**
	 * Updates the entries in the notification center when the
	 * history list changes, removing all notifications whose events
	 * are no longer in the list.
	 * 
	 * @param history						The history event list to sync the notifications with.
	 */
	void updateEntries(DESHistoryEvent[] history)
	{
		// Iterates over a copy of the keys because entries are removed inside the loop.
		int[] keys = events.keys.clone();
		for(int i = 0; i < keys.length; i++)
		{
			DESHistoryEvent event = (DESHistoryEvent)events.get(keys[i]);
			// Empty key slots give null and are skipped.
			if(event == null)
				continue;
			
			if(!contains(history, event))
			{
				events.remove(keys[i]);
				Activator.removeNotification(keys[i]);
			}
		}
	}
	
	/**
	 * Matches by identity, so an equal but different event instance counts as missing.
	 */
	private boolean contains(DESHistoryEvent[] events, DESHistoryEvent ev)
	{
		for(int i = 0; i < events.length; i++)
		{
			if(events[i] == ev)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public String getName()
	{
		return GUIImpl.localizer.getLocalizedProperty("TITLE");
	}
	
	public String getIconKey()
	{
		return "021";
	}
	
	public void onNotificationEntryClicked(int entryID)
	{
		// The notification is removed even when no event is mapped to the id.
		Activator.removeNotification(entryID);
		DESHistoryEvent event = (DESHistoryEvent)events.remove(entryID);
		if(event != null)
		{
			Hashtable props = new Hashtable();
			props.put("props.des.history_event", event);
			this.ctx.showApplicationGUI("CP-DES", -1, props);
		}
	}
	
	public void release()
	{
		events.removeAll();
		events = null;
		ctx = null;
	}
}
