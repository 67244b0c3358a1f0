/*
 * Runs the full-screen voice message application. A main panel keeps the page title at child index
 * 0 and swaps one screen in at index 1: the addressant overview, one addressant's message list,
 * the addressant assignment screen, the playback screen, or the recording component. Button
 * releases go through buttonReleased, which turns them into calls on the VMActions object, while
 * the public show, edit and playback methods switch screens and fill lists. Shared state between
 * these calls is the remembered addressant and message rows, the flags that pick where saving
 * returns and which component shows playback, and the slot limit that enables the new-memo
 * buttons. init must run before any show method, because it builds every panel and puts the
 * overview at index 1.
 */
package com.zennotec.cp.app.voicemsg.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.additional.VoiceControl;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Listens to its own buttons through KActionListener and to check toggles in the assignment list
 * through KListActionListener.
 */
public class VMFullScreenView extends KFullScreenApplication implements KActionListener, KListActionListener {

    /*
     * Localization keys
     */
    public static final String TITLE = "TITLE";

    //BUTTONS
    public static final String DELETE = "BUTTON.DELETE";
    public static final String NEXT = "BUTTON.NEXT";
    public static final String NEW_MEMO = "BUTTON.NEWMEMO";
    public static final String BACK = "BUTTON.BACK";
    public static final String CANCEL = "BUTTON.CANCEL";
    public static final String SAVE = "BUTTON.SAVE";
    public static final String SELECT_ALL = "BUTTON.SELECTALL";
    public static final String DESELECT_ALL = "BUTTON.DESELECTALL";
    public static final String RECORD = "BUTTON.RECORD";
    public static final String OPEN = "BUTTON.OPEN";
    public static final String MESSAGE = "BUTTON.MESSAGE";
    public static final String CONTINUANCE = "BUTTON.CONTINUANCE";
    public static final String PLAY = "BUTTON.PLAY";
    public static final String PAUSE = "BUTTON.PAUSE";
    public static final String RESUME = "BUTTON.RESUME";
    public static final String STOP = "BUTTON.STOP";
    public static final String STOP_RECORD = "BUTTON.STOP_RECORD";
    public static final String MICROPHONE = "BUTTON.MICROPHONE";
    public static final String PLAYBACK = "BUTTON.PLAYBACK";
    public static final String NOICE_LEVEL = "BUTTON.NOICE_LEVEL";
    public static final String RECORDING_HEADLINE = "BUTTON.RECORDING_HEADLINE";
    public static final String RECORDING_FINISHED = "BUTTON.FINISHED_RECORDING";


    //HEADERS
    public static final String ADDRESANT = "HEADER.ADDRESANT";
    public static final String COUNT = "HEADER.COUNT";
    public static final String SELECTED = "HEADER.SELECTED";
    public static final String ALL = "HEADER.ALL";

    //Button sizes and offsets
    public static final int BUTTON_WIDTH = 191;
    public static final int BUTTON_HEIGHT = 49;
    public static final int BUTTON_X = 0;
    /**
     * 597 is the list width 589 plus BUTTON_HORIZONTAL_GAP 8, and 597 + BUTTON_WIDTH 191 = 788,
     * the panel width, so right-column buttons end at the right edge.
     */
    public static final int BUTTON_LAST_X = 597;
    public static final int BUTTON_LAST_Y = 297;
    /**
     * Top of every screen panel, just below the title; 27 plus the panel height 319 gives 346, the
     * main panel height.
     */
    public static final int BUTTON_Y = 27;
    /**
     * Right-column rows at y 162, 216 and 270 step by 54, which is BUTTON_HEIGHT 49 plus this gap;
     * the last row ends at 270 + 49 = 319, the panel bottom.
     */
    public static final int BUTTON_VERTICAL_GAP = 5;
    public static final int BUTTON_HORIZONTAL_GAP = 8;

    /**
     * Max slots of voice messages
     */
    public int SLOTS_LIMIT = 100;

    /**
     * Holds the title at index 0 and the current screen at index 1; every screen switch removes
     * index 1 and adds the new screen.
     */
    protected KPanel mainPanel;

