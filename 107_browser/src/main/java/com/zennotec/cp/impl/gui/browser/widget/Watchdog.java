/*
 * Polls the process's own resident memory from /proc/self/status every interval milliseconds on
 * whatever thread runs it, and asks the Qt application to exit once the value exceeds limit
 * kilobytes. The loop ends then or after stop() sets the shared flag, and run() clears the flag on
 * the way out.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.trolltech.qt.core.QCoreApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Thread that runs in the background and looks after the health of the app
 * Will request shutdown if the resident memory (in kB) exceeds the given limit
 */
class Watchdog implements Runnable {

    private int interval, limit;
    boolean interrupted = false;

    public Watchdog(int interval, int limit) {
        this.interval = interval;
        this.limit = limit;
    }

    public void stop() {
        interrupted = true;
    }

    public void run() {

        while (!interrupted) {
            try {
                if (getVmRss() > limit) {
                    interrupted = true;
                    QCoreApplication.exit();
                }
                Thread.sleep(interval);
            } catch (Exception ex) {}
        }
        interrupted = false;
    }

    private int getVmRss() throws Exception {

        File f = new File("/proc/self/status");
        String line = null;
        int vmRss = 0;
        FileInputStream fis = new FileInputStream(f);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

        do {
            line = reader.readLine();
        } while(!line.startsWith("VmRSS"));

        // The number sits between the first space and the "kB" unit, and trim drops the padding,
        // so "VmRSS:     1234 kB" gives 1234.
        vmRss = Integer.parseInt(line.substring(line.indexOf(' '), line.indexOf("kB")).trim());

        fis.close();
        return vmRss;
    }

}
