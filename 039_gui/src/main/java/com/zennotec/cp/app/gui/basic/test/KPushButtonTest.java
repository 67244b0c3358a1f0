/*
 * Builds a Qt graphics scene full of KPushButton and KToggleButton instances to exercise icon
 * animations, text and icon changes, press events, alignment, insets and enablement. createKTest
 * chooses one of three layouts from KTest flags: a grid of opacity-animated toggle buttons, a grid
 * of buttons whose rotation animation is switched by short releases, or a screen-sized KPanel
 * filled by createPanel(KPanel). The animation helpers build KIconAnimation objects from a skin
 * multipart image or from pixmaps, and the button listeners start, stop, reverse or replace them.
 * main prints the cp.* system properties, initializes QApplication, builds the test into
 * KTest.scene, shows KTest.graphicsView and blocks in the Qt event loop.
 */
package com.zennotec.cp.app.gui.basic.test;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KIconAnimation;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QPixmap;

import java.util.Iterator;
import java.util.Map;

/**
 * Test class for KPushButton.
 */
public class KPushButtonTest extends KTest {
    private static final String FAN = "fan.png";
    /**
     * LIGHT is the still icon of the opacity buttons, while LIGHT2 and LIGHT3 are the two pixmaps
     * the opacity animation uses when KTest.ANIMATION_IMAGE_ARRAY is false; all three are loaded
     * through KTest.getQPixmap.
     */
    private static final String LIGHT = "bje_light.png";
    private static final String LIGHT2 = "bje_light2.png";
    private static final String LIGHT3 = "bje_light3.png";

    /**
     * Screen-sized panel built by createPanel(QGraphicsScene); each call replaces the previous
     * reference.
     */
    private static KPanel rootPanel;

