package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Chart panel showing logged data values over a time window, with labels
 * for the start/end dates and times and the minimum/maximum values.
 */
public class KDataLogger extends KPanel implements KSections, KColors 
{
    
    /**
     * Size of image to use for painting the data; the whole size of the window 
     * is not necessary
     */
    protected static final Dimension graphicsSize = Dimension.getDimension(461, 211);
    
    /**
     * Date format for dates
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd"); 
    
    /**
     * Date format for times
     */
    protected static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    
    /**
     * Label to display the name of data
     */
    protected KLabel headline; 
    
    /**
     * Label to display the Date of the first value
     */
    protected KLabel startDate; 
    
    /**
     * Label to display the Time of the first value
     */
    protected KLabel startTime;
    
    /**
     * Label to display the Date of the last value
     */
    protected KLabel endDate; 
    
    /**
     * Label to display the Time of the last value
     */
    protected KLabel endTime;
    
    /**
     * Label to display the minimum value along the Y-axis
     */
    protected KLabel bottom; 
    
    /**
     * Label to display the maximum value along the Y-axis
     */
    protected KLabel top; 
    
    /**
     * Label to display the maximum value along the Y-axis for the case 
     * when minimum and maximum are equal
     */
    protected KLabel middle; 
    
    /**
     * Y value of the data lines
     */
    protected short[] yValues;
    
    /**
     * Related to determine, if data can be painted or not
     */
    private boolean isRangeChanged = true;
    /**
     * Set by setShouldRepaint and cleared by shouldRepaint(), which hands it out once to the first
     * caller that reads it.
     */
    private boolean shouldRepaint = false;

    /**
     * Date of data
     */
    protected Date date;
    
    /**
     * <tt>Calendar</tt> instance to handle date formatting
     */
    protected Calendar calendar = Calendar.getInstance();
    
    /**
     * <tt>FieldPosition</tt> instance to handle date formatting
     */
    protected FieldPosition fieldPosition;
        
    /**
     * Background image of the chart
     */
    private Image background;
    
    /**
     * Graphics image of the chart
     */
    private Image graphic;
    
    /**
     * Shown time window in milliseconds
     */
    private long timewindow = 461000;
    
    /**
     * Current id
     */
    private int id = 0;
    
    private String leftLabel;
    private String rightLabel;
    
    private boolean isVisible = true;
    /**
     * Guards yValues, the range flags and the label texts while setData updates them; getPaintLock
     * exposes it so the painting side can read a consistent set.
     */
    private Object paintLock = new Object();
    
    public KDataLogger(long timeWindowInSeconds) {
    	// The window is kept in milliseconds; for example 461 seconds gives 461000, the same as
    	// the field default.
    	timewindow = timeWindowInSeconds*1000;
    	
        setSize(589, 319);

        initLabels();

        setOpaque(true);
        date = new Date();
        fieldPosition = new FieldPosition(0);
        // Two pixels narrower than the background image, which uses the full 461 by 211 size.
        graphic = Env.getShared().createImage(graphicsSize.width - 2, graphicsSize.height);
        background = Env.getShared().createImage(graphicsSize.width , graphicsSize.height);
    }

