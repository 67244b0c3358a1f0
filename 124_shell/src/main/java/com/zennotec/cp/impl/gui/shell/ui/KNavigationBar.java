package com.zennotec.cp.impl.gui.shell.ui;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.Clickable;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollPanel;
import com.zennotec.cp.app.gui.basic.KScrollableComponent;
import com.zennotec.cp.app.gui.basic.KShadow;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.impl.gui.shell.Activator;
import com.zennotec.cp.impl.gui.shell.KShellGUI;
import com.zennotec.cp.impl.gui.shell.Logger;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QSizeF;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QGradient;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QImage;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/*********************************************************
 * The navigation bar holds the start button, a scrollable panel with the navigation buttons
 * and a semi-transparent end part drawn over the right end of the bar.<br/><br/>
 * 
 * When buttons are added (using method {@link #addButton(KNavigationButton)}) they are placed one after the other
 * in the main panel.<br/>
 * When a button changes, {@link #recalculateView(KNavigationButton)} re-lays out that button and all the following ones.
 *
 */
public class KNavigationBar extends KPanel implements KSections, KFonts, KImages, KColors, KActionListener
{
	private static final int INITIAL_END_OPACITY = Integer.getInteger("bje.cp.navigationend.initial.opacity", 0);
	private static final int FINAL_END_OPACITY = Integer.getInteger("bje.cp.navigationend.final.opacity", 95);

	private final boolean is9Inch = KUtils.is9Inch();

	/**END PART**/
	/** The end part width. */
	private final int END_PART_WIDTH = is9Inch? 45:81;

	/**NAVIGATION BUTTONS **/
	/** The gap between the top of the start button and its icon. */
	private final int ICON_TOP_OFFSET = is9Inch? 4:10;
	
	/** The horizontal inset of the start button's content. */
	private final int HORIZONTAL_OFFSET = is9Inch? 12:15;
	
	/** the gap between icon and text in the start button. */
	private final int ICON_TEXT_GAP = is9Inch? 0:0;
	
	/** The gap between the top of the navigation bar and the top of a button. */
	private final int BUTTON_TOP_OFFSET = is9Inch? 2:4;

	/** The navigation bar shadow x offset. */
	private final int SHADOW_XOFFSET = is9Inch? 0:0;
	
	/** The navigation bar shadow y offset. */
	private final int SHADOW_YOFFSET = is9Inch? 5:6;
	
	/** The navigation bar shadow blur. */
	private final int SHADOW_BLUR = is9Inch? 5:6;

	/**START PART**/
	/** The start button shadow x offset. */
	private final int START_SHADOW_XOFFSET = is9Inch? 5:6;
	
	/** The start button shadow y offset. */
	private final int START_SHADOW_YOFFSET = is9Inch? 0:0;
	
	/** The start button shadow blur. */
	private final int START_SHADOW_BLUR = is9Inch? 5:6;
	
	/**The color of the line at the bottom of the navigation bar.**/ 
	private final QColor LINE_COLOR = KSkinManager.getColor("Navbar", "Line Color");

	/** The gap between the menu's */
	protected int horizontalGap = 0;
	/** All the menu's except the start button(which is saved independently). */
	protected List buttons = new LinkedList();
	/** Background color that is displayed when a menu is selected. */
	private QColor pressedBackgroundColor;
	/** Background image that is displayed when a menu is selected. */
	private QPixmap pressedBackgroundImage;
	/** Background gradient that is displayed when a menu is selected. */
	private QGradient pressedBackgroundGradient;
	/** The scrollable area where the menu's are placed. */
	private KScrollPanel mainPanel;
	/** The button which handle the start of the application. */
	private KNavigationButton startButton;
	/** The end part of the navigation bar. */
	private KComponent endPart;