    /**
     * LIGHTS_COUNT is checked first, so a positive LIGHTS_COUNT wins over ROTATIONS_COUNT, and the
     * panel layout appears only when neither count is positive.
     */
    @Override
    protected void createKTest(QGraphicsScene scene) {
        // Skin image "03"/"080" is the frame source for the rotation and image-array opacity
        // animations in both grid branches.
        final KMultipartImage MULTIPART_FAN = KSkinManager.getImage("03",
                "080");

        // ------------------------------------

        if (KTest.LIGHTS_COUNT > 0) {
            QPixmap LIGHT_ICON = KTest.getQPixmap(LIGHT);
            KTest.getQPixmap("03_001_40_40_def_light_multipart2.png");
            QPixmap LIGHT_ICON_OPACITY1 = KTest.getQPixmap(LIGHT2);
            QPixmap LIGHT_ICON_OPACITY2 = KTest.getQPixmap(LIGHT3);

            // Only when exactly one light is requested does an extra createOpacityAnimation1
            // button appear at (120, 120), on top of the one-cell grid below.
            if (KTest.LIGHTS_COUNT == 1) {
                // 1st opacity test...
                KToggleButton button = KPushButtonTest.createOpacityAnimation1(
                        LIGHT_ICON, LIGHT_ICON_OPACITY1, LIGHT_ICON_OPACITY2,
                        MULTIPART_FAN);
                scene.addItem(button);
                button.setPosition(120, 120);
            }
            int X_START = 12;
            int Y_START = 5;
            int WIDTH = 96;
            int HEIGHT = 115;
            int x = 5, y = 5;
            for (int i = 0; i < KTest.LIGHTS_COUNT; i++) {
                // Grid of 8 columns, each cell 96 wide and 115 high, starting at (12, 5); for i =
                // 9 this gives x = 12 + 1 * 96 = 108 and y = 5 + 1 * 115 = 120.
                x = X_START + (i % 8) * WIDTH;
                y = Y_START + (i / 8) * HEIGHT;
                KToggleButton button;
                // 2nd opacity test...
                button = KPushButtonTest.createOpacityAnimation2(LIGHT_ICON,
                        LIGHT_ICON_OPACITY1, LIGHT_ICON_OPACITY2,
                        MULTIPART_FAN);
                // Each grid cell gets a createOpacityAnimation2 button, whose animation keeps
                // reversing and restarting while the button is toggled.
                scene.addItem(button);
                System.out.println(x);
                button.setPosition(x, y);
            }
        } else if (KTest.ROTATIONS_COUNT > 0) {
            // ------------------------------------
            // rotation..
            // ------------------------------------

            final KMultipartImage FAN_MULTIPART = KSkinManager.getImage("03",
                    "001");
            MULTIPART_FAN.getFrame(1);

            int X_START = 12;
            int Y_START = 5;
            int WIDTH = 96;
            int HEIGHT = 115;
            int x = 5, y = 5;
            for (int i = 0; i < KTest.ROTATIONS_COUNT; i++) {
                x = X_START + (i % 8) * WIDTH;
                y = Y_START + (i / 8) * HEIGHT;

                // The still icon is frame 0 of skin image "03"/"001", while the animation frames
                // come from "03"/"080"; each button is 85x110 with icon and text stacked
                // vertically.
                final KPushButton button = new KPushButton("Rotation " + i,
                        FAN_MULTIPART.getFrame(0), false);
                button.setSize(85, 110);
                button.setPosition(x, y);
                button.setVerticalArrangement(true);
                // Passing false leaves the animation stopped and unattached, so nothing moves
                // until the first short release.
                final KIconAnimation animation = createRotationAnimation(
                        MULTIPART_FAN, false);
                scene.addItem(button);
                button.addKActionListener(new KActionAdapter() {
                    // Per-button flag, flipped after every short release, so releases alternate
                    // between starting and stopping the animation.
                    private boolean animStarted;

                    @Override
                    public void releasedShort(KAction action) {
                        // A second release stops the attached animation and detaches it with null;
                        // the next release re-attaches the same animation object and restarts it
                        // for ROTATION_DURATION.
                        if (animStarted) {
                            KIconAnimation anim = button.getIconAnimation();
                            if (anim != null) {
                                anim.stop();
                                button.setIconAnimation(null);
                            }
                        } else {
                            button.setIconAnimation(animation);
                            animation.start(KTest.ROTATION_DURATION);
                        }
                        animStarted = !animStarted;
                    }
                });
            }
        } else {
            createPanel(scene);
        }
    }

    /**
     * The panel is sized to the screen, added to the scene, filled by createPanel(KPanel), stored
     * in rootPanel and returned.
     */
    public static KPanel createPanel(QGraphicsScene scene) {
        rootPanel = new KPanel();
        rootPanel.setSize(KUtils.getScreenSizeF());
        scene.addItem(rootPanel);

        createPanel(rootPanel);

        return rootPanel;
    }

    /**
     * Convenience overload that also starts the animation, unless KTest.NO_ANIMATION is set.
     */
    private static KIconAnimation createRotationAnimation(
            KMultipartImage multipartImage) {
        return createRotationAnimation(multipartImage, true);
    }

    private static KIconAnimation createRotationAnimation(
            KMultipartImage multipartImage, boolean start) {

        KIconAnimation anim;
        // With image arrays the animation is built from the multipart image with 0 and the negated
        // frame count; otherwise it uses the shared KTest.ROTATION_FRAMES.
        if (KTest.ANIMATION_IMAGE_ARRAY) {
            anim = new KIconAnimation(multipartImage, 0, -multipartImage
                    .frameCount());
        } else {
            anim = new KIconAnimation(KTest.ROTATION_FRAMES);
        }

        // When start is false or NO_ANIMATION is set, the animation is returned stopped and the
        // caller must start it.
        if (!KTest.NO_ANIMATION && start) {
            anim.start(KTest.ROTATION_DURATION);
        }

        return anim;
    }

