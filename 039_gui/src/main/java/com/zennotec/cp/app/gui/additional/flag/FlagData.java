/*
 * Holds either two icons and a title or a ready-made component for Flag's constructor. Flag uses
 * the component when one is set and otherwise builds a FlagComponent from the icons and title.
 */
package com.zennotec.cp.app.gui.additional.flag;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.trolltech.qt.gui.QPixmap;

public class FlagData {

  private QPixmap icon1;

  private QPixmap icon2;

  private String title;

  private KComponent component;

  public FlagData(QPixmap icon1, QPixmap icon2, String title) {
    this.icon1 = icon1;
    this.icon2 = icon2;
    this.title = title;
  }

  public FlagData(KComponent component) {
    this.component = component;
  }

  public QPixmap getIcon1() {
    return icon1;
  }

  public QPixmap getIcon2() {
    return icon2;
  }

  public String getTitle() {
    return title;
  }

  public KComponent getComponent() {
    return component;
  }
}
