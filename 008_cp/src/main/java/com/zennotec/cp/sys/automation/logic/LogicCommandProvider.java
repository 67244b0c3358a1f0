/*
 * Declares a logic command provider that also manipulates configuration: it looks up logic schemes
 * by id or enumerates them, supplies input and output type converters, and holds queue settings
 * for size, overflow behaviour, elements to remove and timeout. The setters take a Number while
 * the getters return int or long, so callers may pass any numeric wrapper.
 */
package com.zennotec.cp.sys.automation.logic;

import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.InTypeConverter;
import com.zennotec.cp.sys.automation.OutTypeConverter;
import com.zalnoren.mbs.service.automation.command.CommandProvider;

import java.util.Enumeration;

public interface LogicCommandProvider extends CommandProvider, ConfigManipulator {
	public static final String COMMAND_TYPE = "LOGIC";
	/**
	 * The XML root element name is the command type itself, "LOGIC".
	 */
	public static final String XML_ROOT = COMMAND_TYPE;
	public static final String TOPIC = "com/zalnoren/mbs/automation/command/LOGIC";
	public static final String OVERFLOW_TOPIC = "com/zalnoren/mbs/automation/command/OVERFLOW";
	public static final String ERROR_TOPIC = "com/zalnoren/mbs/automation/command/ERROR";

	
	/**
	 * Codes 1 and 2 for the overflow behaviour returned by getOverflowBehaviour and set through
	 * the OVERFLOW_BHVR property.
	 */
	public static final int OVERFLOW_BHVR_SKIP = 1;
	public static final int OVERFLOW_BHVR_REMOVE_OLD = 2;

	public static final String PROP_QUEUE_SIZE = "QUEUE_SIZE";
	public static final String PROP_OVERFLOW_BHVR = "OVERFLOW_BHVR";
	public static final String PROP_ELEMENTS_TO_REMOVE = "ELEMENTS_TO_REMOVE";
	public static final String PROP_TIMEOUT = "TIMEOUT";

	public LogicScheme getLogicScheme(String id);
	
	public Enumeration getLogicSchemeEnumeration();

	public InTypeConverter getInTypeConverter();

	public OutTypeConverter getOutTypeConverter();

	public int getOverflowBehaviour();

	public void setOverflowBehaviour(Number bhvr);

	public int getQueueSize();

	public void setQueueSize(Number size);

	public int getElementsToRemove();

	public void setElementsToRemove(Number amount);

	public void setTimeOut(Number time);

	public long getTimeOut();
}
