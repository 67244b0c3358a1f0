package com.zennotec.cp.impl.sys.firmware;

import com.zennotec.cp.impl.sys.activator.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Some helper utilities
 */
public class FirmwareUtils
{

    private final int level = 8;

    /** allowable atmel hex characters */
    private static final String ATMEL_HEX_CHARSET = "01234567890ABCDEF:\r\n";

    /** the firmware header */
    private static final String ATMEL_FW_HEADER = "#BJE-Atmel-Firmware#";

    /** length of FW header */
    private static final int ATMEL_FW_HEADER_LENGTH = 512;

    /** turn ON/OFF the resolve debug */
    private boolean RESOLVE_DEBUG = Boolean.getBoolean("bje.cp.sys.resolve.debug");

    protected FirmwareUtils()
    {
    }

    public void cleanup()
    {
    }

    /**
     * Check if the specified argument is an IP address
     *
     * @param addr the IP address to check
     * @return true if this is a valid IP address
     */
    public static boolean isIPAddress(String addr)
    {
        int octets = 1;
        for(int i = 0; i < addr.length(); ++i)
        {
            char c = addr.charAt(i);
            if(c == '.' || (c >= '0' && c <= '9'))
            {
                if(c == '.')
                    ++octets;
            }
            else
            {
                return false;
            }
        }

        if(octets != 4)
            return false;

        return true;
    }

    /** the result of the fork for resolving host names */
    private Object resolverResult = null;

    /** the currently executing resolver thread */
    private Thread resolverThread = null;

    /** synch obj to notify the resolve done */
    private final Object resolverSynch = new Object();

    /**
     * resolve the specified hostname, using DNS or current cache
     * @param hostname the host to resolve
     * @param timeout  the maximum wait time in ms
     * @return the resolved address
     * @throws UnknownHostException
     */
    public synchronized InetAddress resolveHost(final String hostname, int timeout) throws UnknownHostException
    {
        if(Logger.isDebugOn(level))
            Logger.debug(level, "[resolveHost] Called for (" + hostname + ") from TH:[" + Thread.currentThread().getName() + "]");

        if(resolverThread != null)
        {
            Logger.error(level, "[resolveHost] Resolver thread is still running!", null);
            throw new UnknownHostException("Already resolving address");
        }

        resolverResult = null;
        // InetAddress.getByName is not interruptible, so it runs in its own daemon thread to let
        // the caller give up after timeout ms.
        resolverThread = new Thread(new Runnable()
        {
            public void run()
            {
                Object result = null;
                try
                {
                    if(RESOLVE_DEBUG && Logger.isDebugOn(level))
                        Logger.debug(level, "[RESOLVER] Calling InetAddress.getByName(" + hostname + ")");

                    InetAddress hostAddr = InetAddress.getByName(hostname);
                    result = hostAddr;

                    if(Logger.isDebugOn(level))
                        Logger.debug(level, "[RESOLVER] Resolved IP = " + result + "");
                }
                catch(UnknownHostException t)
                {
                    result = t;
                }
                finally
                {
                    // Result and thread reset are published under resolverSynch, the same monitor
                    // the waiter uses.
                    synchronized(resolverSynch)
                    {
                        resolverResult = result;
                        resolverThread = null;
                        resolverSynch.notify();
                    }

                    if(RESOLVE_DEBUG && Logger.isDebugOn(level))
                        Logger.debug(level, "[RESOLVER] Finished. Result = " + resolverResult+ "");
                }
            }
        }, "!Resolver Thread '" + hostname + "' for TH:[" + Thread.currentThread().getName() + "]");

        resolverThread.setDaemon(true);
        resolverThread.start();

        try
        {
            if(RESOLVE_DEBUG && Logger.isDebugOn(level))
                Logger.debug(level, "[resolveHost] waiting " + timeout + " ms for " + resolverThread);

            synchronized(resolverSynch)
            {
                // A timeout of 0 waits without limit. The wait only runs while the resolver
                // thread has not yet published its result.
                if(resolverThread != null)
                    resolverSynch.wait(timeout);
            }

            if(RESOLVE_DEBUG && Logger.isDebugOn(level))
                Logger.debug(level, "[resolveHost] wait notified : resolverResult=" + resolverResult);

            // On timeout the thread is interrupted and the caller reports failure; resolverThread
            // stays set until getByName returns, so later calls are rejected until then.
            if(resolverThread != null)
                resolverThread.interrupt();
        }
        catch(InterruptedException e)
        {
            resolverResult = null;
        }

        // null means a timeout or an interrupted wait.
        if(resolverResult == null)
            throw new UnknownHostException("Resolving: " + hostname + " timeouted!");

        if(resolverResult instanceof InetAddress)
            return (InetAddress) resolverResult;

        final Throwable t = (resolverResult instanceof Throwable) ? (Throwable) resolverResult : null;
        Logger.error(level, "[resolveHost] resolving (" + hostname + ") failed!", t);

        if(t instanceof UnknownHostException)
            throw (UnknownHostException) t;

        throw new UnknownHostException("Resolving: " + hostname + " failed!");
    }


    /**
     * Check if the specified hex file is atmel firmware and copy it to the tarFile location,
     * removing the header
     *
     * @param hexfile the hex file
     * @param tarFile the target file
     *
     * @return true if everything goes ok
     */
    public boolean checkAtmelFirmware(String hexfile, String tarFile)
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            File f = new File(hexfile);
            if(!(f.exists() && f.canRead()))
                throw new IOException("File '" + hexfile + "' is not accessible!");

