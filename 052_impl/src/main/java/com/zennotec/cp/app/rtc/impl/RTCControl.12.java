package com.zennotec.cp.app.rtc.impl;

import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.SystemSettingsProvider;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.timer.TimerListener;

import java.util.Hashtable;
import java.util.Vector;

public class RTCControl extends ApplicationWrapperCF implements RTCActionListener, SystemSettingsProvider {
  public byte msm_temp;
  public byte heat_cntrl_type;
  public int heat_pwm_reatime;
  public int heat_cont_reatime;
  public int heat_fan_reatime;
  public boolean add_heat;
  public byte cool_cntrl_type;
  public int cool_pwm_reatime;
  public int cool_cont_reatime;
  public int cool_fan_reatime;
  public byte dew;
  public boolean condense = false;
  public boolean add_cool;
  public int real_heat_cool = -1;
  public int status_heat_cool;
  public double Poutput = 0.0;
  public double Ioutput = 0.0;
  public int currentMode;
  public int prePartyMode = 1;
  public int preManualMode = 1;
  public boolean partyMode = false;
  public byte msm_ext_wd = -1;
  public byte msm_ext_bhvr = -1;
  public boolean initExternalTemperature = false;
  // 1.401298464324817e-45 marks a value that has not been received yet
  public double actualTemperature = 1.401298464324817e-45;
  public double actualSetpoint = 1.401298464324817e-45;
  private Object PIGuard = new Object();
  private StateHistory stateHistory;
  private Activator activator;
  private int fanStatus = -1;
  private boolean etAlarm = false;
  public String[] alllines = {"L2", "L3", "SD1", "SD2", "DF1", "3A", "3B", "3C", "F1", "F2"};

  /**
   * Keeps, per output line, the states currently in force together with when they were set, and
   * decides which of them each line shows.
   */
  public class StateHistory {
    private Hashtable states;
    private Hashtable cstate; // line -> Vector of {state id, timestamp}
    private boolean autofan=false, manfan=false;