    /**
     * Toggle button labelled "Opacity1" with icon and text stacked, no normal or pressed
     * background and a size of 85x110; its animation is attached stopped and runs only when a
     * rising edge arrives.
     */
    private static KToggleButton createOpacityAnimation1(QPixmap icon1,
            QPixmap icon2, QPixmap icon3, final KMultipartImage multipartImage) {
        final KToggleButton opacityButton = new KToggleButton("Opacity1",
                icon1);
        opacityButton.setVerticalArrangement(true);
        opacityButton.setBackground((QPixmap) null);
        opacityButton.setPressedBackground((QPixmap) null);
        opacityButton.setSize(85, 110);

        final KIconAnimation opacityButtonAnim;
        // The image-array variant shows multipart frame 0 and animates over frames 0 to 20; the
        // other shows icon1 and animates between icon2 and icon3 with the arguments 0 and 100.
        if (KTest.ANIMATION_IMAGE_ARRAY) {
            opacityButton.setIcon(multipartImage.getFrame(0));
            opacityButtonAnim = new KIconAnimation(multipartImage, 0, 20);
        } else {
            opacityButton.setIcon(icon1);
            opacityButtonAnim = new KIconAnimation(icon2, icon3, 0, 100);
        }
        opacityButton.setIconAnimation(opacityButtonAnim);
        opacityButton.addKActionListener(new KActionAdapter() {

            @Override
            public void risingEdge(KAction action) {
                KToggleButton button = (KToggleButton) action.getSource();
                // The second argument is the negation of the button's toggle state as read when
                // the rising edge is handled, so the animation run depends on whether the button
                // is toggled at that moment.
                opacityButtonAnim
                        .start(KTest.OPACITY_DURATION, !button.isToggled());
            }
        });

        return opacityButton;
    }

    /**
     * Same look as createOpacityAnimation1, but the button is labelled "Opacity2" and built
     * without an icon, and its animation subclass restarts itself when it finishes, giving a
     * back-and-forth loop while the button stays toggled.
     */
    private static KToggleButton createOpacityAnimation2(QPixmap icon1,
            QPixmap icon2, QPixmap icon3, final KMultipartImage multipartImage) {
        final KToggleButton opacityButton2 = new KToggleButton("Opacity2", false);
        opacityButton2.setVerticalArrangement(true);
        opacityButton2.setBackground((QPixmap) null);
        opacityButton2.setPressedBackground((QPixmap) null);
        opacityButton2.setSize(85, 110);

        final KIconAnimation opacityButtonAnim;
        if (KTest.ANIMATION_IMAGE_ARRAY) {
            opacityButton2.setIcon(multipartImage.getFrame(0));
            opacityButtonAnim = new KIconAnimation(multipartImage, 0, 100) {
                // Per-animation direction flag: the first finish sets it to true and restarts, the
                // second sets it back to false, and so on, until the button is untoggled or
                // NO_ANIMATION is set.
                private boolean animationInvert;

                @Override
                protected void iconAnimationFinished() {
                    if (!KTest.NO_ANIMATION && opacityButton2.isToggled()) {
                        animationInvert = !animationInvert;
                        start(KTest.OPACITY_DURATION, animationInvert);
                    }
                };
            };
        } else {
            opacityButton2.setIcon(icon1);
            // Pixmap variant of the same self-restarting animation, run between icon2 and icon3
            // instead of multipart frames.
            opacityButtonAnim = new KIconAnimation(icon2, icon3, 0, 100) {
                private boolean animationInvert;

                @Override
                protected void iconAnimationFinished() {
                    if (!KTest.NO_ANIMATION && opacityButton2.isToggled()) {
                        animationInvert = !animationInvert;
                        start(KTest.OPACITY_DURATION, animationInvert);
                    }
                };
            };
        }
        opacityButton2.setIconAnimation(opacityButtonAnim);
        opacityButton2.addKActionListener(new KActionAdapter() {

            @Override
            public void risingEdge(KAction action) {
                KToggleButton button = (KToggleButton) action.getSource();
                // A rising edge begins the loop; later finishes are handled by
                // iconAnimationFinished above.
                opacityButtonAnim
                        .start(KTest.OPACITY_DURATION, !button.isToggled());
            }
        });

        return opacityButton2;
    }

