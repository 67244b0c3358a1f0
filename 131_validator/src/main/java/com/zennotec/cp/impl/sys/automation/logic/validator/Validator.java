package com.zennotec.cp.impl.sys.automation.logic.validator;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.ref.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class implements the checks for validaity of the configuration
 * of the Automation & Comfort application. If there is no error,
 * then the method parseGeneralNode() returns true.
 * This class is a part of the bundle com.zennotec.cp.impl.sys.automation.logic.validator.
 * 
 */
public class Validator {

	/** Bundle's 'Log' component */
  private static Log log;
  
  public static final String CP_AUTOMATION = "CP-AUTOMATION";
  public static final String COMMANDS = "COMMANDS";
  public static final String CONDITIONS = "CONDITIONS";
  public static final String RULES = "RULES";
     
  //conditions properties constants
  public static final String CONDITION_TYPE = "DP_CONDITION";
  public static final String DP_DATATYPE = "datatype";
  public static final String DP_ENABLED = "enabled";
  public static final String DP_DESCRIPTION = "description";

  //rules properties and values constants 
  public static final String CONDITION_ID = "$CONDITION_TYPE_ID";
  public static final String COMMAND_ID = "$COMMAND_TYPE_ID";
  public static final String ENABLED = "enabled";
  
  
  //commands properties (inputs&outputs) and values constants
  public static final String LOGIC = "LOGIC";
  public static final String OP = "OP";
    
  public static final String[] inputValues = {"BIT1","BIT2", "BIT4","SIGNED_1B","UNSIGNED_1B",
    "SCENE_1B","SIGNED_2B","UNSIGNED_2B","FLOAT_2B", "SIGNED_4B","UNSIGNED_4B",
    "FLOAT_4B","TEXT_14B","DATE_3B","TIME_3B"};
  
  public static final String[] inputNames = {"IN1", "IN2", "IN3", "IN4", "IN5", "IN6", "IN7", "IN8", "IN9"};
    
  public static final String[] outputNames = {"OUT0", "OUT1", "OUT2", "OUT3", "OUT4", "OUT5", "OUT6", "OUT7", "OUT8", "OUT9", "OVERFLOW", "DIV_BY_ZERO"};
  
  public static final String[] operationNames = {"LOG-OR-1_0","LOG-AND-1_0","LOG-XOR-1_0","LOG-NOT-1_0","LOG-ADDER-1_0",
  "LOG-SUBTRACT-1_0","LOG-MULTIPLY-1_0","LOG-DIVIDE-1_0"};
  
  
  private Hashtable conditionVars;
  private Hashtable commandVars;
  private Hashtable commands;
  
  private ConfigNode node;
  private String appName;
  
  
   /**
   * A boolean indicating whether the configutation is correct. In case of error
   * it is set to false.
   */		
  boolean isValidConfigNode;

  /**
   * Constructor.
   * @param Log log
   */
  public Validator (Log log) {
    // The log field is static, so each new Validator replaces the Log shared by all instances.
    this.log = log;
    this.log.setPrintOnConsole(true);
  }
  
  
  /**
   * Checks whether the passed node holds a valid CP-AUTOMATION configuration
   * @return boolean
   */
  public boolean parseGeneralNode (ConfigNode node ) {
 	  this.node = node;	
 	  appName = node.getName();
 	  // Every parse starts out valid; any call to log(String) below clears this flag, so a single
 	  // logged message makes the result false.
 	  isValidConfigNode = true;
 	  
 	  // Fresh tables on each call keep the names from one configuration out of the next; the
 	  // instance is not safe for concurrent parses.
 	  conditionVars = new Hashtable();
 	  commandVars = new Hashtable();
 	  commands = new Hashtable();
 	
 	  
  	//1. CP-AUTOMATION
  	ConfigNode automationNode = node.getChild(CP_AUTOMATION);
  	if (automationNode == null) {
  		log ("The main node is not `CP-AUTOMATION`!");
  	} else {
 			int childrenCount = automationNode.getChildrenCount();
	  		// A wrong child count is only reported; the three known children are still checked one
	  		// by one.
	  		if (childrenCount != 3) log ("The number of required subnodes of CP-AUTOMATION node is not correct!");
 			
	  		//1. CONDITIONS
 			ConfigNode conditions = automationNode.getChild(CONDITIONS);
 			if (conditions == null) {
 				log ("The `CONDITIONS` node does not exist!");
 			} else {
 				// Order matters: conditions and commands must be collected before the rules are
 				// checked against them.
 				parseConditionsNode(conditions);
 			}
 			
 			//2. COMMANDS
 			ConfigNode commandsNode = automationNode.getChild(COMMANDS);
 			if (commandsNode == null) {
 				log ("The `COMMANDS` node does not exist!");
 			} else {
 				parseCommandsNode(commandsNode);
 			}

 			//3. RULES
 			ConfigNode rules = automationNode.getChild(RULES);
 				if (rules == null) {
 				log ("The `RULES` node does not exist!");
 			} else {
 				parseRulesNode(rules);
 			}
	}
 	return isValidConfigNode;
  } 	

