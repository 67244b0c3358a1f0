/*
 * Drives a wait-cursor child process by writing one-line text commands to it: show x y, hide,
 * reload and quit. The constructor launches the process at once. skinChanged writes the skin's
 * loading image and mask to the two files whose paths were given at launch, then sends reload.
 * show and hide calls are filtered by a numeric type, so that only a hide with a type equal to or
 * above the current one removes the cursor. If the process exits without release having been
 * called, onClose starts a new one and reloads it.
 */
package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QPixmap;

/**
 * Shows the wait cursor in a separate process, which is controlled through
 * text commands written to its input. On Linux the native "qt-wait-app" can be
 * used instead of the Java cursor process.
 */
public class LinAnimatedCursor implements AnimatedCursor,
        TerminalMonitoredProcessCallback {
    /**
     * Read once from the system property when the class loads; when true, every command sent and
     * every line received is echoed to standard output.
     */
    public static final boolean DEBUG = Boolean
            .getBoolean("cp.anim.cursor.debug");

    /**
     * Takes effect only on Linux, where it replaces the Java cursor process with the qt-wait-app
     * command.
     */
    public static final boolean USE_NATIVE = Boolean
            .getBoolean("cp.anim.cursor.ext");

    /**
     * Passed to TerminalMonitoredProcess as its monitor delay.
     */
    private static final long MON_DELAY = 1000;

    /**
     * Set by launch; if a launch throws, the field keeps whatever it held before.
     */
    private TerminalMonitoredProcess process;

    /**
     * Both image paths sit under the mbs.storage.root property, or the relative directory
     * bjestorage. They are passed to the process on its command line and overwritten by
     * skinChanged.
     */
    private static final String IMAGE_PATH = System.getProperty(
            "mbs.storage.root", "bjestorage") + "/loading.png";

    private static final String IMAGE_MASK_PATH = System.getProperty(
            "mbs.storage.root", "bjestorage") + "/mask.png";

    /**
     * The Java VM and class path of the cursor process on Linux; by default the running VM and its
     * class path, which holds the cursor classes and the Qt library.
     */
    private static final String JAVA = System.getProperty("cp.anim.cursor.java",
            System.getProperty("java.home") + "/bin/java");

    /**
     * Used only on Linux; on Windows, launch passes a fixed relative class path instead.
     */
    private static final String CLASSPATH = System.getProperty(
            "cp.anim.cursor.classpath", System.getProperty("java.class.path"));

    /**
     * Type of the icon currently shown, or -1 when hidden; a show while visible only replaces this
     * value.
     */
    int currentType = -1;

    /**
     * Icon size used for centring; both values start at 1 and take the loading image's width after
     * skinChanged.
     */
    int iconWidth = 1;

    int iconHeight = 1;

    /**
     * Set by release so that the resulting onClose does not relaunch the process.
     */
    boolean expectedStop=false;

    public LinAnimatedCursor() {
        launch();
    }

    @Override
    public void skinChanged() {
        // save new loading image
        QPixmap loading = KSkinManager.getSkinImage("06", "111");
        // The image is treated as square: its width sets both dimensions.
        iconWidth = iconHeight = loading.width();
        loading.save(IMAGE_PATH);
        loading.dispose();

        // save new mask
        QPixmap mask = KSkinManager.getImage("06", "135").getFrame(0);
        // Frame 0 of the skin image is saved as the mask file.
        mask.save(IMAGE_MASK_PATH);

        // Sent only after both files are saved, so the process reloads the new images.
        reload();
    }

    private void reload() {
        try {
            if (DEBUG) {
                System.out.println("#anim TX: reload" );
            }
            process.write("reload\n");
        } catch (Exception e) {
            Logger.error("Cannot send reload command to AnimCursor.", e);
        }
    }

    private void launch() {
        // Sized for the Linux Java command line: JAVA, -noverify, two Qt properties, -cp, the
        // class path and the main class make 7 entries, and the 3 shared trailing arguments bring
        // it to 10. Windows lacks -noverify and needs 9.
        String[] args = new String[KUtils.isLinux() ? 10 : 9];
        int i = 0;
        if (KUtils.isLinux() && USE_NATIVE) {
            if (DEBUG) {
                System.out
                        .println("#anim: Using external application for wait cursor!");
            }
            // Native mode needs only the program name plus the 3 shared arguments, so the array is
            // replaced by one of length 4.
            args = new String[4];

            args[i++] = "qt-wait-app";
        } else {
            if (KUtils.isLinux()) {
                args[i++] = JAVA;
                args[i++] = "-noverify";
            } else {
                args[i++] = "javaw";
            }
               
            args[i++] = "-Dcom.trolltech.qt.verbose-loading=false";
            args[i++] = "-Dcom.trolltech.qt.library-path-override="
                    + System.getProperty("com.trolltech.qt.library-path-override");

            args[i++] = "-cp";
            if (KUtils.isLinux()) {
                args[i++] = CLASSPATH;
            } else {
                args[i++] = "../../../bundles/cp/cp.gui.shell.jar;../../../lib/qtjambi/qtjambi-win32.jar";
            }
            args[i++] = "com.zennotec.cp.impl.gui.shell.waitcursor.LinCursor";
        }
        // All variants end with the same three arguments, the round cycle value and the two image
        // paths; i now points just past the program-specific part.
        args[i++] = String.valueOf(AnimatedCursor.ROUND_CYCLE);
        args[i++] = IMAGE_PATH;
        args[i++] = IMAGE_MASK_PATH;
        try {
            // The process is watched at MON_DELAY and reports its output and closure back through
            // this object's callback methods.
            process = new TerminalMonitoredProcess(args, MON_DELAY, false, this);
        } catch (Exception e) {
            String line = "";
            for (int j = 0; j < args.length; j++) {
                line += args[j];
            }
            Logger.error("Cannot launch AnimCursor. cmdline=" + line, e);
        }
    }

    public void showWaitIcon(KComponent center, int type) {
        // Already visible: the new type is stored but nothing is sent, so the cursor stays where
        // the first show put it. For example, show(a, 1) then show(b, 2) leaves the icon centred
        // on a with type 2.
        if (currentType != -1) {
            currentType = type;
            return;
        }
        currentType = type;
        // show the cursor centered on the component or on the screen
        int xx =0, yy =0;
        if (center != null) {
            QRectF bounds = center.sceneBoundingRect();
            // Centres the icon on the component's scene rectangle. For bounds x=100, y=50, size
            // 200x100 and a 48-pixel icon, xx = 100 - 24 + 100 = 176 and yy = 50 - 24 + 50 = 76.
            xx = (int) (bounds.width()/2 - (iconWidth / 2) + bounds.x());
            yy = (int) (bounds.height()/2 - (iconHeight / 2) + bounds.y());
        } else {
            QSize screenSize = KUtils.getScreenSize();
            // Centres on the screen instead; an 800x480 screen with a 48-pixel icon gives 400 - 24
            // = 376 and 240 - 24 = 216.
            xx = (screenSize.width() / 2) - (iconWidth / 2);
            yy = (screenSize.height() / 2) - (iconHeight / 2);
        }
        try {
            if (DEBUG) {
                System.out.println("#anim TX: show " + xx + " " + yy);
            }
            process.write("show " + xx + " " + yy + "\n");
            
        } catch (Exception e) {
            Logger.error("Cannot send show command to AnimCursor.", e);
        }
    }

    public void hideWaitIcon(int type) {
        // A hide is ignored if its type is lower than the visible type, or if nothing is shown.
        // After a show of type 2, hide(1) does nothing, while hide(2) or hide(3) sends hide.
        if (type < currentType || currentType == -1) {
            return;
        }
        // Cleared before the write, so the icon counts as hidden even if sending fails.
        currentType = -1;
        try {
            if (DEBUG) {
                System.out.println("#anim TX: hide");
            }
            process.write("hide\n");
        } catch (Exception e) {
            Logger.error("Cannot send hide command to AnimCursor.", e);
        }
    }

    public void release() {
        // Must be set before quit is sent, so the onClose that follows does not relaunch.
        expectedStop=true;
        try {
            if (DEBUG) {
                System.out.println("#anim TX: quit");
            }
            process.write("quit\n");
        } catch (Exception e) {
            Logger.error("Cannot send quit command to AnimCursor.", e);
        }
        // The process is destroyed after quit is sent, whether or not that write succeeded.
        process.destroy();
    }

    /**
     * Lines from the process are only echoed in debug mode; nothing acts on their content.
     */
    public void onErrLine(String s, TerminalMonitoredProcess monitoredprocess) {
        if (DEBUG) {
            System.out.println("#anim RE:" + s);
        }
    }

    public void onOutLine(String s, TerminalMonitoredProcess monitoredprocess) {
        if (DEBUG) {
            System.out.println("#anim RX:" + s);
        }
    }

    /**
     * An unexpected exit starts a fresh process, and reload makes it pick up the current image
     * files.
     */
    public void onClose(MonitoredProcess monitoredprocess) {
        if (DEBUG) {
            System.out.println("#anim onClose() : " + monitoredprocess);
        }
        if (!expectedStop) {
            launch();
            reload();
        }
    }

    /**
     * A hang on close is only logged in debug mode; no relaunch happens here.
     */
    public void onCloseHang(MonitoredProcess monitoredprocess) {
        if (DEBUG) {
            System.out.println("#anim onCloseHang() : " + monitoredprocess);
        }
    }

}
