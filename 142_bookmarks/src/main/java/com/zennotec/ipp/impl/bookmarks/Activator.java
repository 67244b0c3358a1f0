/*
 * On bundle start, records the shared instance, hands the BundleContext to
 * CPBookmarksResourceProviderImpl through its static field, and copies each file under the
 * bundle's "resources" folder into the bundle's data area, where the provider later reads
 * localization files. The copy runs only when the data area is still empty, so files already
 * extracted are left alone. Each entry is copied on its own, and a failure is logged without
 * stopping the rest. log goes through the shared instance, so it works only between start and
 * stop.
 */
package com.zennotec.ipp.impl.bookmarks;

import com.zennotec.ipp.core.objects.Status;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

    private static final String RESOURCE_BASE = "resources";

    // The plug-in ID
    public static final String PLUGIN_ID = "com.zennotec.ipp.bookmarks";

    // The shared instance
    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        // Must be set before findEntries and extractFile run, since both reach the bundle through
        // this static field.
        CPBookmarksResourceProviderImpl.bc = context;
        // do not extract the resources if they are already there
        if (context.getDataFile("").list().length > 0)
            return;
        // Searches recursively with the pattern "*", so directory entries come back as well;
        // extractFile skips them.
        Enumeration<URL> entries = findEntries(RESOURCE_BASE, "*", true);
        if (entries == null)
            return;
        while (entries.hasMoreElements()) {
            URL entry = entries.nextElement();
            String targetPath = entry.getPath();
            try {
                extractFile(CPBookmarksResourceProviderImpl.bc, entry, targetPath);
            } catch (Exception e) {
                log(4, getClass().getName() + " failed to extract: " + entry, e);
            }
        }
    }


    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    private Enumeration<URL> findEntries(String path, String filePattern,
            boolean recurse) {
        return CPBookmarksResourceProviderImpl.bc.getBundle().findEntries(path, filePattern, recurse);
    }

    private void extractFile(BundleContext bc, URL entry, String target)
            throws IOException {
        // ignore directory URLs
        if (entry.getPath().endsWith("/")) //$NON-NLS-1$
            return;
        InputStream in = null;
        try {
            in = entry.openStream();
        } catch (Exception e) {
            // skip entries that cannot be opened
            return;
        }

        // make the target path relative to the resource base directory
        int resBase = target.indexOf(RESOURCE_BASE);
        // Traced: for "/resources/localization/singletons/x.properties" the base is at index 1, so
        // the substring starts at 1 + 9 + 1 = 11 and gives "localization/singletons/x.properties",
        // the layout the resource provider looks up.
        if (resBase != -1)
            target = target.substring(resBase + RESOURCE_BASE.length() + 1,
                    target.length());
        File targetFile = bc.getDataFile(target);
        File f = targetFile.getParentFile();
        // Creates any missing parent folders so the FileOutputStream can open a nested target.
        f.mkdirs();
        OutputStream out = null;
        try {
            // Passing false truncates an existing file instead of appending to it.
            out = new FileOutputStream(targetFile, false);
            int read = 0;
            byte[] buf = new byte[4096];
            while ((read = in.read(buf)) != -1)
                out.write(buf, 0, read);
        } finally {
            // Both streams are closed in finally even when copying fails; tryClosing accepts the
            // null out left behind when the output file cannot be opened.
            tryClosing(in);
            tryClosing(out);
        }
    }

    static void tryClosing(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Exception e) {
            // OK, can try to proceed
        }
    }

    public static void log(int status, String message, Throwable e) {
        getDefault().getLog().log(new Status(status, PLUGIN_ID, -1, message, null, e));
    }
}
