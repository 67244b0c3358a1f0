package com.zennotec.cp.impl.app.web.cf.wgui;

import com.zennotec.cp.app.appmodel.ApplicationService;

/**
 * Represents CF properties, parsed from CP web configuration
 */

public class CFProperties {
    /**
     * Zero-based cell column and row, already reduced by one from the configuration.
     */
    protected int cellX;
    protected int cellY;
    protected String headLine;
    protected String userLevel;
    protected String appType;
    protected String cfType;
    protected ApplicationService application;
}