    /**
     * Fills the panel with three columns of 200-wide buttons at x = 10, 220 and 430, each column
     * starting at y = 10 with rows 60 apart. The "Open CF" toggle in the third column clears the
     * panel and, depending on its toggle state, calls this method again to rebuild every button.
     */
    public static void createPanel(final KPanel panel) {
        new QBrush(new QColor(31, 42, 56));

        final KMultipartImage MULTIPART_FAN = KSkinManager.getImage("03",
                "080");
        final QPixmap MULTIPART_FAN2 = KTest
                .getQPixmap("03_001_40_40_def_light_multipart3.png");
        // FAN_ICON is taken from the multipart3 pixmap by KTest.getMultipartPixmap with the
        // arguments 1, 80 and 80, and is the icon shared by most buttons below.
        final QPixmap FAN_ICON = KTest.getMultipartPixmap(MULTIPART_FAN2, 1,
                80, 80);
        KTest.getQPixmap("03_001_40_40_def_light_multipart2.png");

        final QPixmap LIGHT_ICON = KTest.getQPixmap(LIGHT);
        final QPixmap LIGHT_ICON_OPACITY1 = KTest.getQPixmap(LIGHT2);
        final QPixmap LIGHT_ICON_OPACITY2 = KTest.getQPixmap(LIGHT3);

        final KToggleButton opacityButton2;
        final KToggleButton opacityButton;
        double xPos = 10;
        double yPos = 10;

        // Icon-only button (null text) whose rotation animation starts at once; its first listener
        // implements every KActionListener callback and only prints the event name.
        KPushButton buttonIcon = new KPushButton(null, KTest
                .getQPixmap("light.png"), false);
        buttonIcon.setSize(100, 50);
        buttonIcon.setInsets(new KInsets(5, 0, 15, 0));
        buttonIcon.setRTL(false);
        buttonIcon.setIconAnimation(createRotationAnimation(MULTIPART_FAN));
        buttonIcon.setData(3, true);
        buttonIcon.addKActionListener(new KActionListener() {
            public void risingEdge(KAction action) {
                System.out.println("--risingEdge--");
            }

            public void releasedShort(KAction action) {
                System.out.println("--releasedShort--");
            }

            public void releasedLong(KAction action) {
                System.out.println("--releasedLong--");
            }

            public void longPress(KAction action) {
                System.out.println("--longPress--");
            }
        });
        panel.add(buttonIcon);
        buttonIcon.setPosition(xPos, yPos);

        yPos += 60;

        // Text-only link button, laid out right to left; buttonIcon's second listener below
        // changes its text.
        final KPushButton buttonText = new KPushButton("Link", null, false);
        buttonText.setSize(200, 50);
        buttonText.setRTL(true);
        buttonText.setLinkButton(true);
        panel.add(buttonText);
        buttonText.setPosition(xPos, yPos);

        yPos += 60;

        // buttonIcon gets a second listener here, so a rising edge on it both prints and renames
        // the link button.
        buttonIcon.addKActionListener(new KActionAdapter() {

            @Override
            public void risingEdge(KAction action) {
                buttonText.setText("Test Change");

            }
        });

        // Two buttons with the same text and icon, one left to right with 10-pixel side insets and
        // one right to left with no insets; the variable is reused for the second.
        KPushButton buttonNoWrap = new KPushButton("Button with long", FAN_ICON,
                false);
        buttonNoWrap.setSize(200, 50);
        buttonNoWrap.setInsets(new KInsets(0, 10, 0, 10));
        buttonNoWrap.setRTL(false);
        buttonNoWrap.setIconAnimation(createRotationAnimation(MULTIPART_FAN));

        panel.add(buttonNoWrap);
        buttonNoWrap.setPosition(xPos, yPos);

        yPos += 60;

        buttonNoWrap = new KPushButton("Button with long", FAN_ICON, false);
        buttonNoWrap.setSize(200, 50);
        buttonNoWrap.setRTL(true);
        buttonNoWrap.setIconAnimation(createRotationAnimation(MULTIPART_FAN));

        panel.add(buttonNoWrap);
        buttonNoWrap.setPosition(xPos, yPos);

        yPos += 60;

        // opacityButton2 is built here but placed in the second column further down, because it
        // must be assigned before buttonSetText's listener captures it.
        opacityButton2 = KPushButtonTest.createOpacityAnimation2(LIGHT_ICON,
                LIGHT_ICON_OPACITY1, LIGHT_ICON_OPACITY2, MULTIPART_FAN);
        opacityButton = KPushButtonTest.createOpacityAnimation1(LIGHT_ICON,
                LIGHT_ICON_OPACITY1, LIGHT_ICON_OPACITY2, MULTIPART_FAN);
        panel.add(opacityButton);
        opacityButton.setPosition(xPos, yPos);

        yPos += 60;

        // //////////////////////////////////////////////////////////

        yPos = 10;

        // Second column: x moves from 10 to 220 and y restarts at 10.
        xPos += 210;

        final KPushButton buttonSetText = new KPushButton("Set Light %",
                FAN_ICON, false);
        buttonSetText.setSize(200, 50);
        buttonSetText.setRTL(false);
        buttonSetText.setFitToTextSize(true);
        buttonSetText.addKActionListener(new KActionAdapter() {
            // Counter starts at 10 and grows by 10 per rising edge; the first press shows "Set
            // Light 10", the tenth "Set Light 100", after which opacity is 110 and further presses
            // change nothing.
            private int opacity = 10;

            @Override
            public void risingEdge(KAction action) {
                if (opacity <= 100) {
                    buttonSetText.setText("Set Light " + opacity);
                    // Every counted press sets the same frame range, 0 to 50, on opacityButton2's
                    // animation, whatever the counter value.
                    opacityButton2.getIconAnimation().setFrameRange(0, 50);
                    opacity += 10;
                }
            }
        });
        buttonSetText.setIconAnimation(createRotationAnimation(MULTIPART_FAN));
        panel.add(buttonSetText);
        buttonSetText.setPosition(xPos, yPos);

        yPos += 60;

        KPushButton buttonCenteredText = new KPushButton("Button with long",
                FAN_ICON, false);
        buttonCenteredText.setSize(200, 50);
        buttonCenteredText.setInsets(new KInsets(0, 20, 0, 20));
        buttonCenteredText.setRTL(true);
        buttonCenteredText.setIconAnimation(createRotationAnimation(MULTIPART_FAN));
        buttonCenteredText.setFitToTextSize(true);
        panel.add(buttonCenteredText);
        buttonCenteredText.setPosition(xPos, yPos);

        yPos += 60;

        KPushButton buttonSetText2 = new KPushButton("Change Text ?", null,
                false);
        // Extra skin icon "02"/"100" drawn at (180, 15) inside the 200-wide button; a rising edge
        // and a short release each set a different text.
        buttonSetText2.setAdditionalIcon(KSkinManager.getImage("02", "100"));
        buttonSetText2.setAdditionalIconPos(new KPoint(180, 15));
        buttonSetText2.setSize(200, 50);
        buttonSetText2.addKActionListener(new KActionAdapter() {

            @Override
            public void risingEdge(KAction action) {
                KPushButton button = (KPushButton) action.getSource();
                button.setText("Change Text 2");
            }

            @Override
            public void releasedShort(KAction action) {
                KPushButton button = (KPushButton) action.getSource();
                button.setText("Change Text 3");
            }
        });
        panel.add(buttonSetText2);
        buttonSetText2.setPosition(xPos, yPos);

        yPos += 60;

        KPushButton buttonSetIcon = new KPushButton("Change Icon", FAN_ICON,
                false);
        buttonSetIcon.setSize(200, 50);
        buttonSetIcon.setIconAnimation(createRotationAnimation(MULTIPART_FAN));
        // A rising edge shows a5.png and a short release shows a4.png, while a long press turns on
        // the lock icon, which no listener here turns off.
        buttonSetIcon.addKActionListener(new KActionAdapter() {

            @Override
            public void risingEdge(KAction action) {
                KPushButton button = (KPushButton) action.getSource();
                button.setIcon(KTest.getQPixmap("a5.png"));
                System.out.println("risingEdge");
            }

            @Override
            public void releasedShort(KAction action) {
                KPushButton button = (KPushButton) action.getSource();
                button.setIcon(KTest.getQPixmap("a4.png"));
                System.out.println("releasedShort");
            }

            @Override
            public void longPress(KAction action) {
                KPushButton button = (KPushButton) action.getSource();
                button.setShowLockIcon(true);
                System.out.println("longPress");
            }

            @Override
            public void releasedLong(KAction action) {
                System.out.println("releasedLong");
            }

        });
        panel.add(buttonSetIcon);
        buttonSetIcon.setPosition(xPos, yPos);

        yPos += 60;

        panel.add(opacityButton2);
        opacityButton2.setPosition(xPos, yPos);

        yPos += 60;

        // //////////////////////////////////////////////////////////

        yPos = 10;

        // Third column: x becomes 430 and y restarts at 10.
        xPos += 210;

        // A rising edge tints the text red-brown, a long press sets "Press Event", and a long
        // release sets "Release Event" and clears the tint by passing null.
        final KPushButton buttonLongPress = new KPushButton("Long Press",
                FAN_ICON, false, true);
        buttonLongPress.setSize(200, 50);
        buttonLongPress.setShowShadowOnPress(true);
        buttonLongPress.setIconAnimation(createRotationAnimation(MULTIPART_FAN));
        buttonLongPress.addKActionListener(new KActionAdapter() {

            @Override
            public void longPress(KAction action) {
                KPushButton button = (KPushButton) action.getSource();
                button.setText("Press Event");
            }

            @Override
            public void releasedLong(KAction action) {
                KPushButton button = (KPushButton) action.getSource();
                button.setText("Release Event");
                button.setForeground(null);
            }

            @Override
            public void risingEdge(KAction action) {
                KPushButton button = (KPushButton) action.getSource();
                button.setForeground(new QColor(175, 45, 15));
            }
        });
        panel.add(buttonLongPress);
        buttonLongPress.setPosition(xPos, yPos);

        yPos += 60;

        // Disabled from the start, so its rotation animation and looks can be checked in the
        // disabled state.
        KPushButton disabledButton = new KPushButton("Disabled", FAN_ICON,
                false);
        disabledButton.setSize(200, 50);
        disabledButton.setEnabled(false);
        disabledButton.setIconAnimation(createRotationAnimation(MULTIPART_FAN));
        panel.add(disabledButton);
        disabledButton.setPosition(xPos, yPos);

        yPos += 60;

        disabledButton = new KPushButton("Set Disabled", FAN_ICON, false);
        disabledButton.setSize(200, 50);
        disabledButton
                .setIconAnimation(createRotationAnimation(MULTIPART_FAN));
        disabledButton.setFunctionLineColor(new QColor(185, 115, 115),
                new QColor(115, 115, 185));

        disabledButton.setAdditionalIcon(KSkinManager.getImage("02", "100"));
        disabledButton.setAdditionalIconPos(new KPoint(180, 15));
        disabledButton.setDisabledForeground(new QColor(175, 145, 115));

        // Pressing "Set Disabled" disables the button itself; only the "Align Left" button below
        // enables it again.
        disabledButton.addKActionListener(new KActionAdapter() {

            @Override
            public void risingEdge(KAction action) {
                KPushButton button = (KPushButton) action.getSource();
                button.setEnabled(false);
            }
        });
        // Final alias needed because disabledButton is reassigned and so cannot be captured by the
        // listener below.
        final KPushButton disabledButton2 = disabledButton;

        panel.add(disabledButton);
        disabledButton.setPosition(xPos, yPos);

        yPos += 60;

        final KPushButton alignButton = new KPushButton("Align Left", FAN_ICON,
                false);
        alignButton.setSize(200, 50);
        alignButton.setRTL(true);
        alignButton.setIconAnimation(createRotationAnimation(MULTIPART_FAN));
        alignButton.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        alignButton.setInsets(new KInsets(0, 20, 0, 10));
        alignButton.addKActionListener(new KActionAdapter() {

            @Override
            public void risingEdge(KAction action) {
                // Besides re-enabling "Set Disabled", each rising edge paints this button's
                // background red.
                alignButton.setBackgroundBrush(new QBrush(QColor.red));
                disabledButton2.setEnabled(true);
            }
        });
        panel.add(alignButton);
        alignButton.setPosition(xPos, yPos);

        yPos += 60;

        // Toggle button, left-aligned with wide right inset; its listener removes every child of
        // the panel and rebuilds them only when the button reads as not toggled.
        final KToggleButton alignButton2 = new KToggleButton("Open CF",
                FAN_ICON, false);
        alignButton2.setSize(200, 50);
        alignButton2
                .setIconAnimation(createRotationAnimation(MULTIPART_FAN));
        alignButton2.setRTL(false);
        alignButton2.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        alignButton2.setInsets(new KInsets(10, 20, 10, 80));
        alignButton2.addKActionListener(new KActionAdapter() {

            @Override
            public void risingEdge(KAction action) {
                panel.removeAll();
                if (!alignButton2.isToggled()) {
                    // The rebuild creates a fresh set of buttons, including a new "Open CF", so
                    // the current button is no longer on the panel afterwards.
                    createPanel(panel);
                }

            }
        });
        panel.add(alignButton2);
        alignButton2.setPosition(xPos, yPos);

        yPos += 60;

    }

