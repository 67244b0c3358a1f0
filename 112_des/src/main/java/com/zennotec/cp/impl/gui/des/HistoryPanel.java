/*
 * Shows the stored history events as a five-column list under a header that holds a back button
 * and an edit button. Pressing edit switches to an edit mode: it shows a second header with export
 * and delete-all buttons, hides the edit button, and shows a per-row remove column. Deletions go
 * to the DESApplication first and then to the list. When the list becomes empty, edit mode is
 * undone and the main panel is shown. Export hands the screen to the FBHandler panel, and
 * returnToHistory or returnToInitialState brings the history view back. Most methods use
 * components created in initGUI, so it must run after the bounds are set and before anything else.
 */
package com.zennotec.cp.impl.gui.des;

import com.zennotec.cp.app.des.DESApplication;
import com.zennotec.cp.app.des.DESHistoryEvent;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.sys.utils.DateUtils;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSize;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QPixmap;

/**
 * Panel displaying the event history and FB models sharing.
 *
 */
public class HistoryPanel extends KControlPanel implements KActionListener, KListActionListener {

  public static final String HEADLINE_FONT_COLOR       = "Header Foreground";

  /**
   * These sizes depend on whether KUtils reports a 9-inch screen, with the smaller value used on
   * that screen.
   */
  private final int    HEADER_HEIGHT        = (KUtils.is9Inch() ? 30 : 45);

  private final int    BUTTON_WIDTH         = (KUtils.is9Inch() ? 44 : 56);

  private final int    HEADER_TEXT_LEFT_PADDING = (KUtils.is9Inch() ? 12 : 15);
  private final int    HEADER_TEXT_WIDTH        = (KUtils.is9Inch() ? 700 : 894);

  /**
   * Widths of the five list columns, in order: station name button, last activity text, snapshot
   * thumbnail, timestamp, and remove button.
   */
  private final int [] LIST_COLUMNS         = (KUtils.is9Inch() ? new int [] { 346, 258, 71, 147,  20 } : new int [] { 346, 258, 71, 119,  20 });

  final QSize THUMB_SIZE = (KUtils.is9Inch() ? new QSize(47,36) :new QSize(76,58));


  /**
   * Both arrays are built in initGUI. TWO_SEPARATORS frames the back and edit buttons in normal
   * mode, and ONE_SEPARATOR is used in edit mode, when the edit button is removed.
   */
  private QLine[] TWO_SEPARATORS;
  private QLine[] ONE_SEPARATOR;

  private QPixmap backIcon  = KSkinManager.getImage("08", "005").getFrame(0);
  private QPixmap editIcon  = KSkinManager.getImage("08", "006").getFrame(0);
  private QPixmap closeIcon = KSkinManager.getImage("08", "002").getFrame(0);


  /**
   * Frames 1 and 0 of the same skin image mark events as new or already seen in column 0.
   */
  QPixmap iconOld = KSkinManager.getImage("08", "004").getFrame(0);
  QPixmap iconNew = KSkinManager.getImage("08", "004").getFrame(1);
  private static final String RESOURCE_CONNECT = "Label.Connect";
  private static final String RESOURCE_DISMISS = "Label.Dismiss";
  private static final String RESOURCE_OPEN_DOOR = "Label.OpenDoor";
  private static final String RESOURCE_SWITCH_LIGHT = "Label.SwitchLight";
  private static final String RESOURCE_MISSED = "Label.Missed";


  private GUIImpl appGUI;
  private KControlPanel header;
  private KPageTitle pageTitle;
  private KPushButton backButton;
  private KPushButton editButton;
  KList historyList;

  KPushButton exportButton;
  KPushButton deleteAllButton;
  private KListColumn col5;

  HistoryDetailsDialog detailsDialog;
  FBHandler fbHandler;


  /**
   * Create a History details panel
   * @param pageTitle 
   */
  public HistoryPanel(GUIImpl app, KPageTitle pageTitle) {
    super("History DES Panel", true);
    appGUI = app;
    this.pageTitle = pageTitle;
    this.detailsDialog = new HistoryDetailsDialog();
    // The FBHandler keeps a reference back to this panel and uses the application context.
    fbHandler = new FBHandler(this, app.ctx);
  }