    public StateHistory() {
      states = new Hashtable(25);

      State comfort = new State();
      comfort.id = 0;
      comfort.lines = new String[]{"DF1", "3A"};
      comfort.priority = 1;
      comfort.resultPosition = 0;
      // Adding this state removes the states listed in overwrite from all of their lines; the
      // lists are not symmetric, for example standby (1) removes party (18) but comfort (0) does
      // not.
      comfort.overwrite = new int[]{0, 1, 2, 3, 4, 5, 19, 20, 11, 12};
      states.put(new Integer(comfort.id),comfort);

      State standby = new State();
      standby.id = 1;
      standby.lines = new String[]{"DF1", "3A"};
      standby.priority = 1;
      standby.resultPosition = 0;
      standby.overwrite = new int[]{0, 1, 2, 3, 4, 5, 19, 20, 18, 11, 12};
      states.put(new Integer(standby.id),standby);

      State night = new State();
      night.id = 2;
      night.lines = new String[]{"DF1", "3A"};
      night.priority = 1;
      night.resultPosition = 0;
      night.overwrite = new int[]{0, 1, 2, 3, 4, 5, 19, 20, 11, 12};
      states.put(new Integer(night.id),night);

      State frostp = new State();
      frostp.id = 3;
      frostp.lines = new String[]{"L3"};
      frostp.priority = 1;
      frostp.resultPosition = 0;
      frostp.overwrite = new int[]{0, 1, 2, 3, 4, 19, 20, 11, 12, 18};
      states.put(new Integer(frostp.id),frostp);

      State heatp = new State();
      heatp.id = 4;
      heatp.lines = new String[]{"L3"};
      heatp.priority = 1;
      heatp.resultPosition = 0;
      heatp.overwrite = new int[]{0, 1, 2, 3, 4, 19, 20, 11, 12, 18};
      states.put(new Integer(heatp.id),heatp);

      State off = new State();
      off.id = 5;
      off.lines = new String[]{"DF1", "3A"};
      off.priority = 0;
      off.resultPosition = 0;
      off.overwrite = new int[]{0, 1, 2, 5, 19, 20, 11, 12, 18};
      states.put(new Integer(off.id),off);

      State heating = new State();
      heating.id = 6;
      heating.lines = new String[]{"L2", "SD2", "3C"};
      heating.priority = 0;
      heating.resultPosition = 0;
      heating.overwrite = new int[]{6, 7};
      states.put(new Integer(heating.id),heating);

      State cooling = new State();
      cooling.id = 7;
      cooling.lines = new String[]{"L2", "SD2", "3C"};
      cooling.priority = 0;
      cooling.resultPosition = 0;
      cooling.overwrite = new int[]{6, 7};
      states.put(new Integer(cooling.id),cooling);

      State dew = new State();
      dew.id = 8;
      dew.lines = new String[]{"DF1","L3","3A"};
      dew.priority = 2;
      dew.resultPosition = 1;
      dew.overwrite = new int[]{8};
      states.put(new Integer(dew.id),dew);

      State condense = new State();
      condense.id = 9;
      condense.lines = new String[]{"DF1","L3","3A"};
      condense.priority = 2;
      condense.resultPosition = 1;
      condense.overwrite = new int[]{9};
      states.put(new Integer(condense.id),condense);

      State fanauto = new State();
      fanauto.id = 10;
      fanauto.lines = new String[]{"F2", "SD2", "3C"};
      fanauto.priority = 1;
      fanauto.resultPosition = 0;
      fanauto.overwrite = new int[]{10, 11, 12};
      states.put(new Integer(fanauto.id),fanauto);

      State fanman = new State();
      fanman.id = 11;
      fanman.lines = new String[]{"F2", "SD2", "3C"};
      fanman.priority = 1;
      fanman.resultPosition = 0;
      fanman.overwrite = new int[]{10, 11, 12};
      states.put(new Integer(fanman.id),fanman);

      State fanerr = new State();
      fanerr.id = 12;
      fanerr.lines = new String[]{"F2", "SD2", "3C"};
      fanerr.priority = 1;
      fanerr.resultPosition = 0;
      fanerr.overwrite = new int[]{10, 11, 12};
      states.put(new Integer(fanerr.id),fanerr);

      State fan1 = new State();
      fan1.id = 13;
      fan1.lines = new String[]{"F1", "SD1", "3B"};
      fan1.priority = 1;
      fan1.resultPosition = 0;
      fan1.overwrite = new int[]{13, 14, 15, 16, 17};
      states.put(new Integer(fan1.id),fan1);

      State fan2 = new State();
      fan2.id = 14;
      fan2.lines = new String[]{"F1", "SD1", "3B"};
      fan2.priority = 1;
      fan2.resultPosition = 0;
      fan2.overwrite = new int[]{13, 14, 15, 16, 17};
      states.put(new Integer(fan2.id),fan2);

      State fan3 = new State();
      fan3.id = 15;
      fan3.lines = new String[]{"F1", "SD1", "3B"};
      fan3.priority = 1;
      fan3.resultPosition = 0;
      fan3.overwrite = new int[]{13, 14, 15, 16, 17};
      states.put(new Integer(fan3.id),fan3);

      State fan4 = new State();
      fan4.id = 16;
      fan4.lines = new String[]{"F1", "SD1", "3B"};
      fan4.priority = 1;
      fan4.resultPosition = 0;
      fan4.overwrite = new int[]{13, 14, 15, 16, 17};
      states.put(new Integer(fan4.id),fan4);

      State fan5 = new State();
      fan5.id = 17;
      fan5.lines = new String[]{"F1", "SD1", "3B"};
      fan5.priority = 1;
      fan5.resultPosition = 0;
      fan5.overwrite = new int[]{13, 14, 15, 16, 17};
      states.put(new Integer(fan5.id),fan5);

      State party = new State();
      party.id = 18;
      party.lines = new String[]{"L3", "SD1", "3B"};
      party.priority = 1;
      party.resultPosition = 2;
      party.overwrite = new int[]{13, 14, 15, 16, 17, 10, 11, 12, 18};
      states.put(new Integer(party.id),party);

      State manheat = new State();
      manheat.id = 19;
      manheat.lines = new String[]{"DF1","3A"};
      manheat.priority = 1;
      manheat.resultPosition = 2;
      manheat.overwrite = new int[]{0, 1, 2, 3, 4, 5, 19, 20, 18};
      states.put(new Integer(manheat.id),manheat);
      State mancool = new State();
      mancool.id = 20;
      mancool.lines = new String[]{"DF1","3A"};
      mancool.priority = 1;
      mancool.resultPosition = 2;
      mancool.overwrite = new int[]{0, 1, 2, 3, 4, 5, 19, 20, 18};
      states.put(new Integer(mancool.id),mancool);

      clearHistory();
    }

