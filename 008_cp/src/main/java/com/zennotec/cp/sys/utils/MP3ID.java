package com.zennotec.cp.sys.utils;

import java.util.Hashtable;

/**
 * MP3ID is a wrapper for an MP3 meta information extracting class.
 * A subclass registered via setInstance provides the meta information,
 * else no MetaInfo are available.
 */
public class MP3ID
{

  /**
   * One shared instance for the whole JVM; it stays null until a subclass registers itself.
   */
  protected static MP3ID instance = null;

  protected MP3ID()
  {
  }

  /**
   * MP3ID cannot create valid MP3ID instance by itself. Method to create
   * subclass has to be called.
   * 
   * @param _instance instance extending this class
   */
  protected void setInstance(MP3ID _instance)
  {
    // Written through an instance method, so a subclass object must already exist to register
    // itself.
    instance = _instance;
  }

  protected java.util.Hashtable getMeta(String filePath)
  {
    return new Hashtable(0);
  }

  /**
   * Returns a hashtable containing MetaInfo of the given file, taken from
   * the registered instance.
   *
   * @param filePath path to MP3 file
   * @return Hashtable containing MetaInfo (empty if no instance is registered)
   */
  public static Hashtable getMetaInfo(String filePath)
  {
    if (instance != null)
    {
      // Lookups go through the registered subclass; without one, an empty table is returned
      // instead of null.
      return instance.getMeta(filePath);
    }

    return new Hashtable(0);
  }
}
