/*
 * Image type codes that the providers use to pick a table and that form part of folder names. The
 * status-bar codes are whole folder names.
 */
package com.zennotec.cp.app.gui.image;

public interface ImageTypes {
  public static final String TYPE_DEFAULT = "def";
  public static final String TYPE_ACTIVE = "act";
  public static final String TYPE_DISABLED = "dis";
  public static final String TYPE_PIN = "pin";
  public static final String TYPE_HEADER = "header";

  public static final String TYPE_SB_20 = "CP_SB_20";
  public static final String TYPE_SB_44 = "CP_SB_44";
  public static final String TYPE_SB_44_DISABLED = "CP_SB_44_dis";
}
