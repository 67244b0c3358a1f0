package com.zennotec.cp.app.cs.impl;

import com.zennotec.cp.app.gui.AccessControl;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.image.ImageGroups;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.gui.image.ImageTypes;
import com.zennotec.cp.app.shell.KShell;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Vector;

/**
 * Handles all functionality related to the rooms in the floor layout View.
 */
public class KFloorLayout extends KPanel implements MouseListener, KSections,
		KColors, KFonts, KImages, ImageGroups, ImageTypes {

	private Vector rooms;
	private KRoom roomPressed;
	
	private Font textFont;
	private Color textColor;
	private Color highlightColor;
	
	private Image openWindowImage;
	private Image lightOnImage;
	private Image lightOffImage;
	private Image lockedImage;
	private Image unlockedImage;
	private KControlScreenImpl controlScreen;	

	private int gap = 6;
	
	/**
	 * Construct a new blank KFloorLayout
	 * 
	 */
	public KFloorLayout(KControlScreenImpl controlScreen) {
		super();
		this.controlScreen = controlScreen;
		roomPressed = null;
		rooms = new Vector();

		textFont = LookAndFeel.getLFFont("Floorplan View", "Font");
		textColor = LookAndFeel.getLFColor("Floorplan View",
				"Text Color");
		highlightColor = LookAndFeel.getLFColor("Floorplan View",
				"Highlight Background");

		openWindowImage = ImageManager.getImage("21_state-display-floorplan-CP_SDF",
				"CP_SDF_window");
		lightOnImage = ImageManager.getImage("21_state-display-floorplan-CP_SDF",
				"CP_SDF_light");
		lightOffImage = ImageManager.getImage("21_state-display-floorplan-CP_SDF",
				"CP_SDF_unconnect");
		lockedImage = ImageManager.getImage("02_navigationbar-CP_NB", "pin",
				"CP_NB_pin-locked");
		unlockedImage =
		    ImageManager.getImage("02_navigationbar-CP_NB", "pin", "CP_NB_pin-unlocked");

		addMouseListener(this);
	}
	
	/**
	 * Adds a room to the given layout. The coordinates x and y are relative
	 * to the top left corner
	 *
	 * @param id roomID of the room
	 * @param name name of the room to be displayed
	 * @param x x coordinate relative to the top left corner
	 * @param y y coordinate relative to the top left corner
	 * @param width width of the room in the floorplan
	 * @param height height of the room in the floorplan
	 * @param linkID screen with last ID live data
	 * @param fontSize font size
	 * @param alignment alignment of name on the room
	 * @param textColor font color
	 * @param accessLevel pin level for the room
	 */
	public void addRoom(int id, String name, int floor, int x, int y,
						int width, int height, int linkID, int fontSize,
						int alignment, Color textColor, int accessLevel) {
		Font font = textFont;

		if (fontSize != -1)
		    font = Env.getShared().getFont(textFont.getName(),
						   fontSize, textFont.getStyle());

		rooms.add(new KRoom(id, name, floor, x, y, width, height, linkID, font,
							alignment, textColor, accessLevel));
	}
	

	/**
	 * Sets the roomState display flag for the specified room
	 *
	 * @param roomID the data point roomID of the room
	 * @param roomState the room state flag
	 */
	public void setRoomStateDisplay(int roomID, int roomState) {
		// Only the first room with a matching id is updated, and an unknown id changes nothing but
		// still repaints.
		for (int i = 0; i < rooms.size(); i++) {
			KRoom room = (KRoom) rooms.elementAt(i);
			if (room.id == roomID) {
				room.stateDisplay = roomState;
				break;
			}
		}

		repaint();
	}


	/**
	 * Sets the roomState light flag for the specified room
	 *
	 * @param roomID the data point roomID of the room state
	 * @param roomState the roomState boolean state
	 */
	public void setRoomLight(int roomID, boolean roomState) {
		for (int i = 0; i < rooms.size(); i++) {
			KRoom room = (KRoom) rooms.elementAt(i);
			if (room.id == roomID) {
				room.isLightOn = roomState;
				break;
			}
		}

		repaint();
	}


	/**
	 * Sets the roomState window flag for the specified room
	 *
	 * @param roomID the data point roomID of the room State
	 * @param roomState the roomState boolean state
	 */
	public void setRoomWindow(int roomID, boolean roomState) {

		for (int i = 0; i < rooms.size(); i++) {
			KRoom room = (KRoom) rooms.elementAt(i);
			if (room.id == roomID) {
				room.isWindowOpen = roomState;
				break;
			}
		}

		repaint();
	}
	

	/**
	 * Sets the accessLevel of the specified room
	 *
	 * @param roomID the data point roomID of the room
	 * @param accessLevel the access level of the room
	 */
	public void setRoomAccessLevel(int roomID, int accessLevel) {
		for (int i = 0; i < rooms.size(); i++) {
			KRoom room = (KRoom) rooms.elementAt(i);
			if (room.id == roomID) {
				room.accessLevel = accessLevel;
				break;
			}
		}

		repaint();
	}


	/**
	 * Returns the total number of rooms in the layout
	 *
	 * @return number of rooms
	 */
	public int getRoomsCount() {
		return rooms.size();
	}
	/**
	 * MouseListener interface implementation
	 *
	 * @param e mouse event that had occurred
	 */
	public void mouseClicked(MouseEvent e) {
	}


	/**
	 * MouseListener interface implementation
	 *
	 * @param e mouse event that had occurred
	 */
	public void mouseEntered(MouseEvent e) {
	}


	/**
	 * MouseListener interface implementation
	 *
	 * @param e mouse event that had occurred
	 */
	public void mouseExited(MouseEvent e) {
	}


	/**
	 * MouseListener interface implementation. Highlights the pressed room
	 *
	 * @param e mouse event that had occurred
	 */
	public void mousePressed(MouseEvent e) {
		// A press outside every room clears the highlight.
		roomPressed = null;
		for (int i = 0; i < rooms.size(); i++) {
			KRoom room = (KRoom) rooms.elementAt(i);
			if ((room != null) && room.contains(e.getPoint())) {
				roomPressed = room;
				break;
			}
		}
		repaint();
	}


	/**
	 * MouseListener interface implementation. Opens the screen linked to the
	 * pressed room, or clears the highlight.
	 *
	 * @param e mouse event that had occurred
	 */
	public void mouseReleased(MouseEvent e) {
		if ((roomPressed != null) && roomPressed.contains(e.getPoint())) {
			// If the screen did not open, for example because access was denied, the highlight is
			// removed.
			if (!roomPressed.showScreen()) {
				roomPressed = null;
				this.repaint();
			}
		} else {
			roomPressed = null;
			this.repaint();
		}
	}
	

	/**
	 * Re-implemented to do additional drawing
	 *
	 * @param g the graphics context to paint on
	 */
	protected void paintComponent(Graphics g) {

		super.paintComponent(g);

		g.setFont(textFont);
		g.setColor(textColor);
		
		// The right-to-left setting is read again on every paint, so changes to the system
		// property take effect on the next repaint.
		this.rightToLeft = Boolean.getBoolean("bje.cp.rtl.user");
		for (int i = 0; i < rooms.size(); i++) {
			KRoom room = (KRoom) rooms.elementAt(i);
			room.drawRoom(g);
		}
	}

	/**
	 * Used internally to store room information for drawing
	 */
	private class KRoom {
		Rectangle area;		
		String name;
		int id;
		int linkID;
		
		boolean isWindowOpen;
		boolean isLightOn;
		int accessLevel;
		/**
		 * 1 shows no icons, 2 shows the window icon, 3 the light icon, and 4 both.
		 */
		int stateDisplay = 1;

		int floor = 0;
		Font font = null;
		int alignment = -1;
		Color textColor = null;;
		
		public KRoom(int id, String name, int floor, int x, int y, int width,
					 int height, int linkID, Font textFont, int alignment,
					 Color textColor, int accessLevel) {
			area = new Rectangle(x, y, width, height);
			this.floor = floor;
			this.id = id;
			this.linkID = linkID;
			this.name = name;
			this.alignment = alignment;
			this.textColor = textColor;
			isWindowOpen = false;
			isLightOn = false;
			this.accessLevel = accessLevel;
			font = textFont;
		}
		
		/**
		 * Draws the room and the room name. Also draws the highlight color for
		 * this room if it is the roomPressed
		 * 
		 * @param g
		 *            Graphics context
		 */
		public void drawRoom(Graphics g) {
			// The highlight is filled first, so the icons and text draw on top of it.
			if (roomPressed == this) {
				g.setColor(highlightColor);
				g.fillRect(area.x, area.y, area.width, area.height);
				g.setColor(textColor);
			}
			
			if (stateDisplay == 3 || stateDisplay == 4) {
				if (isLightOn) {
					if (rightToLeft)
						g.drawImage(lightOnImage, area.x + 3, area.y + 3);
					else
						g.drawImage(lightOnImage, area.x + area.width - 13,
									area.y + 3);
				} else {
					if (rightToLeft) 
						g.drawImage(lightOffImage, area.x + 3, area.y + 3);
					else
						g.drawImage(lightOffImage, area.x + area.width - 13,
									area.y + 3);
				}
			}
			
			if (stateDisplay == 2 || stateDisplay == 4) {
				if (isWindowOpen) {
					if (rightToLeft)
						g.drawImage(openWindowImage, area.x + 17, area.y + 3);
					else
						g.drawImage(openWindowImage, 
									area.x + area.width - 27, area.y + 3);
				} else {
					if (rightToLeft)
						g.drawImage(lightOffImage, area.x + 17, area.y + 3);
					else
						g.drawImage(lightOffImage, 
									area.x + area.width - 27, area.y + 3);
				}
			}

			if (textColor != null)		//to avoid the use of Floor Level
			   g.setColor(textColor);	//Room Text Colour, where the aplied
			if (font != null)		// attribute FORECOLOR is null
				g.setFont(font);

			// The name is cut one character at a time until it plus "..." fits inside the gaps.
			// Example: a width of 100 with a gap of 6 leaves 88 px. This shortens the stored name
			// for good, so later paints reuse the cut text.
			if (area.width - 2 * gap < font.getStringWidth(name)) {
		  		int addedLen = font.getStringWidth("...");
				while (name.length() > 0
						&& font.getStringWidth(name) + addedLen > area.width - 2 * gap)
					name = name.substring(0, name.length() - 1);
				if (Boolean.getBoolean("bje.cp.rtl.user"))
					name = "..." + name;
				else
					name += "...";
		  	}

			// Alignment 2 centres the text, 1 aligns it left with a gap, and any other value
			// aligns it right.
			int textPositionX = area.x + ((alignment == 2) ? /*centered*/
					(area.width - font.getStringWidth(name)) / 2 : 
					((alignment == 1) ? /*left aligned*/
					gap : area.width - font.getStringWidth(name)
							- gap));

			int textPositionY = area.y + (area.height + font.getHeight()) / 2;
			
			if (accessLevel > 0) {
				if (accessLevel > AccessControl.getCurrentLevel()) {
					// The pin icon shifts by 12*(alignment-1), and the text by 12*(3-alignment).
					// Example: with left alignment (1) the pin stays at x and the text moves 24
					// px.
					g.drawImage(lockedImage, textPositionX - 12 * (alignment - 1),
								textPositionY - 20);
				} else {
					g.drawImage(unlockedImage, textPositionX - 12 * (alignment - 1),
								textPositionY - 20);
				}
				g.drawString(name, textPositionX + 12 * (3 - alignment),
							 textPositionY);
			} else {
				g.drawString(name, textPositionX, textPositionY);
			}
		}

		/**
		 * Checks if the room contains the specified point
		 * 
		 * @param point
		 *            Point to be checked if it is within the room area
		 * @return true if the point is within the area of this room
		 */
		public boolean contains(Point point) {
			return area.contains(point.x, point.y);
		}

		/**
		 * Opens external linked state machine screen
		 * 
		 * @return true if the external state machine screen opened
		 */
		public boolean showScreen() {
			// The cast throws if the tracked manager is not a KShell, and null means no manager is
			// present.
			KShell kshell = (KShell) Activator.appManager;
			if ((kshell != null) && AccessControl.checkAccess(accessLevel)) {
				String property = System.getProperty("bje.cp.release");
				// Only release strings containing "R2" remember the floor before switching
				// screens.
				if ((property != null) && (property.indexOf("R2") != -1)) {
					controlScreen.setCurrentFloor(floor);	
				}
				kshell.showScreen("CP-CS", linkID);
				return true;
			} else {
				return false;
			}
		}
	}
}
