/*
 * Holds one configured timer command: a data point key and value, a KNX address and an optional
 * data point function. setValue marks the value as changed, and save writes it back through the
 * owning configurable, cast to ApplicationService, under the simple timer's
 * CP-AUTOMATION/COMMANDS/DP_COMMANDS/<commandId> node as property dpId.
 */
package com.zennotec.cp.impl.app.wtimer;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.wtimer.Command;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.dpe.DPFunction;

public class CommandImpl implements Command {

	private String commandId;

	private String dpId;
	private String address;
	private Object value;
	private DefaultCPConfigurable configurable;
	private DPFunction function;

	private boolean isValueChanged;

	public CommandImpl(DefaultCPConfigurable configurable, String commandId, String dpId, String address, Object value) {
		this.configurable = configurable;
		this.commandId = commandId;
		this.dpId = dpId;
		this.address = address;
		this.value = value;
	}

	public String getName() {
		// Needs a function attached by setDPFunction first; prefers its name and falls back to its
		// function string.
		return function.getName() != null ? function.getName() : function.getFunction();
	
	}

	public String getKNXAddress() {
		// Once a function is attached, its address replaces the one read from configuration.
		return function != null ? function.getAddress() : address;
	}

	public void setDPFunction(DPFunction function) {
		this.function = function;

	}

	public DPFunction getDPFunction() {
		return function;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		isValueChanged = true;
		this.value = value;
	}

	public boolean isReleased() {
		return true;
	}

	public void save() {
		if (isValueChanged) {
			((ApplicationService)configurable).saveConfigProperty(
					new String[] { WTimerApplicationImpl.SIMPLE_WEEKLY_TIMER_APP_TYPE, "CP-AUTOMATION", "COMMANDS", "DP_COMMANDS", commandId },
					dpId, value );
		}
		// The changed mark is cleared on every call, so a second save without a new setValue
		// writes nothing.
		isValueChanged = false;
	}

}