  public DESApplication getRealApp() {
    return appGUI.realApp;
  }


  @Override
  public void setBounds(QRectF bounds) {
    super.setBounds(bounds);
    // Gives the export panel the same bounds, so it covers this panel exactly when it is made
    // visible.
    fbHandler.getPanel().setBounds(bounds);
  }

  void initGUI() {

    header = new KControlPanel("NotificationCenterHeader",false);

    boolean isRTL = header.isRTL();

    header.setBounds(0, 0, getWidth(), HEADER_HEIGHT);
    header.setBackground(KSkinManager.getLinearGradient("SelectionList", "Headline Background", 0, 0, 0, HEADER_HEIGHT));
    KLabel title = new KLabel();
    title.setBounds(0, 0, HEADER_TEXT_WIDTH, HEADER_HEIGHT);
    title.setHorizontalAlignment(ALIGNMENT_LEFT);
    title.setVerticalAlignment(ALIGNMENT_VCENTER);
    title.setFont(KSkinManager.getFont("Dialog", "Headline Font"));
    title.setForeground(KSkinManager.getColor("Dialog", HEADLINE_FONT_COLOR));
    title.setText(appGUI.localizer.getLocalizedProperty("Button.History").toUpperCase());
    title.setTextInsets(new KInsets(0, HEADER_TEXT_LEFT_PADDING, 0, HEADER_TEXT_LEFT_PADDING));
    header.add(title);
    // Each separator sits just beside its button. For example, with a 9-inch width of 800 and no
    // RTL, separators fall at 754 and 708, while the back and edit buttons start at 756 and 710.
    // With RTL, they fall at 44 and 89, right after the buttons placed at 0 and 45.
    int separator1X =  isRTL ?  BUTTON_WIDTH: (int)getWidth()-BUTTON_WIDTH-2;
    int separator2X =  isRTL ?  2*BUTTON_WIDTH+1:(int)getWidth()-2*BUTTON_WIDTH-4;

    QLine line1 = new QLine(separator1X, 0, separator1X, HEADER_HEIGHT);
    QLine line2 = new QLine(separator2X, 0, separator2X, HEADER_HEIGHT);
    ONE_SEPARATOR = new QLine[] { line1 };
    TWO_SEPARATORS = new QLine[] { line1, line2 };
    header.setSeparators(TWO_SEPARATORS);
    add(header);

    exportButton = new KPushButton(appGUI.localizer.getLocalizedProperty("Button.Export"));
    exportButton.setIcon(KSkinManager.getImage("08", "018"));
    exportButton.setHorizontalAlignment(ALIGNMENT_HCENTER);
    exportButton.addKActionListener(this);
    exportButton.setRTL(true);
    exportButton.addKActionListener(this);
    exportButton.setHighlighted(true);



    deleteAllButton = new KPushButton(appGUI.localizer.getLocalizedProperty("Button.DeleteAll"));
    deleteAllButton.setIcon(KSkinManager.getImage("08", "003"));
    deleteAllButton.setHorizontalAlignment(ALIGNMENT_HCENTER);
    deleteAllButton.addKActionListener(this);
    deleteAllButton.setRTL(true);
    deleteAllButton.addKActionListener(this);
    deleteAllButton.setHighlighted(true);


    KListColumn col1 = new KListColumn("", LIST_COLUMNS[0]);
    KListColumn col2 = new KListColumn("", LIST_COLUMNS[1]);
    KListColumn col3 = new KListColumn("", LIST_COLUMNS[2]);
    KListColumn col4 = new KListColumn("", LIST_COLUMNS[3]);
    // The remove column stays hidden until edit mode is entered.
    col5 = new KListColumn("",null, LIST_COLUMNS[4], true );
    historyList = new KList( new KListColumn[] {col1, col2, col3, col4, col5 }, 
        new KListRenderer(){

      public void updateCellComponent(KList list, Object element, int column, KScrollableComponent component) {
        if(column ==0){
          KPushButton but0 = (KPushButton)component;
          DESHistoryEvent event = (DESHistoryEvent)element;
          but0.setIcon(event.isNew() ? iconNew : iconOld);
        }

      }


      public KScrollableComponent getCellComponent(KList list, Object element, int column) {
        // Stays null for column 2 when the event has no snapshot file or the file does not load
        // into a pixmap, leaving that cell without a component.
        KScrollableComponent comp = null;
        DESHistoryEvent event = (DESHistoryEvent)element;

        switch(column){
        case 0:
          KPushButton but0 = new KPushButton(event.getStationName(), event.isNew() ? iconNew : iconOld );
          but0.setHorizontalAlignment(ALIGNMENT_LEFT);
          but0.setVerticalAlignment(ALIGNMENT_VCENTER);
          but0.setPropagateMouseEvents(true);
          comp = but0;
          break;
        case 1:
          KLabel label1 = new KLabel(getLastActivity(event));
          comp = label1;
          break;
        case 2: 
          String snapShotFile = event.getFirstSnapshot();
          if(snapShotFile != null){
            QPixmap image = new QPixmap(snapShotFile);
            if(!image.isNull()){
              // Thumbnails are scaled to THUMB_SIZE, for example 47x36 on a 9-inch screen.
              image = image.scaled(THUMB_SIZE);
              KLabel label2 = new KLabel(image);

              label2.setHorizontalAlignment(ALIGNMENT_HCENTER);
              label2.setVerticalAlignment(ALIGNMENT_VCENTER);
              comp = label2;
            }
          }
          break;
        case 3:
          KLabel label3 = new KLabel(DateUtils.getDateTimeStamp(event.getTimestamp(), true));
          label3.setHorizontalAlignment(ALIGNMENT_RIGHT);
          comp = label3;
          break;
          
        case 4:
          // Each remove button carries its own event, so buttonClicked can delete exactly that
          // row. Its listener is the enclosing panel.
          RemoveButton but4 = new RemoveButton(KSkinManager.getImage("08", "003").getFrame(1), event);
          but4.addKActionListener(HistoryPanel.this);
          but4.setTransparent(false);
          comp = but4;
          break;
        default:
          break;
        }

        return comp;
      }

      public boolean isVisibleHeader() { return false; }

      public boolean hasShadowEffect() {
        return true;
      }

      public boolean hasSize3() {
        return true;
      }

      @Override
      public int getInsetBetweenColumns(int column) {
        if(historyList.isRTL()){
          if( column == 0){
            return 0;
          }
        }
        else{
          if( column == 4){
            return 0;
          }
        }
        return super.COLUMN_INSETS.left;
      }

      @Override
      public int getInsetBetweenRows() {
        return 0;
      }

      // The export and delete-all buttons live only in the second header, which is hidden outside
      // edit mode.
      public KScrollableComponent[] getSecondHeaderComponents(KList list) {
        return new KScrollableComponent[]{exportButton, deleteAllButton};
      }

      public int[] getSecondHeaderWidths(KList list) {
        return new int[]{1,1};
      }

    }, true);


    // The list fills the whole area below the header.
    historyList.setBounds(0, HEADER_HEIGHT, getWidth(), getHeight()-HEADER_HEIGHT);
    // Starts in normal mode, with no second header.
    historyList.setSecondHeaderVisible(false);
    historyList.addKListActionListener(this);


    // Widens the title to the full list width. The back and edit buttons added later are laid over
    // its right or left end.
    title.setWidth(historyList.getWidth());
    col5.setVisible(false);

    backButton = new KPushButton(backIcon, false);
    backButton.setSize(BUTTON_WIDTH, HEADER_HEIGHT);
    backButton.setLocation(isRTL ? 0 : getWidth() - BUTTON_WIDTH, 0);
    backButton.setHorizontalAlignment(ALIGNMENT_RIGHT);
    backButton.setVerticalAlignment(ALIGNMENT_TOP);
    if(KUtils.is9Inch()){
      backButton.setInsets(new KInsets(5, 0, 0, 12));
    }
    else{
      backButton.setInsets(new KInsets(9, 0, 0, 15));
    }
    backButton.addKActionListener(this);
    // Must come after historyList exists, because setComponentFocussed reads brushes from list
    // column 0.
    setComponentFocussed(backButton,true);
    header.add(backButton);

    editButton = new KPushButton(editIcon, false);
    editButton.setSize(BUTTON_WIDTH, HEADER_HEIGHT);
    editButton.setLocation(isRTL ? BUTTON_WIDTH+1 : getWidth() - 2 * BUTTON_WIDTH-2, 0);
    editButton.setHorizontalAlignment(ALIGNMENT_RIGHT);
    editButton.setVerticalAlignment(ALIGNMENT_TOP);
    if(KUtils.is9Inch()){
      editButton.setInsets(new KInsets(5, 0, 0, 12));
    }
    else{
      editButton.setInsets(new KInsets(9, 0, 0, 15));
    }
    editButton.addKActionListener(this);
    setComponentFocussed(editButton,false);
    header.add(editButton);

    add(historyList);
  }

