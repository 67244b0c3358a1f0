package com.zennotec.cp.app.guimodel;

public interface EventInteractionProvider {

  /*
   * Event as panel
   */
  public static final int EVENT_FLAG_PANEL = 1;

  /*
   * event as overlay message
   */
  public static final int EVENT_OVERLAY_PANEL = 2;

  /**
   * The character is either EVENT_FLAG_PANEL or EVENT_OVERLAY_PANEL.
   */
  EventInteractionGUI createEventInteractionGUI(ApplicationContext context,
      int eventInteractionCharacter);
}
