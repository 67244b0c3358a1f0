package com.zennotec.cp.app.gui.util;

import java.util.Vector;

/**
 * This class represents a section in an initialization file. A section holds
 * key-value pairs. <br>
 * The section looks like this:
 * <pre>
 * [Section Name]
 * &lt;key1&gt; = &lt;value1&gt;
 * &lt;key2&gt; = &lt;value2&gt;
 * ...
 * </pre>
 * One instance of this class is assigned for a <b>each section</b> in an initialization file.
 * So, if there are six sections in the init file six instances of this class
 * will be used.
 *
 */
public class IniSection {

    /**
     * Prefix that marks a key as commented out.
     *
     * @see #commentKey(String)
     */
    public static final String KEY_COMMENT_STRING = "//";

    /**
     * Prefix of comment lines, like this:
     * ##comment1
     * ##comment2
     */
    public static final String COMMENT_STRING = "##";

    /**
     * The String sectionName that holds the section name
     */
    protected String sectionName;

    /**
     * The Vector keys that holds the keys for a section
     */
    protected Vector keys;

    /**
     * The Vector values that holds the values for the keys that belong to a section
     */
    protected Vector values;

    /**
     * Constructor.
     *
     * @param sName - section name
     */
    public IniSection(String sName) {
        sectionName = sName;
        // keys and values are parallel lists: the value for keys[i] is values[i]. Every change
        // must update both at the same index.
        keys = new Vector(17, 10);
        values = new Vector(17, 10);
    }

    /**
     * Adds a new key and a new value to the section.
     *
     * @param key      the key to be added
     * @param newValue the value of a key
     */
    public void addKey(String key, String newValue) {
        keys.addElement(key);
        values.addElement(newValue);
    }

    /**
     * Checks to see whether the IniSecion has a given key or not.
     *
     * @param key the key to be searched
     * @return true if the key exists, false if not
     */
    public boolean containsKey(String key) {
        return keys.contains(key);
    }

    /**
     * Deletes a key from an IniSection.
     * It deletes the key and its value.
     *
     * @param index the index of the key to be removed
     */
    public void deleteKey(int index) {
        // Indexes of -1 or past the end are ignored. Other negative values still reach
        // removeElementAt and throw.
        if (index == -1 || index > getKeyCount() - 1) {
            return;
        }
        keys.removeElementAt(index);
        values.removeElementAt(index);
    }

    /**
     * Deletes a key from an IniSection.
     * It deletes the key and its value.
     *
     * @param key the key to be removed
     */
    public void deleteKey(String key) {
        // Only the first occurrence of a repeated key is removed.
        int index = keys.indexOf(key);
        if (index != -1) {
            keys.removeElementAt(index);
            values.removeElementAt(index);
        }
    }

    /**
     * This method returns the index of the passed string.
     *
     * @param key the key we need the index for
     * @return the index of the key inside the list keys
     */
    public int getKeyIndex(String key) {
        return keys.indexOf(key);
    }

    /**
     * Get a key at a specific index.
     *
     * @param index the index to be retrieved
     * @return the key at the given index, null if there is no key
     */
    public String getKey(int index) {
        if (index == -1 || index > getKeyCount() - 1) {
            return null;
        }
        return (String) keys.elementAt(index);
    }

    /**
     * Get the number of keys in the section.
     *
     * @return the key count
     */
    public int getKeyCount() {
        return keys.size();
    }

    /**
     * Get the value of a given key.
     *
     * @param key the key which value we need to retrieve
     * @return the value of the key
     */
    public String getValue(String key) {
        // Lookup is case-sensitive and returns the first match. A commented key is stored with its
        // "//" prefix, so it is not found under its plain name.
        int index = keys.indexOf(key);
        if (index == -1) {
            return null;
        }
        return (String) values.elementAt(index);
    }