    public synchronized void addState(int state) {
      State si = (State)states.get(new Integer(state));
      if(si == null) {
        Logger.error("Unexpected state tried to be added: "+state+".",new Exception());
        return;
      }

      // Remove all states from the lines that stand in the overwrite-part
      int[] overwrite = si.overwrite;
      for(int i=0; i<overwrite.length; i++) {
        removeState(overwrite[i]);
      }

      try {
        // One shared {id, timestamp} array is added to every line of the state, so a state has the
        // same age on all of its lines.
        Object[] obj = new Object[] { new Integer(state), new Long(System.currentTimeMillis()) };
        for(int j=0; j<si.lines.length; j++)
          ((Vector)cstate.get(si.lines[j])).addElement(obj);
      } catch(Exception ex) {
        Logger.error("Unexpected error while adding state "+state+".",ex);
      }

      if(state == 10)
        autofan = true;
      if(state == 11)
        manfan = true;
    }

    public synchronized void removeState(int state) {
      // The fan flags are cleared before the lookup, so an unknown id still never leaves them set.
      if(state == 10)
        autofan = false;
      if(state == 11)
        manfan = false;

      State si = (State)states.get(new Integer(state));
      if(si == null) {
        Logger.error("Unexpected state tried to be removed: "+state+".",new Exception());
        return;
      }

      try {
        Object[] obj = new Object[] { new Integer(state), new Long(System.currentTimeMillis()) };
        for(int j=0; j<si.lines.length; j++) {
          Vector v = (Vector)cstate.get(si.lines[j]);
          for(int k=0; k<v.size(); k++)
            if(((Integer)((Object[])v.elementAt(k))[0]).intValue() == state) {
              v.removeElementAt(k);
              k--;
            }
        }
      } catch(Exception ex) {
        Logger.error("Unexpected error while adding state "+state+".",ex);
      }
    }

    public synchronized void clearLine(String line) {
      try {
        ((Vector)cstate.get(line)).removeAllElements();
      } catch(Exception ex) {
        Logger.error("Unexpected error while clearing line "+line+".",ex);
      }
    }

    public synchronized void clearHistory() {
      // A fresh table replaces the old one, so getStates on a line outside alllines finds null,
      // throws, and logs instead of returning a state.
      cstate = new Hashtable(15);
      for(int i=0; i<alllines.length; i++)
        cstate.put(alllines[i],new Vector(1));
      autofan = false;
      manfan = false;
    }