  /**
   * Activity codes 1 to 4 map to dismiss, connect, switch light and open door. Any other code, 0
   * included, is shown as missed.
   */
  static String getLastActivity(DESHistoryEvent event) {
    switch(event.getActivity()){
    
    case 1: 
      return GUIImpl.localizer.getLocalizedProperty(RESOURCE_DISMISS);
    case 2: 
      return GUIImpl.localizer.getLocalizedProperty(RESOURCE_CONNECT);
    case 3: 
      return GUIImpl.localizer.getLocalizedProperty(RESOURCE_SWITCH_LIGHT);
    case 4: 
      return GUIImpl.localizer.getLocalizedProperty(RESOURCE_OPEN_DOOR);
    default: 
     return GUIImpl.localizer.getLocalizedProperty(RESOURCE_MISSED);
    }
  }


  /**
   * When focussed, the component gets column 0's pressed brush. Otherwise its current brush is
   * kept as its disabled background, and column 0's normal brush becomes its background.
   */
  void setComponentFocussed(KComponent comp, boolean isFocussed){
    if(isFocussed){
      comp.setBackgroundBrush(historyList.getColumn(0).getPressedBackgroundBrush());
    }
    else{
      comp.setDisabledBackgroundBrush(comp.getBackgroundBrush());  
      comp.setBackgroundBrush(historyList.getColumn(0).getBackgroundBrush());
    }
  }