  /**
   * checks the correctness of the node `CONDITIONS`
   * @param configuration
   */
  private void parseConditionsNode(ConfigNode configuration) {
  		//1. DP_CONDITIONS 
  		ConfigNode dpCondition = configuration.getChild("DP_CONDITIONS");
  		if (dpCondition == null) {
 				// The message text is a literal, so the constant name inside it is printed as
 				// written.
 				log ("The `+ DPConditionProvider.ROOT_CONFIG_NAME + ` node does not exist!");
  		} else {
  				int childrenCount = dpCondition.getChildrenCount();
  				if (childrenCount > 0) {
  					for (int i=0; i<childrenCount; i++) {
  						parseDPCondition(dpCondition.getChildAt(i));
  					}
  				}
  			}
  	}

  
  
  /**
   * Checks the correctness of the 'COMMANDS' node
   * @param commandsNode
   */
  private void parseCommandsNode(ConfigNode commandsNode) {
  	//1. LOGIC 
    ConfigNode logic = commandsNode.getChild(LOGIC);
  	if (logic == null) {
  		log("The `"+LOGIC+"` sub node of the `COMMANDS` node does not exist!");
  	} else {
  		// Only LOGIC is recorded as a command group; rules naming any other group are reported.
  		commands.put(LOGIC,LOGIC);
  		int commandsCount  = logic.getChildrenCount();
  		if (commandsCount > 0) {
  			for (int i=0; i<commandsCount; i++) {
  				parseCommand(logic.getChildAt(i));
  			}
  		}
  	}
 }
  
  
  /**
   * Checks the correctness of the Logic command
   * @param command
   */
  private void parseCommand(ConfigNode command) {
  	String commandName = command.getName();
  	Object op = command.getProperty(OP);
  	boolean ok = false;
  	if (op == null) {
  		log(" The `"+OP+"` property of the `"+commandName+"` command does note exist!");
  	}
		// With no OP the command is skipped entirely, so its inputs and outputs are not checked.
		if (op == null) return;
  	String operation = (String) op;
  	for (int i=0; i<operationNames.length; i++) {
  		if (operation.equals(operationNames[i])) {
  			ok = true;
  			break;
  		}
  	} 
  	if (!ok) {
  		log("The name of the operation of the command`"+commandName+"`is not among the allowed!");
  		return;
  	}
  	ConfigNode inputs = command.getChild("INPUTS");
  	if (inputs == null) {
  		log("There is no `INPUTS` for the `"+commandName+"` ");
  	} else {
  		parseInputs(inputs,commandName);
  	}
  	ConfigNode outputs = command.getChild("OUTPUTS");
  	if (outputs == null) {
  		log("There is no `OUTPUTS` for the `"+commandName+"` ");
  		return;
  	} 
  	parseOutputs(outputs,commandName);
  }

  
  /**
   * Checks the gropup 'Inputs'
   * @param inputs
   */
  private void parseInputs(ConfigNode inputs, String commandName) {
  	Enumeration propertyKeys = inputs.propertyKeys();
    while(propertyKeys.hasMoreElements())
    {
      //get next key
      String nextKey = (String) propertyKeys.nextElement();
      //checkName
     
      checkInputName(nextKey, commandName);
      checkInputValue((String) inputs.getProperty(nextKey), nextKey,commandName);
    }    
  }
  
  
  
  /**
   * Checks the outputs group
   * @param outputs
   */
  private void parseOutputs(ConfigNode outputs,String commandName) {
  	Enumeration propertyKeys = outputs.propertyKeys();
    while(propertyKeys.hasMoreElements())
    {
      //get next key
      String nextKey = (String) propertyKeys.nextElement();
      //checkName
      checkOutputName(nextKey,commandName);
      checkOutputValue((String) outputs.getProperty(nextKey), nextKey, commandName);
     }
  }
  
  
 
