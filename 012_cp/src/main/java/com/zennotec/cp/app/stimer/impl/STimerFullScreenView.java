package com.zennotec.cp.app.stimer.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.additional.KSpinButton;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Image;

/**
 * Full-screen view for up to five short timers, built from two pages that take turns inside the
 * main panel: the timer page with a spin button and play/stop pair per timer, and a scene page
 * listing which start and end scenes each timer has enabled.
 */
public class STimerFullScreenView extends KFullScreenApplication implements KImages, KSections, KColors, KActionListener {

    /**
     * The main application panel.
     */
    private KPanel mainPanel;

    /**
     * The main dialog for the timers
     */
    private KPanel panelTimers;

    /**
     * The main dialog for the scenes
     */
    private KPanel panelScenes;

    /**
     * Is set to hold the reference to the listener.
     */
    private STimerControl listener;

    /**
     * The button for the scene configuration.
     */
    private KPushButton scenesButton;

    /**
     * The Ok button of the dialog.
     */
    private KPushButton okButton;

    /**
     * The Back button of the dialog.
     */
    private KPushButton backButton;

    /**
     * The list with the Scenes.
     */
    private KSelectionList scenesList;

    /**
     * The Panels for the showing the timers.
     */
    private KPanel[] timerPanels = new KPanel[5];

    /**
     * The spin buttons for every timer.
     */
    private KSpinButton[] spinButtons = new KSpinButton[5];

    /**
     * The timers.
     */
    private ShortTimer[] timers;

    /**
     * Pending time per timer slot, in milliseconds, set by the spin buttons and sent on by
     * updateConfigTimers; -1 means nothing is pending.
     */
    private long[] timersUpdate = new long[5];

    /**
     * The headers for the scenes dialog.
     */
    final static String[] HEADERS_RES = { "Header.Timer", "Header.Start", "Header.End" };

    /**
     * Timer for the activating the configuration of the time.
     */
    private Timer configTimer;

    /**
     * Delay time for the configuration of the time.
     */
    private final static int timerDelay = 5000;

    /**
     * Title Resource.
     */
    final static String STIMER = "TITLE";

    /**
     * Title Resource for the Scenes Dialog.
     */
    private final static String SCENES_TITLE = "Header.Scenes";

    /**
     * Resource for the scenes button.
     */
    private final static String SCENES_BUTTON = "Button.Scenes";

    /**
     * Resource for the ok button.
     */
    public final static String OK_BUTTON = "Button.OK";

    /**
     * Resource for the back button.
     */
    private final static String BACK_BUTTON = "Button.Back";

    /**
     * The application type.
     */
    private String appType;

