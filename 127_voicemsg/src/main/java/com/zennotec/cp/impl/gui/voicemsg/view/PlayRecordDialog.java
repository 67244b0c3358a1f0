/*
 * Runs a dialog that either records a new voice message or plays back an existing one, showing
 * elapsed and total seconds around a progress bar above record and play buttons. Recording mode is
 * fixed at construction by a null message. The dialog registers itself as a listener on the
 * VoiceMessageControl and reacts to its callbacks. Widget updates from those callbacks are posted
 * with QCoreApplication.invokeLater, and each posted handler returns early once the dialog is
 * disposed. The highlight state of the record and play buttons doubles as the recording and
 * playing flags.
 */
package com.zennotec.cp.impl.gui.voicemsg.view;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KComponentRemote;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.app.voicemsg.VoiceMessage;
import com.zennotec.cp.app.voicemsg.VoiceMessageControl;
import com.zennotec.cp.app.voicemsg.VoiceMessageListener;
import com.zennotec.cp.impl.gui.voicemsg.Logger;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QPixmap;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class PlayRecordDialog extends CustomBaseDialog
        implements KComponentRemote, VoiceMessageListener {

    /**
     * Dialog size depends on the screen check; the padding, label and bar sizes below follow the
     * same check and are laid out inside this size.
     */
    private final QSizeF SIZE =
            KUtils.is9Inch() ? new QSizeF(500, 258) : new QSizeF(680, 365);

    private final int TEXT_HEIGHT = KUtils.is9Inch() ? 35 : 53;
    private final int TEXT_BOTTOM_PADDING = KUtils.is9Inch() ? 5 : 8;
    private final int SIDE_PADDING = KUtils.is9Inch() ? 40 : 71;
    /**
     * Bar width is the dialog width minus both side paddings: 680 - 2*71 = 538 on the larger
     * screen, 500 - 2*40 = 420 on the 9-inch one.
     */
    private final int PROGRESS_BAR_WIDTH = (int) (SIZE.width() - (2 * SIDE_PADDING));
    private final int PROGRESS_BAR_HEIGHT = KUtils.is9Inch() ? 44 : 62;
    private final int PROGRESS_BAR_BOTTOM_PADDING = KUtils.is9Inch() ? 25 : 30;

    private final ApplicationLocalizer localizer;
    /**
     * The application service itself, cast to VoiceMessageControl; it drives recording and
     * playback and delivers the listener callbacks.
     */
    final VoiceMessageControl control;
    /**
     * Null while a new message has not been recorded yet or after a failed recording;
     * recordingEnded replaces it with the finished message.
     */
    VoiceMessage message;
    private ProgressBar progressBar;
    private KLabel leftLabel;
    private KLabel rightLabel;

    KPushButton recordButton;
    KPushButton playButton;

    /**
     * Passed to preparePlayback when play is pressed and playback is not paused.
     */
    final int messageIndex;

    private ApplicationContext ctx;

    /**
     * Set by initUI; editAddressants hands it the wave file path and name, and discarding with the
     * left push clears it so nothing is delivered.
     */
    KComponentRemote.KComponentRemoteCallback callback;
    /**
     * Opened in the constructor and closed in release; setVolumeControlEnabled looks up the KShell
     * service through it.
     */
    private ServiceTracker shellTracker;

    // true when no existing message was given, i.e. a new message is recorded
    private final boolean isRecordDialog;

    /**
     * A null message makes this a record dialog.
     */
    public PlayRecordDialog(BundleContext bc, ApplicationContext ctx) {
        this(bc, ctx, null, -2);
    }

    public PlayRecordDialog(BundleContext bc, ApplicationContext ctx, VoiceMessage message, int messageIndex) {
        super(ctx.getApplicationService().getLocalizer().getTitle());
        shellTracker = new ServiceTracker(bc, KShell.class.getName(), null);
        shellTracker.open();

        this.ctx = ctx;
        this.control = (VoiceMessageControl) ctx.getApplicationService();
        this.localizer = ctx.getApplicationService().getLocalizer();
        this.message = message;
        this.messageIndex = messageIndex;

        isRecordDialog = message == null;

        initDialog();
        addKActionListener();

        // A record dialog has nothing to play or send until a recording ends, so play and the
        // inherited second button start disabled.
        if (isRecordDialog) {
            playButton.setEnabled(false);
            button2.setEnabled(false);
        }

        headerTitle.setText(getTitle());
        // Registered last, after the widgets exist, so control callbacks find the buttons and
        // labels in place.
        control.addListener(this);
    }

    @Override
    protected void release() {
        // closeDialog runs first so activity is stopped and the listener removed before the widget
        // fields are nulled.
        closeDialog();
        progressBar = null;
        leftLabel = null;
        rightLabel = null;
        recordButton = null;
        playButton = null;
        callback = null;
        shellTracker.close();
        shellTracker = null;
        super.release();
    }

    @Override
    protected void performShowAnimation() {
        super.performShowAnimation();
        // An existing message starts playing as soon as the dialog has been shown.
        if (message != null) {
            control.startPlayback();
        }
    }

    @Override
    public void initUI(Object[] initArgs, KComponentRemoteCallback callback) {
        // Keeps the callback for editAddressants, tells the control to compose a new voice mail,
        // then shows the dialog.
        this.callback = callback;
        control.composeNewVoiceMail();
        showDialog(false);
    }

    @Override
    public void editMessage(VoiceMessage message) {
    }

    @Override
    public void showMessage(VoiceMessage message, int messageIndex) {
    }

    @Override
    public void recordingStarted() {
        ctx.setActivityState(true, ctx.getApplicationGUI());
    }

    @Override
    public void recordingEnded(final VoiceMessage message) {
        // Stored at once, before the posted handler runs, so onRecordingEnded's setMessageLength
        // reads the new message's length.
        this.message = message;
        QCoreApplication.invokeLater(new QTRunnable() {

            @Override
            public void safeRun() {
                onRecordingEnded();
            }
        });
        // The activity state is cleared on the calling thread, not in the posted handler.
        ctx.setActivityState(false, ctx.getApplicationGUI());
    }

    @Override
    public void recordingFailed() {
        QCoreApplication.invokeLater(new QTRunnable() {

            @Override
            public void safeRun() {
                onRecordingFailed();
            }
        });
        ctx.setActivityState(false, ctx.getApplicationGUI());
    }

    @Override
    public void showRecordTime(long played) {
        // Recording time uses the same path as playback time, so the bar and left label show
        // seconds recorded so far.
        showPlaybackTime(played);
    }

    @Override
    public void showPlaybackTime(final long played) {
        QCoreApplication.invokeLater(new QTRunnable() {

            @Override
            public void safeRun() {
                updatePlayedTime(played);
            }
        });
    }

    @Override
    public void playbackStarted() {
        ctx.setActivityState(true, ctx.getApplicationGUI());
        QCoreApplication.invokeLater(new QTRunnable() {

            @Override
            public void safeRun() {
                // Unlike the other callbacks, this one checks for disposal inline before
                // highlighting play and raising the volume control.
                if (isDisposed()) {
                    return;
                }
                setVolumeControlEnabled(true);
                playButton.setHighlighted(true);
            }
        });
    }

    @Override
    public void playbackEnded() {
        QCoreApplication.invokeLater(new QTRunnable() {

            @Override
            public void safeRun() {
                onPlaybackEnded();
            }
        });
        ctx.setActivityState(false, ctx.getApplicationGUI());
    }

    @Override
    public void editAddressants(VoiceMessage message) {
        // Without a callback, from initUI or after a discard, no file details are reported.
        if (callback != null) {
            String filePath = control.getWaveFileLocation();
            String fileName = control.getWaveFileName();
            callback.onSuccess(new String[]{filePath, fileName});
        }
    }

    public String getTitle() {
        if (isRecordDialog) {
            return localizer.getLocalizedProperty("TEXT.NEW_MESSAGE");
        } else {
            // Only reached when a message was given, so message is non-null here; its timestamp
            // goes into the localized title.
            String time = DateUtils.getDateTimeStamp(message.getTimestamp(), false);
            return localizer.getLocalizedProperty("TEXT.MESSAGE", new Object[]{time});
        }
    }

    protected void initContentUI(KPanel parent) {
        super.initContentUI(parent);

        // Both labels get the same bounds above the bar and differ only in alignment: elapsed time
        // on the left, total length on the right.
        leftLabel = new KLabel();
        leftLabel.setText(formatSeconds(0));
        leftLabel.setBounds(SIDE_PADDING, 0, PROGRESS_BAR_WIDTH, TEXT_HEIGHT);
        leftLabel.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
        leftLabel.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        mainAreaPanel.add(leftLabel);

        rightLabel = new KLabel();
        rightLabel.setBounds(SIDE_PADDING, 0, PROGRESS_BAR_WIDTH, TEXT_HEIGHT);
        rightLabel.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
        rightLabel.setHorizontalAlignment(KComponent.ALIGNMENT_RIGHT);
        mainAreaPanel.add(rightLabel);

        progressBar = new ProgressBar(PROGRESS_BAR_WIDTH, PROGRESS_BAR_HEIGHT);
        progressBar.setPos(SIDE_PADDING, (TEXT_HEIGHT + TEXT_BOTTOM_PADDING));
        progressBar.setValue(0);
        mainAreaPanel.add(progressBar);

        // Must run after the bar and right label exist, since it sets both.
        setMessageLength();

        // Buttons sit below text, padding, bar and padding: 53+8+62+30 = 153 on the larger screen,
        // 35+5+44+25 = 109 on the 9-inch one.
        int buttonsY = TEXT_HEIGHT + TEXT_BOTTOM_PADDING + PROGRESS_BAR_HEIGHT
                + PROGRESS_BAR_BOTTOM_PADDING;

        if (isRecordDialog) {
            recordButton = new KPushButton((QPixmap) null, false);
            recordButton.setSize(GUIConstants.getApplicationButtonSize());
            recordButton.setPos(SIDE_PADDING, buttonsY);
            KMultipartImage images = KSkinManager.getImage("06", "150");
            recordButton.setIcon(images);
            mainAreaPanel.add(recordButton);

            addRecordButtonListener();
        }

        playButton = new KPushButton((QPixmap) null, false);
        playButton.setIcon(KSkinManager.getImage("06", "104"));
        if (isRecordDialog) {
            playButton.setSize(GUIConstants.getApplicationButtonSize());
            // In a record dialog the play button is right-aligned, so on the larger screen its x
            // is 680 - 71 - button width.
            playButton.setPos(SIZE.width() - SIDE_PADDING - playButton.getWidth(), buttonsY);
        } else {
            // play button spans the width of the progress bar
            playButton.setSize(PROGRESS_BAR_WIDTH, GUIConstants.getApplicationButtonSize().height());
            playButton.setPos(SIDE_PADDING, buttonsY);
        }
        mainAreaPanel.add(playButton);

        addPlayButtonListener();
    }

    final void setMessageLength() {
        // Message length in milliseconds is rounded to whole seconds: 12499 ms gives 12, 12500 ms
        // gives 13. Without a message the control's maximum length is used unchanged as the range
        // end.
        int seconds = (message != null) ? (int) Math.round(message.getLength() / 1000d)
                : control.getMaxLength();
        progressBar.setRange(0, seconds);
        rightLabel.setText(formatSeconds(seconds));
    }

    final void setVolumeControlEnabled(boolean enabled) {
        // A missing KShell service is only logged; the dialog goes on without the volume control
        // change.
        KShell shell = (KShell) shellTracker.getService();
        if (shell == null) {
            Logger.error("KShell service not available!");
        } else {
            shell.setStatusBarPluginRaised(14, enabled);
        }
    }

    private void addPlayButtonListener() {
        playButton.addKActionListener(new KActionAdapter(){
        	
        	// Long and short releases behave the same.
        	public void releasedLong(KAction action) {
        		this.releasedShort(action);
        	}

        	public void releasedShort(KAction action) {
                // Play toggles. When highlighted, it pauses. Otherwise it resumes a paused
                // playback, or prepares and starts playback of messageIndex. Recording is disabled
                // while playback runs.
                if (isPlayButtonPressed()) {
                    control.pausePlayback();
                    playButton.setHighlighted(false);
                    if (recordButton != null) {
                        recordButton.setEnabled(true);
                    }
                } else {
                    if (control.isPaused()) {
                        control.resumePlayback();
                    } else {
                        control.preparePlayback(messageIndex);
                        control.startPlayback();
                    }
                    playButton.setHighlighted(true);
                    if (recordButton != null) {
                        recordButton.setEnabled(false);
                    }
                }
        	}
        }
    	);
    }

    private void addRecordButtonListener() {
        recordButton.addKActionListener(new KActionAdapter(){
        	
        	// Long and short releases behave the same.
        	public void releasedLong(KAction action) {
        		this.releasedShort(action);
        	}

        	public void releasedShort(KAction action) {
        		if (isRecording()) {
                    // Stopping only lowers the highlight; play is re-enabled later by
                    // onRecordingEnded when the control reports the finished message.
                    control.stopRecord();
                    recordButton.setHighlighted(false);
                } else {
                    // A new take drops the previous message, so the range resets to the maximum
                    // length. Play is disabled while recording, and the second dialog button is
                    // enabled.
                    message = null;
                    setMessageLength();
                    control.startRecord();
                    recordButton.setHighlighted(true);
                    playButton.setEnabled(false);
                    button2.setEnabled(true);
                }
        	}
        }
    	);
    }

    @Override
    protected QSizeF getDialogSize() {
        return SIZE;
    }

    @Override
    protected int getButtonsCount() {
        // A record dialog has two dialog buttons; playback of an existing message has only one.
        return isRecordDialog ? 2 : 1;
    }

    @Override
    protected String getButtonText(int buttonNumber) {
        // With a message present every dialog button shows the OK text. Without one, only button 1
        // does, and button 0 gets the icon chosen below instead.
        if (message != null) {
            return localizer.getLocalizedProperty("BUTTON.OK");
        }
        return buttonNumber == 1 ? localizer.getLocalizedProperty("BUTTON.OK") : null;
    }

    @Override
    protected KMultipartImage getButtonIcon(int buttonNumber) {
        if (message != null) {
            return null;
        }
        return buttonNumber == 0 ? KSkinManager.getImage("11", "102") : null;
    }

    /**
     * Only valid when recordButton exists; stop checks isRecordDialog() first for that reason.
     */
    final boolean isRecording() {
        return recordButton.isHighlighted();
    }

    final boolean isPlayButtonPressed() {
        return playButton.isHighlighted();
    }

    final boolean isRecordDialog() {
        // Unlike the isRecordDialog field, this turns false once release has nulled recordButton.
        return recordButton != null;
    }

    private void addKActionListener() {
        addKActionListener(new KActionAdapter(){

            public void releasedShort(KAction action) {
                // The left push stops any activity, discards the new message and drops the
                // callback before closing. The right or plain push stops, asks the control to edit
                // addressees only in a record dialog, then closes.
                int type = action.getActionType();
                if (type == KAction.ACTION_PUSH_LEFT) {
                    stop();
                    control.discardNewMessage();
                    callback = null;
                    closeDialog();
                } else if (type == KAction.ACTION_PUSH_RIGHT || type == KAction.ACTION_PUSH) {
                    stop();
                    if (isRecordDialog()) {
                        control.editMessageAddressants();
                    }
                    closeDialog();
                }
            }

            // Long and short releases behave the same.
            public void releasedLong(KAction action) {
                this.releasedShort(action);
            }
        });
    }

    final void closeDialog() {
        hideDialog();
        // Stopping before unregistering lets end-of-recording or end-of-playback callbacks still
        // reach this dialog.
        stop();
        setVolumeControlEnabled(false);
        control.removeListener(this);
    }

    final void onRecordingEnded() {
        if (isDisposed()) {
            return;
        }
        // The range and right label now reflect the recorded message's length, and it can be
        // played.
        setMessageLength();
        playButton.setEnabled(true);
        recordButton.setHighlighted(false);
    }

    final void onRecordingFailed() {
        if (isDisposed()) {
            return;
        }
        // Failure returns to the no-message state: range back to the maximum length, with play and
        // the second button disabled.
        message = null;
        setMessageLength();
        recordButton.setHighlighted(false);
        playButton.setEnabled(false);
        button2.setEnabled(false);
    }

    final void onPlaybackEnded() {
        if (isDisposed()) {
            return;
        }
        // Playback end re-enables recording and lowers the volume control raised in
        // playbackStarted.
        playButton.setHighlighted(false);
        if (recordButton != null) {
            recordButton.setEnabled(true);
        }
        setVolumeControlEnabled(false);
    }

    final void updatePlayedTime(long played) {
        if (isDisposed()) {
            return;
        }
        // Milliseconds are rounded to seconds: 3600 ms shows 4. ProgressBar.setValue rejects
        // values outside the range set by setMessageLength.
        int seconds = (int) Math.round(played / 1000d);
        progressBar.setValue(seconds);
        leftLabel.setText(formatSeconds(seconds));
    }

    private String formatSeconds(int seconds) {
        // The duration text from VoiceMessageView.formatDuration is inserted into the localized
        // TEXT.SEC pattern.
        return localizer.getLocalizedProperty("TEXT.SEC", new Object[]{
            VoiceMessageView.formatDuration(seconds)
        });
    }

    final void stop() {
        // An active recording takes precedence; otherwise a running playback is stopped.
        if (isRecordDialog() && isRecording()) {
            control.stopRecord();
        } else if (control.isPlaying()) {
            control.stopPlayback();
        }
    }

}
