package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * A CFWebLinkButton impl class, a specialized extension of <i>CFLinkButton</i>.
 * 
 */
public class CFWebLinkButtonImpl extends CFLinkButtonImpl {

    /**
     * The bookmark's index.
     */
    private byte bookmarkIndex;

    /**
     * Constructor.
     * 
     * @param appType the appType
     * @param appId the appId
     * @param factory the app factory which created this app
     */
    public CFWebLinkButtonImpl(String appType, int appId, ApplicationFactory factory) {
        super(appType, appId, factory);
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFLinkButtonImpl#extractConfigProperties()
     */
    protected void extractConfigProperties() {
        super.extractConfigProperties();

        // LINK is read as a bookmark index limited to 1..20, with 1 as the default.
        this.bookmarkIndex = this.getByte("LINK", 1, 20, (byte) 1);
        debug("  bookmark: " + this.bookmarkIndex);

        // This fixed link type and a linkId of -1 replace whatever the superclass read, so the
        // link always goes to the browser using the bookmark index.
        this.linkType = "CP-BROWSER";
        this.linkId = -1;
    }

    /**
     * @see com.zennotec.cp.impl.app.cf.CFLinkButtonImpl#getLinkProperties()
     */
    public Dictionary getLinkProperties() {
        // The table holds only a single entry, so it is sized for one.
        final Dictionary props = new Hashtable(1, 1);
        props.put("BOOKMARK_INDEX", new Integer(this.bookmarkIndex));

        return props;
    }
}
