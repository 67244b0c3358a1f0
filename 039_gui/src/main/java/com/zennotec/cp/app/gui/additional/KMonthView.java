package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QFont;
import com.trolltech.qt.gui.QLine;

import java.util.ArrayList;
import java.util.List;

/**
 * A month view.
 * 
 */
public class KMonthView extends KActionPanel {
	
	/** Header height on 9 inch */
	public static final int HEADER_HEIGHT_9 = 42;

	/** Header height on 12 inch */
	public static final int HEADER_HEIGHT_12 = 72;
	
	
	/** Width of a single day only (without separator line space) */
	public static final int DAY_BUTTON_WIDTH_9 	= 54;
	
	/** Width of a single day only (without separator line space) */
	public static final int DAY_BUTTON_WIDTH_12 	= 106;
	
	/** Height of a single day only (without separator line space) */
	public static final int DAY_BUTTON_HEIGHT_9 	= 40;
	
	/** Height of a single day only (without separator line space) */
	public static final int DAY_BUTTON_HEIGHT_12 	= 70;
	
	
	/** Insets of a header (month name without function buttons) on 9 inch */
	public static final KInsets HEADER_INSETS_9		= new KInsets(0, 0, 14, 0);
	
	/** Insets of a header (month name without function buttons) on 12 inch */
	public static final KInsets HEADER_INSETS_12		= new KInsets(0,0,28,0);
	
	
	/** Default month names */
	private static final String[] DEF_MONTH_NAMES = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
	
	
	/** Number of days since beginning of year */
	private static final int[] DAY_COUNT = {
			0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366
	};
	

	
	protected KPushButton[] days;
	protected KLabel headline;
	
	protected KPushButton prevMonth;
	protected KPushButton nextMonth;
	
	protected KPushButton selected;
	
	// Marked members
	protected List marked;
	
	
	protected int month;
	protected String[] monthNames;
	private boolean special;
	
	
	/**
	 * Creates a month view with the specified title.
	 * @param title The title of the month view.
	 */
	public KMonthView(String title) {
		this(title, true);
	}
	
	
	/**
	 * Creates a month view with the specified title and special flag.
	 * @param title The title of the month view.
	 * @param isSpecial Shall a special view be created?
	 */
	public KMonthView(String title, boolean isSpecial) {
		this(title, isSpecial, GUIConstants.getCellHeight(GUIConstants.getLastCellRow() + 1));
	}
	
