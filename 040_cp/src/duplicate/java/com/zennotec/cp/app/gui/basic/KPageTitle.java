package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;

import java.util.Vector;

/**
 * The <code>KPageTitle</code> class is used to show the string title of
 * an application section page to the user in which the displayed content
 * can be explained or specified. The applicatio can specify title breadcrmb
 * by making use of <code>appendTitle()</code> and <code>removeLastTitle()</code>
 * methods.
 * The appendTitle(String name) function adds to the breadcrumb. The name of the
 * application and is the first entry.
 * The removeLastTitle() removes the last entry from the breadcrumbs and in
 * this way de-escalates level of depth.
 */
public class KPageTitle extends KLabel {

    /** Width of the PageTitle */
    private static int width = 788;

    /** Height of the PageTitle */
    private static int height = 27;

    /** Maximum width for the title*/
    private static final int MAX_WIDTH = 589;

    /** separator for breadcrumb */
    private static final String SEPARATOR = " > ";

    /** separator for breadcrumb in Right to Left semantic */
    private static final String SEPARATOR_RTL = " < ";

    /** internal title structure (breadcrumb) */
    private Vector title;


    /**
     * Initializes an instance with given section title.
     * @param text
     *            text of the label
     */
    public KPageTitle(String text) {
       this(text, Insets.getInsets(2, 0, 9, 4));
       // Flag 8 is set only by the single-argument constructor, not when insets are given.
       super.setFlag( 8, true );
     }

    public void dispose() {
        // title is set to null here, so later appendTitle or setTitle calls fail.
        super.dispose();
        title.removeAllElements();
        title = null;
    }

    /**
     * Initializes an instance with given text and given insets
     * @param text
     *            text of the label
     * @param insets
     *            insets of the label
     */
    public KPageTitle(String text, Insets insets) {
        super(text, insets, 2);
        setBounds(0, 0, width, height);
        super.setPreferredSize(Dimension.getDimension(width, height));
        super.setHorizontalTextPosition(2);
        title = new Vector(4);
        // The first breadcrumb entry is the constructor text.
        title.addElement(super.getText());
    }

    /**
     * Get the uiKey
     * @return the UI key, "PageTitleUI" by default
     */
    public String getUIKey() {
        if( super.uiKey == null ) {
            super.uiKey = "PageTitleUI";
        }
        return super.uiKey;
    }

    public void updateUI() {
        super.updateUI();
    }

    /**
     * Set text for the section.
     */
    public void setText(String text) {
        super.setText(text.toUpperCase());
        // super(...) can call setText before title is assigned, so title may still be null here.
        if (title != null) { // KPageTitle contructor is before instance init
            title.clear();
            // Resets the breadcrumb to one entry; the displayed text is not rebuilt from it here.
            title.addElement(text.toUpperCase());
        }
    }

    /**
     * Appends a title to the internal breadcrumb. Thie title does not have to
     * end with a blank.
     * @param name title which is appended
     */
    public void appendTitle(String name) {
        // Entries are stored in upper case, like the section text.
        title.addElement(name.toUpperCase());
        setTitle();
    }

    /**
     * Removes a title from the internal breadcrumb. The last, top level portion
     * of the string data structure breadcrumb is being removed.
     */
    public void removeLastTitle() {
        // On an empty breadcrumb this throws; removing the only entry makes the next title empty.
        title.removeElementAt(title.size() - 1);
        setTitle();
    }

    /**
     * Recomputes the displayed title from the breadcrumb.
     */
    public void fixTitle() {
        setTitle();
    }

    /**
     * Sets title of the the pageTitle from the breadcrumb. With four or more
     * entries the first and the last two entries are always shown and the
     * middle entries are added while they fit into MAX_WIDTH. Function is
     * locale sensitive.
     */
    private void setTitle() {
        // width here shadows the static field with the title's pixel width.
        int i    = 0,
            size = title.size(),
            titleLength   = 0,
            titlePosition = 0,
            separatorLenght = 0,
            width = 0;
        StringBuffer page = new StringBuffer(64);
        String actual = null;
        char   actualChar;
        if (size > 0) {
            boolean RTL = isRightToLeft();
            String SEPARATOR_FOR_ORIENTATION = RTL ? SEPARATOR_RTL: SEPARATOR;
            page.append(title.elementAt(0));
            // With 4 or more entries the first and last two are always shown and middle entries
            // fill remaining room up to MAX_WIDTH.
            if (size >= 4) {
                // titlePosition marks where middle entries go: after the first entry, or in RTL
                // before it, counted from the end.
                titlePosition = page.length();
                if (RTL) {
                    page.insert(0, SEPARATOR_RTL)
                        .insert(0, title.elementAt(size - 2));
                    page.insert(0, SEPARATOR_RTL)
                        .insert(0, title.elementAt(size - 1));
                    // Converts the RTL insertion point to the index just before the first entry.
                    titlePosition = page.length() - titlePosition;
                } else {
                    page.append(SEPARATOR)
                    .append(title.elementAt(size - 2));
                    page.append(SEPARATOR)
                    .append(title.elementAt(size - 1));
                }

                // Middle entries are indices 1 to size-3; the last two are already in the text.
                size -= 2;
                width = super.font.getStringWidth(page.toString());
                separatorLenght = super.font.getStringWidth(
                        SEPARATOR_FOR_ORIENTATION);
                for (i = 1; i < size; i++) {
                    actual = (String) title.elementAt(i);
                    titleLength = super.font.getStringWidth(actual);
                    // The first middle entry that does not fit gets cut and ends the loop.
                    if (width + separatorLenght + titleLength >
                        MAX_WIDTH) {
                        // A cut entry is shown only if its first character fits, then as many more
                        // characters as fit.
                        if (actual.length() > 0) {
                            actualChar = actual.charAt(0);
                            titleLength = super.font.getCharWidth(actualChar);
                            if (width + separatorLenght + titleLength <=
                                MAX_WIDTH) {
                                page.insert(titlePosition,
                                SEPARATOR_FOR_ORIENTATION);
                                // In RTL the insertion point stays put, so each new part goes in
                                // front of the last one.
                                titlePosition = 
                                    RTL ? titlePosition:
                                          titlePosition + SEPARATOR_FOR_ORIENTATION.length();
                                page.insert(titlePosition++, actualChar);

                                width += separatorLenght;
                                width += titleLength;
                                for (int k = 1; k < actual.length(); k++) {
                                    actualChar = actual.charAt(k);
                                    titleLength = super.font.getCharWidth(
                                            actualChar);
                                    if (width + titleLength > MAX_WIDTH) {
                                        break;
                                    }
                                    page.insert(
                                            titlePosition++, actualChar);
                                    width += titleLength;
                                }
                            }
                        }
                        break;
                    }
                    page.insert(titlePosition,
                            SEPARATOR_FOR_ORIENTATION);
                    titlePosition = RTL ? titlePosition :
                                          titlePosition +
                                          SEPARATOR_FOR_ORIENTATION.length();
                    page.insert(      titlePosition, actual);
                    titlePosition =   RTL ? titlePosition :
                                            titlePosition + actual.length();
                    width += separatorLenght;
                    width += titleLength;
                }
            } else {
                // Fewer than 4 entries are all joined with no width limit.
                for (i = 1; i < size; i++) {
                    if (RTL) {
                        page.insert(0, SEPARATOR_RTL);
                        page.insert(0, title.elementAt(i));
                    } else {
                        page.append(SEPARATOR);
                        page.append(title.elementAt(i));
                    }
                }
            }
        }
        super.setText(page.toString());
    }
}
