package com.zennotec.cp.app.mielecf;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Image;

import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Constants class for the Miele Control Frame Bundle
 */
public class MieleConstants
{
    /**
     * Constant key of the gateway address property in the preferences service.
     */
    public static String GATEWAY_PRS_CONSTANT = "miele.gateway.address";
    
    /** how long should we retrieve an appliance when the KC is in focus.
     * Every X seconds the appliance details will be retrieved from remote
     */
    public static final long VISIBLE_RETRIEVAL_TIME = 30 * 1000L;
    
    /** how long should we retrieve an appliance when the KC is in NOT focus.
     *  This should be very infrequent since visible to this control frame.
     *  Retrieving too much in the background will cause the system to slow down
     */
    public static final long INVISIBLE_RETRIEVAL_TIME = 15 * 60 * 1000L;
    
    /** cache for already created images for appliances of the same type*/
    public static Hashtable imageCache = null;
    
    /** cache for this control frame to have resources for the current locale available */
    public static UTFProperties resourcesCache = null;

    static Image emptyIcon;
    
    public static Image getEmptyIcon()
    {        
        try
        {
            // Lazily loaded once and shared; without synchronization two threads may both load it.
            if(emptyIcon == null)
            {
                URL imageURL = MieleConstants.class.getResource("/appl-off.png");
                Env env = Env.getShared();
                emptyIcon = env.createImage(imageURL.openStream());
                
            }
        }
        catch (Exception e)
        {
            // do nothing
        }
        
        
        return emptyIcon;        
    }
    
       
    
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }
    
    public static String getDefaultLanguage() {
        return "en";
    }
    
    public static boolean isMultiline () {
        return true;
    }

    /**
     * The application argument is ignored; the text comes from the bundle-wide resource provider
     * with no parameters.
     */
    public static String getResource(String key, KApplication application)
    {
        return Activator.localizeText(key, null);
    }

}
