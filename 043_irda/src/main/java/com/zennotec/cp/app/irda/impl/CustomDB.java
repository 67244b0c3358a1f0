/*
 * Keeps the infrared remote's button mappings in a custom database named by CUSTOM_DB, which it
 * gets from the DBManager service. The constructor gets the service and the database, the mapping
 * methods read and write under a two-element path of button ID plus "$MAPPING_KEY" or
 * "$MAPPING_EVENT", and dispose gives both back, so callers create, use, then dispose, as
 * Activator.handleEvent does. One path array serves every call on an instance.
 */
package com.zennotec.cp.app.irda.impl;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;

import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Infrared receiver custom DB implementation
 *
 */
public class CustomDB {
  
    // Custom DB to store the mapped events.    
    private static final String CUSTOM_DB = "bje_irda";
    
    private BundleContext bc;
    private ServiceReference dbServiceReference;
    private DBManager dbManager;
    private DB irdaDB;
    private String[] path;
    
    /*
     * Constructor
     */
    public CustomDB(BundleContext bc) {        
        this.bc = bc;
        this.dbServiceReference = bc.getServiceReference(DBManager.class.getName());
        this.dbManager = (DBManager)bc.getService(dbServiceReference);
        
        // Without a DBManager, irdaDB stays null: the methods that catch Throwable only log, while
        // getMappingKey and getMappingEvent throw.
        if (this.dbManager != null) {
            try {
                this.irdaDB = this.dbManager.getCustomDB(CUSTOM_DB);
            } catch (IOException ex) {
                Logger.error(ex.getMessage(), ex);
            }        
        }
        // Allocated once and overwritten by each read, write or delete.
        path = new String[2];
    }
    
    /*
     * Dispose / free all resources
     */
    public void dispose() {
        // Only a database that was obtained is handed back to the manager.
        if (this.irdaDB != null && this.dbManager != null) {
            try {            
                this.dbManager.ungetCustomDB(this.irdaDB);
            } catch (IOException ex) {
                Logger.error(ex.getMessage(), ex);
            }
            this.irdaDB = null;
        }
        
        // The service is released after the database, because the database came from it.
        if (this.dbServiceReference != null) {
            bc.ungetService(this.dbServiceReference);
            this.dbServiceReference = null;
        }        
        // After dispose, only a new instance can reach the database again.
        this.dbManager = null;                
    }
    
    /*
     * Set a mapping value for a button
     */
    public void setValue(String buttonID, int mappingField, byte mappingEvent) {
        if(Logger.isDebugOn()) Logger.debug("Set value in DB " + CUSTOM_DB + " - path: " + buttonID + ", key: " + mappingField+", action: "+mappingEvent);
        path[0] = buttonID;       
        path[1] = "$MAPPING_KEY";
        try {
            this.irdaDB.setValue(path, mappingField);   
            // The same path is reused, so only the second element changes between the two writes
            // for one button.
            path[1] = "$MAPPING_EVENT";
            this.irdaDB.setValue(path, new Byte(mappingEvent), (byte) 12);
        } catch (Throwable t) {
            Logger.error(t.getMessage(), t);
        }
    }
    
    /*
     * Get the field for a mapped button 
     */
    public int getMappingKey(String buttonID) throws IOException { 
        path[0] = buttonID;
        path[1] = "$MAPPING_KEY";
        int dbVal = this.irdaDB.getIntValue(path);   
        if(Logger.isDebugOn()) Logger.debug("Get mapping key fromn DB " + CUSTOM_DB + " - path: " + buttonID + ", key: " + dbVal);
        return dbVal;                
    }
            
    /*  
     * determine if an value exists for button
     */
    public boolean hasMappingKey(String key) {
        path[0] = key;
        path[1] = "$MAPPING_KEY";
        boolean result = false;
        try {
            // False both when nothing is stored and when the lookup fails.
            result = this.irdaDB.isPresent(path);            
        } catch (Throwable t) {
            Logger.error(t.getMessage(), t);
        }
        return result;
    }
    
    /*
     * Get the mapped event for a remote button
     */
    public byte getMappingEvent(String buttonID) throws IOException { 
        path[0] = buttonID;
        path[1] = "$MAPPING_EVENT";
        Object v = this.irdaDB.getValue(path);   
        // The cast expects the Byte that setValue wrote; a missing value or any other type throws
        // here.
        byte dbVal = ((Byte)v).byteValue();
        if(Logger.isDebugOn()) Logger.debug("Get mapping event fromn DB " + CUSTOM_DB + " - path: " + buttonID + ", event: " + dbVal);
        return dbVal;                
    }
    
    /*
     * Delete remote button mapping in DB
     */
    public void delete(String s) {
        try {
            // A null argument clears the whole custom database rather than one button.
            if (s == null) {
                this.irdaDB.delete(null);
                if(Logger.isDebugOn()) Logger.debug("DB " + CUSTOM_DB + " is deleted");
            } else {
                path[0] = s;
                // The second element is cleared, so the path names the button alone rather than
                // one of its two values.
                path[1] = null;
                this.irdaDB.delete(path);
                if(Logger.isDebugOn()) Logger.debug("In DB " + CUSTOM_DB + " the path " + s + " is deleted");
            }
        } catch (Throwable t) {
            Logger.error(t.getMessage(), t);
        }
                
    }
    
}
