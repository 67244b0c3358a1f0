/*
 * Declares a timer command: its name, a value that save persists after setValue, its KNX address
 * and an attachable data point function.
 */
package com.zennotec.cp.app.wtimer;

import com.zennotec.cp.sys.dpe.DPFunction;

public interface Command {

	public abstract String getName();

	public abstract Object getValue();

	public abstract void setValue(Object value);

	public abstract String getKNXAddress();

	public abstract DPFunction getDPFunction();

	public abstract void setDPFunction(DPFunction dpFunction);

	public abstract void save();

}
