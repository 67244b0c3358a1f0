/*
 * Lets the user bind numbers from 0 to 255 to Sonos items of one kind (stations, shows, favorites
 * or playlists, chosen by the child id) and saves those bindings to the SonosManager. The
 * constructor runs a browse job through the application context's job wait dialog. When that job
 * finishes, it posts initItems to the Qt event loop to build the name list, the number button and
 * its checkbox. configuredFavorites is the working copy shared by all handlers: highlight changes
 * read it through updateNumber, checkbox and numpad edits change it through configureFavorite, and
 * onSaveButtonPressed hands it to the manager. Warnings about reused numbers are posted through
 * the SystemNotifications service.
 */
package com.zennotec.cp.impl.gui.sonos.settings;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KListActionListener;
import com.zennotec.cp.app.gui.basic.KListColumn;
import com.zennotec.cp.app.gui.basic.KListRenderer;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.basic.data.KPoint;
import com.zennotec.cp.app.gui.dialogs.EditFieldDialog;
import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.dialogs.NumpadDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.app.sonos.ConfiguredFavorite;
import com.zennotec.cp.app.sonos.SonosManager;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.impl.gui.sonos.Activator;
import com.zennotec.cp.impl.gui.sonos.Logger;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QGraphicsItem;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class SonosSettingsPanel extends KControlPanel implements SaveButtonPressHandler, KActionListener {

  private static final String TAG = "[SonosSettingsPanel]: ";

  /**
   * Cells are the KLabel elements themselves, so the list shows exactly the labels initItems adds;
   * the column index is ignored.
   */
  private static final KListRenderer LIST_RENDERER = new KListRenderer() { 
	public KScrollableComponent getCellComponent(KList list,
			                                       Object element,
			                                       int column) { 
	  return (KLabel) element;
    }
  };

  /**
   * Left inset of each list label: 8 on 9-inch screens, 10 otherwise.
   */
  private final KInsets LIST_INSETS = new KInsets(0, KUtils.is9Inch() ? 8 : 10, 0, 0);
  
  private static final KInsets CHECKBOX_INSETS_9 = new KInsets(0, 12, 3, 12);
  private static final KInsets CHECKBOX_INSETS_12 = new KInsets(0, 15, 5, 15);
  
  private static final KInsets BUTTON_INSETS_9 = new KInsets(0, 12, 18, 44);
  private static final KInsets BUTTON_INSETS_12 = new KInsets(0, 15, 27, 56);
  /**
   * Right-to-left variants pass the left-to-right insets' right and left values in exchanged
   * positions, which mirrors the button's horizontal padding.
   */
  private static final KInsets BUTTON_INSETS_9_RTL = new KInsets(BUTTON_INSETS_9.top,
                                                                 BUTTON_INSETS_9.right,
                                                                 BUTTON_INSETS_9.bottom,
                                                                 BUTTON_INSETS_9.left);
  private static final KInsets BUTTON_INSETS_12_RTL = new KInsets(BUTTON_INSETS_12.top,
                                                                  BUTTON_INSETS_12.right,
                                                                  BUTTON_INSETS_12.bottom,
                                                                  BUTTON_INSETS_12.left);
  
  protected final int H_PADDING = KUtils.is9Inch() ? 8 : 10;
  protected final int V_PADDING = KUtils.is9Inch() ? 5 : 10;
  protected final QSizeF FULL_CELL_SIZE = 
	  GUIConstants.getCellSize(GUIConstants.getLastCellRow() + 1, 2);
  /**
   * Width of the list column: half of the full cell width after one horizontal padding is taken
   * off.
   */
  protected final int CELL_WITH = ((int) FULL_CELL_SIZE.width() - H_PADDING) / 2;
  
  /**
   * Height left once the application button height is subtracted from the full cell height; the
   * list uses this minus V_PADDING.
   */
  protected final int HEIGHT = 
	  (int) (FULL_CELL_SIZE.height() - GUIConstants.getApplicationButtonSize().height());
  	  
  private KList items = null;
  KPushButton button;
  private KCheckBox checkbox;

  EditFieldDialog dialog;
  
  private String okText;
  /**
   * Working copy of number bindings for favType, edited by the UI and written to SonosManager only
   * on save; each entry's id is the index of its title in the browsed list.
   */
  private List configuredFavorites = null;
  /**
   * Sonos item kind this panel edits, as set in the constructor: 1 stations, 2 shows, 3 favorites,
   * 4 playlists.
   */
  int favType;
  
  SonosManager sonos;
  private ApplicationLocalizer localizer;
  
  public SonosSettingsPanel(final BundleContext bc, 
		                      ApplicationService configuration, 
		                      ApplicationLocalizer localizer, 
		                      String childId,
		                      final ApplicationContext ctx) {
	  
    super("sonos-settings");
    this.sonos = (SonosManager) configuration;
    this.localizer = localizer;
    
    final String titleKey;
    
	// Any child id other than favorites, playlists or shows falls back to stations.
	if (childId.equals(SonosSettingsProvider.FAVORITES_ID)) {
      titleKey = SonosSettingsProvider.FAVORITES_DISPLAY_NAME;
      this.favType = 3;
    } else if (childId.equals(SonosSettingsProvider.PLAYLISTS_ID)) {
      titleKey = SonosSettingsProvider.PLAYLISTS_DISPLAY_NAME;
      this.favType = 4;
    } else if (childId.equals(SonosSettingsProvider.SHOWS_ID)) {
      titleKey = SonosSettingsProvider.SHOWS_DISPLAY_NAME;
      this.favType = 2;
    } else {
      titleKey = SonosSettingsProvider.STATIONS_DISPLAY_NAME;
      this.favType = 1;
    } 
    
    // Browses the Sonos items of favType and keeps only their names, in key-set order; building
    // the UI is posted to the Qt event loop with invokeLater instead of being done inside the job.
    final InterruptableJob job = 
    	new InterruptableJob() {
          public void run() {
			final Map favorites = sonos.browseFavorites(favType);
			final List names = new LinkedList();
            for (Iterator it = favorites.keySet().iterator(); it.hasNext();) {
	          String name  = (String) it.next();
	          names.add(name);
			} 
            QCoreApplication.invokeLater(
            	new QTRunnable() { 
          	      public void safeRun() {
		             initItems(titleKey, (String[]) names.toArray(new String[names.size()]));
		          }
		        });             
          }

          // Interruption does nothing, so the browse call runs to completion.
          public void interrupt() {}
		};
		
	// Starting the wait dialog is also deferred to the Qt event loop, so it happens after the
	// constructor has returned.
	QCoreApplication.invokeLater(
		new QTRunnable() { 
  	      public void safeRun() {
		    ctx.jobWaitDialog(job, 0, "Sonos browse favorites", null, SonosSettingsPanel.this);
		  }
		});     
  }
  
  protected void release() {
    super.release();
  }
  
  /**
   * Called with the browsed names; builds the list and filters the stored bindings to titles that
   * still exist. The number button and checkbox are added only when there is at least one name.
   */
  final void initItems(String titleKey, String[] favoritesNames) {
    // Favorite names
    this.items = 
        new KList(new KListColumn[] { new KListColumn(this.localizer.getLocalizedProperty(titleKey)) }, 
                  LIST_RENDERER,    
                  true);    
    this.items.setBounds(getColumnX(0), 0.0, this.CELL_WITH, this.HEIGHT - this.V_PADDING);    
    ((KComponent) this).add(this.items);
    
    // Values
    this.configuredFavorites = new LinkedList();      
    
    // Stored bindings whose title is not among the browsed names are dropped, and a match takes
    // the index of the first equal name as its id. Example: names [Jazz, Rock] with stored Rock→7
    // and Pop→3 leave one entry, Rock→7, with id 1.
    List temp = this.sonos.getConfiguredFavorites(this.favType);
    
    for (int i = 0; i < temp.size(); i++) {
      ConfiguredFavorite fav = (ConfiguredFavorite) temp.get(i);
        
      for (int j = 0; j < favoritesNames.length; j++) {
        if (fav.getTitle().equals(favoritesNames[j])) {
          fav.setId(j);
          this.configuredFavorites.add(fav);
          break;
        }
      }
    }
    
    KLabel[] labels = new KLabel[favoritesNames.length];    
    for (int i = 0; i < favoritesNames.length; i++) {
	  labels[i] = 
        new KLabel(favoritesNames[i], this.LIST_INSETS, KComponent.ALIGNMENT_LEFT);
    }
    this.items.addElements(labels);
    
    // Moving the highlight refreshes the checkbox and button from the binding of the highlighted
    // title; selection changes are ignored.
    this.items.addKListActionListener(new KListActionListener() {
      public void selectionChanged(KList source, 
                                   int row, 
                                   int column, 
                                   Object element, 
                                   boolean value) {
      }
  
      public void highlightChanged(KList source, 
                                   int row, 
                                   Object element) {
        updateNumber(((KLabel)element).getText());
      }
    });
    
    // The button and checkbox are created only when the list has entries; otherwise both stay
    // null.
    if (this.items.getElementsCount() > 0) {
      this.items.setSelectedRow(0);      
            
      this.okText = this.localizer.getLocalizedProperty("Button.OK");
      boolean isRTL = ((KComponent) this).isRTL();
      
      this.button = new KPushButton((String) null, false, true);    
      ((KComponent) this.button).setSizeInCells(1, 1);
      this.button.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
      this.button.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
      this.button.setVerticalArrangement(false);
      
      KLabeledComponent buttonWithLabel = 
        new KLabeledComponent(this.button, 
                              this.localizer.getLocalizedProperty("Number.display_name"), 
                              2);    
      // The label part of the labeled component serves as the checkbox that turns the binding on
      // or off for the highlighted title.
      this.checkbox = (KCheckBox) buttonWithLabel.getLabel();
      ((KPushButton) this.checkbox).setInsets(KUtils.is9Inch() ? CHECKBOX_INSETS_9 : CHECKBOX_INSETS_12);
                  
      this.button.setInsets(KUtils.is9Inch() ? (isRTL ? BUTTON_INSETS_9_RTL : BUTTON_INSETS_9) 
                                             : (isRTL ? BUTTON_INSETS_12_RTL : BUTTON_INSETS_12));
      KMultipartImage icon = KSkinManager.getImage("06", "115");      
      this.button.setAdditionalIcon(icon);      
      
      // Places the extra icon. In right-to-left layouts it sits at the button's right inset;
      // otherwise it sits at the button width minus half of the right inset plus the icon width.
      // Vertically it is centred.
      int iconX = isRTL ? button.getInsets().right 
                        : (int) (((KComponent) button).getWidth() - 
                                   (button.getInsets().right + icon.getWidth()) / 2);
      int iconY = (int) (((KComponent) button).getHeight() - icon.getHeight()) / 2;
      
      this.button.setAdditionalIconPos(new KPoint(iconX, iconY));    
      ((KComponent) this.button).setFont(KSkinManager.getFont("PushButton", "Font"));
      
      // Shows the binding of row 0, which was just selected.
      updateNumber(favoritesNames[0]);      
      ((KActionComponent) this.button).addKActionListener(this);
      ((KActionComponent) this.checkbox).addKActionListener(this);
      
      // The control goes in column 1, row 0, beside the list in column 0.
      this.addCell(buttonWithLabel, 1, 0);
    }
  }
  
  /**
   * Places a component so its bottom edge lies on the bottom of a one-row control frame: y is the
   * frame top plus the one-row frame height minus the component height.
   */
  private void addCell(KComponent input, int column, int row) {
    QPointF location = GUIConstants.getControlFrameLocation(row , column);
    
    ((QGraphicsItem) input).setPos(location.x(), 
                        location.y() + 
                          GUIConstants.getControlFrameHeight(1) - input.getHeight());
    
    ((KComponent) this).add(input);
  }
  
  /**
   * Looks up the number bound to title for favType. With no binding, the checkbox is cleared, the
   * button is disabled and it shows 0; otherwise the button is enabled and shows the number.
   */
  private void updateNumber(String title) {
    int val = -1;    
    for (int i = 0; i < this.configuredFavorites.size(); i++) {
      ConfiguredFavorite fav = (ConfiguredFavorite) this.configuredFavorites.get(i);
        
      if ((fav.getType() == this.favType) &&
          (fav.getTitle().equals(title))) {
        val = fav.getNumber();
        break;
      }
    }    
    
    this.checkbox.setChecked(val != -1);
    this.button.setEnabled(val != -1);    
    this.button.setText((val == -1) ? "0" : String.valueOf(val));       
  }
  
  /**
   * Rebinds the selected title. -1 removes its binding. Any other number is first taken from
   * whichever entry of favType holds it, and then the title's own binding is replaced. Example:
   * with Jazz→5 and Rock→2, assigning 5 to Rock removes Jazz→5 with a warning, removes Rock→2 and
   * adds Rock→5.
   */
  final void configureFavorite(int number) {
	String title = ((KLabel)this.items.getSelectedElement()).getText();  
	
	if (number == -1) {
	  for (int i = 0; i < this.configuredFavorites.size(); i++) {
	    ConfiguredFavorite fav = (ConfiguredFavorite) this.configuredFavorites.get(i);
        
	    // Removal also requires the id to equal the selected row, so only entries recorded for
	    // this row's position go.
	    if ((fav.getType() == this.favType) && 
		    fav.getTitle().equals(title) &&
		    (fav.getId() == this.items.getSelectedIndex())) {
		  // i-- re-checks the index that the next entry shifted into, so every matching entry is
		  // removed, not just the first.
		  this.configuredFavorites.remove(i--); 
		}
	  }
	  return;
	}
    	
	for (int i = 0; i < this.configuredFavorites.size(); i++) {
      ConfiguredFavorite fav = (ConfiguredFavorite) this.configuredFavorites.get(i);
        
      if ((fav.getType() == this.favType) &&
          (fav.getNumber() == number)) {
        this.configuredFavorites.remove(i);        
        
        // Display warning "repeated numbers"
        postWarning("assign.warning.message");
        break;
      }
	}

	for (int i = 0; i < this.configuredFavorites.size(); i++) {
	  ConfiguredFavorite fav = (ConfiguredFavorite) this.configuredFavorites.get(i);

	  if ((fav.getType() == this.favType) && fav.getTitle().equals(title)) {
	    this.configuredFavorites.remove(i); 
		break;
	  }
	}
	
    // The new entry's id is the selected row, matching how initItems assigns ids.
    ConfiguredFavorite fav = new ConfiguredFavorite();
    fav.setId(this.items.getSelectedIndex());
    fav.setNumber(number);    
    fav.setType(this.favType);
    fav.setTitle(title);    
    this.configuredFavorites.add(fav);    
  }  
  
  // - - SaveButtonPressHandler - - - - - - - - - - - - - - - - - - - - - - - - - -
  
  public void onSaveButtonPressed() throws SaveError {
    // The whole working list goes to the manager here; edits are not stored before this point.
    this.sonos.setConfiguredFavorites(this.favType, this.configuredFavorites);
  }

  // - - KActionListener - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    
  public void risingEdge(KAction action) {
      //empty
  }

  public void longPress(KAction action) {
    //empty
  }
  
  public void releasedLong(KAction action) {    
    // A long release behaves like a short one.
    releasedShort(action);
  }
  
  public void releasedShort(KAction action) {    
    KComponent source = action.getSource();
    // Checking the box binds the lowest free number right away; unchecking removes the binding and
    // disables the button.
    if (source == this.checkbox) {      
      this.button.setEnabled(this.checkbox.isChecked());
      
      if (!this.checkbox.isChecked()) {
    	configureFavorite(-1);  
      } else {
        int num = findFreeNumber();     
        this.button.setText(String.valueOf(num));
        configureFavorite(num);
      }

    } else if (source == this.button) {
      // Pressing the number button opens the numpad dialog to enter a number.
      showDialog();
    }
  }
  
  /**
   * Returns the lowest number from 0 to 255 not used by favType, or 0 when all 256 are taken.
   * Example: with 0, 1 and 3 in use, it returns 2.
   */
  private int findFreeNumber() {
    boolean found = false;
    for (int i = 0; i < 256; i++) {
       found = false;
       for (int j = 0; j < this.configuredFavorites.size(); j++) {
         ConfiguredFavorite fav = (ConfiguredFavorite) this.configuredFavorites.get(j);
         if ((fav.getType() == this.favType) && (fav.getNumber() == i)) {
           found = true;
           break;
         }
       }
       if (!found) {
         return i;
       }
    }
    return 0;
  }
  
  // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
  
  private void showDialog() {
    // The numpad dialog is fetched once and reused; its title is the checkbox text and its OK
    // label is the localized Button.OK.
    if (this.dialog == null) {
      this.dialog = EditFieldDialog.getInstance(false, false);
      ((NumpadDialog) this.dialog).setHeaderTitle(((KPushButton) this.checkbox).getText());
      ((NumpadDialog) this.dialog).setOkButtonText(this.okText);
    }
    // Preloads the dialog with the number currently shown on the button.
    this.dialog.setValue(Integer.parseInt(this.button.getText())); 
    
    // The dialog is shown on a new thread, and its value is read after showDialog returns. The
    // binding is updated on that thread, while the button text change is posted to the Qt event
    // loop.
    new Thread(new Runnable() {
      public void run() {
      
        ((KDialog) SonosSettingsPanel.this.dialog).showDialog(true);
            
        if (SonosSettingsPanel.this.dialog != null) {
          long value = SonosSettingsPanel.this.dialog.getValue();          
          // Clamps to 0 to 255: 300 becomes 255 and -4 becomes 0.
          value = (value < 0) ? 0 : ((value > 255) ? 255 : value);
          final String text = String.valueOf(value);          
          SonosSettingsPanel.this.configureFavorite((int) value);
          
          QCoreApplication.invokeLater(
          	new QTRunnable() { 
            	public void safeRun() {
          			if (SonosSettingsPanel.this.button != null) {
          				SonosSettingsPanel.this.button.setText(text);
          				SonosSettingsPanel.this.button.setTransparent(false);
          			}
          		}
          	});
        }
      }
    }).start();    
  }  
  
  // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    
  private int getColumnX(int column) {
    // X coordinate of the given column in cell row 0.
    return (int) GUIConstants.getCellLocation(0, column).x();
  }  
  
  // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
  
  private void postWarning(String msg) {
    // Looks up SystemNotifications for each warning and releases the reference in finally. When
    // the service is missing, an error is logged and no warning is posted.
    BundleContext bc = Activator.getBc();	
    ServiceReference reference = 
      bc.getServiceReference(SystemNotifications.class.getName());
    try {	
      SystemNotifications notifications = 
          (reference != null) ? (SystemNotifications) bc.getService(reference) 
                              : null;     
      if (notifications == null) {
        Logger.error(2, "SystemNotifications service not available!");
        return;
      }

      notifications.postWarning("CP-SONOS", msg, null, System.currentTimeMillis());      
    } finally {
      if (reference != null) {
        bc.ungetService(reference);
      }
    }    
  }

}