	/********************************************************************************/	
	/**Constructs a navigation bar.
	 * 
	 * Initialize the location of the navigation bar.<br/>
	 * Initialize the background of the navigation bar.<br/>
	 * Initialize the navigation items.
	 */
	public KNavigationBar(KShellGUI shellGUI)
	{
		super("Navigation bar");
		QRectF rect2 = GUIConstants.getNavigationBarBounds();
		this.setBounds(rect2);
		/** Initialize the components of the navigationBar */
		initNavigationBar();

		if(Boolean.getBoolean("bje.cp.bg.gradient"))
		{
			// The pressed highlight is as high as a button, which is the bar height less
			// BUTTON_TOP_OFFSET on both sides.
			QGradient g = KSkinManager.getLinearGradient("Navbar", "Button Highlight", 0, 0, 0, (int)rect2.height()-(2*BUTTON_TOP_OFFSET));
			// Both variants are set: false for the menu buttons added later, true for the start
			// button.
			this.setBackgroundPressedGradient(g, false);
			this.setBackgroundPressedGradient(g, true);
			this.setBackground(KSkinManager.getLinearGradient("Navbar", "Background", 0, 0, 0, (int)rect2.height()));
		}
		else
		{
			// The image variant needs a fixed width, so it uses the navigation button size; the
			// gradient variant scales to any width.
			QPixmap pm = KSkinManager.getGradientImage("Navbar", "Button Highlight", (int)GUIConstants.getNavigationButtonSize().width(), (int)rect2.height()-(2*BUTTON_TOP_OFFSET));
			this.setBackgroundPressedImage(pm, false);
			this.setBackgroundPressedImage(pm, true);
			this.setBackground(KSkinManager.getGradientImage("Navbar", "Background", (int)rect2.width(), (int)rect2.height()));
		}

		setGraphicsEffect(KUtils.getShadowEffect(KSkinManager.getColor("Flyout", "Shadow"), SHADOW_XOFFSET, SHADOW_YOFFSET, SHADOW_BLUR));
	}
	/********************************************************************************/	
	/**Before the navigationBar is going to be painted call to the super.<br/>
	 * set the appropriate pen and draw the line.<br/>
	 */
	public void paint(QPainter painter, QStyleOptionGraphicsItem option, QWidget widget) 
	{
		super.paint(painter, option, widget);
		painter.setPen(LINE_COLOR);
		// The line is drawn at y = getHeight(), one pixel below the bar's last row.
		painter.drawLine(0, (int)getHeight(), (int) (getWidth() - 1.0), (int)getHeight());
	}

