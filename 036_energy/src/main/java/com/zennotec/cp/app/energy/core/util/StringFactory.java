package com.zennotec.cp.app.energy.core.util;

/**
 * This factory class contains a set of static methods doing common string manipulation tasks such as extending strings 
 * with whitespaces, converting integer arrays to strings etc. 
 *
 */
public class StringFactory
{

    /**
     * Creates a zero terminated C string 
     * @param s the string to zero-terminate
     * @return a zero terminated byte buffer representing the given string 
     */
    public static synchronized byte[] createZeroTerminatedString(final String s)
    {
        int pos = 0;
        final byte[] b = s.getBytes();
        // The buffer is one byte longer than the encoded string, which leaves room for the
        // trailing 0. Encoding uses the platform default charset.
        final byte[] buf = new byte[b.length + 1];

        final int len = b.length;
        System.arraycopy(b, 0, buf, pos, len);
        pos += len;
        buf[pos++] = (byte) 0;

        return buf;
    }

    /**
     * Appends whitespaces to the given string until the string's length equals the specified length. 
     * If the length of the given string is larger than the specified length, nothing is done.
     * @param s the string to be extended
     * @param length the target length
     * @return the extended string
     */
    public static synchronized String extendString(String s, int length)
    {
        // This is negative or zero when s is already long enough, and then the loop does not run.
        // A null s throws.
        final int appendCycles = length - s.length();
        for(int i = 0; i < appendCycles; i++)
            s = new StringBuffer(String.valueOf(s)).append(" ").toString();
        return s;
    }

    /**
     * Converts an integer array to a string an stops immediately after the first zero has been reached. 
     * Each value read from the integer array is converted to a character and appended to the result string. 
     * @param buf the integer array to be copied to the string
     * @return the resulting string
     */
    public static synchronized String convertIntArrayToString(final int[] buf)
    {
        String s = "";
        // Stops at the first 0 or at the end of the array. Each int is truncated to a char.
        for(int i = 0; i < buf.length && buf[i] != 0; i++)
            s = new StringBuffer(String.valueOf(s)).append((char) buf[i]).toString();
        return s;
    }

}
