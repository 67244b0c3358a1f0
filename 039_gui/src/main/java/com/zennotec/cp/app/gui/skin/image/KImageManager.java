package com.zennotec.cp.app.gui.skin.image;

import com.zennotec.cp.app.gui.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 *  Abstract class for skin image manager.
 *  <p>
 *  Contains a map of sections with all references to the images.
 */
public abstract class KImageManager {

    /**
     *  Stores the resource where the images are located.
     */
    protected File imagesFolder;

    /**
     *  Structure that keeps the names of the sections and their ID.
     */
    protected Hashtable sections = new Hashtable();


    /**
     *  Factory method.
     *
     * @param  imagesResourceName  the resource that has the images
     * @return                     skin image manager instance
     */
    public static KImageManager getInstance(File imagesResourceName) {
        // A directory is served as an unpacked skin and any other existing file is opened as a zip
        // archive.
        if (imagesResourceName != null && imagesResourceName.exists()) {
            if (imagesResourceName.isDirectory()) {
                return new FolderImageManager(imagesResourceName);
            } else {
                return new ZipImageManager(imagesResourceName);
            }
        } else {
            Logger.error("Images folder does not exist!" + imagesResourceName);
            throw new IllegalArgumentException("Images folder does not exist!" + imagesResourceName);
        }
    }


    /**
     *  Get information about an image.
     *
     * @param  sectionId  the section ID number
     * @param  imageId    the image ID number
     * @return            KImageInfo
     */
    public KImageInfo getImageInfo(String sectionId, String imageId) {
        KImageInfo info = null;

        // Sections are keyed by the two-digit number from the folder name, so an unknown ID yields
        // null rather than an exception.
        KImageSection section = (KImageSection) sections.get(sectionId);
        if (section != null) {
            info = section.getImageInfo(imageId);
        }
        return info;
    }

    /**
     *  Get the input stream of an image.
     *
     * @param  sectionId  the section ID number
     * @param  imageId    the image ID number
     * @return            InputStream
     */
    public InputStream getImageStream(String sectionId, String imageId) {
        InputStream stream = null;

        KImageInfo info = getImageInfo(sectionId, imageId);
        if (info != null) {
            String path = info.getPath();
            // May still return null when the underlying file or entry cannot be opened.
            stream = getImage(path);
        }

        return stream;
    }

    protected KImageManager(File imagesFolder) {
        this.imagesFolder = imagesFolder;
    }

    /**
     *  Load the list of available images into memory.
     */
    public void loadImageMap() {
        // Preloading is off unless the system property is set to "true".
        boolean loadImages = Boolean.getBoolean("bje.cp.skin.images.preload");
        loadImageMap(loadImages);
    }

    /**
     *  @param  loadImages should the images be loaded and cached in memory
     *  @see    #loadImageMap()
     */
    protected abstract void loadImageMap(boolean loadImages);


    /**
     *  Get the input stream of the image.
     *
     * @param  path  the image path
     * @return       InputStream the input stream
     */
    protected abstract InputStream getImage(String path);


    /**
     *  Parse image section name.
     * <p>
     * Section name format: <b>12-Section name</b>.
     * <i>12</i> is the section number, <i>Section name</i> is the section name.
     *
     * @param  name  the section name to parse
     * @return       an array with section number and section name
     */
    protected String[] parseSectionName(String name) {
        String[] result = new String[2];
        // Names shorter than three characters throw StringIndexOutOfBoundsException; the character
        // at index 2 is taken as a separator and skipped. For "12-Buttons" this gives "12" and
        // "Buttons".
        result[0] = name.substring(0, 2);
        result[1] = name.substring(3);
        return result;
    }

    /**
     *  Parse image file name.
     * <p>
     * The name holds an ID at positions 3 to 5, followed from position 7 on by two
     * numbers and a last part, separated by '_' and ended by the file extension.
     *
     * @param  name  the image name string to parse
     * @return       [0] is the image ID, [1] and [2] are the two numbers, [3] is the
     *      part before the extension
     */
    protected String[] parseImageName(String name) {
        String[] result = new String[4];

        // save the image ID
        result[0] = name.substring(3, 6);

        // skip section ID number
        int start = 7;
        // save the first number
        int end = name.indexOf("_", start);
        // A missing '_' gives -1 and substring throws StringIndexOutOfBoundsException, which
        // callers use to skip such files.
        result[1] = name.substring(start, end);

        // save the second number
        start = end + 1;
        end = name.indexOf("_", start);
        // The last part must also be followed by an extension dot, or the next line throws.
        result[2] = name.substring(start, end);

        // save the part before the extension
        result[3] = name.substring(end + 1, name.indexOf(".", end));

        return result;
    }

    /**
     *  Parse images metadata.
     * <p>
     * Each line has the form <b>filename=frame list</b>.
     *
     * @param  in            InputStream with the metadata to parse
     * @return               Hashtable mapping file names to their frame lists
     * @exception  IOException  throws an IOException
     */
    protected Hashtable parseMetadata(InputStream in) throws IOException {
        Hashtable metadata = new Hashtable();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        String line = null;
        while ((line = reader.readLine()) != null) {
            // A line without '=' throws StringIndexOutOfBoundsException; a later duplicate file
            // name replaces an earlier one.
            String filename = line.substring(0, line.indexOf('='));
            String frameList = line.substring(line.indexOf('=') + 1);
            metadata.put(filename, frameList);
        }

        return metadata;
    }
}
