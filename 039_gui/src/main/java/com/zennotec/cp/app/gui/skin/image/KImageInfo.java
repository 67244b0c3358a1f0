package com.zennotec.cp.app.gui.skin.image;

/**
 *  Information about one skin image: its section, ID, frame size, path inside the skin, name and
 *  the list of frames to load.
 *  <p>
 *  The frame list comes from the section's <b>frames.metadata</b> file: frame numbers separated by
 *  commas, a range written as <b>first-last</b>, e.g. <b>0,2,4-6</b>. Without a frame list every
 *  frame is loaded.
 */
public class KImageInfo {

    private final KImageSection section;

    private final String id;

    /**
     *  Width of one frame.
     */
    private final int width;

    /**
     *  Height of one frame.
     */
    private final int height;

    private final String path;

    private final String name;

    /**
     *  Frame list from the metadata, null if none.
     */
    private final String frameList;

    /**
     *  Frames to load, parsed from the frame list; null loads every frame.
     */
    private final boolean[] frames;

    /**
     *  Constructor.
     *
     * @param  section    the image section
     * @param  id         the image ID number
     * @param  width      the frame width
     * @param  height     the frame height
     * @param  path       the image path inside the skin
     * @param  name       the image name
     * @param  frameList  the frames to load, null for all
     */
    public KImageInfo(KImageSection section, String id, int width, int height, String path, String name,
            String frameList) {
        this.section = section;
        this.id = id;
        this.width = width;
        this.height = height;
        this.path = path;
        this.name = name;
        this.frameList = frameList;
        this.frames = parseFrameList(frameList);
    }

    /**
     *  Parses the frame list. An empty or unreadable list gives null, so every frame is loaded.
     */
    private static boolean[] parseFrameList(String frameList) {
        // A null or blank list means no restriction: every frame loads.
        if (frameList == null || frameList.trim().length() == 0) {
            return null;
        }
        // The array grows to the highest frame named, so checkFrame reads any frame past its end
        // as not loaded.
        boolean[] result = new boolean[0];
        // Commas, semicolons and spaces all separate, and a run of them counts as one. A leading
        // separator gives an empty first part, which is skipped below.
        String[] parts = frameList.split("[,; ]+");
        try {
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i].trim();
                if (part.length() == 0) {
                    continue;
                }
                int first;
                int last;
                // The search starts at index 1, so a leading minus is read as a sign, not as a
                // range. "-3" parses to -3 and is rejected below.
                int dash = part.indexOf('-', 1);
                if (dash != -1) {
                    first = Integer.parseInt(part.substring(0, dash).trim());
                    last = Integer.parseInt(part.substring(dash + 1).trim());
                } else {
                    first = last = Integer.parseInt(part);
                }
                // A negative frame or a reversed range such as "5-2" voids the whole list, and
                // then every frame loads.
                if (first < 0 || last < first) {
                    return null;
                }
                // For "0,2,4-6" the array grows to length 7 at "4-6", ending true at 0, 2, 4, 5
                // and 6.
                if (last >= result.length) {
                    boolean[] grown = new boolean[last + 1];
                    System.arraycopy(result, 0, grown, 0, result.length);
                    result = grown;
                }
                for (int f = first; f <= last; f++) {
                    result[f] = true;
                }
            }
        } catch (NumberFormatException e) {
            // Any part that is not a number, e.g. "a" or "3-" (whose empty end fails parseInt),
            // voids the whole list.
            return null;
        }
        return result;
    }

    public KImageSection getSection() {
        return section;
    }

    public String getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getFrameList() {
        return frameList;
    }

    /**
     *  Checks whether a frame of the image is to be loaded.
     *
     * @param  frame  the frame index
     * @return        true when the frame list names the frame, or there is no frame list
     */
    public boolean checkFrame(int frame) {
        if (frames == null) {
            return true;
        }
        // When a list exists, indexes outside it are false.
        return frame >= 0 && frame < frames.length && frames[frame];
    }

    public String toString() {
        return "KImageInfo [section=" + (section != null ? section.getId() : null) + ", id=" + id + ", size="
                + width + "x" + height + ", path=" + path + "]";
    }
}
