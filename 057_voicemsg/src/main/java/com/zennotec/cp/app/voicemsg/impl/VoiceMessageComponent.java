/*
 * A 788 by 319 panel that steps a user through recording a voice message and playing it back. It
 * holds four full-size panels and shows one at a time, swapping them with remove(0) and add. Two
 * VoiceControl widgets, one for recording and one for playback, move between the panels that need
 * them. Button releases become VMActions calls or, for leaving the screen, events to an optional
 * KActionListener. The owner drives the display back through showRecordTime, recordingEnded,
 * showMessage, showPlaybackTime and playbackEnded, each of which logs exceptions instead of
 * throwing them.
 */
package com.zennotec.cp.app.voicemsg.impl;

import com.zennotec.cp.app.gui.additional.MicrophoneControl;
import com.zennotec.cp.app.gui.additional.VoiceControl;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.PComponent;

import java.util.Calendar;
import java.util.Date;

public class VoiceMessageComponent extends KPanel implements KActionListener
{
	
	public static final int BUTTON_WIDTH = 191;
	/**
	 * Buttons stacked at y 162, 216 and 270 are 54 apart, which is this height plus
	 * BUTTON_VERTICAL_GAP; the one at 270 ends at 319, the panel's bottom edge.
	 */
	public static final int BUTTON_HEIGHT = 49;
	public static final int BUTTON_X = 0;
	/**
	 * 597 = 0 + 604 - 7; a button placed here with width 191 ends at x 788, the panel's right
	 * edge.
	 */
	public static final int BUTTON_LAST_X = BUTTON_X + 604 - 7;
	public static final int BUTTON_LAST_Y = 297;
	public static final int BUTTON_Y = 27;
	public static final int BUTTON_VERTICAL_GAP = 5;
	public static final int BUTTON_HORIZONTAL_GAP = 8;
    
    
    /**
     * Only one of these four panels is a child of this component at a time, and every transition
     * assumes it sits at index 0.
     */
    protected KPanel   initialPanel;
    protected KPanel   simplePlaybackPanel;
    protected KPanel   recordPanel;
    protected KPanel   createdRecordPanel;
    
    /**
     * recordingControls moves between initialPanel and recordPanel, while playbackControls moves
     * between createdRecordPanel and simplePlaybackPanel.
     */
    protected VoiceControl    recordingControls;
    protected KPushButton     overviewInInit;
    protected KPushButton     record;
    
    protected KPushButton     stopRecording;
    
    protected KPushButton     backInCreated;
    protected KPushButton     playInCreated;
    protected KPushButton     next;

    
    protected VoiceControl    playbackControls;
    protected KPushButton     pauseInSimple;
    protected KPushButton     stopInSimple;
    
    /**
     * Reused by recordingEnded and showMessage to split a message timestamp into day, month and
     * year.
     */
    protected Calendar    calendar = Calendar.getInstance();
    protected Date        date     = null;
    
    private String backString;
    private String recordString;
    private String stopRecordingString;
    private String cancelString;
    private String playString;
    private String nextString;
    private String stopString;
    private String pauseString;
    private String resumeString;
    private String maxRecordingString;
    private String microphoneString;
    private String playbackString;
    private String noiceLevelString;
    private String finishedRecording;
    private int maxLength;
    
    
    /**
     * When set, the overview and next buttons report to it instead of calling actions.
     */
    private KActionListener listener;
    private VMActions actions;
    /**
     * Given to both VoiceControl widgets; it may be the same object as actions.
     */
    private MicrophoneControl.VolumeActions volumeActions;
        

    public VoiceMessageComponent(
            VMActions actions, 
            MicrophoneControl.VolumeActions volumeActions, 
            String[] texts, 
            int maxLength)
    {
        super(null,"Voice message component"); 
        setSize(788,319);
        try
        {
            // The texts must be set and maxLength stored before the panels are built, because the
            // create methods read them. An exception here, such as a texts array shorter than 14,
            // is logged and leaves every panel not yet built null, with nothing added.
            setTexts(texts);
            this.maxLength = maxLength;
            
            this.actions = actions;
            this.volumeActions = volumeActions;
            
            createInitialPanel();
            createSimplePlaybackPanel();
            createRecordPanel();
            createAfterRecordPanel();
            
            // initialPanel is child 0 at start, which the first remove(0) relies on.
            add(initialPanel);
        }
        catch(Exception e)
        {
            Logger.error(e.toString(), e);
        }
    }
    