    /**
     * Constructor.
     */
    public STimerFullScreenView(STimerControl listener, String appType) {
        super(appType);
        this.appType = appType;
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    public void init() {
        final KPageTitle title = new KPageTitle(getLocalizedProperty(STIMER).toUpperCase());
        final KPageTitle scenesTitle = new KPageTitle(getLocalizedProperty(STIMER).toUpperCase());

        scenesTitle.appendTitle(getLocalizedProperty(SCENES_TITLE).toUpperCase());

        final int panelsHeight = 352;
        final int panelsWidth = 800;
        mainPanel = new KPanel(null, "Panel Scenes");
        mainPanel.setSize(panelsWidth, panelsHeight);
        mainPanel.setLocation(0, 0);

        // title panels for the scenes and the timer dialog
        scenesTitle.setLocation(0, 0);
        scenesTitle.setSize(panelsWidth, 27);
        title.setLocation(0, 0);
        title.setSize(panelsWidth, 27);

        // main panel for the timer dialog
        panelTimers = new KPanel(null, "Panel Timers");
        panelTimers.setSize(panelsWidth, panelsHeight);
        panelTimers.setLocation(0, 0);
        panelTimers.add(title);

        // main panel for the scenes dialog
        panelScenes = new KPanel(null, "Panel Scenes");
        panelScenes.setSize(panelsWidth, panelsHeight);
        panelScenes.setLocation(0, 0);
        panelScenes.add(scenesTitle);

        // the scene button of the main timer dialog
        scenesButton = new KPushButton(getLocalizedProperty(SCENES_BUTTON), false, true);
        scenesButton.addKActionListener(this);
        scenesButton.setLinkButton();
        scenesButton.setSize(191, 49);
        scenesButton.setLocation(597, 297);
        panelTimers.add(scenesButton);

        // the ok button for the scene configuration dialog
        okButton = new KPushButton(getLocalizedProperty(OK_BUTTON), false, true);
        okButton.addKActionListener(this);
        okButton.setSize(191, 49);
        okButton.setLocation(597, 297);
        panelScenes.add(okButton);

        // the back button for the scene configuration dialog
        backButton = new KPushButton(getLocalizedProperty(BACK_BUTTON), false, true);
        backButton.addKActionListener(this);
        backButton.setSize(191, 49);
        backButton.setLocation(597, 243);
        panelScenes.add(backButton);

        for (int i = 0; i < timerPanels.length; i++) {
            timerPanels[i] = new KPanel(null, "Timer: " + i);
            timerPanels[i].setSize(127, 183);
            // the last panel is shifted by one pixel
            timerPanels[i].setLocation(i * 165 + (i == 4 ? 1 : 0), 55);

            KLabel l = new KLabel("Timer: " + i);
            // Other methods read the panel's children by index, so the order of the adds below
            // matters: 0 is the spin button, 1 is play and 2 is stop.
            final KSpinButton spinBtn = new KSpinButton(2, 2, (byte) 1);

            spinButtons[i] = spinBtn;
            spinBtn.addKActionListener(this);
            spinBtn.setMaxMinutes(100);
            spinBtn.setHeadline(l);
            spinBtn.setSeparatorChar((byte) 2);
            spinBtn.setSize(127, 129);
            spinBtn.setLocation(0, 0);

            Image tempIcon = ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_play");
            KPushButton playBtn = new KPushButton("", tempIcon, false, true);
            playBtn.setDisabledIcon(ImageManager.getImage("09_control-frames-CP_CF_HCF", "dis", "CP_CF_HCF_play"));
            playBtn.setBounds(0, 134, 64, 49);
            playBtn.addKActionListener(this);

            tempIcon = ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_stop");
            final KPushButton stopBtn = new KPushButton("", tempIcon, false, true);
            stopBtn.setDisabledIcon(ImageManager.getImage("09_control-frames-CP_CF_HCF", "dis", "CP_CF_HCF_stop"));
            stopBtn.setBounds(64, 134, 63, 49);
            stopBtn.addKActionListener(this);

            timerPanels[i].add(spinBtn);
            timerPanels[i].add(playBtn);
            timerPanels[i].add(stopBtn);
            panelTimers.add(timerPanels[i]);
        }

        // the main selection list for the scenes
        scenesList = new KSelectionList(21);
        scenesList.setLocation(0, 27);
        scenesList.setSize(589, panelsHeight);
        panelScenes.add(scenesList);

        // Setting the Headers of the list
        final String[] headers = new String[HEADERS_RES.length];
        for (int i = 0; i < HEADERS_RES.length; i++) {
            headers[i] = getLocalizedProperty(HEADERS_RES[i]);
        }
        scenesList.setHeaders(headers);

        panelTimers.setVisible(true);
        panelScenes.setVisible(false);

        mainPanel.add(panelTimers);

        // Spin button edits on a stopped timer are held for five seconds, so quick successive
        // presses lead to one sceneUpdate instead of one per press.
        configTimer = new Timer(timerDelay, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                updateConfigTimers();
            }
        });
        configTimer.setRepeats(false);

