/*
 * Simulated RTC application for exercising the GUI. Thermostat state lives in fields, is returned
 * through the RTCApplication getters, and is pushed to the single attached RTCGUI on every change.
 * Changes come from GUI-style calls such as setCurrentState, tempUp and fanUp, and from text
 * commands handled by executeCommand and described by getCommandsInfo. Every state-changing method
 * calls gui, so a GUI has to be attached through addRTCGUI before any of them runs.
 */
package com.zennotec.cp.impl.gui.rtc3.test;

import com.zennotec.cp.app.rtc3.RTCApplication;
import com.zennotec.cp.app.rtc3.RTCGUI;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

public class RTCApp implements RTCApplication, PluggableCommands {

	private RTCGUI gui;

	private boolean isFahrenheit = false;

	/**
	 * Changed by setCurrentState and the setState command; executeCommand turns 9 into 8 when eco
	 * availability is set.
	 */
	private int state = 10;

	private boolean isEcoAvailable = true;
	private boolean isFanAvailable = true;
	private boolean isHeatCoolAvailable = true;
	
	/**
	 * Operation 0 sets the status to -1, and any other operation sets it to 1.
	 */
	private int heatCoolOperation = 1;
	private int heatCoolStatus = 1;

	private double temperature = 20.0;
	/**
	 * fanUp and fanDown cycle this value through -1 to 10.
	 */
	private int fanLevel = -1;
	
	private boolean enabled = true;
	
	public void addRTCGUI(RTCGUI gui) {
		this.gui = gui;
	}

	/**
	 * Clears the reference whichever GUI is passed in.
	 */
	public void removeRTCGUI(RTCGUI gui) {
		this.gui = null;
	}

	public String getHeadlineText() {
		return "Test RTC";
	}

	public boolean isFahrenheit() {
		return this.isFahrenheit;
	}

	public int getCurrentState() {
		return this.state;
	}

	public void setCurrentState(int state) {
		System.out.println("set current state: " + state);
		this.state = state;
		this.gui.currentStateChanged(state);
	}

	public boolean isEcoStateAvailable() {
		return this.isEcoAvailable;
	}

	public boolean isFanControlAvailable() {
		return this.isFanAvailable;
	}

	public boolean isHeatCoolControlAvailable() {
		return this.isHeatCoolAvailable;
	}

	public int getHeatingCoolingOperation() {
		return this.heatCoolOperation;
	}

	/**
	 * Operation 0 gives status -1, and operation 2 gives status 1; the GUI is told the derived
	 * status, not the operation.
	 */
	public void setHeatingCoolingOperation(int oper) {
		System.out.println("set heat/cool operation: " + oper);
		this.heatCoolOperation = oper;

		this.heatCoolStatus = (this.heatCoolOperation == 0)
				? -1
				: 1;
		
		this.gui.setHeatingCoolingStatus(this.heatCoolStatus);
	}

	public int getHeatingCoolingStatus() {
		return this.heatCoolStatus;
	}

	public double getTemperature() {
		return this.temperature;
	}

	public boolean showCurrentTemperature() {
		return true;
	}
	
	/**
	 * Always returns 0.0, even though showCurrentTemperature reports true.
	 */
	public double getCurrentTemperature() {
		return 0.0;
	}

	/**
	 * Moves in one-degree steps with no bounds, in the unit the GUI was last switched to.
	 */
	public void tempUp() {
		this.temperature += 1.0;
		this.gui.temperatureChanged(this.temperature);
	}

	public void tempDown() {
		this.temperature -= 1.0;
		this.gui.temperatureChanged(this.temperature);
	}

	public int getFanLevel() {
		return this.fanLevel;
	}

	/**
	 * Wraps from 10 back to -1 and otherwise adds one, so repeated presses cycle -1, 0, ..., 10,
	 * -1.
	 */
	public void fanUp() {

		if (this.fanLevel == 10)
			this.fanLevel = -1;
		else
			this.fanLevel++;
	
		this.gui.fanLevelChanged(this.fanLevel);
	}

	/**
	 * Mirror of fanUp: -1 wraps to 10, and any other value goes down by one.
	 */
	public void fanDown() {
		if (this.fanLevel == -1)
			this.fanLevel = 10;
		else
			this.fanLevel--;
	
		this.gui.fanLevelChanged(this.fanLevel);
	}

	public boolean isControlFrameEnabled() {
		return this.enabled;
	}

	public String getGroupName() {
		return "rtc";
	}

	public String getGroupHelpMessage() {
		return null;
	}