    private void initLabels() {
        final Color labelColor = LookAndFeel.getLFColor("DataLogger", "Foreground");

        headline = new KLabel("Barometric pressure hPa");
        headline.setHorizontalAlignment(2);
        headline.setBounds(6, 0, 577, 54);
        headline.setForeground(labelColor);

        add(headline);

        startDate = new KLabel("07/10/15");
        startDate.setHorizontalAlignment(2);
        startDate.setVerticalAlignment(3);
        startDate.setBounds(64, 270, 150, 25);
        startDate.setForeground(labelColor);

        add(startDate);

        startTime = new KLabel("08:21:04");
        startTime.setHorizontalAlignment(2);
        startTime.setVerticalAlignment(0);
        startTime.setBounds(64, 295, 150, 24);
        startTime.setForeground(labelColor);

        add(startTime);

        endDate = new KLabel("07/10/17");
        endDate.setHorizontalAlignment(4);
        endDate.setVerticalAlignment(3);
        endDate.setBounds(375, 270, 150, 25);
        endDate.setForeground(labelColor);

        add(endDate);

        endTime = new KLabel("10:25:21");
        endTime.setHorizontalAlignment(4);
        endTime.setVerticalAlignment(0);
        endTime.setBounds(375, 295, 150, 24);
        endTime.setForeground(labelColor);

        add(endTime);

        bottom = new KLabel("1010");
        bottom.setHorizontalAlignment(2);
        bottom.setVerticalAlignment(3);
        bottom.setBounds(533, 244, 56, 24);
        bottom.setForeground(labelColor);

        add(bottom);

        top = new KLabel("1028");
        top.setHorizontalAlignment(2);
        top.setVerticalAlignment(1);
        top.setBounds(533, 52, 56, 24);
        top.setForeground(labelColor);

        add(top);

        middle = new KLabel("");
        middle.setHorizontalAlignment(2);
        middle.setVerticalAlignment(0);
        // Placed halfway between the top and bottom labels: (52 + 244) / 2 = 148.
        middle.setBounds(top.getX(), (top.getY() + bottom.getY())/2, 56, 24);
        middle.setForeground(labelColor);

        add(middle);
    }

    public Image getBackgroundGraphic() {
        // Created again on demand, because dispose sets the field to null.
        if (background == null)
            background = Env.getShared().createImage(graphicsSize.width , graphicsSize.height);
        
        return background;
    }
    public Image getGraphicImage() {
        // Created again on demand with the same width as in the constructor, two pixels less than
        // graphicsSize.
        if (graphic == null)
            graphic = Env.getShared().createImage(graphicsSize.width - 2, graphicsSize.height);

        return graphic;
    }

    public void dispose() {
        super.dispose();

        headline = null;
        startDate = null;
        startTime = null;
        endDate = null;
        endTime = null;
        bottom = null;
        top = null;
        middle = null;
        date = null;
        yValues = null;
        if (background != null) {
            background.dispose();
            background = null;
        }
        if (graphic != null) {
            graphic.dispose();
            graphic = null;
        }
    }
    
    /**
     * Set start/end dates/times 
     * @param values 0 - start date, 1 - start time, 2 - end date,  3 - end time
     */
    public void setXValues(String[] values) {
        // Any failure here, such as fewer than four entries or a null entry, is logged and the
        // remaining labels keep their old text.
        try {
            // Dates are only replaced when they differ, while times are always set.
            if (!values[0].equals(startDate.getText()))
                startDate.setText(values[0]);
            startTime.setText(values[1]);
            if (!values[2].equals(endDate.getText()))
                endDate.setText(values[2]);
            endTime.setText(values[3]);
        } catch (Exception e) {
            LoggerEx.error("IO Exception", e);
        }
    }

    public void setShouldRepaint() {
        shouldRepaint = true;
    }

    boolean temp = false;
    
    /** 
     * Set data values, date and title
     * @param values short array representing values along the Y axis
     * @param min the minimum text
     * @param max the maximum text
     * @param isRightToLeft of locale language
     * @param shouldRepaint force chart repainting
     * @param id current id
     */
    public synchronized void setData(short[] values, String min, String max, boolean isRightToLeft, 
    		boolean shouldRepaint, int id) {
    	
        synchronized (paintLock) {
            yValues = values;
            // Read before setRightToLeft so that a change of direction can be detected and the
            // labels swapped in setLabels.
            final boolean directionChanged = ((PComponent) this).isRightToLeft() != isRightToLeft;
            setRightToLeft(isRightToLeft);
            // The range counts as changed when repainting is forced, when either bound is null, or
            // when either text differs from the current labels.
            isRangeChanged = shouldRepaint || min == null 
                || !min.equals( bottom.getText()) 
                || max == null 
                || !max.equals( top.getText());

            // min must not be null here, even though the check above allows it.
            final boolean equals = min.equals(max);
            if (equals) {
                middle.setVisible(true);
                bottom.setVisible(false);
                top.setVisible(false);
                // all values the same - only the middle label is shown
                middle.setText(max);
                // The hidden bottom and top labels still get the texts, so the next call compares
                // against the right values.
                bottom.setText(min);
                top.setText(max);
                // Equal bounds always count as a changed range.
                isRangeChanged = true;
            } else {
                middle.setVisible(false);
                bottom.setVisible(true);
                top.setVisible(true);
                bottom.setText(min);
                top.setText(max);
            }
            this.id = id;
            setLabels(directionChanged);
            setShouldRepaint();
            // A chart that comes back from being obscured must have its range redrawn.
            if (!isVisible && !isObscured()) {
                isRangeChanged = true;
            }
            isVisible = !isObscured();
        }
        repaint();
    }