	/********************************************************************************/
	/** Creates the transparent background image of the end part.
	 * 
	 * The image is created from two images: 
	 * <ul>
	 * 	<li>A gradient image of the end part's width and the navigation bar's height.</li>
	 * 	<li>A transparency image whose opacity grows along the width.</li>
	 * </ul>
	 */
	private QPixmap createTransparentBackgroundImage() 
	{
		/** Get the width and height of the end part. */
		final int width = END_PART_WIDTH;
		// The end part is as high as the whole bar, so the fade has no gap above or below.
		final int height = (int) getHeight();

		/** Create the background brush. */
		QBrush gradientBrush = new QBrush(KSkinManager.getLinearGradient("Navbar", "End Background", 0, 0, 0, (int)getHeight()));

		/** Create the background image. */
		QPixmap backgroundImage = new QPixmap(width, height);
		QPainter painter = new QPainter(backgroundImage);
		// Fills with opaque black first so pixels left uncovered by a partly transparent gradient
		// are not left with undefined pixmap content.
		painter.fillRect(0, 0, width, height, QColor.black);
		painter.fillRect(0, 0, width, height, gradientBrush);
		// The painter must be ended before the pixmap is used again as the target of
		// setAlphaChannel.
		painter.end();

		/* Create the transparency image */
		QImage transparencyImage = new QImage(width, height, QImage.Format.Format_ARGB32);
		for(int i=0; i<width; ++i)
		{
			/** Calculate the current opacity. */
			int currentPart = FINAL_END_OPACITY-INITIAL_END_OPACITY;
			// Opacity grows linearly from INITIAL_END_OPACITY at the left edge towards
			// FINAL_END_OPACITY, as a percentage; with the defaults 0 and 95 and a width of 81,
			// column 40 gets 0 + 40/81*95 = 46.9, rounded to 47.
			int currentTransparency = (int) Math.round(INITIAL_END_OPACITY+((double)i/width*currentPart));
			// Scales the percentage to the 0..255 channel range, e.g. 47% gives
			// round(47*255/100.0) = round(119.85) = 120.
			int currentTransparency1024 = (int) Math.round((currentTransparency*255)/100.0);
			// The same byte goes into all four ARGB channels, so the pixel is a grey whose value
			// equals its alpha; the & 255 keeps each channel to one byte even if the system
			// properties push the percentage outside 0..100.
			int pixelColor = (currentTransparency1024 & 255) << 24 | (currentTransparency1024 & 255) << 16 | (currentTransparency1024 & 255) << 8 | (currentTransparency1024 & 255);


			for(int j=0; j<height; ++j)
			{
				transparencyImage.setPixel(i, j, pixelColor);
			}
		}

		/* Set alpha */
		QPixmap pixmap = QPixmap.fromImage(transparencyImage);
		// The grey transparency image becomes the alpha channel of the gradient image, so the end
		// part fades in from the left edge instead of covering the buttons under it with a hard
		// edge.
		backgroundImage.setAlphaChannel(pixmap);        
		return backgroundImage;
	}
	/********************************************************************************/	
	/** Releases the references held by the navigation bar. */
	protected void release()
	{
		this.pressedBackgroundColor = null;
		this.pressedBackgroundGradient = null;
		this.mainPanel = null;
		this.startButton = null;

		if(this.buttons!=null)
		{
			this.buttons.clear();
			this.buttons = null;
		}
		super.release();
	}
	/********************************************************************************/	
	/** Sets the pressed background color of the menu's, or of the start button if <i>special</i> is true. */
	public void setBackgroundPressedColor(QColor background, boolean special)
	{
		if(!special)
		{
			this.pressedBackgroundColor = background;
			for(int i=0; i<this.buttons.size(); ++i)
			{
				((KNavigationButton)this.buttons.get(i)).setPressedBackground(pressedBackgroundColor);
			}
		}
		else
		{
			this.startButton.setPressedBackground(background);
		}
	}
	/********************************************************************************/	
	/** Sets the pressed background gradient of the menu's, or of the start button if <i>special</i> is true. */
	public void setBackgroundPressedGradient(QGradient gradient, boolean special) 
	{
		if(!special)
		{
			this.pressedBackgroundGradient = gradient;
			for(int i=0; i<this.buttons.size(); ++i)
			{
				((KNavigationButton)this.buttons.get(i)).setPressedBackground(pressedBackgroundGradient);
			}
		}
		else
		{
			this.startButton.setPressedBackground(gradient);
		}
	}
	/********************************************************************************/
	/** Sets the pressed background image of the menu's, or of the start button if <i>special</i> is true. */
	public void setBackgroundPressedImage(QPixmap image, boolean special)
	{
		if(!special)
		{
			this.pressedBackgroundImage = image;
			for(int i=0; i<this.buttons.size(); ++i)
			{
				((KNavigationButton)this.buttons.get(i)).setPressedBackground(pressedBackgroundImage);
			}
		}
		else
		{
			this.startButton.setPressedBackground(image);
		}
	}
	/********************************************************************************/	
	/**Initializes all the navigationBar's components.<br/>
	 * The <b>START_BUTTON</b>, the main panel and the <b>END_PART</b> are created and added.<br/>
	 * This method is called during the construction of navigationBar.
	 */
	private void initNavigationBar()
	{
		QSizeF startButtonSize = GUIConstants.getStartButtonSize();

		{
			/**START BUTTON*/
			this.startButton = new KNavigationButton(false);

			startButton.setIcons("001", true);
			startButton.setBounds(0.0, 0.0, startButtonSize.width(), startButtonSize.height());
			startButton.setToggled(true);
			startButton.setShowLockIcon(false);

			/** Set the buttons text and icon offsets. */
			startButton.setInsets(new KInsets(ICON_TOP_OFFSET, HORIZONTAL_OFFSET, 0, HORIZONTAL_OFFSET));
			startButton.setIconGap(ICON_TEXT_GAP);

			/** Add a drop shadow. */
			KShadow shadow = KUtils.getShadowEffect(KSkinManager.getColor("Flyout", "Shadow"), START_SHADOW_XOFFSET, START_SHADOW_YOFFSET, START_SHADOW_BLUR);
			startButton.setGraphicsEffect(shadow);

			/** Set the start button background image. */
			if(Boolean.getBoolean("bje.cp.bg.gradient"))
			{
				startButton.setBackground(KSkinManager.getLinearGradient("Navbar", "Start Background", 0, 0, 0, (int)startButton.getHeight()));
			}
			else
			{
				startButton.setBackground(KSkinManager.getGradientImage("Navbar", "Start Background", (int)startButtonSize.width(), (int)startButtonSize.height()));
			}
			startButton.setPressedFont(KSkinManager.getFont("Navbar", "Selected Font"));

			/** Adding the start button to the navigation bar. */
			startButton.setFont(KSkinManager.getFont("Navbar", "Selected Font"));
			// Passing true registers the start button as a listener without adding it to the
			// buttons list or the main panel; it is added to the bar itself on the next line.
			this.addButton(startButton, true);
			this.add(startButton);
		}
		/****************************************************************************/
		/**The panel where all the menu button are placed*/
		{
			this.mainPanel = new KScrollPanel();
			// The main panel fills the width to the right of the start button.
			mainPanel.setBounds(startButtonSize.width() ,  0.0, getWidth()-startButtonSize.width(), getHeight());
			mainPanel.setInnerBounds(1.0, 1.0, getWidth()-startButtonSize.width(), getHeight());

			/**add the main panel to the navigation bar*/
			this.add(this.mainPanel);
		}

		{
			/**END PART */
			/** Create the end part of the navigation bar with a transparent background image */
			this.endPart = new EndPart();
			// The end part sits at the right end of the bar, over the right end of the main panel,
			// not beside it.
			this.endPart.setBounds(getWidth() - END_PART_WIDTH, 0.0, END_PART_WIDTH, getHeight());
			this.endPart.setBackground(createTransparentBackgroundImage());


			/** The end part must be drawn over the navigation bar buttons */
			endPart.setZValue(5.0);

			/** Add the end part */
			this.add(endPart);
		}



	}
	/********************************************************************************/
	/** Registers the button; unless it is a special button, it also gets the pressed background and is added to the view. */
	public void addButton(KNavigationButton menu, boolean specialButtons)
	{
		if(Logger.isDebugOn()) Logger.debug("NAVBAR add button "+menu+" in "+this.hashCode());
		try
		{
			if(!specialButtons)
			{			
				if(this.pressedBackgroundGradient!=null)
				{
					menu.setPressedBackground(pressedBackgroundGradient);
				}
				else if(this.pressedBackgroundImage!=null)
				{
					menu.setPressedBackground(pressedBackgroundImage);
				}
				else if(this.pressedBackgroundColor!=null)
				{
					menu.setPressedBackground(pressedBackgroundColor);
				}
			}

			/** Add the ActionListener */
			menu.addKActionListener(this);

			/** Add the menu to the view. */
			if(!specialButtons)addButtonToView(menu);
		}catch(Throwable t)
		{
			Logger.error(t.toString(), t);
		}
	}
	/********************************************************************************/
	/** Add the menu to the current view, after the menu's already in it.
	 * 
	 * The inner bounds of the main panel are enlarged to hold the new button and the end part.
	 *  
	 *  @param button - the new menu that needs to be added.
	 */
	private void addButtonToView(KNavigationButton button)
	{
		/* Sum the widths of the buttons already in the view.*/
		int buttonWidth = 0;

		for(int i=0; i<this.buttons.size(); ++i)
		{
			KNavigationButton current = (KNavigationButton)this.buttons.get(i);
			// Each button adds its width plus horizontalGap, so the new button starts after the
			// gap of the last one; the sum is cut to int on each step.
			buttonWidth = (int) (buttonWidth + (current.getWidth() + this.horizontalGap));
		}
		/****************************************************************************/
		this.mainPanel.setInnerBounds(1.0, 1.0, buttonWidth+button.getWidth()+END_PART_WIDTH, getHeight());

		/** Set the height and location of the new button. */
		button.setHeight(getHeight()-(2*BUTTON_TOP_OFFSET));
		// Buttons are placed left to right in list order, so the list order is the display order
		// and must be kept whenever buttons are removed or added again.
		button.setLocation(buttonWidth, BUTTON_TOP_OFFSET);

		/** Add the new button. */
		buttons.add(button);
		this.mainPanel.add(button);
	}
	/********************************************************************************/
	/** Sets the localized text of the start button, shortened with dots if it does not fit. */
	public void initConfiguration()
	{
		String txt = Activator.getLocalizedString("BUTTON_START");
		
		/** Calculate the width of the three dots. */		
		final int threeDotssize = (int) startButton.getFontMetrics().width("...");
				
		/** Check if the text should be changed by length. */
		boolean shouldChangeTextByLen = false;
		// The loop body runs at most once, as the cut text is at most 12 characters long.
		while(txt.length()>12)
		{
			txt = txt.substring(0, 12);
			shouldChangeTextByLen = true;
		}
		
		int maxWidth = (int) (startButton.getWidth()-2*HORIZONTAL_OFFSET);

		// Text cut by length always gets the dots, even if it would now fit, so the user can tell
		// it was shortened.
		if (shouldChangeTextByLen || startButton.getFontMetrics().width(txt) > maxWidth)
		{
			/* check size of the given text */
			while (startButton.getFontMetrics().width(txt) + threeDotssize > maxWidth)
			{
				/* remove character */
				txt = txt.substring(0, txt.length() - 1);
			}
			// The dots go at the reading end of the text: on the left in right-to-left layouts,
			// otherwise on the right.
			if(startButton.isRTL()) txt = "..."+txt; else txt = txt+"...";
		}
		
		this.startButton.setText(txt);
		// The same text is set for both toggle states, so the start button does not change label
		// when toggled.
		this.startButton.setToggleText(txt);
	}
	/********************************************************************************/
	/** Selects the link (start button, button or menu item) of the application instance.
	 * 
	 * @return true if the link was found, false otherwise.
	 */
	public boolean selectLink(String applicationType, int instanceID)
	{
		/**Welcome application has no folio*/
		if("CP-WELCOME".equals(applicationType) && instanceID == -1)
		{
			KNavigationBar.this.startButton.setToggledState(true);
			this.mainPanel.scrollToChild(0);
			return true;
		}

		/**Run on all the visible buttons*/
		for(int i = 0; i< this.buttons.size(); i++)
		{
			KNavigationButton current = (KNavigationButton) this.buttons.get(i);
			// The first button with a match wins; later buttons are not checked.
			if(selectLink(current, applicationType, instanceID)) return true;
		}
		return false;
	}
	/********************************************************************************/
	/** Selects the link of the application instance in the given menu (its button or a menu item). */
	private boolean selectLink(KNavigationButton menu, String applicationType, int instanceID)
	{
		/* Check if the button of menu item is the selected one */
		if (applicationType.equals(menu.getApplicationType()) && menu.getInstanceId() == instanceID)
		{
			menu.setToggledState(true);
			return true;
		}
		/* This is menu, check menu items */
		for (int k = 0; k < menu.getMenuItemSize(); k++)
		{
			KMenuItem menuItem = menu.getMenuItem(k);
			/** Get the menu item's applicationID and folio id. */
			String checkApplication = menuItem.getApplicationType();
			int checkFolio = menuItem.getInstanceId();

			/* If menu item is found stop */
			if (applicationType.equals(checkApplication) && checkFolio == instanceID)
			{
				// A match in a menu item toggles the owning button with the index of the item.
				menu.setToggledState(true, k);
				return true;
			}
		}

		return false;
	}
	/********************************************************************************/
	/** Get the link(button or menu item) title.
	 * 
	 * @param applicationType - the applicationType of the link that is searched.
	 * @param instanceID - the folio id of the link that is searched.
	 * 
	 * @return the link(button or menu item) title or null if the link isn't found.
	 */
	public String getLinkTitle(String applicationType, int instanceID)
	{
		KPushButton button = getLink(applicationType, instanceID);
		return button!=null? button.getText():null;
	}
	/********************************************************************************/
	/** Get the link(button or menu item) that has the applicationType and the folio id.
	 * 
	 * @param applicationType - the applicationType of the link that is searched.
	 * @param instanceID - the folio id of the link that is searched.
	 * 
	 * @return the link(button or menu item) or null if the link isn't found.
	 */
	public KPushButton getLink(String applicationType, int instanceID)
	{
		/** Run on all the buttons*/
		if(buttons!=null)
		{
			for(int i = 0; i< buttons.size(); i++)
			{
				KNavigationButton current = (KNavigationButton) buttons.get(i);
				KPushButton button = getLink(current, applicationType, instanceID);
				if(button!=null)return button;
			}
		}
		return null;
	}
	/********************************************************************************/
	/** Get the link(button or menu item) that has the applicationType and the folio id.
	 * 
	 * @param menu - the menu where the link is searched(either its button or menu item).
	 * @param applicationType - the applicationType of the link that is searched.
	 * @param instanceID - the folio id of the link that is searched.
	 * 
	 * @return the link(button or menu item) or null if the link isn't found.
	 */
	private KPushButton getLink(KNavigationButton menu, String applicationType, int instanceID)
	{
		/** Check if the button of menu item is the selected one*/
		if(applicationType.equals(menu.getApplicationType()) && menu.getInstanceId() == instanceID) return menu;

		/**This is menu, check menu items*/
		for(int k=0; k<menu.getMenuItemSize(); ++k)
		{
			KMenuItem menuItem = menu.getMenuItem(k);
			/** Get the menu item's applicationID and folio id. */
			String checkApplication = menuItem.getApplicationType();
			int checkFolio = menuItem.getInstanceId();
			/** if menu item is found stop. */
			if(applicationType.equals(checkApplication) && checkFolio == instanceID) return menuItem;
		}
		return null;
	}
	/********************************************************************************/				
	/** Sets the access level for the links of the application with the applicationType and the folio id,
	 * and re-lays out the buttons from the first one whose access level changed.
	 */
	public void checkAccessLevels(String applicationType, int instanceID, int accessLevel)
	{
		if(buttons == null)return;
		// The start button is not in the buttons list, so the welcome application's access level
		// is set on it directly.
		if(applicationType.equals("CP-WELCOME"))
		{
			startButton.setAccessLevel(accessLevel);
		}

		int firstModified = -1;
		for(int i=0; i<buttons.size(); ++i)
		{
			KNavigationButton current = (KNavigationButton) buttons.get(i);
			// Every button is checked even after one changed, so all matching menu items get the
			// new level; only the first changed index is kept, since re-laying out from it also
			// moves all later buttons.
			if(checkAccessLevels(accessLevel, current, applicationType, instanceID, current.getSize()) && firstModified==-1)
			{
				firstModified = i;
			}
		}

		/**Recalculate the buttons starting from the first one that was modified.*/
		if(firstModified!=-1) recalculateView(firstModified, false);	
	}
	/********************************************************************************/
	/** Recalculate the navigation bar starting from the navigation button that is changed.
	 * 
	 * @param changedButton - the button that is changed. 
	 */
	public void recalculateView(KNavigationButton changedButton)
	{
		if(isDisposed())return;
		/** Get the button index. */
		int index = buttons.indexOf(changedButton);
		/**Check if the button is found*/
		if(index!=-1)
		{
			if(Logger.isDebugOn()) Logger.debug("calculate nav bar from "+index);
			recalculateView(index, false);			
		}
	}
	/********************************************************************************/
	/** Recalculate the navigation bar: remove and then add the removed buttons(the first one is resized).
	 * 
	 * @param fromIndex - the button index to start the recalculation from.
	 * @param isMenuRemoved - true if a menu was removed, in which case no button is resized.
	 */
	private void recalculateView(int fromIndex, boolean isMenuRemoved)
	{
		/**remove the buttons*/
		KNavigationButton removedButtons[] = new KNavigationButton[buttons.size() - fromIndex];
		int locationX = 0;

		// Removes every button from fromIndex on, keeping their order in removedButtons, so they
		// can be laid out again from the new x of fromIndex.
		while(buttons.size() > fromIndex)
		{
			KNavigationButton button = (KNavigationButton)buttons.remove(fromIndex);
			removedButtons[locationX] = button;
			mainPanel.remove(button);
			locationX++;
		}

		// Only the first removed button is resized, as it is the one that changed; after a menu
		// removal the button now at fromIndex did not change, so it keeps its size. If fromIndex
		// equals the list size the array is empty and this line throws.
		if(!isMenuRemoved)	removedButtons[0].setSize(removedButtons[0].getUpdatedSize());

		/**add the buttons*/
		for(int i = 0; i<removedButtons.length; i++)
		{
			addButtonToView(removedButtons[i]);
		}
	}

