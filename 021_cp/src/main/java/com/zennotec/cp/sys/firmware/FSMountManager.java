/*
 * Lists the current FSMount objects and creates new ones from USB, SD card, network share or local
 * application storage, and checks whether USB or SD media is plugged in.
 */
package com.zennotec.cp.sys.firmware;

import java.io.IOException;

public
interface FSMountManager
{
  String LOCAL_MOUNTS_FOLDER = "local_mounts";

  FSMount []
  listFSMounts ();

  FSMount
  mountUSBStorage (String volumeName) throws IOException;

  FSMount
  mountSDCardStorage (String volumeName) throws IOException;

  FSMount
  mountNetShare (String domainController, 
                 String targetShare, 
                 String username, 
                 String password)
    throws IOException;

  FSMount
  mountLocalStorage (String applicationId, String sourceLocalPath)
    throws IOException;

  boolean
  isPluggedUSB ();

  boolean
  isPluggedSDCard ();
}