  private void checkInputValue(String value, String inputName,String commandName) {
  	boolean ok = false;
  	
  	String valType = null;
  	String valValue = null;
  	// A "$DP<n>" input declares a command variable; for "$DP5" the key stored is "DP5", marked
  	// false until a rule uses it.
  	if  (value.startsWith("$DP")) {
	  	valType = value.substring(3);
	  	// A non-numeric or out-of-byte-range index is treated as 0 and reported below.
	  	Byte byt;
	  	try {
	  		byt = new Byte(valType);
	  	} catch (NumberFormatException e) {
	  		byt = new Byte((byte) 0);
	  	}
	  	if (byt.byteValue() <= 0) {
	  		log ("The index of the datapoint variable of the input parameter`"+inputName+"` for command `"+commandName+"` is not correct!");
	  	} else {
	  		commandVars.put(value.substring(1), new Boolean(false));
	  	}
	  	return;
  	} 
	  	
  	
  	//checks if it is a typed value
  	int ind = -1;
  	// A typed value has the form "TYPE:value", for example "UNSIGNED_1B:200"; it is split at the
  	// first colon.
  	if((ind = value.indexOf(":")) != -1) {
		valType = value.substring(0,ind);
		valValue = value.substring(ind+1);
		for (int i=0; i<inputValues.length; i++) {
	  		// The search looks for a known type name anywhere in the whole value, not only in the
	  		// part before the colon.
	  		if (value.indexOf(inputValues[i]) != -1) {
	  			ok = true;
	  			break;
	  		}
	  	}
	  	if (ok) {
	  		checkValueRange(inputName,valType,valValue,commandName);  
	  	} else {
	  		log ("The value '"+value+"' of the input parameter `"+inputName+"` for command `"+commandName+"` is not correct!");
	  	} 
	  	return;
  	}
  	//checks, if it is an output from a function 
  	if ((ind = value.indexOf(".")) != -1) {
  			ok = checkFunctionOutput(value.substring(0,ind), value.substring(ind+1));
  			if (!ok) {
  				log ("The the input `"+inputName+"` of command `"+commandName+"` is connected to UNAVAILABLE funciton output '"+value+"'!");
  			}
  	} else {
  		//error
  		log("The value of the datapoint variable of the input parameter`"+inputName+"` for command `"+commandName+"` is not correct!");
  	}
}  
  
  private boolean checkFunctionOutput (String function, String outId) {
	  boolean res = false;
	  ConfigNode cn;
	  // Each step reassigns cn, so the chain stops at the first missing level and the result stays
	  // false.
	  if ((cn = node.getChild (CP_AUTOMATION)) != null &&
		  (cn = cn.getChild(COMMANDS)) != null &&
		  (cn = cn.getChild(LOGIC)) != null &&
		  (cn = cn.getChild(function)) != null &&
		  (cn = cn.getChild("OUTPUTS")) != null ) {
		  res = (cn.getProperty(outId) != null);
	  }
	  return res;
  }

  
  
  private void checkOutputValue(String value, String outputName,String commandName) {
  	// An output is accepted when blank or when it contains a colon; anything else is reported.
  	value = value.trim();
  	if (value.equals("")) return;
  	if (value.indexOf(":") != -1) return;
	log("The value ("+value+") of the output parameter `"+outputName+"` of the command `"+commandName+" of the applicaiton "+appName+"` is not correct!");  	
  }
  
