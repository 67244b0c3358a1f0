/*
 * Keeps one shared handle to the datapoints database and stores datapoint values as byte arrays
 * under a tree path, one child node per datapoint number. Each access calls checkDB first, which
 * cancels any pending delayed close and opens the database on demand from dbm; dbm must be set
 * before use. After a save or load, close either releases the handle at once or, when a timer is
 * set, schedules closeImmediately through the Listener, so that a quick follow-up access can reuse
 * the open handle.
 */
package com.zennotec.cp.sys.dpe;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.impl.sys.lib.Activator;
import com.zennotec.cp.impl.sys.lib.SysLibLog;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zennotec.cp.sys.utils.KnxUtil;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.db.DBNode;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.IOException;

public class DPDBUtils {

    public static final String PROPERTIES_NODE = "properties";

    public static DB db;

    public static DBManager dbm;

    public static Timer timer = null;

    private static Listener timListener = new Listener();

    private static int EVENT_TYPE = 5;

    /**
     * Starts true, and while it stays true close does nothing, so the database stays open until
     * other code clears this flag.
     */
    public static boolean isStarting = true;
    
    public static synchronized void open() {
        if(SysLibLog.isDebugOn(11)){
            SysLibLog.debug("SYS_LIB", 11, "openDB()");
        }
        try {
            // On an IOException db keeps its earlier value; if that value is null, checkDB turns
            // it into a "No DB!" exception.
            DB appsDB = dbm.getCustomDB(Activator.DATAPOINTS_DB,
                    ApplicationService.getDBRootFile(Activator.DATAPOINTS_DB), true);
            db = appsDB;
        } catch (IOException e) {
            SysLibLog.error("SYS_LIB", 11, "Cannot load config db!", e);
        }
    }

    /**
     * Also skipped when the com.zennotec.update system property is true; not synchronized, it only
     * schedules or delegates the close.
     */
    public static void close() {
        if (db == null || Boolean.getBoolean("com.zennotec.update") || isStarting) {
            return;
        }
        if (timer == null) {
            closeImmediately();
        } else {
            // delay the close so that subsequent accesses can reuse the open db
            timer.addNotifyListener(timListener, 5, 0, 10000L,
                    EVENT_TYPE);
        }
    }

    private static class Listener implements TimerListener {
        public void timer(int arg0) {
            closeImmediately();
        }
    }

    public static synchronized void closeImmediately() {
        if (timer != null) {
            timer.removeListener(timListener, EVENT_TYPE);
        }
        if (db == null) {
            return;
        }
        try {
            // If ungetCustomDB throws, db is not cleared and the handle still counts as open.
            dbm.ungetCustomDB(db);
            db = null;
            System.gc();
        } catch (IOException e) {
            SysLibLog.error("SYS_LIB", 11, "Cannot close config db!", e);
        }
        if(SysLibLog.isDebugOn(11)){
            SysLibLog.debug("SYS_LIB", 11, "DBclosed()");
        }
    }

    public static void resetDB() throws Exception {
        try {
            checkDB();
            if(SysLibLog.isDebugOn(11)){
                SysLibLog.debug("SYS_LIB", 11, "resetDB()");
            }
            // Unlike save and load, errors here reach the caller, and the finally block releases
            // the handle at once instead of through the delayed close.
            db.delete(new String[0]);
        } finally {
            closeImmediately();
        }
    }

 

    public static synchronized void saveDPValue(String[] tree, byte[] value) {
        try {
            checkDB();
            if(SysLibLog.isDebugOn(11)){
                SysLibLog.debug("SYS_LIB", 11, "saveConfig("
                        + ConfigUtils.treeToPath(tree) + ") " + KnxUtil.toHex(value));
            }
            // Any existing node is deleted first, so saving a null value for a path that holds one
            // leaves nothing stored there.
            if (db.isPresent(tree)) {
                db.delete(tree);
            }
            if (value == null) {
                return;
            }
            db.setValue(tree, value, (byte) 12);
        } catch (Exception ex) {
            SysLibLog.error("SYS_LIB", 11, "Cannot save dp values for: "
                    + ConfigUtils.treeToPath(tree) + " value: " + KnxUtil.toHex(value), ex);
        } finally {
            close();
        }
    }

    public static synchronized HashIntObjNS loadDPValues(String[] tree) {
        HashIntObjNS dpValues = new HashIntObjNS(3);
        StringBuffer debugInfo = null;
        try {
            checkDB();
            if(SysLibLog.isDebugOn(11)){
                debugInfo = new StringBuffer();
                debugInfo.append("loadConfig(" + ConfigUtils.treeToPath(tree)
                        + ") stored datapoints [");
            }
            DBNode dpsNode = db.getNode(tree);
            if (dpsNode != null && dpsNode.isValid()) {
                DBNode childNode = dpsNode.firstChild();
                while (childNode != null && childNode.isValid()) {
                    byte[] raw = (byte[])childNode.getValue();
                    // Child names are datapoint numbers. A name that is not an integer throws, the
                    // catch logs it, and the map comes back holding only the entries read before
                    // that child.
                    dpValues.put(Integer.parseInt(childNode.getName()), raw);
                    if(SysLibLog.isDebugOn(11)){
                        debugInfo.append(childNode.getName() + "=" + KnxUtil.toHex(raw));
                    }
                    childNode = childNode.next();
                    if(SysLibLog.isDebugOn(11)){
                        if (childNode != null && childNode.isValid()) {
                            debugInfo.append(", ");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SysLibLog.error("SYS_LIB", 11, "Cannot load dp values for: "
                    + ConfigUtils.treeToPath(tree), ex);
        } finally {
            close();
        }
        // debugInfo is built only if debug was on when loading began, hence the null check before
        // logging.
        if(SysLibLog.isDebugOn(11) && debugInfo != null){
            debugInfo.append("]");
            SysLibLog.debug("SYS_LIB", 11, debugInfo.toString());
        }
        return dpValues;
    }

    private static synchronized void checkDB() throws Exception {
        if (timer != null) {
            // Removing the listener first keeps a close scheduled by an earlier call from
            // releasing the handle during this access.
            timer.removeListener(timListener, EVENT_TYPE);
        }
        if (db == null) {
            open();
        }
        if (db == null) {
            throw new Exception("No DB!");
        }
    }
}