	/**
	 * Creates a month view with the specified title and special flag.
	 * @param title The title of the month view.
	 * @param isSpecial Shall a special view be created?
	 * @param height View height
	 */
	public KMonthView(String title, boolean isSpecial, double height) {
		super(title, isSpecial);
		
		// The function line height is set before the header buttons are laid out, because their
		// top and height derive from it below.
		super.setFunctionLineHeight(isSpecial ? 1 : 0);
		
		marked = new ArrayList();
		month = 0;
		monthNames = DEF_MONTH_NAMES;
		
		boolean is9Inch = KUtils.is9Inch();
		
		// Visible width and height of the control
		final int btnW = is9Inch ? DAY_BUTTON_WIDTH_9 : DAY_BUTTON_WIDTH_12;
		// Seven day columns with six 2-pixel gaps between them; on 9 inch this gives 7 * 54 + 12 =
		// 390.
		int visibleW = 7 * btnW + 6*2;			// width of 7 colums (includes separator line spaces)
		// On 12 inch one pixel is taken from each of the last two columns, so the total is 7 * 106
		// + 12 - 2 = 754.
		if (!is9Inch)	visibleW -= 2;	// adjust right border
		
		setSize(visibleW, height);
		
		final int headerHeight = is9Inch ? HEADER_HEIGHT_9 : HEADER_HEIGHT_12;
		final boolean rightToLeft = isRTL();
		
		//Set the skin font and its colour accordingly
		QFont myFont = KSkinManager.getFont("MonthView", "Font");
		setFont(myFont);
		QColor color = KSkinManager.getColor("PushButton", "Selection foreground");
		setForeground(color);
		setPressedForeground(KSkinManager.getColor("MonthView", "Highlight Foreground"));
		
		// create month select buttons
		//
		prevMonth = new KPushButton((String)null);
		prevMonth.setIcon(KSkinManager.getImage("06", "100"));
		prevMonth.setHighlighted(true);
		
		nextMonth = new KPushButton((String)null);
		nextMonth.setIcon(KSkinManager.getImage("06", "101"));
		nextMonth.setHighlighted(true);
		
		// Note: Button width does not contain separator spaces
		final int fblHeight = getFunctionLineHeight();
		// The arrow buttons fill the header below the function line, e.g. 72 - 1 = 71 on a 12 inch
		// special view.
		final int fbHeight = headerHeight - fblHeight;
		
		// Layout depends on display size
		if (is9Inch) {
			
			prevMonth.setBounds(rightToLeft ? visibleW - btnW : 0, 		fblHeight, btnW, fbHeight);
			nextMonth.setBounds(rightToLeft ? 0 : visibleW - btnW,		fblHeight, btnW, fbHeight);
			
		} else {
			
			if (!rightToLeft) {
				prevMonth.setBounds(			 				0, fblHeight, btnW, 	  fbHeight);
				// On 12 inch the right-hand button is one pixel narrower and starts one pixel
				// further right so it ends flush with the shortened width.
				nextMonth.setBounds(visibleW - btnW + 1, fblHeight, btnW - 1, fbHeight);
			} else {		// swap next and prev button
				nextMonth.setBounds(0, fblHeight, btnW, fbHeight);
				prevMonth.setBounds(visibleW - btnW + 1, fblHeight, btnW - 1, fbHeight);
			}
		}
		
		add(prevMonth);
		add(nextMonth);
		
		// headline
		//
		headline = new KLabel(monthNames[month]);
		// The headline lies between the two arrow buttons, which must be sized first since their
		// widths are subtracted here.
		headline.setBounds(btnW, 0, 
				visibleW - prevMonth.getWidth() - nextMonth.getWidth(), headerHeight);
		headline.setFont(myFont);
		headline.setTextInsets(is9Inch ? HEADER_INSETS_9 : HEADER_INSETS_12);
		headline.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
		headline.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);		
		add(headline);
		
		// One button per possible day; months with fewer days hide the extra buttons in resetDays.
		days = new KPushButton[31];
		
		final int dayBtnHeight = is9Inch ? DAY_BUTTON_HEIGHT_9 : DAY_BUTTON_HEIGHT_12;
	
		int index = 0;
		int posY = headerHeight;
		// Four full rows of seven days hold days 1 to 28; the remaining three follow in a fifth
		// row.
		for (int row = 0; row < 4; row++) {
			
			int posX = rightToLeft ? visibleW - btnW : 0;	// first element
			
			for (int column = 0; column < 7; column++) {
				KPushButton drawn = new KPushButton(String.valueOf(index + 1));
				drawn.setGraphicsEffect(KUtils.getTextShadowEffect());
				drawn.setFont(myFont);
				drawn.setForeground(color);
				drawn.setPressedForeground(color);
				drawn.setBackgroundBrush(QBrush.NoBrush);
				drawn.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
				drawn.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
				
				int w = btnW;
				if (!is9Inch) {		
					// 12 inches: Adjust right border
					if ( (rightToLeft && (column == 0 || column == 1)) || 
						!rightToLeft && (column == 5 || column == 6)) {
						w -= 1;
					}
				}
				drawn.setBounds(posX, posY, w, dayBtnHeight);
				
				if (rightToLeft) {
					posX -= 2 + w;
				} else {
					posX += 2 + w;
				}
				add(drawn);
				
				days[index++] = drawn;
			}
			posY += 2 + dayBtnHeight;
		}
		
		// last row with the remaining days
		int posX = rightToLeft ? visibleW - btnW : 0;	
		while (index < days.length) {
			KPushButton drawn = new KPushButton(String.valueOf(index + 1));
			drawn.setGraphicsEffect(KUtils.getTextShadowEffect());
			drawn.setFont(myFont);
			drawn.setForeground(color);
			drawn.setPressedForeground(color);
			drawn.setBackgroundBrush(QBrush.NoBrush);
			drawn.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
			drawn.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
			drawn.setBounds(posX, posY, btnW, dayBtnHeight);
			if (rightToLeft) {
				posX -= 2 + btnW;
			} else {
				posX += 2 + btnW;
			}
			add(drawn);
			
			days[index++] = drawn;
		}
		