    /**
     * Get the value of a given key.
     *
     * @param key the key which value we need to retrieve
     * @return the value of the key
     */
    public String getValue(String key, boolean ignoreCase) {
        if (!ignoreCase) {  // case sensitive lookup
            return getValue(key);
        }
        for (int i = 0; i < keys.size(); i++) {
            String cur_key = (String) keys.elementAt(i);
            // key must be non-null here, because it is the receiver of equalsIgnoreCase.
            if (key.equalsIgnoreCase(cur_key)) {
                return (String) values.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Get the value at a specific index.
     *
     * @param index the index
     * @return the value for for the key at the given position
     */
    public String getValue(int index) {
        if (index == -1 || index > getKeyCount() - 1) {
            return null;
        }
        return (String) values.elementAt(index);
    }


    /**
     * Retrieves the Section name.
     *
     * @return the section name
     */
    public String getName() {
        return sectionName;
    }

    /**
     * Insert a key and a value at a specific position.
     *
     * @param index    the index where to insert
     * @param key      the key
     * @param newValue the value
     */
    public void insertKey(int index, String key, String newValue) {
        // index must be between 0 and getKeyCount(), or Vector throws. The two inserts keep the
        // lists aligned.
        keys.insertElementAt(key, index);
        values.insertElementAt(newValue, index);
    }

    /**
     * Sets a new name for the section.
     *
     * @param newName the new name
     */
    public void setName(String newName) {
        sectionName = newName;
    }

    /**
     * Sets a new value to a given key.
     * The value can be replaced under the same key.
     *
     * @param key      the key to be used
     * @param newValue the new value for the key
     */
    public void setValue(String key, String newValue) {
        // An unknown key is appended at the end. An existing key keeps its position and only its
        // value changes.
        if (keys.indexOf(key) == -1) {
            addKey(key, newValue);
        } else {
            values.setElementAt(newValue, keys.indexOf(key));
        }
    }

    /**
     * The method comments a key in the section.
     *
     * @param key the key to be commented
     */
    public void commentKey(String key) {
        int index = getKeyIndex(key);
        if (index == -1) {
            return;
        }
        if (!isCommentedKey(index)) {
            // The key becomes "//name", so lookups by the plain name no longer find it until it is
            // uncommented.
            keys.setElementAt(KEY_COMMENT_STRING + (String) keys.elementAt(index), index);
        }
    }

    /**
     * The method comments a key at the given index in the section.
     *
     * @param index the index to be commented
     */
    public void commentKey(int index) {
        if (index == -1) {
            return;
        }
        // Only -1 is guarded here. Other out-of-range indexes fall through to isCommentedKey,
        // which reports false, so nothing is changed.
        if (!isCommentedKey(index)) {
            keys.setElementAt(KEY_COMMENT_STRING + (String) keys.elementAt(index), index);
        }
    }

    /**
     * The method uncomments the commented key in the section.
     *
     * @param key the key to be uncommented
     */
    public void uncommentKey(String key) {
        // The search uses the exact prefixed form "//" + key. A stored "// key", with a space
        // after the prefix, is not found by this method.
        int index = getKeyIndex(KEY_COMMENT_STRING + key);
        if (index == -1) {
            return;
        }
        if (isCommentedKey(index)) {
            String key2 = (String) keys.elementAt(index);
            key2 = key2.substring(KEY_COMMENT_STRING.length()).intern();
            // Whitespace left after removing the prefix is trimmed, so "// a" becomes "a".
            keys.setElementAt(key2.trim(), index);
        }
    }

    /**
     * The method uncomments the commented key in the section.
     *
     * @param index the index to be uncommented
     */
    public void uncommentKey(int index) {
        if (index == -1) {
            return;
        }
        if (isCommentedKey(index)) {
            String key2 = (String) keys.elementAt(index);
            key2 = key2.substring(KEY_COMMENT_STRING.length()).intern();
            keys.setElementAt(key2.trim(), index);
        }
    }

    /**
     * The method removes all the commented keys from the section.
     */
    public void removeCommentedKeys() {
        int size = keys.size();
        // The loop runs backwards so that deleting an element does not shift the indexes still to
        // be visited.
        for (int i = size - 1; i >= 0; i--) {
            if (((String) keys.elementAt(i)).startsWith(KEY_COMMENT_STRING)) {
                deleteKey(i);
            }
        }
    }

    /**
     * The method determines if the key is commented or not.
     *
     * @param index the index
     * @return true if the key is commented out, false if not
     */
    public boolean isCommentedKey(int index) {
        if (index == -1 || index > getKeyCount() - 1) {
            return false;
        }
        return ((String) keys.elementAt(index)).startsWith(KEY_COMMENT_STRING);
    }

    /**
     * The method determines if the key is commented or not.
     *
     * @param key the key
     * @return true if the key is commented out, false if not
     */
    public boolean isCommentedKey(String key) {
        int index = getKeyIndex(key);
        if (index == -1) {
            return false;
        }
        return ((String) keys.elementAt(index)).startsWith(KEY_COMMENT_STRING);
    }

    /**
     * The method adds a comment in the section.
     *
     * @param comment the string to be put as comment
     */
    public void addComment(String comment) {
        String s = comment;
        if (s == null || !s.startsWith(COMMENT_STRING)) {
            // A null comment becomes the literal "##null". The empty value keeps the lists aligned
            // and is not written out by indexToString.
            s = COMMENT_STRING + s;
        }
        addKey(s, "");
    }


    /**
     * The method adds a comment in the section.
     *
     * @param index   the index where to put it
     * @param comment the string to be put as comment
     */
    public void insertComment(int index, String comment) {
        String s = comment;
        if (s == null || !s.startsWith(COMMENT_STRING)) {
            s = COMMENT_STRING + s;
        }
        insertKey(index, s, "");
    }

    /**
     * The method removes all the comment keys from the section.
     */
    public void removeComments() {
        int size = keys.size();
        for (int i = size - 1; i >= 0; i--) {
            if (((String) keys.elementAt(i)).startsWith(COMMENT_STRING)) {
                deleteKey(i);
            }
        }
    }

    /**
     * The method determines whether a
     * key at the given index is a comment or not.
     *
     * @param index the index
     * @return true if the key is commented out, false if not
     */
    public boolean isComment(int index) {
        if (index == -1 || index > getKeyCount() - 1) {
            return false;
        }
        return ((String) keys.elementAt(index)).startsWith(COMMENT_STRING);
    }

    /**
     * Method converts a key at a given position (index)
     * into a String form.
     *
     * @param index a given index which string form we need
     * @return a string representation of a key, null if not found
     */
    public String indexToString(int index) {
        if (index == -1 || index > getKeyCount() - 1) {
            return null;
        }
        String key = (String) keys.elementAt(index);
        //comments are written without a value
        if (key != null && !key.startsWith(COMMENT_STRING)) {
            // An ordinary key is written as "key = value". A null value is written as the text
            // "null".
            key += " = " + values.elementAt(index);
        }
        return key;
    }

    /**
     * Adds the given string into this section.
     *
     * @param line the line to process - parse for key, value
     */
    public void addString(String line) {
        // The empty-line check uses reference comparison, so only the literal "" instance is
        // skipped. Other blank lines have no '=' and are dropped below.
        if (line != null && line != "") {
            if (line.startsWith(COMMENT_STRING)) {
                addComment(line);
            } else {
                // The split is at the first '=', so the value may itself contain '='. A line
                // without '=' is discarded.
                int equalsIndex = line.indexOf('=');
                if (equalsIndex != -1) {
                    String keyString;
                    String valueString;
                    // One space before and after '=' is removed here, and trim removes the rest.
                    // For example, "a = b" gives key "a" and value "b".
                    if (equalsIndex > 0 && line.charAt(equalsIndex - 1) == ' ') {
                        keyString = line.substring(0, equalsIndex - 1).trim().intern();
                    } else {
                        keyString = line.substring(0, equalsIndex).trim().intern();
                    }
                    // When the value is a single character after a space, the +1 branch is taken
                    // and trim removes the space.
                    if (equalsIndex + 2 < line.length() && line.charAt(equalsIndex + 1) == ' ') {
                        valueString = line.substring(equalsIndex + 2, line.length()).trim().intern();
                    } else {
                        valueString = line.substring(equalsIndex + 1, line.length()).trim().intern();
                    }
                    this.addKey(keyString, valueString);
                }
            }
        }
    }

    /**
     * The new lists are built directly instead of through addKey. Key and value strings are shared
     * with this section, not copied.
     */
    public synchronized IniSection duplicate() {
        IniSection section = new IniSection(this.sectionName);
        final int size = keys.size();
        for (int i = 0; i < size; i++) {
            section.keys.addElement(this.keys.elementAt(i));
            section.values.addElement(this.values.elementAt(i));
        }
        return section;
    }

    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append('[').
                append(getName()).
                append(']').
                append('\n');

        final int size = getKeyCount();
        String key;
        for (int i = 0; i < size; i++) {
            key = getKey(i);
            // Unlike indexToString, this writes "key=value" with no spaces, and includes comments
            // with their empty values.
            buf.append(key).
                    append('=').
                    append(getValue(i)).
                    append('\n');
        }
        return buf.toString();
    }

}
