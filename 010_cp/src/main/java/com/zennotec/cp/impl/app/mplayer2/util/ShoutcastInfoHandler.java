/*
 * Opens the stream with a request for in-stream meta data, passes the station headers and then the
 * fields of the first meta data block to the IcyListener instance, and reports whether this
 * finished without an exception.
 */
package com.zennotec.cp.impl.app.mplayer2.util;

import com.zennotec.cp.impl.app.mplayer2.Logger;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import javazoom.spi.mpeg.sampled.file.IcyListener;

/**
 * Reads the Shoutcast (ICY) info of a stream: the icy-* headers and the first in-stream meta
 * data block, handed to the IcyListener.
 */
public class ShoutcastInfoHandler {

  /**
   * @return true when the stream answered with its info
   */
  public static boolean readShoutCastInfo(String streamUrl) {
    InputStream in = null;
    try {
      URLConnection connection = new URL(streamUrl).openConnection();
      // The Icy-MetaData header asks the server to interleave meta data blocks; its icy-metaint
      // answer gives the number of audio bytes before each block, which are skipped to reach the
      // first one.
      connection.setRequestProperty("Icy-MetaData", "1");
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      in = connection.getInputStream();
      IcyListener listener = IcyListener.getInstance();
      String[] headers = {"icy-name", "icy-genre", "icy-url"};
      for (int i = 0; i < headers.length; i++) {
        listener.tagParsed(headers[i], connection.getHeaderField(headers[i]));
      }
      String metaInt = connection.getHeaderField("icy-metaint");
      if (metaInt != null) {
        DataInputStream data = new DataInputStream(in);
        data.skipBytes(Integer.parseInt(metaInt.trim()));
        // The block's length byte counts 16-byte units, e.g. 3 means 48 bytes; 0 gives an empty
        // block and no fields.
        byte[] meta = new byte[data.readUnsignedByte() * 16];
        data.readFully(meta);
        // StreamTitle='...';StreamUrl='...';
        StringTokenizer st = new StringTokenizer(new String(meta, "ISO-8859-1").trim(), ";");
        while (st.hasMoreTokens()) {
          String field = st.nextToken();
          int eq = field.indexOf("='");
          // Only fields of the form key='value' are passed, with the quotes removed, e.g.
          // StreamTitle='News' gives key StreamTitle and value News.
          if (eq != -1 && field.endsWith("'")) {
            listener.tagParsed(field.substring(0, eq).trim(), field.substring(eq + 2, field.length() - 1));
          }
        }
      }
      return true;
    } catch (Exception e) {
      Logger.debug("Cannot read shoutcast info of " + streamUrl + ": " + e);
      return false;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
    }
  }
}
