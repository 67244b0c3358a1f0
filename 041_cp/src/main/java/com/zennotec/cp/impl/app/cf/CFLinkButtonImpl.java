/*
 * Turns a value arriving on data point 0 into a navigation event. Configuration supplies a link
 * type, a link id and a reference value: a Boolean for data type 1, a Number for data type 5. When
 * data point 0 receives a value whose integer form equals the reference, each registered
 * CFLinkButtonListener gets goToLink with this button; other values are only logged. Subclasses
 * provide the link properties.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.cf.CFControlFrameListener;
import com.zennotec.cp.app.cf.CFLinkButton;
import com.zennotec.cp.app.cf.CFLinkButtonListener;

import java.util.Dictionary;

/**
 * Abstract implementation of Link button.
 */
public abstract class CFLinkButtonImpl extends CFControlFrameImpl
    implements CFLinkButton
{
    /**
     * The $ keys hold the link target and the data type of data point 0; VALUE holds the reference
     * value.
     */
    private static final String LINK_TYPE = "$LINK_TYPE";
    private static final String LINK_ID = "$LINK_ID";
    private static final String DATATYPE = "$DP0_DATATYPE";
    private static final String VALUE = "VALUE";

    protected String linkType;
    /**
     * -1 marks a link id absent from configuration.
     */
    protected int linkId = -1;
    protected Object value;

    /** Creates a new instance of CFLinkButtonImpl */
    public CFLinkButtonImpl(String type, int id, ApplicationFactory factory)
    {
        super(type, id, factory);
    }

    protected void extractConfigProperties()
    {
        linkType = getString(LINK_TYPE, null);
        debug("  linkType: " + linkType);

        linkId = getInt(LINK_ID, -1);
        debug("  linkID: " + linkId);

        byte datatype = getByte(DATATYPE, (byte) 1);

        // Data type 1 reads VALUE as a Boolean defaulting to false, and 5 reads it as a Number
        // defaulting to 0. Any other type only reports an error and leaves value null, which
        // dpToInt reads as 0.
        switch (datatype) {
          case 1:
              value = (Boolean) getObject(VALUE, Boolean.FALSE);
              break;

          case 5:
              value = (Number) getObject(VALUE, new Integer(0));
              break;

          default:
              error("Bad property value " + DATATYPE + "=" +
                              datatype + ", valid values are 1 or 5", null);
        }
    }

    protected void getValuesFromDataPoints()
    {
        // No data point values read.
    }

    /**
     * Reduces both sides to int so a Boolean and a Number compare: a Number via intValue (2.7
     * gives 2), a Boolean as 1 or 0, and null or anything else as 0.
     */
    private int dpToInt(Object dpData)
    {
        int result = 0;
        if (dpData instanceof Number) {
            result = ((Number) dpData).intValue();
        } else if (dpData instanceof Boolean) {
            result = ((Boolean) dpData).booleanValue() ? 1 : 0;
        }
        return result;
    }

    protected void handleRequest0(int dpIndex, Object dpData)
    {
        // Only data point 0 can trigger the link; a configured TRUE matches a received Integer 1
        // because both reduce to 1.
        if (dpIndex == 0) {
            int configured  = dpToInt(value);
            int received = dpToInt(dpData);

            if (configured == received) {
                fireGoToLinkEvent();
            } else {
                debug("Link receives different value " + dpData +
                                ", than configured " + configured);
            }
        }
    }

    protected int getEnabledFlag()
    {
        return 1;
    }

    protected boolean isListenerOk(CFControlFrameListener listener)
    {
        // Any listener is accepted, so fireGoToLinkEvent filters for CFLinkButtonListener itself.
        return true;
    }

    protected int getMaxDataPointsForState()
    {
        return 2;
    }

    protected boolean needsDataPointForState(int ix)
    {
        return true;
    }

    /* API implementation */
    public final String getLinkType()
    {
        return linkType;
    }

    public final int getLinkId()
    {
        return linkId;
    }

    public abstract Dictionary getLinkProperties();

    private final void fireGoToLinkEvent()
    {
        if (listeners != null) {
            int ix;
            int max = listeners.size();
            for (ix = 0; ix < max; ix++) {
                Object listener = listeners.get(ix);
                if (listener instanceof CFLinkButtonListener) {
                    ((CFLinkButtonListener) listener).goToLink(this);
                }
            }
        }
    }
}