    /**
     * Prints every system property whose key starts with "cp." between two separator lines before
     * the GUI starts.
     */
    public static void main(String[] args) {
        Iterator sysPropsIter = System.getProperties().entrySet()
                .iterator();
        System.out.println("----------------------------");
        while (sysPropsIter.hasNext()) {
            Map.Entry en = (Map.Entry) sysPropsIter.next();
            String key = (String) en.getKey();
            if (key.startsWith("cp.")) {
                System.out.println(key + "=" + en.getValue());
            }
        }
        System.out.println("----------------------------");

        // QApplication must be initialized before any pixmap or graphics item is created; the
        // options select the raster graphics system, an 800x480 window at the origin and the
        // windows style.
        QApplication
                .initialize(new String[] { "-graphicssystem", "raster",
                        "-geometry", "800x480+0+0", "-style", "windows" });

        KPushButtonTest app = new KPushButtonTest();

        // The test is built into the shared KTest.scene, then the shared view is shown.
        app.createKTest(KTest.scene);

        KTest.graphicsView.show();

        if (KTest.DUMP_FRS) {
            // invokeLater queues the benchmark start so it runs only once QApplication.exec has
            // begun processing events.
            QCoreApplication.invokeLater(new Runnable() {

                public void run() {
                    KBenchmarkTest.start();
                    System.out.println(">> KBenchmarkTest STARTED");
                }
            });
        }

        System.out.println("QApplication.exec()");
        // exec blocks until the application quits and returns its exit code, which is printed.
        int res = QApplication.exec();
        System.out.println("QApplication.exec() -> " + res);
    }
}