  /**
   * Rebuilds the title from scratch as the base title plus the history label. This undoes the
   * export label appended by exportAction.
   */
  void updatePageTitle(){
    pageTitle.setText(appGUI.localizer.getTitle());
    pageTitle.appendTitle(appGUI.localizer.getLocalizedProperty("Button.History"));
  }

  void setHistoryEvents(final DESHistoryEvent[] events, final DESHistoryEvent selected ){

    // The job runs the list update on the Qt thread through invokeAndWait, so the wait dialog
    // stays up until the elements are set and the selected row has been scrolled into view.
    final InterruptableJob job = new InterruptableJob() {

      public void run() {
        QCoreApplication.invokeAndWait( new QTRunnable() {

          @Override
          public void safeRun() {
            historyList.setElements(events);
            if(selected != null){
              int row = historyList.setSelectedRow(selected);
              historyList.scrollToChild(row);
            }

          } 
        }) ;
      }

      // Does nothing, so the fill cannot be cut short once started.
      public void interrupt() {
      }
    };
    appGUI.ctx.jobWaitDialog(job, 0, "FillHistory", "" );  
  }

  /**
   * Releases the dialog and the FBHandler and clears appGUI. Most other methods dereference one of
   * these, so none should be called afterwards.
   */
  void deactivate(){
    appGUI = null;
    if(detailsDialog != null){
      detailsDialog.destroy();
      detailsDialog = null;
    }
    if(fbHandler !=null){
      fbHandler.deactivate();
      fbHandler = null;
    }
  }

  public void risingEdge(KAction action) {
  }

  public void longPress(KAction action) {
  }

  /**
   * A long release and a short release both count as a click. Rising edge and long press are
   * ignored.
   */
  public void releasedLong(KAction action) {
    buttonClicked(action);    
  }

  public void releasedShort(KAction action) {
    buttonClicked(action);    
  }

