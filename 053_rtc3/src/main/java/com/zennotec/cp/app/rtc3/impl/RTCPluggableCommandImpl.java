/*
 * Acts both as a console command group and as an RtcLib, so a datapoint change can be injected by
 * hand. The send command stores a number in data and then calls the registered DPChangedListener
 * with the chosen dp id. A listener that then calls rtcReadDP gets that number back, whatever
 * index it asks for. rtcInit registers this object as a PluggableCommands service through
 * Activator.ctx and rtcDeinit unregisters it, so rtcDeinit depends on an earlier rtcInit.
 */
package com.zennotec.cp.app.rtc3.impl;

import com.zennotec.cp.app.rtc3.lib.DPChangedListener;
import com.zennotec.cp.app.rtc3.lib.ExternalReadListener;
import com.zennotec.cp.app.rtc3.lib.RtcLib;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;

public class RTCPluggableCommandImpl implements PluggableCommands, RtcLib {

    /**
     * Only one listener is held; it stays null until addDPChangedListener is called, and until
     * then send just stores the number.
     */
    DPChangedListener listener;
    ExternalReadListener extReadlistener;
    /**
     * Last number given to send, starting at 0; rtcReadDP returns it for every dp index.
     */
    int data;
    int instanceId;
    ServiceRegistration sReg;

    /**
     * Maps a symbolic dp name to its id as a decimal string; executeCommand parses the string back
     * to an int.
     */
    private Map dpIdMap = new HashMap();

    RTCPluggableCommandImpl(int instanceId) {
        this.instanceId = instanceId;

        // Init map
        dpIdMap.put("RIO_ON_OFF", Integer.toString(5));
        dpIdMap.put("RIO_HEATING_STATE", Integer.toString(16));
        dpIdMap.put("RIO_COOLING_STATE", Integer.toString(17));
        dpIdMap.put("RIO_SWITCH_HEATING_COOLING", Integer.toString(19));
        dpIdMap.put("RIO_FAN_LEVEL_MAN", Integer.toString(20));
        dpIdMap.put("RIO_FAN_LEVEL", Integer.toString(21));
        dpIdMap.put("RIO_RHCC_STATUS", Integer.toString(45));
        dpIdMap.put("RIO_HVAC_STATUS", Integer.toString(46));

        dpIdMap.put("RIO_MALFUNCTION_EXTERNAL_ACTTEMP", Integer.toString(9));
        dpIdMap.put("RIO_WINDOWCONTACT", Integer.toString(14));
        dpIdMap.put("RIO_PRESENCEDETECTOR", Integer.toString(15));
        dpIdMap.put("RIO_OPMODE_NORMAL", Integer.toString(12));
        dpIdMap.put("RIO_OPMODE_OVERRIDE", Integer.toString(13));
        dpIdMap.put("RIO_DEWPOINT_ALERT", Integer.toString(30));
        dpIdMap.put("RIO_CONDENSATE_ALERT", Integer.toString(31));
        dpIdMap.put("RIO_HVAC_STATUS", Integer.toString(46));
    }



    /**
     * Only "send" and its alias "s" are handled; any other command is ignored without output.
     * Example: "send RIO_FAN_LEVEL 2" finds 21 in the map, sets data to 2 and calls DPUpdated(21,
     * 0, false, 1). Parameters after the second are ignored.
     */
    public void executeCommand(String command, String[] params, PrintStream writer) {
        if (command.equals("send") || command.equals("s")) {
            if (params.length < 2) {
                writer.println("Missing parameters for 'send' command");
            } else {
                String dpIdStr = params[0], num = params[1];
                if (dpIdMap.containsKey(dpIdStr)) {
                    int dpId = Integer.parseInt((String) dpIdMap.get(dpIdStr));
                    // data is set before the listener runs, so a listener that reads back through
                    // rtcReadDP already sees the new number.
                    data = Integer.parseInt(num);
                    if (listener != null) {
                        listener.DPUpdated(dpId, (byte) 0, false, 1);
                    }
                } else {
                    try {
                        // A name missing from the map is tried as a plain decimal id, so "send 7
                        // 4" notifies dp 7; no range check is made here.
                        int dpId = Integer.parseInt(dpIdStr);
                        data = Integer.parseInt(num);
                        if (listener != null) {
                            listener.DPUpdated(dpId, (byte) 0, false, 1);
                        }
                    } catch (NumberFormatException nfe) {
                        writer.println("No such dpId: <" + dpIdStr + ">");
                    }
                }
            }
        }
    }

    public CommandInfo[] getCommandsInfo() {
        CommandInfo[] commands = new CommandInfo[1];
        commands[0] = new CommandInfo(
                new String[]{"send","s"},
                "Sends data",
                new String[]{
                    "dpId", "The dpId (e.g. RIO_EXTENDED_OPMODE)",
                    "num", "The number to be handled"
                }
        );
        return commands;
    }

    public String getGroupHelpMessage() {
        return "RTC Send Command Group";
    }

    public String getGroupName() {
        // Each instance gets its own group, e.g. instanceId 3 gives "rtc3".
        return "rtc" + instanceId;
    }

    public void rtcInit(int[] params){
        sReg = Activator.ctx.registerService(PluggableCommands.class.getName(), this, null);
    }
    public void rtcDeinit(){
        sReg.unregister();
    }
    /**
     * The value is only printed, not stored, so rtcReadDP does not reflect writes.
     */
    public void rtcWriteDP(int dpInd, int value, byte senderId){
      System.out.println("LIB Receievd DP dpInd: " + dpInd + " senderId: " + senderId + " value: " + value);
    }
    public int rtcReadDP(int dpInd){
      return data;
    }
    public int rtcGetDPType(int dpInd){
      return 0;
    }
    public boolean rtcGetDPLogicInverted(int dpInd){
      return false;
    }
    /**
     * Replaces any earlier listener rather than adding to it.
     */
    public void addDPChangedListener(DPChangedListener listener){
      this.listener = listener;
    }
    public void addDPExtReadListener(ExternalReadListener extReadlistener){
      this.extReadlistener = extReadlistener;
    }

}