	/********************************************************************************/
	/** Sets the access level for the links of the application with the applicationType and the folio id in the menu.
	 * 
	 * @return true if the access level of the menu's button changed, false otherwise.
	 */
	private boolean checkAccessLevels(int accessLevel, KNavigationButton menu, String applicationType, int instanceID, QSizeF correctSizes)
	{
		/**Check if the button of menu item is the selected one*/
		if(applicationType.equals(menu.getApplicationType()) && menu.getInstanceId() == instanceID)
		{
			/** Check accesses level.*/
			final int oldLevel = menu.getAccessLevel();
			final int newLevel = accessLevel;
			menu.setAccessLevel(newLevel);
			// Returns true only when the button's own level changed; a change in menu items only
			// never triggers a new layout.
			if(oldLevel!=newLevel)return true;
			return false;
		}
		/**This is menu, check menu items*/
		for(int k=0; k<menu.getMenuItemSize(); ++k)
		{
			KMenuItem menuItem = menu.getMenuItem(k);
			/** Get the menu item's applicationID and folio id.*/
			String checkApplication = menuItem.getApplicationType();
			int checkFolio = menuItem.getInstanceId();
			/**update the matching menu item*/
			if(applicationType.equals(checkApplication) && checkFolio == instanceID)
			{
				menuItem.setAccessLevel(accessLevel);
			}
		}
		return false;
	}
	/********************************************************************************/
	/** Checks if the navigation bar contains the button.
	 * 
	 * @param menu - the button to check.
	 *
	 * @return true if the navigation bar contains the button, false otherwise.
	 */
	protected boolean containsButton(KNavigationButton menu)
	{
		return this.buttons.contains(menu);	
	}
	/********************************************************************************/	
	/** Adds a new navigation button to the navigation bar.
	 * 
	 * @param button - the button to add.
	 */
	public void addButton(KNavigationButton button)
	{
		// A button already in the list is logged and ignored, so it is never laid out twice.
		if(containsButton(button))
		{
			String msg = "Already added navigation menu "+buttons;
			Logger.error(msg, new IllegalArgumentException(msg));
			return;
		}
		if(Logger.isDebugOn()) Logger.debug("Add menu: "+button);
		((KComponent)button).setSize(button.getUpdatedSize());
		addButton(button, false);
	}
	/********************************************************************************/	
	/**Removes the <i>menu</i> from the navigation bar's buttons.<br/>
	 * This doesn't dispose the button.
	 * 
	 * @param menu - the navigation menu which needs to be removed.
	 */
	public void removeMenu(KNavigationButton menu)
	{
		if(Logger.isDebugOn()) Logger.debug("removed menu: "+menu);

		/**Recalculate buttons sizes and location*/
		int index = buttons.indexOf(menu);

		this.mainPanel.remove(menu);
		buttons.remove(menu);
		menu.removeKActionListener(this);

		/**Recalculate all the next buttons*/
		recalculateView(index, true);
	}
	/********************************************************************************/
	/** Removes all the push button's from the navigation menu.<br/> */	
	public synchronized void removeAll() 
	{
		if(Logger.isDebugOn()) Logger.debug("Remove all buttons from navigation bar");
		// Walks the list backwards, detaching listeners and deactivating any application; the
		// buttons are not disposed.
		for(int i = buttons.size()-1; i>=0 ; i--)
		{
			/** Get the button and remove its action listener. */
			KNavigationButton button = (KNavigationButton)buttons.get(i);
			button.removeKActionListener(this);
			/** If the button has an application deactivate it.*/
			ApplicationGUI _panel = button.getApplicationGUI();
			if(_panel!=null) _panel.deactivate();
			if(Logger.isDebugOn()) Logger.debug("REMOVING(not disposing) BUTTON "+button);
		}
		/**Remove all buttons.*/
		buttons.clear();
		mainPanel.removeAll();
		if(Logger.isDebugOn()) Logger.debug("REMOVED ALL");
	}
	/********************************************************************************/
	/**Returns the font of the start button*/
	public QFont getButtonFont()
	{
		return startButton.getFont();
	}
	/********************************************************************************/
	public void risingEdge(KAction action){}
	/********************************************************************************/
	public void longPress(KAction action) 
	{
		Object source = action.getSource();
		if(source == this.startButton)
		{
		}
	}
	/********************************************************************************/
	public void releasedLong(KAction action)
	{
		handleEvent(action);
	}
	/********************************************************************************/
	public void releasedShort(KAction action) 
	{
		handleEvent(action);
	}
	/********************************************************************************/
	/**react to the release of the buttons: the start button shows the welcome application.
	 * 
	 * @param action - the release action.*/
	private void handleEvent(KAction action)
	{
		if(action.getSource() == this.startButton)
		{
			Activator.showApplication("CP-WELCOME", -1);
		}
	}
	/**Returns the position of the specified menu button.*/
	protected int getIndexOfMenuButton(KNavigationButton button)
	{
		return this.buttons.indexOf(button);
	}
	/********************************************************************************/
	/** Get the button global center position.
	 * 
	 * @param button - the button to calculate its center.
	 * @return the button center in global position.
	 */
	protected QPointF getButtonCenter(KNavigationButton button)
	{
		QPointF center = button.scenePos();
		// scenePos is the top-left corner of the button in scene coordinates; adding half the
		// width and height gives the center.
		center.setX(center.x()+(button.getWidth()/2.0));
		center.setY(center.y()+(button.getHeight()/2.0));
		return center;
	}

