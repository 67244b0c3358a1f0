/*
 * Page link button: keeps all value matching and link dispatch from CFLinkButtonImpl, and returns
 * null for link properties.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;

import java.util.Dictionary;

public class CFPageLinkButtonImpl extends CFLinkButtonImpl
{
    /** Creates a new instance of CFPageLinkButtonImpl */
    public CFPageLinkButtonImpl(String type, int id, ApplicationFactory factory)
    {
        super(type, id, factory);
    }

    public Dictionary getLinkProperties()
    {
        return null;
    }
}
