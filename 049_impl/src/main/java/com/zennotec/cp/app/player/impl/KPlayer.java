/*
 * Builds and runs the full-screen media player screen. init lays out the widgets: a track list
 * with folder and output-selection rows on the left, and on the right a videoPanel that holds
 * either the audio metadata view or video. For application type "CP-MP3" only, init also adds
 * transport and volume rows. User input arriving in releasedShort, highlightChanged and
 * stateChanged is forwarded to the shared KPlayerWrapper, and the wrapper's state is pushed back
 * into the widgets through the public setters such as fillMediaFiles, setFilesPosition and
 * setTotalPlayTime. init must run before those setters, because it creates every widget they
 * touch; deactivate disposes the panels and clears their fields.
 */
package com.zennotec.cp.app.player.impl;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.ThickColorBorder;
import com.zennotec.cp.app.gui.additional.DownScalingProcessor;
import com.zennotec.cp.app.gui.additional.KFileBrowser;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KProgressBar;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.basic.list.KSimpleList;
import com.zennotec.cp.app.gui.control.KDimmerControl2;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.ButtonGroup;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.ColorBorder;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class KPlayer extends KFullScreenApplication implements KPlayerGUIIF, KSections, KColors, KActionListener,
    ChangeListener, KListActionListener, EventHandler
{
    /**
     * Component name given to mainPanel when init creates it.
     */
    private static final String MAIN_PANEL = "MainPanel";

    private static final String VIDEO_PANEL = "VideoPanel";

    /**
     * Root component returned by getUI; releasedShort and closeFileBrowserIfOpened swap its single
     * child between playerPanel and the file browser, always calling removeAll before add.
     */
    private KPanel mainPanel;

    /**
     * Whole player page, fixed at 788x346, holding the title and both columns.
     */
    private KPanel playerPanel;

    /**
     * Obtained lazily on the first select-folder press and reused afterwards; handleEvent replaces
     * it when the file application reports a configuration change.
     */
    private KFileBrowser fileBrowser;

    /**
     * One row per file passed to fillMediaFiles, in the same order, so a row index is also the
     * track index given to wrapper.jump; the highlighted row marks the current track.
     */
    private KSimpleList filesSelectionList;

    private KPushButton selectDirButton;

    private KPushButton dirLeftButton;

    private KPushButton dirRightButton;

    /**
     * Index 0 is the previous-folder icon and index 1 the next-folder icon.
     */
    private Image[] dirControlIcons;

    /**
     * Index 0 is the line radio, which maps to output 1; index 1 is the panel radio, which maps to
     * output 0 (see releasedShort and setOutput).
     */
    private KRadioButton[] radioControls = new KRadioButton[2];

    private KPanel controlsPanel;

    /**
     * Button roles as dispatched in releasedShort: 0 play, 1 stop, 2 pause, 3 skip back (rewind),
     * 4 skip forward (ffd), 5 repeat.
     */
    private KPushButton[] playerControls = new KPushButton[6];

    /**
     * Eight icons: entries 0-4 belong to buttons 0-4, and entries 5-7 are the three repeat-mode
     * icons chosen by setRepeatControls.
     */
    private Image[] playerControlIcons;

    /**
     * Six entries, parallel to playerControls; the last is null, so the repeat button gets no
     * disabled icon.
     */
    private Image[] playerControlDisabledIcons;

    private Image UNMUTE_ICON;

    private Image MUTE_ICON;

    private Image UNMUTE_DISABLED_ICON;

    private Image WAITING_ICON;

    /**
     * Album cover label, 189x189 (w*3), placed one pixel inside the border of rightTemp.
     */
    private KLabel albumPictureLabel;

    /**
     * Audio view: the four metadata rows, the audio time labels and the progress bar; put into
     * videoPanel by displayAudio and fillMeta.
     */
    private KPanel leftTemp = new KPanel(null, "leftMeta");

    /**
     * Bordered frame around the album cover; showAlbumImage hides it when there is no image.
     */
    private KPanel rightTemp = new KPanel(null, "rightMeta");

    /**
     * Video time labels; added to videoPanel only by addVideoTime, and only on release 2.
     */
    private KPanel videoTime = new KPanel(null, "videoTime");

    /**
     * Track progress; setTotalPlayTime sets its maximum and setCurrentPlayTime sets its value,
     * both on the same divided-by-100 scale.
     */
    private KProgressBar timeSlider;

    private KLabel[] mp3MetaImageLabels;

    /**
     * Texts for artist, album, title and genre, in that order; fillMeta blanks any entry whose
     * value is missing or "Unknown".
     */
    private KLabel[] mp3MetaTextLabels = new KLabel[4];

    private KLabel totalTimeLabel;

    private KLabel currentTimeLabel;

    private KLabel videoTotalTimeLabel;

    private KLabel videoCurrentTimeLabel;

    private Image[] mp3MetaImages;

    /**
     * Image names in the same artist/album/title/genre order as the label arrays.
     */
    private String[] mp3MetaIcons = { "CP_META_artis", "CP_META_album", "CP_META_song", "CP_META_genre" };

    /**
     * Compared with "CP-MP3" in init to decide whether the transport and volume rows are built.
     */
    private final String appType;

    /**
     * Backend for every playback, output, volume and folder action; its isPlaying result also
     * decides which time widgets stay visible.
     */
    private KPlayerWrapper wrapper;

    /**
     * Right-hand content area, swapped between the audio view and video; displayAudio,
     * addVideoTime and fillMeta all lock on it while they rearrange its children.
     */
    PComponent videoPanel;

    KSlider volumeSlider;

    KPushButton muteButton;

    /**
     * Localized placeholder used as the initial text of the metadata labels.
     */
    private String unknownText;

    /**
     * One-pixel gap added between buttons and used as border thickness.
     */
    static final int INSETS = 1;

    /**
     * Must be set before the select-folder button is pressed, because releasedShort casts it to
     * ApplicationManager to fetch the file application.
     */
    private KShell shell;

    /**
     * File application borrowed from the shell; deactivate deactivates it and clears this field.
     */
    private KApplication browserApp;

    /**
     * Track length read from the metadata, or -1 when it is missing or cannot be parsed; when set,
     * it replaces the length reported to setTotalPlayTime.
     */
    private int metaTime;

    private final int TOTAL_TIME_Y_POS_AUDIO = 154;

    private final int TOTAL_TIME_Y_POS_VIDEO = 179;

    /**
     * Only stores the arguments; widgets are created later by init.
     */
    public KPlayer(KPlayerWrapper wrapper, String appType)
    {
        super(appType);
        this.wrapper = wrapper;
        this.appType = appType;
    }

    public void setShell(KShell shell)
    {
        this.shell = shell;
    }

    public String getName()
    {
        return getLocalizedProperty("TITLE");
    }

    /**
     * Returns no icon.
     */
    public Image getIcon()
    {
        return null;
    }

    /**
     * Loads the images, builds the complete layout, and finishes by applying the stopped-state
     * button rules.
     */
    public void init()
    {
        // Placeholder passed to wrapper.getAlbumImage while the cover is not yet available.
        WAITING_ICON = ImageManager.getImage("22_multimedia-info-CP-MC", "CP_META_coverload_2");
        mp3MetaImages = new Image[mp3MetaIcons.length];
        for (int i = 0; i < mp3MetaIcons.length; i++)
        {
            mp3MetaImages[i] = ImageManager.getImage("22_multimedia-info-CP-MC", mp3MetaIcons[i]);
        }

        MUTE_ICON = ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_mute");
        UNMUTE_ICON = ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_volume");
        UNMUTE_DISABLED_ICON = ImageManager.getImage("10_applicationfunctions-CP_APP", "dis", "CP_CF_APP_volume");

        dirControlIcons = new Image[] {
                ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_prev-folder"),
                ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_next-folder") };
        playerControlIcons = new Image[] {
                ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_play"),
                ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_stop"),
                ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_pause"),
                ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_skip-back"),
                ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_skip-forw"),
                ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_repeat-all"),
                ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_repeat-one"),
                ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_shuffle") };

        // The trailing null keeps this array the same length as playerControls, so the creation
        // loop can index both arrays with the same i.
        playerControlDisabledIcons = new Image[] {
                ImageManager.getImage("09_control-frames-CP_CF_HCF", "dis", "CP_CF_HCF_play"),
                ImageManager.getImage("09_control-frames-CP_CF_HCF", "dis", "CP_CF_HCF_stop"),
                ImageManager.getImage("09_control-frames-CP_CF_HCF", "dis", "CP_CF_HCF_pause"),
                ImageManager.getImage("10_applicationfunctions-CP_APP", "dis", "CP_CF_APP_skip-back"),
                ImageManager.getImage("10_applicationfunctions-CP_APP", "dis", "CP_CF_APP_skip-forw"), null };

        Color functionLine = LookAndFeel.getLFColor("PushButton", "Function Line Light");

        Color foreGround = LookAndFeel.getLFColor("EditField", "Label Color");

        unknownText = getLocalizedProperty("Meta.Unknown");

        // Line drawn on the first side only, INSETS pixels thick; shared by the bottom-row panels.
        AbstractBorder functionBorder = new ThickColorBorder(functionLine, null, null, null, INSETS);

        mainPanel = new KPanel(null, MAIN_PANEL);

        playerPanel = new KPanel(null, "MPlayer panel");
        playerPanel.setBounds(0, 0, 788, 346);
        mainPanel.add(playerPanel);

        KPageTitle pageTitle = new KPageTitle(getLocalizedProperty("TITLE"));
        playerPanel.add(pageTitle);

        int panelsHeight = 325;
        // (788 - 8) / 2 = 390, so the two 390-px columns leave an 8-px gap and the right column
        // starts at x = 398.
        int panelsWidth = (788 - 8) / 2;

        KPanel leftPanel = new KPanel(null, "Left Panel");
        leftPanel.setSize(panelsWidth, panelsHeight);
        leftPanel.setLocation(0, 27);

        KPanel rightPanel = new KPanel(null, "rightPanel");
        rightPanel.setSize(panelsWidth, panelsHeight);
        rightPanel.setLocation(8 + panelsWidth, 27);

        playerPanel.add(leftPanel, "West");
        playerPanel.add(rightPanel, "East");

        // The 98 is the height of the two bottom rows (49 X 2)
        int topOfBottoms = 98 + 10 + 6;

        // left panel
        filesSelectionList = new KSimpleList(2);
        // The list takes the column height minus the two bottom rows: 325 - 114 = 211 px.
        filesSelectionList.setSize(panelsWidth, panelsHeight - topOfBottoms);
        filesSelectionList.setLocation(0, 0);
        filesSelectionList.setKListActionListener(this);
        leftPanel.add(filesSelectionList);

        // direction select controls
        selectDirButton = new KPushButton(getLocalizedProperty("Button.select"), false, true);
        selectDirButton.setBorder(new ColorBorder(functionLine, null, null, null));

        selectDirButton.addKActionListener(this);

        selectDirButton.setSize(191, 49);
        // y = 325 - 114 + 5 = 216, just below the list; the arrows and the filler share this row.
        selectDirButton.setLocation(0, panelsHeight - topOfBottoms + 5);
        selectDirButton.setLinkButton();
        leftPanel.add(selectDirButton);

        dirLeftButton = new KPushButton("", dirControlIcons[0], false, true);
        dirLeftButton.setBorder(new ColorBorder(functionLine, null, null, null));
        dirLeftButton.addKActionListener(this);
        dirLeftButton.setSize(63, 49);
        // Horizontal layout of the row: select 0-191, left arrow 199-262, filler 262-327, right
        // arrow 327-390, which fills the 390-px column.
        dirLeftButton.setLocation(199, panelsHeight - topOfBottoms + 5);
        leftPanel.add(dirLeftButton);

        Image backgrImage = ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app");

        // Disabled filler that gives the gap between the two arrows the same border and background
        // as the buttons.
        KPanel tempBtn = new KPanel(null, "tmp");
        tempBtn.setBorder(functionBorder);
        tempBtn.setBackgroundImage(backgrImage);
        tempBtn.setBackgroundImageDrawStyle(5);
        tempBtn.setSize(65, 49);
        tempBtn.setLocation(262, panelsHeight - topOfBottoms + 5);
        tempBtn.setEnabled(false);
        leftPanel.add(tempBtn);

        dirRightButton = new KPushButton("", dirControlIcons[1], false, true);
        dirRightButton.setBorder(new ColorBorder(functionLine, null, null, null));
        dirRightButton.addKActionListener(this);
        dirRightButton.setSize(63, 49);
        dirRightButton.setLocation(327, panelsHeight - topOfBottoms + 5);
        leftPanel.add(dirRightButton);

        // radio button panel
        KPanel radioPanel = new KPanel(null, "RadioPanel");
        radioPanel.setSize(390, 49);
        // y = 325 - 49 - 6 = 270, the last row, 5 px below the folder row (216 + 49 = 265).
        radioPanel.setLocation(0, panelsHeight - 49 - 6);

        radioPanel.setBorder(functionBorder);
        radioPanel.setBackgroundImage(backgrImage);
        radioPanel.setBackgroundImageDrawStyle(5);
        radioPanel.setOpaque(true);

        ButtonGroup radioGroup = new ButtonGroup();
        for (int i = 0; i < radioControls.length; i++)
        {
            KRadioButton radio = new KRadioButton();
            radio.addKActionListener(this);
            // x = i * 199, so the two radios line up with the select button (x 0) and the left
            // arrow (x 199).
            radio.setBounds(i * (191 + 8), 0, 191, 49);
            radioControls[i] = radio;
            radioGroup.add(radio);

            // Both radios get the line text first; radio 1 overwrites it with the panel text just
            // below.
            radio.setText(getLocalizedProperty("Button.line"));
            radio.setAdditionalIcon(UNMUTE_ICON);
            if (i == 1)
            {
                radio.setText(getLocalizedProperty("Button.panel"));
                // Value 1 or 3 enables the panel radio; any other value disables it.
                if (wrapper.enabledOutDevices == 3
                        || wrapper.enabledOutDevices == 1)
                {
                    radio.setEnabled(true);
                }
                else
                {
                    radio.setEnabled(false);
                }
                // The panel radio is selected when the output is 0.
                radio.setSelected(wrapper.getOutput() == 0);
            }
            else
            {
                // Value 1 disables the line radio; every other value enables it. Both branches
                // enable it, so only value 1 differs.
                if (wrapper.enabledOutDevices == 1)
                {
                    radio.setEnabled(false);
                }
                else if (wrapper.enabledOutDevices == 2)
                {
                    radio.setEnabled(true);
                }
                else
                {
                    radio.setEnabled(true);
                }
                // The line radio is selected when the output is 1.
                radio.setSelected(wrapper.getOutput() == 1);
            }
            radioPanel.add(radio);
        }
        leftPanel.add(radioPanel);

        videoPanel = new KPanel(null, "VideoPanel");
        // Same size as the track list (390x211), placed at the top of the right column.
        videoPanel.setBounds(0, 0, panelsWidth, panelsHeight - topOfBottoms);

        // controls panel
        int x = 0;
        // y = 216 lines the transport row up with the folder row on the left.
        int y = 216;
        int w = 63;
        int h = 49;

        if ("CP-MP3".equals(appType))
        {
            controlsPanel = new KPanel(null, "Right Bottom Panel");
            controlsPanel.setBorder(functionBorder);
            controlsPanel.setBackgroundImage(backgrImage);
            controlsPanel.setBackgroundImageDrawStyle(5);
            controlsPanel.setBounds(x, y, 390, h);

            for (int i = 0; i < playerControls.length; i++)
            {

                playerControls[i] = new KPushButton(null, playerControlIcons[i], false);
                playerControls[i].setDisabledIcon(playerControlDisabledIcons[i]);
                playerControls[i].setBounds(x, 1, w, h);
                playerControls[i].addKActionListener(this);
                controlsPanel.add(playerControls[i]);
                // Each step moves 64 px, with 7 extra after the third button, giving x positions
                // 0, 64, 128, 199, 263 and 327, which match the left column's 199 and 327 edges.
                x += w + INSETS + (i == 2 ? 7 : 0);
            }
            rightPanel.add(controlsPanel);

            x = 0;
            // y = 216 + 54 = 270, the same row as the output radios.
            y += h + 5;

            KPanel tp1 = new KPanel(null, "Right Bottom Panel");
            tp1.setBorder(functionBorder);
            tp1.setBackgroundImage(backgrImage);
            tp1.setBackgroundImageDrawStyle(5);
            tp1.setBounds(x, y, 390, h);

            muteButton = new KPushButton(null, UNMUTE_ICON, false);
            muteButton.setDisabledIcon(UNMUTE_DISABLED_ICON);
            muteButton.setBounds(x, 1, w, h);
            muteButton.addKActionListener(this);
            tp1.add(muteButton);
            x += w + INSETS;

            volumeSlider = new KSlider();

            volumeSlider.setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
            // Step size comes from a system property and defaults to 5; Integer.parseInt throws if
            // the property is not a number.
            volumeSlider.setExtent(Integer.parseInt(System.getProperty("bje.cp.mplayer.volume.step", "5")));
            volumeSlider.setValue(wrapper.getVolume());
            // Width 63 * 5 + 2 = 317, starting at x = 64 right after the mute button.
            volumeSlider.setBounds(x, 0, w * 5 + INSETS * 2, h);
            volumeSlider.setBackgroundImage(backgrImage);
            volumeSlider.setBackgroundImageDrawStyle(5);
            volumeSlider.addChangeListener(this);
            tp1.add(volumeSlider);
            rightPanel.add(tp1);
            // reflect the current mute state
            muteButton.setIcon(wrapper.getMuted() ? MUTE_ICON : UNMUTE_ICON);
            // Left disabled here; enableVolume(true) in setPlayingControls turns it on once
            // playback starts.
            volumeSlider.setEnabled(false);
        }

        // 191 px wide (63 * 3 + 2), the same width as the framed cover in rightTemp, which sits at
        // x = 199.
        leftTemp.setBounds(0, 0, w * 3 + INSETS * 2, 216);
        videoTime.setBounds(0, 0, 110, 216);

        rightTemp.setBounds(199, 0, w * 3 + INSETS * 2, w * 3 + INSETS * 2);
        rightTemp.setBorder(new ThickColorBorder(functionLine, functionLine, functionLine, functionLine, 1));

        albumPictureLabel = new KLabel();
        albumPictureLabel.setBounds(INSETS, INSETS, w * 3, w * 3);
        rightTemp.add(albumPictureLabel);

        mp3MetaImageLabels = new KLabel[4];
        // The four rows are spaced 44 px apart (y = 22, 66, 110, 154); icons start at y - 20 and
        // text at y - 19.
        y = 22;

        for (int i = 0; i < mp3MetaImageLabels.length; i++)
        {
            mp3MetaImageLabels[i] = new KLabel();
            mp3MetaImageLabels[i].setIcon(mp3MetaImages[i]);
            mp3MetaImageLabels[i].setSize(20, 20);
            mp3MetaImageLabels[i].setLocation(0, y - 20);
            leftTemp.add(mp3MetaImageLabels[i]);

            mp3MetaTextLabels[i] = new KLabel(unknownText);
            mp3MetaTextLabels[i].setBounds(25, y - 22 + 3, 162,
                i == 4 ? y : y + 22);

            mp3MetaTextLabels[i].setHorizontalAlignment(2);
            mp3MetaTextLabels[i].setVerticalAlignment(1);
            // Every row except the last (genre) wraps long text.
            mp3MetaTextLabels[i].setWordwrap(i != mp3MetaImageLabels.length - 1);
            mp3MetaTextLabels[i].setForeground(foreGround);
            leftTemp.add(mp3MetaTextLabels[i]);

            y += 44;
        }

        // After the loop y = 198, so it becomes 190; the current-time label then sits at 154 and
        // the progress bar at 177.
        y -= 8;

        boolean rtl = Boolean.getBoolean("bje.cp.rtl.user");
        totalTimeLabel = new KLabel("0:00");
        totalTimeLabel.setSize(50, 22);
        // Right-to-left layouts swap the x positions of the total and current labels; 141 + 50
        // ends at the 191-px edge of leftTemp, and 29 matches where the progress bar starts.
        totalTimeLabel.setLocation(rtl ? 29 : 141, TOTAL_TIME_Y_POS_AUDIO);
        totalTimeLabel.setHorizontalAlignment(rtl ? 2 : 4);
        totalTimeLabel.setVerticalAlignment(3);
        totalTimeLabel.setForeground(foreGround);
        leftTemp.add(totalTimeLabel);

        videoTotalTimeLabel = new KLabel("0:00");
        videoTotalTimeLabel.setSize(80, 22);
        videoTotalTimeLabel.setLocation(0, TOTAL_TIME_Y_POS_VIDEO);
        videoTotalTimeLabel.setHorizontalAlignment(0);
        videoTotalTimeLabel.setVerticalAlignment(3);
        videoTotalTimeLabel.setForeground(foreGround);
        videoTime.add(videoTotalTimeLabel);

        currentTimeLabel = new KLabel("0:00");
        currentTimeLabel.setSize(50, 22);
        currentTimeLabel.setLocation(rtl ? 141 : 29, y - 36);
        currentTimeLabel.setHorizontalAlignment(rtl ? 4 : 2);
        currentTimeLabel.setVerticalAlignment(3);
        currentTimeLabel.setForeground(foreGround);
        leftTemp.add(currentTimeLabel);

        videoCurrentTimeLabel = new KLabel("0:00");
        videoCurrentTimeLabel.setSize(80, 22);
        // Reuses the audio y position (154), placing it above the video total label at 179.
        videoCurrentTimeLabel.setLocation(0, TOTAL_TIME_Y_POS_AUDIO);
        videoCurrentTimeLabel.setHorizontalAlignment(0);
        videoCurrentTimeLabel.setVerticalAlignment(3);
        videoCurrentTimeLabel.setForeground(foreGround);
        videoTime.add(videoCurrentTimeLabel);

        timeSlider = new KProgressBar((byte) 0);
        timeSlider.setRightToLeft(rtl);
        timeSlider.setValue(0);
        timeSlider.setSize(162, 14);
        timeSlider.setLocation(29, y - 13);
        timeSlider.setVisible(true);
        timeSlider.setEnabled(true);
        leftTemp.add(timeSlider);

        rightPanel.add(videoPanel);

        filesSelectionList.revalidate();

        // The list is still empty here, so play is disabled and the time widgets are hidden.
        setStoppedControls();

        DownScalingProcessor.getInstance().resetErrorCounter();
    }

    /**
     * The title becomes the list header.
     */
    public void setTitle(String title)
    {
        filesSelectionList.setHeader(title);
    }

    /**
     * Clears the list and the metadata view; passing true to fillMeta skips the cover fetch, so
     * the cover frame is hidden. Each row is a two-digit 1-based index plus the file name without
     * its last extension, for example "03 song" for the third entry "/x/song.mp3", or "song 03" in
     * right-to-left layouts.
     */
    public void fillMediaFiles(Vector files)
    {
        filesSelectionList.removeAllData();
        fillMeta(new Hashtable(), true);
        for (int i = 0; i < files.size(); i++)
        {
            File f = new File((String) files.elementAt(i));

            String fname = f.getName();
            fname = fname.substring(0, fname.lastIndexOf('.'));
            // Padding applies only to the first nine entries: index 0 gives "01", index 9 gives
            // "10", and the hundredth file gives "100".
            String indexStr = (i < 9 ? "0" : "") + (i + 1);
            String line;

            if (!Boolean.getBoolean("bje.cp.rtl.user"))
            {
                line = indexStr + " " + fname;
            }
            else
            {
                line = fname + " " + indexStr;
            }
            filesSelectionList.addRow(line);
        }
        if (wrapper.isPlaying())
        {
            filesSelectionList.paintImmediately();
        }
    }

    /**
     * An out-of-range index leaves the highlight as it is but still refreshes the skip buttons. A
     * valid index highlights that row and loads its metadata from the wrapper.
     */
    public void setFilesPosition(int index)
    {
        Logger.debug("Setting files position in the list: " + index);
        if (index < 0 || index >= filesSelectionList.size())
        {
            setBackForwardButtons();
        }
        else
        {
            filesSelectionList.setHighlightedRow(index);
            setBackForwardButtons();
            fillMeta(wrapper.loadMeta(), false);
            if (wrapper.isPlaying())
            {
                filesSelectionList.paintImmediately();
            }
        }
    }

    /**
     * With a highlighted row and at least two tracks, play is enabled only while stopped. The
     * first row allows skip back only during playback, the last row blocks skip forward, and rows
     * in between allow both. For example, with 3 tracks and row 2 highlighted, back is on and
     * forward is off. Without a highlight, or with a single track, forward is always off.
     */
    private void setBackForwardButtons()
    {
        int i = filesSelectionList.getHighlightedRow();
        Logger.debug("Set back fwd buttons: " + i + ":" + filesSelectionList.size());
        if (i >= 0 && filesSelectionList.size() > 1)
        {
            Logger.debug("Enable play!");
            playerControls[0].setEnabled(!wrapper.isPlaying());
            if (i == 0)
            {
                playerControls[3].setEnabled(wrapper.isPlaying());
                playerControls[4].setEnabled(true);
            }
            else if (i == filesSelectionList.size() - 1)
            {
                playerControls[3].setEnabled(true);
                playerControls[4].setEnabled(false);
            }
            else
            {
                playerControls[3].setEnabled(true);
                playerControls[4].setEnabled(true);
            }
        }
        else
        {
            if (filesSelectionList.size() == 0)
            {
                playerControls[0].setEnabled(false);
                playerControls[3].setEnabled(false);
            }
            else
            {
                playerControls[0].setEnabled(!wrapper.isPlaying());
                playerControls[3].setEnabled(wrapper.isPlaying());
            }
            playerControls[4].setEnabled(false);
        }
    }

    public boolean supportsVideo()
    {
        return true;
    }

    /**
     * Swaps video out for the audio view; the wrapper removes its video window first, and the time
     * widgets stay hidden unless playback is running.
     */
    public void displayAudio()
    {
        synchronized (videoPanel)
        {
            wrapper.removeVideoWindow();
            videoPanel.removeAll();
            videoPanel.add(rightTemp);
            videoPanel.add(leftTemp);
            if (!wrapper.isPlaying())
            {
                totalTimeLabel.setVisible(false);
                currentTimeLabel.setVisible(false);
                timeSlider.setVisible(false);
            }
            videoPanel.setVisible(true);
        }
    }

    /**
     * Runs under the same videoPanel lock as displayAudio, so it cannot interleave with a swap of
     * the panel's children.
     */
    public void addVideoTime()
    {
        synchronized (videoPanel)
        {
            if (isRelease2())
            {
                videoPanel.add(videoTime);
            }
            if (!wrapper.isPlaying())
            {
                videoTotalTimeLabel.setVisible(false);
                videoCurrentTimeLabel.setVisible(false);
            }
        }
    }

    /**
     * Any value containing "R2" counts, such as "R2.1"; if the property is missing, the default
     * "R1" returns false.
     */
    public boolean isRelease2()
    {
        String value = System.getProperty("bje.cp.release", "R1");
        return value.indexOf("R2") != -1;
    }

    /**
     * A cover that is not 189x189 is still shown, and the mismatch is only logged; null hides the
     * whole frame.
     */
    protected void showAlbumImage(Image image)
    {
        if (image != null)
        {
            rightTemp.setVisible(true);
            if (image.getWidth() != 189 || image.getHeight() != 189)
            {
                Logger.debug("[fillMeta] Album image not scaled! " + image);
            }
            albumPictureLabel.setIcon(image);
        }
        else
        {
            rightTemp.setVisible(false);
            albumPictureLabel.setIcon(null);
        }
    }

    /**
     * Shows the cover (none when clearJust is true) and the four text fields, each hidden when its
     * value is null or trimmed "Unknown" in any case. It reads the "length" entry into metaTime,
     * then resets videoPanel to the audio view.
     */
    private void fillMeta(Hashtable meta, boolean clearJust)
    {
        Image image = null;
        if (!clearJust)
        {
            image = wrapper.getAlbumImage(WAITING_ICON);
            if (image == null)
            {
                Logger.debug("[fillMeta] Cannot find album image!");
            }
        }

        showAlbumImage(image);

        String temp = (String) meta.get("artist");
        if (temp == null || temp.trim().equalsIgnoreCase("Unknown"))
        {
            mp3MetaImageLabels[0].setIcon(null);
            mp3MetaTextLabels[0].setText("");
        }
        else
        {
            mp3MetaImageLabels[0].setIcon(mp3MetaImages[0]);
            mp3MetaTextLabels[0].setText(temp == null ? unknownText : temp);
        }

        temp = (String) meta.get("album");
        if (temp == null || temp.trim().equalsIgnoreCase("Unknown"))
        {
            mp3MetaImageLabels[1].setIcon(null);
            mp3MetaTextLabels[1].setText("");
        }
        else
        {
            mp3MetaImageLabels[1].setIcon(mp3MetaImages[1]);
            mp3MetaTextLabels[1].setText(temp == null ? unknownText : temp);
        }

        temp = (String) meta.get("title");
        if (temp == null || temp.trim().equalsIgnoreCase("Unknown"))
        {
            mp3MetaImageLabels[2].setIcon(null);
            mp3MetaTextLabels[2].setText("");
        }
        else
        {
            mp3MetaImageLabels[2].setIcon(mp3MetaImages[2]);
            mp3MetaTextLabels[2].setText(temp == null ? unknownText : temp);
        }

        temp = (String) meta.get("genre");
        if (temp == null || temp.trim().equalsIgnoreCase("Unknown"))
        {
            mp3MetaImageLabels[3].setIcon(null);
            mp3MetaTextLabels[3].setText("");
        }
        else
        {
            mp3MetaImageLabels[3].setIcon(mp3MetaImages[3]);
            mp3MetaTextLabels[3].setText(temp == null ? unknownText : temp);
        }

        metaTime = -1;
        temp = (String) meta.get("length");
        // metaTime stays -1 when the length is missing or Integer.parseInt fails; the catch
        // swallows the error.
        if (temp != null)
        {
            try
            {
                metaTime = Integer.parseInt(temp);
            }
            catch (Throwable t)
            {
                // Ignore
            }
        }

        // Make sure we always start out with the audio display in the
        // videoPanel (may already be there by default)
        synchronized (videoPanel)
        {
            videoPanel.removeAll();
            videoPanel.add(rightTemp);
            videoPanel.add(leftTemp);
            if (!wrapper.isPlaying())
            {
                totalTimeLabel.setVisible(false);
                currentTimeLabel.setVisible(false);
                timeSlider.setVisible(false);
            }
            videoPanel.setVisible(true);
        }
    }

    /**
     * Divides the reported length by 100 and formats the result, unless metaTime overrides it
     * without scaling. For example, 18300 becomes 183, shown as "3'03" and used as the bar
     * maximum; for video the bracketed form is "[00:03'03]".
     */
    public void setTotalPlayTime(long tl, boolean isVideo)
    {
        tl = tl / 100;
        Logger.debug("setTotalPlayTime " + tl + ", isVideo " + isVideo);
        if (metaTime != -1)
        {
            Logger.debug("track time: " + tl + ", time in metaInfo: " + metaTime + ", video:" + isVideo);
            tl = metaTime;
        }
        String time = formatTime(tl);

        ((PScrollBar)timeSlider).setMaximum((int) tl);
        totalTimeLabel.setText(time);
        totalTimeLabel.setVisible(true);
        currentTimeLabel.setVisible(true);
        // Both time labels are shown for audio and video alike, but the progress bar only for
        // audio.
        if (!isVideo)
        {
            timeSlider.setVisible(true);
        }

        time = formatTime(0);
        timeSlider.setValue(0);
        currentTimeLabel.setText(time);

        // repeat these labels for video change
        if (isVideo)
        {
            String vtime = formatVideoTime(tl);
            videoTotalTimeLabel.setText("[" + vtime + "]");
            vtime = formatVideoTime(0);
            videoCurrentTimeLabel.setText(vtime);
            videoTotalTimeLabel.setVisible(true);
            videoCurrentTimeLabel.setVisible(true);
        }
    }

    /**
     * Negative values are ignored. Uses the same divide-by-100 scaling as setTotalPlayTime but
     * without the metaTime override, and updates both the audio and the video labels.
     */
    public void setCurrentPlayTime(long tl)
    {
        if (tl >= 0)
        {
            tl = tl / 100;
            String time = formatTime(tl);
            timeSlider.setValue((int) tl);
            currentTimeLabel.setText(time);

            String vtime = formatVideoTime(tl);
            videoCurrentTimeLabel.setText(vtime);
        }
    }

    /**
     * Skip back is off for an empty list and on the first row is enabled only while playing; in
     * every other case, including no highlight (-1), it is enabled.
     */
    private void checkRewindButton()
    {
        boolean enableRewind = true;
        if (filesSelectionList.size() == 0)
        {
            enableRewind = false;
        }
        else if (filesSelectionList.getHighlightedRow() == 0)
        {
            enableRewind = wrapper.isPlaying();
        }
        playerControls[3].setEnabled(enableRewind);
    }

    /**
     * Play is off, stop and pause are on, and volume is enabled, with the slider still locked if
     * muted.
     */
    public void setPlayingControls()
    {
        playerControls[0].setEnabled(false);
        playerControls[1].setEnabled(true);
        playerControls[2].setEnabled(true);
        checkRewindButton();
        enableVolume(true);
    }

    /**
     * Play is on only when the list has tracks. The time widgets are hidden only when the wrapper
     * also reports not playing, and the volume controls are disabled.
     */
    public void setStoppedControls()
    {
        playerControls[0].setEnabled(filesSelectionList.size() > 0);
        playerControls[1].setEnabled(false);
        playerControls[2].setEnabled(false);
        checkRewindButton();
        if (!wrapper.isPlaying())
        {
            totalTimeLabel.setVisible(false);
            currentTimeLabel.setVisible(false);
            videoTotalTimeLabel.setVisible(false);
            videoCurrentTimeLabel.setVisible(false);
            timeSlider.setVisible(false);
        }

        enableVolume(false);
    }

    /**
     * The slider needs both b and an unmuted wrapper, so muting keeps it locked even during
     * playback.
     */
    private void enableVolume(boolean b)
    {
        muteButton.setEnabled(b);
        volumeSlider.setEnabled(b && !wrapper.getMuted());
    }

    /**
     * Play and stop are on and pause is off; the volume controls keep their state.
     */
    public void setPausedControls()
    {
        playerControls[0].setEnabled(true);
        playerControls[1].setEnabled(true);
        playerControls[2].setEnabled(false);
        checkRewindButton();
    }

    /**
     * position selects icon 5 + position from the eight-entry array, so only 0 to 2 are valid
     * (repeat-all, repeat-one, shuffle).
     */
    public void setRepeatControls(int position)
    {
        playerControls[5].setIcon(playerControlIcons[5 + position]);
    }

    /**
     * Updates only the widgets; unlike a mute-button press, it does not call wrapper.setMuted.
     */
    public void setMuted(boolean muted)
    {
        muteButton.setIcon(muted ? MUTE_ICON : UNMUTE_ICON);
        volumeSlider.setEnabled(!muted);
    }

    /**
     * Does nothing; the folder arrows keep the enabled state set in init.
     */
    public void setNextDirEnabled(boolean enabled)
    {
    }

    /**
     * 1 selects the line radio and any other value the panel radio; the ButtonGroup clears the
     * other radio.
     */
    public void setOutput(int output)
    {
        if (output == 1)
        {
            radioControls[0].setSelected(true);
        }
        else
        {
            radioControls[1].setSelected(true);
        }
    }

    public void setPrevDirEnabled(boolean enabled)
    {
    }

    /**
     * 7 gives "07" and 12 gives "12"; negative numbers also get the prefix, so -3 gives "0-3".
     */
    public static String checkLeadingZero(int number)
    {
        return (number < 10 ? "0" : "") + number;
    }

    /**
     * 125 gives 2 min 5 s, "2'05". Minutes are not padded and there is no hour field, so 3725
     * gives "62'05".
     */
    private String formatTime(long time)
    {
        int min = (int) time / 60;
        int sec = (int) time - min * 60;
        return min + "'" + checkLeadingZero(sec);
    }

    /**
     * Splits minutes into hours: 3725 gives 62 min 5 s, then 1 h 2 min, "01:02'05".
     */
    private String formatVideoTime(long time)
    {
        int min = (int) time / 60;
        int sec = (int) time - min * 60;
        int hours = min / 60;
        min = min % 60;
        return checkLeadingZero(hours) + ":" + checkLeadingZero(min) + "'" + checkLeadingZero(sec);
    }

    public void activate()
    {
    }

    /**
     * Releases resources in this order: the wrapper's video window, videoPanel, the borrowed file
     * application, then mainPanel. Each field is nulled, so a second call skips those steps. Any
     * Throwable is logged and not rethrown, and the steps after the failing one are skipped.
     */
    public void deactivate()
    {
        try
        {
            if (mainPanel != null && wrapper != null)
            {
                // Runs only while mainPanel still exists, so it happens only on the first
                // deactivation.
                wrapper.removeVideoWindow();
            }
            if (videoPanel != null)
            {
                videoPanel.disposeChildren();
                videoPanel.dispose();
                videoPanel = null;
            }
            if (browserApp != null)
            {
                browserApp.deactivate();
                browserApp = null;
            }
            if (mainPanel != null)
            {
                mainPanel.disposeChildren();
                mainPanel.dispose();
                mainPanel = null;
            }
        }
        catch (Throwable t)
        {
            Logger.error("Deactivation error.", t);
        }
    }

    public void dispose()
    {
        super.dispose();
    }

    /**
     * Null before init and after deactivate.
     */
    public PComponent getUI()
    {
        return mainPanel;
    }

    public PComponent getVideoPanel()
    {
        return videoPanel;
    }

    /**
     * Ignores every request.
     */
    public void handleRequest(int dpId, Object data)
    {
    }

    /**
     * Skips the update when the slider already shows val.
     */
    public void setVolume(int val)
    {
        if (volumeSlider.getValue() != val)
        {
            volumeSlider.setValue(val);
        }
    }

    /**
     * Dimmer-based control: the constructor ignores app and passes six touch-area entries, minus,
     * then the slider four times, then plus.
     */
    static class VolumeSlider extends KDimmerControl2
    {
        VolumeSlider(final KPlayer app)
        {
            super(2, false);
            createTouchButtons();
            addTouchAreaComps(new PComponent[] { minus, slider, slider, slider, slider, plus });
        }
    }

    public void longPress(KAction action)
    {
    }

    /**
     * A long press ends exactly like a short one.
     */
    public void releasedLong(KAction action)
    {
        releasedShort(action);
    }

    public void risingEdge(KAction action)
    {
    }

    /**
     * Dispatches on the identity of the event source. Radios set the output; the select-folder
     * button replaces the player with the file browser; a browser action loads the chosen folder
     * when its type is 5 and always returns to the player; the remaining buttons map one-to-one to
     * wrapper calls.
     */
    public void releasedShort(KAction action)
    {
        PComponent source = action.getSource();
        if (source == radioControls[0])
        {
            wrapper.setOutput(1);
        }
        else if (source == radioControls[1])
        {
            wrapper.setOutput(0);
        }
        else if (source == selectDirButton)
        {
            // Video is hidden before mainPanel drops the player page and restored when the browser
            // closes.
            wrapper.showHideVideo(false);
            mainPanel.removeAll();
            if (fileBrowser == null)
            {
                // On the first press, fetches the file application from the shell, activates it
                // and configures its UI; later presses reuse that UI and only refresh its mount
                // information.
                browserApp = ((ApplicationManager) shell).getApplication("CP-FILE", -1);
                browserApp.activate();
                fileBrowser = (KFileBrowser) browserApp.getUI();
                fileBrowser.setFilter(InAndOutManager.SUPPORTED_FOR_OPEN);
                fileBrowser.setMp3Mode(true);
                fileBrowser.addKActionListener(this);
                mainPanel.add(fileBrowser);
            }
            else
            {
                mainPanel.add(fileBrowser);
                fileBrowser.refreshMountInfo();
            }
        }
        else if (source == fileBrowser)
        {
            if (action.getActionType() == 5)
            {
                // Only the first selected path is used, together with its share name; playback
                // stops before the wrapper reloads the folder.
                String selected = fileBrowser.getSelected()[0];
                String shareName = fileBrowser.getSelectedShare();
                File file = new File(selected);
                Logger.debug("File browser selected share: " + shareName);
                Logger.debug("File browser selected path: " + selected);
                if (file != null)
                {
                    wrapper.stop();
                    wrapper.fillInDir(shareName, selected);
                }
            }
            // Every browser action, not only a selection, returns to the player page; the
            // immediate repaint shows it at once.
            mainPanel.removeAll();
            mainPanel.add(playerPanel);
            wrapper.showHideVideo(true);
            mainPanel.paintImmediately();
        }
        else if (source == dirLeftButton)
        {
            Logger.debug("User action, load previous dir");
            wrapper.stop();
            wrapper.prevDir();
        }
        else if (source == dirRightButton)
        {
            Logger.debug("User action, load next dir");
            wrapper.stop();
            wrapper.nextDir();
        }
        else if (source == playerControls[0])
        {
            wrapper.play();
        }
        else if (source == playerControls[1])
        {
            wrapper.stop();
        }
        else if (source == playerControls[2])
        {
            wrapper.pause();
        }
        else if (source == playerControls[3])
        {
            wrapper.rewind();
        }
        else if (source == playerControls[4])
        {
            wrapper.ffd();
        }
        else if (source == playerControls[5])
        {
            wrapper.repeat();
        }
        else if (source == muteButton)
        {
            // Reads the wrapper's mute state, inverts it, writes it back, then mirrors it on the
            // icon and on the slider lock.
            boolean muted = wrapper.getMuted();
            muted = !muted;
            Logger.debug("Setting Mute:  " + muted);
            wrapper.setMuted(muted);
            muteButton.setIcon(muted ? MUTE_ICON : UNMUTE_ICON);
            volumeSlider.setEnabled(!muted);
        }

        // A separate if, outside the else-if chain; a slider action is only logged, while volume
        // changes reach the wrapper through stateChanged.
        if (source == volumeSlider)
        {
            Logger.debug("change volume: " + (volumeSlider).getValue());
        }
    }

    /**
     * Moving the list highlight asks the wrapper to jump to that track index.
     */
    public void highlightChanged(KSelectionList source, int row)
    {
        wrapper.jump(row);
    }

    public void selectionChanged(KSelectionList source, int row, int column, boolean value)
    {
    }

    /**
     * Repaints the slider immediately, then sends its value to the wrapper.
     */
    public void stateChanged(ChangeEvent e)
    {

        Logger.debug("change volume: " + (volumeSlider).getValue() + " from event " + e.getType() + " = "
                + e.getValue());
        volumeSlider.paintImmediately();

        wrapper.setVolume(volumeSlider.getValue());
    }

    public StateNode getState()
    {
        return wrapper.getState();
    }

    void fullSizeVideo()
    {
        wrapper.fullSizeVideo();
    }

    /**
     * A browser whose parent is mainPanel is the one on screen; the player page and video come
     * back without the immediate repaint used in releasedShort.
     */
    public void closeFileBrowserIfOpened()
    {
        if (fileBrowser != null && fileBrowser.getParent() == mainPanel)
        {
            mainPanel.removeAll();
            mainPanel.add(playerPanel);
            wrapper.showHideVideo(true);
        }
    }

    public boolean isScreenSaverSuppressed()
    {
        return wrapper.isScreenSaverSuppressed();
    }

    /**
     * Acts only on "CP-FILE" events after the browser application has been fetched: it takes the
     * application's current UI and applies the same filter, MP3 mode and listener as the first
     * select-folder press.
     */
    public void handleEvent(Event e)
    {
        String type = (String) e.getProperty("configType");
        if (browserApp != null && type.equals("CP-FILE"))
        {
            fileBrowser = (KFileBrowser) browserApp.getUI();
            fileBrowser.setFilter(InAndOutManager.SUPPORTED_FOR_OPEN);
            fileBrowser.setMp3Mode(true);
            fileBrowser.addKActionListener(this);
        }
    }

    /**
     * 1 enables only the panel radio, 2 only the line radio, and any other value both; the current
     * selection is left unchanged.
     */
    public void enableOutDevices(byte enableOutDevice)
    {
        switch (enableOutDevice)
        {
            case 1:
                radioControls[0].setEnabled(false);
                radioControls[1].setEnabled(true);
                break;
            case 2:
                radioControls[0].setEnabled(true);
                radioControls[1].setEnabled(false);
                break;
            default:
                radioControls[0].setEnabled(true);
                radioControls[1].setEnabled(true);
        }
    }
}
