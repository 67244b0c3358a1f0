/*
 * Stores only disabled scenes in the activator's database: scene id 2*timerId marks a start scene
 * and 2*timerId+1 an end scene, and a record means the scene is disabled. setScene writes or
 * deletes these records, and init applies them to the configured timers. Every method returns
 * quietly when no database is available.
 */
package com.zennotec.cp.app.stimer.impl;

import com.zalnoren.mbs.services.db.DB;

/**
 * Keeps the information about the enable/disable scene in the database.
 */
public class STimerDatabase {

    private Activator activator;

    public STimerDatabase(Activator activator) {
        this.activator = activator;
    }

    public void dispose() {
        this.activator = null;
    }


    public void clear() {
        DB db = activator.getDB();
        if (db == null) {
            return;
        }

        try {
            db.delete(new String[0]);
        } catch (Exception e) {
            Logger.error("Failed to delete", e);
        }
    }

    /**
     * Each stored key is parsed as a scene id; an even id disables the start scene, an odd id the
     * end scene, e.g. "7" disables timer 3's end scene. Records for unconfigured timers are
     * deleted. A key that fails to parse or is out of range throws, which is caught and stops
     * processing of the remaining keys.
     */
    public void init(ShortTimer[] timers) {
        DB db = activator.getDB();
        if (db == null) {
            return;
        }

        try {
            String[] sceneIds = db.list(new String[0], (byte) 2);
            for (int k = 0; k < sceneIds.length; k++) {
                int sceneId = (new Integer(sceneIds[k])).intValue();
                int timerId = sceneId/2;
                if (timers[timerId] == null) {
                    delete(sceneId);
                }
                else {
                    if (sceneId %2 == 0) {
                        timers[timerId].initStartScene(false);
                    }
                    else {
                        timers[timerId].initEndScene(false);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
    }

    /**
     * Enabling removes the record and disabling writes enable=false; e.g. timer 2's end scene uses
     * id 5.
     */
    public void setScene(int timerId, boolean enabled, boolean startScene) {
        DB db = activator.getDB();
        if (db == null) {
            return;
        }

        try {
            int sceneId = 2*timerId + (startScene ? 0 : 1);
            if (enabled) {
                delete(sceneId);
            }
            else {
                db.setValue(new String[]{sceneId + "", "enable"}, Boolean.FALSE, (byte) 10);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
    }

    private void delete(int sceneId) {
        DB db = activator.getDB();
        if (db == null) {
            return;
        }

        try {
            db.delete(new String[]{sceneId + ""});
        } catch (Exception e) {
            Logger.error(e.getMessage(), e);
        }
    }
}
