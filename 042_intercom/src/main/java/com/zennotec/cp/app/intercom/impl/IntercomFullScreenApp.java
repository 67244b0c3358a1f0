/*
 * Drives the full-screen intercom screen: a main panel holds the page title at child index 0 and
 * exactly one content panel at index 1, and every screen change removes index 1 and adds another
 * prebuilt panel. The screens are the panel/group overview, predefined-message select and send,
 * the live broadcast call and answer views, the direct link view and a recording panel borrowed
 * from the voice message application. Two sources drive those switches: the IntercomWrapper calls
 * in (showGUI, showClientCamera, serverAborted, peerAvailable and others), and user presses arrive
 * through releasedShort. Static flags set by toShowGUI or toShowBroadcastDPGUI before init decide
 * which screen init opens with. Message playback runs on its own thread in playMediaFile, and the
 * mpLock handshake makes a cancel press wait until that thread has started or failed. Microphone
 * and speaker settings go to the platform mixer, which may be missing at runtime, and are mirrored
 * into the three sets of volume controls.
 */
package com.zennotec.cp.app.intercom.impl;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.appmodel.VoiceMessageApplication;
import com.zennotec.cp.app.gui.additional.MicrophoneControl;
import com.zennotec.cp.app.gui.additional.SmallVolumeControls;
import com.zennotec.cp.app.gui.additional.VoiceControl;
import com.zennotec.cp.app.gui.additional.camera.CameraError;
import com.zennotec.cp.app.gui.additional.camera.CameraListener;
import com.zennotec.cp.app.gui.additional.camera.CameraPlayer;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMetaInformation;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zalnoren.mbs.services.media.control.AdvancedMixerControl;
import com.zalnoren.mbs.services.media.util.mixer.MixerFactory;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.osgi.service.event.Event;

/**
 * One object serves as button, list, camera, recording-volume, media-player and check-box
 * listener, so every callback shares the fields below and tells screens apart by which panel is at
 * index 1 of mainPanel.
 */
