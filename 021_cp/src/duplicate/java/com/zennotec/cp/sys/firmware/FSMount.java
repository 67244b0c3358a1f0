/*
 * Describes one mounted file system: its local and target paths, a TYPE_ code, whether it is
 * mounted, which application uses it, per-application input and output streams, and unmounting.
 */
package com.zennotec.cp.sys.firmware;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public
interface FSMount
{
  /**
   * Codes returned by getTargetType.
   */
  int TYPE_UNKNOWN = 0;

  int TYPE_USB = 1;

  int TYPE_SD = 2;

  int TYPE_NET = 3;

  int TYPE_LOCAL = 4;

  File
  getLocalPath () throws IOException;

  String
  getTargetPath ();

  int
  getTargetType ();

  boolean
  isMounted ();

  String
  getUsingApplication ();

  OutputStream
  openOutput (String application) throws IOException;

  OutputStream
  openOutput (String application, boolean overwrite) throws IOException;

  InputStream
  openInput (String application) throws IOException;

  void
  unmount () throws IOException;
}