  private void checkValueRange (String inputName,String type,String value, String funcName) {
  	boolean ok = false;
  	Byte byt;
  	// Types without a branch, such as BIT2, BIT4, SCENE_1B, DATE_3B and TIME_3B, leave ok false
  	// and are always reported.
  	if (type.equals(inputValues[0])) { //BIT1
  		try {
	  		byt = new Byte(value);
	  		if ((byt.byteValue() == 0) || (byt.byteValue() == 1)) ok = true;
  		} catch (NumberFormatException nfe) {
  			ok = false;
  		}
  	} else if (type.equals(inputValues[3])) { //SIGNED_1B
  		try {
	  		byt = new Byte(value);
	  		if ((byt.byteValue() >= -128) && (byt.byteValue() <= 127)) ok = true;
  		} catch (NumberFormatException e) {
  			ok = false;
  		}
  	} else 	if (type.equals(inputValues[4])) { //UNSIGNED_1B
  		try {
	  		Short sh = new Short(value);
	  		// Parsed as a short, so values 128 to 255 are accepted within the upper bound of 255.
	  		if ((sh.shortValue() >= 0) && (sh.shortValue() <= 255)) ok = true;
  		} catch (NumberFormatException e) {
  			ok = false;
  		}
  	} else if (type.equals(inputValues[6])) { //SIGNED_2B
  		try {
			// The SIGNED_2B and FLOAT_4B branches accept any value that parses; TEXT_14B accepts
			// up to 14 characters.
			new Short(value);
			ok = true;
  		} catch (NumberFormatException e) {
  			ok = false;
  		}
   	} else if (type.equals(inputValues[7])) { //UNSIGNED_2B
  		try {
			Integer in = new Integer(value);
			if ((in.intValue() >= 0) && (in.intValue() <= 65535)) ok = true;
  		} catch (NumberFormatException e) {
  			ok = false;
  		}
   	} else if (type.equals(inputValues[8])) { //FLOAT_2B
  		try {
			Double dbl = new Double(value);
			// The value is parsed as a decimal number, so a fractional input within the bounds
			// is accepted.
			if ((dbl.doubleValue() >= -671088.64) && (dbl.doubleValue() <= 670760.96)) ok = true;
  		} catch (NumberFormatException nfe) { 
  			ok = false;
  		}
   	} else if (type.equals(inputValues[9])) { //SIGNED_4B
  		try {
			Long lon = new Long(value);
			if ((lon >= -2147483648L) && (lon <= 2147483647)) ok = true;
  		} catch (NumberFormatException nfe) { 
  			ok = false;
  		}
   	} else if (type.equals(inputValues[10])) { // UNSIGNED_4B
  		try {
			Long lon = new Long(value);
			if ((lon >= 0) && (lon <= 4294967295L)) ok = true;
  		} catch (NumberFormatException nfe) { 
  			ok = false;
  		}
   	} else if (type.equals(inputValues[11])) { //FLOAT_4B
  		try {
			new Float(value);
			ok = true;
  		} catch (NumberFormatException e) { 
  			ok = false;
  		}		  		
   	} else if (type.equals(inputValues[12])) { //TEXT
  		if (value.length() <= 14) {ok = true;}
   	}
   	if (!ok) log("The value '"+value+"' of input `"+inputName+"` of function '"+funcName+"' does not match its type `"+type+"`");
  }
  
  private void checkInputName(String  name,String commandName) {
  	boolean ok =false;
  	for (int i=0; i<inputNames.length; i++) {
  		if (name.equals(inputNames[i]))  {
  			ok = true;
  			break;
  		}
  	}
  	if (!ok) log("An input property for the `"+commandName+"` is not correct! Its value is : "+name);
  } 
   
