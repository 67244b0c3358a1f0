package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.util.event.EventListener;

/**
 * CustomSettingsProvider is used to provide own UI for "app settings" dialog 
 */
public interface CustomSettingsProvider extends SettingsProvider {
  /**
   * 
   * @return ui dialog
   */
  public KPanel getUI();

  /**
   * add listener to notify users of the CustomSettingsProvider, e.g. editing in dialog boxes,
   * on dialog close
   * @param listener called on close of dialog (ok or cancel)
   */
  public void addCloseListener(EventListener listener);

  /**
   * frees own UI and listeners
   */
  public void dispose();
}
