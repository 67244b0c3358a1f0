/*
 * Produces a downscaled album image for a directory. It picks the first file there with an image
 * extension, asks DownScalingProcessor to scale it, and later tells an ImageObserver where the
 * scaled copy is. A private ScaleOperation is registered with the file browser as an FSOperation
 * when it is created, so the browser can interrupt it. It is removed when no image is found, when
 * scaling does not start, or when the scaled image arrives. The directory search and the scaling
 * request run on the calling thread, while waiting for the result runs in a job started through
 * Activator.execute.
 */
package com.zennotec.cp.impl.app.mplayer2.util;

import com.zennotec.cp.app.filebrowser2.data.CustomFile;
import com.zennotec.cp.app.filebrowser2.data.FSOperation;
import com.zennotec.cp.app.mplayer2.data.ImageObserver;
import com.zennotec.cp.impl.app.mplayer2.Activator;
import com.zennotec.cp.impl.app.mplayer2.Logger;
import com.zennotec.cp.impl.app.mplayer2.MPlayerService;
import com.zennotec.cp.impl.app.mplayer2.MediaUtils;
import com.zennotec.cp.sys.utils.DownScalingProcessor;
import com.zalnoren.util.time.Time;

import java.io.File;

public class ImageScaler {

    /**
     * Returns at once for a null directory, before any operation is registered. Otherwise the
     * whole search runs synchronously inside exec, and only the first matching image in listFiles
     * order is used.
     */
    public static void getAlbumImage(final CustomFile parentDir, final CustomFile[] children, final int width,
                                     final int height, final ImageObserver observer) {
        if (parentDir == null) {
            return;
        }
        final ScaleOperation scaleOperation = new ScaleOperation(observer, parentDir.getAbsolutePath());
        scaleOperation.exec(new Runnable() {
            public void run() {
                File dir = new File(parentDir.getAbsolutePath());
                File[] imageFiles = dir.listFiles();
                // listFiles returns null when the path is not a readable directory. The operation
                // is deregistered here because nothing will call imageCreated for it.
                if (imageFiles == null) {
                    Activator.getFileBrowser().removeFSOperation(scaleOperation);
                    return;
                }
                for (int i = 0; i < imageFiles.length; ++i) {
                    if (MediaUtils.checkForExtension(imageFiles[i].getName(),
                                                     MPlayerService.IMAGE_EXTENSIONS)) {
                        // scaleOperation is passed as the observer, so the result reaches the
                        // caller's observer through ScaleOperation.imageCreated.
                        getImage(imageFiles[i].getAbsolutePath(), width, height, scaleOperation);
                        return;
                    }
                }
                Activator.getFileBrowser().removeFSOperation(scaleOperation);
            }
        });
    }

    public static void dispose() {
        // NOOP
    }

    /**
     * Starts scaling imageURL and submits a job that waits for the result. While this runs, the
     * current thread's name includes the image name so it shows in thread listings; the name is
     * restored on both return paths.
     */
    private static void getImage(final String imageURL, final int width, final int height,
                                 final ImageObserver observer) {
        if (imageURL == null) {
            throw new RuntimeException("Invalid image URL " + imageURL);
        }

        File imageFile = new File(imageURL);
        long timeMillis = Time.getTick();

        String shortName = imageFile.getName();
        Thread currentThread = Thread.currentThread();
        String oldThreadName = currentThread.getName();

        String info = new StringBuffer().append("starting album image pre-scaler for ")
            .append(shortName).toString();

        Logger.debug(info);
        currentThread.setName(new StringBuffer().append(oldThreadName).append(" - ").append(info)
                              .toString());

        DownScalingProcessor preScalingProcessor = DownScalingProcessor.getInstance();

        boolean isScaleStarted = preScalingProcessor.scaleImage(imageURL, width, height);

        // If scaling does not start, the thread name is restored and the operation is deregistered
        // here, since imageCreated is never called.
        if (!isScaleStarted) {
            currentThread.setName(oldThreadName);
            if (observer instanceof FSOperation) {
                Activator.getFileBrowser().removeFSOperation((FSOperation) observer);
            }
            return;
        }

        // The wait for the scaled image runs in this job, so the calling thread returns right
        // after submitting it.
        Runnable job = new Runnable() {
            public void run() {
                waitAndShowScaledImage(imageURL, observer);
            }
        };

        Activator.execute(job, new StringBuffer().append("Album Image Loading... - ")
                          .append(shortName).toString(),
                          3);

        currentThread.setName(oldThreadName);

        // Measures only the time taken to start scaling and submit the job, not the scaling
        // itself.
        long staringTime = Time.getTick() - timeMillis;

        Logger.debug(new StringBuffer()
                     .append("image scaller thread started for ")
                     .append(staringTime)
                     .append("ms, returning the GUI thread").toString());
    }