		// separators
		QLine[] separators = new QLine[isSpecial ? 10 : 11];
		index = 0;
		int w = (int)getWidth();
		if (!isSpecial) {
			w -= 2;		// fix for right boarder
		}
		
		for (int i = 1; i < 5; i++) {
			// Each horizontal line lies in the 2-pixel gap above the first button of rows two to
			// five.
			int yPos = (int)days[i*7].y() - 2;		
			separators[index++] = new QLine(0, yPos, w, yPos);
		}
		for (int sep = 1; sep < 7; sep++) {
			int xPos = (int)days[sep].x() - 2;
			int h = headerHeight + (2 + dayBtnHeight) * 4 - 2;
			// Columns one to three have days in the fifth row, so their separators reach one row
			// further down.
			if (sep <= 3) h += 2 + dayBtnHeight;
			
			separators[index++] = new QLine(xPos, headerHeight, xPos, h);
		}
		if (!isSpecial) {
			separators[index++] = new QLine(visibleW - 2, 0, 
						visibleW - 2, (int)height);	// non-special: Add year separator line
		}
		setSeparators(separators);
		
		// set highlight colour (intentionally after adding day buttons)
		//
		setSpecial(isSpecial);

		setPressedBackgroundBrush(new QBrush(
				KSkinManager.getColor("MonthView", "Selected Background")));		
	}
	

	@Override
	public void setFunctionLineHeight(int functionLineHeight) {
		
		// reset headline and button height as well
		//
		if (headline != null) {
			// Headline is null while the superclass constructor runs, so header buttons are only
			// moved once they exist.
			if (functionLineHeight != getFunctionLineHeight()) {
			
				double headlineHeight = headline.getHeight() - functionLineHeight;		
				prevMonth.setBounds(prevMonth.x(), functionLineHeight, prevMonth.getWidth(), headlineHeight);
				nextMonth.setBounds(nextMonth.x(), functionLineHeight, nextMonth.getWidth(), headlineHeight);
			}
		}
		super.setFunctionLineHeight(functionLineHeight);
	}
	
	/**
	 * If we disable and remove the graphics effect at press style, we have hovered colours even without highlight effect.
	 */
	protected void renderPressStyle(KComponent c) {
		KActionPanel.enableGraphicsEffect(c, false);
		super.renderPressStyle(c);
	}
	
	/**
	 * If we enable and reset the graphics effect at release style, we have hovered colours even without highlight effect.
	 */
	protected void renderReleaseStyle(KComponent c) {
		// The selected button keeps its look; reapplying the release style would remove its
		// selection background.
		if (c != selected) {	// do not reapply highlight effect for the "special" highlighted button
			KActionPanel.enableGraphicsEffect(c, true);
			super.renderReleaseStyle(c);
		}
	}
	
	
	/**
	 * Returns the number of days of the given month.
	 * @param id Number of month (0...11, beginning with january)
	 * @return Number of days.
	 */
	public static int getDayCount(int id) {
		
		switch (id) {
			case 0:
			case 2:
			case 4:
			case 6:
			case 7:
			case 9:
			case 11:
				return 31;			
			case 1:
				// February always counts 29 days; the view has no year to test.
				return 29;		// leap year!
			case 3:
			case 5:
			case 8:
			case 10:
				return 30;
		}
		throw new IllegalArgumentException("Invalid month: " + id);
	}
	
	
	/**
	 * Sets the month to display.
	 * @param month The month to display (beginning with 0 of january).
	 */
	public void setMonth(int month) {
		
		this.month = month;
		
		// The month must be in 0 to 11, otherwise the array access throws.
		headline.setText(monthNames[month]);
		resetDays();
	}
	
	
	/**
	 * Returns the current month id.
	 * @return Month id (beginning with January).
	 */
	public int getMonth() {
		return month;
	}
	
	
	/**
	 * Sets up array with the names of months to display.
	 * @param names a string array containing a list of month names.
	 */
	public void setMonthNames(String[] names) {		
		// Arrays with fewer than twelve names are replaced by the defaults so setMonth can always
		// index them.
		if ((names == null) || (names.length < DEF_MONTH_NAMES.length)) {
			names = DEF_MONTH_NAMES;
		}
		monthNames = names;
	}
	
	
	private void resetDays() {
		
		QColor fg = getForeground();
		for (int i = 0; i < days.length; i++) {
			days[i].setForeground(fg);
			days[i].setPressedForeground(fg);
			days[i].setVisible(true);
		}
		// the days of the new month start unmarked
		marked.clear();
		
		// hide days which are not in the month
		//
		int max = getDayCount(month);		
		// Buttons from the day count up to 31 are hidden, e.g. 30 to 31 hidden for a 30-day month
		// means index 30 only.
		for (int i = max; i < days.length; i++) {
			days[i].setVisible(false);
		}
		
		// reset separator lines
		// 
		int yLong = separators[4].y2();
		int yShort = separators[9].y2();
		
		// Separators five and six border the 29th and 30th columns of the last row; they are
		// lengthened only when those days exist in the month.
		separators[5].setLine(separators[5].x1(), separators[5].y1(), 
				separators[5].x2(), max > 29 ? yLong : yShort);
		separators[6].setLine(separators[6].x1(), separators[6].y1(), 
				separators[6].x2(), max > 30 ? yLong : yShort);
		
		repaint();
	}
	

	protected void release() {
		super.release();
		
		days = null;
		headline = null;
		
		prevMonth = null;
		nextMonth = null;
		selected = null;
		
		if (marked != null) {
			marked.clear();
			marked = null;
		}
		
		monthNames = null;
	}


	/**
	 * @param day Array with day indices which shall be marked; 0 is the first day of month.
	 */
	public void setMarked(int[] day) {		
		QColor fg = getForeground();
		QColor newFG = getPressedForeground();
		// Previously marked days get the normal colour back before the new set is applied.
		int max = marked.size();
		
		for (int i = 0; i < max; i++) {
			KPushButton d = (KPushButton)marked.get(i);
			d.setForeground(fg);
			d.setPressedForeground(fg);
		}
		marked.clear();
		
		if (day != null) {
			for (int j = 0; j < day.length; j++) {	// ascending!
				int index = day[j];
				// Indices are not range checked; a value outside 0 to 30 throws.
				KPushButton toMark = days[index];
				marked.add(toMark);
				toMark.setForeground(newFG);
				toMark.setPressedForeground(newFG);
			}
		}
	}
	
	
	/**
	 * Sets all days in the list marked as defined in the list.
	 * Base is the year (as the days are identified by a absolute day
	 * since the beginning of the year).
	 * 
	 * @param days List of marked days (absolute days since the beginning of the year!).
	 */
	public void setMarked(List days) {
		QColor fg = getForeground();
		QColor newFG = getPressedForeground();
		int max = marked.size();
		
		for (int i = 0; i < max; i++) {
			KPushButton d = (KPushButton)marked.get(i);
			d.setForeground(fg);
			d.setPressedForeground(fg);
		}
		marked.clear();
		
		if (days == null) {
			return;
		}
		
		// DAY_COUNT assumes a leap year, e.g. March starts after 60 days and ends after 91.
		int firstDay = DAY_COUNT[month];
		int lastDay = DAY_COUNT[month+1];
		
		max = days.size();
		for (int j = 0; j < max; j++) {
			// Input days are 1-based, so day 61 becomes 60, the first day of March.
			int d = ((Integer)days.get(j)).intValue() - 1;
			if ((d >= firstDay) && (d < lastDay)) {		// check if in range!
				KPushButton toMark = this.days[d - firstDay];
				marked.add(toMark);
				toMark.setForeground(newFG);
				toMark.setPressedForeground(newFG);
			}
		}

	}
	
	
	/** 
	 * Returns the days marked in the current view. 
	 * @return An array with the 0-based days of the month.
	 */
	public int[] getMarked() {
		int[] result = new int[marked.size()];
		int max = getDayCount(month);
		
		for (int i = 0; i < result.length; i++) {
			KPushButton m = (KPushButton)marked.get(i);
			for (int j = 0; j < max; j++) {
				if (m == days[j]) {
					result[i] = j;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Updates the list with the marked days of the current month
	 * (absolute days since the beginning of the year).
	 * 
	 * @param days The list to update. 
	 */
	public void getMarked(List days) {
	
		int firstDay = DAY_COUNT[month];
		int max = getDayCount(month);
		int markedSize = marked.size();
		
		for (int i = 0; i < max; i++) {
			
			boolean isMarked = false;
			for (int j = 0; j < markedSize && !isMarked; j++) {
				if (this.days[i] == marked.get(j)) {
					isMarked = true;
				}
			}
			
			// The list stores 1-based year days; unmarked days of the month are removed so the
			// list mirrors the view.
			Integer day = new Integer(firstDay + i + 1);
			if (isMarked) {
				if (!days.contains(day)) {
					days.add(day);
				}
			} else {
				days.remove(day);
			}
		}
	}
	
	/**
	 * Returns the 0-based day of the month selected.
	 * @return Day of the month selected or -1.
	 */
	public int getSelectedDay() {
		if (selected != null) {
			for (int day = 0, max = getDayCount(month); day < max; day++) {				
				if (selected == days[day]) {
					return day;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Selects the given 0-based day of the month.
	 * 
	 * @param day The day which will be selected (0...30); days beyond the month select its last day.
	 * @return Actual day selected or -1 if the day is out of range
	 */
	public int setSelectedDay(int day) {

		if ((day > 30) || (day < 0)) {
			return -1;
		}
		// Days past the month end select its last day, e.g. 30 in February gives 28.
		if (day >= getDayCount(month)) {		// set to last day
			day = getDayCount(month) - 1;	
		}
		if (selected != null) {
			selected.setTransparent(true);
			selected.setBackgroundBrush(QBrush.NoBrush);
		}
		selected = days[day];
		selected.setTransparent(false);
		selected.setBackgroundBrush(getPressedBackgroundBrush());
		
		return day;
	}
	
	
	/**
	 * Maps events of types other than 0 and 1 to the panel:
	 * <ul>
	 * <li>next month button -> 7</li>
	 * <li>previous month button -> 6</li>
	 * <li>day buttons -> handled by press()</li>
	 * </ul>
	 */
	protected KAction mapActionEvent(int kType, KAction e) {

		// Types 0 and 1 produce no panel action.
		if ( (kType != 0) && (kType != 1) ) {
			
			Object src = e.getSource();
			
			if (src == nextMonth) {
				return new KAction(this, KAction.ACTION_PUSH_RIGHT);
				
			} else if (src == prevMonth) {
				return new KAction(this, KAction.ACTION_PUSH_LEFT);
			} else {
				return press(e);
			}
		} else {
			return null;
		}
	}
	
	
	/**
	 * Handles mark on button press behaviour.
	 * 
	 * @param e Last user action.
	 */
	protected KAction press(KAction e) {
		
		KPushButton drawn = (KPushButton)e.getSource();
		if (special) {			// special behaviour: One highlighted day, drawn is selected!
			
			if (drawn == selected) {	// toggle
				// List removal reports whether the day was marked, so a single call both tests and
				// toggles.
				boolean isMarked = !marked.remove(drawn);
				QColor newColor = isMarked ? getPressedForeground() : getForeground(); 
				drawn.setForeground(newColor);
				drawn.setPressedForeground(newColor);
				if (isMarked) marked.add(drawn);
				// 2 means the day became marked, 3 unmarked.
				return new KAction(this, isMarked ? KAction.ACTION_ON : KAction.ACTION_OFF);
				
			} else {
				if (selected != null) {
					selected.setTransparent(true);
					selected.setBackgroundBrush(QBrush.NoBrush);
				}
				selected = drawn;
				selected.setTransparent(false);
				selected.setBackgroundBrush(getPressedBackgroundBrush());
				// A press on another day only moves the selection and reports 5 without changing
				// marks.
				return new KAction(this, KAction.ACTION_PUSH);
			}
		} else {				// day has been pressed -> toggle
			
			boolean isMarked = !marked.remove(drawn);
			QColor newColor = isMarked ? getPressedForeground() : getForeground(); 
			
			drawn.setForeground(newColor);
			drawn.setPressedForeground(newColor);
			if (isMarked) marked.add(drawn);
		}
		return null;
	}


	public void setSpecial(boolean isSpecialView) {
		this.special = isSpecialView;
	}
	

	public boolean isSpecial() {
		return special;
	}
	
}
