/*
 * Static file and zip helpers for the config package: checking that an archive holds a manifest
 * entry, buffering and copying streams, extracting one zip entry to a file, writing config nodes
 * and directory trees into an open ZipOutputStream, and deleting directory trees. The zip writers
 * share one order of calls: the caller opens the ZipOutputStream, each helper adds entries and
 * flushes without closing it, and the caller closes the archive. Extraction works the other way
 * round, reading only the current entry of a ZipInputStream that the caller advances. Paths inside
 * archives use '/' as the separator.
 */
package com.zennotec.cp.impl.sys.config;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utils implements CPConfigManagerConstants {

    /**
     * Debug level passed with every debug message from this class.
     */
    private static final int LOG_LEVEL = 5;

    /**
     * Reads every entry name of the zip file first, then checks each required name against that
     * list, so one missing entry throws with its name in the message.
     */
    protected static void checkCPZIP(String tempFile) throws Exception{
        //check copied files
        Vector entriesToCheck = new Vector();
        entriesToCheck.addElement("META-INF/manifest.mf");

        Vector zipEntriesNames=new Vector();

        //check zip
        if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "Start checking zip...");
        ZipInputStream zin = new ZipInputStream(new FileInputStream(tempFile));
        ZipEntry zipEntry = null;
        while ((zipEntry= zin.getNextEntry()) != null){
            zipEntriesNames.addElement(zipEntry.getName());
        }
        zin.close();

        //check list
        for (int i=0; i<entriesToCheck.size();i++){
            String entryToCheck= (String)entriesToCheck.elementAt(i);
            // Vector.contains uses equals, so the match is exact and case-sensitive: an entry
            // named "META-INF/MANIFEST.MF" does not count.
            if (!zipEntriesNames.contains(entryToCheck)){
                throw new Exception("Missing entry: "+entryToCheck);
            }
        }
        if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "Finished checking zip...");


    }

    /**
     * Reads the whole stream into memory and returns a rereadable copy; the source stream is read
     * to its end but not closed here.
     */
    public static InputStream  cacheInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream cacheOut= new ByteArrayOutputStream();
        byte data[] = new byte[2048];
        BufferedOutputStream dest = new BufferedOutputStream(cacheOut, 2048);
        //copy to cache
        int count;
        // Reads in chunks of at most 2048 bytes, e.g. a 5000-byte stream arrives as 2048, 2048 and
        // 904 bytes.
        while ( (count = in.read(data, 0, 2048)) != -1 ) {
            dest.write(data, 0, count);
        }
        dest.flush();
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be taken
        // afterwards.
        dest.close();
        byte [] cachedBytes=cacheOut.toByteArray();
        // An empty source is an error rather than an empty cached stream.
        if (cachedBytes==null || cachedBytes.length==0){
            throw new IOException("Outputsream is empty!");
        }
        return new ByteArrayInputStream(cachedBytes);
    }

    /**
     * Creates or truncates the target file and copies the stream into it; only the file stream is
     * closed, the source stays open for the caller.
     */
    public static void copyFrom(InputStream in,String toFileName) throws IOException {
        BufferedOutputStream out=null;
        byte data[] = new byte[2048];
        try {
            BufferedInputStream bs= new BufferedInputStream(in);
            out = new BufferedOutputStream(new FileOutputStream(toFileName),2048);
            //copy
            int count;
            while ( (count = bs.read(data, 0, 2048)) != -1 ) {
                out.write(data, 0, count);
            }
        } finally{
            if (out!=null){
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Copies a file into the caller's stream, which is flushed but not closed, so it can be a
     * ZipOutputStream that still needs closeEntry, as zipFile relies on.
     */
    public static void copyFrom(String fromFileName,OutputStream out) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream bs = null;
        byte data[] = new byte[2048];
        try {
            bs = new BufferedOutputStream(out);
            in = new BufferedInputStream(
                    new FileInputStream(fromFileName),
                    2048);
            //copy
            int count;
            while ( (count = in.read(data, 0, 2048)) != -1 ) {
                bs.write(data, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (bs != null) {
                bs.flush();
            }
        }
    }

    /**
     * Same copy as copyFrom(String, OutputStream): the target is flushed but left open; the buffer
     * wrapping it is created before the try, so the flush runs even when the file cannot be
     * opened.
     */
    public static void copyTo(String fromFileName,OutputStream out) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream bos= new BufferedOutputStream(out, 2048);
        byte data[] = new byte[2048];
        try {
            in = new BufferedInputStream(new FileInputStream(fromFileName));
            //copy
            int count;
            while ( (count = in.read(data, 0, 2048)) != -1 ) {
                bos.write(data, 0, count);
            }
        } finally {
            bos.flush();
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Writes the entry the ZipInputStream is positioned on into destName; sourceName is used only
     * in the log message.
     */
    public static void unzipFile(ZipInputStream zis,String sourceName,String destName) throws Exception {
        try{
            //create dir
            String dirPath = getDirPath(destName);
            // Creates the parent directories first, because FileOutputStream does not create them;
            // a name without '/' is written to the working directory.
            if (dirPath != null) {
                createDir(dirPath);
            }
            if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL,"Extracting " + sourceName + " to "+destName+"...");
            //copy
            FileOutputStream fos= new FileOutputStream(destName);
            BufferedOutputStream dest = new BufferedOutputStream(fos, 2048);
            BufferedInputStream bs= new BufferedInputStream(zis);
            byte data[] = new byte[2048];
            int count;
            // On a ZipInputStream, -1 marks the end of the current entry, not of the archive, so
            // zis is left open for the caller to move to the next entry.
            while ( (count = bs.read(data, 0, 2048)) != -1 ) {
                dest.write(data, 0, count);
            }
            dest.flush();
            dest.close();
            fos.close();
            if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL," DONE");
        }catch(Exception e){
            if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL," ERROR");
            throw e;
        }
    }

    /**
     * Creates the directory and any missing parents; a failed mkdirs is only logged at debug
     * level, nothing is thrown, so later file writes are where the failure shows.
     */
    public static void createDir(String dirPath) {
        File newdir=new File(dirPath);
        if (!newdir.exists()) {
            Logger.info(2,"Create dir: "+dirPath);
            boolean ok=newdir.mkdirs();
            if (Logger.isDebugOn(LOG_LEVEL)) {
                if (ok) {
                    Logger.debug(LOG_LEVEL," DONE");
                } else Logger.debug(LOG_LEVEL," ERROR for dir: "+dirPath);
            }
        }
    }

    /**
     * Returns everything before the last '/', e.g. "conf/a/b.xml" gives "conf/a" and "b.xml" gives
     * null; a backslash is not treated as a separator.
     */
    public static String getDirPath(String fullpath) {
        int index = fullpath.lastIndexOf("/");
        if (index != -1) {
            return fullpath.substring(0, index);
        }
        return null;
    }

    /**
     * Adds one entry named destFile plus ".xml" and writes the node as XML; the wrapping buffer is
     * flushed, not closed, since closing it would close the whole zip.
     */
    public static void zipConfigAsXML(ZipOutputStream zos,ConfigNode configNode,String destFile) throws Exception {
        zos.putNextEntry(new ZipEntry(destFile + ".xml"));
        BufferedOutputStream bs = new BufferedOutputStream(zos,2048);
        ConfigNode.toXML(configNode, bs);
        bs.flush();
        zos.closeEntry();
    }

    /**
     * Same as zipConfigAsXML but the entry ends in ".bin" and holds the node in the binary form
     * written by ConfigUtils.
     */
    public static void zipConfigAsBinary(ZipOutputStream zos,ConfigNode configNode,String destFile) throws Exception {
        zos.putNextEntry(new ZipEntry(destFile + ".bin"));
        DataOutputStream ds = new DataOutputStream(new BufferedOutputStream(zos,2048));
        ConfigUtils.writeConfigNode(ds, configNode);
        ds.flush();
        zos.closeEntry();
    }

    /**
     * The entry name is taken exactly as given, with no extension added.
     */
    public static void zipFile(ZipOutputStream zos,String fromFileName, String destFile) throws Exception {
        zos.putNextEntry(new ZipEntry(destFile));
        copyFrom(fromFileName,zos);
        zos.closeEntry();
    }
    
    /**
     * Adds every file under dir2zip, recursing into subdirectories, with entry names rebuilt under
     * destDir, e.g. dir2zip "res", destDir "cfg" and file res/img/a.png give entry
     * "cfg/img/a.png".
     */
    public static void zipResourcesDir(ZipOutputStream zos,String dir2zip,String destDir,Vector excludeList) throws Exception {

        //check parms
        if (dir2zip==null){
            throw new Exception("Can not zip! Source dir is null");
        }

        if (destDir==null){
            throw new Exception("Can not zip! Destination dir is null");
        }

        // An empty source path means the current directory.
        if (dir2zip.length()==0){
            dir2zip=".";
        }

        File zipDir = new File(dir2zip);

        //check dir
        if (!zipDir.exists()){
            throw new Exception("Can not zip! Source dir "+dir2zip+" not exist");
        }

        String destPath="";
        // An empty destDir puts entries at the archive root instead of under a leading "/".
        if(destDir.length()>0){
            destPath=destDir+"/";
        }

        String[] dirList = zipDir.list();
        byte[] readBuffer = new byte[2048];
        int bytesIn = 0;
        //add files and dir from list to archive
        for(int i=0; i<dirList.length; i++) {
            // Exclusions are compared with bare child names at every level, so an excluded name
            // such as "tmp" is skipped in every subdirectory, not just at the top.
            if (!excludeList.contains(dirList[i])){
                File f = new File(zipDir, dirList[i]);
                //possible recursion
                if (f.isDirectory()) {
                    String dirName=f.getName();
                    String filePath = f.getPath();
                    zipResourcesDir(zos,filePath,destPath+dirName,excludeList);
                }else{
                    //regular file
                    FileInputStream fis = new FileInputStream(f);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    //destination name
                    String destName= destPath + f.getName();
                    if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL,"zip "+f.getPath()+" to "+destName);
                    ZipEntry anEntry = new ZipEntry(destName);
                    // The entry is not closed here; the next putNextEntry closes it, or the
                    // caller's close or finish of the stream does.
                    zos.putNextEntry(anEntry);
                    BufferedOutputStream bs = new BufferedOutputStream(zos, 2048);
                    while((bytesIn = bis.read(readBuffer)) != -1) {
                        bs.write(readBuffer, 0, bytesIn);
                    }
                    bs.flush();
                    fis.close();
                }

            }
        }
    }

    /**
     * Same walk and naming as zipResourcesDir, but every file and subdirectory is included.
     */
    public static void zipDir(ZipOutputStream zos,String dir2zip,String destDir) throws Exception {

        //check parms
        if (dir2zip==null){
            throw new Exception("Can not zip! Source dir is null");
        }

       if (destDir==null){
           throw new Exception("Can not zip! Destination dir is null");
       }

       if (dir2zip.length()==0){
           dir2zip=".";
       }

        File zipDir = new File(dir2zip);

        //check dir
        if (!zipDir.exists()){
            throw new Exception("Can not zip! Source dir "+dir2zip+" not exist");
        }

        String destPath="";
        if(destDir.length()>0){
           destPath=destDir+"/";
       }

        String[] dirList = zipDir.list();
        byte[] readBuffer = new byte[2048];
        int bytesIn = 0;
        //add files and dir from list to archive
        for(int i=0; i<dirList.length; i++) {
             File f = new File(zipDir, dirList[i]);
             //possible recursion
             if (f.isDirectory()) {
                 String filePath = f.getPath();
                 zipDir(zos,filePath,destPath+f.getName());
             }else{
                //regular file
                FileInputStream fis = new FileInputStream(f);
                BufferedInputStream bis = new BufferedInputStream(fis);
                 //destination name
                String destName= destPath + f.getName();
                 if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL,"zip "+f.getPath()+" to "+destName);
                ZipEntry anEntry = new ZipEntry(destName);
                zos.putNextEntry(anEntry);
                BufferedOutputStream bs = new BufferedOutputStream(zos, 2048);
                while((bytesIn = bis.read(readBuffer)) != -1) {
                    bs.write(readBuffer, 0, bytesIn);
                }
                 bs.flush();
                fis.close();
            }
         }
    }

  /**
   * Deletes depth-first, since File.delete only removes empty directories; a plain file is deleted
   * directly.
   */
  public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                // The first child that cannot be deleted stops the walk: false is returned and the
                // remaining children and the directory itself stay.
                if (!success) {
                    System.out.println("[DELETE] "+new File(dir, children[i])+" FAILED");
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }

    public static boolean deleteDir(String dir) {
        return deleteDir(new File(dir));
    }

    public static boolean deleteDir(String dir,Vector excludeList) {
        return deleteDir(new File(dir),excludeList);
    }

    /**
     * Unlike deleteDir(File), a failing child is printed and the loop goes on with the rest.
     */
    public static boolean deleteDir(File dir,Vector excludeList) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                //check exclude
                if (!excludeList.contains(children[i])){
                    boolean success = deleteDir(new File(dir, children[i]),excludeList);
                    if (!success) {
                        System.out.println("[DELETE] "+new File(dir, children[i])+" FAILED");
                    }
                }
            }
        }
        // Delete the directory itself; it only succeeds if it is empty
        return dir.delete();
    }

}