  /**
   * Routes the event by its source. In edit mode, back only leaves edit mode; otherwise it returns
   * to the main panel. Any RemoveButton source deletes the event it carries.
   */
  private void buttonClicked(KAction action) {
    if(action.getSource() == backButton){
      if(historyList.isSecondHeaderVisible()){
        backButton.setIcon(backIcon);
        historyList.setSecondHeaderVisible(false);
        header.setSeparators(TWO_SEPARATORS);
        header.add(editButton);
        header.repaint();
        col5.setVisible(false);
      }
      else{
        appGUI.showMainPanel();
      }
    }
    else if(action.getSource() == editButton){
      // Entering edit mode is the reverse of the reset steps used by back, checkListSize and
      // returnToInitialState.
      historyList.setSecondHeaderVisible(true);
      backButton.setIcon(closeIcon);
      header.setSeparators(ONE_SEPARATOR);
      header.remove(editButton);
      header.repaint();
      col5.setVisible(true);
    }
    else if(action.getSource()== exportButton){
      exportAction();
    }
    else if(action.getSource()== deleteAllButton){
      deleteAllAction();
    }
    else if(action.getSource()instanceof RemoveButton){
      deleteAction(((RemoveButton)action.getSource()).event);
    }
  }


  /**
   * The event is removed from the application store before it leaves the list, and then the list
   * size is checked.
   */
  private void deleteAction(DESHistoryEvent event) {
    appGUI.realApp.deleteHistoryEvent(event);
    historyList.removeElement(event);
    checkListSize();
  }


  private void deleteAllAction() {
    appGUI.realApp.deleteAllHistoryEvents();
    historyList.removeAllElements();
    checkListSize();
  }


  /**
   * Once the last element is gone, the panel leaves edit mode so it reopens in normal mode, then
   * control returns to the main panel.
   */
  private void checkListSize() {
    if(historyList.getElementsCount() == 0){
      //return back
      backButton.setIcon(backIcon);
      historyList.setSecondHeaderVisible(false);
      header.setSeparators(TWO_SEPARATORS);
      header.add(editButton);
      header.repaint();
      col5.setVisible(false);
      appGUI.showMainPanel();
    }
  }


  /**
   * Appends the export label to the page title, shows the FB panel, then starts the FB view.
   * returnToHistory reverses the title and the panel visibility.
   */
  private void exportAction() {
    pageTitle.appendTitle(appGUI.localizer.getLocalizedProperty("Button.Export"));
    appGUI.setFBExportPanelVisible(fbHandler.getPanel(), true);
    fbHandler.showFB();
  }


  /**
   * Delegates to the FBHandler.
   */
  ApplicationGUI[] getChildrenApps() {
    return fbHandler.getChildren();
  }


  void returnToHistory() {
    updatePageTitle();
    appGUI.setFBExportPanelVisible(fbHandler.getPanel(), false);
  }


  /** returns to initial state 
   * 
   */
  void returnToInitialState() {
    // Hides the FB view first, then restores the title and the panel, and finally leaves edit mode
    // if it is active.
    fbHandler.hideFB();
    returnToHistory();
    if(historyList.isSecondHeaderVisible()){
      backButton.setIcon(backIcon);
      historyList.setSecondHeaderVisible(false);
      header.setSeparators(TWO_SEPARATORS);
      header.add(editButton);
      header.repaint();
      col5.setVisible(false);

    }
  }



  public void highlightChanged(KList source, int row, final Object element) {
    // Row highlights are ignored in edit mode, so tapping a row to remove it does not open the
    // details dialog.
    if(historyList.isSecondHeaderVisible()){
      return;
    }
    DESHistoryEvent event = (DESHistoryEvent)element;
    // Marking the event as seen and refreshing the row swaps its icon from new to old.
    event.setNew(false);
    historyList.updateElement(element);

    // The dialog opens later on the Qt thread, after the current highlight handling has finished.
    QCoreApplication.invokeLater( new QTRunnable() {
      @Override
      public void safeRun() { 
        detailsDialog.showDialog((DESHistoryEvent) element);
      }
    });
  }


  @Override
  public void selectionChanged(KList source, int row, int column, Object element, boolean value) {
  }

}