    protected KPanel addresantsPanel;
    protected KPanel messagesPanel;
    protected KPanel assignPanel;
    protected KPanel playbackPanel;

    protected KPageTitle title;

    /**
     * Created in init as a VMFullScreenViewMicLevelComponent; it shows recording, and playback
     * when playFromMessages is false.
     */
    protected VoiceMessageComponent control;
    protected VoiceControl playbackControls;

    protected KPushButton backInPlayback;
    protected KPushButton pause;
    protected KPushButton stop;

    // Addresants Components
    protected KSelectionList addresants;
    protected KPushButton newMessageInAddresants;
    protected KPushButton open;

    // Messages Components
    protected KSelectionList messages;
    protected KPushButton newMessageInMessages;
    protected KPushButton overviewInMessages;
    protected KPushButton delete;
    protected KPushButton play;


    // Assign Components
    protected KSelectionList selectedAddresantList;
    protected KPushButton selectAll;
    protected KPushButton deselectAll;
    protected KPushButton backInAssign;
    protected KPushButton cancel;
    protected KPushButton save;


    /**
     * True when a new memo was started from the message list, so save returns to that addressant's
     * messages instead of the overview.
     */
    protected boolean newFromMessages = false;
    /**
     * Chooses where showMessage, showPlaybackTime and playbackEnded send their output: the
     * playback panel when true, the recording component when false.
     */
    protected boolean playFromMessages = false;

    /**
     * -1 until an addressant is opened; then the row, which is also the addressant index, used for
     * read marks and for returning to the list.
     */
    protected int lastAddresantIndex = -1;
    /**
     * Row of the message last played, replayed by the stop button; -1 until play is pressed and
     * again after a delete.
     */
    protected int lastMessageIndex = -1;

    /**
     * Shown in the first list column for unread entries.
     */
    protected Image newMemoIcon;

    VMActions actions;

    private boolean isDisposed = false;
    /**
     * Set once the playback panel has shown a message, so later playbacks save the controls' state
     * first.
     */
    private boolean isPlayed = false;

    /**
     * These five strings are assigned inside init's label array and then passed to the playback
     * controls.
     */
    protected String maxRecordingString;
    protected String microphoneString;
    protected String playbackString;
    protected String noiceLevelString;
    protected String finishedRecording;

    protected int maxLength;

    /**
     * Shared by showMessage only; getTimestamp uses its own Calendar.
     */
    protected Calendar calendar = Calendar.getInstance();
    protected Date date = null;

    /**
     * Flag for title custom change
     */
    private boolean hasAppendedNameToTitle = false;

    public VMFullScreenView(VMActions actions) {
        super("CP-VOICEMSG");

        // actions may be null; most methods check it before use and then do nothing.
        this.actions = actions;


    }

    public void showOverview() {
        // Drops the screen at index 1; index 0 is the title added first in init.
        mainPanel.remove(1);
        mainPanel.add(addresantsPanel);

        // Removes the addressant name that the open button appended, so the title does not grow
        // with each visit.
        if (hasAppendedNameToTitle) {
            title.removeLastTitle();
            hasAppendedNameToTitle = false;
        }

        addresants.removeAllData();

        // Without actions the overview stays empty.
        if (actions == null) {
            return;
        }

        actions.changeSoundLevel(false);

        String names[] = actions.getAddresantNames();


        if (names == null) {
            return;
        }

        for (int i = 0; i < names.length; i++) {
            Object data[] = new Object[3];

            // The icon appears only when the addressant at index i has at least one unread
            // message; row i is addressant i, which lets open pass the highlighted row straight on
            // as the index.
            data[0] = actions.getUnreadMsgCount(i) > 0 ? newMemoIcon : null;
            data[1] = names[i];

            data[2] = String.valueOf(actions.getTotalMsgCount(i));

            addresants.addRow(data);
        }
    }