	/**
	 * Each recognized command needs exactly one parameter, or it throws IllegalArgumentException.
	 * Boolean parameters are true only for a case-insensitive "true" and false for anything else,
	 * and numeric ones throw NumberFormatException when malformed. Each command echoes to writer
	 * before changing state, and unknown commands do nothing.
	 */
	public void executeCommand(String command, String[] params, PrintStream writer) {

		if ("setFahrenheit".equals(command) || "setFahr".equals(command)) {
			if (params.length != 1)
				throw new IllegalArgumentException();

			writer.println("set fahrenheit: " + params[0]);
			this.isFahrenheit = "true".equalsIgnoreCase(params[0]);
			this.gui.switchToFahrenheit(this.isFahrenheit);
			
		} else if ("setState".equals(command)) {
			if (params.length != 1)
				throw new IllegalArgumentException();

			writer.println("set state: " + params[0]);
			// Bypasses setCurrentState, so nothing is printed to stdout, but the GUI is still
			// notified.
			this.state = Integer.parseInt(params[0]);
			this.gui.currentStateChanged(this.state);
		
		} else if ("setEcoAvailable".equals(command) || "setEA".equals(command)) {
			if (params.length != 1)
				throw new IllegalArgumentException();

			writer.println("set eco available: " + params[0]);
			this.isEcoAvailable = "true".equalsIgnoreCase(params[0]);
			// State 9 is lowered to 8 whether availability is set true or false, and the GUI is
			// told only about availability, not about the state change.
			if (this.state == 9)
				this.state = 8;
			this.gui.setEcoStateAvailable(this.isEcoAvailable);
		
		} else if ("setFanAvailable".equals(command) || "setFA".equals(command)) {
			if (params.length != 1)
				throw new IllegalArgumentException();

			writer.println("set fan available: " + params[0]);
			this.isFanAvailable = "true".equalsIgnoreCase(params[0]);
			this.gui.setFanControlAvailable(this.isFanAvailable);
		
		} else if ("setHeatCoolAvailable".equals(command) || "setHCA".equals(command)) {
			if (params.length != 1)
				throw new IllegalArgumentException();

			writer.println("set heat/cool available: " + params[0]);
			this.isHeatCoolAvailable = "true".equalsIgnoreCase(params[0]);
			this.gui.setHeatCoolControlAvailable(this.isHeatCoolAvailable);
		
		} else if ("setHeatCoolStatus".equals(command) || "setHCS".equals(command)) {
			if (params.length != 1)
				throw new IllegalArgumentException();

			writer.println("set heat/cool status: " + params[0]);
			// Sets the status directly, independent of heatCoolOperation.
			this.heatCoolStatus = Integer.parseInt(params[0]);
			this.gui.setHeatingCoolingStatus(this.heatCoolStatus);
					
		} else if ("setTemperature".equals(command) || "setTemp".equals(command)) {
			if (params.length != 1)
				throw new IllegalArgumentException();
			
			writer.println("set temperature: " + params[0]);
			this.temperature = Double.parseDouble(params[0]);
			this.gui.temperatureChanged(this.temperature);
		
		} else if ("setFanLevel".equals(command) || "setFan".equals(command)) {
			if (params.length != 1)
				throw new IllegalArgumentException();
			
			writer.println("set fan level: " + params[0]);
			// Accepts any integer, and fanUp and fanDown wrap only at exactly 10 or -1.
			this.fanLevel = Integer.parseInt(params[0]);
			this.gui.fanLevelChanged(this.fanLevel);
		
		} else if ("setEnabled".equals(command)) {
			if (params.length != 1)
				throw new IllegalArgumentException();
			
			writer.println("set enabled: " + params[0]);
			this.enabled = "true".equalsIgnoreCase(params[0]);
			this.gui.setControlFrameEnabled(this.enabled);
		}
	}

	/**
	 * Lists one entry per executeCommand branch, giving the aliases, a description and the
	 * parameter name; the aliases must match the strings tested there.
	 */
	public CommandInfo[] getCommandsInfo() {
		return (new CommandInfo[] {
				new CommandInfo(
						new String[] { "setFahrenheit", "setFahr" },
						"Set fahrenheit", 
						new String[] { "fahrenheit" }),
				new CommandInfo(
						new String[] { "setState" },
						"Set state", 
						new String[] { "state" }),
				new CommandInfo(
						new String[] { "setEcoAvailable", "setEA" },
						"Set eco state available", 
						new String[] { "available" }),
				new CommandInfo(
						new String[] { "setFanAvailable", "setFA" },
						"Set fan state available", 
						new String[] { "available" }),
				new CommandInfo(
						new String[] { "setHeatCoolAvailable", "setHCA" },
						"Set heat/cool state available", 
						new String[] { "available" }),
				new CommandInfo(
						new String[] { "setHeatCoolStatus", "setHCS" },
						"Set heat/cool status", 
						new String[] { "status" }),
				new CommandInfo(
						new String[] { "setTemperature", "setTemp" },
						"Set temperature", 
						new String[] { "temperature" }),
				new CommandInfo(
						new String[] { "setFanLevel", "setFan" },
						"Set fan level", 
						new String[] { "fan level" }),
				new CommandInfo(
						new String[] { "setEnabled" },
						"Set enabled", 
						new String[] { "enabled" })

		});
	}

}
