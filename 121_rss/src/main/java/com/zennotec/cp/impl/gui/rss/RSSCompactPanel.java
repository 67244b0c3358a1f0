package com.zennotec.cp.impl.gui.rss;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.rss.RSSItem;
import com.zennotec.cp.app.rss.RSSReader;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QFontMetrics;
import com.trolltech.qt.gui.QLine;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Panel which shows the title and summary of an RSS feed item.
 *
 */
public class RSSCompactPanel extends KControlPanel implements KActionListener,
        KSections, KColors, KFonts {
    /**
     * Creates a RSS Compact panel.
     *
     * @param parent The owning RSS Reader compact GUI.
     */
    public RSSCompactPanel(RSSReaderCompactGUI parent) {
        // The constants below are instance fields initialized before this body runs, so they are
        // usable here.
        super("RSS Compact");
        this.parent = parent;

        ApplicationService appService = parent.appService;

        // set size of this panel
        int rows = ((DefaultCPConfigurable) appService).getInt("$ROW_COUNT",
                2, GUIConstants.getLastControlFrameRow() + 1,
                2);
        setSize(GUIConstants.getControlFrameSize(rows, 1));

        // components
        final double thisWidth = getWidth();
        final double thisHeight = getHeight();
        // Text spans the panel width minus the side margin on both sides, e.g. 300 wide with
        // margin 15 gives 270.
        final int textWidth = (int) thisWidth - COMPONENTS_X - COMPONENTS_X;

        // -- function line
        // (draw separator line)
        setFunctionLineHeight(FUNCTION_LINE_HEIGHT);

        // -- header
        // "open full" button
        double openFullAppButtonW = ICON_OPEN_FULL_APP_BUTTON.getWidth();
        double openFullAppButtonH = ICON_OPEN_FULL_APP_BUTTON.getHeight();
        double openFullAppButtonX = thisWidth - COMPONENTS_X - openFullAppButtonW;
        // Centers the button vertically in the header, e.g. header 45 and icon 25 gives y 10.
        double openFullAppButtonY = (HEADER_HEIGHT - openFullAppButtonH) / 2.0;
        openFullAppButton = new KPushButton((String) null);
        openFullAppButton.setBounds(openFullAppButtonX, openFullAppButtonY,
                openFullAppButtonW, openFullAppButtonH);
        openFullAppButton.setIcon(ICON_OPEN_FULL_APP_BUTTON);
        openFullAppButton.addKActionListener(this);
        openFullAppButton.setHighlighted(true);
        add(openFullAppButton);

        // Headline
        KLabel headerLabel = new KLabel(appService.getLocalizer()
                .getLocalizedProperty("Compact.News"));
        // The headline fills the space left of the button, keeping one margin on each side of it.
        headerLabel.setBounds(COMPONENTS_X, HEADER_Y, openFullAppButtonX
                - COMPONENTS_X - COMPONENTS_X, HEADER_HEIGHT - HEADER_Y);
        headerLabel.setFont(KSkinManager.getFont("ControlFrame", "Headline Font"));
        headerLabel.setForeground(KSkinManager.getColor("ControlFrame", "Headline Activated"));
        add(headerLabel);

        // change positions for RTL mode
        if (isRTL()) {
            // Always true here since the button was just created; in RTL the button moves to the
            // left and the headline follows it.
            if (openFullAppButton != null) {
                // "Open Full" button is shown
                openFullAppButton.setPositionX(COMPONENTS_X);
                headerLabel.setPositionX(COMPONENTS_X + openFullAppButtonW + COMPONENTS_X);
            }
        }

        // -- body
        // scrollable text panel
        textPanel = new RSSScrollPanel(this);
        // The text panel takes all height below the header.
        double textPanelH = thisHeight - HEADER_HEIGHT;
        textPanel.setBounds(0, HEADER_HEIGHT, thisWidth, textPanelH);
        add(textPanel);

        // title label
        titleLabel = createTextLabel(KSkinManager.getFont("RSSCompactApplication", "Title Font"),
                KSkinManager.getColor("ControlFrame", "Foreground"), textWidth);
        textPanel.add(titleLabel);

        // content label
        contentLabel = createTextLabel(KSkinManager.getFont("RSSCompactApplication", "Information Font"),
                titleLabel.getForeground(), textWidth);
        textPanel.add(contentLabel);

        // separator
        int separatorY = HEADER_HEIGHT - 1;
        separator = new QLine(0, separatorY, (int)getWidth(), separatorY);

        // clear the panel
        setRSSItem(null);
    }

    /**
     * Create a text label.
     */
    private static KLabel createTextLabel(QFont font, QColor foreground, int textWidth) {
        KLabel label = new KLabel();
        label.setFont(font);
        label.setForeground(foreground);
        label.setWordwrap(true);
        // A negative line limit is passed so text wraps without a fixed line count.
        label.setWordwrapLines(-1);
        label.setWidth(textWidth);
        label.setVerticalAlignment(KComponent.ALIGNMENT_TOP);
        // Mouse events pass through to the scroll panel so drags on the text still scroll.
        label.setPropagateMouseEvents(true);
        return label;
    }

    /**
     * Height is set before the text so the scroll panel can size to the full wrapped text.
     */
    private static void setLabelText(KLabel label, String text, boolean isRTL) {
        // set text and calculate the correct height of the label
        QFontMetrics fm = new QFontMetrics(label.getFont());
        int lines = KUtils.getWordwrappedStringLineCount(text,
                (int)label.getWidth(), fm);
        // One extra pixel is added beyond the line spacing total, e.g. 3 lines at 16 give 49.
        label.setHeight(lines * fm.lineSpacing() + 1);

        // then set the text and RTL
        label.setRTL(isRTL);
        label.setText(text);
    }

    @Override
    public void risingEdge(KAction action) {
        // do nothing
    }

    @Override
    public void longPress(KAction action) {
        // do nothing
    }

    /**
     * Long and short releases both open the item, so either press length acts alike.
     */
    @Override
    public void releasedLong(KAction action) {
        if (action.getSource() == openFullAppButton) {
            openFullApplication(item);
        }
    }

    @Override
    public void releasedShort(KAction action) {
        if (action.getSource() == openFullAppButton) {
            openFullApplication(item);
        }
    }

    /**
     * Opens the link of the given RSS Feed item in the browser, marking the
     * item as read. If the item has no link or no browser is available, the
     * full application is shown instead.
     *  @param item The selected RSS Feed item.
     */
    private void openFullApplication(RSSItem item) {
        // Null after release(), so actions arriving after release are ignored.
        if (openFullAppButton != null) {
            // The browser is used only when the item has a link and a browser service is found;
            // otherwise the full RSS application opens.
            if (item != null && item.getLink() != null &&
                    parent.appContext.getApplicationService("CP-BROWSER", -1) != null) {
                // The item is marked read before the browser opens.
                if (!item.isRead()) {
                    ((RSSReader) parent.appService).setRead(item);
                }
                Dictionary props = new Hashtable(1, 1.0f);
                props.put("URL", item.getLink());
                parent.appContext.showApplicationGUI("CP-BROWSER", -1, props);

            } else {
                Dictionary props = null;
                parent.appContext.showApplicationGUI(parent.getType(), parent.getInstanceId(), props);
            }
        }
    }

    /**
     * Shows the given RSS Feed item in the panel. If <code>null</code> is given
     * the current RSS Feed item is removed and the panel is cleared.
     *
     * @param item The item to show.
     */
    public void setRSSItem(RSSItem item) {
        // Kept so the open button acts on the item currently shown.
        this.item = item;

        // set texts
        if (item == null) {
            setLabelText(titleLabel, null, false);
            setLabelText(contentLabel, null, false);
        } else {
            setLabelText(titleLabel, item.getTitle(), item.isTitleBidi());
            setLabelText(contentLabel, item.getSummary(), item.isSummaryBidi());
        }

        // then resize
        textPanel.resize();

        // scroll to top
        textPanel.scrollTo(0, 0);
    }

    @Override
    protected void release() {
        // The parent class release runs first, before child references are dropped.
        super.release();
        textPanel = null;
        titleLabel = null;
        contentLabel = null;
        openFullAppButton = null;
        parent = null;
        item = null;
    }

    // ****** CONSTANTS ******

    // The height of the functionLine.
    private static final int FUNCTION_LINE_HEIGHT = 1;

    /**
     * Indicator, is the device in 9-inch mode. Used as shortcut for {@link KUtils#is9Inch()}.
     **/
    private final boolean is9Inch = KUtils.is9Inch();

    /**
     * The y coordinate of the header area.
     **/
    private final int HEADER_Y = is9Inch? -3 : -3;

    /**
     * The height of the header area.
     **/
    private final int HEADER_HEIGHT = is9Inch? 30 : 45;

    /**
     * The x coordinate of the component.
     **/
    private final int COMPONENTS_X = is9Inch? 12 : 15;

    /**
     * Icon of the "Open full" application button.
     **/
    private KMultipartImage ICON_OPEN_FULL_APP_BUTTON = KSkinManager.getImage("07", "001");

    // ****** COMPONENTS *******

    private KScrollPanel textPanel;
    KLabel titleLabel;
    KLabel contentLabel;

    // ----- BUTTONS ------
    private KPushButton openFullAppButton;

    /** The parent RSS Reader compact GUI. **/
    private RSSReaderCompactGUI parent;

    /** The current RSS item shown in this panel. **/
    private RSSItem item;
}