    public synchronized int[] getStates(String line) {
      // L3 reports up to three states, one per resultPosition slot (0, 1, 2); every other line
      // reports only its single winning state.
      int count = 1;
      if("L3".equals(line))
        count = 3;

      try {
        // The line's vector is cloned because picking a winner removes entries, and the stored
        // history must stay intact for later calls.
        Vector v = (Vector)((Vector)cstate.get(line)).clone();
        if(v.size() < count)
          count = v.size();
        if(count == 0) {
          // An empty line yields {-1}, the same value returned when no state wins, so callers see
          // one "nothing active" marker.
          return new int[] {-1};
        }

        // Copy count elements with the highest priority and
        // youngest state
        Vector result = new Vector(count);

        // Each pass picks one winner and removes it from the copy, so pass i sees only the states
        // left over from earlier passes.
        for(int i=0; i<count; i++) {
          // the position of the chosen entry and its state id
          int pos = -1,rs=-1;
          // the resultPosition
          boolean positionmatch = false;
          // the priority
          int priority = -1;
          // the timestamp
          long timestamp = 0;

          for(int j=0; j<v.size(); j++) {
            Object[] o = (Object[])v.elementAt(j);
            State cs = (State)states.get(o[0]);
            // Fan-stage states 13 to 17 are dropped from the copy while neither auto fan (10) nor
            // manual fan (11) is active, so stale stages never show.
            if((cs.id == 13 || cs.id == 14 || cs.id == 15 ||
                cs.id == 16 || cs.id == 17) &&
               !autofan && !manfan) { // ignore fans if no fancoil
              v.removeElementAt(j);
              j--;
            } else if(positionmatch == false || cs.resultPosition == i || !"L3".equals(line)) { // do not overwrite (L3 only)
              positionmatch = cs.resultPosition == i;
              // Both comparisons use <=, so on equal priority and equal timestamp the entry found
              // later in the vector wins.
              if(priority <= cs.priority) {
                priority = cs.priority;
                long cts = ((Long)o[1]).longValue();
                // The timestamp is compared only after the priority test passes, and it is not
                // reset when the priority rises, so an older entry of higher priority can be
                // passed over.
                if(timestamp <= cts) {
                  timestamp = cts;
                  pos = j;
                  rs = cs.id;
                }
              }
            }
          }
          if(pos >= 0) {
            result.addElement(new Integer(rs));
            v.removeElementAt(pos);
          }
        }

        int[] toReturn;
        if(result.size() == 0)
          return new int[]{-1};
        toReturn = new int[result.size()];
        for(int i=0; i<result.size(); i++)
          toReturn[i] = ((Integer)result.elementAt(i)).intValue();
        return toReturn;
      } catch(Exception ex) {
        Logger.error("Unexpected error while getting line "+line+" state.",ex);
        // An exception returns an empty array, not {-1}, so callers must handle a zero-length
        // result.
        return new int[0];
      }
    }
  }
  public class State {
    public int id;  // key of the state in the history
    public String[] lines;
    /**
     * A higher value wins in getStates no matter how old the entry is.
     */
    public int priority;   // 0 = unimportant, 1 = important, 2 = more important, ...
    /**
     * Slot index on line L3 this state competes for: 0, 1 or 2.
     */
    public int resultPosition; // see getStates
    public int[] overwrite;
  }

  class FanCoilTimer implements TimerListener {
    public void timer(int event) {
      if(Logger.isOn())
        Logger.debug("FanCoilTimer.triggered.",((DefaultCPConfigurable)RTCControl.this).id);
      // Auto fan (10) is added before the mode is restored, so the mode change already sees the
      // fan state in the history.
      stateHistory.addState(10);
      updateStates(false);

      setCurrentMode(preManualMode,true,true);
      fanStatus = 0;
    }

    public void stop() {
      if(activator.timer() != null)
        activator.timer().removeListener(this,0);
    }
  }

  class ETAlarmTimer implements TimerListener {
    public void timer(int event) {
      // The etAlarm flag lets the alarm run only once; later ticks do nothing while it stays set.
      if(etAlarm == false) {
        if(Logger.isDebugOn())
          debug(">>> external temperature alarm triggered.");
        
        if (Logger.isOn())
          Logger.debug("External temp Alarm", ((DefaultCPConfigurable)RTCControl.this).id);
        
        etAlarm = true;
        stopRTCTimers();

        sendRequest(36, Boolean.TRUE);

        // The external-temperature behaviour output is sent only when msm_ext_wd is not zero.
        if(msm_ext_wd != 0)
          sendOutput(msm_ext_bhvr);

        updateStates(false);
        // The additional stage is switched off only when it is enabled for the direction currently
        // running, 1 for heating or 2 for cooling.
        if(real_heat_cool == 1 && add_heat || real_heat_cool == 2 && add_cool)
          sendAdditional(false);
      }
    }
  }