public class IntercomFullScreenApp extends KFullScreenApplication implements KActionListener,
        KListActionListener, CameraListener, MicrophoneControl.VolumeActions, PlayerListener, ActionListener {

    // Keys for localization.
    public static final String TITLE = "TITLE";
    /**
     * Thread name passed to Activator.exec for each message playback thread started by
     * showBroadcastFixed, init and broadcastFixedMessage.
     */
    private static final String MEDIA_PLAYER_THREAD_NAME = "Intercom Media player";

    // Localized Strings for Buttons.

    public static final String BACK = "Button.Back";
    public static final String REPLY = "Button.Reply";
    public static final String REJECT = "Button.Reject";
    public static final String RECORD = "Button.Record";
    public static final String DELETE = "Button.Delete";
    public static final String SUPRESS = "Button.Supress";
    public static final String DONT_SUPRESS = "Button.Allow";
    public static final String SELECT_ALL = "Button.SelectAll";
    public static final String DESELECT_ALL = "Button.DeselectAll";
    public static final String GROUPS_VIEW = "Button.GroupView";
    public static final String PANELS_VIEW = "Button.PanelView";
    public static final String LIVE_BROADCAST = "Button.LiveBroadcast";
    public static final String FIX_BROADCAST = "Button.FixBroadcast";
    public static final String BLOCK = "Button.BlockConnections";
    public static final String START_FIX = "Button.StartFixBroadcast";
    public static final String DIRECT_LINK = "Button.DirectConnection";
    public static final String CANCEL_FIX = "Button.CancelFixBroadcast";
    public static final String START_LIVE = "Button.StartLiveBroadcast";
    public static final String CANCEL_LIVE = "Button.CancelLiveBroadcast";
    public static final String ACCEPT_PANEL = "Button.AcceptPanel";
    public static final String QUIT_CONNECTION = "Button.QuitConnection";
    public static final String REJECT_BROADCAST = "Button.RejectBroadcast";
    public static final String ACCEPT_CONNECTION = "Button.AcceptConnection";

    // Localized Strings for headings.

    public static final String ALL_PANELS = "Heading.AllPanels";
    public static final String AVAILABLE = "Heading.Available";
    public static final String ACTIVE = "Heading.Active";
    public static final String ALL_GROUPS = "Heading.AllGroups";
    public static final String AV_FILE = "Heading.AVFile";
    public static final String STATUS = "Heading.Status";
    public static final String REMOTE_REQUESTS = "Heading.RemoteRequests";

    // Localized Strings for Labels.

    public static final String YES = "Label.Yes";
    public static final String NO = "Label.No";
    public static final String VALID = "Label.Valid";
    public static final String INVALID = "Label.Invalid";
    public static final String PLAYBACK = "Label.Playback";
    public static final String MICROPHONE = "Label.Microphone";
    public static final String SELECTED_PANELS = "Label.SelectedPanels";
    public static final String CALLING_TO = "Label.CallingTo";
    public static final String CALLING_FROM = "Label.CallingFrom";
    public static final String MESSAGE_FROM = "Label.MessageFrom";

    // Localized Strings for Voice Control.

    public static final String RECORD_V = "BUTTON.RECORD";
    public static final String STOP_RECORD = "BUTTON.STOP_RECORD";
    public static final String CANCEL = "BUTTON.CANCEL";
    public static final String PLAY = "BUTTON.PLAY";
    public static final String NEXT = "BUTTON.NEXT";
    public static final String STOP = "BUTTON.STOP";
    public static final String PAUSE = "BUTTON.PAUSE";
    public static final String RESUME = "BUTTON.RESUME";
    public static final String RECORD_HEADLINE = "BUTTON.RECORDING_HEADLINE";
    public static final String RECORDING_FINISHED = "BUTTON.FINISHED_RECORDING";
    public static final String NOICE_LEVEL = "BUTTON.NOICE_LEVEL";
    public static final String MICROPHONE_V = "BUTTON.MICROPHONE";
    public static final String PLAYBACK_V = "BUTTON.PLAYBACK";
    public static final String BACK_V = "BUTTON.BACK";

    // Constants for layout.
    public static final int BUTTON_WIDTH = 191;
    public static final int BUTTON_HEIGHT = 49;

    public static final int BUTTON_X = 0;
    /**
     * X of the right-hand button column: 597 + BUTTON_WIDTH 191 = 788, the full panel width, so
     * these buttons sit flush with the right edge.
     */
    public static final int BUTTON_LAST_X = 597;
    public static final int BUTTON_LAST_Y = 297;

    /**
     * Height of the title strip; every content panel starts at this y and is 319 high, so 27 + 319
     * = 346, the height of mainPanel.
     */
    public static final int BUTTON_Y = 27;

    public static final int BUTTON_VERTICAL_GAP = 5;
    public static final int BUTTON_HORIZONTAL_GAP = 8;

    // Internal constants.

    public static final byte SHOW_RING_GUI = 1;
    /**
     * Modes accepted by showGUI; toShowGUI only stores a pending flag for the first three, so
     * SHOW_REQUEST_GUI there only updates caller.
     */
    public static final byte SHOW_FIX_GUI = 2;
    public static final byte SHOW_LIVE_GUI = 3;
    public static final byte SHOW_REQUEST_GUI = 4;

    // Components

    protected KPanel mainPanel;
    /**
     * Each of these panels is built once in init and is swapped in and out as child index 1 of
     * mainPanel; none is rebuilt when it is shown again.
     */
    protected KPanel overviewPanel;
    protected KPanel predefinedSelectPanel;
    protected KPanel predefinedSendingPanel;
    protected KPanel liveBroadcastingCallPanel;
    protected KPanel liveBroadcastingAnswerPanel;
    protected KPanel directLinkPanel;

    protected KPageTitle title;

    protected KSelectionList panelsList;

    protected KSelectionList groupsList;

    protected KPushButton selectAll;
    protected KPushButton deselectAll;
    protected KPushButton showGroups;
    protected KPushButton showPanels;
    protected KPushButton directLink;
    protected KPushButton liveBroadcast;
    protected KPushButton predefinedBroadcast;

    protected KCheckBox blockConnections;
    protected KLabel blockConnectionsLabel;

    protected KSelectionList predefinedMessagesList;

    protected VoiceControl voiceControl;
    protected KMetaInformation fixMetaInfo;

    protected KPushButton backInPre;
    protected KPushButton startBroadcasting;
    protected KPushButton delete;
    protected KPushButton record;
    protected KPushButton cancelInPre;

    /**
     * Created by the voice message application in activate and again on every Record press, where
     * the previous one is disposed first.
     */
    protected PComponent recordingPanel;

    protected KPanel picturePanel;
    protected KLabel liveBroadcastName;
    protected KToggleButton suppressImageCall;
    protected KPushButton backInLive;
    protected KPushButton cancelInLive;
    protected KPushButton startLiveBroadcasting;
    protected KMetaInformation liveMetaInfo;

    protected SmallVolumeControls microphoneControlCall;
    protected SmallVolumeControls speakerControlCall;

    /**
     * Its rows are kept in the same order as requestingPanelsVector, so a highlighted row index
     * also indexes that vector in the connect handler.
     */
    protected KSelectionList requestingPanels;

    protected KPushButton endLiveBroadcasting;
    protected KPushButton endConversation;
    protected KPushButton connect;
    protected KPushButton reply;
    protected KPushButton rejectBroadcast;

    protected KPanel smallPicPanel;
    protected KPanel bigPicPanel;
    protected KLabel panelName;
    protected SmallVolumeControls microphoneControlAnswer;
    protected SmallVolumeControls speakerControlAnswer;

    protected KToggleButton suppressImageLink;
    protected KPushButton rejectLink;
    protected KPushButton acceptLink;
    protected KPushButton endLink;
    protected KPushButton terminateLink;
    protected KLabel callLabel;

    /**
     * The video surface of the direct link CameraPlayer; it is added to directLinkPanel only once
     * a call shows video.
     */
    protected KPanel videoPanel;
    protected KLabel ownImage;
    protected KLabel callerName;
    protected SmallVolumeControls microphoneControlLink;
    protected SmallVolumeControls speakerControlLink;

    // Communication data.
    private IntercomWrapper application;
    /**
     * Set in activate only when the wrapper supplies a VoiceMessageApplication; Record stays
     * disabled otherwise, so the record handler can use it without a null check.
     */
    private VoiceMessageApplication voiceApplication;
    /**
     * Localized strings handed to getRecordingPanel, kept so a fresh recording panel can be
     * created on each Record press.
     */
    private String[] values;
    /**
     * Location where the voice application writes a new recording; the recording-finished handler
     * renames or copies it into the highlighted message's file.
     */
    private String waveFilePath;
    /**
     * Player for the predefined message; it is created on the playback thread and closed from the
     * UI side by cancel, reject, abort or dispose.
     */
    private Player mediaPlayer;
    /**
     * Loop flag of playMediaFile: others set it to true to end the polling loop, and the loop
     * resets it to false when it exits normally.
     */
    private boolean stopPlayer = false;
    private CameraPlayer player;
    private CameraPlayer liveBroadcastPlayer;
    private NetworkCameraControl liveCamera;
    private NetworkCameraControl directCamera;
    /**
     * Remote panels the current broadcast or call targets; refreshSelectedRemoteCPs rebuilds it
     * from the selection, and rejections and removed requests shrink it by serial number.
     */
    private RemoteCP[] broadcastPanels;
    /**
     * Index-aligned with panelsList: row i of the list always describes allPanels[i], and
     * selection and availability code depends on that.
     */
    private ReceiverClient[] allPanels;
    /**
     * Shared by both CameraPlayer instances created in the init methods.
     */
    private static final Object lock = new Object();
    /**
     * Guards isWaiting and isPlayerStarted; the cancel handler waits on it and playMediaFile
     * notifies it once the player has started or failed.
     */
    private static final Object mpLock = new Object();
    /**
     * True only while the cancel handler is blocked in mpLock.wait, so playMediaFile notifies only
     * when someone waits.
     */
    private boolean isWaiting = false;
    /**
     * Reset to false before each playback thread starts and set true after the player starts;
     * while false, a cancel press blocks until playback is under way.
     */
    private boolean isPlayerStarted = false;

    // Starter data.
    private static boolean showDirectLinkGUI = false;
    /**
     * Pending-screen flags are static so toShowGUI can set them before any instance has run init;
     * init consumes and clears them.
     */
    private static boolean showBroadcastFixedGUI = false;
    private static boolean showBroadcastLiveGUI = false;
    private static boolean showBroadcastDPGUI = false;
    private boolean isOutgoingBroadcast = true;
    /**
     * Group whose message is played by showBroadcastDPGUI or by init when showBroadcastDPGUI is
     * pending.
     */
    private static PanelsGroup group;
    /**
     * Remote panel of the current incoming call or broadcast; static because toShowGUI sets it
     * before init reads it.
     */
    private static RemoteCP caller;
    /**
     * Chooses between terminateOutgoingCall and terminateIncommingCall when a direct link ends.
     */
    private boolean isCaller = false;
    /**
     * Last microphone level read by the init methods; -1 means the mixer is unavailable.
     */
    private int microphone = 0;
    /**
     * Local copy of the speaker mute state, read back by getPlaybackMute and refreshed from the
     * mixer in activate.
     */
    private boolean playbackMute = false;

    /**
     * Remote panels asking to join an outgoing live broadcast, in arrival order; created lazily
     * and cleared when a new live broadcast is prepared.
     */
    private Vector requestingPanelsVector;
    /**
     * Pressed colour and background image for the two suppress-image toggle buttons.
     */
    private Color pressedBackground;
    private Image background;

    /**
     * Initializes the GUI app.
     *
     * @param appType         the type of the app
     * @param intercomWrapper the main handling class for that application.
     */
    public IntercomFullScreenApp(String appType, IntercomWrapper intercomWrapper) {
        // Only stores the wrapper; no component exists until init runs, so the show methods must
        // not be called before that.
        super(appType);
        application = intercomWrapper;
    }

    /**
     * Shows the GUI that has been specified by the application wrapper.
     *
     * @param type    the UI mode that has changed.
     * @param counter the new {@link RemoteCP}
     * @return true if everything went fine. false otherwise
     */
    public boolean showGUI(byte type, RemoteCP counter) {
        // Dispatches to the matching show method and passes on its result.
        switch (type) {
        case SHOW_RING_GUI:
            return showDirectLink(counter);
        case SHOW_FIX_GUI:
            return showBroadcastFixed(counter);
        case SHOW_LIVE_GUI:
            return showBroadcastLive(counter);
        case SHOW_REQUEST_GUI:
            return showRequest(counter);
        default:
            // An unknown mode changes nothing but still reports success.
            return true; // illegal call.
        }
    }

    /**
     * Forces the app to show the GUI again. Must have been specified accordingly from
     * {@link #showGUI(byte, com.zennotec.cp.sys.bc.RemoteCP)}
     *
     * @param type    forces to show the GUI that has been specified by that parameter.
     * @param counter the new {@link RemoteCP}
     */
    public static void toShowGUI(byte type, RemoteCP counter) {
        // Used when the app is not yet on screen: the flag makes the next init open that screen
        // instead of the overview.
        switch (type) {
        case SHOW_RING_GUI:
            showDirectLinkGUI = true;
            break;
        case SHOW_FIX_GUI:
            showBroadcastFixedGUI = true;
            break;
        case SHOW_LIVE_GUI:
            showBroadcastLiveGUI = true;
            break;
        default:
            break;
        }

        // caller is stored for every mode, including ones that set no flag.
        caller = counter;
    }

    /**
     * Shows the broadcast GUI supplied by a {@link PanelsGroup}.
     *
     * @param doorpanelGroup the {@link PanelsGroup group} to show in the GUI
     */
    public void showBroadcastDPGUI(PanelsGroup doorpanelGroup) {
        ((PComponent)mainPanel).remove(1);
        ((PComponent)mainPanel).add(predefinedSendingPanel);
        // Stored in the static field so the group is known again if the app is re-initialised.
        group = doorpanelGroup;
        ((PComponent)fixMetaInfo).setVisible(false);
        // doBroadcast false plays the group's message locally without sending it; a group without
        // a message leaves the sending panel shown with nothing playing.
        broadcastFixedMessage(doorpanelGroup.getMessage(), false);
    }

    /**
     * Shows the broadcast GUI supplied by a {@link PanelsGroup} when the app is not visible at this moment.
     *
     * @param doorpanelGroup the {@link PanelsGroup group} to show in the GUI
     */
    public static void toShowBroadcastDPGUI(PanelsGroup doorpanelGroup) {
        // Consumed by init, which plays the group's message instead of showing the overview.
        showBroadcastDPGUI = true;
        group = doorpanelGroup;
    }


    /**
     * Shows the GUI for a direct link connection.
     *
     * @param cp the new {@link RemoteCP}
     * @return true if the GUI could be shown. False otherwise
     */
    public boolean showDirectLink(RemoteCP cp) {
        // Make sure that ring GUI is shown.
        try {
            // Any running call is torn down first: sound level left, video player stopped, the own
            // camera stream stopped.
            application.exitSoundLevel();
            player.stopPlayer();
            if (directCamera != null) {
                directCamera.stopTransmitting();
            }
            ((PComponent)mainPanel).remove(1);
            caller = cp;
            // If a previous call left the Quit button in place, the Accept and Reject buttons of a
            // ringing call are put back.
            if (((PComponent)directLinkPanel).getComponentIndex(terminateLink) != -1) {
                ((PComponent)directLinkPanel).remove(terminateLink);
                ((PComponent)directLinkPanel).add(acceptLink);
                ((PComponent)directLinkPanel).add(rejectLink);
            }
            // If a previous call left the video view in place, the large calling label replaces it
            // again.
            if (((PComponent)directLinkPanel).getComponentIndex(videoPanel) != -1) {
                ((PComponent)directLinkPanel).remove(videoPanel);
                ((PComponent)directLinkPanel).remove(callerName);
                ((PComponent)directLinkPanel).add(callLabel);
            }
            // The audio and suppress controls stay disabled until cameraStartPerformed reports
            // that the stream is running.
            microphoneControlLink.setEnabled(false);
            speakerControlLink.setEnabled(false);
            ((AbstractButton)suppressImageLink).setEnabled(false);
            suppressImageLink.setToggled(false);
            // CALLING_FROM takes the caller's friendly name as its only parameter.
            callLabel.setText(getLocalizedProperty(CALLING_FROM, new String[] { cp.getFriendlyName() }));
            callerName.setText(cp.getFriendlyName());
            ((PComponent)mainPanel).add(directLinkPanel);
            // Any exception is logged and the method returns false.
            return true;
        } catch (Exception e) {
            Logger.error(e.toString(), e);
        }
        return false;
    }

    /**
     * Shows the GUI for a broadcast with defined message.
     *
     * @param cp the new {@link RemoteCP}
     * @return true if the GUI could be shown. False otherwise
     */
    public boolean showBroadcastFixed(RemoteCP cp) {
        // Shows an incoming predefined message; the target list is hidden because it only applies
        // to outgoing broadcasts.
        try {
            ((PComponent)mainPanel).remove(1);
            ((PComponent)mainPanel).add(predefinedSendingPanel);
            ((PComponent)fixMetaInfo).setVisible(false);
            caller = cp;
            String name = getLocalizedProperty(MESSAGE_FROM, new String[] { cp.getFriendlyName() });
            voiceControl.setHeadline(name);
            // Progress is reset to zero before playback starts so no time from an earlier message
            // remains.
            voiceControl.setRecordTime(0);
            voiceControl.setState(VoiceControl.getTime(0));
            // While false, a Cancel press waits on mpLock until playMediaFile has started the
            // player.
            isPlayerStarted = false;
            // Makes playerUpdate report broadcastIncomingFinished and Cancel call
            // terminateIncommingCall.
            isOutgoingBroadcast = false;
            // playMediaFile blocks in its progress loop until the message ends, so it runs on its
            // own thread rather than in this call.
            Activator.exec(new Runnable() {
                public void run() {
                    // The sender serves the message over HTTP under its own IP address.
                    playMediaFile("http://" + cp.getIp() + "/intercom/message.wav");
                }
            }, MEDIA_PLAYER_THREAD_NAME);
            return true;
        } catch (Exception e) {
            Logger.error(e.toString(), e);
        }
        return false;
    }

    /**
     * Shows the GUI for a live broadcast.
     *
     * @param cp the new {@link RemoteCP}
     * @return true if the GUI could be shown. False otherwise
     */
    public boolean showBroadcastLive(RemoteCP cp) {
        // Shows an incoming live broadcast using the camera stream the wrapper has already
        // obtained.
        try {
            caller = cp;
            // showRequest and endConversation can leave a different set of components in the
            // answer panel; the layout is rebuilt only when the video panel is missing.
            if (((PComponent)liveBroadcastingAnswerPanel).getComponentIndex(bigPicPanel) == -1) {
                ((PComponent)liveBroadcastingAnswerPanel).removeAll();
                ((PComponent)liveBroadcastingAnswerPanel).add(reply);
                ((PComponent)liveBroadcastingAnswerPanel).add(rejectBroadcast);
                ((PComponent)liveBroadcastingAnswerPanel).add(speakerControlAnswer);
                ((PComponent)liveBroadcastingAnswerPanel).add(bigPicPanel);
                ((PComponent)liveBroadcastingAnswerPanel).add(liveBroadcastName);
            }

            // The panel is swapped in only if it is not already shown, so a repeated call does not
            // re-add it.
            if (((PComponent)mainPanel).getComponentIndex(liveBroadcastingAnswerPanel) == -1) {
                ((PComponent)mainPanel).remove(1);
                ((PComponent)mainPanel).add(liveBroadcastingAnswerPanel);
            }
            // Reply is disabled after a successful reply, so each new broadcast enables it again.
            reply.setEnabled(true);
            isOutgoingBroadcast = false;
            // A null camera means no stream is available: the incoming call is ended and the
            // overview shown, yet the method still returns true.
            liveCamera = application.getLiveCamera();
            if (liveCamera != null) {
                liveBroadcastPlayer.setVideoVisible(true);
                liveBroadcastPlayer.showCamera(liveCamera, "Camera", application.getVolume());
                liveBroadcastName.setText(caller.getFriendlyName());
                // Paired with exitSoundLevel in showOverview and the teardown methods.
                application.enterSoundLevel();
            } else {
                // Terminate call.
                application.terminateIncommingCall();
                showOverview();
            }
            return true;
        } catch (Exception e) {
            Logger.error(e.toString(), e);
        }
        return false;
    }

    /**
     * Shows that request panels wants to connect to that panel.
     *
     * @param cp the new request.
     * @return true if the GUI could be shown. False otherwise
     */
    public boolean showRequest(RemoteCP cp) {
        // Records a remote panel that asks to join the outgoing live broadcast.
        try {
            caller = cp;

            // The answer panel is rebuilt as a request list only while the outgoing call panel is
            // on screen; otherwise the request is only added to the list.
            if (((PComponent)mainPanel).getComponentIndex(liveBroadcastingCallPanel) != -1) {
                // Just add components if we are currently not in a sub-panel.
                ((PComponent)liveBroadcastingAnswerPanel).removeAll();
                ((PComponent)liveBroadcastingAnswerPanel).add(requestingPanels);
                ((PComponent)liveBroadcastingAnswerPanel).add(smallPicPanel);
                ((PComponent)liveBroadcastingAnswerPanel).add(endLiveBroadcasting);
                ((PComponent)liveBroadcastingAnswerPanel).add(connect);
                ((PComponent)mainPanel).remove(1);
                ((PComponent)mainPanel).add(liveBroadcastingAnswerPanel);
            }
            // Created lazily, because a request can arrive before the Live Broadcast button has
            // created the vector.
            if (requestingPanelsVector == null) {
                requestingPanelsVector = new Vector();
            }
            // The vector and the list grow together so row i and element i describe the same
            // remote panel.
            requestingPanelsVector.add(cp);
            requestingPanels.addRow(new Object[] { cp.getFriendlyName() });
            return true;
        } catch (Exception e) {
            Logger.error(e.toString(), e);
        }
        return false;
    }

    /**
     * Remote CP has stopped transmitting audio and video.
     * @param cp - @{@link RemoteCP}
     */
    public void removeRequest(RemoteCP cp) {
        // Needs requestingPanelsVector and broadcastPanels to exist, as they do after the Live
        // Broadcast button or showRequest.
        requestingPanelsVector.remove(cp);
        Object[] info = null;
        boolean correct = false;
        // List rows hold only names, so the first row whose name equals the panel's friendly name
        // is removed.
        for (int i = 0; i < requestingPanels.size(); i++) {
            info = requestingPanels.getRow(i);
            if (info[0].equals(cp.getFriendlyName())) {
                requestingPanels.removeRow(i);
                correct = true;
                break;
            }
        }

        // Diagnostic output when no row matched: the name being removed and every remaining row.
        if (!correct) {
            System.out.println("Remove CP: " + cp.getFriendlyName());
            for (int i = 0; i < requestingPanels.size(); i++) {
                info = requestingPanels.getRow(i);
                System.out.println("row " + i + ": " + info[0]);
            }
        }
        
        // Remote panels are compared by serial number; for example targets A, B, C with B leaving
        // become A, C.
        Vector remotePanels = new Vector();
        for (int i = 0; i < broadcastPanels.length; i ++) {
            if (!broadcastPanels[i].getSerialNumber().equals(cp.getSerialNumber())) {
                remotePanels.add(broadcastPanels[i]);
            }
        }
        broadcastPanels = new RemoteCP[remotePanels.size()];
        remotePanels.copyInto(broadcastPanels);
        // With no targets left the outgoing call ends; with targets but no pending requests the
        // screen goes back to the call panel.
        if (broadcastPanels.length == 0) {
            application.terminateOutgoingCall();
            showOverview();
        } else if (requestingPanelsVector.size() == 0) {
            ((PComponent)mainPanel).remove(1);
            ((PComponent)mainPanel).add(liveBroadcastingCallPanel);
        }
    }

    /**
     * Server has aborted current connection.
     */
    public void serverAborted() {
        // Stops everything the app may be running: sound level, both camera players, both camera
        // streams and the file player, then returns to the overview.
        application.exitSoundLevel();
        player.stopPlayer();
        liveBroadcastPlayer.stopPlayer();
        try {
            if (liveCamera != null) {
                liveCamera.stopTransmitting();
                // Fields are cleared so later teardown code does not stop the same stream again.
                liveCamera = null;
            }
            if (directCamera != null) {
                directCamera.stopTransmitting();
                directCamera = null;
            }
        } catch (NetworkCameraException e) {
            Logger.error(e.toString(), e);
        }

        if (mediaPlayer != null) {
            // Setting the flag first ends the polling loop in playMediaFile; removing the listener
            // before close keeps playerUpdate from firing the broadcast-finished callbacks.
            stopPlayer = true;
            try {
                mediaPlayer.removePlayerListener(this);
                mediaPlayer.close();
            } catch (Throwable e) {
            }
        }

        showOverview();
    }

    /**
     * Displays the {@link NetworkCameraControl} of the remote panel in the direct link GUI.
     *
     * @param counter the new {@link RemoteCP}
     * @param camera  the camera of the remote panel
     */
    public void showClientCamera(RemoteCP counter, NetworkCameraControl camera) {
        // Called when the remote side answers, with its camera: the calling label is replaced by
        // the video view and the caller's name.
        if (((PComponent)directLinkPanel).getComponentIndex(callLabel) != -1) {
            ((PComponent)directLinkPanel).remove(callLabel);
            ((PComponent)directLinkPanel).add(videoPanel);
            ((PComponent)directLinkPanel).add(callerName);
        }

        // If another screen is showing, the buttons are switched to Quit, any live broadcast video
        // and camera stream are stopped, and then the direct link panel is shown.
        if (((PComponent)mainPanel).getComponentIndex(directLinkPanel) == -1) {
            ((PComponent)directLinkPanel).remove(acceptLink);
            ((PComponent)directLinkPanel).remove(rejectLink);
            if (((PComponent)directLinkPanel).getComponentIndex(terminateLink) == -1) {
                ((PComponent)directLinkPanel).add(terminateLink);
            }
            if (liveBroadcastPlayer != null) {
                liveBroadcastPlayer.stopPlayer();
                if (liveCamera != null) {
                    try {
                        liveCamera.stopTransmitting();
                    } catch (NetworkCameraException e) {
                    }
                    liveCamera = null;
                }
            }
            ((PComponent)mainPanel).remove(1);
            ((PComponent)mainPanel).add(directLinkPanel);
        }
        // Controls stay disabled until cameraStartPerformed enables them for the running stream.
        callerName.setText(counter.getFriendlyName());
        microphoneControlLink.setEnabled(false);
        speakerControlLink.setEnabled(false);
        ((AbstractButton)suppressImageLink).setEnabled(false);
        suppressImageLink.setToggled(false);

        // Stored before the null check, so a null camera also clears any earlier stream reference.
        directCamera = camera;
        // TODO: What to do after shutting down?
        if (camera == null) {
            application.terminateIncommingCall();
            showOverview();
            return;
        }
        // Marks this side as the one that placed the call, so Quit ends it with
        // terminateOutgoingCall.
        isCaller = true;
        application.enterSoundLevel();
        player.setVideoVisible(true);
        // Uses the wrapper's volume as the starting playback level.
        player.showCamera(directCamera, "Camera", application.getVolume());
    }

    /**
     * Call has been rejected by other side.
     */
    public void clientRejected() {
        // TODO: What to do after rejecting?
        application.exitSoundLevel();
        // Stops the direct call video and stream, then any live broadcast video and stream, and
        // returns to the overview.
        player.stopPlayer();
        try {
            if (directCamera != null) {
                directCamera.stopTransmitting();
                directCamera = null;
            }
        } catch (NetworkCameraException e) {
            Logger.error(e.toString(), e);
        }

        if (liveBroadcastPlayer != null) {
            liveBroadcastPlayer.stopPlayer();
            if (liveCamera != null) {
                try {
                    liveCamera.stopTransmitting();
                    liveCamera = null;
                } catch (NetworkCameraException e) {
                    Logger.error(e.toString(), e);
                }
            }
        }
        showOverview();
    }

    /**
     * Broadcast has been rejected by one of the remote panels.
     */
    public void broadcastClientRejected(RemoteCP counter) {
        // Remote panels are matched by serial number, not by object identity.
        String rejectedPanelNumber = counter.getSerialNumber();
  
        // With a single target, the broadcast ends only if that target is the one that rejected; a
        // rejection from any other panel is ignored.
        if (broadcastPanels.length == 1) {
            // Check that we really loose the remote panel.
            if (broadcastPanels[0].getSerialNumber().equals(rejectedPanelNumber)) {
                // TODO: What to do after rejecting?
                if (mediaPlayer != null) {
                    // Stops the message player so the polling loop ends and the CLOSED event does
                    // not reach playerUpdate.
                    stopPlayer = true;
                    try {
                        mediaPlayer.removePlayerListener(this);
                        mediaPlayer.close();
                    } catch (Throwable e) {
                    }
                }

                application.terminateOutgoingCall();
                showOverview();
            }
        } else {
            // With several targets the rejecting one is dropped and the broadcast continues for
            // the others.
            Vector remotePanels = new Vector();
            for (int i = 0; i < broadcastPanels.length; i ++) {
                if (!broadcastPanels[i].getSerialNumber().equals(rejectedPanelNumber)) {
                    remotePanels.add(broadcastPanels[i]);
                }
            }

            broadcastPanels = new RemoteCP[remotePanels.size()];
            remotePanels.copyInto(broadcastPanels);
            String[] panelNames = new String[broadcastPanels.length];
            for (int i = 0; i < panelNames.length; i ++) {
                panelNames[i] = broadcastPanels[i].getFriendlyName();
            }
            KMetaInformation meta = null;
            // The target list is refreshed on whichever screen is showing: the predefined sending
            // panel or the live call panel.
            if (((PComponent)mainPanel).getComponentIndex(predefinedSendingPanel) != -1) {
                meta = fixMetaInfo;
            } else {
                meta = liveMetaInfo;
            }
            setMetaInformation(getLocalizedProperty(SELECTED_PANELS),
                panelNames, 1, meta);
        }
    }

    /**
     * Set the new own image.
     *
     * @param image the new own Image
     */
    public void setOwnImage(Image image) {
        // A null image is ignored and the current preview stays in place.
        if (image == null) {
            return;
        }
        // Mirror the image horizontally.
        int[] imageData = image.getImageData();
        int[] resultData = new int[imageData.length];
        int width = image.getWidth();
        for (int i = 0; i < resultData.length; i ++) {
            // For width 4, i = 5 is row 1, column 1 and reads (1+1)*4 - 1 - 1 = 6, which is row 1,
            // column 2, the mirrored column.
            resultData[i] = imageData[(i / width + 1) * width - (i % width) - 1];
        }
        // The mirrored data is written back into the image that was passed in, so the caller's
        // image is changed as well.
        image.setImageData(resultData, 32);
        // On the direct link screen only ownImage shows the preview; otherwise both live-broadcast
        // preview panels get the same image.
        boolean isInDirect = ((PComponent)mainPanel).getComponentIndex(directLinkPanel) != -1;
        if (isInDirect) {
            Image oldImage = ((PComponent)ownImage).getBackgroundImage();
            ((PComponent)ownImage).setBackgroundImage(image);
            // The previous preview is disposed only after the new one is set, so a panel never
            // holds a disposed image.
            if (oldImage != null) {
                oldImage.dispose();
            }
        } else {
            Image oldImage = ((PComponent)picturePanel).getBackgroundImage();
            ((PComponent)picturePanel).setBackgroundImage(image);
            ((PComponent)smallPicPanel).setBackgroundImage(image);
            if (oldImage != null) {
                oldImage.dispose();
            }
        }
    }

    /**
     * Informs client about available panels. This is used at the beginning of a broadcast message.
     *
     * @param counters the remote Panels that are available.
     */
    public void setAvailablePanels(RemoteCP[] counters) {
        // Each ReceiverClient's active set is rebuilt from scratch: cleared first, then every
        // reported panel goes to the first client whose name equals its friendly name.
        for (int i = 0; i < allPanels.length; i ++) {
            allPanels[i].clearActivePanels();
        }
        for (int i = 0; i < counters.length; i ++) {
            for (int j = 0; j < allPanels.length; j ++) {
                String name = allPanels[j].getName();
                if (name.equals(counters[i].getFriendlyName())) {
                    // A reported panel whose name matches no client is dropped.
                    allPanels[j].addActivePanel(counters[i]);
                    break;
                }
            }
        }

        for (int i = 0; i < allPanels.length; i ++) {
            // Several active panels under one name are shown with a count; for example count 3 and
            // name Door give "(3) Door".
            String name = allPanels[i].getCount() > 1 ?
                    "(" + allPanels[i].getCount() + ") " + allPanels[i].getName() : allPanels[i].getName();
            String available = allPanels[i].getCount() > 0 ?
                getLocalizedProperty(YES) : getLocalizedProperty(NO);
            // Column 2, the selection check box, is copied from the existing row so user
            // selections survive the refresh.
            Object[] info =  new Object[] { name, available, panelsList.getRow(i)[2] };
            panelsList.updateRow(info, i);
        }
        // The arguments -1, -1 only re-evaluate which action buttons are enabled and change no
        // selection.
        selectionChanged(panelsList, -1, -1, false);
        refreshGroupSelectionList();
    }

    /*
     * Updates the group selection list.
     */
    private void refreshGroupSelectionList() {
        // The highlighted group row is remembered because the list is rebuilt from the wrapper's
        // current groups.
        int index = groupsList.getHighlightedRow();
        groupsList.removeAllData();
        PanelsGroup[] groups = application.getPanelsGroup();
        for (int i = 0; i < groups.length; i ++) {
            groupsList.addRow(new Object[] { groups[i].getName(),
                                             groups[i].getAvailable() ?
                                                getLocalizedProperty(YES) :
                                                getLocalizedProperty(NO) });
        }
        // The listener is detached while the highlight is restored so highlightChanged does not
        // re-evaluate the buttons for a merely redrawn row.
        if (index != -1) {
            groupsList.setKListActionListener(null);
            groupsList.setHighlightedRow(index);
            groupsList.setKListActionListener(this);
        }
    }

    /**
     * Tells the panel that the specified panel is now either available or not available.
     *
     * @param counter the new Panel that has changed in it's availability.
     * @param available true if the availability is positive. False otherwise.
     */
    public void peerAvailable(RemoteCP counter, boolean available) {
        // Updates availability for a single remote panel; rows are rewritten only where a client's
        // active set changed.
        String name = counter.getFriendlyName();
        boolean isRowUpdated = false;
        for (int j = 0;j < allPanels.length; j ++) {
            boolean isRowChanged;
            // When available, the panel is added to the client with its name and removed from
            // every other client, so it stays under one entry even if its name changed.
            if (available) {
                if (allPanels[j].getName().equals(name)) {
                    isRowChanged = allPanels[j].checkAndAddActivePanel(counter);
                } else {
                    isRowChanged = allPanels[j].removeActiveCPSN(counter);
                }
            } else {
                isRowChanged = allPanels[j].removeActiveCPSN(counter);
            }

            if (isRowChanged) {
                isRowUpdated = true;
                // The row is rebuilt from the client's plain name, availability text and current
                // selection flag.
                String availableText = allPanels[j].getCount() > 0 ?
                        getLocalizedProperty(YES) :
                        getLocalizedProperty(NO);
                Boolean isSelected = allPanels[j].isSelected() ? Boolean.TRUE : Boolean.FALSE;
                Object[] info =  new Object[] { allPanels[j].getName(), availableText, isSelected };
                panelsList.updateRow(info, j);
            }
        }
        // Buttons are re-evaluated only when a row changed, but the group list is refreshed on
        // every call.
        if (isRowUpdated) {
            selectionChanged(panelsList, -1, -1, false);
        }
        refreshGroupSelectionList();
    }

    /**
     * Suppresses the video signal from sending to other side.
     *
     * @param isSuppressed true if video should be suppressed. false otherwise.
     */
    public void videoSuppressed(boolean isSuppressed) {
        // Chooses the player of the screen currently shown: the direct link player or the live
        // broadcast player.
        if (((PComponent)mainPanel).getComponentIndex(directLinkPanel) != -1) {
            player.setVideoVisible(!isSuppressed);
        } else {
            liveBroadcastPlayer.setVideoVisible(!isSuppressed);
        }
    }

    /**
     * Returns the microphone level.
     *
     * @return the microphone level, or -1 if the mixer is not available.
     */
    public int getMicrophoneLevel() {
        // A NoClassDefFoundError means the mixer classes are absent at runtime; -1 is then
        // returned, and the init methods disable the microphone controls on -1.
        try {
            AdvancedMixerControl mc = MixerFactory.getMixerControl();
            if (Logger.isDebugOn()) {
                Logger.debug("Get Microphone level ---> " + mc.getVolume("Capture"));
            }
            return mc.getVolume("Capture");
        } catch (NoClassDefFoundError ncdfe) {
            if (Logger.isDebugOn()) {
                Logger.debug("Get Microphone level ---> 50 (def)");
            }
            return -1;
        }
    }

    /**
     * Sets the new volume for the microphone.
     */
    public void setMicrophoneLevel(int level) {
        // A missing mixer is ignored, but the level is still mirrored into all three microphone
        // controls so every screen shows the same value.
        if (Logger.isDebugOn()) {
            Logger.debug("Set Microphone level ---> " + level);
        }
        try {
            AdvancedMixerControl mc = MixerFactory.getMixerControl();
            mc.setVolume("Capture", level);
        } catch (NoClassDefFoundError ncdfe) {}
        microphoneControlAnswer.setVolume(level);
        microphoneControlCall.setVolume(level);
        microphoneControlLink.setVolume(level);
    }

    /**
     * Sets the new mute value for the microphone.
     */
    public void setMicrophoneMute(boolean setMute) {
        // The event is posted before the mixer is touched, so it goes out even without a mixer.
        fireMicMutedEvent(setMute);
        try {
            AdvancedMixerControl mc = MixerFactory.getMixerControl();
            mc.setMute("Capture", setMute);
        } catch (NoClassDefFoundError ncdfe) {}
        microphoneControlAnswer.setMute(setMute);
        microphoneControlCall.setMute(setMute);
        microphoneControlLink.setMute(setMute);
    }

    /**
     * Gets the mute value for the microphone.
     */
    public boolean getMicrophoneMute() {
        // Without a mixer the microphone counts as muted, which also makes the init methods
        // disable the microphone controls.
        try {
            AdvancedMixerControl mc = MixerFactory.getMixerControl();
            return mc.isMuted("Capture");
        } catch (NoClassDefFoundError ncdfe) {
            return true;
        }
    }

    /**
     * Gets the playback level.
     */
    public int getPlaybackLevel() {
        // Taken from the wrapper's volume, not from the mixer.
        return application.getVolume();
    }

    public boolean getPlaybackMute() {
        // Reflects the last value set here or read from the mixer in activate.
        return playbackMute; 
    }

    /**
     * Sets the new playback level.  
     */
    public void setPlaybackLevel(int level) {
        // The wrapper stores the level, setVolume pushes it to controls and players, and the mixer
        // PCM channel is set last.
        application.setVolume(level);
        setVolume(level);
        try {
            AdvancedMixerControl mc = MixerFactory.getMixerControl();
            mc.setVolume("PCM", level);
        }catch (NoClassDefFoundError ncdfe) {}
    }

    /**
     * Sets the new playback mute.  
     */
    public void setPlaybackMute(boolean muted) {
        // Applied to both camera players, all three speaker controls, a posted event and the mixer
        // PCM channel.
        playbackMute = muted;
        if (player != null) {
            player.setMute(muted);
        }
        if (liveBroadcastPlayer != null) {
            liveBroadcastPlayer.setMute(muted);
        }
        speakerControlAnswer.setMute(muted);
        speakerControlCall.setMute(muted);
        speakerControlLink.setMute(muted);
        fireSpeakerMutedEvent(muted);
        try {
            AdvancedMixerControl mc = MixerFactory.getMixerControl();
            mc.setMute("PCM", muted);
        }catch (NoClassDefFoundError ncdfe) {}
    }

    /**
     * Sets the new volume context wide.
     */
    public void setVolume(int level) {
        // Fans the level out to every control and player that exists; the null checks allow calls
        // before the players are created or after dispose.
        speakerControlAnswer.setVolume(level);
        speakerControlCall.setVolume(level);
        speakerControlLink.setVolume(level);
        if (player != null) {
            player.setLevel(level);
        }
        if (voiceControl != null) {
            voiceControl.initState();
        }
        if (liveBroadcastPlayer != null) {
            liveBroadcastPlayer.setLevel(level);
        }
        if (mediaPlayer != null) {
            // The volume control is looked up by its class name through the media API's
            // Controllable interface; a player without one is skipped.
            Control vcontrol = ((Controllable)mediaPlayer).getControl(VolumeControl.class.getName());
            if (vcontrol != null && vcontrol instanceof VolumeControl) {
                ((VolumeControl)vcontrol).setLevel(level);
            }
        }
        // Lets the voice message application react to the new volume.
        if (voiceApplication != null) {
            voiceApplication.volumeChanged();
        }
    }

    private void showOverview() {
        // Common exit of every call flow: the sound level is left and a new search for active
        // panels is started before the overview is swapped in.
        application.exitSoundLevel();
        application.searchActivePanels();
        ((PComponent)mainPanel).remove(1);
        ((PComponent)mainPanel).add(overviewPanel);
    }

    /**
     * No persistent state; returns null.
     */
    public StateNode getState() {
        return null;
    }

    public void deactivate() {
    }

    public void handleRequest(int dpId, Object value) {
    }

    public String getName() {
        return "Intercom";
    }

    /**
     * Disposes the GUI application, shuts down the app microphone and speaker.
     */
    public void dispose() {
        // A live broadcast that was prepared but not started is cancelled only while its call
        // panel is on screen.
        if (((PComponent)mainPanel).getComponentIndex(liveBroadcastingCallPanel) != -1) {
            application.cancelPreparedLiveBroadcast();
        }
        application.exitSoundLevel();
        // Clears the wrapper's reference to this GUI, which init had set.
        application.setGUIApp(null);
        // Players and camera streams are stopped before the panels that show their video are
        // disposed.
        if (player != null) {
            player.stopPlayer();
            try {
                if (directCamera != null) {
                    directCamera.stopTransmitting();
                    directCamera = null;
                }
            } catch (NetworkCameraException e) {
            }
            player = null;
        }
        if (liveBroadcastPlayer != null) {
            liveBroadcastPlayer.stopPlayer();
            try {
                if (liveCamera != null) {
                    liveCamera.stopTransmitting();
                    liveCamera = null;
                }
            } catch (NetworkCameraException e) {
            }
            liveBroadcastPlayer = null;
        }
        if (mediaPlayer != null) {
            stopPlayer = true;
            try {
                mediaPlayer.removePlayerListener(this);
                mediaPlayer.close();
            } catch (Throwable e) {
            }
            mediaPlayer = null;
        }
        // Background images are disposed explicitly before the components that display them.
        if (ownImage != null) {
            Image temp = ((PComponent)ownImage).getBackgroundImage();
            if (temp != null) {
                temp.dispose();
                temp = null;
            }
            ((PLabel)ownImage).dispose();
            ownImage = null;
        }
        if (smallPicPanel != null) {
            Image temp = ((PComponent)smallPicPanel).getBackgroundImage();
            if (temp != null) {
                temp.dispose();
                temp = null;
            }
            smallPicPanel.dispose();
            smallPicPanel = null;
        }
        if (picturePanel != null) {
            Image temp = ((PComponent)picturePanel).getBackgroundImage();
            if (temp != null) {
                temp.dispose();
                temp = null;
            }
            picturePanel.dispose();
            picturePanel = null;
        }
        if (liveBroadcastName != null) {
            ((PLabel)liveBroadcastName).dispose();
            liveBroadcastName = null;
        }
        // Each remaining component is disposed and its field cleared; the null checks skip fields
        // that are already null.
        if (panelsList != null) {
            panelsList.dispose();
            panelsList = null;
        }
        if (groupsList != null) {
            groupsList.dispose();
            groupsList = null;
        }
        if (selectAll != null) {
            selectAll.dispose();
            selectAll = null;
        }
        if (deselectAll != null) {
            deselectAll.dispose();
            deselectAll = null;
        }
        if (showGroups != null) {
            showGroups.dispose();
            showGroups = null;
        }
        if (showPanels != null) {
            showPanels.dispose();
            showPanels = null;
        }
        if (directLink != null) {
            directLink.dispose();
            directLink = null;
        }
        if (liveBroadcast != null) {
            liveBroadcast.dispose();
            liveBroadcast = null;
        }
        if (predefinedBroadcast != null) {
            predefinedBroadcast.dispose();
            predefinedBroadcast = null;
        }
        if (blockConnections != null) {
            ((AbstractButton)blockConnections).dispose();
            blockConnections = null;
        }
        if (blockConnectionsLabel != null) {
            ((PLabel)blockConnectionsLabel).dispose();
            blockConnectionsLabel = null;
        }
        if (predefinedMessagesList != null) {
            predefinedMessagesList.dispose();
            predefinedMessagesList = null;
        }
        if (voiceControl != null) {
            voiceControl.dispose();
            voiceControl = null;
        }
        if (backInPre != null) {
            backInPre.dispose();
            backInPre = null;
        }
        if (startBroadcasting != null) {
            startBroadcasting.dispose();
            startBroadcasting = null;
        }
        if (delete != null) {
            delete.dispose();
            delete = null;
        }
        if (record != null) {
            record.dispose();
            record = null;
        }
        if (cancelInPre != null) {
            cancelInPre.dispose();
            cancelInPre = null;
        }
        if (picturePanel != null) {
            picturePanel.dispose();
            picturePanel = null;
        }
        if (suppressImageCall != null) {
            suppressImageCall.dispose();
            suppressImageCall = null;
        }
        if (backInLive != null) {
            backInLive.dispose();
            backInLive = null;
        }
        if (cancelInLive != null) {
            cancelInLive.dispose();
            cancelInLive = null;
        }
        if (rejectBroadcast != null) {
            rejectBroadcast.dispose();
            rejectBroadcast = null;
        }
        if (startLiveBroadcasting != null) {
            startLiveBroadcasting.dispose();
            startLiveBroadcasting = null;
        }
        if (liveMetaInfo != null) {
            ((PLabel)liveMetaInfo).dispose();
            liveMetaInfo = null;
        }
        if (fixMetaInfo != null) {
            ((PLabel)fixMetaInfo).dispose();
            fixMetaInfo = null;
        }
        if (microphoneControlCall != null) {
            microphoneControlCall.dispose();
            microphoneControlCall = null;
        }
        if (speakerControlCall != null) {
            speakerControlCall.dispose();
            speakerControlCall = null;
        }
        if (requestingPanels != null) {
            requestingPanels.dispose();
            requestingPanels = null;
        }
        if (endLiveBroadcasting != null) {
            endLiveBroadcasting.dispose();
            endLiveBroadcasting = null;
        }
        if (endConversation != null) {
            endConversation.dispose();
            endConversation = null;
        }
        if (connect != null) {
            connect.dispose();
            connect = null;
        }
        if (bigPicPanel != null) {
            bigPicPanel.dispose();
            bigPicPanel = null;
        }
        if (panelName != null) {
            ((PLabel)panelName).dispose();
            panelName = null;
        }
        if (microphoneControlAnswer != null) {
            microphoneControlAnswer.dispose();
            microphoneControlAnswer = null;
        }
        if (speakerControlAnswer != null) {
            speakerControlAnswer.dispose();
            speakerControlAnswer = null;
        }
        if (suppressImageLink != null) {
            suppressImageLink.dispose();
            suppressImageLink = null;
        }
        if (rejectLink != null) {
            rejectLink.dispose();
            rejectLink = null;
        }
        if (acceptLink != null) {
            acceptLink.dispose();
            acceptLink = null;
        }
        if (endLink != null) {
            endLink.dispose();
            endLink = null;
        }
        if (terminateLink != null) {
            terminateLink.dispose();
            terminateLink = null;
        }
        if (callLabel != null) {
            ((PLabel)callLabel).dispose();
            callLabel = null;
        }
        if (videoPanel != null) {
            videoPanel.dispose();
            videoPanel = null;
        }
        if (callerName != null) {
            ((PLabel)callerName).dispose();
            callerName = null;
        }
        if (microphoneControlLink != null) {
            microphoneControlLink.dispose();
            microphoneControlLink = null;
        }
        if (overviewPanel != null) {
            overviewPanel.dispose();
            overviewPanel = null;
        }
        if (predefinedSelectPanel != null) {
            predefinedSelectPanel.dispose();
            predefinedSelectPanel = null;
        }
        if (predefinedSendingPanel != null) {
            predefinedSendingPanel.dispose();
            predefinedSendingPanel = null;
        }
        if (liveBroadcastingCallPanel != null) {
            liveBroadcastingCallPanel.dispose();
            liveBroadcastingCallPanel = null;
        }
        if (liveBroadcastingAnswerPanel != null) {
            liveBroadcastingAnswerPanel.dispose();
            liveBroadcastingAnswerPanel = null;
        }
        // The main panel is disposed after most of its content panels.
        if (mainPanel != null) {
            mainPanel.dispose();
            mainPanel = null;
        }
        if (directLinkPanel != null) {
            directLinkPanel.dispose();
            directLinkPanel = null;
        }
        if (recordingPanel != null) {
            recordingPanel.dispose();
            recordingPanel = null;
        }
    }

    /**
     * Returns the main panel built by init; it is null before init and after dispose.
     */
    public PComponent getUI() {
        return mainPanel;
    }

    /**
     * Initializes the GUI application.
     */
    public void init() {
        // Child 0 is the title added next and child 1 is the current content panel, which is why
        // screen changes remove index 1.
        mainPanel = new KPanel(null, "Intercom panel");
        mainPanel.setBounds(0, 0, 788, 346);

        // Intercom title.
        title = new KPageTitle(getLocalizedProperty(TITLE), Insets.getInsets(2, 0, 9, 4));
        mainPanel.add(title);

        // Background image and pressed colour used by the two suppress-image toggle buttons
        // created below.
        background = ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app");
        pressedBackground = LookAndFeel.getLFColor("Defaults", "Highlight Background");

        // Every screen is built up front; only one of them is added to mainPanel afterwards.
        initOverviewPanel();
        initPredefinedMessagesPanels();
        initLiveMessagesCallPanels();
        initLiveMessagesAnswerPanels();
        initDirectLink();
        // Pending flags are checked in this order, so only the first one set takes effect; each
        // branch clears its own flag.
        if (showDirectLinkGUI) {
            // Set the right components in Panel.
            microphoneControlLink.setEnabled(false);
            speakerControlLink.setEnabled(false);
            ((AbstractButton)suppressImageLink).setEnabled(false);
            suppressImageLink.setToggled(false);
            mainPanel.add(directLinkPanel);
            callLabel.setText(getLocalizedProperty(
                IntercomFullScreenApp.CALLING_FROM, new String[] { caller.getFriendlyName() }));
            callerName.setText(caller.getFriendlyName());
            showDirectLinkGUI = false;
        } else if (showBroadcastFixedGUI) {
            // Set the right components in Panel.
            String name = getLocalizedProperty("Label.MessageFrom", new String[] { caller.getFriendlyName() });
            voiceControl.setHeadline(name);
            mainPanel.add(predefinedSendingPanel);
            fixMetaInfo.setVisible(false);
            isPlayerStarted = false;
            isOutgoingBroadcast = false;
            voiceControl.setRecordTime(0);
            voiceControl.setState(VoiceControl.getTime(0));
            // Same playback start as showBroadcastFixed: progress reset, incoming direction,
            // playback on its own thread.
            Activator.exec(new Runnable() {
                public void run() {
                    playMediaFile("http://" + caller.getIp() + "/intercom/message.wav");
                }
            }, MEDIA_PLAYER_THREAD_NAME);
            showBroadcastFixedGUI = false;
        } else if (showBroadcastLiveGUI) {
            // The panel is added first so showBroadcastLive finds it already shown and does not
            // try to remove index 1, which is empty at this point.
            mainPanel.add(liveBroadcastingAnswerPanel);
            showBroadcastLive(caller);
            showBroadcastLiveGUI = false;
        } else if (showBroadcastDPGUI) {
            mainPanel.add(predefinedSendingPanel);
            fixMetaInfo.setVisible(false);
            // Plays the group's message locally without broadcasting it.
            broadcastFixedMessage(group.getMessage(), false);
            showBroadcastDPGUI = false;
        } else {
            mainPanel.add(overviewPanel);
        }

        // Registers with the wrapper only after every component exists, so its callbacks find them
        // built.
        application.setGUIApp(this);
    }

    public void activate() {
        // Availability is refreshed each time the app comes to the front.
        application.searchActivePanels();
        KApplication voiceMessageApp = application.getVoiceMessageApplication();
        if (voiceMessageApp != null && voiceMessageApp instanceof VoiceMessageApplication) {
            // Maximum recording length from the voice app's configuration, 60 by default, inserted
            // into the recording headline.
            byte maxLen = voiceMessageApp.getByte("MAX_REC_LENGTH", (byte)60);
            // Localized strings for getRecordingPanel; the last entry is a memo title with a
            // #DATE# placeholder.
            String[] stringValues = new String[] {voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.BACK_V),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.RECORD_V),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.STOP_RECORD),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.CANCEL),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.PLAY),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.NEXT),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.STOP),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.PAUSE),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.RESUME),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.RECORD_HEADLINE, new Integer[] {new Integer(maxLen)}),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.MICROPHONE_V),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.PLAYBACK_V),
                voiceMessageApp.getLocalizedProperty(IntercomFullScreenApp.NOICE_LEVEL),
                voiceMessageApp.getLocalizedProperty("BUTTON.NEWMEMO") + " " + "#DATE#" };

            voiceApplication = (VoiceMessageApplication)voiceMessageApp;
            values = stringValues;
            // A recording panel is created here, but it is shown only when Record is pressed,
            // which creates a fresh one.
            recordingPanel = voiceApplication.getRecordingPanel(stringValues, this);
            recordingPanel.setLocation(0, BUTTON_Y);
            voiceApplication.setKActionListener(this);
            record.setEnabled(true);
            // Location of the recording the recording-finished handler later moves into a message
            // file.
            waveFilePath = voiceApplication.getWaveFileLocation();
        } else {
            record.setEnabled(false);
        }

        // Defaults to unmuted when no mixer is available.
        playbackMute = false;
        try {
            AdvancedMixerControl mc = MixerFactory.getMixerControl();
            playbackMute = mc.isMuted("PCM");
        } catch (NoClassDefFoundError ncdfe) {
        }
    }

    // Initialization methods.

    private void initOverviewPanel() {
        overviewPanel = new KPanel(null, "Overview panel");
        overviewPanel.setBounds(0, BUTTON_Y, 788, 319);

        // Selection list.

        panelsList = new KSelectionList(49);
        // The list sits right of the left button column: 191 + 8 = 199.
        panelsList.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, 0);
        panelsList.setHeaders(new Object[] { getLocalizedProperty(ALL_PANELS),
                                             getLocalizedProperty(AVAILABLE),
                                             getLocalizedProperty(ACTIVE) });
        panelsList.setKListActionListener(this);
        overviewPanel.add(panelsList);
        // Built here but not added; the Group View button swaps it in for panelsList.
        groupsList = new KSelectionList(50);
        groupsList.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, 0);
        groupsList.setHeaders(new Object[] { getLocalizedProperty(ALL_GROUPS),
                                             getLocalizedProperty(AVAILABLE) });
        groupsList.setKListActionListener(this);
        // -1 means no group is highlighted, which the Panel View handler and actionPerformed read
        // as no group chosen.
        groupsList.setHighlightedRow(-1);

        // Buttons.

        selectAll = new KPushButton(getLocalizedProperty(SELECT_ALL), false, true);
        selectAll.setBounds(BUTTON_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        selectAll.addKActionListener(this);
        overviewPanel.add(selectAll);

        deselectAll = new KPushButton(getLocalizedProperty(DESELECT_ALL), false, true);
        deselectAll.setBounds(BUTTON_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        deselectAll.addKActionListener(this);
        overviewPanel.add(deselectAll);

        showGroups = new KPushButton(getLocalizedProperty(GROUPS_VIEW), false, true);
        showGroups.setBounds(BUTTON_LAST_X, 0, BUTTON_WIDTH, BUTTON_HEIGHT);
        showGroups.addKActionListener(this);
        overviewPanel.add(showGroups);

        // Shares showGroups' bounds and is not added here; the two buttons replace each other when
        // the view changes.
        showPanels = new KPushButton(getLocalizedProperty(PANELS_VIEW), false, true);
        showPanels.setBounds(BUTTON_LAST_X, 0, BUTTON_WIDTH, BUTTON_HEIGHT);
        showPanels.addKActionListener(this);

        // Checked means connections are blocked, so it starts as the inverse of the wrapper's
        // availability.
        blockConnections = new KCheckBox();
        blockConnections.setBounds(BUTTON_LAST_X, 98, BUTTON_WIDTH, BUTTON_HEIGHT);
        ((AbstractButton)blockConnections).setText("");
        ((AbstractButton)blockConnections).addActionListener(this);
        ((AbstractButton)blockConnections).setSelected(!application.isAvailable());
        overviewPanel.add(blockConnections);
        
        // The label sits 36 px right of the box, or over it when right-to-left; y = 98 + 15 = 113,
        // height = 162 - 98 - 15 - 6 = 43, ending 6 px above Direct Link at y 162, and width = 191
        // - 36 = 155.
        int x = blockConnections.isRightToLeft() ?
            blockConnections.getX() : blockConnections.getX() + 36;
        int y = blockConnections.getY() + 15;
        int height = 162 - blockConnections.getY() - 15 - 6;
        int width = blockConnections.getWidth() - 36;
        blockConnectionsLabel = new KLabel();
        blockConnectionsLabel.setBounds(x, y, width, height);
        blockConnectionsLabel.setHorizontalAlignment(10);
        blockConnectionsLabel.setVerticalAlignment(1);
        blockConnectionsLabel.setText(getLocalizedProperty(BLOCK));
        blockConnectionsLabel.setWordwrap(true);
        overviewPanel.add(blockConnectionsLabel);

        directLink = new KPushButton(getLocalizedProperty(DIRECT_LINK), false, true);
        directLink.setBounds(BUTTON_LAST_X, 162, BUTTON_WIDTH, BUTTON_HEIGHT);
        directLink.addKActionListener(this);
        // The action buttons start from availability and are then re-evaluated against the
        // selection by selectionChanged below.
        directLink.setEnabled(application.isAvailable());
        overviewPanel.add(directLink);

        liveBroadcast = new KPushButton(getLocalizedProperty(LIVE_BROADCAST), false, true);
        liveBroadcast.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        liveBroadcast.addKActionListener(this);
        liveBroadcast.setEnabled(application.isAvailable());
        overviewPanel.add(liveBroadcast);

        predefinedBroadcast = new KPushButton(getLocalizedProperty(FIX_BROADCAST), false, true);
        predefinedBroadcast.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        predefinedBroadcast.addKActionListener(this);
        predefinedBroadcast.setEnabled(application.isAvailable());
        overviewPanel.add(predefinedBroadcast);

        if (application != null) {
            // Rows are added in the order of this array, which sets up the row-to-client alignment
            // that the rest of the class depends on.
            allPanels = application.getConfigurationPanels();
            for (int i = 0; i < allPanels.length; i ++) {
                String name = allPanels[i].getCount() > 1 ?
                    "(" + allPanels[i].getCount() + ") " + allPanels[i].getName() : allPanels[i].getName();
                // Columns are display name, YES or NO availability, and a Boolean selection flag
                // in column 2.
                panelsList.addRow(new Object[] { name, allPanels[i].getCount() > 0 ?
                    getLocalizedProperty(YES) : getLocalizedProperty(NO),
                    allPanels[i].isSelected() ? Boolean.TRUE : Boolean.FALSE });
            }
            selectionChanged(panelsList, -1, -1, false);
            PanelsGroup[] groups = application.getPanelsGroup();
            for (int i = 0; i < groups.length; i ++) {
                groupsList.addRow(new Object[] { groups[i].getName(),
                                             groups[i].getAvailable() ?
                                                getLocalizedProperty(YES) :
                                                getLocalizedProperty(NO) });
            }
        }
    }

    private void initPredefinedMessagesPanels() {
        // Predefined select panel.
        predefinedSelectPanel = new KPanel(null, "Predefined message select panel");
        predefinedSelectPanel.setBounds(0, BUTTON_Y, 788, 319);

        // Filled by refreshMessagesList each time the predefined broadcast screen is opened.
        predefinedMessagesList = new KSelectionList(50);
        predefinedMessagesList.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, 0);
        predefinedMessagesList.setHeaders(new Object[] { getLocalizedProperty(AV_FILE),
                                                      getLocalizedProperty(STATUS) });
        predefinedMessagesList.setKListActionListener(this);
        predefinedSelectPanel.add(predefinedMessagesList);

        // Delete and Record share the left column and Back and Start the right one, at y 216 and
        // 270.
        delete = new KPushButton(getLocalizedProperty(DELETE), false, true);
        delete.setBounds(BUTTON_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        delete.addKActionListener(this);
        predefinedSelectPanel.add(delete);

        record = new KPushButton(getLocalizedProperty(RECORD), false, true);
        record.setBounds(BUTTON_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        record.addKActionListener(this);
        predefinedSelectPanel.add(record);

        backInPre = new KPushButton(getLocalizedProperty(BACK), false, true);
        backInPre.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        backInPre.addKActionListener(this);
        predefinedSelectPanel.add(backInPre);

        startBroadcasting = new KPushButton(getLocalizedProperty(START_FIX), false, true);
        startBroadcasting.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        startBroadcasting.addKActionListener(this);
        predefinedSelectPanel.add(startBroadcasting);

        // Predefined send panel.
        predefinedSendingPanel = new KPanel(null, "Predefined message sending panel");
        predefinedSendingPanel.setBounds(0, BUTTON_Y, 788, 319);

        String headline = getLocalizedProperty(MICROPHONE);
        String rightHeadline = getLocalizedProperty(PLAYBACK);

        voiceControl = new VoiceControl(false, true, this, new String[] {
                "", headline, rightHeadline, "", ""}, 60);
        voiceControl.setLocation(0, 0);
        // Temporary maximum; playMediaFile replaces it with the media duration once playback
        // starts.
        voiceControl.setMax(100);
        predefinedSendingPanel.add(voiceControl);

        fixMetaInfo = new KMetaInformation();
        fixMetaInfo.setBounds(BUTTON_LAST_X, 0, BUTTON_WIDTH, 162);
        ((PLabel)fixMetaInfo).setVerticalAlignment(1);
        predefinedSendingPanel.add(fixMetaInfo);
        // With an empty array only the title line and a trailing space are shown.
        setMetaInformation(
            getLocalizedProperty(SELECTED_PANELS), new String[0], 1, fixMetaInfo);

        cancelInPre = new KPushButton(getLocalizedProperty(CANCEL_FIX), false, true);
        cancelInPre.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        cancelInPre.addKActionListener(this);
        predefinedSendingPanel.add(cancelInPre);
    }

    private void initLiveMessagesCallPanels() {
        // Live panel to call the selected panels.
        liveBroadcastingCallPanel = new KPanel(null, "Live test panel");
        liveBroadcastingCallPanel.setBounds(0, BUTTON_Y, 788, 319);

        // Preview pic.
        picturePanel = new KPanel(null, "Pic panel");
        // Preview of the own image, filled by setOwnImage; 320x240 at x 234 is roughly centred in
        // the 788 px panel.
        picturePanel.setBounds(234, 39, 320, 240);
        picturePanel.setBackgroundImageDrawStyle(5);
        liveBroadcastingCallPanel.add(picturePanel);

        suppressImageCall = new KToggleButton();
        suppressImageCall.setBounds(BUTTON_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        suppressImageCall.setBackgroundImage(background);
        ((AbstractButton)suppressImageCall).setPressedBackground(pressedBackground);
        suppressImageCall.setDataType(2);
        suppressImageCall.setNormalText(getLocalizedProperty(SUPRESS));
        suppressImageCall.setToggledText(getLocalizedProperty(DONT_SUPRESS));
        suppressImageCall.addKActionListener(this);
        ((AbstractButton)suppressImageCall).setEnabled(false);
        liveBroadcastingCallPanel.add(suppressImageCall);

        backInLive = new KPushButton(getLocalizedProperty(BACK), false, true);
        backInLive.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        backInLive.addKActionListener(this);
        liveBroadcastingCallPanel.add(backInLive);

        startLiveBroadcasting = new KPushButton(getLocalizedProperty(START_LIVE), false, true);
        startLiveBroadcasting.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        startLiveBroadcasting.addKActionListener(this);
        liveBroadcastingCallPanel.add(startLiveBroadcasting);

        // Shares Start's bounds but is not added here; it replaces Back and Start once a broadcast
        // is running.
        cancelInLive = new KPushButton(getLocalizedProperty(CANCEL_LIVE), false, true);
        cancelInLive.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        cancelInLive.addKActionListener(this);

        liveMetaInfo = new KMetaInformation();
        liveMetaInfo.setBounds(BUTTON_LAST_X, 0, BUTTON_WIDTH, 162);
        ((PLabel)liveMetaInfo).setVerticalAlignment(1);
        liveBroadcastingCallPanel.add(liveMetaInfo);
        setMetaInformation(getLocalizedProperty(SELECTED_PANELS), new String[0], 1, liveMetaInfo);

        // Built here but added to the call panel only when a live broadcast starts.
        microphoneControlCall = new SmallVolumeControls(0, true,
                                    getLocalizedProperty(MICROPHONE));
        microphoneControlCall.setLocation(0, 108);
        microphoneControlCall.setKActionListener(this);
        // A missing mixer (-1) or a muted microphone leaves this control disabled until
        // cameraStartPerformed enables it.
        microphone = getMicrophoneLevel();
        if (microphone != -1 && !getMicrophoneMute()) {
            microphoneControlCall.setVolume(microphone);
        } else {
            microphoneControlCall.setEnabled(false);
        }
        speakerControlCall = new SmallVolumeControls(1, true,
                                  getLocalizedProperty(PLAYBACK));
        speakerControlCall.setLocation(0, 189);
        speakerControlCall.setKActionListener(this);
    }

    private void initLiveMessagesAnswerPanels() {
        // Live panel to answer a live call.
        liveBroadcastingAnswerPanel = new KPanel(null, "Live answer panel");
        liveBroadcastingAnswerPanel.setBounds(0, BUTTON_Y, 788, 319);

        // List of panels asking for live broadcasting.
        requestingPanels = new KSelectionList(51);
        requestingPanels.setLocation(BUTTON_WIDTH + BUTTON_HORIZONTAL_GAP, 0);
        requestingPanels.setHeaders(new String[] {getLocalizedProperty(REMOTE_REQUESTS)});

        // Own image.
        smallPicPanel = new KPanel(null, "Small pic");
        smallPicPanel.setBounds(BUTTON_LAST_X, 0, BUTTON_WIDTH, 143);
        smallPicPanel.setBackgroundImageDrawStyle(5);

        // The player's own video panel is used as the large picture, so its video appears where
        // bigPicPanel is placed.
        liveBroadcastPlayer = new CameraPlayer(this, 320, 240, lock);
        bigPicPanel = liveBroadcastPlayer.getVideoPanel();
        bigPicPanel.setLocation(234, 39);
        bigPicPanel.setBackgroundImageDrawStyle(5);
        liveBroadcastingAnswerPanel.add(bigPicPanel);

        liveBroadcastName = new KLabel();
        // Placed directly above the video: y = 39 - 27 = 12 with height 27, so its bottom edge
        // meets the video at y 39.
        liveBroadcastName.setBounds(bigPicPanel.getX(), bigPicPanel.getY() - BUTTON_Y, 320, BUTTON_Y);
        liveBroadcastName.setHorizontalAlignment(10);
        liveBroadcastingAnswerPanel.add(liveBroadcastName);

        panelName = new KLabel("TODO", Insets.getInsets(0, 6, 0, 0), 10);
        panelName.setBounds(bigPicPanel.getX(), bigPicPanel.getY() - BUTTON_Y, BUTTON_WIDTH, BUTTON_Y);

        // Cancel and Accept for the request-list layout; they are added only by showRequest.
        endLiveBroadcasting = new KPushButton(getLocalizedProperty(CANCEL_LIVE), false, true);
        endLiveBroadcasting.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        endLiveBroadcasting.addKActionListener(this);

        connect = new KPushButton(getLocalizedProperty(ACCEPT_CONNECTION), false, true);
        connect.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        connect.addKActionListener(this);

        // Reject and Reply make up the default layout for answering an incoming live broadcast.
        rejectBroadcast = new KPushButton(getLocalizedProperty(REJECT_BROADCAST), false, true);
        rejectBroadcast.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        rejectBroadcast.addKActionListener(this);
        liveBroadcastingAnswerPanel.add(rejectBroadcast);

		reply = new KPushButton(getLocalizedProperty(REPLY), false, true);
		reply.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
		reply.addKActionListener(this);
		liveBroadcastingAnswerPanel.add(reply);

        microphoneControlAnswer = new SmallVolumeControls(0, true,
                                        getLocalizedProperty(MICROPHONE));
        microphoneControlAnswer.setLocation(0, 108);
        microphoneControlAnswer.setKActionListener(this);
        microphone = getMicrophoneLevel();
        if (microphone != -1 && !getMicrophoneMute()) {
            microphoneControlAnswer.setVolume(microphone);
        } else {
            microphoneControlAnswer.setEnabled(false);
        }
        speakerControlAnswer = new SmallVolumeControls(1, true,
                                         getLocalizedProperty(PLAYBACK));
        speakerControlAnswer.setLocation(0, 189);
        speakerControlAnswer.setKActionListener(this);
        liveBroadcastingAnswerPanel.add(speakerControlAnswer);
        // Built but not added; it is used only by the endConversation branch of releasedShort.
        endConversation = new KPushButton(getLocalizedProperty(CANCEL_LIVE), false, true);
        endConversation.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        endConversation.addKActionListener(this);
    }

    private void initDirectLink() {
        directLinkPanel = new KPanel(null, "Direct link panel");
        directLinkPanel.setBounds(0, BUTTON_Y, 788, 319);

        // Label that is shown while calling.
        callLabel = new KLabel();
        // The calling label sits at x 199 with width 390 and height 211, with a 60 point font so
        // the name reads from a distance.
        callLabel.setBounds(240 - 41, 81, 320 + 70, 251 - 40);
        Font font = callLabel.getFont();
        callLabel.setFont(Env.getShared().getFont(font.getName(), 60, font.getStyle()));
        callLabel.setWordwrap(true);
        callLabel.setHorizontalAlignment(0);
	    directLinkPanel.add(callLabel);

        suppressImageLink = new KToggleButton();
        suppressImageLink.setBounds(BUTTON_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        suppressImageLink.setBackgroundImage(background);
        ((AbstractButton)suppressImageLink).setPressedBackground(pressedBackground);
        suppressImageLink.setDataType(2);
        suppressImageLink.setNormalText(getLocalizedProperty(SUPRESS));
        suppressImageLink.setToggledText(getLocalizedProperty(DONT_SUPRESS));
        suppressImageLink.addKActionListener(this);
        directLinkPanel.add(suppressImageLink);

        rejectLink = new KPushButton(getLocalizedProperty(REJECT), false, true);
        rejectLink.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
        rejectLink.addKActionListener(this);
        directLinkPanel.add(rejectLink);

        // Accept and Quit share bounds; the handlers replace Accept and Reject with Quit once a
        // call is connected.
        acceptLink = new KPushButton(getLocalizedProperty(ACCEPT_CONNECTION), false, true);
        acceptLink.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        acceptLink.addKActionListener(this);
        directLinkPanel.add(acceptLink);

        terminateLink = new KPushButton(getLocalizedProperty(QUIT_CONNECTION), false, true);
        terminateLink.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
        terminateLink.addKActionListener(this);

        microphoneControlLink = new SmallVolumeControls(0, true,
                                      getLocalizedProperty(MICROPHONE));
        microphoneControlLink.setLocation(0, 108);
        microphoneControlLink.setKActionListener(this);
        microphone = getMicrophoneLevel();
        if (microphone != -1 && !getMicrophoneMute()) {
            microphoneControlLink.setVolume(microphone);
        } else {
            microphoneControlLink.setEnabled(false);
        }
        directLinkPanel.add(microphoneControlLink);
        speakerControlLink = new SmallVolumeControls(1, true,
                                getLocalizedProperty(PLAYBACK));
        speakerControlLink.setLocation(0, 189);
        speakerControlLink.setKActionListener(this);
        speakerControlLink.setVolume(application.getVolume());
        directLinkPanel.add(speakerControlLink);

        // The direct link player; it shares the lock with the live broadcast player.
        player = new CameraPlayer(this, 320, 240, lock);
        videoPanel = player.getVideoPanel();
        videoPanel.setLocation(240 - 6, 39);

        // Calling or called.
        callerName = new KLabel();
        // The caller's name sits directly above the video, like liveBroadcastName.
        callerName.setBounds(videoPanel.getX(), videoPanel.getY() - BUTTON_Y, 320, BUTTON_Y);
        callerName.setHorizontalAlignment(10);

        // Preview Image.
        ownImage = new KLabel();
        // Own camera preview in the right column, filled by setOwnImage while this screen is
        // shown.
        ownImage.setBounds(BUTTON_LAST_X, 0, BUTTON_WIDTH, 143);
        ownImage.setBackgroundImageDrawStyle(5);
        directLinkPanel.add(ownImage);
    }

    /**
     * Updates the meta information.
     *
     * @param title The headline that has to be set
     * @param info  an array of the displayed values.
     * @param level The first line to modify
     * @param metaInfo the information to change.
     */
    private void setMetaInformation(String title, String[] info, int level, KMetaInformation metaInfo) {
        // Duplicate names are merged into one line with a count, and the text is padded to one
        // line per entry so the layout height stays stable.
        if (info != null) {
            StringBuffer buffer = new StringBuffer();
            String lineSeparator = System.getProperty("line.separator");
            int[] counts = new int[info.length];
            Arrays.fill(counts, 1);
            // For each name, later equal names add to its count and are marked -1; for example A,
            // B, A gives counts 2, 1, -1.
            for (int i = 0; i < info.length - 1; i ++) {
                for (int j = i + 1; j < info.length; j ++) {
                    if (counts[j] != -1 && info[i].equals(info[j])) {
                        counts[i] ++;
                        counts[j] = -1;
                    }
                }
            }

            // The title is followed by a separator, and each shown entry starts with another one,
            // so an empty line follows the title.
            buffer.append(title).append(lineSeparator);
            int textlines = 0;
            // level is 1-based: level 1 starts at the first entry.
            for (int i = level - 1; i < info.length; i ++) {
                int count = counts[i];
                String groupName = info[i];
                if (count != -1) {
                    if (count > 1) {
                        // A repeated name gets a count prefix, for example "(2) A".
                        groupName = "(" + count + ") " + groupName;
                    }
                    if (groupName != null) {
                        buffer.append(lineSeparator);
                        buffer.append(groupName);
                        textlines ++;
                    }
                }
            }

            // For A, B, A two lines are written, so one extra separator brings the total to the
            // three entries.
            for (int i = textlines; i < info.length; i ++) {
                buffer.append(lineSeparator);
            }
            // A trailing space is added after the last separator.
            buffer.append(" ");
            metaInfo.setText(buffer.toString());
        } else {
            metaInfo.setText("");
        }
    }

    /**
     * One message per group that has one, in group order; the index in this array is the row index
     * in predefinedMessagesList because refreshMessagesList uses the same method.
     */
    private PredefinedMessage[] getPredefinedMessages() {
        Vector messages = new Vector();
        PanelsGroup[] groups = application.getPanelsGroup();
        for (int i = 0; i < groups.length; i ++) {
            PredefinedMessage message = groups[i].getMessage();
            if (message != null) {
                messages.add(message);
            }
        }

        PredefinedMessage[] result = new PredefinedMessage[messages.size()];
        messages.copyInto(result);
        return result;
    }

    /**
     * Runs on the playback thread and blocks until the message has played or playback is stopped.
     */
    private void playMediaFile(String filePath) {
        try {
            // The sound level is entered before the player exists so audio routing is ready when
            // playback starts.
            application.enterSoundLevel();
            mediaPlayer = Manager.createPlayer(filePath);
            mediaPlayer.realize();
            mediaPlayer.addPlayerListener(this);
            mediaPlayer.start();
            isPlayerStarted = true;
            // Wakes a Cancel press that is waiting because the player had not started yet.
            synchronized (mpLock) {
                if (isWaiting) {
                    mpLock.notify();
                }
                isWaiting = false;
            }

            // The wrapper's volume is applied once the player is running.
            Control vcontrol = ((Controllable)mediaPlayer).getControl(VolumeControl.class.getName());
            if (vcontrol != null && vcontrol instanceof VolumeControl) {
                ((VolumeControl)vcontrol).setLevel(application.getVolume());
            }
        } catch (IOException ioe) {
            Logger.error(ioe.toString(), ioe);
            // TODO: Do something reasonable.
            terminateAllCalls();
            showOverview();
            return;
        } catch (MediaException me) {
            Logger.error(me.toString(), me);
            // TODO: Do something reasonable.
            terminateAllCalls();
            showOverview();
            return;
        } finally {
            // Runs on success as well; by then isWaiting is false, so nothing is notified twice.
            synchronized (mpLock) {
                if (isWaiting) {
                    mpLock.notify();
                }
                isWaiting = false;
            }
        }
        // Starts at -100 so the first reading is not mistaken for a drop to -1: a first reading of
        // -1 also ends the loop, since -100 is not -1.
        long played = -100;
        // With a duration of -1 the end test played >= duration holds on the first pass, so the
        // loop runs once.
        long duration = mediaPlayer.getDuration();
        voiceControl.setMax(duration);
        try {
            // Polls every 100 ms; progress is clamped to the duration and the loop ends at the end
            // of the media, when the media time drops to -1 after a known value, or when another
            // thread sets stopPlayer.
            while (!stopPlayer) {
                long oldp = played;
                played = mediaPlayer.getMediaTime();
                voiceControl.setRecordTime(played > duration ?
                    duration : played);
                voiceControl.setState(VoiceControl.getTime(played));
                if (played >= duration || played == -1L && oldp != -1L) {
                    stopPlayer = true;
                }
                Thread.sleep(100);
            }
            // Reset so the next playback's loop can run; the final state shows the full duration.
            stopPlayer = false;
            voiceControl.setState(VoiceControl.getTime(duration));
        } catch (InterruptedException ie) {
            Logger.error(ie.toString(), ie);
        } catch (IllegalStateException e) {
            // Ignored.
        }
    }

    /**
     * Resumes all sound processes that the bundle originally has started.
     */
    public void resumeSound() {
        // Both camera players resume their audio; the sound level is entered again only while the
        // recording panel is on screen.
        if (player != null) {
            player.resumeSound();
        }
        if (liveBroadcastPlayer != null) {
            liveBroadcastPlayer.resumeSound();
        }
        if (recordingPanel != null && ((PComponent)mainPanel).getComponentIndex(recordingPanel) != -1) {
            application.enterSoundLevel();
        }
    }

    // Used with listener.

    private void terminateAllCalls() {
        // The direct link screen uses isCaller to pick the direction; every other screen uses
        // isOutgoingBroadcast.
        if (((PComponent)mainPanel).getComponentIndex(directLinkPanel) != -1) {
            if (isCaller) {
                application.terminateOutgoingCall();
            } else {
                application.terminateIncommingCall();
            }
        } else if (isOutgoingBroadcast) {
            application.terminateOutgoingCall();
        } else {
            application.terminateIncommingCall();
        }
    }

    /**
     * Matches by client name only, so order and object identity do not matter.
     */
    private boolean contains(ReceiverClient[] panels, ReceiverClient panel) {
        for (int i = 0; i < panels.length; i ++) {
            if (panels[i].getName().equals(panel.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null message does nothing, leaving whatever screen is already shown.
     */
    private void broadcastFixedMessage(PredefinedMessage message, boolean doBroadcast) {
        if (message == null) {
            return;
        }
        final PredefinedMessage msg = message;
        String name = message.getName();
        voiceControl.setHeadline(name);
        voiceControl.setRecordTime(0);
        voiceControl.setState(VoiceControl.getTime(0));
        // With doBroadcast false the network step is skipped and local playback always starts;
        // otherwise the file must first be broadcast to broadcastPanels.
        boolean success = !doBroadcast || application.broadCastFilePerformed(broadcastPanels, message.getFile());
        if (success) {
            isPlayerStarted = false;
            isOutgoingBroadcast = true;
            Activator.exec(new Runnable() {
                public void run() {
                    playMediaFile("aplay://" + msg.getFile().getAbsolutePath());
                }
            }, MEDIA_PLAYER_THREAD_NAME);
        } else {
            showOverview();
        }
    }

    /**
     * Keeps the highlighted row, or row 0 when none is highlighted, across the rebuild.
     */
    private void refreshMessagesList() {
        int index = predefinedMessagesList.getHighlightedRow();
        index = index == -1 ? 0 : index;
        PredefinedMessage[] messages = getPredefinedMessages();
        predefinedMessagesList.removeAllData();
        for (int i = 0; i < messages.length; i ++) {
            predefinedMessagesList.addRow(new Object[] { messages[i].getName(),
                                              messages[i].isValidFile() ?
                                              getLocalizedProperty(VALID) :
                                              getLocalizedProperty(INVALID) });
        }
        predefinedMessagesList.setHighlightedRow(index);
        // Start is enabled only when the kept row exists and its file is valid; for an empty list
        // index 0 < 0 is false, so Start is disabled.
        startBroadcasting.setEnabled(index < messages.length && messages[index].isValidFile());
    }

    /**
     * Group view takes the highlighted group's clients; panel view takes every row whose column 2
     * is TRUE. Active panels are collected in order without duplicates.
     */
    private void refreshSelectedRemoteCPs() {
		// Determine the right app Panels.
		if (((PComponent)overviewPanel).getComponentIndex(groupsList) != -1) {
			int index = groupsList.getHighlightedRow();
			// With no group highlighted, broadcastPanels keeps its previous contents.
			if (index != -1) {
			    Vector panels = new Vector();
			    ReceiverClient[] clients = application.getPanelsGroup()[index].getPanels();
			    for (int i = 0; i < clients.length; i ++) {
			        RemoteCP[] cps = clients[i].getActivePanels();
			        for (int j = 0; j < cps.length; j ++) {
			            if (!panels.contains(cps[j])) {
			                panels.add(cps[j]);
			            }
			        }
			    }
			    broadcastPanels = new RemoteCP[panels.size()];
			    panels.copyInto(broadcastPanels);
			}
		} else {
			Vector panels = new Vector();
			for (int i = 0; i < panelsList.size(); i ++) {
			    Object[] info = panelsList.getRow(i);
			    if (Boolean.TRUE.equals(info[2])) {
			        // Relies on row i matching allPanels[i].
			        ReceiverClient client = allPanels[i];
			        RemoteCP[] cps = client.getActivePanels();

			        for (int j = 0; j < cps.length; j ++) {
			            if (!panels.contains(cps[j])) {
			                panels.add(cps[j]);
			            }
			        }
			    }
			}
			broadcastPanels = new RemoteCP[panels.size()];
			panels.copyInto(broadcastPanels);
		}
    }

    /*
     * Helper method to move a file.
     */
    private void moveFile(File source, File dest) throws IOException {
        // Make sure, an empty file target has been created.
        if (!dest.exists()) {
            // If the target cannot be created, the error is only logged and the method returns
            // without throwing, leaving the source file in place.
            if (!dest.createNewFile()) {
                Logger.error("Could not create file " + dest);
                return;
            }
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            // Opening the output truncates any existing content of the target.
            out = new FileOutputStream(dest);

            // Transfer bytes from in to out.
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        // The source is deleted only after both streams are closed; the result of the delete is
        // not checked.
        source.delete();
    }

    /**
     * Long and short releases do the same thing.
     */
    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    /**
     * Each branch handles one button or control, identified by the component that fired the
     * action.
     */
    public void releasedShort(KAction action) {
        PComponent source = action.getSource();

        // Switches to the group view and highlights the first group whose members exactly match
        // the current panel selection.
        if (source.equals(showGroups)) {
            overviewPanel.remove(panelsList);
            overviewPanel.remove(showGroups);
            overviewPanel.add(showPanels);
            overviewPanel.add(groupsList);

            selectAll.setEnabled(false);
            deselectAll.setEnabled(false);

            if (application != null) {
                PanelsGroup[] groups = application.getPanelsGroup();
                boolean removeSelection = true;
                String name = null;
                Vector temp = new Vector();
                // Collects the clients whose check box in column 2 is TRUE, using row i as
                // allPanels[i].
                for (int i = 0; i < panelsList.size(); i ++) {
                    Object[] info = panelsList.getRow(i);
                    if (info[2] == Boolean.TRUE) {
                        temp.add(allPanels[i]);
                    }
                }
                ReceiverClient[] selectedClients = new ReceiverClient[temp.size()];
                temp.copyInto(selectedClients);
                // A group matches when it has as many members as are selected and each member's
                // name is among the selected; for example selection A, B matches group B, A but
                // not A, B, C.
                for (int i = 0; i < groups.length; i ++) {
                    ReceiverClient[] clients = groups[i].getPanels();
                    if (clients.length == selectedClients.length) {
                        int j = 0;
                        for (j = 0; j < clients.length && contains(selectedClients, clients[j]); j ++);
                        if (j == clients.length) {
                            removeSelection = false;
                            name = groups[i].getName();
                            break;
                        }
                    }
                }

                // Update the whole list.
                groupsList.removeAllData();
                for (int i = 0; i < groups.length; i ++) {
                    groupsList.addRow(new Object[] { groups[i].getName(),
                                                     groups[i].getAvailable() ?
                                                        getLocalizedProperty(YES) :
                                                        getLocalizedProperty(NO) });
                }

                // Now add the selection.
                if (removeSelection) {
                    groupsList.setHighlightedRow(-1);
                    directLink.setEnabled(false);
                    predefinedBroadcast.setEnabled(false);
                    liveBroadcast.setEnabled(false);
                    return;
                } else {
                    for (int i = 0; i < groups.length; i ++) {
                        if (name.equals(groups[i].getName())) {
                            groupsList.setHighlightedRow(i);
                            break;
                        }
                    }
                    // Re-evaluates the action buttons for the matched group, which is not done
                    // through the list listener here.
                    highlightChanged(groupsList, groupsList.getHighlightedRow());
                }
            }
        } else if (source.equals(showPanels)) {
            overviewPanel.remove(groupsList);
            overviewPanel.remove(showPanels);
            overviewPanel.add(showGroups);
            overviewPanel.add(panelsList);

            selectAll.setEnabled(true);
            deselectAll.setEnabled(true);

            if (application != null) {
                int index = groupsList.getHighlightedRow();
                ReceiverClient[] selectedPanels = null;
                if (index != -1) {
                    PanelsGroup selectedGroup = application.getPanelsGroup()[index];
                    selectedPanels = selectedGroup.getPanels();
                }

                // Clients are fetched fresh from the wrapper, while selection flags are also
                // written into allPanels by the same index, so both arrays must list clients in
                // the same order.
                ReceiverClient[] panels = application.getConfigurationPanels();
                // Previous selection flags keyed by the row's display text, used when no group is
                // highlighted.
                Hashtable cache = new Hashtable();
                for (int i = 0; i < panelsList.size(); i ++) {
                    cache.put(panelsList.getRow(i)[0],
                        panelsList.getRow(i)[2]);
                }
                // Update the whole list.
                panelsList.removeAllData();
                int highlightedRow = -1;
                for (int i = 0; i < panels.length; i ++) {
                    Boolean isActive = Boolean.FALSE;
                    if (selectedPanels == null) {
                        Boolean temp = (Boolean)cache.get(panels[i].getName());
                        if (temp != null) {
                            isActive = temp;
                        }
                    } else {
                        isActive = contains(selectedPanels, panels[i]) ? Boolean.TRUE : Boolean.FALSE;
                    }
                    if (isActive && highlightedRow == -1) {
                        highlightedRow = i;
                    }

                    String name = panels[i].getCount() > 1 ?
                            "(" + panels[i].getCount() + ") " + panels[i].getName() : panels[i].getName();
                    panelsList.addRow(new Object[] { name,
                                                     panels[i].getCount() > 0 ?
                                                        getLocalizedProperty(YES) :
                                                        getLocalizedProperty(NO),
                                                     isActive });
                    allPanels[i].setSelected(isActive);
                }
                // The first selected row is highlighted, or row 0 if none is selected.
                highlightedRow = highlightedRow == -1 ? 0 : highlightedRow;
                panelsList.setHighlightedRow(highlightedRow);
            }
            selectionChanged(panelsList, -1, -1, false);
        } else if (source.equals(predefinedBroadcast)) {
            // Determine the right app Panels.
            refreshSelectedRemoteCPs();

            // Determine the Message files.
            refreshMessagesList();
            // In the panel view the first message is highlighted.
            int index = 0;
            if (((PComponent)overviewPanel).getComponentIndex(groupsList) != -1) {
                int groupIndex = groupsList.getHighlightedRow();
                // Messages are collected per group in group order, skipping groups without one, so
                // the message row is the number of earlier groups that have a message.
                PanelsGroup[] groups = application.getPanelsGroup();
                for (int i = 0; i < groupIndex && i < groups.length; i ++) {
                    if (groups[i].getMessage() != null) {
                        index ++;
                    }
                }
            }
            predefinedMessagesList.setHighlightedRow(index);

            ((PComponent)mainPanel).remove(1);
            ((PComponent)mainPanel).add(predefinedSelectPanel);
        } else if (source.equals(startBroadcasting)) {
            ((PComponent)mainPanel).remove(1);
            ((PComponent)mainPanel).add(predefinedSendingPanel);
            int index = predefinedMessagesList.getHighlightedRow();

            PredefinedMessage[] messages = getPredefinedMessages();
            if (index != -1) {
                broadcastFixedMessage(messages[index], true);
                // The target list is filled in after broadcastFixedMessage has started the
                // broadcast.
                String[] names = new String[broadcastPanels.length];
                for (int j = 0; j < names.length; j ++) {
                    names[j] = broadcastPanels[j].getFriendlyName();
                }

                fixMetaInfo.setVisible(true);
                setMetaInformation(getLocalizedProperty(
                    SELECTED_PANELS), names, 1, fixMetaInfo);
            }
        } else if (source.equals(cancelInPre)) {
            synchronized (mpLock) {
                if (!isPlayerStarted) {
                    isWaiting = true;
                    try {
                        mpLock.wait();
                    } catch (InterruptedException ie) {
                        Logger.error(ie.toString(), ie);
                    }
                }
            }

            if (mediaPlayer != null) {
                stopPlayer = true;
                try {
                    mediaPlayer.removePlayerListener(this);
                    mediaPlayer.close();
                } catch (Throwable e) {
                }
            }
            // isOutgoingBroadcast chooses whether the outgoing or the incoming side is terminated.
            if (isOutgoingBroadcast) {
                application.terminateOutgoingCall();
            } else {
                application.terminateIncommingCall();
            }
            showOverview();
        } else if (source.equals(backInPre)) {
            showOverview();
        } else if (source.equals(liveBroadcast)) {
            // Recovery from broken old GUIs.
            liveBroadcastingCallPanel.remove(microphoneControlCall);
            liveBroadcastingCallPanel.remove(speakerControlCall);
            liveBroadcastingCallPanel.remove(cancelInLive);
            if (liveBroadcastingCallPanel.getComponentIndex(backInLive) == -1) {
                liveBroadcastingCallPanel.add(backInLive);
                liveBroadcastingCallPanel.add(startLiveBroadcasting);
            }

            ((AbstractButton)suppressImageCall).setEnabled(false);
            suppressImageCall.setToggled(false);
            suppressImageCall.setToggled(false);
            ((PComponent)mainPanel).remove(1);
            ((PComponent)mainPanel).add(liveBroadcastingCallPanel);
            // Requests from an earlier broadcast are discarded.
            if (requestingPanelsVector == null) {
                requestingPanelsVector = new Vector();
            } else {
                requestingPanelsVector.clear();
            }
            requestingPanels.removeAllData();

            // Determine the right app Panels.
            refreshSelectedRemoteCPs();
            String[] selectedPanels = new String[broadcastPanels.length];
            for (int i = 0; i < selectedPanels.length; i ++) {
                selectedPanels[i] = broadcastPanels[i].getFriendlyName();
            }

            setMetaInformation(getLocalizedProperty(SELECTED_PANELS), selectedPanels, 1, liveMetaInfo);
            // Paired with cancelPreparedLiveBroadcast in the Back handler and in dispose.
            application.prepareLiveBroadcast();
        } else if (source.equals(backInLive)) {
            // Cancels the broadcast prepared when the screen was opened.
            application.cancelPreparedLiveBroadcast();
            showOverview();
        } else if (source.equals(cancelInLive)) {
            liveBroadcastingCallPanel.remove(cancelInLive);
            liveBroadcastingCallPanel.add(backInLive);
            liveBroadcastingCallPanel.add(startLiveBroadcasting);
            application.terminateOutgoingCall();
            showOverview();
        } else if (source.equals(startLiveBroadcasting)) {
            // On success Back and Start give way to Cancel, and the suppress and microphone
            // controls become usable; on failure the broadcast ends and the overview is shown.
            if (application.broadCastLivePerformed(broadcastPanels)) {
                liveBroadcastingCallPanel.remove(backInLive);
                liveBroadcastingCallPanel.remove(startLiveBroadcasting);
                liveBroadcastingCallPanel.add(cancelInLive);
                ((AbstractButton)suppressImageCall).setEnabled(application.isCameraInstalled());
                microphoneControlCall.setEnabled(true);
                suppressImageCall.setToggled(false);
                if (liveBroadcastingCallPanel.getComponentIndex(microphoneControlCall) == -1) {
                    liveBroadcastingCallPanel.add(microphoneControlCall);
                }
            } else {
                application.terminateOutgoingCall();
                showOverview();
            }
        } else if (source.equals(connect)) {
            directLinkPanel.removeAll();
            directLinkPanel.add(terminateLink);
            directLinkPanel.add(videoPanel);
            directLinkPanel.add(callerName);
            directLinkPanel.add(microphoneControlLink);
            directLinkPanel.add(speakerControlLink);
            directLinkPanel.add(suppressImageLink);
            directLinkPanel.add(ownImage);
            microphoneControlLink.setEnabled(false);
            speakerControlLink.setEnabled(false);
            ((AbstractButton)suppressImageLink).setEnabled(false);
            suppressImageLink.setToggled(false);
            ((PComponent)mainPanel).remove(1);
            ((PComponent)mainPanel).add(directLinkPanel);
            isCaller = false;
            int index = requestingPanels.getHighlightedRow();
            // directCamera is replaced only when the highlighted row lies within the request
            // vector.
            if (index >= 0 && index < requestingPanelsVector.size()) {
                directCamera = application.answerIncommingCall((RemoteCP)requestingPanelsVector.elementAt(index));
            }
            if (directCamera != null) {
                player.setVideoVisible(true);
                player.showCamera(directCamera, "Camera", application.getVolume());
                application.enterSoundLevel();
                callerName.setText(((RemoteCP)requestingPanelsVector.elementAt(index)).getFriendlyName());
            } else {
                // TODO: What to do after shutting down?
                application.terminateIncommingCall();
                showOverview();
            }
        } else if (source.equals(endConversation)) {
            showOverview();
            liveBroadcastingAnswerPanel.remove(microphoneControlAnswer);
            liveBroadcastingAnswerPanel.remove(speakerControlAnswer);
            liveBroadcastingAnswerPanel.remove(bigPicPanel);
            liveBroadcastingAnswerPanel.remove(liveBroadcastName);
            liveBroadcastingAnswerPanel.remove(panelName);
            liveBroadcastingAnswerPanel.remove(endConversation);
            liveBroadcastingAnswerPanel.add(requestingPanels);
            liveBroadcastingAnswerPanel.add(connect);
            liveBroadcastingAnswerPanel.add(endLiveBroadcasting);
        } else if (source.equals(endLiveBroadcasting)) {
            application.terminateOutgoingCall();
            showOverview();
        } else if (source.equals(reply)) {
        	if (application.directPerformed(caller)) {
	        	reply.setEnabled(false);
        	} else {
	            showOverview();
        	}
        } else if (source.equals(rejectBroadcast)) {
            application.terminateIncommingCall();
            application.exitSoundLevel();
            showOverview();
            liveBroadcastPlayer.stopPlayer();
            try {
                liveCamera.stopTransmitting();
            } catch (NetworkCameraException e) {
                Logger.error(e.toString(), e);
            }
        } else if (source == delete) {
            PredefinedMessage[] messages = getPredefinedMessages();
            int index = predefinedMessagesList.getHighlightedRow();
            if (index != -1) {
                boolean isDeleted = messages[index].getFile().delete();
                if (isDeleted) {
                    messages[index].fileDeleted();
                    Object[] info = predefinedMessagesList.getRow(index);
                    info[1] = getLocalizedProperty(INVALID);
                    predefinedMessagesList.updateRow(info, index);
                    startBroadcasting.setEnabled(false);
                    delete.setEnabled(false);
                }
            }
        } else if (source == record) {
            if (recordingPanel != null) {
                recordingPanel.dispose();
            }
            recordingPanel = voiceApplication.getRecordingPanel(values, this);
            recordingPanel.setLocation(0, BUTTON_Y);
            voiceApplication.setKActionListener(this);

            ((PComponent)mainPanel).remove(1);
            ((PComponent)mainPanel).add(recordingPanel);
            application.enterSoundLevel();
            longTimeOperation(true);
        } else if (source == recordingPanel) {
            application.exitSoundLevel();
            // Action type 13 cancels the recording.
            if (action.getActionType() != 13) {
                File temp = new File(waveFilePath);
                int index = predefinedMessagesList.getHighlightedRow();
                if (index != -1) {
                    PredefinedMessage[] messages = getPredefinedMessages();
                    // A rename can fail, for example across file systems, so a copy followed by
                    // deleting the source is used as fallback.
                    boolean isRenamed = temp.renameTo(messages[index].getFile());
                    if (!isRenamed) {
                        try {
                            moveFile(temp, messages[index].getFile());
                            isRenamed = true;
                        } catch (IOException ioe) {
                            isRenamed = false;
                            Logger.error(ioe.toString(), ioe);
                        }
                    }
                    if (isRenamed) {
                        // Only a file that was actually moved marks the message as edited.
                        messages[index].fileEdited();
                    }
                }
            }
            // The list is rebuilt so the message's validity and the Start button reflect the new
            // file.
            refreshMessagesList();
            longTimeOperation(false);
            ((PComponent)mainPanel).remove(1);
            ((PComponent)mainPanel).add(predefinedSelectPanel);
        } else if (source == suppressImageCall || source == suppressImageLink) {
            application.suppressVideo(((KToggleButton)source).isToggled());
        } else if (source.equals(selectAll)) {
            for (int i = 0; i < panelsList.size(); i ++) {
                panelsList.updateData(Boolean.TRUE, i, 2);
            }
            for (int i = 0; i < allPanels.length; i ++) {
                allPanels[i].setSelected(true);
            }
            selectionChanged(panelsList, -1, -1, false);
        } else if (source.equals(deselectAll)) {
            for (int i = 0; i < panelsList.size(); i ++) {
                panelsList.updateData(Boolean.FALSE, i, 2);
            }
            for (int i = 0; i < allPanels.length; i ++) {
                allPanels[i].setSelected(false);
            }
            directLink.setEnabled(false);
            liveBroadcast.setEnabled(false);
            predefinedBroadcast.setEnabled(false);
        } else if (source.equals(directLink)) {
            directLinkPanel.remove(rejectLink);
            directLinkPanel.remove(acceptLink);
            directLinkPanel.remove(terminateLink);
            directLinkPanel.remove(videoPanel);
            directLinkPanel.remove(callerName);
            directLinkPanel.remove(callLabel);
            microphoneControlLink.setEnabled(false);
            speakerControlLink.setEnabled(false);
            ((AbstractButton)suppressImageLink).setEnabled(false);
            suppressImageLink.setToggled(false);
            directLinkPanel.add(terminateLink);
            directLinkPanel.add(callLabel);
            // Determine right panels.
            refreshSelectedRemoteCPs();
            // One target shows its name; any other count, including zero, shows "...".
            if (broadcastPanels.length == 1) {
                String panelName = broadcastPanels[0].getFriendlyName();
                callLabel.setText(getLocalizedProperty(CALLING_TO, new String[] { panelName }));
            } else {
                callLabel.setText(getLocalizedProperty(CALLING_TO, new String[] { "..." }));
            }
            ((PComponent)mainPanel).remove(1);
            ((PComponent)mainPanel).add(directLinkPanel);
            // A successful call marks this side as caller; on failure the overview is shown.
            if (application.directPerformed(broadcastPanels)) {
                isCaller = true;
            } else {
                // TODO: What to do after shutting down?
                showOverview();
            }
        } else if (source.equals(terminateLink)) {
            application.exitSoundLevel();
            player.stopPlayer();
            if (isCaller) {
                application.terminateOutgoingCall();
            } else {
                application.terminateIncommingCall();
            }
            showOverview();
        } else if (source.equals(acceptLink)) {
            directLinkPanel.remove(acceptLink);
            directLinkPanel.remove(rejectLink);
            directLinkPanel.add(terminateLink);
            directLinkPanel.remove(callLabel);
            directLinkPanel.add(videoPanel);
            directLinkPanel.add(callerName);
            microphoneControlLink.setEnabled(false);
            speakerControlLink.setEnabled(false);
            ((AbstractButton)suppressImageLink).setEnabled(false);
            suppressImageLink.setToggled(false);
            isCaller = false;
            // A null camera means the answer failed, and the call is ended.
            NetworkCameraControl camera = application.answerIncommingCall();
            if (camera != null) {
                player.setVideoVisible(true);
                player.showCamera(camera, "Camera", application.getVolume());
                application.enterSoundLevel();
            } else {
                // TODO: What to do after shutting down?
                application.terminateIncommingCall();
                showOverview();
            }
        } else if (source.equals(rejectLink)) {
            application.terminateIncommingCall();
            showOverview();
        } else if (source == speakerControlLink || source == speakerControlAnswer ||
        source == speakerControlCall) {
            int type = action.getActionType();
            // 0/1: volume changed, 2: unmute, 3: mute.
            switch (type) {
                case 0:
                    setPlaybackLevel(((SmallVolumeControls)source).getVolume());
                    break;
                case 1:
                    setPlaybackLevel(((SmallVolumeControls)source).getVolume());
                    break;
                case 2:
                    setPlaybackMute(false);
                    break;
                case 3:
                    setPlaybackMute(true);
                    break;
            }
        } else if (source == microphoneControlLink || source == microphoneControlAnswer ||
          source == microphoneControlCall) {
            int type = action.getActionType();
            switch (type) {
                case 0:
                    setMicrophoneLevel(((SmallVolumeControls)source).getVolume());
                    break;
                case 1:
                    setMicrophoneLevel(((SmallVolumeControls)source).getVolume());
                    break;
                case 2:
                    setMicrophoneMute(false);
                    break;
                case 3:
                    setMicrophoneMute(true);
                    break;
            }
        }
    }

    public void longPress(KAction action) {
    }

    public void risingEdge(KAction action) {
    }

    /**
     * Called when a stream starts; enables the audio controls of whichever screen is visible, with
     * the microphone read from the mixer and the speaker taken from the player's reported volume
     * and mute.
     */
    public void cameraStartPerformed(CameraPlayer player, boolean hasVolumeControl, boolean isMuted, int volume) {
        if (((PComponent)mainPanel).getComponentIndex(directLinkPanel) != -1) {
            microphoneControlLink.setEnabled(true);
            microphoneControlLink.setVolume(getMicrophoneLevel());
            microphoneControlLink.setMute(getMicrophoneMute());
            speakerControlLink.setEnabled(true);
            speakerControlLink.setVolume(volume);
            speakerControlLink.setMute(isMuted);
            ((AbstractButton)suppressImageLink).setEnabled(application.isCameraInstalled());
        } else {
            // When neither the direct link nor the answer panel is shown, the outgoing call panel
            // is updated.
            if (((PComponent)mainPanel).getComponentIndex(liveBroadcastingAnswerPanel) != -1) {
                microphoneControlAnswer.setEnabled(true);
                microphoneControlAnswer.setVolume(getMicrophoneLevel());
                microphoneControlAnswer.setMute(getMicrophoneMute());
                speakerControlAnswer.setEnabled(true);
                speakerControlAnswer.setVolume(volume);
                speakerControlAnswer.setMute(isMuted);
            } else {
                microphoneControlCall.setEnabled(true);
                microphoneControlCall.setVolume(getMicrophoneLevel());
                microphoneControlCall.setMute(getMicrophoneMute());
                speakerControlCall.setEnabled(true);
                speakerControlCall.setVolume(volume);
                speakerControlCall.setMute(isMuted);
                ((AbstractButton)suppressImageCall).setEnabled(application.isCameraInstalled());
            }
        }
    }

    /**
     * Any stop, with or without an error, ends all calls and returns to the overview.
     */
    public void cameraStopPerformed(CameraPlayer player, CameraError errorMessage) {
        if (errorMessage != null) {
            Logger.error(errorMessage.getLoggedMessage());
        }
        Runnable stopJob = new Runnable() {
            public void run() {
                terminateAllCalls();
                showOverview();
            }
        };

        // The teardown is deferred through invokeLater instead of running inside the player's
        // callback.
        PGUIUtilities.invokeLater(stopJob);
    }

    /**
     * Called by the lists when the highlighted row changes.
     */
    public void highlightChanged(KSelectionList source, int row) {
        if (source == predefinedMessagesList) {
            PredefinedMessage[] messages = getPredefinedMessages();
            // The list's own highlighted row is used; its index matches the message array.
            int index = predefinedMessagesList.getHighlightedRow();
            if (index != -1) {
                startBroadcasting.setEnabled(messages[index].isValidFile());
                delete.setEnabled(messages[index].isValidFile());
            }
        } else if (source.equals(groupsList)) {
            // -1 means no group is highlighted; the buttons are left unchanged.
            if (row == -1) {
                return;
            }

            // Blocking overrides availability and disables all actions.
            if (((AbstractButton)blockConnections).isSelected()) {
                directLink.setEnabled(false);
                predefinedBroadcast.setEnabled(false);
                liveBroadcast.setEnabled(false);
                return;
            }
            PanelsGroup group = application.getPanelsGroup()[row];
            boolean isAvailable = group.getAvailable();
            directLink.setEnabled(isAvailable);
            predefinedBroadcast.setEnabled(isAvailable);
            liveBroadcast.setEnabled(isAvailable);
        }
    }

    /**
     * row and updatedValue come from a check box edit; row -1 only re-evaluates the buttons. Even
     * while blocked, an edit is still stored in the matching client.
     */
    public void selectionChanged(KSelectionList source, int row, int column, boolean updatedValue) {
        if (((AbstractButton)blockConnections).isSelected()) {
            directLink.setEnabled(false);
            predefinedBroadcast.setEnabled(false);
            liveBroadcast.setEnabled(false);
            if (row != -1 && source == panelsList) {
                allPanels[row].setSelected(updatedValue);
            }
            return;
        }

        if (source == panelsList)
        {
        	 if (row != -1) {
                 allPanels[row].setSelected(updatedValue);
             }
            boolean enable = false;
            // Actions are enabled when at least one selected row is available and no selected row
            // is unavailable; A available and selected plus B unavailable and selected gives
            // false.
            for (int i = 0; i < panelsList.size(); i ++) {
                Object[] info = panelsList.getRow(i);
                // Availability is read back by comparing the row text with the localized YES and
                // NO strings.
                if (info[1].equals(getLocalizedProperty(YES)) && (Boolean) info[2]) {
                    enable = true;
                    break;
                }
            }

            for (int i = 0; i < panelsList.size(); i ++) {
                Object[] info = panelsList.getRow(i);
                if (info[1].equals(getLocalizedProperty(NO)) && (Boolean) info[2]) {
                    enable = false;
                    break;
                }
            }
            directLink.setEnabled(enable);
            predefinedBroadcast.setEnabled(enable);
            liveBroadcast.setEnabled(enable);    
            return;        	
        }
    }

    /**
     * Any end, close or error event releases the player, tells the wrapper in the current
     * direction and returns to the overview.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA) ||
            event.equals(PlayerListener.CLOSED) ||
            event.equals(PlayerListener.ERROR)) {
            try {
                player.removePlayerListener(this);
                player.close();
            } catch (Throwable e) {
            }
            if (isOutgoingBroadcast) {
                application.broadCastOutgoingFinished();
            } else {
                application.broadCastIncomingFinished();
            }
            showOverview();
        }
    }

    /**
     * Only the block check box registers this listener; its state sets the wrapper's availability,
     * and when unblocked the buttons are re-evaluated for the current view.
     */
    public void actionPerformed(ActionEvent e) {
        application.setAvailable(!((AbstractButton)blockConnections).isSelected());
        if (((AbstractButton)blockConnections).isSelected()) {
            directLink.setEnabled(false);
            predefinedBroadcast.setEnabled(false);
            liveBroadcast.setEnabled(false);
        } else {
            if (((PComponent)overviewPanel).getComponentIndex(panelsList) != -1) {
                selectionChanged(panelsList, -1, -1, false);
            } else {
                // In the group view, no highlighted group disables all actions.
                int index = groupsList.getHighlightedRow();
                if (index == -1) {
                    directLink.setEnabled(false);
                    predefinedBroadcast.setEnabled(false);
                    liveBroadcast.setEnabled(false);
                    return;
                }
                PanelsGroup group = application.getPanelsGroup()[index];
                boolean isAvailable = group.getAvailable();
                directLink.setEnabled(isAvailable);
                predefinedBroadcast.setEnabled(isAvailable);
                liveBroadcast.setEnabled(isAvailable);
            }
        }
    }

    // Internal methods.

    private void fireSpeakerMutedEvent(boolean value) {
        // Posts the mute state as a Boolean under the key "value"; fireMicMutedEvent posts its
        // state the same way.
        Dictionary eventProps = new Hashtable();
        eventProps.put("value", value ? Boolean.TRUE : Boolean.FALSE);
        Event event = new Event("SPEAKER_CHANGED", eventProps);
        ConfigDBUtils.postEvent(event);
    }

    private void fireMicMutedEvent(boolean value) {
        Dictionary eventProps = new Hashtable();
        eventProps.put("value", value ? Boolean.TRUE : Boolean.FALSE);
        Event event = new Event("MIC_CHANGED", eventProps);
        ConfigDBUtils.postEvent(event);
    }
}
