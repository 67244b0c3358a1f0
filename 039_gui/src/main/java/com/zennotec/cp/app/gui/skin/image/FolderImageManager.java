package com.zennotec.cp.app.gui.skin.image;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.skin.KSkinManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 *  Skin image manager for unpacked skins.
 */
public class FolderImageManager extends KImageManager {

    /**
     *  Constructor.
     *
     * @param  imagesFolder  the folder that has the images
     */
    protected FolderImageManager(File imagesFolder) {
        // The folder must already exist; the factory method only picks this class for existing
        // directories.
        super(imagesFolder);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    protected void loadImageMap(boolean loadImages) {
        // Every subdirectory is taken as one section, and its name must follow the section name
        // format or parsing throws.
        File[] files = imagesFolder.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                String[] sectionInfo = parseSectionName(files[i].getName());

                // The directory name itself is kept as the section path, so image paths are
                // resolved relative to the images folder.
                KImageSection section = new KImageSection(sectionInfo[0], files[i].getName(), sectionInfo[1]);
                sections.put(section.getId(), section);

                loadImages(section, files[i], loadImages);
            }
        }
    }

    /**
     *  Load list of available images and metadata from the folder
     *
     * @param  section     the image section
     * @param  folder      the folder where the images are
     * @param  loadImages  should the images be loaded and cached in memory
     */
    private void loadImages(KImageSection section, File folder, boolean loadImages) {
        File[] imageFiles = folder.listFiles();
        // Load images metadata from file
        File metadataFile = new File(folder, "frames.metadata");
        // An empty table keeps lookups working when the metadata file is missing or cannot be
        // parsed, so images simply get no frame list.
        Hashtable metadata = new Hashtable(0);
        if (metadataFile.exists()) {
            try {
                metadata = parseMetadata(new FileInputStream(metadataFile));
            } catch (Exception e) {
                // Ignore
            }
        }

        for (int i = 0; i < imageFiles.length; i++) {
            // Only plain files with at least one '_' are treated as images, which also skips the
            // metadata file.
            if (!imageFiles[i].isDirectory()
                    && imageFiles[i].getName().indexOf('_') != -1) {

                String name = imageFiles[i].getName();
                String[] parsed = null;
                try {
                    // A name without '/' gives index -1, so the whole name is parsed; a name too
                    // short for the expected positions throws and is skipped.
                    parsed = parseImageName(name.substring(name.indexOf('/') + 1));
                } catch (StringIndexOutOfBoundsException ex) {
                    Logger.error("Cannot parse image file name (wrong format or unexpected image):" + name);
                    continue;
                }

                // A non-numeric part in either number throws NumberFormatException, which is not
                // caught here and aborts the whole load.
                KImageInfo imageInfo = new KImageInfo(section, parsed[0],
                        Integer.parseInt(parsed[1]), Integer.parseInt(parsed[2]),
                        section.getPath() + "/" + name, parsed[3],
                        (String) metadata.get(name));
                section.addImageInfo(imageInfo);

                if (loadImages) {
                    // Preloading goes through the skin manager so the image lands in its cache,
                    // which needs the image info to be registered first.
                    KSkinManager.getImage(imageInfo.getSection().getId(), imageInfo.getId());
                }
            }
        }
    }


    /**
     *  Get the input stream of the image.
     *
     * @param  path  the image path
     * @return       InputStream the input stream
     */
    protected InputStream getImage(String path) {
        try {
            // The path is relative to the images folder, as built from the section path and file
            // name.
            return new FileInputStream(new File(imagesFolder, path));
        } catch (FileNotFoundException e) {
            Logger.error("Image file not found: " + path, e);
            return null;
        }
    }
}