        // Starts every slot with no pending edit; -1 never passes the ">= 0" test in
        // updateConfigTimers.
        for (int i = 0; i < timersUpdate.length; i++) {
            timersUpdate[i] = -1L;
        }
    }

    /**
     * Stops a waiting config timer and flushes its edits at once, so a page change or button press
     * never drops a pending time.
     */
    private void stopConfigTimer() {
        // check, if the timer is running
        if (!configTimer.isRunning()) {
            return;
        }
        // stop the timer
        configTimer.stop();
        updateConfigTimers();
    }

    /**
     * Sends each pending time to its timer and listener, then clears it to -1 so the same edit is
     * never sent twice.
     */
    private void updateConfigTimers() {
        for (int i = 0; i < timersUpdate.length; i++) {
            final ShortTimer timer = getTimerById(i);
            if (timer != null && timersUpdate[i] >= 0) {
                timer.setTime(timersUpdate[i]);
                timer.setRemainingTime(timersUpdate[i]);
                listener.sceneUpdate(timer);
                timersUpdate[i] = -1L;
            }
        }
    }

    /**
     * The array may hold nulls, and its position need not match the timer id; each panel slot is
     * filled by id through getTimerById, so slot 2 always shows the timer whose id is 2.
     */
    public void setTimers(final ShortTimer[] timers) {
        Logger.debug("Setting timers with size: " + timers.length);
        this.timers = timers;
        synchronized (scenesList) {
            // clean the list of scenes
            scenesList.removeAllData();

            for (int i = 0; i < timerPanels.length; i++) {

                final ShortTimer corespondingTimer = getTimerById(i);
                updateTimerView(i, corespondingTimer);
            }
        }
    }

    /**
     * Sets the values of the timer with the number index
     * 
     * @param index
     *            the number of the timer 0 - 4
     * @param timer
     *            the timer to be shown
     */
    private void updateTimerView(final int index, final ShortTimer timer) {
        if (timer != null) {
            // if the timer exists
            timerPanels[index].setVisible(true);
            // Component 0 is always the spin button, by the add order in init.
            KSpinButton spinBtn = (KSpinButton) timerPanels[index].getComponent(0);
            ((KLabel) spinBtn.getHeadline()).setText(timer.getName());
            setTime(spinBtn, timer.getRemainingTime());

            if (timer.isStarted()) {
                setTimerStarted(index);
            } else {
                setTimerStopped(index);
            }
            checkZero(index);

            setScenes(index, timer);
        } else {
            // .. just remove the Scenes
            setScenes(index, null);
            timerPanels[index].setVisible(false);
        }

    }

    /**
     * Sets the fogging of the Spin Buttons
     * 
     * @param fogged
     *            if the spins should be fogged
     */
    public void setSpinsFogged(final boolean fogged) {
        for (int i = 0; i < spinButtons.length; i++) {
            spinButtons[i].setFogged(fogged);
        }
    }

    /**
     * Sets the remaining time to the spin button...
     * 
     * @param spinBtn
     *            the spin button to carry the time
     * @param time
     *            the time in milliseconds
     */
    private void setTime(final KSpinButton spinBtn, final long time) {
        // Divides down to whole seconds and then splits them: 125500 ms gives 125 s, which is 2
        // minutes and 5 seconds.
        long temp = time / 1000L;
        final int min = (int) temp / 60;
        final int sec = (int) temp - min * 60;
        spinBtn.setRight(sec);
        spinBtn.setLeft(min);
    }

    /**
     * This will check if a timer has run out and shouldn't be able to started...
     * 
     * @param index
     *            the number of the timer 0 - 4
     */
    private void checkZero(final int index) {
        // Component 1 is the play button; a timer at 0:00 cannot be started, and play is enabled
        // again only when the timer is also stopped.
        final KPushButton startBtn = (KPushButton) timerPanels[index].getComponent(1);

        if (spinButtons[index].getLeft() == 0 && spinButtons[index].getRight() == 0) {
            if (startBtn.isEnabled()) {
                startBtn.setEnabled(false);
            }
        } else if (!startBtn.isEnabled() && !getTimerById(index).isStarted()) {
            startBtn.setEnabled(true);
        }
    }

    /**
     * Updates the content of one row of the scene configuration
     * 
     * @param row
     *            the row of the list
     * @param t
     *            the timer to be shown
     */
    private void setScenes(int row, final ShortTimer t) {
        // Scene rows skip missing timers, so the row index is the slot minus the slots before it
        // that have no timer; with no timer of id 1, slot 3 maps to row 2.
        int nulls = 0;

        for (int i = 0; i < row; i++) {
            if (getTimerById(i) == null) {
                nulls++;
            }
        }

        row = row - nulls;
        // A null timer adds no row; rows left over from it are not removed here.
        if (t != null) {
            if (scenesList.size() > row) {
                scenesList.updateRow(new Object[] { t.getName(), new Boolean(t.isStartSceneEnabled()),
                        new Boolean(t.isEndSceneEnabled()), new Integer(t.getTimerId()) }, row);
            } else {
                scenesList.insertRow(new Object[] { t.getName(), new Boolean(t.isStartSceneEnabled()),
                        new Boolean(t.isEndSceneEnabled()), new Integer(t.getTimerId()) }, row);
            }
        }

    }

    /**
     * Will call the view to display the given Timer with its new value
     * 
     * @param timer
     *            the timer to handle
     */
    public void updateTimer(final ShortTimer timer) {
        // Holds the same lock as setTimers so the scene rows are not rebuilt and updated at the
        // same time.
        synchronized (scenesList) {
            updateTimerView(timer.getTimerId(), timer);
        }
    }

    /**
     * This will set the remaining time of an timer by id.
     * 
     * @param id
     *            the id of the timer
     * @param time
     *            the new time in milliseconds
     */
    public void setRemainingTime(int id, long time) {
        // The id is used straight as the panel slot, so it must be in the range 0-4.
        KSpinButton spinBtn = (KSpinButton) timerPanels[id].getComponent(0);
        setTime(spinBtn, time);
        checkZero(id);
    }

    /**
     * Returns the first non-null timer with the given id, or null if there is none.
     */
    private ShortTimer getTimerById(final int index) {
        // search the timer
        for (int j = 0; j < timers.length; j++) {
            if (timers[j] != null && timers[j].getTimerId() == index) {
                return timers[j];
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public PComponent getUI() {
        return mainPanel;
    }

    /**
     * {@inheritDoc}
     */
    public void activate() {
        listener.setScreenView(this);
        // Pending spin edits are flushed each time the view is shown or hidden.
        stopConfigTimer();
    }

    /**
     * {@inheritDoc}
     */
    public void deactivate() {
        stopConfigTimer();
        listener.removeScreenView();
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        if (configTimer.isRunning()) {
            configTimer.stop();
        }

        if (panelScenes != null) {
            panelScenes.dispose();
            panelScenes = null;
        }

        if (panelTimers != null) {
            panelTimers.dispose();
            panelTimers = null;
        }

        if (mainPanel != null) {
            mainPanel.dispose();
            mainPanel = null;
        }
    }

    /**
     * Brings the timer dialog into the foreground.
     */
    private void hideDialog() {
        panelTimers.setVisible(true);
        // The pages are swapped inside mainPanel, not just shown and hidden; only the page being
        // added is made visible.
        mainPanel.remove(panelScenes);
        mainPanel.add(panelTimers);
    }

    /**
     * Brings the scene dialog into the foreground.
     */
    private void showDialog() {
        panelScenes.setVisible(true);
        mainPanel.remove(panelTimers);
        mainPanel.add(panelScenes);
    }

    /**
     * Called from the user to start a timer
     * 
     * @param index
     *            the number of the timer 0 - 4
     */
    private void startTimer(final int index) {
        Logger.debug("Start Timer: " + index);
        // The panel slot was filled by timer id, so the index is the timer id.
        listener.startTimer(index);
        setTimerStarted(index);
    }

    /**
     * This will be called if the user stops a timer
     * 
     * @param index
     *            the number of the timer 0 - 4
     */
    private void stopTimer(final int index) {
        Logger.debug("Stop Timer: " + index);
        listener.stopTimer(index);
        setTimerStopped(index);
    }

    /**
     * This will set the view of the timer to started
     * 
     * @param index
     *            the number of the timer 0 - 4
     */
    private void setTimerStarted(final int index) {
        KPushButton startbtn = (KPushButton) timerPanels[index].getComponent(1);
        KPushButton stopbtn = (KPushButton) timerPanels[index].getComponent(2);

        startbtn.setEnabled(false);
        stopbtn.setEnabled(true);
    }

    /**
     * This will set the view of the timer to stopped
     * 
     * @param index
     *            the number of the timer 0 - 4
     */
    private void setTimerStopped(final int index) {
        KPushButton startbtn = (KPushButton) timerPanels[index].getComponent(1);
        KPushButton stopbtn = (KPushButton) timerPanels[index].getComponent(2);

        startbtn.setEnabled(true);
        stopbtn.setEnabled(false);

        // Runs after play is enabled so that a timer at 0:00 gets its play button disabled again.
        checkZero(index);
    }

    /**
     * Once the user ends the scene configuration we need to transmit the values to the control
     */
    private void saveChanges() {
        // Column 3 of each row holds the timer id as an Integer; columns 1 and 2 hold the start
        // and end scene flags.
        final int size = scenesList.size();
        for (int j = 0; j < size; j++) {
            Object[] data = scenesList.getRow(j);
            ShortTimer timer = getTimerById(((Integer) data[3]).intValue());

            if (timers != null) {
                boolean startScene = ((Boolean) data[1]).booleanValue();
                boolean endScene = ((Boolean) data[2]).booleanValue();
                boolean toUpdate = false;

                // Each setter writes to control.db, so it is only called when the flag has really
                // changed.
                if (timer.isEndSceneEnabled() != endScene) {
                    toUpdate = true;
                    timer.setEndSceneEnabled(endScene);
                }
                if (timer.isStartSceneEnabled() != startScene) {
                    toUpdate = true;
                    timer.setStartSceneEnabled(startScene);
                }
                setScenes(timer.getTimerId(), timer);
            }
        }
    }

    /**
     * Holding a spin button cancels the delayed flush; the edit is queued again when the button is
     * released.
     */
    public void longPress(KAction action) {
        configTimer.stop();
    }

    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    public void releasedShort(KAction action) {
        Logger.debug("short release from: " + action);

        int actiontype = action.getActionType();
        PComponent source = action.getSource();

        if (source instanceof KPushButton) {
            // Any push button flushes pending spin edits before its own action runs.
            stopConfigTimer();

            if (source == okButton) {
                saveChanges();
                hideDialog();
            } else if (source == backButton) {
                hideDialog();
                // Dropping edits rebuilds each row from the timer's stored flags.
                for (int i = 0; i < timerPanels.length; i++) {
                    ShortTimer corespondingTimer = getTimerById(i);
                    setScenes(i, corespondingTimer);
                }
            } else if (source == scenesButton) {
                showDialog();
            } else {
                for (int i = 0; i < timerPanels.length; i++) {
                    KPushButton startBtn = (KPushButton) timerPanels[i].getComponent(1);
                    KPushButton stopBtn = (KPushButton) timerPanels[i].getComponent(2);

                    if (source == startBtn) {
                        startTimer(i);
                        break;
                    } else if (source == stopBtn) {
                        stopTimer(i);
                        break;
                    }
                }
            }
        } else if (source instanceof KSpinButton) {
            for (int i = 0; i < spinButtons.length; i++) {
                if (source == spinButtons[i]) {
                    ShortTimer timer = getTimerById(i);
                    if (timer != null) {
                        // Minutes and seconds go back into milliseconds: 2 and 5 give 125000.
                        final long time = spinButtons[i].getLeft() * 60 * 1000 + spinButtons[i].getRight() * 1000;
                        timersUpdate[i] = time;
                        timer.setTime(time);
                        timer.setRemainingTime(time);
                        // A running timer gets its new time at once; a stopped one waits on the
                        // restarted five-second timer.
                        if (timer.isStarted()) {
                            updateConfigTimers();
                        } else {
                            configTimer.restart();
                        }

                        checkZero(i);
                    }

                }
            }
        }
    }

    public void risingEdge(KAction action) {
    }

    public String getName() {
        return getLocalizedProperty(STIMER);
    }

    public void handleRequest(int dpId, Object value) {
    }

    public StateNode getState() {
        StateNode node = new StateNode();
        node.setName(appType);

        for (int k = 0; k < timers.length; k++) {
            if (timers[k] != null && timers[k].isStarted()) {
                StateNode childNode = new StateNode();
                // Child names count from 1, so the timer with id 0 is stored as RUNNING_TIMER1;
                // the remaining time is kept in whole seconds.
                childNode.setName("RUNNING_TIMER" + (timers[k].getTimerId() + 1));
                childNode.setProperty("@DS_REMAINING_TIME", new Integer(
                        (int) ((timers[k].getRemainingTime()) / 1000)));
                node.addChild(childNode);
            }
        }

        StateNode dp = new StateNode();
        dp.setName("DATA_POINTS");
        // For each of the five timers, only data points 3i and 3i+1 are saved: 0,1, 3,4, up to
        // 12,13.
        for (int i = 0; i < 5; i++) {
            byte[] dpValue = getDataPointRawValue(3 * i);
            dp.setProperty("@DS_VALUE" + (3 * i), dpValue);
            dpValue = getDataPointRawValue((3 * i) + 1);
            dp.setProperty("@DS_VALUE" + ((3 * i) + 1), dpValue);
        }
        node.addChild(dp);

        return node;
    }
}
