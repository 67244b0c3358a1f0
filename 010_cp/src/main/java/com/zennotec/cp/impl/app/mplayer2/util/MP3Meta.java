/*
 * Gives the tags of an MP3 file through MP3ID and extracts the embedded cover image by walking the
 * frames of the file's ID3v2 tag up to the first APIC frame; a read error is logged and yields
 * null.
 */
package com.zennotec.cp.impl.app.mplayer2.util;

import com.zennotec.cp.impl.app.mplayer2.Logger;
import com.zennotec.cp.sys.utils.MP3ID;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Meta information of MP3 files: the tags through MP3ID, the album art from the ID3v2 picture
 * frame (APIC, ID3v2.3 and 2.4).
 */
public class MP3Meta {

  public static Map getMeta(String path) {
    return MP3ID.getMetaInfo(path);
  }

  /**
   * Returns the picture data of the first APIC frame, or null when the file has none.
   */
  public static byte[] getAlbumArt(String path) {
    DataInputStream in = null;
    try {
      in = new DataInputStream(new FileInputStream(path));
      byte[] header = new byte[10];
      in.readFully(header);
      int version = header[3];
      if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 3) {
        return null;
      }
      // The tag size in bytes 6 to 9 is synchsafe and excludes the 10-byte header, so all frames
      // are read into one array.
      byte[] tag = new byte[synchsafe(header, 6)];
      in.readFully(tag);
      int pos = 0;
      // Each frame has a 10-byte header of 4-byte id, 4-byte size and 2 flag bytes; a zero byte
      // where an id should start marks the padding after the last frame.
      while (pos + 10 <= tag.length && tag[pos] != 0) {
        String id = new String(tag, pos, 4, "ISO-8859-1");
        // Version 2.4 frame sizes are synchsafe, version 2.3 sizes plain big-endian, e.g. bytes 00
        // 00 01 00 give 256 in 2.3 but 128 in 2.4.
        int size = version == 4 ? synchsafe(tag, pos + 4) : ((tag[pos + 4] & 0xff) << 24)
          | ((tag[pos + 5] & 0xff) << 16) | ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
        int start = pos + 10;
        if (size <= 0 || start + size > tag.length) {
          return null;
        }
        if ("APIC".equals(id)) {
          // encoding, MIME type\0, picture type, description\0 (two zero bytes in UTF-16), data
          int encoding = tag[start];
          int i = start + 1;
          while (i < start + size && tag[i] != 0) {
            i++;
          }
          // Skips the MIME type's zero terminator and the picture type byte.
          i += 2;
          boolean wide = encoding == 1 || encoding == 2;
          while (i + (wide ? 1 : 0) < start + size && (tag[i] != 0 || (wide && tag[i + 1] != 0))) {
            i += wide ? 2 : 1;
          }
          // Steps over the description's terminator, one zero byte or two in UTF-16, leaving i at
          // the first picture byte.
          i += wide ? 2 : 1;
          if (i > start + size) {
            return null;
          }
          byte[] data = new byte[start + size - i];
          System.arraycopy(tag, i, data, 0, data.length);
          return data;
        }
        pos = start + size;
      }
    } catch (IOException e) {
      Logger.debug("Cannot read album art of '" + path + "': " + e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
    return null;
  }

  /**
   * Joins four bytes of seven bits each, e.g. 00 00 02 01 gives 2 * 128 + 1 = 257.
   */
  private static int synchsafe(byte[] b, int off) {
    return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
  }
}
