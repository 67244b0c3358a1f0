/*
 * Starts the next slideshow image on the Qt side: when run, it logs the start of the animation and
 * passes the stored pixmap to the panel's showNextImage.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.gui.QPixmap;

class SlideshowPanelShowNextImage extends QTRunnable
      {
                private final QPixmap nextFinal;
                private final SlideshowPanel panel;

                SlideshowPanelShowNextImage( SlideshowPanel panel, QPixmap nextFinal )
                {
                          this.panel = panel;
                          this.nextFinal = nextFinal;
                }

                public void safeRun()
                {
                          Logger.debug( "--------> Start anim" );
                          this.panel.showNextImage( this.nextFinal );
                }
      }
