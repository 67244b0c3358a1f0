/*
 * Defers image loading: the runnable keeps a generator and an already opened file stream, and when
 * run it passes that stream to the generator's loadImageFromStream.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.gui.util.QTRunnable;

import java.io.FileInputStream;

class KImagesGeneratorLoadImage extends QTRunnable
        {
              private final FileInputStream stream;
              private final SlideshowPanel.KImagesGenerator generator;

              KImagesGeneratorLoadImage(SlideshowPanel.KImagesGenerator generator, FileInputStream stream)
              {
                  this.generator = generator; this.stream = stream;
              }

              public void safeRun()
              {
                  this.generator.loadImageFromStream(this.stream);
              }
        }
