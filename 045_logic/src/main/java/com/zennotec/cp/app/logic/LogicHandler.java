/*
 * Declares lookups keyed by a logic id. They turn a condition or command expression, or its index,
 * into a display name or an external or internal value. The internal command value comes from a
 * LogicCommandInfo instead.
 */
package com.zennotec.cp.app.logic;

import com.zennotec.cp.sys.automation.logic.LogicCommandInfo;

public interface LogicHandler {
	
	LogicProvider getLogicProvider();
	
	String getConditionName(String logicId, String conditionExpression);

	String getCommandName(String logicId, String commandExpression);

	Object getExternalConditionValue(String logicId, String conditionExpression);

	Object getExternalConditionValue(String logicId, int conditionIndex);

	Object getExternalCommandValue(String logicId, String commandExpression);

	Object getExternalCommandValue(String logicId, int commandIndex);
	
	Object getInternalConditionValue(String logicId, String conditionExpression);

	Object getInternalCommandValue(LogicCommandInfo commandInfo);
}
