/*
 * Link button that targets a camera. The link type is fixed to CP-CAM with id -1, and the
 * configured camera index is passed as the CAMERA_INDEX property.
 */
package com.zennotec.cp.impl.app.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;

import java.util.Dictionary;
import java.util.Hashtable;

public class CFCameraLinkButtonImpl extends CFLinkButtonImpl {

  // $CAMERA_ID (number, 1-10)
  private byte cameraIndex;

  public CFCameraLinkButtonImpl(String appType, int appId, ApplicationFactory appFactory) {
    super(appType, appId, appFactory);
  }

  /**
   * Calls the base method first so that the link type and id set here override its values.
   * $CAMERA_ID is read with bounds 1 and 10 and a default of 1.
   */
  protected void extractConfigProperties() {
    super.extractConfigProperties();
    cameraIndex = getByte("$CAMERA_ID", 1, 10, (byte) 1);
    debug("  camera: " + cameraIndex);
    super.linkType = "CP-CAM";
    super.linkId = -1;
  }

  /**
   * Builds a new one-entry table on each call, with the index boxed as an Integer.
   */
  public Dictionary getLinkProperties() {
    Dictionary props = new Hashtable(1, 1.0F);
    props.put("CAMERA_INDEX", new Integer(cameraIndex));
    return props;
  }
}