    /**
     * Shows the opened addressant's messages; read state is checked for lastAddresantIndex, so
     * that field must already hold the right addressant.
     */
    public void showAddressant(VoiceMsg vms[]) {

        try {

            mainPanel.remove(1);
            mainPanel.add(messagesPanel);

            actions.changeSoundLevel(false);

            messages.removeAllData();

            // An empty array leaves the list empty and disables delete and play, since no row
            // exists to act on.
            if (vms.length == 0) {
                delete.setEnabled(false);
                play.setEnabled(false);
                return;
            } else {
                delete.setEnabled(true);
                play.setEnabled(true);
            }

            for (int i = 0; i < vms.length; i++) {
                // Null entries are skipped and add no row.
                if (vms[i] != null) {
                    Object info[] = new Object[3];


                    // The icon marks messages not yet read for the current addressant.
                    info[0] = vms[i].isRead(lastAddresantIndex) ? null : newMemoIcon;
                    info[1] = getTimestamp(vms[i].getTimestamp());
                    info[2] = getDurationValue(vms[i].getLength());

                    messages.addRow(info);
                }
            }

        } catch (Exception e) {
            // Any failure while filling is logged, and the list keeps the rows added so far.
            Logger.error("Exception", e);
        }
    }

    /**
     * Turns milliseconds into whole seconds, rounding to nearest, and pads one-digit values: 4600
     * gives 4.6, rounded to 5, shown as "05"; 12400 gives "12".
     */
    private String getDurationValue(long l) {


        long temp = Math.round(l / 1000f);

        if (temp < 10) {
            return new StringBuffer().append("0").append(temp).toString();
        } else {
            return String.valueOf(temp);
        }


    }

    /**
     * The component gets the message before it is made visible at index 1.
     */
    public void editMessage(VoiceMsg vm) {
        control.editMessage(vm);
        mainPanel.remove(1);
        mainPanel.add(control);
    }

    /**
     * Recording time, recording end and peak level always go to the recording component, whatever
     * playFromMessages says.
     */
    public void showRecordTime(long recTime) {
        control.showRecordTime(recTime);
    }

    public void recordingEnded(VoiceMsg vm) {
        control.recordingEnded(vm);
    }

