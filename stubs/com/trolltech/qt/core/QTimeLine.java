// Stand-in for Qt Jambi 4 com.trolltech.qt.core.QTimeLine (draws nothing): runs its frames over the duration on the GUI thread.
package com.trolltech.qt.core;

/**
 * A time line here is driven by a QTimer, and each tick compares the clock with the run's start
 * time. It has no stateChanged signal and no currentTime, currentFrame or currentValue, all of
 * which Qt's QTimeLine provides.
 */
public class QTimeLine extends QObject {
    public enum Direction {
        Forward, Backward
    }

    public enum State {
        NotRunning, Paused, Running
    }

    public enum CurveShape {
        EaseInCurve, EaseOutCurve, EaseInOutCurve, LinearCurve
    }

    public final Signal1<Integer> frameChanged = new Signal1<Integer>();
    public final Signal1<Double> valueChanged = new Signal1<Double>();
    public final Signal0 finished = new Signal0();

    private int duration;
    private int updateInterval = 40;
    private int startFrame;
    private int endFrame;
    private int loopCount = 1;
    private Direction direction = Direction.Forward;
    private State state = State.NotRunning;
    private QEasingCurve curve = new QEasingCurve(QEasingCurve.Type.InOutSine);

    private int currentTime;
    private int lastFrame;
    private double lastValue;
    private int loop;
    private int runStartTime;
    private long runStartMillis;
    private QTimer ticker;

    public QTimeLine() {
        this(1000);
    }

    public QTimeLine(int duration) {
        this.duration = duration;
    }

    public QTimeLine(int duration, QObject parent) {
        super(parent);
        this.duration = duration;
    }

    public synchronized int duration() {
        return duration;
    }

    public synchronized void setDuration(int duration) {
        this.duration = duration;
    }

    public synchronized void setUpdateInterval(int msec) {
        updateInterval = msec;
    }

    public synchronized int startFrame() {
        return startFrame;
    }

    public synchronized int endFrame() {
        return endFrame;
    }

    public synchronized void setFrameRange(int start, int end) {
        startFrame = start;
        endFrame = end;
    }

    public synchronized void setLoopCount(int count) {
        loopCount = count;
    }

    public synchronized Direction direction() {
        return direction;
    }

    public synchronized void setDirection(Direction direction) {
        if (state == State.Running) {
            runStartTime = currentTime;
            runStartMillis = System.nanoTime() / 1000000;
        }
        this.direction = direction;
    }

    public synchronized void setCurveShape(CurveShape shape) {
        switch (shape) {
        case EaseInCurve:
            curve = new QEasingCurve(QEasingCurve.Type.InSine);
            break;
        case EaseOutCurve:
            curve = new QEasingCurve(QEasingCurve.Type.OutSine);
            break;
        case EaseInOutCurve:
            curve = new QEasingCurve(QEasingCurve.Type.InOutSine);
            break;
        default:
            curve = new QEasingCurve(QEasingCurve.Type.Linear);
        }
    }

    public synchronized void setEasingCurve(QEasingCurve curve) {
        this.curve = curve;
    }

    public synchronized State state() {
        return state;
    }

    public synchronized double valueForTime(int msec) {
        if (duration <= 0) {
            return 1;
        }
        return curve.valueForProgress(Math.max(0, Math.min(duration, msec)) / (double) duration);
    }

    public synchronized int frameForTime(int msec) {
        double span = (endFrame - startFrame) * valueForTime(msec);
        return startFrame + (int) (direction == Direction.Forward ? Math.floor(span) : Math.ceil(span));
    }

    public void start() {
        synchronized (this) {
            // Starting a running time line returns silently here; Qt prints a warning.
            if (state == State.Running) {
                return;
            }
            loop = 0;
            currentTime = direction == Direction.Forward ? 0 : duration;
            lastFrame = Integer.MIN_VALUE;
            lastValue = Double.NaN;
            run();
        }
        update(false);
    }

    public void resume() {
        synchronized (this) {
            if (state == State.Running) {
                return;
            }
            run();
        }
        update(false);
    }

    public void setPaused(boolean paused) {
        synchronized (this) {
            if (paused && state == State.Running) {
                halt(State.Paused);
                return;
            }
            if (paused || state != State.Paused) {
                return;
            }
        }
        resume();
    }

    public synchronized void stop() {
        halt(State.NotRunning);
    }

    private void run() {
        state = State.Running;
        runStartTime = currentTime;
        runStartMillis = System.nanoTime() / 1000000;
        if (ticker == null) {
            ticker = new QTimer();
            ticker.timeout.connect(this, "tick()");
        }
        ticker.start(Math.max(1, updateInterval));
    }

    private void halt(State newState) {
        state = newState;
        if (ticker != null) {
            ticker.stop();
        }
    }

    private void tick() {
        boolean last;
        synchronized (this) {
            if (state != State.Running) {
                return;
            }
            int elapsed = (int) (System.nanoTime() / 1000000 - runStartMillis);
            int time = direction == Direction.Forward ? runStartTime + elapsed : runStartTime - elapsed;
            last = false;
            if (time > duration || time < 0) {
                loop++;
                if (loopCount > 0 && loop >= loopCount) {
                    time = direction == Direction.Forward ? duration : 0;
                    last = true;
                } else {
                    int span = Math.max(1, duration);
                    time = ((time % span) + span) % span;
                    runStartTime = time;
                    runStartMillis = System.nanoTime() / 1000000;
                }
            }
            currentTime = time;
            if (last) {
                halt(State.NotRunning);
            }
        }
        update(last);
    }

    private void update(boolean last) {
        int frame;
        double value;
        boolean frameDiffers;
        boolean valueDiffers;
        synchronized (this) {
            frame = frameForTime(currentTime);
            value = valueForTime(currentTime);
            frameDiffers = frame != lastFrame;
            valueDiffers = value != lastValue;
            lastFrame = frame;
            lastValue = value;
        }
        if (valueDiffers) {
            valueChanged.emit(value);
        }
        if (frameDiffers) {
            frameChanged.emit(frame);
        }
        if (last) {
            finished.emit();
        }
    }

    public void dispose() {
        stop();
        if (ticker != null) {
            ticker.dispose();
        }
        super.dispose();
    }
}
