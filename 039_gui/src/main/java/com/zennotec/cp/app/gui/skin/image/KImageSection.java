package com.zennotec.cp.app.gui.skin.image;

import java.util.Hashtable;

/**
 *  A section of the skin images.
 *  <p>
 *  A section is one folder of the skin (for example <b>03-Control frames</b>): it has a two-digit ID,
 *  the folder path inside the skin and a name, and keeps the information of its images by image ID.
 */
public class KImageSection {

    /**
     *  The section ID number, e.g. "03".
     */
    private final String id;

    /**
     *  The folder (or archive directory entry) of the section.
     */
    private final String path;

    /**
     *  The section name.
     */
    private final String name;

    /**
     *  Image information keyed by image ID.
     */
    private final Hashtable images = new Hashtable();

    /**
     *  Constructor.
     *
     * @param  id    the section ID number
     * @param  path  the folder path of the section
     * @param  name  the section name
     */
    public KImageSection(String id, String path, String name) {
        this.id = id;
        this.path = path;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     *  Adds the information of an image; an image with the same ID replaces the earlier one.
     *
     * @param  info  the image information
     */
    public void addImageInfo(KImageInfo info) {
        // A null info, or an info with a null ID, throws NullPointerException, because Hashtable
        // takes no null keys or values.
        images.put(info.getId(), info);
    }

    /**
     *  Get information about an image of this section.
     *
     * @param  imageId  the image ID number
     * @return          KImageInfo, or null when the section has no such image
     */
    public KImageInfo getImageInfo(String imageId) {
        // The null check is needed because Hashtable.get throws on a null key.
        return imageId == null ? null : (KImageInfo) images.get(imageId);
    }

    public String toString() {
        // images counts the distinct image IDs.
        return "KImageSection [id=" + id + ", name=" + name + ", images=" + images.size() + "]";
    }
}
