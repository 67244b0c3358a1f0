/*
 * Carries a finished pixmap to the generator: the constructor only stores both references, and
 * safeRun hands the pixmap to handleOverzoomDisabled.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.gui.QPixmap;

class KImagesGeneratorShrinkImage extends QTRunnable
        {
              private final QPixmap finalImage;
              private final SlideshowPanel.KImagesGenerator generator;

              KImagesGeneratorShrinkImage(SlideshowPanel.KImagesGenerator generator, QPixmap finalImage)
              {
                  this.generator = generator; this.finalImage = finalImage;
              }

              public void safeRun()
              {
                  this.generator.handleOverzoomDisabled(this.finalImage);
              }
        }
