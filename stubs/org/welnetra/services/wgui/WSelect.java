/*
 * Stand-in for the maker's web GUI framework (org.welnetra.services.wgui.WSelect): an input that
 * is selected or not (check box, radio, option), with a text.
 */
package org.welnetra.services.wgui;

public interface WSelect extends WInput {

  void setText(String text);

  String getText();

  void setSelected(boolean selected);

  void setSelected(boolean selected, String sessionId);

  boolean isSelected();

  boolean isSelected(String sessionId);

  /** True when the session has its own selection. */
  boolean checkSelected(String sessionId);

  /** Drops the sessions' own selections, so every session shows the shared one. */
  void removeSelectedSessionValues();
}
