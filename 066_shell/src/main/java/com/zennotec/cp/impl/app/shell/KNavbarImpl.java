/*
 * Implements the shell's navigation bar: a fixed start button, a horizontally scrolling strip of
 * menu buttons split into pages ("slides"), and left and right arrow buttons that move the strip
 * one slide at a time. addMenu sizes each menu's button, and calculateView packs it into the slide
 * being filled, opening a new slide and showing the arrows once the buttons no longer fit.
 * addingMenusFinished must run after buttons are placed: it builds a snapshot panel and sets the
 * initialized flag that risingEdge and actionPerformed check. During a slide change the real strip
 * is swapped for the snapshot, moved in steps with distance-dependent pauses, and swapped back at
 * the destination.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.KSkinManager;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonGroup;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Listens to its own buttons both through plain action events and through the KActionListener
 * press phases, and to mouse releases on the strip.
 */
public class KNavbarImpl extends KPanel
    implements ActionListener, KSections, KFonts, KImages, KColors, KActionListener, MouseListener 
{

    /**
     * Space between neighbouring slides; each slide occupies its width plus this gap, so with the
     * animated width the stride between slide origins is 599 + 15 = 614 pixels.
     */
    protected int horizontalGap = 15;

    /**
     * Slide width while everything fits on one slide and no arrows are shown; the viewport then
     * starts right after the start button at x 67.
     */
    protected Dimension slideNormalSize = new Dimension(733, 75);
    /**
     * Slide width once the arrows are visible: the viewport moves to x 134, after the start and
     * left arrow buttons, and ends at 733, where the right arrow begins.
     */
    protected Dimension slideAnimatedSize = new Dimension(599, 75);
    protected Dimension specialButtonSize = new Dimension(67, 75);

    /**
     * Menu buttons in the order they were added; the button at index i belongs to the menu at
     * index i in menus, which actionPerformed relies on.
     */
    protected Vector buttons = new Vector();
    protected Vector menus = new Vector();
    protected ButtonGroup buttonGroup;
    private Font buttonFont;

    private Color pressedBackgroundColor;
    private Image pressedBackgroundImage;

    protected KShellImpl shell;
    protected KNavButton startButton;
    protected KNavArrowButton prevButton;
    protected KNavArrowButton nextButton;
    /**
     * Menu whose button was last activated or selected; its button is untoggled when another link
     * or the start button is chosen.
     */
    protected KApplication currentMenu;

    /**
     * Wide panel holding every slide side by side; it is shifted horizontally inside outerPanel to
     * bring one slide into view.
     */
    protected KPanel animationPanel;
    /**
     * Fixed-size viewport that clips animationPanel, or innerPanel while a slide change runs, to
     * one slide.
     */
    protected KPanel outerPanel;
    /**
     * Rebuilt by addingMenusFinished; it carries the snapshot image and takes animationPanel's
     * place in outerPanel while a slide change is animated.
     */
    protected KPanel innerPanel;
    protected Image backgroundImage;
    /**
     * Records whether backgroundImage already holds a painted copy of the strip; it is cleared
     * whenever a new image is allocated.
     */
    protected boolean backgroundImageCreated = false;

    /**
     * Offset shared by animationPanel and innerPanel inside outerPanel; each completed slide
     * change moves x by exactly 614, so after n forward moves from the start x is -614 * n.
     */
    protected Point viewPoint;

    /**
     * Zero-sized dimension handed to each menu button's calculateSize.
     */
    protected Dimension buttonSize;

    // animation
    protected int delay = Integer.getInteger("bje.cp.shell.animation.delay", 3).intValue();

    /**
     * Multiplier applied to delay for the medium pause; slowFactor below does the same for the
     * slow pause.
     */
    protected double mediumFactor = Double.parseDouble(System.getProperty("bje.cp.shell.animation.speedMedium",
        "2.75"));

    protected double slowFactor = Double.parseDouble(System.getProperty("bje.cp.shell.animation.speedSlow", "3.5"));

    /**
     * Width in pixels of the medium zone, which follows the slow zone at either end of a movement.
     */
    protected int lengthMedium = Integer.getInteger("bje.cp.shell.animation.lengthMedium", 75).intValue();

    /**
     * Width in pixels of the slow zone measured from either end of a movement.
     */
    protected int lengthSlow = Integer.getInteger("bje.cp.shell.animation.lengthSlow", 75).intValue();

    /**
     * Pixels moved per animation step.
     */
    protected int animationStep = Integer.getInteger("bje.cp.shell.animation.step", 8).intValue();

    protected int currentDelay = delay;

    /**
     * With the defaults this is Math.round(3.5 * 3) = 11 ms and mediumDelay is Math.round(2.75 *
     * 3) = 8 ms; both are computed at construction, so later changes to delay do not affect them.
     */
    protected int slowDelay = (int) Math.round(slowFactor * delay);

    protected int mediumDelay = (int) Math.round(mediumFactor * delay);

    protected boolean DEBUG_ANIMATION = Boolean.getBoolean("bje.cp.shell.animation.debug");
    
    /**
     * Index of the slide currently being filled with new buttons; it grows in calculateView, is
     * reset by removeAll and is moved back by removeDirtyButtons.
     */
    private int currentFilling = 0;
    /**
     * Index of the slide shown in the viewport, changed only by the arrow buttons and by
     * removeAll.
     */
    private int currentShowing = 0;
    /**
     * Maps an Integer slide index to the Vector of buttons on that slide; key 0 is put at
     * construction, and no key is ever removed, so emptied slides stay mapped to empty vectors.
     */
    private Hashtable slideButtons;
    /**
     * Target x of innerPanel for the running slide change.
     */
    private int destinationX;

    protected Image background;

    /**
     * Direction of the running slide change; true moves the strip left to reveal the next slide.
     */
    private boolean forward;

    /**
     * Set while a slide change runs so arrow presses are dropped; isBarInitialized is false while
     * buttons are being laid out, and actions are ignored then.
     */
    private boolean isAnimating = false;
    private boolean isBarInitialized = false;

    /**
     * The font must be loaded before addBaseButtons, which gives it to the fixed buttons, and
     * those buttons must exist before the pressed colour is applied to them; a missing font aborts
     * construction with an exception.
     */
    public KNavbarImpl(KShellImpl _shell) {
        super(null, "NavigationBar");
        setOpaque(true);

        background = ImageManager.getImage("CP_NB", "CP_NB_mid");

        shell = _shell;
        buttonGroup = new ButtonGroup();
        buttonFont = LookAndFeel.getLFFont("Navbar", "Font");
        if (buttonFont == null) {
            throw new RuntimeException(
                "Missing font for navigation bar, current LF destroyed: " + KSkinManager.isDestroyed());
        }

        viewPoint = new Point(0, 0);
        buttonSize = Dimension.getDimension(0, 0);

        slideButtons = new Hashtable(5);
        Vector firstButtons = new Vector();
        // Slide 0 must exist before the first menu button arrives, because calculateView starts by
        // reading the slide at currentFilling.
        slideButtons.put(new Integer(0), firstButtons);

        addBaseButtons();

        // Applies the highlight colour to the three fixed buttons and also keeps it, so addButton
        // gives it to menu buttons added later.
        Color pressedBackground = LookAndFeel.getLFColor("Navbar", "Button Highlight");
        setBackgroundPressedColor(pressedBackground, true);
        pressedBackgroundColor = pressedBackground;
    }

    /**
     * A second call returns early once the panel reports itself disposed. removeAll runs first
     * because it still needs the button and menu lists and the panels; the references are dropped
     * only afterwards.
     */
    public void dispose() {
        if (Logger.isDebugOn()) {
            Logger.debug("DISPOSING NAV BAR ");
        }

        if (isDisposed()) {
            if (Logger.isDebugOn()) {
                Logger.debug("ALREADY DISPOSED NAV BAR");
            }

            return;
        }

        if (Logger.isDebugOn()) {
            Logger.debug("Dispose navigation bar");
        }
        removeAll();

        isBarInitialized = false;

        buttons.clear();
        buttons = null;

        menus.clear();
        menus = null;

        animationPanel = null;

        buttonGroup = null;

        buttonFont = null;

        shell = null;
        startButton = null;
        prevButton = null;
        nextButton = null;
        currentMenu = null;
        background = null;

        // The snapshot image is released only when the system is not exiting.
        if (backgroundImage != null) {
            if (!KSkinManager.isSystemExiting()) {
                backgroundImage.dispose();
            }
            backgroundImage = null;
        }
        super.dispose();
        
        if (Logger.isDebugOn()) {
            Logger.debug("NAV BAR disposed");
        }
    }

    /**
     * Menu buttons (specialButtons false) join the list and the group, get the pressed image or,
     * failing that, the pressed colour, and are placed on a slide; fixed buttons instead get the
     * end-cap background and the bar font. Every button gets this bar as its press-phase listener,
     * and any failure is logged rather than thrown.
     */
    public void addButton(AbstractButton button, boolean specialButtons) {
        try {
            if (!specialButtons) {
                buttons.addElement(button);
                buttonGroup.add(button);
                if (pressedBackgroundImage != null) {
                    button.setPressedBackgroundImage(pressedBackgroundImage);
                } else if (pressedBackgroundColor != null) {
                    button.setPressedBackground(pressedBackgroundColor);
                }
            } else {
                button.setBackgroundImage(ImageManager.getImage("CP_NB", "CP_NB_end"));
                button.setBackgroundImageDrawStyle(5);
                button.setFont(buttonFont);
            }

            if (button instanceof KPushButton) {
                ((KPushButton)button).addKActionListener(this);
            } else if (button instanceof KToggleButton) {
                ((KToggleButton)button).addKActionListener(this);
            }
            // Fixed buttons keep the bounds set in addBaseButtons, so only menu buttons go through
            // slide placement.
            if (!specialButtons) {
                calculateView((KNavButton) button);
            }

        } catch (Throwable t) {
            Logger.error(t.toString(), t);
        }
    }

    /**
     * Appends a button to the slide being filled and lays that slide out again: its buttons are
     * first taken off animationPanel, their widths are summed with the new one, and the total is
     * compared with the slide width (733 while a lone slide has no arrows, 599 otherwise).
     */
    private void calculateView(KNavButton button) {
        int currentWidth = 0;

        Vector slideButtonsV = cleanSlide(currentFilling);

        for (int i = 0; i < slideButtonsV.size(); i++) {
            KNavButton b = ((KNavButton) slideButtonsV.elementAt(i));
            if (b.isDisposed()) {
                throw new RuntimeException("navbar button disposed " + b);
            } else {
                currentWidth += ((KToggleButton)b).getWidth();
            }
        }
        currentWidth += ((KToggleButton)button).getWidth();

        slideButtonsV.add(button);

        // A slide is laid out at the wide width only while it is the first and the arrows have
        // never been shown; after that every slide uses the narrower width.
        boolean normal = currentFilling == 0 && !nextButton.isVisible();
        if ((normal && currentWidth > slideNormalSize.width)
            || (!normal && currentWidth > slideAnimatedSize.width)) {

            // On overflow the strip is widened to hold one more slide and the viewport is narrowed
            // and moved right of the left arrow. Example: currentFilling 0 gives a strip width of
            // 2 * 599 + 1 * 15 = 1213.
            animationPanel.setWidth((currentFilling + 2) * slideAnimatedSize.width + (currentFilling + 1) * horizontalGap);
            outerPanel.setBounds(134, 0, slideAnimatedSize.width, slideAnimatedSize.height);

            // Buttons that do not fit move to the following slide, which then becomes the one
            // being filled.
            int counter = getButtonsForSlide(slideButtonsV);
            Vector currentSlideButtons = new Vector();
            Vector nextSlideButtons = new Vector();
            for (int i = 0; i < counter; i++) {
                currentSlideButtons.add(slideButtonsV.elementAt(i));
            }
            for (int i = counter; i < slideButtonsV.size(); i++) {
                nextSlideButtons.add(slideButtonsV.elementAt(i));
            }

            addButtons(currentSlideButtons, currentFilling, false);
            addButtons(nextSlideButtons, currentFilling + 1, false);

            // The arrows are shown only on the first overflow; later overflows leave them as they
            // are.
            if (currentFilling == 0) {
                prevButton.setVisible(true);
                nextButton.setVisible(true);
            }
            currentFilling++;
        } else {
            addButtons(slideButtonsV, currentFilling, normal);
        }
    }

    /**
     * Positions a slide's buttons inside its band of the strip, which starts at slide * (slide
     * width + 15), adds them to animationPanel and records the vector as that slide's contents.
     */
    private void addButtons(Vector buttons, int slide, boolean normal) {
        int allButtonsWidth = 0;
        int counter = buttons.size();
        KNavButton[] buttonsArray = new KNavButton[counter];
        buttons.copyInto(buttonsArray);
        for (int i = 0; i < counter; i++) {
            allButtonsWidth += ((KToggleButton) buttonsArray[i]).getWidth();
        }

        int width = (normal ? slideNormalSize.width : slideAnimatedSize.width) + horizontalGap;

        // With three or more buttons the first sits at the band's left edge, the last ends at its
        // right edge and the others share the leftover space equally. Example: three 150-pixel
        // buttons on animated slide 0 give insets (614 - 450 - 15) / 2 = 74, placing them at x 0,
        // 224 and 449.
        if (counter > 2) {
            int insets = (width - allButtonsWidth - horizontalGap) / (counter - 1);

            for (int i = 0; i < counter; i++) {
                KNavButton but = (KNavButton)buttonsArray[i];
                if (i == 0) {
                    but.setBounds(slide * width, 0, ((KToggleButton)but).getWidth(), 75);

                } else if (i == counter - 1) {
                    but.setBounds((slide + 1) * width - horizontalGap - ((KToggleButton) but).getWidth(), 0,
                                  ((KToggleButton) but).getWidth(), 75);
                } else {
                    but.setBounds(buttonsArray[i - 1].getX() + ((KToggleButton) buttonsArray[i - 1]).getWidth() + insets, 0,
                                  ((KToggleButton)but).getWidth(), 75);
                }
                animationPanel.add(but);
            }
        }else{
            // With one or two buttons the leftover space is split into counter + 1 equal parts,
            // leaving space on both sides. Example: two 200-pixel buttons on a wide slide give
            // (748 - 400 - 15) / 3 = 111, so x 111 and 422.
            int insets = (width - allButtonsWidth - horizontalGap) / (counter+1);
            for (int i = 0; i < counter; i++) {
                KNavButton but = (KNavButton)buttonsArray[i];
                if (i == 0) {
                    but.setBounds(slide * width+insets, 0, ((KToggleButton)but).getWidth(), 75);

                }  else {
                    but.setBounds(buttonsArray[i - 1].getX() + ((KToggleButton) buttonsArray[i - 1]).getWidth() + insets, 0,
                                  ((KToggleButton)but).getWidth(), 75);
                }
                animationPanel.add(but);
            }
        }

        // Replaces the slide's entry, so on overflow the shortened vector for the current slide
        // supersedes the one calculateView appended to.
        slideButtons.put(new Integer(slide), buttons);
    }

    /**
     * Detaches a slide's buttons from animationPanel but keeps them in the returned vector, which
     * is still the one stored for that slide; an unmapped slide gives null.
     */
    private Vector removeButtonsFromSlide(int slide) {

        Vector buttons = getSlide(slide);
        if (buttons == null) {
            return null;
        }

        for (int i = 0; i < buttons.size(); i++) {
            animationPanel.remove((KNavButton) buttons.elementAt(i));
        }

        return buttons;
    }

    /**
     * Returns how many of the given buttons fit on an animated slide.
     */
    private int getButtonsForSlide(Vector buttons) {
         // Subtracts button widths from 599 until nothing is left and returns the index of the
         // button that used up the space, so the kept buttons' total stays below 599. Example:
         // widths 200, 200, 200 leave 399, 199 and then -1, giving 2.
         int width = slideAnimatedSize.width;
         int counter = -1;
         while (width > 0) {
             counter++;
             width -= ((KNavButton) buttons.elementAt(counter)).getWidth();

         }
         return counter;
     }

    private Vector cleanSlide(int currentSlide) {
        Vector buttons = removeButtonsFromSlide(currentSlide);
        return buttons;
    }

    private Vector getSlide(int current) {
        return (Vector) slideButtons.get(new Integer(current));
    }

    /**
     * Fits the localized start label into 51 pixels: it is first cut to at most 12 characters, and
     * if it was cut or is still too wide, characters are dropped from the end until the text plus
     * the width of "..." fits. The dots then go before the text for right-to-left layouts and
     * after it otherwise, and the normal and toggled states get the same text.
     */
    protected void initConfiguration() {

        String startText = ((KApplication)shell).getLocalizedProperty("BUTTON_START");
        int dotsLen = startButton.getFont().getStringWidth("...");

        boolean isCut = false;
        // The body runs at most once, because the substring already has length 12.
        while (startText.length() > 12) {
            startText = startText.substring(0, 12);
            isCut = true;
        }

        if (startButton.getFont() != null) {

            if (!isCut) {
                if (startButton.getFont().getStringWidth(startText) > 51)
                    isCut = true;
            }

            if (isCut) {
                while (startButton.getFont().getStringWidth(startText) + dotsLen > 51)
                    startText = startText.substring(0, startText.length() - 1);

                startText = (startButton.isRightToLeft()) ? ("..." + startText) : (startText + "...");
            }
        }

        ((KToggleButton) startButton).setNormalText(startText);
        ((KToggleButton) startButton).setToggledText(startText);
    }

    /**
     * Builds the fixed layout: the start button at x 0, the left arrow at 67 (hidden and
     * disabled), the viewport at 67 with the wide width holding animationPanel, and the right
     * arrow at 733 (hidden but enabled).
     */
    private void addBaseButtons() {

        startButton = new KNavButton();
        startButton.setType(1);
        startButton.setIcons("CP_NB_start");
        startButton.setBounds(0, 0, specialButtonSize.width, specialButtonSize.height);
        // The start button begins toggled and in manual mode, the same state selectLink gives it
        // for the welcome screen.
        startButton.setToggled(true);
        startButton.setManualMode(true);
        addButton(startButton,true);
        add(startButton);
        // addButton does not group fixed buttons, so the start button is added to the group here,
        // alongside the menu buttons added later.
        buttonGroup.add(startButton);

        prevButton = new KNavArrowButton();
        prevButton.setEnabled(false);
        prevButton.setIcons("CP_NB_navi_left");
        prevButton.setBounds(0 + specialButtonSize.width, 0, specialButtonSize.width, specialButtonSize.height);
        addButton(prevButton, true);
        add(prevButton);
        prevButton.setVisible(false);
 
        animationPanel = new KPanel(null, "AnimationPanel");
        // Initial width holds four animated slides and three gaps, 4 * 599 + 3 * 15 = 2441;
        // calculateView resets it on the first overflow.
        animationPanel.setBounds(0, 0, 4 * slideAnimatedSize.width + 3 * horizontalGap, slideNormalSize.height);
        animationPanel.setBackgroundImage(background);
        // The draw style depends on whether the background image is one pixel wide.
        animationPanel.setBackgroundImageDrawStyle((background.getWidth() == 1) ? 5 : 4);

        // Mouse releases on the strip reach mouseReleased.
        animationPanel.addMouseListener(this);

        outerPanel = new KPanel(null, "outer panel");
        outerPanel.setBounds(0 + specialButtonSize.width, 0, slideNormalSize.width, slideNormalSize.height);

        outerPanel.add(animationPanel);
        this.add(outerPanel);

        nextButton = new KNavArrowButton();
        nextButton.setEnabled(true);
        nextButton.setIcons("CP_NB_navi_right");
        nextButton.setBounds(733, 0, specialButtonSize.width,
            specialButtonSize.height);
        addButton(nextButton, true);
        this.add(nextButton);
        nextButton.setVisible(false);
    }

    /**
     * Moves the highlight to the menu that owns the given application type and instance. The
     * previous menu's button is untoggled and menu selections are cleared first; the welcome type
     * with instance -1 selects the start button. Otherwise the first wrapper that accepts the link
     * becomes currentMenu, and the start button is untoggled unless the welcome screen is showing.
     * When nothing matches it returns false and leaves currentMenu unchanged.
     */
    public boolean selectLink(String appType, int instanceId) {

        if (currentMenu != null) {//deactivate current menu button
            KNavButton navbutton = ((KNavButton) currentMenu.getUI());
            navbutton.setToggled(false);
            navbutton.setManualMode(false);
            KMenu.clearSelections();
        }

        // calculate starting menu button state
        if ("CP-WELCOME".equals(appType) && instanceId == -1) {

            startButton.setManualMode(true);
            startButton.setToggled(true);
            return true;
        }

        for (int i = 0; i < menus.size(); i++) {

            MenuApplicationWrapper menuWrapper = (MenuApplicationWrapper) menus.elementAt(i);
            if (menuWrapper.selectLink(appType, instanceId)) {

                if (!((ApplicationManagerImpl) shell).isWelcomeScreenShown()) {
                    startButton.setManualMode(false);
                    startButton.setToggled(false);
                }
                currentMenu = menuWrapper;
                return true;
            }
        }
        return false;
    }

    /**
     * Passes an access change to every menu wrapper; the lowest index whose wrapper returns true
     * becomes the starting point for recalculateView, so only buttons from there on are laid out
     * again. It returns at once after dispose, when menus is null.
     */
    public void checkAccessLevels(KApplication app, String appType, int instanceId) {
        if (menus == null) {
            return;
        }

        if (appType.equals("CP-WELCOME")) {
            startButton.setAccessLevel(app.getAccessLevel());
        }

        int first = -1;
        for (int i = 0; i < menus.size(); i++) {

            MenuApplicationWrapper menuWrapper = (MenuApplicationWrapper) menus.elementAt(i);
            if (menuWrapper.checkAccessLevels(app, appType, instanceId, buttonSize, buttonFont)) {
                if (first == -1) {
                    first = i;
                }
            }
        }
        if (first != -1) {
            recalculateView(first);
        }
    }

    /**
     * Does nothing when the wrapper is not one of this bar's menus.
     */
    public void recalculateView(MenuApplicationWrapper changedApp) {

        int menuIndex = menus.indexOf(changedApp);
        if (menuIndex != -1) {
            if (Logger.isDebugOn()) {
                Logger.debug("calculate nav bar from " + menuIndex);
            }
            recalculateView(menuIndex);
        }
    }

    /**
     * Lays out again all menu buttons starting from the given index.
     */
    private synchronized void recalculateView(int buttonIndex) {

        // Actions are ignored from here until addingMenusFinished sets the flag again.
        isBarInitialized = false;
        Vector buttons = removeDirtyButtons(buttonIndex);
        for (int i = 0; i < buttons.size(); i++) {
            animationPanel.remove((KNavButton) buttons.elementAt(i));
        }

        for (int i = 0; i < buttons.size(); i++) {
            KNavButton button = (KNavButton) buttons.elementAt(i);
            // Each button is sized again before placement, since its width may have changed.
            button.calculateSize(Dimension.getDimension(0, 0), null);
            calculateView(button);
        }

        // Rebuilds the snapshot for the new strip size and accepts actions again.
        addingMenusFinished();

    }

    /**
     * Calculates which items of dirty slides should be reordered and removes
     * them from those slides
     */
    private Vector removeDirtyButtons(int first) {

        // Walks the slides in order, keeping a running count, to find the slide and position
        // holding the button with overall index first. Example: slides [A, B, C] and [D, E] with
        // first 3: slide 0 covers indexes 0 to 2, so slide 1 matches at position 0.
        int count = 0;
        int elementNumber = -1;
        int slideNumber = -1;
        for (int i = 0; i < slideButtons.size(); i++) {

            Vector slide = (Vector) slideButtons.get(new Integer(i));
            if (slide != null) {
                for (int j = 0; j < slide.size(); j++) {
                    if (first == count + j) {
                        elementNumber = j;
                        slideNumber = i;
                        // Pushes i past the end so the outer loop stops once the position is
                        // found.
                        i = slideButtons.size() + 1;
                        break;
                    }
                }
                count += slide.size();
            }
        }

        if (elementNumber != -1 && slideNumber != -1) {
            Vector result = new Vector();
            // Filling resumes on the slide that held the first button to be placed again.
            currentFilling = slideNumber;
            Vector currentSlide = getSlide(slideNumber);
            // Takes that button and everything after it on its slide, then the full contents of
            // every later slide, leaving those slides empty but still mapped.
            while (currentSlide.size() > elementNumber) {
                result.add(currentSlide.remove(elementNumber));
            }
            slideButtons.put(new Integer(slideNumber), currentSlide);
            for (int i = slideNumber + 1; i < slideButtons.size(); i++) {
                currentSlide = getSlide(i);
                result.addAll(currentSlide);
                slideButtons.put(new Integer(i), new Vector());
            }
            return result;

        } else {
            // An index past the last button yields nothing to lay out again.
            return new Vector();
        }

    }

    protected boolean containsMenu(KApplication app) {
        return (menus.indexOf(app) != -1);
    }

    
    /**
     * Duplicates are logged with an exception and ignored. The menu is appended before its button
     * so menus and buttons grow together; the button comes from the application's UI and is cast
     * to KNavButton.
     */
    protected void addMenu(KApplication app) {
        int index = menus.indexOf(app);
        if (index != -1) {
            String msg = "Already added navigation menu " + app;
            Logger.error(msg, new IllegalArgumentException(msg));
            return;
        }
        menus.addElement(app);

        KNavButton menuButton = (KNavButton) app.getUI();
        if (Logger.isDebugOn()) {
            Logger.debug("Add menu: " + app + ", " + menuButton);
        }
        menuButton.calculateSize(buttonSize, buttonFont);
        addButton(menuButton,false);
    }

    /**
     * For menu buttons (special false) the colour is stored for buttons added later and set as the
     * toggled background of existing ones; for special it goes to the start and arrow buttons
     * only. In addButton a stored pressed image takes precedence over this colour.
     */
    public void setBackgroundPressedColor(Color color, boolean special) {
        if (!special) {

            pressedBackgroundColor = color;
            for (int i = 0; i < buttons.size(); i++) {
                ((KNavButton) buttons.elementAt(i)).setToggledBackgroundColor(color);
            }
        } else {
            startButton.setPressedBackground(color);
            prevButton.setPressedBackground(color);
            nextButton.setPressedBackground(color);
        }
    }

    /**
     * Same split as setBackgroundPressedColor, applied to an image.
     */
    public void setBackgroundPressedImage(Image image, boolean special) {
        if (!special) {
            pressedBackgroundImage = image;
            for (int i = 0; i < buttons.size(); i++) {
                ((KNavButton) buttons.elementAt(i)).setPressedBackgroundImage(image);
            }
        } else {
            startButton.setPressedBackgroundImage(image);
            prevButton.setPressedBackgroundImage(image);
            nextButton.setPressedBackgroundImage(image);
        }
    }

    /**
     * Clears the menus but keeps the start and arrow buttons: menu buttons lose this listener and,
     * unless already disposed, their group membership. The slides are emptied, the strip returns
     * to offset 0 and the viewport to the wide width, and the arrows are hidden with left disabled
     * and right enabled.
     */
    public synchronized void removeAll() {
        if (Logger.isDebugOn()) {
            Logger.debug("Remove all buttons from navigation bar");
        }
        for (int i = buttons.size() - 1; i >= 0; i--) {
            AbstractButton button = (AbstractButton) buttons.elementAt(i);
            button.removeActionListener(this);
            if (Logger.isDebugOn()) {
                Logger.debug("REMOVING(not disposing) BUTTON " + button);
            }
            if (!button.isDisposed()) {
                buttonGroup.remove(button);
            } else if (Logger.isDebugOn()) {
                Logger.debug("ALREADY DISPOSED BUTTON " + button);

            }
        }

        currentMenu = null;
        menus.removeAllElements();
        buttons.removeAllElements();
        // Each slide's buttons are detached from animationPanel before its vector is replaced by
        // an empty one; the slide keys stay.
        for (int i = 0; i < slideButtons.size(); i++) {
            cleanSlide(i);
            slideButtons.put(new Integer(i), new Vector());
        }
        animationPanel.removeAll();
        outerPanel.setBounds(0 + specialButtonSize.width, 0, slideNormalSize.width, slideNormalSize.height);
        viewPoint.x = 0;
        viewPoint.y = 0;
        animationPanel.setLocation(viewPoint);
        currentFilling = 0;
        currentShowing = 0;
        prevButton.setVisible(false);
        prevButton.setEnabled(false);
        nextButton.setVisible(false);
        nextButton.setEnabled(true);

        if (Logger.isDebugOn()) {
            Logger.debug("REMOVED ALL");
        }
    }

    /**
     * Unregisters one menu and its button from both lists, the group and slides 0 to
     * currentFilling; it does not move the remaining buttons.
     */
    public void removeMenu(KApplication app, KNavButton button) {
        if (Logger.isDebugOn()) {
            Logger.debug("removed menu: " + app);    
        }
        if (isDisposed() || button == null) {
            return;
        }
        menus.removeElement(app);
        buttons.removeElement(button);
        if (!button.isDisposed()) {
            buttonGroup.remove(button);
        }
        button.removeActionListener(this);
        for (int i = currentFilling; i >= 0; i--) {
            getSlide(i).remove(button);
        }
    }

    /**
     * Ignored until the bar is initialized. For an arrow, paints animationPanel into
     * backgroundImage at most once per layout, giving innerPanel its image for slide changes; the
     * flag is set before painting and reset on failure, so a later press tries again.
     */
    public void risingEdge(KAction action) {
        if (!isBarInitialized) {
            return;
        }

        if ((action.getSource().equals(prevButton) || action.getSource().equals(nextButton))
            && !backgroundImageCreated) {

            Graphics gr = backgroundImage.getGraphics();
            gr.setClip(0, 0, animationPanel.getWidth(), animationPanel.getHeight());

            backgroundImageCreated = true;
            try {
           
            animationPanel.setOpaque(false);
            animationPanel.paint(gr);
            }catch(Exception e){
                Logger.error("Problem painting the navigation bar!",e);
                backgroundImageCreated = false;                
            }
        }

    }

    /**
     * A long press of the start button enters the shell's clean lock; releasedLong then calls
     * actionPerformed with type 2, which the start branch ignores, so the welcome screen is not
     * shown as well.
     */
    public void longPress(KAction action) {
        Object button = action.getSource();
        if (button == startButton) {
            shell.enterCleanLock();
        }
    }

    public void releasedLong(KAction action) {
        Object button = action.getSource();
        // Type 2 marks a long release, type 3 a short one and -1 a plain action event; only the
        // start branch looks at the type.
        actionPerformed(button, 2);
    }

    public void releasedShort(KAction action) {
        Object button = action.getSource();
        actionPerformed(button, 3);
    }

    public void actionPerformed(ActionEvent e) {
        Object button = e.getSource();
        actionPerformed(button, -1);
    }

    /**
     * Start shows the welcome screen and untoggles the current menu's button, the arrows change
     * currentShowing and animate, and any other source is looked up in buttons and the menu at the
     * same index is activated. All errors are caught and logged.
     */
    public void actionPerformed(Object button, int type) {
        try {
        if (!isBarInitialized) {
            return;
        }

        if (button == startButton) {
            if (type == 2) {
                return;
            }

            KMenu.deactivateCurrent();
            KMenu.clearSelections();
            ( (ApplicationManagerImpl) shell).showWelcomeScreen();

            if (currentMenu != null) {
                KNavButton navbutton = ((KNavButton) currentMenu.getUI());
                navbutton.setToggled(false);
                navbutton.setManualMode(false);
            }

            startButton.setManualMode(true);
        } else if (button.equals(prevButton)) { //prev button

            // Arrow presses during a running slide change are dropped.
            if (isAnimating) {
                return;
            }

            KMenu.deactivateCurrent();

            deactivateCurrentNavbarButton();

            currentShowing--;
            // The left arrow stays enabled until slide 0 is reached again; the right arrow becomes
            // usable again.
            prevButton.setEnabled(currentShowing != 0);
            nextButton.setEnabled(true);
            animateMovement(false);

        } else if (button.equals(nextButton)) { //next button
            if (isAnimating) {
                return;
            }

            KMenu.deactivateCurrent();

            deactivateCurrentNavbarButton();

            currentShowing++;
            prevButton.setEnabled(true);
            // The right arrow stays enabled only if a slide entry exists after the new current
            // one.
            nextButton.setEnabled(getSlide(currentShowing + 1) != null);
            animateMovement(true);

        } else {
                startButton.setManualMode(false);
                // The index is valid in menus because addMenu, removeMenu and removeAll change
                // both vectors together.
                int index = buttons.indexOf(button);
                if (Logger.isDebugOn()) {
                    Logger.debug("ACTION PERFORMED ON button " + index);
                }

                currentMenu = (KApplication) menus.elementAt(index);
                
                if (Logger.isDebugOn()) {
                    Logger.debug("MENU: " + currentMenu);
                }
                currentMenu.activate();
                if (Logger.isDebugOn()) {
                    Logger.debug("MENU ACTIVATED");
                }
            }
        } catch (Throwable t) {
            Logger.error(t.toString(),t);
        }

    }

    /**
     * Untoggles the current menu's button when its slide is left, but only if the button has no
     * application type.
     */
    private void deactivateCurrentNavbarButton() {
        if (currentMenu != null) {
            KNavButton button = (KNavButton) currentMenu.getUI();
            if (button.getApplicationType() == null) {
                button.setToggled(false);
            }
        }
    }

    /**
     * Runs a whole slide change on the calling thread and returns only when it is finished. The
     * target is one stride, 614 pixels, to the left when moving forward and to the right
     * otherwise.
     */
    private synchronized void animateMovement(boolean forward) {
        if (isAnimating) {
            return;
        }

        isAnimating = true;
        this.forward = forward;
        destinationX = innerPanel.getX() + ((forward) ? -(slideAnimatedSize.width + horizontalGap) : slideAnimatedSize.width
            + horizontalGap);

        // outerPanel's flag 12 is set only for the swap of animationPanel for innerPanel and is
        // restored to its saved value in finally, even if the swap throws.
        boolean avoidRepaint = outerPanel.getFlag(12);
        try {
            outerPanel.setFlag(12, true);

            outerPanel.remove(0);
            outerPanel.add(innerPanel);

        } finally {
            outerPanel.setFlag(12, avoidRepaint);
        }
        // Painted at once so the snapshot is on screen before the first step.
        outerPanel.paintImmediately();

        long milis = System.currentTimeMillis();
        // animate moves one step per call and returns false after the final step; each pause uses
        // the delay it just chose.
        for (;;) {
            boolean animate = animate();
            if (!animate) {
                break;
            }
            try {
                Thread.sleep(currentDelay);
            } catch (InterruptedException e) {
                Logger.error(e.toString(), e);
            }
        }

        milis = System.currentTimeMillis() - milis;
        if (DEBUG_ANIMATION) {
            debugAnimation("Time for animating: " + milis);
        }
    }

    /**
     * Must follow any placement of menu buttons: it paints the laid-out strip, allocates a
     * snapshot image of the strip's current size (disposing the previous one), marks it as not yet
     * painted, and builds a fresh innerPanel at the current offset carrying that image. Only then
     * are actions accepted.
     */
    protected void addingMenusFinished() {

        outerPanel.validate();
        outerPanel.paintImmediately();

        Image old = backgroundImage;
        backgroundImage = Env.getShared().createImage(animationPanel.getWidth(), animationPanel.getHeight());
        backgroundImageCreated = false;
        if (old != null) {
            old.dispose();
        }

        animationPanel.setOpaque(false);
        innerPanel = new KPanel(null, "inner panel");
        innerPanel.setBounds(viewPoint.x, viewPoint.y, animationPanel.getWidth(), animationPanel.getHeight());

        innerPanel.setBackgroundImage(backgroundImage);
        innerPanel.setBackgroundImageDrawStyle(4);
        innerPanel.setOpaque(false);
        isBarInitialized = true;
    }

    /**
     * Moves innerPanel one step toward destinationX and picks the pause before the next step from
     * the remaining distance. With defaults on a 614-pixel move: above 524 (599 - 75) it waits 11
     * ms, 450 to 524 waits 8 ms, 150 to 449 waits 3 ms, 75 to 149 waits 8 ms and below 75 waits 11
     * ms; after 76 steps of 8 pixels the final call covers the remaining 6.
     */
    private boolean animate() {

        int distance = Math.abs(innerPanel.getX() - destinationX);
        // Final step: lands exactly on the destination, puts the real strip back in the viewport
        // and moves both panels to the same offset so the next slide change starts from it.
        if (distance < animationStep) {
            int ammount = (forward) ? distance : -distance;

            viewPoint.x = innerPanel.getX() - ammount;
            viewPoint.y = innerPanel.getY();

            boolean avoidRepaint = outerPanel.getFlag(12);
            try {
                outerPanel.setFlag(12, true);
                // get rid of the image when drawing the animation
                outerPanel.remove(0);
                // add the real nav bar panel here
                outerPanel.add(animationPanel);

            } finally {
                outerPanel.setFlag(12, avoidRepaint);
            }

            innerPanel.setLocation(viewPoint);
            animationPanel.setLocation(viewPoint);
            outerPanel.paintImmediately();
            isAnimating = false;
            return false;
        }

        if (distance < lengthSlow) {
            currentDelay = slowDelay;
        } else if (distance < lengthSlow + lengthMedium) {
            currentDelay = mediumDelay;
        } else if (distance > (slideAnimatedSize.width - lengthSlow)) {
            currentDelay = slowDelay;
        } else if (distance > (slideAnimatedSize.width - lengthSlow - lengthMedium)) {
            currentDelay = mediumDelay;
        } else {
            currentDelay = delay;
        }

        // A positive amount subtracted from x moves the panel left, which is the forward
        // direction.
        int ammount = (forward) ? animationStep : -animationStep;

        viewPoint.x = innerPanel.getX() - ammount;
        viewPoint.y = innerPanel.getY();

        innerPanel.setLocation(viewPoint);
        innerPanel.paintImmediately();

        return true;
    }

    /**
     * Converts the component's origin to desktop coordinates and adds half its size.
     */
    protected Point getButtonCenter(PComponent component) {
        PComponent desktop = Env.getShared().getCurrentDesktop();

        Rectangle bounds = component.getBounds();

        Point p = PGUIUtilities.convertPoint(component, 0, 0, desktop);

        p.x += (bounds.width / 2);
        p.y += (bounds.height / 2);
        return p;
    }

    /**
     * Reports the desktop-relative centres of the start button and both arrows as a NAV_BAR state
     * node.
     */
    public StateNode getState() {
        StateNode navNode = new StateNode();

        navNode.setName("NAV_BAR");

        Point start = getButtonCenter(startButton);
        navNode.setProperty("@DS_START_BUTTON_X", new Integer(start.x));
        navNode.setProperty("@DS_START_BUTTON_Y", new Integer(start.y));

        Point left = getButtonCenter(prevButton);
        navNode.setProperty("@DS_LEFT_BUTTON_X", new Integer(left.x));
        navNode.setProperty("@DS_LEFT_BUTTON_Y", new Integer(left.y));

        Point right = getButtonCenter(nextButton);
        navNode.setProperty("@DS_RIGHT_BUTTON_X", new Integer(right.x));
        navNode.setProperty("@DS_RIGHT_BUTTON_Y", new Integer(right.y));

        return navNode;
    }

    /**
     * Copies the buttons of the slide currently in view.
     */
    protected PComponent[] getCurrentMenuButtons() {
        Vector buttons = getSlide(currentShowing);
        PComponent[] components = new PComponent[buttons.size()];
        buttons.copyInto(components);
        return components;
    }

    protected int getIndexOfMenuButton(KNavButton button) {
        return buttons.indexOf(button);
    }

    protected void debugAnimation(String debug) {
        System.out.println("[NavBar] " + debug);
    }
    
    public void mouseClicked(MouseEvent e) {        
    }

    public void mouseEntered(MouseEvent e) {        
    }

    public void mouseExited(MouseEvent e) {        
    }

    public void mousePressed(MouseEvent e) {   
    }

    /**
     * Releasing the mouse over the strip closes the active menu; the other mouse events are
     * ignored.
     */
    public void mouseReleased(MouseEvent e) {
        KMenu.deactivateCurrent();
    }

    public Font getButtonFont() {
        return buttonFont;
    }
}
