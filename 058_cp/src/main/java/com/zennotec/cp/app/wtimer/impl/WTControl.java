/*
 * Backs a weekly timer application: it loads weekly programs, their timers and eight special-day
 * intervals from the configuration tree, lets a full-screen view edit them, and writes changes
 * back. configurationInitted rebuilds the programs array and the interval tables, then broadcasts
 * the special-day datapoints. The edit methods work on the program, timer and interval picked by
 * editProgram, editTimerProperties/editTimerValidities and editValidityInterval. Datapoint
 * requests that switch a program on or off are queued and drained by one worker thread running
 * run(). The astro helper shifts a stored time by the change in sunrise or sunset since the
 * timer's reference day.
 */
package com.zennotec.cp.app.wtimer.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperAt;
import com.zennotec.cp.app.appmodel.InterruptableJob;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.sys.astro.AstroHandler;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.service.automation.rule.RuleInfo;
import com.zalnoren.mbs.service.automation.rule.spi.RuleStore;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Acts as the application wrapper, the event handler, the action target of the full-screen view,
 * the scene and sequence provider, and the Runnable body of the datapoint worker thread.
 */
public class WTControl extends ApplicationWrapperAt implements
		EventHandler, WTActions, ScenesAndSequencesProvider, Runnable {

	private Activator activator;
	private PeriodicalTimer periodicalTimer;
	private RuleStore ruleStore;
	
	// Constants for accessing the configuration nodes:
	private static final String AUTOMATION = "CP-AUTOMATION";
	private static final String CONDITIONS = "CONDITIONS";
	private static final String PERIODICAL_TIMERS = "PERIODICAL_TIMERS";
	private static final String TIMERS = "TIMERS";
	/**
	 * Configuration path of the node that holds one child per timer; the first entry is left out
	 * when the path is walked from root.
	 */
	public static final String[] TIMERS_PATH_PROP = {
		"CP-TPRG", AUTOMATION, CONDITIONS, PERIODICAL_TIMERS, TIMERS
	};
	
	/**
	 * One entry per weekly program, indexed by the number after "WP" in the timer node names;
	 * replaced as a whole on each configurationInitted.
	 */
	private WProgram[] programs;
	
	/**
	 * Index of the program being edited; -1 means none, and every per-timer setter indexes
	 * programs with it, so it must be set by editProgram first.
	 */
	private int selectedProgram;
	private int selectedTimer;
	private int selectedInterval;
	private WTFullScreenView fsView;
	/**
	 * Display names of the eight special-day intervals, filled with "Special Day k" defaults when
	 * no name node is available.
	 */
	private String[] intervalNames = new String[8];
	/**
	 * Day numbers of each special-day interval, on the leap-year scale used by monthStartDays and
	 * getDayOfYear (1 to 366).
	 */
	private int[][] intervalDays = new int[8][0];
	// Days before each month (leap year), indexed by month: January=0 + day
	private int[] monthStartDays = new int[] {
		0,
		31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366 
	};
	private SpecialDayTimer sdtimer;
	/**
	 * Last value sent for each special-day datapoint; null means nothing has been sent yet, so the
	 * next broadcast sends unconditionally.
	 */
	private Boolean[] specialDayState = new Boolean[8];
	
	/**
	 * Set only while saveConfigProperty runs, so the configurationInitted it triggers does not
	 * rebuild the model being edited.
	 */
	private boolean localModification = false;
	/**
	 * Pending UpdateProgramItem entries from datapoint requests, drained in order by run().
	 */
	private Vector queue = new Vector();
	/**
	 * Guarded by the queue lock; true while a worker thread has been started and has not yet
	 * finished, so at most one is started.
	 */
	private boolean knxWorkerActive = false;
	/**
	 * Serialises setProgramActive0 between the dialog job and the datapoint worker.
	 */
	private Object progActLock = new Object();
	
	public WTControl(String type, int id, Activator activator, PeriodicalTimer periodicalTimer, RuleStore ruleStore) {
		super(type, id, activator);
		this.activator = activator;
		this.periodicalTimer = periodicalTimer;
		this.ruleStore = ruleStore;
		// No program is selected until editProgram is called.
		this.selectedProgram = -1;
	}
	
	public void setTimer(PeriodicalTimer timer) {
		this.periodicalTimer = timer;
	}
	
	public void setRuleStore(RuleStore ruleStore) {
		this.ruleStore = ruleStore;
	}
	
	public void updateTimers(boolean initial) {
		if (Logger.isDebugOn()) {
			debug("WeeklyTimer updating starting timers, event: " + getConfigChangePath());
		}
		
		// The base class reschedules the timers; the rest of the method only logs what is
		// scheduled for today.
		super.updateTimers(initial);

		if (Logger.isDebugOn()) {
			// DEBUG
			String[] timers = super.timer.getRunningTimers(getType());
			debug("WeeklyTimer remaining timers for today: " + timers.length);
			for (int i = 0; i < timers.length; i++) {
				String timerId = timers[i];
				debug("  WeeklyTimer today timer ["+i+"] = ' " + timerId + "' will start at " + super.timer.getStartTime(timerId));
			}
		}
	}
	
	protected synchronized void configurationUpdated() {
		Logger.debug("WeeklyTimer updating configuration, event: " + getConfigChangePath());
		super.configurationUpdated();
	}

	/**
	 * Handles incoming events.
	 */
	public void handleEvent(Event event) {
		String topic = event.getTopic();
		// Events on any other topic are ignored; for matching ones only the condition id is
		// logged.
		if (!topic.equals("com/zalnoren/mbs/automation/condition/PERIODICAL_TIMER")) {
			return;
		}
		if (Logger.isDebugOn()) debug("---- handle event: " + event);
		String eventID = (String) event.getProperty("condition_id");
		if (Logger.isDebugOn()) debug("  eventID: " + eventID);
	}
	
	public void updateConfigEnable(String timerConfigId, boolean enable, ConfigNode root) {
		// A null root means the standard timers node, created on demand by getTimersNode.
		if (root == null) root = getTimersNode();
		// Creates the timer node if it is missing, so the in-memory tree always gets the flag
		// before it is persisted below.
		ConfigNode node = fetchChild(root, timerConfigId);
		Boolean nb = enable ? Boolean.TRUE : Boolean.FALSE;
		node.setProperty("$ENABLED", nb);		
		// Persists the same flag under the full path; this goes through the overriding
		// saveConfigProperty, which suppresses the reload.
		saveConfigProperty(new String[]{
			"CP-TPRG", AUTOMATION, CONDITIONS, 
				PERIODICAL_TIMERS, TIMERS, timerConfigId
		}, "$ENABLED", nb);
	}
	
	public ConfigNode getTimersNode() {
		ConfigNode node = super.root;
		// Starts at index 1, walking from super.root through the automation, conditions,
		// periodical timers and timers nodes and creating any that are missing.
		for (int i = 1; i < TIMERS_PATH_PROP.length; i++) 
			node = fetchChild(node, TIMERS_PATH_PROP[i]);
		return node;
	}
	

	public void handleRequest(int dpId, Object value) { 
		// The base class handles the request first; the program switch below is an extra for R2
		// only.
		super.handleRequest(dpId, value); 
			//If Release 2 -> allow dpc activation of weekly program
			try{
				if (isRelease2()) {
					// Datapoints 8 to 999 map to programs by subtracting 8, so datapoint 10
					// toggles program 2; ids past the program count are only logged.
					if ( dpId >= 8 && dpId < 1000 ) {
						//Active/Inactive
						int pIndex = dpId - 8;
						int count = programs.length;
						// The value must be a Boolean; anything else throws and ends in the catch
						// below.
						boolean active = ((Boolean)value).booleanValue();
						if (pIndex < count) {
							Logger.debug((active ? "Enable" : "Disable") + " Weekly Program["+pIndex+"]");
							UpdateProgramItem up = new UpdateProgramItem();
							up.index = pIndex;
							up.active = active;
							// Adding the item and testing the flag under one lock means an item is
							// never queued without a worker either running or about to be started.
							synchronized (queue) {
								queue.addElement(up);
								if (!knxWorkerActive) {
									knxWorkerActive = true;
									activator.exec(this, "WTControl Thread");
								}
							}
						} else {
							Logger.debug("Cannot enable/disable weekly program with index " + pIndex);
						}
					}
				}
			} catch(Throwable ex) {
				Logger.error("WTimer cannot handle datapoint "+dpId+", with value '"+value+"' ("+(value != null ? value.getClass().getName() : "")+")", ex);
			} 
	}
	
	public void run() {
		// Drains the queue outside the lock; Vector's own synchronisation makes each remove
		// atomic.
		while (!queue.isEmpty() && state != 7) {
			UpdateProgramItem item = (UpdateProgramItem)queue.remove(0);
			try {
				setProgramActive0(item.index, item.active);
				// Refreshes the view's checkboxes for the program that was just switched.
				if (fsView != null) fsView.updateProgramCheckboxes(programs[item.index], item.index);
			} catch(Throwable ex) {
				Logger.error("WTimer cannot handle datapoint in an async call for program: " + item.index + " active: " + item.active, ex);
			}
		}
		// Re-checks under the lock, because items may have arrived after the loop ended; if so a
		// new worker is started instead of clearing the flag.
		synchronized (queue) {
			if (!queue.isEmpty() && state != 7) {
				activator.exec(this, "WTControl Thread");
				return;
			}
			knxWorkerActive = false;
			// Clearing the flag under the lock lets the next handleRequest start a fresh worker.
			queue.removeAllElements();
		}
	}
	
	private boolean isRelease2() {
		// The release comes from a system property that defaults to "R1"; any value containing
		// "R2" enables datapoint program switching.
		String release = System.getProperty("bje.cp.release", "R1");
		return release.indexOf("R2") != -1;
	}
	
	public synchronized void dispose() {
		// Event handlers are unregistered and the special-day timer stopped before the base class
		// disposes.
		if (activator != null) activator.unregisterEventHandlers();
		if (sdtimer != null) {
			sdtimer.dispose();
			sdtimer = null;
		}
		super.dispose();
	}
	
	public synchronized void configurationInitted() {
		super.configurationInitted();
		// Skips the rebuild when the change came from this class's own saveConfigProperty, keeping
		// the in-memory model and selection intact.
		if (localModification) return; // return if the configuration has been changed locally by the WTControl itself
		ConfigNode timers = null, special_days = null, names = null;
		try {
			// Each getChild may return null; the NullPointerException from the chain leaves timers
			// null, meaning no timer configuration.
			timers = super.root
				.getChild(AUTOMATION)
				.getChild(CONDITIONS)
				.getChild(PERIODICAL_TIMERS)
				.getChild(TIMERS);
		} catch(NullPointerException npe) {
			// the node does not exist.		
		}
		try {
			special_days = super.root
				.getChild(AUTOMATION)
				.getChild(CONDITIONS)
				.getChild(PERIODICAL_TIMERS)
				.getChild("SPECIAL_DAYS");
		} catch(NullPointerException npe) {
			// the node does not exist.		
		}
			
		// get the number of programs
		int pmax = 0;

		// Counts programs from timer node names of the form wpN_...: "WP3_T0" gives N 3, so at
		// least four programs are created; names without an underscore are skipped.
		if (timers != null) {
			int tcc = timers.getChildrenCount();
			for (int k = 0; k < tcc; k++) {
				ConfigNode t = timers.getChildAt(k);
				if (t != null) {
					String tname = t.getName().toLowerCase();
					if (tname.startsWith("wp")) {
						int index = tname.indexOf('_');
						if (index > -1) {
							try {
								int pnum = Integer.parseInt(tname.substring(2, index));
								int pnump1 = pnum + 1;
								if (pnump1 > pmax)
									pmax = pnump1;
							} catch (Exception ex) {
								Logger.error("Exception while initalizing timers configuration.", ex);
							}
						}
					} 
				}
			}
		}
		// Check the names again.
		int namesCount = 0;
		// Program names named PROGRAMn can raise the count further, so a named program with no
		// timers still appears.
		if (names != null) {
			int ncc = names.getChildrenCount();
			for (int k = 0; k < ncc; k++) {
				ConfigNode n = names.getChildAt(k);
				if (n != null) {
					String pname = n.getName().toLowerCase();
					if (pname.startsWith("program")) {
						try {
							int pindex0 = Integer.parseInt(pname.substring(7));
							int pindex0p1 = pindex0 + 1;
							if (pindex0p1 > namesCount) namesCount = pindex0p1;
						} catch(Exception ex) {				
							Logger.error("Exception while initalizing programs configuration.", ex);
						}
					} 
				}
			}
		}
		if (namesCount > pmax) pmax = namesCount; // In case if the name is setted by the user.
		 	
		this.programs = new WProgram[pmax];
		Vector vtimes = new Vector(15);

		// Builds each program with defaults, then collects its timers WPi_T0 to WPi_T9 in order;
		// missing indexes are skipped, so array position and timer index may differ.
		for(int i = 0; i < pmax; i++) {
			
			programs[i] = new WProgram(); 
			// A program starts inactive and becomes active as soon as one of its timers is
			// enabled.
			programs[i].isActive = false;
			
			// update the names:
			ConfigNode program0P1 = null;
			if(names != null)
				program0P1 = names.getChild("PROGRAM"+i);

			String name0 = null;
			if(program0P1 != null)
				name0 = (String)program0P1.getProperty("$NAME");

			if (name0 != null) {
				programs[i].name = name0;
				
				if (Logger.isDebugOn()) debug("programs["+i+"].name =  "+name0);
			} else {
				programs[i].name = "Program " + i;
				if (Logger.isDebugOn()) debug("programs["+i+"].name(default) =  "+programs[i].name);
			}

			// update the timers:
			vtimes.removeAllElements();
			
			String prefix = "WP" + i;
			String prefixName = "NAMES.PROGRAM" + i;
			programs[i].nameId = prefixName + ".$NAME";
			for (int j = 0; j < 10; j++) {
				if (timers != null) {
					String name0P1_TP1 = prefix + "_T" + j;
					ConfigNode timer0P1_TP1 = timers.getChild(name0P1_TP1);

					if (timer0P1_TP1 != null) {
						WAlarmTime cvalue = new WAlarmTime(this);
						vtimes.addElement(cvalue);

						cvalue.id = name0P1_TP1;
						cvalue.nameId = prefixName + ".$TIMER_NAME" + j;

						cvalue.index = j;
						
						// Index 0 is Sunday through 6 Saturday, matching the order of getSkipDays.
						boolean[] days = new boolean[7];
						for (int k = 0; k < 7; k++)
							days[k] = false;
						cvalue.daysOfWeek = days;

						String timername0P1_TP1 = null;
						if(program0P1 != null)
							timername0P1_TP1 = (String)program0P1.getProperty("$TIMER_NAME" + j);

						if (timername0P1_TP1 == null) {
							cvalue.name = "Program " + i + " Timer " + j;
						} else {
							cvalue.name = timername0P1_TP1;
						}

						if (Logger.isDebugOn()) 
							debug("programs["+i+"].alarmTimes["+j+"]" +
								cvalue.name);
					
						// Eight relation bytes, one per special-day interval, all defaulting to 0.
						byte[] rels = new byte[8];
						for (int k = 0; k < 8; k++)
							rels[k] = 0;
						cvalue.validityRelations = rels;
						
						Boolean isEnabled = (Boolean)timer0P1_TP1.getProperty("$ENABLED");
						Boolean isAstro = (Boolean)timer0P1_TP1.getProperty("$IS_ASTRO");
						Boolean isLimited = (Boolean)timer0P1_TP1.getProperty("$IS_LIMITED");
						String startTime = (String)timer0P1_TP1.getProperty("$START_TIME");;
						String notBefore = (String)timer0P1_TP1.getProperty("$NOT_BEFORE");;
						String notAfter = (String)timer0P1_TP1.getProperty("$NOT_AFTER");;
						Integer refDay = (Integer)timer0P1_TP1.getProperty("$REFERENCE_DAY");;
						String sceneId0P1_TP1 = (String)timer0P1_TP1.getProperty("$SCENE_ID");
						String skipDays = (String)timer0P1_TP1.getProperty("$SKIP_DAYS");
						// $SKIP_DAYS lists the days to skip, matched case-insensitively as
						// substrings: "Monday, Saturday" leaves every day true except 1 and 6; a
						// missing property enables all seven days.
						if(skipDays != null) {
							// take the skip days:
							skipDays = skipDays.toLowerCase();
							days[0] = skipDays.indexOf("sunday") == -1;
							days[1] = skipDays.indexOf("monday") == -1;
							days[2] = skipDays.indexOf("tuesday") == -1;
							days[3] = skipDays.indexOf("wednesday") == -1;
							days[4] = skipDays.indexOf("thursday") == -1;
							days[5] = skipDays.indexOf("friday") == -1;
							days[6] = skipDays.indexOf("saturday") == -1;
						} else {
							// all days are valid:
							for (int k = 0; k < 7; k++)
								days[k] = true;
						}

						String sdvals = (String)timer0P1_TP1.getProperty("$SPECIAL_DAYS");;
						if(sdvals != null) {
							StringTokenizer st = new StringTokenizer(sdvals, ",");
							int k = 0;
							// Reads at most eight comma-separated values into the eight relation
							// slots; values outside 0 to 2 leave the slot at 0 but still use up a
							// position.
							while(st.hasMoreTokens() && k <= 7) {
								try {
									byte val = Byte.parseByte(st.nextToken().trim());
									if(val >= 0 && val <= 2)
										cvalue.validityRelations[k] = val;
									k++;
								} catch(Exception ex) {
									Logger.error("Exception while initalizing special days - programs relation.", ex);
								}
							}
						}
						
						// A timer with no $ENABLED property counts as enabled.
						cvalue.isActive = ((isEnabled == null) || (isEnabled.booleanValue()));
						if(cvalue.isActive) {
							programs[i].isActive = true;
						}
						cvalue.isAstro = isAstro == null ? false : isAstro.booleanValue();
						cvalue.isLimited = isLimited == null ? false : isLimited.booleanValue();
						// Missing times default to "12:00", and a missing reference day to today,
						// on the leap-year scale of getDayOfYear.
						cvalue.triggerTime = startTime == null ? "12:00" : startTime;
						cvalue.notBefore = notBefore == null ? "12:00" : notBefore;
						cvalue.notAfter = notAfter == null ? "12:00" : notAfter;
						cvalue.sceneId = sceneId0P1_TP1 == null ? "" : sceneId0P1_TP1;
						cvalue.referenceDay = refDay == null ? getDayOfYear(System.currentTimeMillis()) : refDay.intValue();
					}
				}
			}
			
			programs[i].alarmTimes = new WAlarmTime[vtimes.size()];
			vtimes.copyInto(programs[i].alarmTimes);
		}
		
		// set the special day of the year intervals:
		for(int i=0; i < 8; i++) {
			// Resetting the sent state forces broadcastSpecialDays(-1) below to send every
			// datapoint again.
			specialDayState[i] = null;
			if(special_days != null) {
				String dval = (String)special_days.getProperty("$SPECIAL_DAY"+i);
				if(dval != null) {
					int[] days = new int[0];
					StringTokenizer st = new StringTokenizer(dval, ",");
					while(st.hasMoreTokens()) {
						try {
							// addDay drops duplicates, and a token that fails to parse is logged
							// and skipped.
							days = addDay(days, Integer.parseInt(st.nextToken().trim()));
						} catch(Exception ex) {
							Logger.error("Exception while initalizing special days configuration.", ex);
						}
					}
					intervalDays[i] = days;
				} else {
					intervalDays[i] = new int[0];
				}
			} else {
				intervalDays[i] = new int[0];
			}
		}
		if (names != null) {
			for (int k=0; k<8; k++) {
				intervalNames[k] = (String) names.getProperty("$SPECIAL_DAY" + k);
				if (intervalNames[k] == null) intervalNames[k] = "Special Day " + k;
				if (Logger.isDebugOn()) 
					debug("intervalNames["+k+"] -> "+intervalNames[k]);
			}
		} else {
			for (int k=0; k<8; k++) {
				intervalNames[k] = "Special Day " + k;
			}
		}
		
		WTFullScreenView view = fsView;
		// The view is only given the new programs while no program is open for editing.
		if(view != null && selectedProgram == -1) {
			view.setPrograms(programs);
		}
		
		// Publishes today's state of all eight special-day datapoints.
		broadcastSpecialDays(-1); // -1= all
		
		// The special-day timer is created once and re-initialised on every configuration load.
		if (sdtimer == null)
			sdtimer = new SpecialDayTimer(this, this.activator.bc);
		sdtimer.init();
	}
	
	public void broadcastSpecialDays(int index) {
		if (Logger.isDebugOn()) 
			debug("Special day  broadcast for day (" + index + ")");
		Calendar calendar = Calendar.getInstance();
		int monthDay = calendar.get(Calendar.MONTH) - 0;
		// Converts today to the leap-year scale: 5 March is monthStartDays[2] + 5 = 65 in every
		// year, the same number getDayOfYear returns.
		int day = monthStartDays[monthDay] + calendar.get(Calendar.DAY_OF_MONTH);
		 
		// -1 runs k from 0 to 7; any other index checks only that interval.
		int start = index == -1 ? 0 : index;
		int end   = index == -1 ? 7 : index;
		for (int k=start; k<=end; k++) {
			int[] days = intervalDays[k];
			boolean isSpecialDay = false;
			for (int i=0; i<days.length; i++) {
				if (day == days[i]) {
					isSpecialDay = true;
					break;
				}
			}
			
			Boolean b = isSpecialDay ? Boolean.TRUE : Boolean.FALSE;
			// Sends only on a change, so repeated broadcasts on an unchanged day send nothing.
			if (!b.equals(specialDayState[k])) {
				specialDayState[k] = b;
				sendRequest(k, b);
				if (Logger.isDebugOn()) 
					debug("Special day DP"+k+" ---> " + b);
			} else {
				if (Logger.isDebugOn()) 
					debug("Special day DP"+k+" ---> skipping; value not changed.");
			}
		}
	}
	
	public void setFullScreenView(WTFullScreenView view) {
		fsView = view;
		// A new or removed view resets the selection, so the view starts on the program list.
		selectedProgram = -1;
		if(fsView != null) {
			fsView.setPrograms(programs);
		}
	}

	public void setProgramActive(final int programIndex, final boolean isActive) {
		InterruptableJob wthread = new InterruptableJob() {
			public void interrupt() {
			}
			public void run() {
				setProgramActive0(programIndex, isActive);
			}
		};
		// Runs the switch as a job behind a wait dialog; the job ignores interrupts.
		jobWaitDialog(wthread, 0, "WTimer ProgramActivateThread", "Miele.Message.Executing.Action");
	}
	
	private void setProgramActive0(int programIndex, boolean isActive) {
		synchronized(progActLock) {
			programs[programIndex].isActive = isActive;
			// Switching a program sets every one of its timers to the same state and persists
			// each, using the timer's own index in the node name rather than its array position.
			for (int i = 0; i < programs[programIndex].alarmTimes.length; i++) {
				programs[programIndex].alarmTimes[i].isActive = isActive;
				updateConfigEnable("WP" + programIndex + "_T" + programs[programIndex].alarmTimes[i].index, isActive, null);
			}
		}
	}
	
	public void setAlarmTimeActive(int alarmTimeIndex, boolean isActive) {
		// Persists the single flag, then derives the program's state: it is active if any of its
		// timers is.
		programs[selectedProgram].alarmTimes[alarmTimeIndex].isActive = isActive;
		updateConfigEnable("WP" + selectedProgram + "_T" + programs[selectedProgram].alarmTimes[alarmTimeIndex].index, isActive, null);
		
		boolean pActive = false;
		WAlarmTime[] times = programs[selectedProgram].alarmTimes;
		for (int i = 0; i < times.length; i++) {
			if (times[i].isActive) {
				pActive = true;
				break;
			}
		}
		programs[selectedProgram].isActive = pActive;		
		if (fsView != null) fsView.updateSelectedProgram(programs[selectedProgram]);
	}
	
	public void editProgram(int programIndex) {
		// Selects the program that all later timer edits work on.
		selectedProgram = programIndex;
		if(fsView != null) {
			fsView.setAlarmTimes(programs[programIndex].alarmTimes);
		}
	}
	
	public void editTimerValidities(int alarmTimeIndex) {
		selectedTimer = alarmTimeIndex;
		if(fsView != null) {
			fsView.setTimerValidityRelations(programs[selectedProgram].alarmTimes[alarmTimeIndex]);
		}
	}

	public void editTimerProperties(int alarmTimeIndex) {
		selectedTimer = alarmTimeIndex;
		if(fsView != null) {
			fsView.setTimerProperties(programs[selectedProgram].alarmTimes[alarmTimeIndex]);
		}
	}

	public void setTimerValidity(byte[] ivals) {
		// Stores the relation bytes and persists them at once as "0, 1, 2, ..." under
		// $SPECIAL_DAYS of the current timer.
		programs[selectedProgram].alarmTimes[selectedTimer].validityRelations = ivals;
		String sval = getString(ivals);
		getCurrentTimerNode().setProperty("$SPECIAL_DAYS", sval);
		saveConfigProperty(getCurrentTimerNodePath(), "$SPECIAL_DAYS", sval);
	}
	
	public void editValidityInterval(int index) {
		selectedInterval = index;
		if(fsView != null) {
			fsView.setValidityInterval(intervalDays[index]);
		}
	}

	public void setValidityDays(int[] days) {
		// Replaces the selected interval's days, persists them, then rebroadcasts only that
		// interval's datapoint.
		intervalDays[selectedInterval] = days;
		ConfigNode pnode = fetchChild(root, "CP-AUTOMATION");
		pnode = fetchChild(pnode, "CONDITIONS");
		pnode = fetchChild(pnode, "PERIODICAL_TIMERS");
		pnode = fetchChild(pnode, "SPECIAL_DAYS");
		
		String sdays = getString(days);
		pnode.setProperty("$SPECIAL_DAY" + selectedInterval, sdays);
		
		String[] path = new String[] {
			"CP-TPRG", AUTOMATION, CONDITIONS, PERIODICAL_TIMERS, "SPECIAL_DAYS"
		};
		saveConfigProperty(path, "$SPECIAL_DAY" + selectedInterval, sdays);
		
		broadcastSpecialDays(selectedInterval);
	}

	private int[] addDay(int[] days, int day) {
		// Returns the same array when the day is already present, so intervals hold no duplicates.
		for(int i=0;i<days.length;i++) 
			if(days[i] == day) return days;
		int[] res = new int[days.length + 1];
		System.arraycopy(days, 0, res, 0, days.length);
		res[res.length - 1] = day;
		return res;
	}
	
	private int[] removeDay(int[] days, int day) {
		int ind = -1;
		for(int i = 0; i < days.length; i++) {
			// Keeps the last matching position; if the day is absent the input array is returned
			// as it is.
			if(days[i] == day) ind = i;
		}
		if(ind == -1) return days;
		int[] res = new int[days.length - 1];
		System.arraycopy(days, 0, res, 0, ind);
		System.arraycopy(days, ind + 1, res, ind, days.length - ind - 1);
		return res;
	}
	
	/**
	 * Joins with ", ", for example {3, 45} gives "3, 45"; configurationInitted trims each token,
	 * so the spaces parse back.
	 */
	private String getString(int[] data) {
		if (data.length == 0) {
			return "";
		} else if (data.length == 1) {
			return "" + data[0];
		}
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i<data.length-1; i++) {
			sb.append(data[i]);
			sb.append(", ");
		}
		
		sb.append(data[data.length-1]);
		return sb.toString();
	}
	
	private String getString(byte[] data) {
		if (data.length == 0) {
			return "";
		} else if (data.length == 1) {
			return "" + data[0];
		}
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i<data.length-1; i++) {
			sb.append(data[i]);
			sb.append(", ");
		}
		
		sb.append(data[data.length-1]);
		return sb.toString();
	}
	
	public void setTriggerTime(String newTriggerTime) {
		// Only updates the in-memory node; commitTimerPage persists it, so it must be called after
		// these setters.
		programs[selectedProgram].alarmTimes[selectedTimer].triggerTime = newTriggerTime;
		getCurrentTimerNode().setProperty("$START_TIME", newTriggerTime);
		
		// The time was changed, the reference day too.
		long ts = System.currentTimeMillis();
		// A new time resets the reference day to today, so astro shifting starts again from this
		// day.
		Integer tref = new Integer(getDayOfYear(ts));
		programs[selectedProgram].alarmTimes[selectedTimer].referenceDay = tref;
		getCurrentTimerNode().setProperty("$REFERENCE_DAY", tref);

	}
	
	public void setAstro(boolean isAstro) {
		programs[selectedProgram].alarmTimes[selectedTimer].isAstro = isAstro;
		getCurrentTimerNode().setProperty("$IS_ASTRO", isAstro ? Boolean.TRUE : Boolean.FALSE);
		
		// The time was changed, the reference day too.
		long ts = System.currentTimeMillis();
		Integer tref = new Integer(getDayOfYear(ts));
		programs[selectedProgram].alarmTimes[selectedTimer].referenceDay = tref;
		getCurrentTimerNode().setProperty("$REFERENCE_DAY", tref);
		
	}
	
	public void commitTimerPage() {
		String[] path = new String[] {
			"CP-TPRG", AUTOMATION, CONDITIONS, PERIODICAL_TIMERS, "TIMERS"
		};
		// Saves the whole current timer node, persisting everything the setters changed.
		saveConfigNode(path, getCurrentTimerNode());
	}
	
	private int getDayOfYear(long ts) {
		Calendar calendar = Calendar.getInstance();
		Date dt = new Date(ts);
		calendar.setTime(dt);
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		// In a non-leap year every day from 1 March on is shifted by one: 1 March is 60, becomes
		// 61, matching monthStartDays plus day of month.
		if(day > 59 && calendar.getActualMaximum(Calendar.DAY_OF_YEAR) < 366) 
			day++;
		return day;
	}
	
	public void setDaysOfWeekActive(boolean[] iactive) {
		programs[selectedProgram].alarmTimes[selectedTimer].daysOfWeek = iactive;
		// Marks the start date as any day before writing the skipped days.
		getCurrentTimerNode().setProperty("$START_DATE", "*");
		// now, add a new property -> $SKIP_DAYS
		String skipDays = getSkipDays(iactive);
		getCurrentTimerNode().setProperty("$SKIP_DAYS", skipDays);
	}
	
	private String getSkipDays(boolean[] inactive) {
		StringBuffer skipDays = new StringBuffer();
		boolean hasPrevious = false;
		for(int i=0; i < 7; i++) {
			// A false entry means the day is skipped: {true, false, true, true, true, true, false}
			// gives "Monday, Saturday".
			if(!inactive[i]) { 
				if(hasPrevious) skipDays.append(", ");
				switch(i) {
					case 0:
						skipDays.append("Sunday");
						break;
					case 1:
						skipDays.append("Monday");
						break;
					case 2:
						skipDays.append("Tuesday");
						break;
					case 3:
						skipDays.append("Wednesday");
						break;
					case 4:
						skipDays.append("Thursday");
						break;
					case 5:
						skipDays.append("Friday");
						break;
					case 6:
						skipDays.append("Saturday");
						break;
					default:
						break;
				}
				hasPrevious = true;
			}
		}
		return skipDays.toString();
	}
	
	public void setLimited(boolean isLimited) {
		programs[selectedProgram].alarmTimes[selectedTimer].isLimited = isLimited;
		getCurrentTimerNode().setProperty("$IS_LIMITED", isLimited ? Boolean.TRUE : Boolean.FALSE);
	}
	
	public void setNotBefore(String notBefore) {
		programs[selectedProgram].alarmTimes[selectedTimer].notBefore = notBefore;
		getCurrentTimerNode().setProperty("$NOT_BEFORE", notBefore);
	}
	
	public void setNotAfter(String notAfter) {
		programs[selectedProgram].alarmTimes[selectedTimer].notAfter = notAfter;
		getCurrentTimerNode().setProperty("$NOT_AFTER", notAfter);
	}

	private ConfigNode getCurrentTimerNode() {
		// fetchChild creates the node named after the selected program and the timer's stored
		// index if it does not exist yet.
		return fetchChild(
			getTimersNode(), 
			"WP" + selectedProgram + "_T" + programs[selectedProgram].alarmTimes[selectedTimer].index
		);
	}
	private String[] getCurrentTimerNodePath() {
		return new String[] {
			"CP-TPRG", AUTOMATION, CONDITIONS, PERIODICAL_TIMERS, "TIMERS",
			"WP" + selectedProgram + "_T" + programs[selectedProgram].alarmTimes[selectedTimer].index
		};
	}
	
	private ConfigNode fetchChild(ConfigNode parent, String nodeName) {
		// Fails fast on a null parent; a missing child is created and attached, so callers always
		// get a node.
		if (parent == null) throw new NullPointerException("Parrent cannot be null.");
		ConfigNode pnode = parent.getChild(nodeName);
		if (pnode == null) {
			pnode = new ConfigNode();
			pnode.setName(nodeName);
			parent.addChild(pnode);
		}
		return pnode;
	}

	public int getSelectedProgramIndex() {
		return selectedProgram;
	}

	public String[] getIntervalNames() {
		return intervalNames;
	}
	
	private void debug(String msg) {
		Logger.debug(msg);
	}
	
	public StateNode getState() {
		StateNode stateNode = new StateNode();
		stateNode.setName("CP-TPRG");
		
		StateNode dpNode = new StateNode();
		stateNode.addChild(dpNode);
		dpNode.setName("DATA_POINTS");
		for (int i=0; i<8; i++) {
			// Records the raw value of each of the eight special-day datapoints as @DS_VALUEi
			// under DATA_POINTS.
			byte[] rawValue = getDataPointRawValue(i);
			dpNode.setProperty(
				"@DS_VALUE" + i, 
				rawValue
			);
		}
		return stateNode;
	}

	public String[] getGroups() {
		String[] result = new String[programs.length];
		
		for(int i=0; i < programs.length; i++)
			result[i] = getLocalizedConfigProperty(programs[i].getNameId(), programs[i].getNameId());
		
		return result;
	}

	public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int index) {
		RuleStore rs = ruleStore;
		// Without a rule store, or for an index past the last program, an empty array is returned.
		if (rs == null) {
			if (Logger.isDebugOn()) debug("RuleStore not available. Cannot retrieve sequences.");
			return new SceneAndSequenceInfo[0];
		}
		int tcnt = programs.length;
		if (index >= tcnt) return new SceneAndSequenceInfo[0];
		
		WAlarmTime[] times = programs[index].alarmTimes;
		SceneAndSequenceInfo[] result = new SceneAndSequenceInfo[times.length];
		for (int l=0; l<times.length; l++) {
			// Rules are looked up as "CP-TPRG$" plus the timer id; when none is found the entry
			// keeps its name but has a null command reference.
			RuleInfo ri = rs.getRule("CP-TPRG$" + times[l].getId());
			String id = times[l].getNameId();
			String name = getLocalizedConfigProperty(id, id);
			
			result[l] = new SceneAndSequenceInfo(
				name, 
				ri == null ? null : getType() + "$" + ri.getCommandId()
			);
		}
		return result;
	}

	public String getApplicationLocalizedName() {
		return getTitle();
	}

	public String getApplicationType() {
		return "CP-TPRG";
	}

	public int getApplicationId() {
		return getInstanceId();
	}

	public ApplicationWrapper getApplicationWrapper() {
		return this;
	}
	
	// Calculates the astro time
	String getAstroTriggerTime(String triggerTime, int referenceDay) {
		try {
			// Parses "H:MM" into decimal hours: "7:30" gives 7.5.
			int i = triggerTime.indexOf(':');
			double hour = Double.parseDouble(triggerTime.substring(0, i));
			double minutes = Double.parseDouble(triggerTime.substring(i + 1));
			double time = hour + (minutes / 60);

			if (activator == null || activator.bc == null) 
				throw new Exception("Can't obtain bundle context.");
			// The AstroHandler class object is looked up once and cached in astroHandlerClass.
			ServiceReference sr = activator.bc.getServiceReference((astroHandlerClass == null ? (astroHandlerClass = WTControl.classForName("com.zennotec.cp.sys.astro.AstroHandler")) : astroHandlerClass).getName());
			if(sr == null)
				throw new Exception("Can't retrieve astro handler service.");
			AstroHandler handler = (AstroHandler)activator.bc.getService(sr);
			if(handler == null)
				throw new Exception("Can't retrieve astro handler service.");
			
			int today = getDayOfYear(System.currentTimeMillis());
			// On the reference day the time is used unchanged; otherwise times before noon follow
			// the sunrise change and later ones the sunset change, the difference being divided by
			// 3600.0 before it is added.
			if(today != referenceDay) {
				if(time < 12) { // sunrise
					time += (handler.getSunriseTime(today) - handler.getSunriseTime(referenceDay)) / 3600.0;
				} else { // sunset
					time += (handler.getSunsetTime(today) - handler.getSunsetTime(referenceDay)) / 3600.0;
				}
			}
			
			int ihours = (int)time;
			double minutesFull = (time - ihours) * 60.0;
			long minDouble = Math.round(minutesFull);
			// Rounding can yield 60 minutes: 7.999 hours gives 59.94, rounded to 60, so the result
			// is "8:00".
			if(minDouble == 60) {
				// can't be more...
				ihours++;
				minDouble = 0;
			}
			
			return "" + ihours + ":" + (minDouble < 10 ? "0" : "") + minDouble;
		} catch(Exception ex) {
			Logger.error("Exception while calculating astro trigger time.", ex);
		}
		// Any parse or service failure is logged and the stored trigger time returned unchanged.
		return triggerTime;
	}
	
	// overridden to mark the change as local, so configurationInitted does not reload it
	public void saveConfigProperty(String[] nodeNames, String propName, Object propValue) {
		// The flag stays set for the whole base save, which may call configurationInitted.
		localModification = true;
		super.saveConfigProperty(nodeNames, propName, propValue);
		localModification = false;
	}
	
	static Class astroHandlerClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class becomes a NoClassDefFoundError carrying the same message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