  private void checkOutputName(String  name,String commandName) {
  	boolean ok =false;
  	for (int i=0; i<outputNames.length; i++) {
  		if (name.equals(outputNames[i]))  {
  			ok = true;
  			break;
  		}
  	}
  	if (!ok) log("An output property for the `"+commandName+"` is not correct! Its value is : "+name);  	
  }

  
  /**
   * Checks the correcteness of a single DP-Condition node
   * @param dpNode
   */
  private void parseDPCondition(ConfigNode dpNode) {
  		String conditionName = dpNode.getName();
  		// The "DP" prefix is searched anywhere in the name; for "DP12" the number part is "12",
  		// and it must fit in a byte.
  		int ind = conditionName.indexOf("DP");
	  	if (ind == -1) {
	  		log ("A condition name does not start with `DP`");
	  	} else {
	  		String dpNumber = conditionName.substring(ind+2);
	  		
	  		try {
	  			new Byte(dpNumber);
	  		} catch (NumberFormatException e) {
	  			log ("A condition name `"+conditionName+"` is not correct. It does not have a sequental number! `"+conditionName+"`");
	  		}
	  	}
	  	
	  	
	  	// The condition is registered even when its name was reported, so rules can still refer to
	  	// it.
	  	conditionVars.put(conditionName,conditionName); //add a datapoint condition variable 
	  	
	  	Object enabled = dpNode.getProperty(DP_ENABLED);
	  	if (enabled != null) {
	  		if (!(enabled instanceof Boolean)) 
	  			log("The object type of `"+DP_ENABLED+"` property of the `"+conditionName+"` condition node is not correct!");
	  	}
	  	Object description = dpNode.getProperty(DP_DESCRIPTION);
	  	if (description != null) {
	  		if (!(description instanceof String)) 
	  			log("The object type of `"+DP_DESCRIPTION+"` property of the `"+conditionName+"` condition node is not correct!");	  			
	  	}
  }
  
  
  /**
   * checks the correcteness of the RULES node
   *  if there are command variables that are not used in the rules it logs them. 
   * @param rules
   */
  private void parseRulesNode(ConfigNode rules) {
  	int childrenCount = rules.getChildrenCount();
  	if (childrenCount != 0)
  	{
  		for (int i=0; i<childrenCount; i++)
  		parseARuleNode(rules.getChildAt(i));
  	}
  	
  	//check if all the defined variables in COMMANDS are used
  	//a variable that is not used is still false
  	StringBuffer buffer = new StringBuffer();
  	// Variables still marked false were declared by commands but never named by any rule's
  	// COMMAND_ID.
  	for (Enumeration vars = commandVars.keys(); vars.hasMoreElements();) {
  		Object o = vars.nextElement();
  		if (!((Boolean)commandVars.get(o)).booleanValue()) {
  			buffer.append(o+" ");
  		}
  		
  	}
  	if ( buffer.length() > 0) {
  		log("There are variables that are defined in `COMMANDS` but are not defined in `RULES` These variables are :"+buffer.toString());
  	}
  }
  
  
  /**
   * Checks the correctness of a single rule node
   * @param node
   */
  private void parseARuleNode(ConfigNode node) {
  	String ruleName = node.getName();

	//property CONDITION_ID
  	Object conditionTypeIdObj = node.getProperty(CONDITION_ID);
  	if (conditionTypeIdObj == null) {
  		log ("`"+CONDITION_ID+"` property is missing for rule `"+ruleName+"`");
  	} else {
  	
  		String conditionTypeId = (String)conditionTypeIdObj;
  		// A condition id has the form "DP_CONDITION.DP3"; an id without a dot is reported.
  		int ind = conditionTypeId.indexOf(".");
  		if (ind == -1 || !conditionTypeId.substring(0,ind).equals(CONDITION_TYPE)) {
  			log ("The condition type id for rule `"+ruleName+"` does not contain the condition id");
  		}
  		String dpName = conditionTypeId.substring(ind+1); 
  		if (conditionVars.get(dpName) == null) {
  			log( "There is no condition with this id `"+dpName+"` for rule `"+ruleName+"`");
  		}
  	}
  	
  	//property COMMAND_ID
  	Object commandTypeIdObj = node.getProperty(COMMAND_ID);
  	if (commandTypeIdObj == null) {
  		log ("`"+COMMAND_ID+"` property is missing for rule `"+ruleName+"`");
  	} else {
	  	String commandTypeId = (String)commandTypeIdObj;		  	
	  	// A command id has the form "LOGIC.DP5"; the part after the dot must be a variable
	  	// declared through "$DP5" in some input.
	  	int ind = commandTypeId.indexOf(".");		  	
	  	String command = (ind == -1) ? "" : commandTypeId.substring(0,ind);
	  	if (commands.get(command) == null) {
	  		log ("There is no such command `"+command+"` used in rule `"+ruleName+"` ");
	  	}
	  	String commandVar = commandTypeId.substring(ind+1);
	  	Object savedCommandVar = commandVars.get(commandVar); 
	  	if (savedCommandVar == null) {
	  		log ("There is no such variable `"+commandVar+"` defined in commands.");	  		
	  	}			
	  	else {
	  		// Marks the variable as used, so the unused-variable check in parseRulesNode skips it.
	  		commandVars.put(commandVar,new Boolean(true));
	  	}
  	}
  	
  	//property enabled
  	Object enabled = node.getProperty(ENABLED);
  	if (enabled != null && !(enabled instanceof Boolean)) {
  		log("The object type of `"+ENABLED+"` property  for rule `"+ruleName+"` is node correct"); 			
  	}
  }

  /**
   * Sets the isValidConfigNode value as false and prints the passed
   * string onto the log
   * @param string String
   */
  private void log(String string) {
    // Every message is treated as an error, so any logged line fails the whole validation.
    this.isValidConfigNode = false;
    log.error(string, null);
  }

}
