/*
 * Defines the sixteen application type strings, each of the form "CP-...". CFApplicationFactory
 * lists all of them and maps each one to an implementation class when it creates services.
 */
package com.zennotec.cp.app.cf;

public interface ApplicationTypes {
  String CP_PB1 = "CP-PB1";
  String CP_PB2 = "CP-PB2";
  String CP_PB3 = "CP-PB3";
  String CP_PB4 = "CP-PB4";
  String CP_STEPSWITCH = "CP-STEPSWITCH";

  String CP_VALTXT = "CP-VALTXT";

  String CP_DIM = "CP-DIM";
  String CP_VSCTRL = "CP-VSCTRL";
  String CP_BLINDS = "CP-BLINDS";

  String CP_LINK = "CP-LINK";
  String CP_WEBLINK = "CP-WEBLINK";
  String CP_RVLINK = "CP-RVLINK";
  String CP_CAMLINK = "CP-CAMLINK";

  String CP_RGB = "CP-RGB"; 
  
  String CP_KNXAUDIO ="CP-KNXAUDIO";
  String CP_SONOSCTRL ="CP-SONOSCTRL";
  	
  
}
