/*
 * Label that shows the first frame of a skin image as the icon between breadcrumb entries, sized
 * to that image.
 */
package com.zennotec.cp.app.gui.additional.browser;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QPixmap;

class PathSeparator extends KLabel
{

  public PathSeparator()
  {
    QPixmap separator = KSkinManager.getImage ( "59", "001" ).getFrame ( 0 );
    setIcon ( separator );
    setSize ( separator.width(), separator.height() );
  }
}
