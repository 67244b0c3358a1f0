/*
 * Provides a finger-drawing panel whose strokes go into the offscreen image memo, which the label
 * imgMessage shows as its background. A press paints a dot and records lastPoint; each drag draws
 * a thick segment from lastPoint and repaints only the touched rectangle. KColorControl turns its
 * three toggles into action types 6, 5 and 7, and releasedShort maps them to colors. The eraser
 * paints in the background color at width 20. Delete (type 13) and next (type 2) are passed to the
 * registered listener, and delete then replaces memo with a blank image. Pen width and colors are
 * static, so every instance shares them.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;

public class KImageCompose extends KPanel implements KActionListener, MouseListener, MouseMotionListener
{
	public static final int BUTTON_WIDTH = 191;
	public static final int BUTTON_HEIGHT = 49;
	public static final int BUTTON_X = 0;
	public static final int BUTTON_LAST_X = 597;
	public static final int BUTTON_LAST_Y = 297;
	public static final int BUTTON_Y = 27;
	public static final int BUTTON_VERTICAL_GAP = 5;
	/**
	 * Half of penWidth, rounded down; it sizes the dot drawn on a press.
	 */
	public static int radius = 2;
	
	protected KPanel eraserPanel;
	protected KLabel imgMessage;
	protected KToggleButton eraser;
	protected KPushButton delete;
	protected KPushButton next;
	protected KColorControl colors;
	protected KToggleButton active;
	protected Image memo;
	protected Graphics graphics;
	protected Color toggleHighlight;
	protected static Color redColor = Color.red;
	protected static Color greenColor = Color.green;
	protected static Color blueColor = Color.blue;
	protected static Color background = Color.black;
	protected static Color currentColor = redColor;
	protected Color buttonFunctionLine;
	/**
	 * Last pointer position on the canvas, set by every press and drag; the next drag draws from
	 * here.
	 */
	protected Point lastPoint;
	protected static byte penWidth = 4;
	protected KActionListener listener;

	public KImageCompose()
	{
		super(null, "Compose Panel");
		// Panel size works out to 788 by 319 (597 + 191 wide, 297 + 49 - 27 high).
		setBounds(BUTTON_X, BUTTON_Y, BUTTON_LAST_X + BUTTON_WIDTH, BUTTON_LAST_Y + BUTTON_HEIGHT - BUTTON_Y);
		radius = penWidth/2;
		buttonFunctionLine = LookAndFeel.getLFColor("PushButton", "Function Line Light");
		toggleHighlight = LookAndFeel.getLFColor("Defaults", "Highlight Background");
		// memo is still null while the constructor runs, so this always creates a 589 by 319
		// canvas filled with the background color.
		if (memo == null)
		{
			memo = Env.getShared().createImage(BUTTON_LAST_X - 8, BUTTON_LAST_Y + BUTTON_HEIGHT - BUTTON_Y);
			graphics = memo.getGraphics();
			graphics.setColor(background);
			graphics.fillRect(0, 0, BUTTON_LAST_X - 8, BUTTON_LAST_Y + BUTTON_HEIGHT - BUTTON_Y);
		}
		final LineBorder brd = new LineBorder(toggleHighlight);
		lastPoint = new Point();
		imgMessage = new KLabel();
		imgMessage.setBounds(0, 0, BUTTON_LAST_X - 8, BUTTON_LAST_Y + BUTTON_HEIGHT - BUTTON_Y);
		imgMessage.setBorder(brd);
		imgMessage.setBackgroundImage(memo);
		imgMessage.setBackgroundImageDrawStyle(3);
		imgMessage.addMouseListener(this);
		imgMessage.addMouseMotionListener(this);
		add(imgMessage);
		colors = new KColorControl(this);
		// BUTTON_Y - BUTTON_Y is 0, so the color row sits at the top right, at (597, 0).
		colors.setLocation(BUTTON_LAST_X, BUTTON_Y - BUTTON_Y);
		colors.setKActionListener(this);
		add(colors);
		eraser = new KToggleButton("", null, null, false, true);
		eraser.setType(0);
		eraser.setBounds(BUTTON_X, BUTTON_Y - BUTTON_Y + 1, BUTTON_WIDTH, BUTTON_HEIGHT);
		eraser.addKActionListener(this);
		eraser.addMouseListener(this);
		eraser.setToggledBackgroundColor(toggleHighlight);
		eraser.setFunctionLine(true);
		eraserPanel = new KPanel(null, "Eraser Panel");
		// Places the eraser row one button height plus the gap below the colors, at (597, 54).
		eraserPanel.setBounds(BUTTON_LAST_X, BUTTON_HEIGHT + BUTTON_VERTICAL_GAP, BUTTON_WIDTH, BUTTON_HEIGHT);
		eraserPanel.setBackgroundImage(ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app"));
		eraserPanel.setBackgroundImageDrawStyle(5);
		eraserPanel.add(eraser);
		add(eraserPanel);
		delete = new KPushButton("", false, true);
		delete.setBounds(BUTTON_LAST_X, 216, BUTTON_WIDTH, BUTTON_HEIGHT);
		delete.addKActionListener(this);
		add(delete);
		next = new KPushButton("", false, true);
		next.setBounds(BUTTON_LAST_X, 270, BUTTON_WIDTH, BUTTON_HEIGHT);
		next.addKActionListener(this);
		add(next);
	}

	public void dispose()
	{
		super.dispose();
		eraser = null;
		delete = null;
		next = null;
		colors = null;
		imgMessage = null;
		eraserPanel.dispose();
		if (memo != null)
		{
			memo.dispose();
			memo = null;
		}
		listener = null;
		toggleHighlight = null;
		buttonFunctionLine = null;
	}
	
	/**
	 * The graphics field is updated as well, so later strokes draw into the new image.
	 */
	public void setMemo(Image memo)
	{
		// With null, graphics keeps pointing at the previous image while the label shows no
		// background.
		this.memo = memo;
		if (memo != null)
			graphics = memo.getGraphics();
		imgMessage.setBackgroundImage(memo);
	}
	
	public Image getMemo()
	{
		return memo;
	}
	public void setKActionListener(KActionListener lis)
	{
		this.listener = lis;
	}
	
	/**
	 * Needs at least three texts, in the order eraser, delete, next.
	 */
	public void setButtonsText(String[] buttonTexts)
	{
		eraser.setStaticText(buttonTexts[0]);
		delete.setText(buttonTexts[1]);
		next.setText(buttonTexts[2]);
	}
	
	public static void setPenWidth(byte pWidth)
	{
		// Static, so the new width applies to all instances; e.g. width 5 gives radius 2.
		penWidth = pWidth;
		radius = penWidth/2;
	}
	
	public static void setColors(Color red, Color green, Color blue)
	{
		blueColor = blue;
		greenColor = green;
		redColor = red;
	}
	
	public static void setBackgroundColor(Color backColor)
	{
		background = backColor;
	}
	
	public static Color getFirstColor()
	{
		return redColor;
	}
	
	public static Color getSecondColor()
	{
		return greenColor;
	}
	
	public static Color getThirdColor()
	{
		return blueColor;
	}
	
	public static void setCurrentColor(Color currColor)
	{
		currentColor = currColor;
	}
	
	/**
	 * Builds a thick stroke from tempPenWidth one-pixel lines shifted sideways and then
	 * vertically, and caps the end with a filled circle; it returns the width used so the caller
	 * can size the repaint.
	 */
	private int drawLine(int x, int y)
	{
		int add;
		graphics.setColor(currentColor);
		int tempPenWidth = penWidth;
		if(eraser.equals(active))
			tempPenWidth = 20;
		// Width 4 gives i from -2 to 1 (four lines); width 5 sets add to 1, so i runs -2 to 2
		// (five lines).
		if(tempPenWidth%2 == 0)
			add = 0;
		else
			add = 1;
		for (int i = -tempPenWidth/2; i < tempPenWidth/2+add; i++)
			graphics.drawLine(lastPoint.x + i, lastPoint.y, x + i, y);
		for (int i = -tempPenWidth/2; i < tempPenWidth/2+add; i++)
			graphics.drawLine(lastPoint.x, lastPoint.y + i, x, y + i);
		graphics.fillOval(x - tempPenWidth /2, y - tempPenWidth / 2, tempPenWidth, tempPenWidth);
		return tempPenWidth;
	}
	
	public void initMemo()
	{
		// The label is switched to the new image before the old one is disposed, so it never shows
		// a disposed image.
		Image old = memo;
		memo = Env.getShared().createImage(BUTTON_LAST_X - 8, BUTTON_LAST_Y + BUTTON_HEIGHT - BUTTON_Y);
		graphics = memo.getGraphics();
		graphics.setColor(background);
		graphics.fillRect(0, 0, BUTTON_LAST_X - 8, BUTTON_LAST_Y + BUTTON_HEIGHT - BUTTON_Y);
		imgMessage.setBackgroundImage(memo);
		old.dispose();
	}
	
	private void buttonReleased(int actionType)
	{
		// The listener is notified before the canvas is reset, so on delete getMemo still returns
		// the old drawing.
		if(listener != null)
			listener.releasedShort(new KAction(this,actionType));
		if(actionType == 13)
			initMemo();
	}
	
	public void risingEdge(KAction inst)
	{
	}

	public void longPress(KAction inst)
	{
	}

	public void releasedLong(KAction inst)
	{
	}

	public void releasedShort(KAction inst)
	{
		if(inst.getSource().equals(colors))
		{
			// Types 6, 5 and 7 come from KColorControl; any other type, such as -1, leaves the
			// current color unchanged.
			int type = inst.getActionType();
			switch(type)
			{
				case 6:
					currentColor = redColor;
					break;
				case 5:
					currentColor = greenColor;
					break;
				case 7:
					currentColor = blueColor;
					break;
			}
		}else
		if(inst.getSource().equals(eraser))
		{
			// The eraser only changes the color here; its width of 20 comes from it being the
			// active toggle.
			currentColor = background;
		}else
		if(inst.getSource().equals(delete))
		{
			buttonReleased(13);
		}else
		if(inst.getSource().equals(next))
		{
			buttonReleased(2);
		}
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
	}

	public void mousePressed(MouseEvent e)
	{
		// Pressing the eraser un-toggles the previously active button, which is never null because
		// KColorControl makes red active at construction.
		if(e.getSource().equals(eraser))
		{
			active.setToggled(false);
			active.paintImmediately();
			active = eraser;
		}
		else
		{
			int y = e.getY();
			int x = e.getX();
			int r = radius;
			if(eraser.equals(active))
				r = 10;
			// Centers the dot on the touch; e.g. radius 2 at (50, 40) fills a 4-pixel oval at (48,
			// 38).
			x -= r;
			y -= r;
			int d = 2*r;
			graphics.setColor(currentColor);
			// A pen width of 0 or 1 gives radius 0, so a single pixel is drawn instead of an empty
			// oval.
			if(d == 0)
			{
				d = 1;
				graphics.drawLine(x,y,x,y);
			}
			else graphics.fillOval(x, y, d, d);
	
			// Repaints a square twice the dot's diameter, starting at the dot's corner.
			imgMessage.paintImmediately(x, y, d*2, d*2);
			lastPoint.x = e.getX();
			lastPoint.y = e.getY();
		}
	}

	public void mouseMoved(MouseEvent e)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
		int x1 = e.getX();
		int y1 = e.getY();
		int pw = drawLine(x1, y1);
		// top and right bound x, l and bot bound y, with half the width plus one pixel of margin;
		// e.g. from (10, 10) to (20, 15) at width 4 the repaint is 16 by 11 starting at (7, 7).
		int top = Math.min(lastPoint.x, x1)-pw/2-1;
		int l = Math.min(lastPoint.y, y1)-pw/2-1;
		int right = Math.max(lastPoint.x, x1)+pw/2+1;
		int bot = Math.max(lastPoint.y, y1)+pw/2+1;
		imgMessage.paintImmediately(top, l, right-top, bot-l);
		lastPoint.x = e.getX();
		lastPoint.y = e.getY();
	}

	/**
	 * Three color toggles that report their releases to the compose panel as types 6, 5 and 7 and
	 * swap the panel's active toggle on press.
	 */
	private static class KColorControl extends KPanel implements KActionListener, MouseListener
	{
		protected KToggleButton red;
		protected KToggleButton green;
		protected KToggleButton blue;
		protected KActionListener listener;
		private final KImageCompose imageCompose;

		KColorControl(KImageCompose forKImageCompose)
		{
			super(null, "Color Control");
			this.imageCompose = forKImageCompose;
			setSize(191, 49);
			setBackgroundImage(ImageManager.getImage("CP_CF", "def", "CP_CF6.4.1-app"));
			setBackgroundImageDrawStyle(5);
			red = new KToggleButton();
			red.setBounds(0, 1, 63, 48);
			red.setToggledBackgroundColor(forKImageCompose.toggleHighlight);
			red.addKActionListener(this);
			red.addMouseListener(this);
			red.setToggled(true);
			red.activateOnRisingEdge(true);
			// Red starts as the active toggle, so the first press elsewhere always has a button to
			// un-toggle.
			forKImageCompose.active = red;
			add(red);
			green = new KToggleButton();
			green.setBounds(64, 1, 63, 48);
			green.setToggledBackgroundColor(forKImageCompose.toggleHighlight);
			green.addKActionListener(this);
			green.addMouseListener(this);
			green.activateOnRisingEdge(true);
			add(green);
			blue = new KToggleButton();
			blue.setBounds(128, 1, 63, 48);
			blue.setToggledBackgroundColor(forKImageCompose.toggleHighlight);
			blue.addKActionListener(this);
			blue.addMouseListener(this);
			blue.activateOnRisingEdge(true);
			add(blue);
        }

		public void dispose()
		{
			red.dispose();
			green.dispose();
			blue.dispose();
			super.dispose();
		}

		/**
		 * Swatches are drawn with the static colors on every paint, so setColors shows up after
		 * the next repaint.
		 */
		public void paint(Graphics g)
		{
			super.paint(g);
			g.setColor(imageCompose.buttonFunctionLine);
			g.drawLine(0, 0, getWidth(), 0);
			g.setColor(redColor);
			g.fillOval(21, 16, 20, 20);
			g.setColor(greenColor);
			g.fillOval(85, 16, 20, 20);
			g.setColor(blueColor);
			g.fillOval(149, 16, 20, 20);
		}

		public void setKActionListener(KActionListener lis)
		{
			this.listener = lis;
		}

		/**
		 * inst is ignored; the new action is sourced from this control so that
		 * KImageCompose.releasedShort recognizes it as a color choice.
		 */
		public void fireKActionEvent(KAction inst,int type)
		{
			if(listener == null)
				return;
			KAction action = new KAction(this,type);
			listener.releasedShort(action);
		}

		public void longPress(KAction inst)
		{
		}

		public void risingEdge(KAction inst)
		{
		}

		/**
		 * A long release selects a color the same way as a short one.
		 */
		public void releasedLong(KAction inst)
		{
			int type = -1;
			PComponent source = inst.getSource();

			if(source.equals(red))
				type = 6;
			else
			if(source.equals(green))
				type = 5;
			else
			if(source.equals(blue))
				type = 7;
			fireKActionEvent(inst, type);
		}

		public void releasedShort(KAction inst)
		{
			int type = -1;
			PComponent action = inst.getSource();

			if(action.equals(red))
				type = 6;
			else
			if(action.equals(green))
				type = 5;
			else
			if(action.equals(blue))
				type = 7;
			fireKActionEvent(inst, type);
		}

		public void mouseClicked(MouseEvent e)
		{
		}

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseReleased(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}

		public void mousePressed(MouseEvent e)
		{
			// The cast relies on this listener being registered only on the three color toggles.
			KToggleButton temp = (KToggleButton)e.getSource();
			imageCompose.active.setToggled(false);
			imageCompose.active.paintImmediately();
			imageCompose.active = temp;
		}
	}
}
