package com.zennotec.cp.impl.gui.shell.waitcursor;

import com.trolltech.qt.gui.QApplication;

/**
 * Starts the animated wait cursor and reads its commands from standard input.
 * Optional arguments: cycle time in ms, image path, mask path.
 */
public class LinCursor {

    
    public static void main(String[] args)
    {
        if (args != null && args.length > 0) {
            // Arguments are positional: cycle in ms, image path, mask path. Each later one is read
            // only when the earlier ones are present.
            AnimLabel.ROUND_CYCLE = Integer.parseInt(args[0]);
            if (args.length > 1) {
                AnimLabel.IMAGE_PATH = args[1];
                if (args.length > 2) {
                    AnimLabel.IMAGE_MASK_PATH = args[2];
                }
            }
        }
        
        // These options are passed to Qt itself and are not taken from the command line.
        String[] qargsb = { "-graphicssystem", "raster", "-style", "windows" };
        QApplication.initialize(qargsb);
        AnimLabel.initLabel();
        
        final CommandInterpreter cliIntrpreter = new CommandInterpreter();
        final Thread cliInterpreterThread = new Thread(cliIntrpreter, "CLI interpreter");
        // Daemon thread, so it does not keep the JVM alive after the Qt event loop ends:
        cliInterpreterThread.setDaemon(true);
        cliInterpreterThread.start();
        
        // This blocks until the interpreter's quit command calls QCoreApplication.exit(0).
        QApplication.exec();
    }

}