    /**
     * Chooses the screen by playFromMessages: after the play button it uses the playback panel,
     * otherwise the recording component shows the message.
     */
    public void showMessage(VoiceMsg vm) {
        mainPanel.remove(1);

        if (playFromMessages) {
            // From the second playback on, the controls' previous state is saved before they are
            // reset for the new message.
            if (isPlayed) {
                this.playbackControls.saveState();
            }

            // Playback raises the sound level; the list and assignment screens lower it again.
            actions.changeSoundLevel(true);
            isPlayed = true;


            mainPanel.add(playbackPanel);

            // The last playback may have left pause disabled or labelled Resume and stop labelled
            // Play, so both are reset.
            pause.setEnabled(true);

            pause.setText(getLocalizedProperty(PAUSE));
            stop.setText(getLocalizedProperty(STOP));

            playbackControls.setMax(vm.getLength());
            if (vm != null) {
                date = new Date(vm.getTimestamp());
                calendar.setTime(date);
                // Calendar months start at 0, hence the + 1; the localized date and the length
                // feed the controls' info.
                playbackControls.setDate(DateUtils.localizeDate(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR), false, 0), vm.getLength());

            }
            playbackControls.initPlaybackInfo();
        } else {
            mainPanel.add(control);
            control.showMessage(vm);
            actions.changeSoundLevel(true);
        }
    }

    /**
     * Sends the elapsed time to whichever component showMessage put on screen.
     */
    public void showPlaybackTime(long time) {

        if (playFromMessages) {
            playbackControls.setRecordTime(time);
            playbackControls.setState(VoiceControl.getTime(time));
        } else {
            control.showPlaybackTime(time);
        }
    }

    public void setPeak(int peak) {
        control.setPeak(peak);
    }

    /**
     * In the playback panel, stop is relabelled Play so the next press replays lastMessageIndex,
     * and pause is disabled because nothing is playing.
     */
    public void playbackEnded() {

        if (!playFromMessages) {
            control.playbackEnded();
        } else {
            stop.setText(getLocalizedProperty(PLAY));

            pause.setEnabled(false);
            playbackControls.initPlaybackInfo();
        }
    }

    /**
     * Lists every addressant except index 0, so row r stands for addressant r + 1, matching
     * getSelectedAddresants; with currentAddressants {2}, row 1 (names[2]) starts checked.
     */
    public void editAddressants(int currentAddressants[]) {
        mainPanel.remove(1);
        mainPanel.add(assignPanel);


        if (actions == null) {
            return;
        }


        actions.changeSoundLevel(false);


        boolean hasSelected = false;

        selectedAddresantList.removeAllData();
        String names[] = actions.getAddresantNames();



        for (int i = 1; i < names.length; i++) {
            Object data[] = new Object[3];

            data[0] = names[i];
            data[1] = Boolean.FALSE;
            // Column 1 is the check flag; column 2 is always TRUE, while the headers name only two
            // columns.
            data[2] = Boolean.TRUE;

            for (int j = 0; j < currentAddressants.length; j++) {
                if (currentAddressants[j] == i) {
                    data[1] = Boolean.TRUE;
                    hasSelected = true;
                    break;
                }
            }

            selectedAddresantList.addRow(data);
        }

        // Save starts enabled only when at least one addressant is already checked.
        save.setEnabled(hasSelected);
    }

    /**
     * Marks the view disposed, lowers the sound level, then disposes each panel and clears its
     * child references; the null checks make a second call skip what is gone. super.dispose runs
     * last.
     */
    @Override
    public void dispose() {
        isDisposed = true;
        if (actions != null) {
            actions.changeSoundLevel(false);
        }

        if (addresantsPanel != null) {
            addresantsPanel.dispose();
            addresantsPanel = null;
            addresants = null;
            newMessageInAddresants = null;
            open = null;
        }

        if (messagesPanel != null) {
            messagesPanel.dispose();
            messagesPanel = null;
            messages = null;
            newMessageInMessages = null;
            overviewInMessages = null;
            delete = null;
            play = null;
        }

        if (assignPanel != null) {
            assignPanel.dispose();
            assignPanel = null;
            selectedAddresantList = null;
            selectAll = null;
            deselectAll = null;
            backInAssign = null;
            cancel = null;
            save = null;
        }

        if (playbackPanel != null) {
            playbackPanel.dispose();
            playbackPanel = null;
            playbackControls = null;
            backInPlayback = null;
            pause = null;
            stop = null;
        }

        if (control != null) {
            control.dispose();
            control = null;
        }

        if (mainPanel != null) {
            mainPanel.dispose();
            mainPanel = null;
            title = null;
        }

        super.dispose();
    }

    /**
     * Each activation asks actions for the overview; without actions nothing happens.
     */
    public void activate() {

        if (actions == null) {
            return;
        }


        actions.toOverview();
    }

    public boolean isDisposed() {
        return isDisposed;
    }

    public void deactivate() {
    }

    public void handleRequest(int dpid, Object value) {
    }

    public String getName() {
        return "Voice Messaging";
    }

    /**
     * Returns null after dispose, which clears mainPanel.
     */
    public PComponent getUI() {
        return mainPanel;
    }

    /**
     * Builds every screen once. The title is added before any panel so it keeps child index 0,
     * which the swap logic depends on.
     */
    public void init() {


        mainPanel = new KPanel(null, "Voice memo main panel");
        mainPanel.setBounds(0, 0, 788, 346);

        title = new KPageTitle(getLocalizedProperty(TITLE), Insets.getInsets(2, 0, 9, 4));
        mainPanel.add(title);

        newMemoIcon = ImageManager.getImage("11_listicons-CP_LIST", "def", "CP_LIST_new");

        // The maximum recording length is read as a byte setting, 60 when unset, and goes into the
        // recording headline and both recording components.
        maxLength = getByte("MAX_REC_LENGTH", (byte) 60);
        // The array order is what VMFullScreenViewMicLevelComponent receives, so entries must not be
        // reordered. The last five entries also fill fields that createPlaybackPanel reads later,
        // so this line must run before createPlaybackPanel.
        String buttonLabels[] = {getLocalizedProperty(BACK), getLocalizedProperty(RECORD), getLocalizedProperty(STOP_RECORD), getLocalizedProperty(DELETE), getLocalizedProperty(PLAY), getLocalizedProperty(NEXT), getLocalizedProperty(STOP), getLocalizedProperty(PAUSE), getLocalizedProperty(RESUME), maxRecordingString = getLocalizedProperty(RECORDING_HEADLINE, new Integer[]{new Integer(maxLength)}),
                microphoneString = getLocalizedProperty(MICROPHONE), playbackString = getLocalizedProperty(PLAYBACK), noiceLevelString = getLocalizedProperty(NOICE_LEVEL), finishedRecording = new StringBuffer().append(getLocalizedProperty(NEW_MEMO)).append(" ").append("#DATE#").toString()};


        // Created but not added here; it enters mainPanel only when editMessage, showMessage or
        // the assignment cancel button swaps it in.
        control = new VMFullScreenViewMicLevelComponent(this, actions, buttonLabels, maxLength);
        control.setLocation(0, BUTTON_Y);

        createAddresantPanel();
        createMessagesPanel();
        createAssignPanel();
        createPlaybackPanel();

        // The overview is the first screen at index 1.
        mainPanel.add(addresantsPanel);

        // A system property can override the limit; a non-numeric value makes parseInt throw
        // NumberFormatException and init stops here.
        SLOTS_LIMIT = Integer.parseInt(System.getProperty("bje.cp.voice.slots", "100"));

        if (Logger.isDebugOn()) {
            Logger.debug(new StringBuffer().append("Voice Message Slots Limit:").append(SLOTS_LIMIT).toString());
        }

        // Must follow the panel setup, because it enables the two new-memo buttons created there.
        checkSlotsLimit();
    }

    private void createAddresantPanel() {
        addresantsPanel = new KPanel(null, "Addresant Panel");
        addresantsPanel.setBounds(0, BUTTON_Y, 788, 319);

        addresants = new KSelectionList(45);
        addresants.setBounds(0, 0, 589, 319);

        String addresantsTitle = getLocalizedProperty(ADDRESANT);
        String countTitle = getLocalizedProperty(COUNT);
        // The first column holds the unread icon and has no header text.
        addresants.setHeaders(new Object[]{"", addresantsTitle, countTitle});
        addresantsPanel.add(addresants);

        String newMessageTitle = getLocalizedProperty(NEW_MEMO);
        String openTitle = getLocalizedProperty(OPEN);

        newMessageInAddresants = new KPushButton(newMessageTitle, false, true);
        newMessageInAddresants.setLinkButton();
        // New memo sits at the top of the right column and open at the bottom row, y 270.
        newMessageInAddresants.setBounds(BUTTON_LAST_X, 0, BUTTON_WIDTH, BUTTON_HEIGHT);
        newMessageInAddresants.addKActionListener(this);
        addresantsPanel.add(newMessageInAddresants);

        open = new KPushButton(openTitle, false, true);
        open.setLinkButton();
        open.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        open.addKActionListener(this);
        addresantsPanel.add(open);
    }

    private void createMessagesPanel() {
        messagesPanel = new KPanel(null, "Messages Panel");
        messagesPanel.setBounds(0, BUTTON_Y, 788, 319);

        messages = new KSelectionList(45);
        messages.setBounds(0, 0, 589, 319);

        String addresantsTitle = getLocalizedProperty(MESSAGE);
        String countTitle = getLocalizedProperty(CONTINUANCE);

        // Columns match showAddressant: unread icon, date from getTimestamp, seconds from
        // getDurationValue.
        messages.setHeaders(new Object[]{"", addresantsTitle, countTitle});
        messagesPanel.add(messages);

        String newMessageTitle = getLocalizedProperty(NEW_MEMO);
        String backTitle = getLocalizedProperty(BACK);
        String deleteTitle = getLocalizedProperty(DELETE);
        String openTitle = getLocalizedProperty(PLAY);

        newMessageInMessages = new KPushButton(newMessageTitle, false, true);
        newMessageInMessages.setLinkButton();
        newMessageInMessages.setBounds(BUTTON_LAST_X, 0, BUTTON_WIDTH, BUTTON_HEIGHT);
        newMessageInMessages.addKActionListener(this);
        messagesPanel.add(newMessageInMessages);

        overviewInMessages = new KPushButton(backTitle, false, true);
        // Back, delete and play fill the three lower right-column rows at 162, 216 and 270.
        overviewInMessages.setBounds(BUTTON_LAST_X, 162, BUTTON_WIDTH, BUTTON_HEIGHT);
        overviewInMessages.addKActionListener(this);
        messagesPanel.add(overviewInMessages);

        delete = new KPushButton(deleteTitle, false, true);
        delete.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        delete.addKActionListener(this);
        messagesPanel.add(delete);

        play = new KPushButton(openTitle, false, true);
        play.setLinkButton();
        play.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        play.addKActionListener(this);
        messagesPanel.add(play);
    }

    private void createAssignPanel() {
        assignPanel = new KPanel(null, "Assign Panel");
        assignPanel.setBounds(0, BUTTON_Y, 788, 319);

        selectedAddresantList = new KSelectionList(46);
        // x 199 is BUTTON_WIDTH 191 plus the 8-pixel gap, leaving the left column for select-all
        // and deselect-all.
        selectedAddresantList.setLocation(199, 0);

        String titel = getLocalizedProperty(ADDRESANT);
        String title2 = getLocalizedProperty(SELECTED);

        selectedAddresantList.setHeaders(new Object[]{titel, title2});
        // Check toggles in this list reach selectionChanged, which keeps save in step.
        selectedAddresantList.setKListActionListener(this);

        assignPanel.add(selectedAddresantList);

        String selectAllTitle = getLocalizedProperty(SELECT_ALL);
        String deselectAllTitle = getLocalizedProperty(DESELECT_ALL);
        String backTitle = getLocalizedProperty(BACK);
        String cancelTitle = getLocalizedProperty(CANCEL);
        String saveTitle = getLocalizedProperty(SAVE);

        selectAll = new KPushButton(selectAllTitle, false, true);
        selectAll.setBounds(BUTTON_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        selectAll.addKActionListener(this);
        assignPanel.add(selectAll);

        deselectAll = new KPushButton(deselectAllTitle, false, true);
        deselectAll.setBounds(BUTTON_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        deselectAll.addKActionListener(this);
        assignPanel.add(deselectAll);

        backInAssign = new KPushButton(backTitle, false, true);
        backInAssign.setBounds(BUTTON_LAST_X, 162, BUTTON_WIDTH, BUTTON_HEIGHT);
        backInAssign.addKActionListener(this);
        assignPanel.add(backInAssign);

        cancel = new KPushButton(cancelTitle, false, true);
        cancel.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        cancel.addKActionListener(this);
        assignPanel.add(cancel);

        save = new KPushButton(saveTitle, false, true);
        save.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        save.addKActionListener(this);
        assignPanel.add(save);
    }

    private void createPlaybackPanel() {
        playbackPanel = new KPanel(null, "Playback Panel");
        playbackPanel.setBounds(0, BUTTON_Y, 788, 319);

        // Gets the same five strings and maxLength as the last five entries of the recording
        // component's label array.
        playbackControls = new VoiceControl(false, true, actions, new String[]{maxRecordingString, microphoneString, playbackString, noiceLevelString, finishedRecording}, maxLength);
        playbackControls.setLocation(0, 0);
        playbackPanel.add(playbackControls);

        // This screen's back button is labelled Cancel; it stops playback and reopens the message
        // list.
        backInPlayback = new KPushButton("", false, true);
        backInPlayback.setBounds(BUTTON_LAST_X, 162, BUTTON_WIDTH, BUTTON_HEIGHT);
        backInPlayback.setText(getLocalizedProperty(CANCEL));
        backInPlayback.addKActionListener(this);
        playbackPanel.add(backInPlayback);

        // Stop and pause labels are toggled in buttonReleased and reset by showMessage and
        // playbackEnded.
        stop = new KPushButton("", false, true);
        stop.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        stop.setText(getLocalizedProperty(STOP));
        stop.addKActionListener(this);
        playbackPanel.add(stop);

        pause = new KPushButton("", false, true);
        pause.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        pause.setText(getLocalizedProperty(PAUSE));
        pause.addKActionListener(this);
        playbackPanel.add(pause);
    }

    public StateNode getState() {
        return null;
    }

    /**
     * Compares the released source with each button field in turn, so at most one branch runs;
     * after dispose those fields are null and no branch matches.
     */
    private void buttonReleased(KAction kAction) {
        if (actions == null) {                       // if actions are null
            return;                                // return
        }

        PComponent source = kAction.getSource();


        if (source.equals(newMessageInMessages)) {
            ((KApplication) this).longTimeOperation(true);
            // New memo from the message list: save will return to this addressant's messages
            // instead of the overview.
            newFromMessages = true;
            actions.composeNew();

            if (Logger.isDebugOn()) {
                Logger.debug(new StringBuffer().append("create new message1, but used slots are ").append(actions.getTotalMsgCount(0)).toString());
            }

        } else if (source.equals(newMessageInAddresants)) {
            ((KApplication) this).longTimeOperation(true);
            newFromMessages = false;
            actions.composeNew();

            if (Logger.isDebugOn()) {
                Logger.debug(new StringBuffer().append("create new message2, but used slots are ").append(actions.getTotalMsgCount(0)).toString());
            }

        } else if (source.equals(overviewInMessages)) {

            actions.toOverview();
        } else if (source.equals(open)) {

            // The highlighted row equals the addressant index, since showOverview adds one row per
            // name in order; it is kept in lastAddresantIndex for read marks, back and save.
            int row = addresants.getHighlightedRow();
            String name = (String) addresants.getRow(row)[1];
            actions.getAddresantNames();

            actions.readAddressantMessages(lastAddresantIndex = row);
            // The name is appended to the title and flagged so showOverview removes it again.
            title.appendTitle(name);
            hasAppendedNameToTitle = true;

        } else if (source.equals(delete)) {
            // The highlighted row is passed as the message index; the remembered row is cleared
            // and slots rechecked, since deleting can free one.
            actions.deleteMessage(messages.getHighlightedRow());
            lastMessageIndex = -1;
            checkSlotsLimit();
        } else if (source.equals(play)) {
            // Routes the following showMessage and time updates to the playback panel and
            // remembers the row for stop and replay.
            playFromMessages = true;
            actions.playMessage(lastMessageIndex = messages.getHighlightedRow());
        } else if (source.equals(backInPlayback)) {
            // Stops the sound, then reopens the same addressant's list.
            actions.stopPlayback();
            actions.readAddressantMessages(lastAddresantIndex);
        } else if (source.equals(pause)) {

            // The same call serves pause and resume; the label, compared with the localized text,
            // tracks which of the two comes next.
            actions.pausePlayback();

            String pauseTitle = getLocalizedProperty(PAUSE);
            String resumeTitle = getLocalizedProperty(RESUME);

            if (pause.getText().equals(pauseTitle)) {
                pause.setText(resumeTitle);
            } else {
                pause.setText(pauseTitle);
            }
        } else if (source.equals(stop)) {

            String stopTitle = getLocalizedProperty(STOP);
            String playTitle = getLocalizedProperty(PLAY);

            // The label tells the state: Stop means playing, so playback stops and the label turns
            // to Play; otherwise lastMessageIndex is played again.
            if (stop.getText().equals(stopTitle)) {
                actions.stopPlayback();

                stop.setText(playTitle);
            } else {
                actions.playMessage(lastMessageIndex);

                stop.setText(stopTitle);
            }

        } else if (source.equals(selectAll)) {

            // Column 1 of each row holds its check flag.
            int size = selectedAddresantList.size();

            for (int i = 0; i < size; i++) {
                selectedAddresantList.updateData(Boolean.TRUE, i, 1);
            }

            save.setEnabled(true);

        } else if (source.equals(deselectAll)) {

            int size = selectedAddresantList.size();

            for (int i = 0; i < size; i++) {
                selectedAddresantList.updateData(Boolean.FALSE, i, 1);
            }

            save.setEnabled(false);

        } else if (source.equals(backInAssign)) {

            actions.toOverview();

        } else if (source.equals(save)) {

            // Addressants are handed over before assignMessage, and the slot check follows because
            // the new message takes a slot.
            actions.setMessageAddressants(getSelectedAddresants());
            actions.assignMessage();
            checkSlotsLimit();
            if (newFromMessages) {
                actions.readAddressantMessages(lastAddresantIndex);
            } else {
                actions.toOverview();
            }
        } else if (source.equals(cancel)) {
            // Cancel on the assignment screen returns to the recording component, not to a list,
            // with sound raised for playback.
            mainPanel.remove(1);
            mainPanel.add(control);

            actions.changeSoundLevel(true);
            control.initPlaybackInfo();

        }
    }

    /**
     * Treats the total count for index 0 as used slots and enables both new-memo buttons only
     * while it is below SLOTS_LIMIT: with the default 100, 99 used keeps them enabled and 100
     * disables them.
     */
    private void checkSlotsLimit() {
        int usedSlots = actions.getTotalMsgCount(0);
        if (Logger.isDebugOn()) {
            Logger.debug(new StringBuffer().append("used slots: ").append(usedSlots).append(" from ").append(SLOTS_LIMIT).toString());
        }
        boolean enabled = usedSlots < SLOTS_LIMIT;

        newMessageInAddresants.setEnabled(enabled);
        newMessageInMessages.setEnabled(enabled);
    }

    /**
     * Collects checked rows as addressant indexes, row i giving i + 1 to undo the skip of index 0
     * in editAddressants; nothing checked gives an empty array, and a null actions gives null.
     */
    private int[] getSelectedAddresants() {

        Vector selected = new Vector();

        for (int i = 0, size = selectedAddresantList.size(); i < size; i++) {

            Object data[] = selectedAddresantList.getRow(i);

            if (Boolean.TRUE.equals(data[1])) {
                selected.add(new Integer(i + 1));
            }
        }

        if (actions == null) {
            return null;
        }

        int result[] = new int[selected.size()];

        actions.getAddresantNames();

        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) selected.elementAt(i)).intValue();
        }

        return result;
    }

    /**
     * Uses a local Calendar, so the shared calendar field is untouched; the month gets + 1 because
     * Calendar counts from 0.
     */
    private String getTimestamp(long l) {

        Calendar calendar = Calendar.getInstance();
        Date date = new Date(l);
        calendar.setTime(date);

        return DateUtils.getDateValue(calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));

    }

    /**
     * Sets which component the next showMessage uses: the playback panel when true, the recording
     * component when false.
     */
    public void setPlayFromMessages(boolean value) {
        playFromMessages = value;
    }

    /**
     * Only releases act; rising edges and long presses are ignored.
     */
    public void risingEdge(KAction kAction) {
    }

    public void longPress(KAction kAction) {
    }

    /**
     * Long and short releases are handled the same way.
     */
    public void releasedLong(KAction kAction) {
        buttonReleased(kAction);
    }

    public void releasedShort(KAction kAction) {

        buttonReleased(kAction);

    }

    /**
     * Highlight moves need no reaction; open, delete and play read the highlighted row when
     * pressed.
     */
    public void highlightChanged(KSelectionList kSelectionList, int i) {
    }

    /**
     * On each toggle in the assignment list, save's enabled state is recomputed from the whole
     * list; events from other lists are ignored.
     */
    public void selectionChanged(KSelectionList kSelectionList, int i, int i1, boolean b) {


        if (kSelectionList.equals(selectedAddresantList)) {
            int selected[] = getSelectedAddresants();

            if (selected == null || selected.length <= 0) {
                save.setEnabled(false);
            } else {
                save.setEnabled(true);
            }
        }


    }


}
