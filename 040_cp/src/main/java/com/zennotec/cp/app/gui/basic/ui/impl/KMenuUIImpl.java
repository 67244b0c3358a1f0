package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.InputEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.PanelUIImpl;

/**
 * This class represent the user interface implementation of the menu.
 *
 */
public class KMenuUIImpl
        extends PanelUIImpl
        implements
            MouseListener,KSections,
            KColors,
            KFonts,
            KImages {
    /**
     * Create a Panel (Defined by {@link KMenu}) UI implementation of this
     * object and return it.
     *
     * @param component
     *            A component to have UI installed.
     * @return UI object for this component.
     */
    public static ComponentUI createUI(final PComponent component) {
        return new KMenuUIImpl();
    }

    /**
     * Install UI for the component and initialize its default properties.
     *
     * @param component
     *            A component to have UI installed.
     */
    public void installUI(final PComponent component) {
        super.installUI(component);
        installDefaults(component);
    }

    /**
     * Deactivate UI for the component.
     *
     * @param component
     *            Component to have its UI uninstalled.
     */
    public void uninstallUI(final PComponent component) {
        super.uninstallUI(component);
        uninstallDefaults(component);
    }

    /**
     * Install the default properties for the component.
     *
     * @param component
     *            Component to have installed
     */
    protected void installDefaults(final PComponent component) {
        // Keeps the menu as a field; paint, getMinimumSize and the mouse handlers use this field
        // rather than their component argument, so one instance serves one menu at a time.
        menu = (KMenu) component;

        menu.addMouseListener(this);

        menu.setFont(LookAndFeel.getLFFont("Navbar", "Font"));
        menu.setBackground(LookAndFeel.getLFColor("Navbar", "Menu Background"));
        menu.setForeground(LookAndFeel.getLFColor("Navbar", "Menu Foreground"));

        this.highlightedColor = LookAndFeel.getLFColor("Navbar", "Menu Highlight");
        this.functionLineColor = LookAndFeel.getLFColor("Navbar", "Menu Function Line");
        this.separatorColor = LookAndFeel.getLFColor("Navbar", "Menu Separator");
        this.disabledTextColor = LookAndFeel.getLFColor("Defaults", "Disabled text foreground");

        font = LookAndFeel.getLFFont("Navbar", "Font");

        this.lock = ImageManager.getImage("02_navigationbar-CP_NB", "pin", "CP_NB_pin-locked");
        this.unlock = ImageManager.getImage("02_navigationbar-CP_NB", "pin", "CP_NB_pin-unlocked");

        // textInsets is static, so every installation overwrites the insets shared by all menu
        // UIs.
        textInsets = new Insets(0, 10, 17, 10);

        // Places the text baseline so that its bottom sits textInsets.bottom above the item's
        // lower edge, e.g. 50 - (ascent 13 + 17) = 20.
        textInsets.top = menuItemHeight - (font.getAscent() + textInsets.bottom);
    }

    /**
     * Uninstall the default properties for the component.
     *
     * @param component
     *            Component to have uninstalled
     */
    protected void uninstallDefaults(final PComponent component) {
        this.highlightedColor = null;
        this.functionLineColor = null;
        this.separatorColor = null;
        lock = null;
        unlock = null;
    }

    /**
     * Get minimum size of menu.
     *
     * @return minimum size to be used for this menu.
     * @param component
     *            Component for which to calculate size
     */
    public Dimension getMinimumSize(final PComponent component) {
        final int count = menu.getMenuCount();
        // Uses a fixed 50 per item rather than menuItemHeight, so the two must be kept equal; e.g.
        // 4 items with a 2 pixel function line give 4 * 50 + 2 + 1 = 203.
        final int height = count * 50 + functionLineHeight + 1;
        int maxTextLenght = 0;

        for (int i = 0; i < count; i++) {
            final int currentLength = font.getStringWidth(((PLabel) menu.getMenuAt(i)).getText());

            // Items with an access level get 21 extra pixels reserved for the lock icon in front
            // of their text.
            if (menu.getMenuAt(i).getAccessLevel() > 0) {
                maxTextLenght = maxTextLenght < currentLength + 21 ? currentLength + 21 : maxTextLenght;
            } else {
                maxTextLenght = maxTextLenght < currentLength ? currentLength : maxTextLenght;
            }
        }

        int width = textInsets.left + maxTextLenght + textInsets.right;

        // Width is clamped to the range 191 to 340 pixels; longer text is not shortened and can
        // run past the column edge.
        width = width < minColumnWidth ? minColumnWidth : width;
        width = width > maxColumnWidth ? maxColumnWidth : width;

        return Dimension.getDimension(width, height);
    }

    /**
     * Update the component with graphics device.
     *
     * @param graphics
     *            graphics device.
     * @param component
     *            component to paint.
     */
    public void update(final Graphics graphics, final PComponent component) {
        paint(graphics, component);
    }

    /**
     * Paint the component with graphics device.
     *
     * @param graphics
     *            graphics device.
     * @param component
     *            component to paint.
     */
    public void paint(final Graphics graphics, final PComponent component) {
        // Reads the function line height each paint and stores it in a static field, which
        // getMinimumSize and mousePressed then use.
        functionLineHeight = menu.getFunctionLineHeight();

        int maxTextLenght = 0;
        final int count = menu.getMenuCount();

        // Repeats the width calculation of getMinimumSize; both must stay in step or the painted
        // column and the reported size differ.
        for (int i = 0; i < count; i++) {
            final int currentLength = font.getStringWidth(((PLabel) menu.getMenuAt(i)).getText());

            if (menu.getMenuAt(i).getAccessLevel() > 0) {
                maxTextLenght = maxTextLenght < currentLength + 21 ? currentLength + 21 : maxTextLenght;
            } else {
                maxTextLenght = maxTextLenght < currentLength ? currentLength : maxTextLenght;
            }
        }

        int width = textInsets.left + maxTextLenght + textInsets.right;

        width = width < minColumnWidth ? minColumnWidth : width;

        width = width > maxColumnWidth ? maxColumnWidth : width;

        final Desktop desktop = Env.getShared().getCurrentDesktop();
        int x = component.getX();

        // In right-to-left mode only the left edge is clamped; otherwise the menu is shifted left
        // so its right edge stays on the desktop.
        if (menu.isRightToLeft()) {
            if (x < 0) {
                x = 0;
            }
        } else {
            if ((x + width) > desktop.getWidth()) {
                x = desktop.getWidth() - width;
            }
        }

        component.setX(x);

        // The pending scroll step from the menu is applied only when the menu still reaches to 480
        // pixels or beyond and the new offset stays between 0 and the height less three items;
        // otherwise the old offset is kept.
        if (menu.getY() + this.getMinimumSize(menu).height - (this.offset + menu.getOffset()) >= 480
                && this.offset + menu.getOffset() >= 0
                && this.offset + menu.getOffset() < this.getMinimumSize(menu).height - 3 * menuItemHeight) {
            this.offset += menu.getOffset();
            graphics.translate(0, -this.offset);
        } else {
            graphics.translate(0, -this.offset);
        }

        // Clears the pending scroll step so that the next repaint does not apply it again.
        menu.setOffset(0);

        graphics.setColor(functionLineColor);

        for (int i = 0; i < functionLineHeight; i++) {
            graphics.drawLine(0, i, width, i);
        }

        graphics.setColor(component.getBackground());
        // The fill stops one pixel short of the total item height, leaving the last row for the
        // separator spacing used between items.
        graphics.fillRect(0, functionLineHeight, width, count * menuItemHeight - 1);

        if (selectedMenu != -1) {
            graphics.setColor(highlightedColor);
            graphics.fillRect(0, functionLineHeight + selectedMenu * menuItemHeight, width, menuItemHeight - 1);
        }

        graphics.setColor(separatorColor);

        // Separators start at index 1, so there is none above the first item or below the last.
        for (int i = 1; i < count; i++) {
            graphics.drawLine(0, functionLineHeight + i * menuItemHeight - 1, width, functionLineHeight + i
                    * menuItemHeight - 1);
        }

        for (int i = 0; i < count; i++) {
            final KMenuItem menuItem = this.menu.getMenuAt(i);
            final int w = this.font.getStringWidth(((PLabel) menuItem).getText());
            int x1;

            graphics.setColor(((PComponent) menuItem).isEnabled() ? component.getForeground() : this.disabledTextColor);

            final Image img = menuItem.getImage();

            if (img != null) {
                this.drawBackgroundImage(
                        graphics,
                        this.menu,
                        img,
                        3,
                        ((PComponent) this.menu).isRightToLeft() ? 0 : width - img.getWidth(),
                        functionLineHeight + i * menuItemHeight,
                        img.getWidth(),
                        menuItemHeight - 1);

            }

            int menuAlignment = menu.getMenuAlignment();

            // Alignment 4 follows the text direction: right for RTL, left otherwise
            if (menuAlignment == 4) {
                menuAlignment = ((PComponent) menu).isRightToLeft() ? 3 : 1;
            }

            if (menuAlignment == 1) {
                x1 = textInsets.left;
            } else if (menuAlignment == 3) {
                x1 = width - w - textInsets.left;
            } else {
                x1 = (width - w) / 2;
            }

            if (menuItem.getAccessLevel() > 0) {
                final boolean closed = menuItem.getAccessLevel() > AccessControl.getCurrentLevel();

                // With a lock icon, centred text is shifted 12 pixels left and right-aligned text
                // is moved to fixed positions relative to the menu width, so the icon plus text
                // fit the row.
                if (menuAlignment == 2) {
                    x1 = x1 - 12;
                } else if (menuAlignment == 3) {
                    x1 = ((PComponent) menu).getWidth() - textInsets.left - 20;
                }

                graphics.drawImage(
                        closed ? lock : unlock,
                        x1,
                        functionLineHeight + i * menuItemHeight + (menuItemHeight - lock.getHeight()) / 2 - 1);

                // After drawing the icon the text moves 24 pixels right of it, or for right
                // alignment sits w + 4 pixels to its left.
                if (menuAlignment == 1 || menuAlignment == 2) {
                    x1 += 24;
                } else {
                    x1 -= w + 4;
                }
            }

            // Keeps text from starting left of the column edge when alignment arithmetic goes
            // negative.
            x1 = x1 <= 0 ? 0 : x1;

            graphics.setFont(font);

            PGUIUtilities.drawString(
                    graphics,
                    ((PLabel) menuItem).getText(),
                    ((PLabel) menuItem).getMnemonic(),
                    x1,
                    functionLineHeight + i * menuItemHeight + textInsets.top + font.getSize() - 1);
        }

        // Undoes the translation made before painting so the caller's graphics origin is restored.
        graphics.translate(0, this.offset);
    }

    /**
     * Set selected menu index.
     *
     * @param selected
     *            menu index.
     */
    public void setSelectedMenu(final int selected) {
        // Repaints only when the selection changes to an item; clearing the selection to -1 does
        // not repaint.
        if (selected != selectedMenu) {
            selectedMenu = selected;

            if (selectedMenu != -1) {
                this.menu.repaint();
            }
        }
    }

    /**
     * Invoked when the mouse exits the component.
     *
     * @param me
     *            MouseEvent fired to mark exiting the component
     */
    public void mouseExited(final MouseEvent me) {
    }

    /**
     * Invoked when the mouse enters the component.
     *
     * @param me
     *            MouseEvent fired to mark entering inside the component
     */
    public void mouseEntered(final MouseEvent me) {
    }

    /**
     * Invoked when the mouse button has been released on the component.
     *
     * @param me
     *            MouseEvent fired to mark the release on a component
     */
    public void mouseReleased(final MouseEvent me) {
        // Consumes the release that follows a press outside all items, which has already
        // hidden the menu.
        if (this.skipEvent) {
            this.skipEvent = false;

            return;
        }

        // A release acts only when the selected item passes the access check; a drag in progress
        // is ended instead of triggering the item.
        if (selectedMenu != -1 && AccessControl.checkAccess(menu.getAccessLevel(selectedMenu))) {
            if (!this.isMouseDragging && !menu.isMouseDragging()) {
                if (((PComponent) menu.getMenuAt(selectedMenu)).isEnabled()) {
                    menu.setVisible(false);
                    menu.actionPerformed(selectedMenu);
                }
            } else {
                menu.setMouseDragging(false);
            }
        }
    }

    /**
     * Invoked when the mouse is clicked on the component.
     *
     * @param me
     *            MouseEvent fired to mark the click on a component
     */
    public void mouseClicked(final MouseEvent me) {
    }

    /**
     * Invoked when the mouse button has been pressed on the component.
     *
     * @param e
     *            MouseEvent fired to mark the press on a component
     */
    public void mousePressed(final MouseEvent e) {
        int selected = -1;
        // Adds the scroll offset so the hit test works in menu coordinates; y of 0 or less after
        // removing the function line leaves selected at -1.
        int y = e.getY() + this.offset;

        y -= functionLineHeight;

        // Counts whole item rows; e.g. y = 120 with items of 50 gives three subtractions and
        // selected = 2.
        while (y > 0) {
            y -= menuItemHeight;
            selected++;
        }

        if (selected >= 0 && selected < menu.getMenuCount()) {
            this.setSelectedMenu(-1);

            // For an item above the current access level, a successful access check replays a
            // press (501) and release (502) so the item is triggered as if clicked again.
            if (menu.getAccessLevel(selected) > AccessControl.getCurrentLevel()) {
                if (AccessControl.checkAccess(menu.getAccessLevel(selected))) {
                    // Access granted: replay the press and release on the item
                    MouseEvent event = new MouseEvent(
                            (PComponent) (((Event) e).getSource()),
                            501,
                            System.currentTimeMillis() - 10,
                            ((InputEvent) e).getModifiers(),
                            e.getX(),
                            e.getY(),
                            e.getClickCount(),
                            false);
                    this.mousePressed(event);
                    event =
                            new MouseEvent(
                                    (PComponent) (((Event) e).getSource()),
                                    502,
                                    System.currentTimeMillis(),
                                    ((InputEvent) e).getModifiers(),
                                    e.getX(),
                                    e.getY(),
                                    e.getClickCount(),
                                    false);
                    this.mouseReleased(event);
                }
            } else {
                this.isMouseDragging = menu.isMouseDragging();

                if (((PComponent) menu.getMenuAt(selected)).isEnabled()) {
                    this.setSelectedMenu(selected);
                }
            }
        } else {
            // A press outside the items closes the menu and marks the matching release to be
            // ignored.
            this.skipEvent = true;
            menu.setVisible(false);
        }
    }

    /** The insets of the text. */
    protected static Insets textInsets = null;

    /** The height of the menu item. */
    protected static int menuItemHeight = 50;

    /** The height of the function line of the menu item. */
    protected static int functionLineHeight = 2;

    /** The maximum width of the column. */
    protected static int maxColumnWidth = 340;

    /** The minimum width of the column. */
    protected static int minColumnWidth = 191;

    /** The menu. */
    protected KMenu menu = null;

    /** The highlighted color. */
    protected Color highlightedColor = null;

    /** The function line color. */
    protected Color functionLineColor = null;

    /** The separator color. */
    protected Color separatorColor = null;

    /** The disabled text color. */
    protected Color disabledTextColor = null;

    /** The font used for the components. */
    protected Font font = null;

    /** The locked icon. */
    protected Image lock = null;

    /** The unlocked icon. */
    protected Image unlock = null;

    /** The selected menu item. */
    protected int selectedMenu = -1;

    /** The flag to determine if the next release event will be skipped. */
    protected boolean skipEvent = false;

    /** The flag to determine if dragging is performed. */
    protected boolean isMouseDragging = false;

    /** The vertical scroll offset. */
    protected int offset = 0;
}