    public VoiceMessageComponent(VMActions actions, String[] texts, int maxLength)
    {
        // VMActions extends VolumeActions, so one object serves both roles.
        this(actions, actions, texts, maxLength);
    }
    
    
    private void  createInitialPanel()
    {
        // create initial panel
        initialPanel = new KPanel(null,"Initial Panel");
        initialPanel.setBounds(0,0,788,319);
        
        // The flags are the reverse of the playback widget's (true, false against false, true);
        // both widgets get the same five texts and maxLength.
        recordingControls = 
            new VoiceControl
                (true, 
                 false, 
                 volumeActions,
                 new String[]{
                         maxRecordingString,
                         microphoneString,
                         playbackString,
                         noiceLevelString,
                         finishedRecording
                 },
                 maxLength
                 );
        recordingControls.setLocation(0,0);
        initialPanel.add(recordingControls);
        
        overviewInInit = new KPushButton(backString,false,true);
        overviewInInit.setBounds(BUTTON_LAST_X,216,BUTTON_WIDTH,BUTTON_HEIGHT);
        overviewInInit.addKActionListener(this);
        initialPanel.add(overviewInInit);
        
        record = new KPushButton(recordString,false,true);
        record.setBounds(BUTTON_LAST_X,270,BUTTON_WIDTH,BUTTON_HEIGHT);
        record.addKActionListener(this);
        initialPanel.add(record);
    }
    
    private void createSimplePlaybackPanel()
    {
        simplePlaybackPanel = new KPanel(null,"Playback Panel");
        simplePlaybackPanel.setBounds(0,0,788,319);
        
        playbackControls = 
            new VoiceControl
                (false, 
                 true, 
                 volumeActions,
                 new String[]{
                         maxRecordingString,
                         microphoneString,
                         playbackString,
                         noiceLevelString,
                         finishedRecording
                 },
                 maxLength
                );
        playbackControls.setLocation(0,0);
        simplePlaybackPanel.add(playbackControls);
        
        // In this panel stop takes the upper slot at 216 and pause the lower slot at 270.
        stopInSimple = new KPushButton(stopString,false,true);
        stopInSimple.setBounds(BUTTON_LAST_X,216,BUTTON_WIDTH,BUTTON_HEIGHT);
        stopInSimple.addKActionListener(this);
        simplePlaybackPanel.add(stopInSimple);

        pauseInSimple = new KPushButton(pauseString,false,true);
        pauseInSimple.setBounds(BUTTON_LAST_X,270,BUTTON_WIDTH,BUTTON_HEIGHT);
        pauseInSimple.addKActionListener(this);
        simplePlaybackPanel.add(pauseInSimple);
    }
    
    private void  createRecordPanel()
    {
        recordPanel = new KPanel(null,"Record Panel");
        recordPanel.setBounds(0,0,788,319);
       
        stopRecording = new KPushButton(stopRecordingString,false,true);
        stopRecording.setBounds(BUTTON_LAST_X,270,BUTTON_WIDTH,BUTTON_HEIGHT);
        stopRecording.addKActionListener(this);
        recordPanel.add(stopRecording);
    }
    
    private void createAfterRecordPanel()
    {
        createdRecordPanel = new KPanel(null, "After Record Panel");
        createdRecordPanel.setBounds(0,0,788,319);
        
        // The three after-record buttons fill the slots at y 162, 216 and 270: cancel, play and
        // next, top to bottom.
        backInCreated = new KPushButton(cancelString,false,true);
        backInCreated.setBounds(BUTTON_LAST_X,162,BUTTON_WIDTH,BUTTON_HEIGHT);
        backInCreated.addKActionListener(this);
        createdRecordPanel.add(backInCreated);
        
        playInCreated = new KPushButton(playString,false,true);
        playInCreated.setBounds(BUTTON_LAST_X,216,BUTTON_WIDTH,BUTTON_HEIGHT);
        playInCreated.addKActionListener(this);
        createdRecordPanel.add(playInCreated);
        
        next = new KPushButton(nextString,false,true);
        next.setBounds(BUTTON_LAST_X,270,BUTTON_WIDTH,BUTTON_HEIGHT);
        next.addKActionListener(this);
        createdRecordPanel.add(next);
    }
    
