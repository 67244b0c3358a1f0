package com.zennotec.cp.app.gui.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

/**
 * This class represents an initialization file. The initialization file
 * is separated into section and each section have some key-value pairs inside.
 * The format of the initialization file looks like:
 * <pre>
 * [SECTION1]
 * &lt;key1&gt; = &lt;value1&gt;
 * &lt;key2&gt; = &lt;value2&gt;
 * &lt;key3&gt; = &lt;value3&gt;
 * ...
 * </pre>
 * This class can be used for both reading and writting an initialization
 * file. Actually the initialization file content is loded in memory and
 * operations like deleting, adding, retrieving, etc. are methods that work
 * on the memory content. For each section exists a class {@link IniSection}
 * which has key-value pairs.
 *
 */
public class IniFile {

    // mgui.inifile.debug can be used to turn on/off debug output
    public static boolean DEBUG = Boolean.getBoolean("mgui.inifile.debug");

    /**
     * The Vector "sections" holds the sections objects
     */
    protected Vector sections;

    /**
     * These sizes are kept so that duplicate() can create a copy with the same Vector growth
     * settings.
     */
    private int thisSize;
    private int thisIncrement;
    /**
     * Holds the file given to load(File). Loading from a stream resets it to null.
     */
    protected File lastLoadedFile;

    public static final String UTF8_ENCODING = "UTF-8";

    /**
     * Constructor.
     */
    public IniFile() {
        this(10, 10);
    }

    /**
     * Ini file with specified initial size and increment.
     *
     * @param initialSize
     * @param increment
     */
    public IniFile(int initialSize, int increment) {
        init(initialSize, increment);
    }

    protected void init(int initialSize, int increment) {
        thisSize = initialSize;
        thisIncrement = increment;
        //create the Vector that holds all the sections objects
        sections = new Vector(initialSize, increment);
    }

    /**
     * Loads the Inifile. The method just forwards the
     * control to the other load method with a null encoding,
     * so the platform default encoding is used.
     *
     * @param iniFile - the filename that will be parsed
     * @throws IOException - when error occured while reading
     */
    public void load(File iniFile) throws IOException {
        // A null encoding selects the platform default charset.
        load(iniFile, null);
    }

    /**
     * Loads the Inifile. The file is read with the given encoding
     * and parsed into memory.
     *
     * @param iniFile  the filename that will be parsed
     * @param encoding if null - the platform default encoding
     * @throws IOException - when error occured while reading
     */
    public void load(File iniFile, String encoding) throws IOException {
        // This is recorded before the file is opened, so it is set even if opening or parsing then
        // fails.
        lastLoadedFile = iniFile;
        FileInputStream fr = new FileInputStream(iniFile);
        InputStreamReader isr = null;
        if (encoding != null) {
            isr = new InputStreamReader(fr, encoding);
        } else {
            isr = new InputStreamReader(fr);
        }

        BufferedReader reader = new BufferedReader(isr);
        // Any failure, including runtime errors from parsing, is wrapped in an IOException. The
        // readers are closed on both the failure and the success paths.
        try {
            load(reader);
        } catch (Throwable thr) {
            closeReaders(reader, isr);
            throw new IOException("Error reading file: " + thr);
        }
        closeReaders(reader, isr);
    }

