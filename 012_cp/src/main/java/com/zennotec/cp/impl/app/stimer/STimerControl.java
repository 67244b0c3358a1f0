/*
 * Runs up to five countdown timers configured as TIMER1 to TIMER5, each with a start and an end
 * automation sequence. configurationInitted builds or updates ShortTimerImpl objects from the
 * configuration, applies stored scene flags through STimerDatabase, publishes the timers through
 * ListenersNotifier and registers this object as a ScenesAndSequencesProvider. A timer is started
 * by startTimer or by a data point request in handleRequest. That runs the start sequence and
 * registers a RemainTimer with the activator's timer service, whose callbacks report the remaining
 * time until it expires and then call stopTimer as triggered, which runs the end sequence and
 * resets the remaining time. timers and remainTimers are parallel arrays indexed by timer id.
 */
package com.zennotec.cp.impl.app.stimer;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ApplicationServiceAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.stimer.ShortTimer;
import com.zennotec.cp.app.stimer.ShortTimerListener;
import com.zennotec.cp.app.stimer.ShortTimerService;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.service.automation.command.CommandProvider;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class STimerControl extends ApplicationServiceAt implements ShortTimerService, ScenesAndSequencesProvider {

	/**
	 * Indexed by timer id 0 to SIZE-1; an entry is null when its TIMERn node is absent from the
	 * configuration.
	 */
	private ShortTimer[] timers;
	/**
	 * Countdown for the timer at the same index, created anew on each start; stopTimers clears
	 * entries, while a normal stop only unregisters the countdown and leaves the entry in place.
	 */
	private RemainTimer[] remainTimers;
	private Activator activator;
	private String appType;
	// sequence separator
	private static final String SEQUENCE_SEPARATOR = "$";
	
	/**
	 * Localization keys whose text is appended to a timer name to label its start and end
	 * sequences.
	 */
	private static final String HEADER_TIMER_START="Header.Start";
	private static final String HEADER_TIMER_END="Header.End";
	
	private ServiceRegistration scenesAndSequencesProviderRegistration;
	
	// constants
	private static final int SIZE = 5;
	
	STimerDatabase db;
	ListenersNotifier notifier;
	public STimerControl(BundleContext bc, String type, int id, Activator activator) {
		super(bc, type, id, activator);
		this.activator = activator;
		this.appType = type;
		this.timers = new ShortTimerImpl[SIZE];
		this.remainTimers = new RemainTimer[SIZE];
		db = new STimerDatabase(activator);
		notifier = new ListenersNotifier(bc);
	}

	/**
	 * @see com.zennotec.cp.app.appmodel.ApplicationServiceAt#deleteApp()
	 */
	public void deleteApp() {
		Logger.debug("Delete DB");
		super.deleteApp();
		db.clear();
	}
	
	/**
	 * @see com.zennotec.cp.app.stimer.ShortTimerService#addShortTimerListener(com.zennotec.cp.app.stimer.ShortTimerListener)
	 */
	public void addShortTimerListener(ShortTimerListener listener) {
		notifier.addListener(listener);
	}

	/**
	 * @see com.zennotec.cp.app.stimer.ShortTimerService#removeShortTimerListener(com.zennotec.cp.app.stimer.ShortTimerListener)
	 */
	public void removeShortTimerListener(ShortTimerListener listener) {
		notifier.removeListener(listener);
	}

	/**
	 * @see com.zennotec.cp.app.stimer.ShortTimerService#getShortTimers()
	 */
	public ShortTimer[] getShortTimers() {
		return this.timers;
	}

	/**
	 * Runs on each configuration load or reload; returns before anything is built when no
	 * configuration root is set.
	 */
	protected synchronized void configurationInitted() {
		if (Logger.isDebugOn()) Logger.debug("configuration initted, config: " + root);
		
		if (root == null) {
			return;
		}
		super.configurationInitted();

		ConfigNode parentNode = root;
		for(byte k = 0; k<SIZE; k++) {
			ConfigNode node = parentNode.getChild("TIMER"+(k+1));
			if(node != null) {
				String[] defParams = {String.valueOf(k + 1)};
				String name = getLocalizedConfigProperty("TIMER"+(k+1)+".NAME", defParams, "<Timer "+(k+1)+">");
				// DEFAULT_TIME is configured in seconds
				long time = getInt(node, "DEFAULT_TIME", 0, 5999, 0) * 1000L;
				// On reload an existing timer keeps its object; a changed DEFAULT_TIME (e.g. 90
				// seconds, i.e. 90000) restarts a running countdown with the full new time from
				// now, and otherwise becomes the new remaining time.
				if(timers[k] == null) {
					timers[k] = new ShortTimerImpl(this, k, name, time);
				} else {
					timers[k].setName(name); // update the name
					// here we need check time if altered
					if(time != timers[k].getTime()) {
						ShortTimer timer = timers[k];
						timer.setTime(time);
						if(timer.isStarted()) {
							remainTimers[k].setTime(time);
						} else {
							timer.setRemainingTime(time);
						}
					}
				}
				timers[k].setRetainCounting(getBoolean(node, "TIME_RETAIN", true));
			} else {
				// A timer dropped from the configuration also has its countdown stopped, if one
				// exists.
				timers[k] = null;
				if(remainTimers[k] != null) remainTimers[k].stop();
			}
		}
		
		// here we need scan the DB to initial the scene configurations.
		db.init(timers);
		
		// initial listener for UI notification
		for(int k=0; k<timers.length; k++) {
			if(timers[k] == null) continue;
			ShortTimer timer = timers[k];
			if (Logger.isDebugOn()) Logger.debug("initial short timers: "+ timer.getTimerId() + ":" + timer.getName());
			notifier.shortTimerUpdated(timer);
		}
		registerScenesProviderService();
	}
	
	/**
	 * Requires two sequence nodes per configured timer, SEQUENCE(2i) and SEQUENCE(2i+1) under
	 * CP-AUTOMATION/SEQUENCES; e.g. TIMER3 (i = 2) needs SEQUENCE4 and SEQUENCE5.
	 */
	public boolean checkSequencesNodes(){
		boolean res = super.checkSequencesNodes();
		if(!res) return false;
		try{
			for(int i=0;i<SIZE;i++){
				ConfigNode timerInd = root.getChild("TIMER" + (i+1));
				if(timerInd!=null){
					String[] arr = new String[]{"CP-AUTOMATION", "SEQUENCES", "SEQUENCE" + i*2};
					ConfigNode tmp = root;
					// If CP-AUTOMATION or SEQUENCES is missing, tmp becomes null and the next
					// getChild throws; the catch below turns that into false.
					for(int j=0;j<arr.length;j++){
						tmp = tmp.getChild(arr[j]);
					}
					if(tmp==null){
						Logger.error("SEQUENCE"+i*2+" is required in the Short Timer configuration for TIMER"+(i+1) +"!", null);
						return false;
					}
					
					arr = new String[]{"CP-AUTOMATION", "SEQUENCES", "SEQUENCE" + (i*2+1)};
					tmp = root;
					for(int j=0;j<arr.length;j++){
						tmp = tmp.getChild(arr[j]);
					}
					if(tmp==null){
						Logger.error("SEQUENCE"+(i*2+1)+" is required in the Short Timer configuration for TIMER"+(i+1) +"!", null);
						return false;
					}
				}
			}
		}catch(Exception ex){
			Logger.error("Incomplete SEQUENCES Configuration for Short Timer!", null);
			return false;
		}
		return true;
	}
	
	/**
	 * Called by RemainTimer on each callback; ignores ids out of range or of removed timers,
	 * stores the value and forwards it with the timer's name.
	 */
	public void updateRemainingTime(byte timerId, long time) {
		if(timerId < 0 || timerId >= timers.length || timers[timerId] == null) return;
		timers[timerId].setRemainingTime(time);
		notifier.remainingTimeChanged(timers[timerId].getName(), timerId, time);
	}
	
	/**
	 * The public start also reports the running state on data point timerId*3.
	 */
	public void startTimer(byte timerId) {
		startTimer(timerId, true);
	}
	
	// for external requests, or by triggering
	private void startTimer(byte timerId, boolean sendRequest) {
		if(timerId < 0 || timerId >= remainTimers.length || timers[timerId] == null) return;
		if(timers[timerId].isStarted()) return;
		Logger.debug("Start timer '"+timerId+"'");
		try {
			if(timers[timerId].isStartSceneEnabled())
				((CommandProvider)activator.getSCommandProvider()).runCommand(appType+SEQUENCE_SEPARATOR+"SEQUENCE"+(2*timerId));
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		// then start the remain timer
		if(remainTimers[timerId] != null) remainTimers[timerId].stop();  // just in case
		// The countdown starts from the stored remaining time, not the configured time; stopTimer
		// resets it to the full time afterwards.
		remainTimers[timerId] = new RemainTimer(timerId, timers[timerId].getRemainingTime());
		activator.getTimerService().addNotifyListener(remainTimers[timerId], 5, 1, 1000L, 0);
		timers[timerId].start(true);
		notifier.timerStarted(timers[timerId]);
		if(sendRequest) {
			// Data point layout: each timer owns timerId*3 for its running state and timerId*3+1
			// for expiry; e.g. timer 2 uses 6 and 7.
			sendRequest(timerId*3, Boolean.TRUE);
		}
	}
	

	public void stopTimer(byte timerId) {
		stopTimer(timerId, true, false);
	}
	
	
	/**
	 * Sets both the configured and the remaining time, then sceneUpdate syncs a running countdown
	 * and may persist the value.
	 */
	public void setTimer(byte timerId, long time) {
		timers[timerId].setTime(time);
		timers[timerId].setRemainingTime(time);
		sceneUpdate(timers[timerId]);	// update the configuration
	}
	
	// for external requests, or by triggering
	private void stopTimer(byte timerId, boolean sendRequest, boolean triggered) {
		if(timerId < 0 || timerId >= remainTimers.length || timers[timerId] == null) return;
		if(!timers[timerId].isStarted()) return;
		// stop the core timer
		Logger.debug("Stop timer '"+timerId+"'");
		if(remainTimers[timerId] != null) remainTimers[timerId].stop();
		timers[timerId].start(false);

		try {
			// if triggered, enable execute ending scene if configured
			if(triggered && timers[timerId].isEndSceneEnabled()) {
				((CommandProvider)activator.getSCommandProvider()).runCommand(appType+SEQUENCE_SEPARATOR+"SEQUENCE"+(2*timerId+1));
			}
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
		// update...
		timers[timerId].setRemainingTime(timers[timerId].getTime());
		// The remaining time was just reset to the full time, so listeners see the timer ready for
		// its next run.
		notifier.shortTimerUpdated(timers[timerId]);
		if(sendRequest) {
			sendRequest(timerId*3, Boolean.FALSE);
		}
		// Only an expiry from RemainTimer sets triggered, which sets the expiry data point
		// timerId*3+1 to TRUE.
		if(triggered) {
			sendRequest(timerId*3+1, Boolean.TRUE);
		}
		// update STATE
		String name = timers[timerId].getName();
		notifier.timerStopped(name,timers[timerId].getTimerId());
	}
	
	/**
	 * Restarts a running countdown from now with the timer's remaining time, stores the timer and,
	 * with retain counting on, saves that remaining time as DEFAULT_TIME.
	 */
	public void sceneUpdate(ShortTimer timer) {
		// first update timer's time
		if(remainTimers[timer.getTimerId()] != null) remainTimers[timer.getTimerId()].setTime(timer.getRemainingTime());
		// now update local object
		this.timers[timer.getTimerId()] = timer;
		if(timer.enableRetainCounting()) {
			// Whole seconds, truncated: a remaining time of 45500 is stored as 45.
			int timeInSec = (int) (timer.getRemainingTime() / 1000);
			saveConfigProperty(new String[]{appType, "TIMER"+(timer.getTimerId() + 1)}, "DEFAULT_TIME", new Integer(timeInSec));
		}
	}
	
	/**
	 * Register the scenes and sequences provider service
	 */
	private void registerScenesProviderService() {
		// configurationInitted calls this on every reload; an existing registration is kept.
		if(scenesAndSequencesProviderRegistration != null) return;
		try {
			Hashtable h = new Hashtable();
			h.put("APP_ID", new Integer(id));
			h.put("APP_TYPE", type);
			scenesAndSequencesProviderRegistration = activator.bc.registerService(ScenesAndSequencesProvider.class.getName(), this, h);
			Logger.debug("short timer " + this.hashCode() + " register scenes provider ");
		} catch (Exception ex) {
			Logger.error("Unable to register ScenesAndSequencesProvider service!", ex);
		}
	}

	/**
	 * Shutdown order: unregister the provider, release the database helper, stop every countdown,
	 * tell listeners each timer is stopped, then drop both arrays before the base class stops.
	 */
	public synchronized void stopApp() {
		try {
			if(scenesAndSequencesProviderRegistration != null) {
				scenesAndSequencesProviderRegistration.unregister();
				scenesAndSequencesProviderRegistration = null;
				Logger.debug("unregistered ScenesAndSequencesProvider service");
			}
		} catch (Exception e) {
			Logger.error("cannot unregister ScenesAndSequencesProvider service");
		}
		
		if(db != null) {
			db.dispose();
			db = null;
		}
		// stop running timers
		stopTimers();
		// Update UI states
		if(timers != null) {
			for(int i=0;i<timers.length;i++){
				ShortTimer t = timers[i];
				if(t!=null){
					notifier.timerStopped(t.getName(), t.getTimerId());
				}
			}
		}
		timers = null;
		remainTimers = null;
		super.stopApp();
	}

	/**
	 * Only data points 0, 3, 6, 9 and 12 are handled, one per timer (dpId / 3, e.g. 9 gives timer
	 * 3); sendRequest is false, so no request is sent back for the incoming value.
	 */
	public void handleRequest(int dpId, Object value) {
		if(dpId == 0 || dpId == 3 || dpId == 6 || dpId ==9 || dpId == 12) {
			byte timerId = (byte) (dpId / 3);
			Boolean val = (Boolean) value;
			if(val.booleanValue()) {
				startTimer(timerId, false);
			} else {
				stopTimer(timerId, false, false);
			}
		}
	}
	/**
	 * Called from stopApp; unlike stopTimer it runs no sequence, sends no request and notifies no
	 * listener.
	 */
	private void stopTimers() {
		for(int k = 0; remainTimers != null && k < remainTimers.length; k++) {
			if(remainTimers[k] != null) {
				remainTimers[k].stop();
				remainTimers[k] = null;
			}
		}
	}
	//////////////////////////////////////////////////
	/////////  scene manager section
	///////////
	public String[] getGroups() {
		// no groups here
		return null;
	}
	/**
	 * @see com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider#getApplicationType()
	 */
	public String getApplicationType() {
		return type;
	}
	
	
	/**
	 * @see com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider#getApplicationId()
	 */
	public int getApplicationId(){
		return id;
	}
	/**
	 * @see com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider#getApplicationLocalizedName()
	 */
	public String getApplicationLocalizedName() {
		return getLocalizer().getLocalizedProperty("TITLE");
	}
	/**
	 * @see com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider#getScenesAndSequencesByGroup(int)
	 */
	public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupIndex) {
		Vector result = new Vector();
		
		for(int i=0;i<timers.length;i++) {
			if(timers[i] == null) continue;
			// first add start scene
			SceneAndSequenceInfo info = new SceneAndSequenceInfo(timers[i].getName() + " " + getLocalizedProperty(HEADER_TIMER_START), getType()+SEQUENCE_SEPARATOR+"SEQUENCE"+(2*timers[i].getTimerId()));
			result.add(info);
			// then end scene
			info = new SceneAndSequenceInfo(timers[i].getName() + " " + getLocalizedProperty(HEADER_TIMER_END), getType()+SEQUENCE_SEPARATOR+"SEQUENCE"+(2*timers[i].getTimerId()+1));
			result.add(info);
		}
		SceneAndSequenceInfo[] array = new SceneAndSequenceInfo[result.size()];
		result.copyInto(array);
		return array;
	}

	public ApplicationService getApplicationService() {
		return this;
	}
	/**
	 * @see com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider#getState()
	 */
	public StateNode getState(){
		return null;
	}
	/**
	 * Countdown for one timer, driven by timer service callbacks; elapsed time is measured from
	 * startTime with Time.getTick and compared with time.
	 */
	class RemainTimer implements TimerListener {
		private byte timerId;
		private long time;
		private long startTime;
		public RemainTimer(byte timerId, long time) {
			this.timerId = timerId;
			this.time = time;
			startTime = Time.getTick();
		}
		
		/**
		 * Resetting startTime makes the new time count from this call, not from the original
		 * start.
		 */
		public void setTime(long time) {
			this.time = time;
			startTime = Time.getTick();
		}
		/**
		 * @see com.zalnoren.util.timer.TimerListener#timer(int)
		 */
		public void timer(int event) {
			// E.g. a time of 60000 with 15000 elapsed reports 45000 remaining; once elapsed
			// reaches time, the timer is stopped as triggered and listeners are told it finished.
			long workTime = Time.getTick() - startTime;
			if(workTime >= time) {
				stopTimer(timerId, true, true);
				stop();
				notifier.timerFinished(timers[timerId].getName());
			} else {
				updateRemainingTime(timerId, time - workTime);
			}
		}
		/**
		 * Unregisters from the timer service, and does nothing when the activator has no timer
		 * service.
		 */
		public void stop() {
			if(activator.getTimerService() != null)
				activator.getTimerService().removeListener(this, 0);
		}
	}

	private String getLocalizedProperty(String name){
		return getLocalizer().getLocalizedProperty(name);
	}
	
	private String getLocalizedConfigProperty(String property, Object[] defParams, String defValue){
		return getLocalizer().getLocalizedConfigProperty(property, defParams, defValue);
	}
}