    public void dispose()
    {
        // Each block disposes one panel and drops its child references; a second call skips all
        // four because the fields are already null.
        disposed = true;
        if(initialPanel != null)
        {
            initialPanel.dispose();
            initialPanel = null;
            
            recordingControls = null;
            overviewInInit = null;
            record = null;
        }

        if(simplePlaybackPanel != null)
        {
            simplePlaybackPanel.dispose();
            simplePlaybackPanel = null;
            
            playbackControls = null;
            pauseInSimple = null;
            stopInSimple = null;
        }

        if(recordPanel != null)
        {
            recordPanel.dispose();
            recordPanel = null;
            
            stopRecording = null;
        }

        if(createdRecordPanel != null)
        {
            createdRecordPanel.dispose();
            createdRecordPanel = null;
            
            backInCreated = null;
            playInCreated = null;
            next = null;
        }

        super.dispose();
    }
    
    public boolean isDisposed()
    {
        return disposed;
    }
    
    /**
     * The index order is fixed: 0 back, 1 record, 2 stop recording, 3 cancel, 4 play, 5 next, 6
     * stop, 7 pause, 8 resume, and 9 to 13 the five VoiceControl texts. A later call does not
     * relabel buttons already built, except that the pause label takes the new text when
     * showMessage or the pause button next sets it.
     */
    public void setTexts(String[] texts)
    {
        backString = texts[0];
        recordString = texts[1];
        stopRecordingString = texts[2];
        cancelString = texts[3];
        playString = texts[4];
        nextString = texts[5];
        stopString = texts[6];
        pauseString = texts[7];
        resumeString = texts[8];
        maxRecordingString = texts[9];
        microphoneString = texts[10];
        playbackString = texts[11];
        noiceLevelString = texts[12];
        finishedRecording = texts[13];
    }
    
    public void setKActionListener(KActionListener listener)
    {
        this.listener = listener;
    }

    /**
     * Only the playback widget is reinitialised; the recording widget keeps its state.
     */
    public void volumeChanged()
    {
        playbackControls.initState();
    }
    
    public void editMessage(final VoiceMsg mess)
    {
        try
        {
            // Returns to the initial panel and puts recordingControls back in it when that panel
            // does not already contain it.
            remove(0);
            add(initialPanel);
            
            if(initialPanel.getComponentIndex(recordingControls) == -1)
            {
                initialPanel.add(recordingControls);
            }
            
            recordingControls.initPlaybackInfo();
        }
        catch(Exception e)
        {
            Logger.error(e.toString(), e);
        }
    }
    
    public void  showRecordTime(long millis)
    {
        try
        {
            // VoiceControl.getTime turns the millisecond count into the value passed to setState.
            recordingControls.setRecordTime(millis);
            recordingControls.setState(VoiceControl.getTime(millis));
        }
        catch(Exception e)
        {
            Logger.error(e.toString(), e);
        }
    }
    
