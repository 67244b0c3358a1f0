package com.zennotec.cp.app.gui.skin.image;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.skin.KSkinManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *  Skin image manager for packed skins (*.zip).
 */
public class ZipImageManager extends KImageManager {

    /**
     *  The skin archive.
     */
    private ZipFile zipFile;

    /**
     *  Constructor.
     *
     * @param  zipFileName   the resource that has the images
     */
    public ZipImageManager(File zipFileName) {
        super(zipFileName);

        try {
            // Failure to open the archive becomes an unchecked exception, so the factory method
            // never returns a manager without one.
            zipFile = new ZipFile(zipFileName);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot load archive: " + zipFileName);
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    protected void loadImageMap(boolean loadImages) {
        for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) e.nextElement();
            if (entry.isDirectory()) {
                // Directory entry names end in '/', so the section name from parseSectionName
                // keeps that trailing slash.
                String[] sectionInfo = parseSectionName(entry.getName());

                KImageSection section = new KImageSection(sectionInfo[0], entry.getName(), sectionInfo[1]);
                sections.put(section.getId(), section);

                loadImages(section, entry, loadImages);
            }
        }
    }

    /**
     *  Load list of available images and metadata from the archive.
     *
     * @param  section     the image section
     * @param  folder      the folder where the images are
     * @param  loadImages  should the images be loaded and cached in memory
     */
    private void loadImages(KImageSection section, ZipEntry folder, boolean loadImages) {
        String sectionPath = folder.getName();

        // The directory entry name already ends in '/', so the metadata name is appended directly.
        ZipEntry metadataEntry = zipFile.getEntry(folder.getName() + "frames.metadata");
        Hashtable metadata = new Hashtable(0);
        if (metadataEntry != null) {
            try {
                metadata = parseMetadata(zipFile.getInputStream(metadataEntry));
            } catch (IOException e) {
                // Ignore
            }
        }

        // Get entries with the path of the active section
        for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
            ZipEntry entry = (ZipEntry) e.nextElement();

            String name = entry.getName();
            // Nested folders inside a section also match this prefix and are parsed as images of
            // the same section.
            if (!name.endsWith(("frames.metadata")) && !entry.isDirectory() && name.startsWith(sectionPath)) {

                String[] parsed = null;
                try {
                    // Only the part after the last '/' is parsed, so the section folder prefix
                    // does not shift the fixed positions.
                    parsed = parseImageName(name.substring(name.lastIndexOf('/') + 1));
                } catch (StringIndexOutOfBoundsException ex) {
                    Logger.error("Cannot parse image file name (wrong format or unexpected image):" + name);
                    continue;
                }

                KImageInfo imageInfo = new KImageInfo(section, parsed[0],
                        Integer.parseInt(parsed[1]), Integer.parseInt(parsed[2]),
                        name, parsed[3],
                        (String) metadata.get(name.substring(name.lastIndexOf("/") + 1)));
                section.addImageInfo(imageInfo);

                if (loadImages) {
                    KSkinManager.getImage(imageInfo.getSection().getId(), imageInfo.getId());
                }
            }
        }
    }


    /**
     *  Get the input stream of an image.
     *
     * @param  path  the image name
     * @return       InputStream
     */
    protected InputStream getImage(String path) {
        ZipEntry entry;
        try {
            entry = zipFile.getEntry(path);
            if (entry == null) {
                // Thrown only to reach the shared logging below; callers receive null instead.
                throw new IllegalArgumentException("ERROR in skin ZIP - entry not found: '" + path + "'");
            }
            return zipFile.getInputStream(entry);
        } catch (Exception e) {
            Logger.error("Cannot read zip entry " + path, e);
        }
        return null;
    }
}
