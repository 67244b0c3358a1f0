/*
 * Builds the full-page RSS view: a page-sized root panel holding a localized title and an
 * RSSFullPanel placed under it. The full panel is registered directly as the reader's RSS
 * listener, so updates go to it rather than to this class. deactivate reverses this by
 * unregistering the panel, destroying the root panel and dropping both references;
 * accessLevelChanged only repaints.
 */
package com.zennotec.cp.impl.gui.rss;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.rss.RSSReader;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QSizeF;

import java.util.Dictionary;

public class RSSReaderFullGUI implements ApplicationGUI {

    protected ApplicationContext appContext;
    protected ApplicationService appService;
    protected RSSReaderGUIFactory factory;

    protected KPanel rootPanel;

    private RSSFullPanel rssFullPanel;

    public RSSReaderFullGUI(ApplicationContext appContext,
            RSSReaderGUIFactory factory) {
        this.appContext = appContext;
        this.appService = appContext.getApplicationService();
        this.factory = factory;
        init();
    }

    private final void init() {
        // The root panel takes the application page size, and the title and the full panel are its
        // only children.
        rootPanel = new KPanel("RSS Reader GUI Panel", true);
        rootPanel.setSize(GUIConstants.getApplicationPageSize());

        rootPanel.add(new KPageTitle(appService.getLocalizer().getTitle()));

        // Sized from the last cell row and column each plus one, the panel is placed one unit
        // below the page title height so it starts under the title.
        QSizeF size = GUIConstants.getCellSize(
                GUIConstants.getLastCellRow() + 1,
                GUIConstants.getLastCellColumn() + 1);
        rssFullPanel = new RSSFullPanel(this, size);
        ((KControlPanel) rssFullPanel).setBounds(0, GUIConstants.getPageTitleSize().height() + 1,
                size.width(), size.height());
        rootPanel.add(rssFullPanel);
        ((RSSReader) appService).addRSSListener(rssFullPanel, false);
    }

    @Override
    public final String getType() {
        return ((DefaultCPConfigurable) appService).getType();
    }

    @Override
    public final int getInstanceId() {
        return ((DefaultCPConfigurable) appService).getInstanceId();
    }

    @Override
    public KComponent getUI() {
        return rootPanel;
    }

    @Override
    public ApplicationGUI[] getChildren() {
        return null;
    }

    @Override
    public void deactivate() {
        ((RSSReader) appService).removeRSSListener(rssFullPanel);
        // The listener is removed before destroying, so the reader stops calling the panel first;
        // the null check makes a repeated deactivate skip the destroy.
        if (rootPanel != null) {
            rootPanel.destroy();
            rootPanel = null;
        }
        rssFullPanel = null;
    }

    @Override
    public void accessLevelChanged(int newLevel) {
        if (rootPanel != null) {
            rootPanel.repaint();
        }
    }

    @Override
    public void showApplicationGUI(Dictionary props) {
    }

    @Override
    public StateNode getState() {
        // no state nodes are returned
        return null;
    }
}