            int len = (int) f.length();
            // Lengths outside 522 to 100000 bytes (header of 512 plus at least 10) are rejected;
            // the int cast is safe under this bound.
            if(len < ATMEL_FW_HEADER_LENGTH + 10 || len > 100000)
                throw new IOException("File length is invalid : " + len);

            is = new BufferedInputStream(new FileInputStream(hexfile));
            byte[] buf = new byte[len];
            int ofs = 0;
            while(ofs < len)
            {
                int readed = is.read(buf, ofs, len - ofs);
                // A short read leaves the tail of buf zero-filled, which then fails the charset
                // check in step 3.
                if(readed < 0)
                    break;

                ofs += readed;
            }

            // 1: check header
            for(int i = 0; i < ATMEL_FW_HEADER.length(); ++i)
            {
                char ch = (char) buf[i];
                if(ch != ATMEL_FW_HEADER.charAt(i))
                {
                    Logger.error(level, "[checkAtmelFirmware]Invalid Atmel FW header: '"
                            + new String(buf, 0, ATMEL_FW_HEADER_LENGTH) + "'");
                    throw new IllegalArgumentException("Invalid Atmel FW header: '" + hexfile + "' -> ");
                }
            }

            // 2: check that the last header byte is space
            if(buf[ATMEL_FW_HEADER_LENGTH - 1] != ' ')
            {
                Logger.error(level, "[checkAtmelFirmware] Invalid Atmel FW header: '"
                        + new String(buf, 0, ATMEL_FW_HEADER_LENGTH) + "'");
                throw new IllegalArgumentException("Invalid Atmel FW header: '" + hexfile + "' ");
            }

            // 3 : check the remaining contents
            for(int i = ATMEL_FW_HEADER_LENGTH; i < buf.length; ++i)
            {
                char ch = (char) buf[i];
                if(ATMEL_HEX_CHARSET.indexOf(ch) == -1)
                    throw new IllegalArgumentException("Atmel firmware file '" + hexfile
                            + "' contains invalid char: " + buf[i] + " ('" + ch + "')");
            }

            // 4 : everything is ok, write it
            is.close();
            is = null;

            os = new BufferedOutputStream(new FileOutputStream(tarFile));
            // ofs is reset to the header length inside the argument list, so len - ofs is
            // evaluated after the assignment, giving the body length.
            os.write(buf, ofs = ATMEL_FW_HEADER_LENGTH, len - ofs);
            os.flush();
            os.close();
            os = null;

            // 5 : test the new file
            File of = new File(tarFile);
            // The written size must equal len - 512, e.g. 2000 read gives 1488 written.
            if(of.length() != (len - ATMEL_FW_HEADER_LENGTH))
                throw new IOException("Firmware hex file is truncated! " + tarFile);

            return true;
        }
        catch(Throwable t)
        {
            Logger.error(level, "[checkAtmelFirmware] failed!", t);
            return false;
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException ex)
                {
                    // ignore
                }
            }

            if(os != null)
            {
                try
                {
                    os.close();
                }
                catch(IOException ex)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Compare the first array with the reference array.  If buf has a greater length than
     * ref, it doesn't matter.
     * @param buf
     * @param ref
     * @return true if the arrays are equal.
     */
    public static boolean comapreArrays(byte[] buf, byte[] ref)
    {
        // A null buf matches only a null ref; a null ref with non-null buf throws
        // NullPointerException.
        if(buf == null)
            return ref==null;
        
        if(buf.length < ref.length)
            return false;

        for(int i = 0; i < ref.length; ++i)
            if(buf[i] != ref[i])
                return false;

        return true;
    }

    /**
     * Read an integer from the given InputStream.
     * @param in the stream to read from
     * @param isLittleEndian true for little endian byte order
     * @return the integer read
     * @throws IOException if an I/O error occurs.
     */
    public final static int readInt(InputStream in, boolean isLittleEndian) throws IOException
    {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        if(ch1 == -1 || ch2 == -1 || ch3 == -1 || ch4 == -1)
            throw new EOFException();

        // Bytes are assembled unsigned; e.g. bytes 01 00 00 00 give 1 little-endian and 16777216
        // big-endian.
        return isLittleEndian ? ((ch1) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24)) : ((ch4) + (ch3 << 8) + (ch2 << 16) + (ch1 << 24));
    }

    /**
     * Read a short from the given InputStream.
     * @param in the stream to read from
     * @param isLittleEndian true for little endian byte order
     * @return the short read
     * @throws IOException if an I/O error occurs.
     */
    public final static short readShort(InputStream in, boolean isLittleEndian) throws IOException
    {
        int ch1 = in.read();
        int ch2 = in.read();
        // read returns -1 at end of stream, so the OR is negative if either byte is missing.
        if((ch1 | ch2) < 0)
            throw new EOFException();

        // The cast makes values 0x8000 and above negative, e.g. FF FF gives -1.
        return (short)(isLittleEndian ? ((ch1) + (ch2 << 8)) : ((ch2) + (ch1 << 8)));
    }

    /**
     * Removes a file or directory. Directories are deleted using a depth-first tree walk.
     * @param f the file or directory to delete
     */
    public static void rmDir(File f)
    {
        if(!f.exists())
            return;

        if(f.isDirectory())
        {
            File[] child = f.listFiles();
            for(int i = 0; child != null && i < child.length; ++i)
                rmDir(child[i]);
        }
        // The result of delete is ignored, so a failure leaves the entry without notice.
        f.delete();
    }
}
