package com.zennotec.cp.app.radiotv;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.InterruptableJob;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.KFullScreenApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KRadioButton;
import com.zennotec.cp.app.gui.basic.KSlider;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonGroup;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;

import java.util.Vector;

import javazoom.spi.mpeg.sampled.file.IcyListener;
import javazoom.spi.mpeg.sampled.file.MetaInfoGUI;

/**
 * User interface for the web radio and web TV applications. This user interface contains several toggle
 * buttons for the stored stations, a play button, controls for the sound output and the volume, and an info
 * panel that shows the stream meta info or the video.
 */
public class WebRadioTVFullScreen extends KFullScreenApplication
  implements KActionListener, MouseListener, ChangeListener, MetaInfoGUI {
  //Positions and etc. of the buttons
  public static final String TITLE = "TITLE";
  /**
   * Keys used to look up the localized labels of the output radio buttons.
   */
  public static final String LINEOUT = "Button.LineOut";
  public static final String INTERNAL = "Button.Internal";

  public static final int BUTTON_WIDTH = 191;
  public static final int BUTTON_HEIGHT = 49;
  public static final int BUTTON_X = 0;
  public static final int BUTTON_LAST_X = 597;
  public static final int BUTTON_LAST_Y = 297;
  public static final int BUTTON_Y = 27;
  public static final int BUTTON_VERTICAL_GAP = 5;
  public static final int BUTTON_HORIZONTAL_GAP = 8;

  private static final String RADIOTV_LOADING_MESSAGE_DIALOG = "RADIOTV.Message.WAITING_TO_LOAD";

  /**
   * main panel of the GUI
   */
  protected KPanel mainPanel;

  /**
   * KPageTitle with the application name
   */
  protected KPageTitle title;

  /**
   * list of buttons for the most important stations
   */
  protected KToggleButton[] stations;

  /**
   * the currently active button
   */
  protected KToggleButton active;

  /**
   * play button
   */
  protected KToggleButton play;

  /**
   * panel that holds the radio buttons for switching the output
   */
  protected KPanel radioPanel;

  /**
   * Line Out radio button
   */
  protected KRadioButton lineOut;

  /**
   * Panel Speaker radio button
   */
  protected KRadioButton panelSpeaker;

  /**
   * ButtonGroup for the radio button
   */
  protected ButtonGroup radioGroup;

  /**
   * panel that shows the volume controls
   */
  protected KPanel volumePanel;

  /**
   * Volume slider
   */
  protected KSlider volumeSlider;

  /**
   * The mute button
   */
  protected KPushButton muteButton;

  /**
   * The icons for muting and unmuting the system
   */
  private Image UNMUTE_ICON;
  private Image MUTE_ICON;
  private Image UNMUTE_DISABLED_ICON;

  /**
   * panel for presenting the stream meta info and also showing the video.
   */
  protected KPanel infoPanel;

  /**
   * push button for switching to fullscreen
   */
  protected KPushButton switchToFullscreen;

  /**
   * KLabel for displaying a picture.
   */
  protected KLabel picture;

  //meta tag labels, icons and images follow

  private KLabel[] mp3MetaImageLabels;
  private KLabel[] mp3MetaTextLabels;
  private Image[] mp3MetaImages;
  private String[] mp3MetaIcons = {"CP_META_artis", "CP_META_genre", "CP_META_album", "CP_META_song"};

  // station info is used to get URL and station name by index

  private Vector stationsInfo;

  // flag for internet radio application

  protected boolean isRadio = false;

  //backing wrapper
  private RadioTVWrapper wrapper;

  private boolean disposed;

  /**
   * constructor
   */
  public WebRadioTVFullScreen(String appType, int conID, RadioTVWrapper wrapper) {
    super(appType);
    this.wrapper = wrapper;
    // Only the "CP-RADIO" type shows meta info and the picture; the others get the fullscreen
    // button.
    this.isRadio = "CP-RADIO".equals(appType);
  }

  /**
   * 
   * @see KApplication
   */
  public void activate() {
  }

  /**
   * 
   * @see KApplication
   */
  public void deactivate() {
  }

  /**
   * DP actions are not processed by this user interface.
   */
  public void handleRequest(int dpId, Object value) {

  }

  /**
   * @see Application
   */
  public StateNode getState() {
    return null;
  }

  /**
   * 
   * @see KApplication
   */
  public String getName() {
    return "Web radio & TV";
  }

  /**
   * 
   * @see KApplication
   */
  public PComponent getUI() {
    return mainPanel;
  }

  /**
   * Select an ouput device
   *  
   */
  public void selectOutDevice(boolean deviceSpekaer) {
    // A true argument selects line out, despite the parameter's name.
    if (deviceSpekaer) {
      lineOut.setSelected(true);
    } else {
      panelSpeaker.setSelected(true);
    }
  }

  /**
   * Enable one or both output devices
   * @param outDevEnable 
   */
  public void enableOutDevices(byte outDevEnable) {
    // A value of 1 allows only the panel speaker and 2 only line out; every other value enables
    // both.
    switch (outDevEnable) {
      case 1 :
        panelSpeaker.setEnabled(true);
        lineOut.setEnabled(false);
        break;
      case 2 :
        panelSpeaker.setEnabled(false);
        lineOut.setEnabled(true);
        break;
      default :
        panelSpeaker.setEnabled(true);
        lineOut.setEnabled(true);
    }
  }

  /**
   * Set the default volume.
   *  
   */
  public void setDefaultVolume(byte volume) {
    volumeSlider.setValue(volume);
  }

  /**
   * @param interval
   */
  public void setReconnectInterval(int interval) {

  }

  /**
   * see RadioTVWrapper
   */
  public void setStations(Vector info, int stationIndex) {
    stationsInfo = info;
    // info holds a name and a URL for each station, so 6 entries make 3 stations. There are only
    // 10 buttons, so more than 20 entries fail at stations[10].
    int stationsCount = info.size() / 2;

    // fill the stations names    
    for (int i = 0; i < stationsCount; i++) {
      String name = (String) info.elementAt(2 * i);

      stations[i].setVisible(true);
      stations[i].setNormalText(name);
      stations[i].setToggledText(name);
    }
    // hide remaining station buttons
    for (int i = stationsCount; i < 10; i++) {
      stations[i].setVisible(false);
    }

    // select the given station
    if (stationIndex != -1) {

      // The given index must be below the station count; -1 means no station is selected and
      // leaves play disabled.
      active = stations[stationIndex];
      active.setToggled(true);

      // enable the play button
      play.setEnabled(true);
    }
  }

  /**
   * 
   * @see RadioTVWrapper
   */
  public void setSelectedStation(int index, boolean updateButton) {
    play.setEnabled(true);
    // The wrapper is told about the new station before playback is stopped.
    wrapper.stationChanged(index);
    togglePlayButton(false);
    clearMetaInfo();

    // When the user pressed the button, mousePressed has already set active, so only programmatic
    // changes update it here.
    if (updateButton) {
      // select the station
      active = stations[index];
      active.setToggled(true);
    }
    //stop any playback
    wrapper.stop();
  }

  /**
   * @see RadioTVWrapper
   */
  protected void togglePlayButton(boolean start) {
    // Meta or playback callbacks can arrive after dispose, when play is null.
    if (disposed)
      return;

    //toggle the play button    
    play.setToggled(start);
    if (!isRadio) {
      switchToFullscreen.setEnabled(start);
    }
  }

  /**
   * @see KApplication
   */
  public void init() {
    //main panel
    mainPanel = new KPanel(null, "Web radio/TV panel");
    mainPanel.setBounds(0, 0, 788, 346);
    //title
    title = new KPageTitle(getLocalizedProperty(TITLE), Insets.getInsets(2, 0, 9, 4));
    mainPanel.add(title);
    Image back = ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app");
    Color ch = LookAndFeel.getLFColor("Defaults", "Highlight Background");
    int xoffset = 0;
    int yoffset = 27;
    int ystep = 54;
    int xstep = 199;
    stations = new KToggleButton[10];
    int buttonWidth = 191;
    int buttonHeight = 49;
    Logger.debug(((DefaultCPConfigurable) this).getType() + " gui initted");
    // set up station buttons
    for (int i = 0; i < stations.length; i++) {

      stations[i] = new KToggleButton();
      // Buttons fill two columns of five: button 7 (i=6) is in column 1, row 1, at x 199, y 81.
      stations[i].setBounds(xoffset + (i / 5) * xstep, yoffset + (i % 5) * ystep, buttonWidth, buttonHeight);
      stations[i].setNormalText("Station " + (i + 1));
      stations[i].setToggledText("Station " + (i + 1));
      stations[i].setBackgroundImage(back);
      stations[i].setToggledBackgroundColor(ch);

      stations[i].addKActionListener(this);
      stations[i].addMouseListener(this);
      stations[i].activateOnRisingEdge(true);
      mainPanel.add(stations[i]);
    }
    //activate the first button
    active = stations[0];

    //radioButton panel
    radioPanel = new KPanel(null, "Radio panel");
    radioPanel.setBounds(0, 297, 390, 49);
    radioPanel.setBackgroundImage(back);
    radioPanel.setBackgroundImageDrawStyle(5);

    //create the mute icons
    MUTE_ICON = ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_mute");

    UNMUTE_ICON = ImageManager.getImage("10_applicationfunctions-CP_APP", "def", "CP_CF_APP_volume");

    UNMUTE_DISABLED_ICON = ImageManager.getImage("10_applicationfunctions-CP_APP", "dis", "CP_CF_APP_volume");

    radioGroup = new ButtonGroup();

    //create line out radio button
    lineOut = new KRadioButton();
    lineOut.addKActionListener(this);
    lineOut.setBounds(0, 0, 191, 49);
    radioGroup.add(lineOut);

    lineOut.setAdditionalIcon(UNMUTE_ICON);

    lineOut.setText(getLocalizedProperty(LINEOUT));

    lineOut.setEnabled(true);
    lineOut.setSelected(true);

    radioPanel.add(lineOut);

    //create the panel speaker radio button
    panelSpeaker = new KRadioButton();
    panelSpeaker.addKActionListener(this);
    panelSpeaker.setBounds(199, 0, 191, 49);
    radioGroup.add(panelSpeaker);
    panelSpeaker.setText(getLocalizedProperty(INTERNAL));

    panelSpeaker.setEnabled(true);
    panelSpeaker.setSelected(false);

    radioPanel.add(panelSpeaker);

    mainPanel.add(radioPanel);

    //play button
    play = new KToggleButton();
    // Without the fullscreen button, the radio's play button takes the full 390 width of the right
    // column.
    play.setBounds(398, 243, (isRadio ? 390 : 191), 49);
    play.setPressedBackground(ch);
    play.setBackgroundImage(back);
    play.setNormalImage(ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_play"));
    play.setToggledImage(ImageManager.getImage("09_control-frames-CP_CF_HCF", "def", "CP_CF_HCF_stop"));
    play.setDisabledIcon(ImageManager.getImage("09_control-frames-CP_CF_HCF", "dis", "CP_CF_HCF_play"));
    play.setDisabledSelectedIcon(ImageManager.getImage("09_control-frames-CP_CF_HCF", "dis", "CP_CF_HCF_play"));
    play.addKActionListener(this);
    play.setEnabled(false);
    play.setToggled(false);
    mainPanel.add(play);

    //switch to fullscreen button
    if (!isRadio) {
      switchToFullscreen = new KPushButton("Fullscreen", null, false, false);
      switchToFullscreen.setBounds(597, 243, 191, 49);
      switchToFullscreen.setEnabled(false);
      switchToFullscreen.addKActionListener(this);
      mainPanel.add(switchToFullscreen);
    }

    //create right bottom panel for the audio
    KPanel volumePanel = new KPanel(null, "Right Bottom Panel");
    volumePanel.setBackgroundImage(back);
    volumePanel.setBackgroundImageDrawStyle(5);
    // The panel aligns with the play button's x (398), below it.
    volumePanel.setBounds(play.getX(), 297, 390, 49);

    //create mute toggle button
    muteButton = new KPushButton(null, UNMUTE_ICON, false);
    muteButton.setIcon(wrapper.getMuted() ? MUTE_ICON : UNMUTE_ICON);
    muteButton.setDisabledIcon(UNMUTE_DISABLED_ICON);
    muteButton.setBounds(0, 0, 63, 49);
    muteButton.addKActionListener(this);
    volumePanel.add(muteButton);

    //create the volume slider
    volumeSlider = new KSlider();
    // The slider direction follows the system property bje.cp.rtl.user.
    volumeSlider.setRightToLeft(Boolean.getBoolean("bje.cp.rtl.user"));
    volumeSlider.setBounds(64, 0, 326, 49);
    volumeSlider.addChangeListener(this);
    volumePanel.add(volumeSlider);

    mainPanel.add(volumePanel);

    //create the info panel
    infoPanel = new KPanel(null, "Info panel");
    // The info panel spans the right column from y 27 to 238, just above the play button at 243.
    infoPanel.setBounds(play.getX(), BUTTON_Y, 390, 211);
    initInfoPanel();
    mainPanel.add(infoPanel);
    //register for listening info meta tags and the screenshots
    IcyListener.getInstance().registerMetaInfoGUI(this);
  }

  private void initInfoPanel() {
    int ydiff = 22;
    // only the radio shows meta info and a picture
    if (isRadio) {
      //load mp3 icons and images
      mp3MetaImages = new Image[mp3MetaIcons.length];
      for (int i = 0; i < mp3MetaIcons.length; i++) {
        mp3MetaImages[i] = ImageManager.getImage("22_multimedia-info-CP-MC", mp3MetaIcons[i]);
      }
      // add mp3 icon labels
      int x = 0;
      int y = ydiff;
      // Four labels, in the order artist, genre, album, song, match mp3MetaIcons and the indexes
      // used by the setIcy and setSong methods.
      mp3MetaImageLabels = new KLabel[4];
      mp3MetaTextLabels = new KLabel[4];
      Color col = LookAndFeel.getLFColor("EditField", "Label Color");
      int imageheight = 20;

      for (int i = 0; i < mp3MetaImageLabels.length; i++) {
        mp3MetaImageLabels[i] = new KLabel();
        mp3MetaImageLabels[i].setIcon(mp3MetaImages[i]);
        mp3MetaImageLabels[i].setBounds(x, y - 20, imageheight, imageheight);
        infoPanel.add(mp3MetaImageLabels[i]);

        mp3MetaTextLabels[i] = new KLabel("");
        // Each row is 44 pixels apart. The text starts 25 pixels in and is 361 wide, which leaves
        // 4 pixels at the right of the 390-wide panel.
        mp3MetaTextLabels[i].setBounds(imageheight + 5, y - ydiff + 3, 390 - (4 + imageheight + 5), ydiff);
        mp3MetaTextLabels[i].setHorizontalAlignment(2);
        mp3MetaTextLabels[i].setVerticalAlignment(1);
        // Only the last row, the song title, is kept to a single line.
        mp3MetaTextLabels[i].setWordwrap(((i == (mp3MetaImageLabels.length - 1))) ? false : true);
        mp3MetaTextLabels[i].setForeground(col);
        infoPanel.add(mp3MetaTextLabels[i]);
        y += ydiff * 2;
      }
      // add the picture (mp3 screenshot)
      picture = new KLabel("");
      // These main panel coordinates are converted into info panel coordinates.
      picture.setBounds(597 - infoPanel.getX(), BUTTON_Y - infoPanel.getY(), 191, 191);
      picture.setBackgroundImage(null);
      picture.setBackgroundImageDrawStyle(5);
      picture.setBorder(new LineBorder(LookAndFeel.getLFColor("Defaults", "Highlight Background")));
      infoPanel.add(picture);
    }
  }

  /**
   * returns the video parent panel for media paint
   */
  public KPanel getVideoParent() {
    return infoPanel;
  }

  /**
   * @see KApplication
   */
  public void dispose() {
    // Setting disposed first makes late meta callbacks and togglePlayButton return early.
    this.disposed = true;
    // unregister meta tag gui
    IcyListener.getInstance().registerMetaInfoGUI(null);
    // remove video pane from layout so can be gc-ed properly
    if (mainPanel != null && wrapper != null) {
      KPanel video = wrapper.getVideoPane();
      // The video pane belongs to the wrapper and lives longer than this GUI, so it is detached
      // before the main panel is disposed.
      if (video != null && video.getParent() != null) {
        video.setVisible(false);
        video.getParent().remove(video);
      }
    }

    super.dispose();
    if (mainPanel != null) {
      mainPanel.dispose();
      mainPanel = null;
    }
    // After this point wrapper is null; any handler called later would throw.
    wrapper = null;
    Logger.debug(((DefaultCPConfigurable) this).getType() + " gui disposed");

    //null instance objects
    title = null;

    stations = null;

    active = null;

    play = null;

    radioPanel = null;

    lineOut = null;

    panelSpeaker = null;

    radioGroup = null;

    volumePanel = null;

    volumeSlider = null;

    muteButton = null;

    infoPanel = null;

    //switch to fullscreen button
    switchToFullscreen = null;

    //picture
    picture = null;

    //metainfo        
    mp3MetaImageLabels = null;

    mp3MetaTextLabels = null;

    mp3MetaImages = null;

    mp3MetaIcons = null;

  }

  public void longPress(KAction action) {
  }

  public void risingEdge(KAction action) {
  }

  /**
   * 
   * @see com.zennotec.cp.app.gui.basic.KActionListener
   * @see com.zennotec.cp.app.gui.basic.KAction
   */
  public void releasedLong(KAction action) {
    // A long release is handled exactly like a short one.
    releasedShort(action);
  }

  public void releasedShort(KAction action) {
    PComponent source = action.getSource();
    // Play has to be checked before the generic KToggleButton branch, because it is a
    // KToggleButton too.
    if (source.equals(play)) {
      //stop any pending reconnect
      wrapper.stopReconnect();
      // The toggle state has already changed here, so toggled means the user asked to start.
      if (play.isToggled()) {
        int stationIndex = -1;
        // find the active station
        for (int i = 0; i < stations.length; i++) {
          // active was set by mousePressed, which runs before the release.
          if (stations[i].equals(active)) {
            stationIndex = i;
            break;
          }
        }
        // have selected station
        if (stationIndex != -1) {
          // get selected station address
          String stationAddress = (String) stationsInfo.elementAt(2 * stationIndex + 1);
          final String stationLink = stationAddress;
          String stationName = (String) stationsInfo.elementAt(2 * stationIndex);
          InterruptableJob job = new InterruptableJob() {
            public void run() {
              //start playing  
              wrapper.play(stationLink);
            }

            public void interrupt() {
              wrapper.interrupt();
            }
          };
          // start waitdialog for 500 milis to start the updating
          ((ApplicationWrapper) wrapper).jobWaitDialog(job, 500, "Starting Station " + stationName,
            RADIOTV_LOADING_MESSAGE_DIALOG);
        }
      } else {
        //stop playback
        wrapper.stop();
      }
    }
    //switch mute button icon
    else if (source.equals(muteButton)) {
      // The mute state is read from the wrapper, not from the icon, so both stay in step.
      boolean isMuted = wrapper.getMuted();
      isMuted = !isMuted;
      Logger.debug("Setting Mute:  " + isMuted);
      // change mute status
      wrapper.setMuted(isMuted);
      muteButton.setIcon((isMuted) ? MUTE_ICON : UNMUTE_ICON);

    }
    // check for station buttons
    else if (source instanceof KToggleButton) {
      int stationIndex = -1;
      //select the station
      for (int i = 0; i < stations.length; i++) {
        if (source.equals(stations[i])) {
          stationIndex = i;
          break;
        }
      }
      // current station is not already playning one
      if (stationIndex != wrapper.getCurrentStationIndex()) {
        //stop any reconnects pending
        wrapper.stopReconnect();

        if (stationIndex != -1) {
          this.setSelectedStation(stationIndex, false);
        }
      }

    }
    // check for output select radio buttons
    else if (source.equals(lineOut)) {
      wrapper.switchSoundOutput(true, true);
    } else if (source.equals(panelSpeaker)) {
      wrapper.switchSoundOutput(false, true);
    } else if (source.equals(switchToFullscreen)) {
      wrapper.fullSizeVideo(true);
    }

  }

  /**
   * 
   * @see com.zalnoren.mgui.event.MouseListener
   * @see com.zalnoren.mgui.event.MouseEvent
   */
  public void mouseClicked(MouseEvent me) {
  }

  /**
   * 
   * @see com.zalnoren.mgui.event.MouseListener
   * @see com.zalnoren.mgui.event.MouseEvent
   */
  public void mouseEntered(MouseEvent me) {
  }

  /**
   * 
   * @see com.zalnoren.mgui.event.MouseListener
   * @see com.zalnoren.mgui.event.MouseEvent
   */
  public void mouseExited(MouseEvent me) {
  }

  /**
   * 
   * @see com.zalnoren.mgui.event.MouseListener
   * @see com.zalnoren.mgui.event.MouseEvent
   */
  public void mouseReleased(MouseEvent me) {
  }

  /**
   * 
   * @see com.zalnoren.mgui.event.MouseListener
   * @see com.zalnoren.mgui.event.MouseEvent In order to change the station selection
   */
  public void mousePressed(MouseEvent me) {
    // Only the station buttons register this listener, so the cast holds.
    KToggleButton sel = (KToggleButton) me.getSource();
    // toggle off
    active.setToggled(false);
    // The old button is repainted at once so two stations never look toggled together.
    active.paintImmediately();
    // activate the current
    active = sel;
  }

  /**
   * 
   * @see ChangeListener
   */
  public void stateChanged(ChangeEvent arg0) {
    // update the volume
    wrapper.setVolume(volumeSlider.getValue());
  }

  /**
   * Starts playing the provided station index
   * 
   * @param stationIndex
   */
  public void startStation(int stationIndex) {
    // deactivate play button
    play.setEnabled(false);
    // toggle off previous
    active.setToggled(false);
    active.paintImmediately();
    // select the new station
    setSelectedStation(stationIndex, true);
    active.paintImmediately();
    // Playback is started on the caller's thread with no wait dialog, and play stays disabled
    // until it returns.
    play.setSelected(true);
    //get current station
    String stationURL = (String) stationsInfo.elementAt(2 * stationIndex + 1);
    // start playing
    wrapper.play(stationURL);
    //reactivate play button
    play.setEnabled(true);
  }

  /**
   * set the station name
   */
  public void setIcyName(String name) {
    if (disposed || !isRadio)
      return;
    // Each meta setter writes only when the wrapper allows meta info, and only to its fixed row.
    if (wrapper.allowedMetaInfo()) {
      mp3MetaTextLabels[0].setText(name);
    }
  }

  /**
   * set the station genre
   */
  public void setIcyGenre(String genre) {
    if (disposed || !isRadio)
      return;
    if (wrapper.allowedMetaInfo()) {
      mp3MetaTextLabels[1].setText(genre);
    }
  }

  /**
   * set the station URL
   */
  public void setStreamURL(String URL) {
    if (disposed || !isRadio)
      return;
    if (wrapper.allowedMetaInfo()) {
      mp3MetaTextLabels[2].setText(URL);
    }
  }

  /**
   * set the song title
   */
  public void setSongTitle(String song) {
    if (disposed || !isRadio)
      return;
    if (wrapper.allowedMetaInfo()) {
      mp3MetaTextLabels[3].setText(song);
    }
  }

  /**
   * set the mute button status
   * 
   * @param muted
   */
  public void setMuteIcon(boolean muted) {
    muteButton.setIcon(((muted) ? MUTE_ICON : UNMUTE_ICON));
  }

  public void clearMetaInfo() {
    // clear the current meta tags from labels
    if (isRadio && mp3MetaTextLabels != null) {
      for (int i = 0; i < mp3MetaTextLabels.length; i++) {
        mp3MetaTextLabels[i].setText("");
      }
    }
  }

}
