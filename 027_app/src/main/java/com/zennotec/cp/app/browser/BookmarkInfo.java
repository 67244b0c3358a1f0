/*
 * Holds one bookmark's identity, display names, URL, autofit flag and the thumbnail sizes chosen
 * for snapshots, and converts it to and from Properties entries keyed "bm.<index>.<field>".
 * getProperties writes into a table that the caller may pass in, so several bookmarks can share
 * one table. fromProperties reads one index back and returns null when that index has no id key.
 * It replays each stored thumbnail flag through setSaveThumbSize, so saveThumbs is rebuilt rather
 * than stored.
 */
package com.zennotec.cp.app.browser;

import java.util.Properties;

public class BookmarkInfo
{
    /**
     * Thumbnail sizes for which snapshots of the bookmark can be saved.
     */
    public static final byte THUMB_SIZE_2 = 2;
    public static final byte THUMB_SIZE_3 = 3;
    public static final byte THUMB_SIZE_4 = 4;
 
    /**
     * Serves as the bookmark's position and as the middle segment of every property key it writes.
     */
    private int index;
    private String id;
    private String shortName;
    private String name;
    private String url;
    private boolean autofit;
    /**
     * Set to true by any setSaveThumbSize call, including one with an unrecognised size, and never
     * cleared.
     */
    private boolean saveThumbs;
    private boolean saveThumb2;
    private boolean saveThumb3;
    private boolean saveThumb4;
    
    public BookmarkInfo(int index, String id, String shortName, String name, String url, boolean autofit)
    {
        this.index = index;
        this.id = id;
        this.shortName = shortName;
        this.name = name;
        this.url = url;
        this.autofit = autofit;
    }
    
    public String getShortName()
    {
        return shortName;
    }
    
    public String getUrl()
    {
        return url;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getId()
    {
        return id;
    }    
    
    public int getIndex()
    {
        return index;
    }
    
    public boolean getAutofit()
    {
        return autofit;
    }  
    
    public boolean getSaveThumbs()
    {
        return saveThumbs;
    }
    
    /**
     * Any size other than 2, 3 or 4 yields false.
     */
    public boolean getSaveThumbSize(byte size)
    {
        if(size == THUMB_SIZE_2){
            return saveThumb2;
        } else if(size == THUMB_SIZE_3){
            return saveThumb3;
        } else if(size == THUMB_SIZE_4){
            return saveThumb4;
        } 
        
        return false;
    }
    
    /**
     * Calling this with, for example, (byte) 5 turns on saveThumbs but no size flag, so
     * getProperties then writes no thumbnail keys.
     */
    public void setSaveThumbSize(byte size)
    {
        saveThumbs = true;
        if(size == THUMB_SIZE_2){
            saveThumb2 = true;
        } else if(size == THUMB_SIZE_3){
            saveThumb3 = true;
        } else if(size == THUMB_SIZE_4){
            saveThumb4 = true;
        }
    }
    
    /**
     * Returns the same table it filled, or a new one if null was passed. id is written without a
     * null check, and Properties rejects null values, so id must be set.
     */
    public Properties getProperties(Properties props)
    {
        if(props == null){
            props = new Properties();
        }
        // For example, index 3 gives keys such as "bm.3.url".
        String prefix = "bm." + index + "."; //$NON-NLS-1$
        props.setProperty(prefix + "id", id); //$NON-NLS-1$
        if(shortName != null)
            props.setProperty(prefix + "shortName", shortName); //$NON-NLS-1$
        if(name != null)
            props.setProperty(prefix + "name", name); //$NON-NLS-1$
        if(url != null)
            props.setProperty(prefix + "url", url); //$NON-NLS-1$
        props.setProperty(prefix + "autofit", Boolean.toString(autofit)); //$NON-NLS-1$
        // Only flags that are true are written. fromProperties reads a missing key as false, so an
        // absent flag round-trips correctly.
        if(saveThumbs){
            if(saveThumb2){
                props.setProperty(prefix + "saveThumb2", Boolean.toString(saveThumb2)); //$NON-NLS-1$
            }
            if(saveThumb3){
                props.setProperty(prefix + "saveThumb3", Boolean.toString(saveThumb3)); //$NON-NLS-1$
            }
            if(saveThumb4){
                props.setProperty(prefix + "saveThumb4", Boolean.toString(saveThumb4)); //$NON-NLS-1$
            }
        }
        
        return props;
    }
    
    /**
     * The i argument becomes the new bookmark's index, so a bookmark loaded from "bm.2." keeps
     * index 2.
     */
    public static BookmarkInfo fromProperties(Properties props, int i)
    {
        String prefix = "bm." + i + "."; //$NON-NLS-1$ //$NON-NLS-2$
        String id = props.getProperty(prefix + "id"); //$NON-NLS-1$
        if(id == null){
            return null;
        }
        String shortName = props.getProperty(prefix + "shortName"); //$NON-NLS-1$
        String name = props.getProperty(prefix + "name"); //$NON-NLS-1$
        String url = props.getProperty(prefix + "url"); //$NON-NLS-1$
        // new Boolean(String) is true only for "true", ignoring case. A missing key (null) gives
        // false.
        boolean autofit = new Boolean(props.getProperty(prefix + "autofit")).booleanValue(); //$NON-NLS-1$
        boolean saveThumb2 = new Boolean(props.getProperty(prefix + "saveThumb2")).booleanValue(); //$NON-NLS-1$
        boolean saveThumb3 = new Boolean(props.getProperty(prefix + "saveThumb3")).booleanValue(); //$NON-NLS-1$
        boolean saveThumb4 = new Boolean(props.getProperty(prefix + "saveThumb4")).booleanValue(); //$NON-NLS-1$
        BookmarkInfo info = new BookmarkInfo(i, id, shortName, name, url, autofit);
        if(saveThumb2){
            info.setSaveThumbSize(THUMB_SIZE_2);
        }
        if(saveThumb3){
            info.setSaveThumbSize(THUMB_SIZE_3);
        }
        if(saveThumb4){
            info.setSaveThumbSize(THUMB_SIZE_4);
        }
        
        return info;
    }
    
    
}