  class RTCTimer implements TimerListener {
    public void timer(int event) {
      if(Logger.isOn())
        Logger.debug("RTC Timer trigger.",((DefaultCPConfigurable)RTCControl.this).id);

      getCurrentTemperature();
      invokeAlg();
    }
  }

  class SetpTimer implements TimerListener {
    public void timer(int event) {
      // The setpoint is sent only after a real value has replaced the "not received" marker.
      if(actualSetpoint != 1.401298464324817e-45) {
        if(AlgLogger.isDebugOn())
          algdebug(">>> actual setpoint send triggered.");
        sendRequest(21,new Double(actualSetpoint));
      }
    }
  }

  class IOutputTimer implements TimerListener {
    public void timer(int event) {
      double t = -1;

      // Check if we have an external temperature signal when needed or not
      // when possible
      synchronized(PIGuard) {
        // Without an internal sensor (msm_temp not 1) the integral is frozen until an external
        // temperature has arrived.
        if(msm_temp != 1 && initExternalTemperature == false) {
          if(Logger.isOn())
            Logger.debug("External Temperature not received. Aborting I-Output.",((DefaultCPConfigurable)RTCControl.this).id);
          return;
        }
  
        // Do not calculate Output in these modes
        if(currentMode == 5 || currentMode == 6)
          return;
  
        // Do not calculate Output in these modes while the setpoint
        // is not initialized
        if((currentMode == 7 || currentMode == 4) && actualSetpoint == 1.401298464324817e-45) {
          return;
        }
  
        if(Logger.isOn())
          Logger.debug("Calculate I-Output triggered.",((DefaultCPConfigurable)RTCControl.this).id);
        if(Logger.isDebugOn())
          debug(">>> Calculate I-Output triggered.");

        // Pick the reset time of the active control type
        if(real_heat_cool == 1) { // Heating
          // t stays -1 for an unknown control type, so the update below then subtracts Poutput.
          switch(heat_cntrl_type) {
          case 1:
            return; // no I-part for this control type
          case 2:
            t = heat_pwm_reatime;
            break;
          case 3:
            t = heat_cont_reatime;
            break;
          case 4:
            t = heat_fan_reatime;
            break;
          }
        } else {  // Cooling or other
          switch(cool_cntrl_type) {
          case 1:
            return; // no I-part for this control type
          case 2:
            t = cool_pwm_reatime;
            break;
          case 3:
            t = cool_cont_reatime;
            break;
          case 4:
            t = cool_fan_reatime;
            break;
          }
        }
  
        if(t == 0) {
          Ioutput = 0.0D;
        } else if(Poutput >= 100) {
          Ioutput = 0.0D;
        } else {
  
          // Each tick adds Poutput divided by the reset time; with Poutput 20 and t 10 Ioutput
          // grows by 2 per tick.
          Ioutput += (Poutput / t);
  
          if(Ioutput<0.0D)
            Ioutput = 0.0D;
          else if(Ioutput + Poutput > 100.0D)
            Ioutput = 100.0D - Poutput;
        }
  
        boolean hasOutput = sendOutput(calculateIandO());
  
        // Correct the Status if no output send
        if(hasOutput) status_heat_cool = real_heat_cool;
        else status_heat_cool = 3;
  
        updateStates(false);
      }
    }
  }

  class ATTimer implements TimerListener {
    public void timer(int event) {
      if(Logger.isDebugOn())
        debug(">>> Send Actual Temperature triggered.");

      if(actualTemperature != 1.401298464324817e-45)
        sendRequest(4, new Double(actualTemperature));
    }
  }

  class PartyTimer implements TimerListener {
    public PartyTimer() {}

    public void timer(int event) {
      partyMode = false;
      setCurrentMode(prePartyMode,true,true);
    }
  }
}
