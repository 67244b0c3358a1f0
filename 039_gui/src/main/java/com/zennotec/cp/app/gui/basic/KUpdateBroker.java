package com.zennotec.cp.app.gui.basic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Manages the mapping between "update group" identifiers and components.
 * Components register themselves with a group identifier; calling
 * {@link #update(int)} with that identifier repaints all the components
 * registered with it.
 * 
 */
public final class KUpdateBroker {

	/**
	 * Update group for access level changes. When receiving this event,
	 * KUpdateBroker repaints all the components registered with this group ID.
	 */
	public static final int ACCESS_LEVEL_EVENT = 1;

	private static final KUpdateBroker instance = new KUpdateBroker();

	/**
	 * Maps Integer group ids to lists of components; a component appears at most once per group.
	 */
	private final Map componentsMap = new HashMap();

	/**
	 * Returns the shared instance of this class.
	 * 
	 * See class description for detailed information.
	 * 
	 * @return the shared instance
	 */
	public static KUpdateBroker get() {
		return instance;
	}

	/**
	 * Updates the components registered with the given update group identifier.
	 * 
	 * @param updateGroupID the update group
	 */
	public void update(int updateGroupID) {
		// Unknown groups do nothing.
		List l = (List)componentsMap.get( new Integer( updateGroupID ) );
		if(l != null) {
			KComponent comp;
			for (Iterator it = l.iterator(); it.hasNext();) {
				comp = (KComponent) it.next();
				comp.repaint();
			}
		}
	}

	/**
	 * Adds the given item to the update group identified with the given group
	 * identifier.
	 * 
	 * @param groupID the update group identifier
	 * @param comp the component to be updated
	 */
	public void add(int groupID, KComponent comp) {
		List l = (List)componentsMap.get( new Integer( groupID ) );
		if(l == null) {
			l = new ArrayList();
			componentsMap.put( new Integer( groupID ), l );
		}
		if(!l.contains(comp))
			l.add(comp);
	}

	/**
	 * Removes the given item from the update group identified with the given
	 * group identifier.
	 * 
	 * @param groupID the update group identifier
	 * @param comp the component to be removed
	 */
	public void remove(int groupID, KComponent comp) {
		List l = (List)componentsMap.get( new Integer( groupID ) );
		if(l != null) 
			l.remove(comp);		
	}
	
	/**
	 * Removes the given item from all update group.
	 * 
	 * @param comp the component to be removed
	 */
	public void remove(KComponent comp) {
		Iterator it;
		// A component is removed from every group; empty lists stay in the map.
		for(Iterator it2 = componentsMap.values().iterator(); it2.hasNext(); ) {
			it = ((List)it2.next()).iterator();
			while(it.hasNext()) {
				if(it.next().equals(comp)) {
					it.remove();
					break;
				}
			}
		}
	}

	/**
	 * Removes all the components from the given update group identifier.
	 * 
	 * @param groupID the update group identifier
	 */
	public void remove(int groupID) {		
		// Drops the whole group list; later adds create a new one.
		componentsMap.remove( new Integer( groupID ));
	}

}
