package com.zennotec.cp.impl.app.stimer;

import com.zennotec.cp.app.stimer.ShortTimer;
import com.zalnoren.mbs.services.db.DB;

/**
 * Stores disabled scenes in the DB:
 * key=sceneId,
 *	enable = false
 */
public class STimerDatabase {
	private Activator activator;
	public STimerDatabase(Activator activator) {
		this.activator = activator;
	}
	public void dispose() {
		activator = null;
	}
	
	/**
	 * Clear the DB
	 */
	public void clear() {
		DB db = activator.getDB();
		if(db == null) return;
		try {
			// An empty path deletes every entry.
			db.delete(new String[0]);
		} catch (Exception e) {
			Logger.error("Failed to delete", e);
		}
		activator.ungetDB();
	}
	
	/**
	 * Init the scene settings of the timers from the DB
	 * @param timers
	 */
	public void init(ShortTimer[] timers) {
		DB db = activator.getDB();
		if(db == null) return;
		try {
			// Lists the top-level keys, which are the scene ids.
			String[] sceneIds = db.list(new String[0], (byte) 2);
			for(int k=0;k<sceneIds.length;k++) {
				int sceneId = new Integer(sceneIds[k]).intValue();
				// Scene 7 belongs to timer 3 and is its end scene.
				int timerId = sceneId / 2;
				// here we just remove the unavailable events 
				//   and set the property for the available ones
				if(timers[timerId] == null) {
					delete(sceneId);
				}
				else {
					if(sceneId % 2 == 0) { // start scene
						timers[timerId].initStartScene(false);
					} else {
						timers[timerId].initEndScene(false);
					}
				}
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		activator.ungetDB();
	}
	
	public void setScene(int timerId, boolean enabled, boolean startScene) {
		DB db = activator.getDB();
		if(db == null) return;
		try {
			int sceneId = timerId*2+(startScene?0:1);
			// Enabling removes the entry instead of storing true.
			if(enabled) delete(sceneId);
			else db.setValue(new String[]{sceneId+"", "enable"}, Boolean.FALSE, (byte) 10);
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		activator.ungetDB();
	}
	
	private void delete(int sceneId) {
		DB db = activator.getDB();
		if(db == null) return;
		try {
			db.delete(new String[]{sceneId+""});
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		activator.ungetDB();
	}
}
