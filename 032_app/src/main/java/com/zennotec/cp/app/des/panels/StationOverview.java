/*
 * Lists outdoor stations by name and offers Back and Connect buttons. setStationsInfo fills the
 * list and enables Connect only when at least one station exists. Button actions run when the
 * press is released, short or long, and report to guiListener.stationChanged: Back sends null and
 * Connect sends the highlighted station. Rising-edge and long-press events do nothing.
 */
package com.zennotec.cp.app.des.panels;

import com.zennotec.cp.app.des.Constants;
import com.zennotec.cp.app.des.GUIEventListener;
import com.zennotec.cp.app.des.Localizator;
import com.zennotec.cp.app.des.data.OutdoorStation;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zalnoren.mgui.PComponent;

public class StationOverview extends KPanel implements Constants, KActionListener
{
  private static final String RESOURCE_CONNECT = "Button.Connect";
  private static final String RESOURCE_BACK = "Button.Back";
  private static final String RESOURCE_STATIONS_LIST_TITLE = "StationList.TITLE";
  private KSelectionList stationsList;
  private KPushButton backButton;
  private KPushButton connectButton;
  private OutdoorStation[] stations;
  private GUIEventListener guiListener;

  public StationOverview(GUIEventListener guiListener, Localizator localizator)
  {
    super(null, "Station Overview");
    this.guiListener = guiListener;
    setBounds(0, 0, 788, 346);
    stationsList = new KSelectionList(30);
    stationsList.setBounds(0, 27, 589, 319);
    stationsList.setHeaders(new String[]{localizator.getLocalizationText(RESOURCE_STATIONS_LIST_TITLE)});
    add(stationsList);
    backButton = new KPushButton(localizator.getLocalizationText(RESOURCE_BACK), false, true);
    backButton.setBounds(597, 243, 191, 49);
    backButton.addKActionListener(this);
    add(backButton);
    connectButton = new KPushButton(localizator.getLocalizationText(RESOURCE_CONNECT), false, true);
    connectButton.setBounds(597, 297, 191, 49);
    connectButton.setLinkButton();
    connectButton.addKActionListener(this);
    connectButton.setEnabled(false);
    add(connectButton);
  }

  public void dispose()
  {
    if (stationsList != null) {
      stationsList.dispose();
      stationsList = null;
    }
    if (backButton != null) {
      backButton.dispose();
      backButton = null;
    }
    if (connectButton != null) {
      connectButton.dispose();
      connectButton = null;
    }
    guiListener = null;
    stations = null;
    super.dispose();
  }

  /**
   * Rows are appended in array order, so list row i matches stations[i]; the Connect handler
   * depends on this. With three stations there are three rows and Connect is enabled; with an
   * empty array Connect stays disabled.
   */
  public void setStationsInfo(OutdoorStation[] stations)
  {
    this.stations = stations;
    for (int i = 0; i < stations.length; i++) {
      stationsList.addRow(new Object[]{stations[i].getName()});
    }
    connectButton.setEnabled(stations.length > 0);
  }

  private void buttonPressed(KAction action)
  {
    PComponent source = action.getSource();
    if (source == backButton) {
      guiListener.stationChanged(null);
    } else if (source == connectButton) {
      // The highlighted row index is used directly as the index into the stations array.
      guiListener.stationChanged(stations[stationsList.getHighlightedRow()]);
    }
  }

  /**
   * Nothing happens when a press starts; the action waits for the release.
   */
  public void risingEdge(KAction ka)
  {

  }

  public void longPress(KAction ka)
  {

  }

  /**
   * A long release is handled the same way as a short one, so holding the button still triggers
   * it.
   */
  public void releasedLong(KAction ka)
  {
    buttonPressed(ka);
  }

  public void releasedShort(KAction ka)
  {
    buttonPressed(ka);
  }

}