    private void closeReaders(Reader reader1, Reader reader2) {
        try {
            // Closing errors are swallowed so that the second reader is still closed and the
            // original error is not masked.
            reader1.close();
        } catch (Throwable e) {
        }
        try {
            reader2.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Loads the Inifile. The method loads a new IniFile
     * content into memory.<br>
     * The load method just forwards the control to the other
     * load method with a null encoding, so the platform
     * default encoding is used.
     *
     * @param fileStream - the inputStream file that will be parsed
     * @throws IOException - when error occured while reading
     */
    public void load(InputStream fileStream) throws IOException {
        load(fileStream, null);
    }

    /**
     * Loads the Inifile. The method loads a new IniFile
     * content into memory.<br>
     * The stream is read with the given encoding, or with the
     * platform default encoding if it is null.
     *
     * @param fileStream - the inputStream file that will be parsed
     * @throws IOException - when error occured while reading
     */
    public void load(InputStream fileStream, String encoding) throws IOException {
        // A stream has no file behind it, so the remembered file is cleared.
        lastLoadedFile = null;
        InputStreamReader isr = null;
        if (encoding != null) {
            isr = new InputStreamReader(fileStream, encoding);
        } else {
            isr = new InputStreamReader(fileStream);
        }
        BufferedReader reader = new BufferedReader(isr);
        try {
            // The caller's stream is closed here as well, because closing the reader closes the
            // stream it wraps.
            load(reader);
        } catch (Throwable thr) {
            closeReaders(reader, isr);
            throw new IOException("Error reading file: " + thr);
        }
        closeReaders(reader, isr);
    }


    /**
     * The method reads the data and parses for ini file format.
     *
     * @param reader the BufferedReader to use for reading
     * @throws Throwable when an error while parsing occurrs
     */
    private void load(BufferedReader reader) throws Throwable {
        //delete all the old sections
        sections.removeAllElements();
        //prepare an IniSection object
        IniSection section = null;
        //read the 1st line in a string variable
        String line = reader.readLine();
        // Only the first line is logged, not every line.
        if (DEBUG) {
            System.out.println("[IniFile] [load(BufferedReader)] line: " + line);
        }

        //check to see till end of the file
        while (line != null) {
            //remove all the trailing and leading spaces
            line = line.trim();

            // Lines before the first section header have no section to go into and are discarded.
            // An empty or comment line is passed on to the section, which decides whether to keep
            // it.
            if (isSection(line)) {
                //take the substring as the section title and create the section
                section = new IniSection(line.substring(1, line.length() - 1));

                //add the section to the list of sections
                addSection(section);
            } else if (section != null) {
                //if the line is not the beginning of a new section
                // add the line to the section object
                section.addString(line);
            }
            //read in the next line
            line = reader.readLine();
        }
    }

    /**
     * checks to see whether the line is the beginning of a section
     * This method checks for the following details
     * - line should start with [
     * - line should end with ]
     * - line should have at least one char in between
     */
    private boolean isSection(String data) {
        if (data != null) {
            if (data.length() > 2) {
                // The length must be over 2, so "[]" is not a header and at least one character
                // lies between the brackets. The line has already been trimmed, so surrounding
                // spaces do not matter.
                if (data.charAt(0) == '[' && data.charAt(data.length() - 1) == ']') {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Saves the content from the current objects to a file
     * The file may not exists - if it does not exists a new one
     * will be created.
     *
     * @param iniFile man ini file - saves the data from this
     * @throws IOException when the file cannot be created
     */
    public void save(File iniFile) throws IOException {
        // FileWriter uses the platform default charset. A file loaded with an explicit encoding
        // may therefore be saved with a different one.
        FileWriter fw = new FileWriter(iniFile);
        BufferedWriter writer = new BufferedWriter(fw);
        try {
            save(writer);
        } catch (Throwable thr) {
            closeWriters(writer, fw);
            throw new IOException("Error writing file: " + thr);
        }
        closeWriters(writer, fw);
    }

    /**
     * Saves iniFile file content.
     *
     * @param os the output stream
     * @throws IOException when the stream cannot be used
     */
    public void save(OutputStream os) throws IOException {
        // Closing these writers also closes the caller's stream.
        OutputStreamWriter fw = new OutputStreamWriter(os);
        BufferedWriter writer = new BufferedWriter(fw);
        try {
            save(writer);
        } catch (Throwable thr) {
            closeWriters(writer, fw);
            throw new IOException("Error writing file: " + thr);
        }
        closeWriters(writer, fw);
    }

    private void closeWriters(Writer wr1, Writer wr2) {
        try {
            wr1.close();
        } catch (Throwable e) {
        }
        try {
            wr2.close();
        } catch (Throwable e) {
        }
    }

    private void save(BufferedWriter writer) throws Throwable {
        IniSection section = null;
        for (int i = 0; i < getSectionCount(); i++) {
            //get the ith section
            section = getSection(i);
            // Each section is written as its header, then one line per key, then a blank separator
            // line. Comment keys come out as bare lines.
            writer.write("[" + section.getName() + "]");
            writer.newLine();
            for (int j = 0; j < section.getKeyCount(); j++) {
                writer.write(section.indexToString(j));
                writer.newLine();
            }
            writer.newLine();
        }
        writer.flush();
    }

    /**
     * Adds a section to the IniSection.
     *
     * @param section the section to be added
     */
    public void addSection(IniSection section) {
        // Null sections are ignored. Duplicates and repeated names are allowed; name lookups
        // return the first match.
        if (section != null) {
            sections.addElement(section);
        }
    }

    /**
     * Checks to see whether a given section is present in the Inifile.
     *
     * @param section the section to be checked
     * @return true if present, false if not present
     */
    public boolean containsSection(IniSection section) {
        return sections.contains(section);
    }

    /**
     * Deletes a given section from the Inifile, if present.
     *
     * @param section the section to be checked
     */
    public void deleteSection(IniSection section) {
        sections.removeElement(section);
    }

    /**
     * Deletes all the section.
     */
    public void deleteAllSections() {
        sections.removeAllElements();
    }

    /**
     * Deletes a section having the name sectionName, if present.
     *
     * @param sectionName the section name to be deleted
     * @param ignoreCase  true if case sensitive, false if not-case sensitive
     */
    public void deleteSection(String sectionName, boolean ignoreCase) {
        // Only the first section with a matching name is removed.
        for (int i = 0; i < sections.size(); i++) {
            IniSection data = (IniSection) sections.elementAt(i);
            if (data != null) {
                String sname = data.getName();
                if (ignoreCase) {
                    if (sname.equalsIgnoreCase(sectionName)) {
                        sections.removeElementAt(i);
                        return;
                    }
                } else {
                    if (sname.equals(sectionName)) {
                        sections.removeElementAt(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Return the Section whose index is "index".
     *
     * @param index the index of an element
     * @return the sections at a given index
     */
    public IniSection getSection(int index) {
        // Returns null for -1 or any index past the end. Other negative values still reach
        // elementAt and throw.
        if (index == -1 || index > getSectionCount() - 1) {
            return null;
        }
        return (IniSection) sections.elementAt(index);
    }

    /**
     * Return the Section whose name is "sectionName".
     *
     * @param sectionName the name to be searched
     * @param ignoreCase  true if case sensitive, false if not-case sensitive
     * @return the IniSection with the specific name of null if not found
     */
    public IniSection getSection(String sectionName, boolean ignoreCase) {
        IniSection section;
        int found_idx = -1;
        int size = sections.size();
        section = null;
        for (int i = 0; i < size; i++) {
            section = (IniSection) sections.elementAt(i);
            if (ignoreCase) {
                if (section.getName().equalsIgnoreCase(sectionName)) {
                    found_idx = i;
                    break;
                }
            } else if (section.getName().equals(sectionName)) {
                found_idx = i;
                break;
            }
        }
        // The flag is needed because section still holds the last element examined when nothing
        // matched.
        return (found_idx != -1) ? section : null;
    }

    /**
     * Return number of sections.
     *
     * @return number of sections
     */
    public int getSectionCount() {
        return sections.size();
    }

    /**
     * Returns the index of an IniSection object.
     *
     * @param section the section to be searched
     * @return the index of a given section
     */
    public int getSectionIndex(IniSection section) {
        return sections.indexOf(section);
    }

    /**
     * Inserts a new IniSection at a given index.
     *
     * @param section the section to be inserted
     * @param index   a place where to insert
     */
    public void insertSection(IniSection section, int index) {
        // An out-of-range index appends instead of throwing. Inserting at exactly size() also
        // appends, through addSection.
        if (index > -1 && index < sections.size()) {
            sections.insertElementAt(section, index);
        } else {
            addSection(section);
        }
    }

    /**
     * The method replaces the section at the given index with a new one
     * If the index is invalid, the section is added in the end of list.
     *
     * @param section the section to be replaced
     * @param index   the index of an element to be replaced
     */
    public void setSection(IniSection section, int index) {
        if (index > -1 && index < sections.size()) {
            sections.setElementAt(section, index);
        } else {
            addSection(section);
        }
    }

    /**
     * Creates a new IniFile instance with {@link #thisSize} and
     * {@link #thisIncrement} - the values of this instance.
     * All section elements are obtained and duplicated.
     * The new created IniFile will contain the same section data.
     *
     * @return the IniFile instance
     */
    public synchronized IniFile duplicate() {
        // Each section is duplicated, so changing the copy's key lists does not affect this file.
        // Key and value strings themselves are shared.
        IniFile iniFile = new IniFile(thisSize, thisIncrement);
        int size = sections.size();
        for (int i = 0; i < size; i++) {
            iniFile.addSection(((IniSection) sections.elementAt(i)).duplicate());
        }
        return iniFile;
    }

    public File getLastLoadedFile() {
        return lastLoadedFile;
    }

    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append("IniFile: ").
                append(super.toString()).
                append('\n');

        final int size = getSectionCount();
        for (int i = 0; i < size; i++) {
            // getSection(i) is non-null here because i stays below the count.
            buf.append(getSection(i).toString()).
                    append('\n');
        }
        return buf.toString();
    }

}
