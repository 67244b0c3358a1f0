/*
 * Lays out one application page: a page title on top, with the overview panel and the scenes panel
 * stacked at the same spot below it. The overview panel starts visible and the scenes panel starts
 * hidden. The button on each panel hides that panel, shows the other one and updates the title.
 * The title reads the overview title alone, or has the scenes title appended while the scenes
 * panel is shown. Both titles are looked up once through the localizer.
 */
package com.zennotec.cp.impl.gui.alarmclock;

import com.zennotec.cp.app.alarmclock.AlarmClockService;
import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.impl.gui.alarmclock.panels.OverviewPanel;
import com.zennotec.cp.impl.gui.alarmclock.panels.ScenesPanel;

public class AlarmClockView extends KPanel {

  private static final String OVERVIEW_TITLE_RES = "TITLE";
  private static final String SPECIAL_SCENES_TITLE_RES = "Scenes.Title";

  final String overviewTitle;
  final String scenesTitle;

  OverviewPanel overviewPanel;
  ScenesPanel scenesPanel;
  KPageTitle title;

  public AlarmClockView(AlarmClockService alarmClockService, ApplicationLocalizer localizer) {
    setSize(GUIConstants.getApplicationPageSize());

    overviewTitle = localizer.getLocalizedProperty(OVERVIEW_TITLE_RES);
    scenesTitle = localizer.getLocalizedProperty(SPECIAL_SCENES_TITLE_RES);

    title = new KPageTitle(overviewTitle);
    add(title);

    scenesPanel = new ScenesPanel(alarmClockService, localizer);
    // Each panel starts just below the page title, offset by the title's height.
    scenesPanel.setPosition(0d, GUIConstants.getPageTitleSize().height());
    // The scenes panel starts hidden, so the overview panel is the first page shown.
    scenesPanel.setVisible(false);
    addScenesPanelButtonListener();
    add(scenesPanel);

    overviewPanel = new OverviewPanel(alarmClockService, localizer);
    overviewPanel.setPosition(0d, GUIConstants.getPageTitleSize().height());
    addOverviewPanelButtonListener();
    add(overviewPanel);
  }

  @Override
  public void destroy() {
    // The overview panel is closed before the base class tears down, so each day control can still
    // write its pending time edit to the service.
    overviewPanel.close();
    super.destroy();
  }

  private void addOverviewPanelButtonListener() {
    overviewPanel.addButtonListener(new KActionAdapter() {
      @Override
      public void releasedShort(KAction action) {
        overviewPanel.setVisible(false);
        scenesPanel.setVisible(true);
        // The scenes title is added to the current title text while the scenes panel is showing.
        title.appendTitle(scenesTitle);
      }

      @Override
      public void releasedLong(KAction action) {
        // A long press does the same as a short press.
        releasedShort(action);
      }
    });
  }

  private void addScenesPanelButtonListener() {
    scenesPanel.addButtonsListener(new KActionAdapter() {
      @Override
      public void releasedShort(KAction action) {
        scenesPanel.setVisible(false);
        overviewPanel.setVisible(true);
        // setText replaces the whole title, which removes the scenes title that was appended.
        title.setText(overviewTitle);
      }

      @Override
      public void releasedLong(KAction action) {
        releasedShort(action);
      }
    });
  }

  @Override
  protected void release() {
    // Drops the child references before the base release runs.
    scenesPanel = null;
    overviewPanel = null;
    title = null;
    super.release();
  }
}
