/*
 * Display-only component that holds text, up to three icon variants (normal, highlighted,
 * disabled), and layout settings for its KLabelUI to paint. These settings are text insets,
 * alignment, icon size and position, word wrap, reversed text and an edit cursor. Every public
 * constructor chains into one private constructor, which sets the initial text, icon and insets.
 * Each setter stores its value and calls repaint(); most of them first return early when the value
 * has not changed, to avoid needless redraws. Raising the access level above 0 registers the label
 * with KUpdateBroker, and lowering it removes the label again.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KLabelUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.Qt;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QPixmap;

public class KLabel extends KScrollableComponent {
    
    /**
     * This same instance is given to every label built without insets, so all those labels share
     * one object.
     */
    private static final KInsets DEFAULT_INSETS = new KInsets(0, 0, 0, 0);
    
    private String text;
    private QPixmap image;
    private QPixmap disabledImage;
    private QPixmap highlightedImage;
    
    private KInsets textInsets = new KInsets();
    private int horizontalAlignment = KComponent.ALIGNMENT_HCENTER;
    private int verticalAlignment = KComponent.ALIGNMENT_VCENTER;
    
    // Icon position and size
    private int iconX = -1;
    /**
     * Both icon coordinates start at -1, as do the icon width and height below, until
     * setIconPosition or setIconSize stores rounded values.
     */
    private int iconY = -1;
    
    private int iconWidth = -1;
    private int iconHeight = -1;
    
    // Multiline label - shows the number of lines
    private int wordwrapLines;
    
    // TRUE if we need to reverse the text format
    private boolean reversed;
    
    // TRUE if we need to wordwrap text into multiple lines
    private boolean wordwrapped;
    
    // TRUE if the label display "|" the cursor
    private boolean hasEditCursor;
    
    // UI of this component
    private KLabelUI labelUI;
    
    
    /**
     * Just constructs a label with some text
     */
    public KLabel () {
        // Delegates with an empty string, which gives left alignment, no image and the shared zero
        // insets.
        this("");
    }
    
    /**
     * Just constructs a label with some text
     *
     * @param text
     */
    public KLabel(final String text) {
        this(text, null, null, KComponent.ALIGNMENT_LEFT);
    }
    
    /**
     * Constructs a label with an image
     *
     * @param image
     */
    public KLabel(final QPixmap image) {
        // The text is the empty string rather than null, so getText and setText comparisons work
        // on a non-null value.
        this("", image, null, KComponent.ALIGNMENT_LEFT);
    }
    
    /**
     * Just constructs a label with some text
     *
     * @param text
     * @param insets
     * @param hAlignment
     */
    public KLabel(final String text, final KInsets insets, final int hAlignment) {
        this(text, null, insets, hAlignment);
    }
    
    private KLabel(final String text, final QPixmap image, final KInsets insets, final int hAlignment) {
        super(null);
        this.text = text;
        // Goes through setIcon, so all three icon variants point at the same image (null when no
        // image was given), and a repaint is requested during construction.
        setIcon(image);
        wordwrapped = false;
        // Replaces the default KInsets set by the field initialiser; a null argument gives the
        // shared zero insets.
        textInsets = insets != null ? insets : DEFAULT_INSETS;
        horizontalAlignment = hAlignment;
        // The accepted buttons come from an overridable hook. Here it returns NoButton only, so a
        // plain label takes no mouse clicks unless a subclass returns other buttons.
        setAcceptedMouseButtons(getAcceptedMouseButtons());
    }
    
    @Override
    protected void release() {
        image = null;
        super.release();        
    }
    
    protected Qt.MouseButton[] getAcceptedMouseButtons() {
        return new Qt.MouseButton[] { Qt.MouseButton.NoButton };
    }
    
    /**
     * Displays any other text every time
     *
     * @param text
     */
    public void setText(final String text) {
        // Both-null or same-string input returns with no repaint. A null current text with a
        // non-null new text falls through and is stored.
        if (this.text == text || this.text != null && this.text.equals(text)) {
            return;
        }
        this.text = text;
        repaint();
    }
    
    public String getText() {
        return text;
    }
    
    /**
     * Frames 0, 1 and 2 of the multipart image become the normal, highlighted and disabled icon,
     * in that order.
     */
    public void setIcon(final KMultipartImage multipartImage) {
        this.image = multipartImage.getFrame(0);
        this.highlightedImage = multipartImage.getFrame(1);
        this.disabledImage = multipartImage.getFrame(2);
        repaint();
    }
    
    /**
     * Sets all three variants to the same pixmap. Any separate highlighted or disabled icon must
     * therefore be set after this call, or it is overwritten.
     */
    public void setIcon(final QPixmap image) {
        this.image = image;
        this.highlightedImage = image;
        this.disabledImage = image;
        repaint();
    }
    
    /**
     * Replaces only the normal icon; the highlighted and disabled variants keep their values.
     */
    public void setEnabledIcon(QPixmap enabledIcon) {
        this.image = enabledIcon;
        repaint();
    }

    public void setHighlightedIcon(QPixmap highlightedIcon) {
        highlightedImage = highlightedIcon;
        repaint();
    }

    public void setDisabledIcon(QPixmap disabledIcon) {
        disabledImage = disabledIcon;
        repaint();
    }
    
    public QPixmap getIcon() {
        return image;
    }
    
    public QPixmap getHighlightedIcon() {
        return highlightedImage;
    }

    public QPixmap getDisabledIcon() {
        return disabledImage;
    }
    
    public void setTextInsets(final KInsets insets) {
        // Returns early on the same object or on equal insets. A null current value with a
        // non-null argument is stored and repainted.
        if (this.textInsets == insets || 
                this.textInsets != null && this.textInsets.equals(insets)) {
            return;
        }
        this.textInsets = insets;
        repaint();
    }
    
    public KInsets getTextInsets() {
        return textInsets;
    }
    
    public void setHorizontalAlignment(final int alignment) {
        if (horizontalAlignment == alignment) {
            return;
        }
        this.horizontalAlignment = alignment;
        repaint();
    }
    
    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }
    
    public void setVerticalAlignment(final int alignment) {
        if (verticalAlignment == alignment) {
            return;
        }
        this.verticalAlignment = alignment;
        repaint();
    }
    
    public int getVerticalAlignment() {
        return verticalAlignment;
    }
    
    public void setIconSize(final double width, final double height) {
        if (iconWidth == width && iconHeight == height) {
            return;
        }
        // Fractional sizes are rounded to whole pixels, so 31.6 by 20.2 is stored as 32 by 20.
        this.iconWidth = (int) Math.round(width);
        this.iconHeight = (int) Math.round(height);
        repaint();
    }
    
    public int getIconWidth() {
        return iconWidth;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    public void setIconPosition(final double x, final double y) {
        if (iconX == x && iconY == y) {
            return;
        }
        // Coordinates are rounded the same way as the icon size: 10.5 becomes 11.
        this.iconX = (int) Math.round(x);
        this.iconY = (int) Math.round(y);
        repaint();
    }
    
    public int getIconX() {
        return iconX;
    }

    public int getIconY() {
        return iconY;
    }

    public void setWordwrapLines(int wordwrapLines) {
        if (this.wordwrapLines == wordwrapLines) {
            return;
        }
        this.wordwrapLines = wordwrapLines;
        repaint();
    }

    public int getWordwrapLines() {
        return wordwrapLines;
    }
    
    public void setWordwrap(final boolean wordwrapped) {
        if (this.wordwrapped == wordwrapped) {
            return;
        }
        this.wordwrapped = wordwrapped;
        repaint();
    }

    /**
     * Returns TRUE if the label's text is going to be wordwrapped
     *
     * @return
     */
    public boolean isWordwrapped() {
        return wordwrapped;
    }
    
    public boolean hasEditCursor() {
        return hasEditCursor;
    }

    public void setEditCursor(final boolean hasEditCursor) {
        if (this.hasEditCursor == hasEditCursor) {
            return;
        }
        this.hasEditCursor = hasEditCursor;
        repaint();
    }

    public void setTextReversed(final boolean reversed) {
        if (this.reversed == reversed) {
            return;
        }
        this.reversed = reversed;
        repaint();
    }

    public boolean isTextReversed() {
        return reversed;
    }
    
    public void setAccessLevel(final int accessLevel) {
        super.setAccessLevel(accessLevel);
        // Any positive level adds the label to KUpdateBroker under key 1, and zero or below
        // removes it under the same key.
        if (accessLevel > 0) {
            KUpdateBroker.get().add(1, this);
        }
        else {
            KUpdateBroker.get().remove(1, this);
        }
    }
    
    @Override
    public String toString() {
        // Includes the hash code so that labels with equal text and icon can be told apart in
        // logs.
        return "KLabel [" + "text=" + text + ", icon=" + image + ", hash=" + hashCode() + "]";
    }

    @Override
    public KComponentUI getComponentUI() {
        // Each label creates its own KLabelUI on first request and reuses it afterwards.
        if (labelUI == null) {
            labelUI = new KLabelUI();
        }
        return labelUI;
    }
    
    /**
     * Test run
     * 
     * @param args
     */
    public static void main(String[] args) {
        // Qt must be initialised before any pixmap, scene or skin is created; the skin folders
        // come from system properties read by the skin manager.
        QApplication.initialize(args);
        String path = "D:/develop/bje3/resources/cp/skins";
        System.setProperty("bje.cp.skins.folder", path);
        System.setProperty("mbs.cp.static.resources",
                "D:/develop/bje3/external/cp/resources");
        KSkinManager.initialize(2);

        // The demo scene is 800 by 480 and holds one panel with a long right-aligned single-line
        // label, a page title and an image label.
        QGraphicsScene scene = new QGraphicsScene(0, 0, 800, 480);
        // Create Panel
        KPanel p = new KPanel("", false);
        p.setBounds(6, 0, 788, 480);
        // Create Label
        KLabel l = new KLabel("Open door 1 Open door 2 Open door 3 Open door 4 Open door 5 Open door");
        // Word wrap is off, so the long text stays on one line within the 127-pixel width.
        l.setWordwrap(false);
        l.setBounds(6, 34, 127, 70);
        l.setHorizontalAlignment(KLabel.ALIGNMENT_RIGHT);
        l.setVerticalAlignment(KLabel.ALIGNMENT_VCENTER);
        l.setTextInsets(new KInsets(5, 5, 5, 10));
        p.add(l);
        // Create PageTitle
        KPageTitle pt = new KPageTitle("DES");
        pt.appendTitle("Outdoor Station 1");
        pt.appendTitle("Camera 2");
        p.add(pt);
        // Create Image
        KLabel imgLabel = new KLabel(new QPixmap(
                "classpath:com/zennotec/cp/app/gui/basic/ui/images/CP_CF_APP_refresh_def_BK.png"));
        imgLabel.setBounds(6, 89, 127, 49);
        p.add(imgLabel);
        // Add Panel to Scene
        scene.addItem(p);
        // Create Simple View
        QGraphicsView v = new QGraphicsView(scene);
        v.setBackgroundBrush(new QBrush(QColor.lightGray));
        v.show();
        QApplication.exec();
    }
    
}
