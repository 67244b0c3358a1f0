/*
 * Reads commands line by line from standard input and turns them into calls on AnimLabel's static
 * methods. The first space-separated word picks the command (quit, reload, show or hide), and
 * other words are ignored. show may carry two integer coordinates, which getParam reads. The loop
 * runs until quit, end of input, an interrupted sleep or interrupt() sets interrupted.
 */
package com.zennotec.cp.impl.gui.shell.waitcursor;

import com.trolltech.qt.core.QCoreApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class CommandInterpreter implements Runnable
{
    private boolean interrupted = false;
    private BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

    public void run() {
        String line = "";
        String command = "";
        while (!interrupted) {
            try {
                line = reader.readLine();
                // End of input: the shell that wrote the commands is gone, so the cursor quits.
                if (line == null) {
                    line = "quit";
                }
                // An empty line is skipped after a short sleep.
                if (line == null || line.length() == 0) {
                    // We sleep for 50ms to avoid a Tight Loop issue:
                    try { Thread.sleep(50); } catch (InterruptedException ex) {
                        // An interrupt during the sleep ends the loop.
                        interrupted = true;
                    }
                    continue;
                }
                command = getCommand(line);
                System.out.println("Command: " + command);
                if ("quit".equals(command)) {
                    AnimLabel.hideLabel(); // Ensure icon is hidden
                    interrupted = true;
                    // Ends the Qt event loop, so the application returns from exec.
                    QCoreApplication.exit(0);
                } else if ("reload".equals(command)) {
                    AnimLabel.reload();
                } else if ("show".equals(command)) {
                    // Index 0 is the first word after the command, e.g. "show 100 200" gives x
                    // "100" and y "200"; a show with only one coordinate shows nothing.
                    String xS = getParam(line, 0);
                    if (xS == null) {
                        AnimLabel.showLabel();
                    } else {
                        String yS = getParam(line, 1);
                        if (yS != null) {
                            int x = Integer.parseInt(xS);
                            int y = Integer.parseInt(yS);
                            AnimLabel.showLabelAt(x, y);
                        }
                    }
                } else if ("hide".equals(command)) {
                    AnimLabel.hideLabel();
                } // else ignore other input
            } catch (IOException ex) {
                // A read failure is logged and the loop keeps reading.
                System.err.println("[WEBVIEW] Error executing command: " + command);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the text before the first space, e.g. "show 10 20" gives "show", or the whole line
     * if it has no space.
     */
    private static String getCommand(String line) {
        int end = line.indexOf(' ');
        if (end == -1)
            return line;
        return line.substring(0, end);
    }

    /**
     * Skips index+1 spaces, then returns up to the next space. For "show 10 20" with index 1: the
     * first space is at 4, so start is 5; the next is at 7, so start is 8; there is no further
     * space, so the result is "20". A missing space (-1) or a space at position 0 gives null.
     */
    private static String getParam(String line, int index) {
        int start = 0;
        for (int i = 0; i <= index; i++) {
            start = line.indexOf(' ', start);
            if (start<=0)
                return null;
            start++;
        }
        int end = line.indexOf(' ', start);
        if (end == -1)
            return line.substring(start);
        return line.substring(start, end);
    }

    public static void main(String[] args)
    {
        // Prints null: after the space at 4, no second space follows.
        System.out.println(getParam("show 6", 1));
    }
        
    /**
     * Takes effect only when the loop next checks the flag, after the current readLine returns.
     */
    public void interrupt() {
        interrupted = true;
    }
}