    public void recordingEnded(VoiceMsg mess)
    {
        try
        {
            // Saves the recording widget's state before leaving. It then shows createdRecordPanel
            // with the playback widget reset and capped at the message length, or at maxLength *
            // 1000 when mess is null; for example, a maxLength of 60 gives 60000.
            recordingControls.saveState();
            remove(0);
            add(createdRecordPanel);
            if(createdRecordPanel.getComponentIndex(playbackControls) == -1)
            {
                createdRecordPanel.add(playbackControls);
            }
            playbackControls.initPlaybackInfo();
            playbackControls.setMax(mess != null ? mess.getLength() : maxLength * 1000);
            
            if (mess != null)
            {
            	date = new Date(mess.getTimestamp());
    
                // Calendar months start at 0, hence the + 1, so a January timestamp yields month
                // 1; without a message no date is set.
                calendar.setTime(date);
                playbackControls.setDate(
                        DateUtils.localizeDate(
                                calendar.get(Calendar.DAY_OF_MONTH),
                                calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.YEAR),
                                false,
                                   0),
                        mess.getLength());
            }            
        }
        catch(Exception e)
        {
            Logger.error(e.toString(), e);
        }
    }
    
    public void showMessage(VoiceMsg vm)
    {
        try
        {
            playbackControls.saveState();
            remove(0);
            add(simplePlaybackPanel);
            // A newly shown message always starts with the pause label, whatever the button showed
            // before.
            pauseInSimple.setText(pauseString);
            playbackControls.setMax(vm != null ? vm.getLength() : maxLength * 1000);
            playbackControls.initPlaybackInfo();
            
            if (vm != null)
            {
            	date = new Date(vm.getTimestamp());
    
                calendar.setTime(date);
                playbackControls.setDate(
                        DateUtils.localizeDate(
                                calendar.get(Calendar.DAY_OF_MONTH),
                                calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.YEAR),
                                false,
                                   0),
                        vm.getLength());
            }
                       
            // Adds the playback widget when simplePlaybackPanel does not already contain it, for
            // example after it was shown in createdRecordPanel.
            if(simplePlaybackPanel.getComponentIndex(playbackControls) == -1)
            {
                simplePlaybackPanel.add(playbackControls);
            }
        }
        catch(Exception e)
        {
            Logger.error(e.toString(), e);
        }
    }

    public void showPlaybackTime(long millis)
    {
        try
        {
            playbackControls.setRecordTime(millis);
            playbackControls.setState(VoiceControl.getTime(millis));
        }
        catch(Exception e)
        {
            Logger.error(e.toString(), e);
        }
    }

    
    public void setPeak(int percent)
    {
        try
        {
            // Peak values go only to the recording widget.
            recordingControls.setPeak(percent);
        }
        catch(Exception e)
        {
            Logger.error(e.toString(), e);
        }
    }
    
    public void playbackEnded()
    {
        try
        {
            // When playback ends the display returns to createdRecordPanel, whose buttons are
            // cancel, play and next.
            playbackControls.saveState();
            remove(0);
            add(createdRecordPanel);
            playbackControls.initPlaybackInfo();
            if(createdRecordPanel.getComponentIndex(playbackControls) == -1)
            {
                createdRecordPanel.add(playbackControls);
            }
        }
        catch(Exception e)
        {
            Logger.error(e.toString(), e);
        }
    }
    
    /**
     * Resets the playback widget without switching panels.
     */
    public void initPlaybackInfo()
    {
        try
        {
            playbackControls.initPlaybackInfo();
        }
        catch(Exception e)
        {
            Logger.error(e.toString(), e);
        }
    }
    
    private void buttonReleased(KAction kAction)
    {
        PComponent source = kAction.getSource();

        // Overview forwards action code 13 to the listener when one is set, and otherwise calls
        // toOverview directly.
        if (source.equals(overviewInInit))
        {
            if(listener != null)
            {
                listener.releasedShort(new KAction(this, 13));
            }
            else
            {
                actions.toOverview();
            }
        }
        else if (source.equals(pauseInSimple))
        {
            // pausePlayback is called on every press; only the label flips between pause and
            // resume, judged by comparing it with pauseString.
            actions.pausePlayback();
            if (pauseInSimple.getText().equals(pauseString))
            {
                pauseInSimple.setText(resumeString);
            } else
                pauseInSimple.setText(pauseString);
        }
        else if (source.equals(stopInSimple))
        {
            // This branch does not switch panels; it only saves state and calls stopPlayback.
            playbackControls.saveState();
            this.actions.stopPlayback();
        }
        else if (source.equals(record))
        {
            recordingControls.saveState();
            
            // Switches to recordPanel and moves recordingControls into it before startRecord is
            // called, so that showRecordTime and setPeak update the widget on the visible panel.
            remove(0);
            add(recordPanel);
            recordingControls.initPlaybackInfo();
            if(recordPanel.getComponentIndex(recordingControls) == -1)
            {
                recordPanel.add(recordingControls);
            }
            
            this.actions.startRecord();
        }
        else if (source.equals(stopRecording))
        {
            // Stopping does not switch panels here; recordingEnded is the method that shows
            // createdRecordPanel.
            recordingControls.saveState();
            this.actions.stopRecord();
        }
        else if (source.equals(backInCreated))
        {
            playbackControls.saveState();
            this.actions.rejectMessage();
            this.actions.composeNew();
        }
        else if (source.equals(playInCreated))
        {
            this.actions.playMessage(-2);
        }
        
        else if (source.equals(next))
        {
            // Next saves the playback state, then forwards code 14 to the listener or, without
            // one, opens addressant editing through the actions.
            playbackControls.saveState();
            if(listener != null)
            {
                listener.releasedShort(new KAction(this, 14));
            }
            else
            {
                this.actions.editMessageAddressants();
            }
        }
    }
    
    /**
     * Presses act only on release: longPress and risingEdge do nothing, while long and short
     * releases both go to buttonReleased.
     */
    public void longPress(KAction arg0)
    {
    }
    
    public void risingEdge(KAction arg0)
    {
    }
    
    public void releasedLong(KAction arg0)
    {
        buttonReleased(arg0);
    }
    
    public void releasedShort(KAction arg0)
    {
        buttonReleased(arg0);
    }
    
}