    public int getId() {
        return id;
    }
    
    public Object getPaintLock() {
        return paintLock;
    }

    protected void setLabels(boolean directionChanged) {
    	// The start and end labels only swap places when the direction really changed; calling
    	// this twice with true would swap them back.
    	if (directionChanged) {
            // shift labels in right to left mode
            Point location = startDate.getLocation();
            startDate.setLocation(endDate.getLocation());
            endDate.setLocation(location);
            location = startTime.getLocation();
            startTime.setLocation(endTime.getLocation());
            endTime.setLocation(location);
            if (isRightToLeft()) {
                top.setLocation(0, 52);
                bottom.setLocation(0, 244);
                middle.setLocation(0, (244 + 52) / 2);
            } else {
                top.setLocation(533, 52);
                bottom.setLocation(533, 244);
                middle.setLocation(533, (244 + 52) / 2);
            }
        }
        
        // the time interval ends now and spans the time window backwards
        long end = System.currentTimeMillis();           // current time
        // The time window ends at the current time, not at the last data value.
        long start = end - timewindow;
        date = new Date(start);
        calendar.setTime(date);
        String dateValue = DateUtils.localizeDate(date, false, 0);
        String timeValue = DateUtils.getTimeValue(
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        startDate.setText(dateValue);
        startTime.setText(timeValue);
        
        if(isRightToLeft())
        {
        	// In right to left mode the start of the window is shown on the right, so the left and
        	// right texts trade places.
        	rightLabel = new StringBuffer().append(dateValue).append(" ").append(timeValue).toString();
        }
        else
        {
        	leftLabel = new StringBuffer().append(dateValue).append(" ").append(timeValue).toString();
        }
        
        date = new Date(end);
        calendar.setTime(date);
        dateValue = DateUtils.localizeDate(date, false, 0);
        timeValue = DateUtils.getTimeValue(
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
        endDate.setText(dateValue);
        endTime.setText(timeValue);
        
        if(isRightToLeft())
        {
        	leftLabel = new StringBuffer().append(dateValue).append(" ").append(timeValue).toString();
        }
        else
        {
        	rightLabel = new StringBuffer().append(dateValue).append(" ").append(timeValue).toString();        	
        }
    }

    public short[] getYValues() {
        return yValues;
    }

	public boolean isRangeChanged() {		
		return isRangeChanged;
	}
	
	public boolean shouldRepaint() {
		// Reads the flag and clears it in one step, so each request leads to at most one repaint.
		boolean temp = shouldRepaint;
		shouldRepaint = false;
		return temp;
	}

	public void setHeadlineText(String headlineText) {
	    headline.setText(headlineText);
	}
	
    public void updateUI() {
        super.updateUI();
    }

	public String getUIKey() {
		// The UI key is assigned lazily on first use and returned from then on.
		if (uiKey == null) {
			uiKey = "DataLoggerUI";
			return uiKey;
		} else {
			return uiKey;
		}
	}

	public String getLeftLabel() {
		return leftLabel;
	}

	public String getRightLabel() {
		return rightLabel;
	}

	
}