    /**
     * imageCreated is called only when getScaledImage returns a path; on null the observer is not
     * notified.
     */
    private static void waitAndShowScaledImage(final String imageURL, final ImageObserver observer) {
        Logger.debug(new StringBuffer().append("waiting to finish image scalling for ")
                     .append(imageURL).toString());
        DownScalingProcessor preScalingProcessor = DownScalingProcessor.getInstance();
        String preScaledURL = preScalingProcessor.getScaledImage(imageURL);
        Logger.debug(new StringBuffer().append("finished image scalling for ").append(imageURL)
                     .toString());
        if (preScaledURL != null) {
            observer.imageCreated(preScaledURL);
        }
    }

    /**
     * Links one album-image request to the file browser's list of operations. exec and
     * interruptAndWaitForFinish coordinate through runningLock, and imageCreated and
     * interruptAndWaitForFinish coordinate through finishedLock. The interrupt flag decides
     * whether a late result still reaches the wrapped observer.
     */
    private static class ScaleOperation implements FSOperation, ImageObserver {

        /**
         * Set by imageCreated while holding finishedLock.
         */
        private boolean finished = false;

        private boolean isInterrupted = false;

        /**
         * True while exec runs its task; guarded by runningLock.
         */
        private boolean isRunning = false;

        private Object runningLock = new Object();

        private Object finishedLock = new Object();

        private ImageObserver observer;

        /**
         * Used only by toString.
         */
        private final String parentDir;

        private ScaleOperation(ImageObserver observer, String parentDir) {
            this.observer = observer;
            this.parentDir = parentDir;
            Activator.getFileBrowser().addFSOperation(this);
        }

        /**
         * Runs the task on the calling thread unless an interrupt came first. Exceptions are
         * logged rather than propagated, and in every case isRunning is cleared and a waiter is
         * woken.
         */
        private void exec(Runnable run) {
            synchronized (runningLock) {
                isRunning = true;
            }
            try {
                if (!isInterrupted) {
                    run.run();
                }
            } catch (Exception e) {
                Logger.error("", e);
            }
            synchronized (runningLock) {
                isRunning = false;
                runningLock.notify();
            }
        }

        /**
         * First sets the interrupt flag and, if exec is still running, waits for it to return.
         * Then, unless the image has already been delivered, it asks DownScalingProcessor to stop
         * and waits at most 5000 ms for imageCreated to signal finishedLock. An
         * InterruptedException ends either wait early without error.
         */
        public void interruptAndWaitForFinish() {
            isInterrupted = true;
            synchronized (runningLock) {
                if (isRunning) {
                    try {
                        runningLock.wait();
                    } catch (InterruptedException e) {
                        // leave silently
                    }
                }
            }
            synchronized (finishedLock) {
                if (finished) {
                    return;
                } else {
                    final DownScalingProcessor preScalingProcessor = DownScalingProcessor.getInstance();
                    preScalingProcessor.stopScalling();
                    if (!finished) {
                        try {
                            finishedLock.wait(5000);
                        } catch (InterruptedException e) {
                            // leave silently
                        }
                    }
                }
            }
        }

        /**
         * Marks the operation finished and wakes an interrupting thread. After an interrupt the
         * result is dropped: the operation is not removed here and the path is not forwarded.
         */
        public void imageCreated(final String filepath) {
            synchronized (finishedLock) {
                finished = true;
                finishedLock.notify();
            }
            if (!isInterrupted) {
                Activator.getFileBrowser().removeFSOperation(this);
                observer.imageCreated(filepath);
            }
        }

        public String toString() {
            return new StringBuffer().append("Scale Image :: ").append(parentDir).toString();
        }

    }

}
