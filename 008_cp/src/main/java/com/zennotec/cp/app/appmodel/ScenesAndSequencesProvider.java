/*
 * Exposes an application's scenes and sequences by group index, plus its localized name, type, id
 * and service.
 */
package com.zennotec.cp.app.appmodel;

public interface ScenesAndSequencesProvider {

  public static final String APP_TYPE = "APP_TYPE";

  public static final String APP_ID = "APP_ID";

  String[] getGroups();

  SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupId);

  String getApplicationLocalizedName();

  String getApplicationType();

  int getApplicationId();

  ApplicationService getApplicationService();
}