	/********************************************************************************/
	/** Get the start button.
	 * 
	 * @return the start button.
	 */
	public KNavigationButton getStartButton()
	{
		return this.startButton;
	}
	/********************************************************************************/
	/**Returns the current state of the navigation bar.<br/>
	 * The center of the start button and the center and instance id of each button are saved.
	 * 
	 */
	public StateNode getState()
	{
		/* Create the ConfigNode  */		
		StateNode navbarConfiguration = new StateNode();

		/* Set the name of the navigation bar  */
		navbarConfiguration.setName("NAV_BAR");

		/* Save the start button center  */
		QPointF position = getButtonCenter(this.startButton);
		navbarConfiguration.setProperty("@DS_START_BUTTON_X", new Integer((int)position.x()));
		navbarConfiguration.setProperty("@DS_START_BUTTON_Y", new Integer((int)position.y()));

		for(int i=0; i<this.buttons.size(); ++i)
		{
			/**Create a config node for the button*/
			StateNode buttonConfiguration = new StateNode();
			// Child names count from 1 and follow the display order.
			buttonConfiguration.setName("CONTAINER"+(i+1));

			/**get the button*/
			KNavigationButton button = (KNavigationButton) this.buttons.get(i);

			/**Save the button location*/
			position = getButtonCenter(button);

			buttonConfiguration.setProperty("@DS_X", new Integer((int)position.x()));
			buttonConfiguration.setProperty("@DS_Y", new Integer((int)position.y()));
			buttonConfiguration.setProperty("@DS_$ID", new Integer(button.getInstanceId()));

			/**Add the current button*/
			navbarConfiguration.addChild(buttonConfiguration);
		}

		return navbarConfiguration;
	}
	/****************************************************************************************/	
	private void mouseEvent()
	{
		KMenu.closeOpenedMenu(false);
	}
	/****************************************************************************************/
	/** Closing the opened menu */
	public void mousePressEvent(QGraphicsSceneMouseEvent event)
	{
		try
		{
			mouseEvent();
		}catch(Throwable t)
		{
			Logger.error("Exception in mousePressEvent: "+this, t); //$NON-NLS-1$
		}
	}
	/****************************************************************************************/
	public void mouseReleaseEvent(QGraphicsSceneMouseEvent event)
	{
		try
		{
			mouseEvent();
		}catch(Throwable t)
		{
			Logger.error("Exception in mouseReleaseEvent: "+this, t); //$NON-NLS-1$
		}
	}
	/****************************************************************************************/
	/** The end part of the navigation bar. */
	private static class EndPart extends KLabel implements Clickable
	{
		/** Plays a tick only if a navigation button lies under the given point. */
		public boolean playTickAt(int x, int y)
		{
			QGraphicsScene scene = KUtils.getScene();
			QPointF globalPosition = this.mapToScene(x, y);
			// Every scene item under the point is checked, so a button beneath the end part still
			// counts although the end part is drawn on top of it.
			java.util.List<QGraphicsItem> items = scene.items(globalPosition);
			for(Iterator iterator = items.iterator(); iterator.hasNext();)
			{
				Object object = iterator.next();
				if(object instanceof KNavigationButton)
				{
					return true;
				}
			}
			return false;
		}
	}
}
