package com.zennotec.cp.app.cf;

import java.util.Dictionary;

/**
 * Button that navigates to a link target described by type, id and properties.
 */
public interface CFLinkButton extends CFControlFrame {

  // LinkType = "CP-CAM": camera link, Id = -1; LinkProperties: CAMERA_INDEX

  public String getLinkType();

  public int getLinkId();

  public Dictionary getLinkProperties();
}
