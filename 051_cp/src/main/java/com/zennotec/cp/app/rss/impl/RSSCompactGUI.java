/*
 * Builds the fixed-size compact RSS panel: a header label, a word-wrapped text box for the current
 * item and two stacked buttons, all placed by coordinates derived from the size constants. The
 * owning RSSCompactApplication pushes each item in through setItem, which fills the text box and
 * sets whether the read button is enabled. Short or long releases of either button are routed back
 * to the application's readPerformed or openPerformed. When the watermark property is on, a
 * watermark image is painted in the bottom-right corner before the rest of the panel.
 */
package com.zennotec.cp.app.rss.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.ThickColorBorder;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KTextBox;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

/**
 * The gui for the RSS compact view.
 *
 */
public class RSSCompactGUI extends KPanel implements KSections, KColors,
        KImages, KFonts, KActionListener {

    // Size attributes
    private static final int PANEL_WIDTH = 191;
    private static final int PANEL_HEIGHT = 318;

    private static final int COMPONENTS_X = 6;
    /**
     * Equal margins on both sides: 191 - 2 * 6 = 179 pixels of usable width.
     */
    private static final int COMPONENTS_WIDTH = PANEL_WIDTH
            - (2 * COMPONENTS_X);

    private static final int HEADER_Y = 2;
    private static final int HEADER_HEIGHT = 24;

    private static final int READ_BUTTON_HEIGHT = 52;
    private static final int OPEN_BUTTON_HEIGHT = 49;

    /**
     * Buttons are stacked upward from the bottom edge: open starts at 318 - 49 = 269, and read
     * sits directly above it at 269 - 52 = 217.
     */
    private static final int OPEN_BUTTON_Y = PANEL_HEIGHT
            - OPEN_BUTTON_HEIGHT;
    private static final int READ_BUTTON_Y = OPEN_BUTTON_Y
            - READ_BUTTON_HEIGHT;

    private static final int TEXTBOX_Y = HEADER_Y + HEADER_HEIGHT;
    /**
     * The text box fills the gap between the header's bottom edge (2 + 24 = 26) and the read
     * button's top edge, giving 217 - 26 = 191 pixels.
     */
    private static final int TEXTBOX_HEIGHT = READ_BUTTON_Y
            - TEXTBOX_Y;
    // Word wrap lines
    private static final int TEXTBOX_CONTENT_LINES = 7;

    private KTextBox textBox;

    private KPushButton readButton;
    private KPushButton openButton;

    // Main application as observer
    private RSSCompactApplication application;

    private Image wmImage;
    private int wmX;
    private int wmY;

    /**
     * @param application the compact application
     */
    public RSSCompactGUI(RSSCompactApplication application) {

        this.application = application;

        init();

        setFlag(8, true);

    } // end constructor

    /**
     * Creates the gui.
     */
    private void init() {

        Font headlineFont = LookAndFeel.getLFFont("RSSCompactApplication",
                "Headline Font");
        Color functionColor = LookAndFeel.getLFColor(
                "RSSCompactApplication", "Function Line Neutral");
        Color separatorColor = LookAndFeel.getLFColor(
                "RSSCompactApplication", "Separator Line");
        Color headlineColor = LookAndFeel.getLFColor(
                "RSSCompactApplication",
                "Headline Color");
        Color titleColor = LookAndFeel.getLFColor("RSSCompactApplication",
                "Title Color");
        Color textColor = LookAndFeel.getLFColor("RSSCompactApplication",
                "Text Color");

        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // in every other case wmImage stays null and nothing extra is painted.
        if (Boolean.getBoolean("bje.cp.watermarks")) {
            wmImage = ImageManager.getImage(
                    "16_compact-watermark-CP_WM_COMPACT",
                    "CP_WM_COMPACT_feed");
        } else {
            wmImage = null;
        }

        if (wmImage != null) {
            // Anchors the image to the bottom-right corner; without an image wmX and wmY stay 0,
            // but paintComponent checks wmImage first and never uses them then.
            wmX = PANEL_WIDTH - wmImage.getWidth();
            wmY = PANEL_HEIGHT - wmImage.getHeight();
        }

        // Set border and size
        setBorder(new ThickColorBorder(functionColor, null, null, null, 2));
        setSize(PANEL_WIDTH, PANEL_HEIGHT);

        // Create the news label
        KLabel headerLabel = new KLabel(application
                .getLocalizedProperty("Compact.News"),
                null, 2);
        headerLabel.setBounds(COMPONENTS_X, HEADER_Y, COMPONENTS_WIDTH,
                HEADER_HEIGHT);
        headerLabel.setBorder(new ThickColorBorder(null, null, separatorColor,
                null, 1));
        headerLabel.setFont(headlineFont);
        headerLabel.setForeground(headlineColor);
        add(headerLabel);

        // Create the news text box
        textBox = new KTextBox();
        textBox.setFlag(8, true);
        textBox.setBounds(COMPONENTS_X, TEXTBOX_Y, COMPONENTS_WIDTH,
                TEXTBOX_HEIGHT);
        textBox.setContentWordwrapLines(TEXTBOX_CONTENT_LINES);
        textBox.setColor(titleColor, textColor);
        add(textBox);

        // A single border instance is shared by the read button's normal, pressed and unpressed
        // states, so its outline stays the same when pressed; the open button keeps its default
        // border.
        ThickColorBorder buttonBorder = new ThickColorBorder(
                separatorColor, null, separatorColor, null, 1);

        // Create the read button
        readButton = new KPushButton(application
                .getLocalizedProperty("Compact.Button.Read"),
                true, false);
        readButton.setBounds(COMPONENTS_X, READ_BUTTON_Y, COMPONENTS_WIDTH,
                READ_BUTTON_HEIGHT);
        readButton.setLinkButton();
        readButton.setBorder(buttonBorder);
        readButton.setPressedBorder(buttonBorder);
        readButton.setUnpressedBorder(buttonBorder);
        readButton.setHorizontalAlignment(0);
        // Both buttons report to this panel, which tells them apart in actionPerformed.
        readButton.addKActionListener(this);
        add(readButton);

        // Create the open button
        openButton = new KPushButton(application
                .getLocalizedProperty("Compact.Button.Open"),
                true, false);
        openButton.setBounds(COMPONENTS_X, OPEN_BUTTON_Y, COMPONENTS_WIDTH,
                OPEN_BUTTON_HEIGHT);
        openButton.setLinkButton();
        openButton.setHorizontalAlignment(0);
        openButton.addKActionListener(this);
        add(openButton);

    }// end init

    /**
     * The watermark is drawn before super.paintComponent, so anything the superclass paints lands
     * on top of it.
     */
    protected void paintComponent(Graphics g) {

        if (wmImage != null) {
            g.drawImage(wmImage, wmX, wmY);
        }

        super.paintComponent(g);
    }

    /**
     * {@inheritDoc}
     *
     * @see KActionListener#risingEdge(KAction)
     */
    public void risingEdge(KAction action) {
    }

    /**
     * {@inheritDoc}
     *
     * @see KActionListener#longPress(KAction)
     */
    public void longPress(KAction action) {
    }

    /**
     * This action has a meaning in the screens, so the gui just passes it to
     * the model.
     *
     * @param action the action that triggered this event
     */
    public void releasedLong(KAction action) {
        // Long and short releases take the same path, so hold duration makes no difference for
        // these buttons.
        actionPerformed(action.getSource());
    }

    /**
     * This action has a meaning in the screens, so the gui just passes it to
     * the model.
     *
     * @param action the action that triggered this event
     */
    public void releasedShort(KAction action) {
        actionPerformed(action.getSource());
    }

    /**
     * Matches the source by identity against the two button fields; a source that is neither
     * button is ignored.
     */
    private void actionPerformed(Object button) {
        if (button == readButton) {
            application.readPerformed();
        } else if (button == openButton) {
            application.openPerformed();
        }
    }

    /**
     * Sets a new item to be shown in the compact view and enable or disable the
     * read button.
     *
     * @param item
     *            the item to be shown.
     */
    public void setItem(RSSItem item) {

        // The application passes null when no top feed has an item to show; the text box is
        // cleared and read is disabled because there is no link to follow.
        if (item == null) {
            readButton.setEnabled(false);
            textBox.setData(null, null, false, false);
        } else {
            // Read is enabled only when an item is present and the application reports a browser.
            readButton.setEnabled(application.hasBrowser());
            textBox.setData(item.getTitle(), item.getSummary(),
                    item.isTitleBidi(), item.isSummaryBidi());
        }
    }
}
