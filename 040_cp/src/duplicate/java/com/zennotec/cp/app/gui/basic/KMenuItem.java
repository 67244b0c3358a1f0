package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.gfx.Image;

/** 
 * Entry of a KMenu.
 * The KMenuItem is a simple label
 */
public class KMenuItem extends KLabel implements Clickable {
    
    /**
     * Icon drawn with the entry; may be null.
     */
    protected Image image = null;
    protected String type = null;
    /**
     * type and id are set together by setApplicationInfo and are null and 0 until then.
     */
    protected int id = 0;
    
    /**
     * The access level required to use the application
     */
    protected int accessLevel = 0; 
    
    /**
     * Initializes an instance with a given text and no image.
     * @param text
     *            text of the menu entry
     */
    public KMenuItem(String text){
        // Same as passing a null image.
        this( text, null );
    }

    public KMenuItem(String text, Image image){
        super(text);
        this.image = image;
    }
    
    public void dispose() {
        // The reference is dropped before the label is disposed.
        image = null;
        super.dispose();
    }
    
    public Image getImage(){
        return image;
    }
    
    /**
     * Sets the application's access level
     * 
     * @param level
     *            the access level
     */
    public void setAccessLevel(int level){
        this.accessLevel = level;
    }
    
    /**
     * Returns the application's access level
     * 
     * @return menu's access level
     */
    public int getAccessLevel(){
        return this.accessLevel;
    }    
    
    public void setApplicationInfo( String appType, int instanceId) {
        this.type = appType;
        this.id = instanceId;
    }
    
    public String getApplicationType() {
        return type;
    }
    
    public int getInstanceId() {
        return id;
    }

    /**
     * Always reports that a tick should play, wherever the entry is clicked.
     */
    public boolean playTickAt(int x, int y) {
        return true;
    }
}
