/*
 * Builds and runs the nodes of a logic scheme. A static factory maps the config node's "OP" string
 * to a concrete subclass, and parseFunction then wires that node's inputs and outputs from the
 * INPUTS and OUTPUTS children. Inputs are kept as source strings ("functionId" or
 * "functionId.outputId") that are resolved through the logic scheme each time they are read. Each
 * output is a LogicCommandInfoImpl that holds the latest value, a change flag and an optional
 * command. run() checks whether any source changed, clears this node's output flags and calls
 * evaluate, where results are published through setOutput; log writes a trace of inputs, outputs
 * and timing.
 */
package com.zennotec.cp.impl.sys.automation.logic;

import com.zennotec.cp.impl.sys.automation.Logger;
import com.zennotec.cp.impl.sys.automation.logic.functions.Abs;
import com.zennotec.cp.impl.sys.automation.logic.functions.Adder;
import com.zennotec.cp.impl.sys.automation.logic.functions.And;
import com.zennotec.cp.impl.sys.automation.logic.functions.ConstantValue;
import com.zennotec.cp.impl.sys.automation.logic.functions.Cos;
import com.zennotec.cp.impl.sys.automation.logic.functions.Counter;
import com.zennotec.cp.impl.sys.automation.logic.functions.Date;
import com.zennotec.cp.impl.sys.automation.logic.functions.Delayer;
import com.zennotec.cp.impl.sys.automation.logic.functions.Demultiplexer;
import com.zennotec.cp.impl.sys.automation.logic.functions.Div;
import com.zennotec.cp.impl.sys.automation.logic.functions.Equal;
import com.zennotec.cp.impl.sys.automation.logic.functions.Exp;
import com.zennotec.cp.impl.sys.automation.logic.functions.Filter;
import com.zennotec.cp.impl.sys.automation.logic.functions.FormatConverter;
import com.zennotec.cp.impl.sys.automation.logic.functions.Graph;
import com.zennotec.cp.impl.sys.automation.logic.functions.Grthan;
import com.zennotec.cp.impl.sys.automation.logic.functions.Grthaneq;
import com.zennotec.cp.impl.sys.automation.logic.functions.Ln;
import com.zennotec.cp.impl.sys.automation.logic.functions.Lock;
import com.zennotec.cp.impl.sys.automation.logic.functions.Log;
import com.zennotec.cp.impl.sys.automation.logic.functions.Max;
import com.zennotec.cp.impl.sys.automation.logic.functions.Mean;
import com.zennotec.cp.impl.sys.automation.logic.functions.Min;
import com.zennotec.cp.impl.sys.automation.logic.functions.Mult;
import com.zennotec.cp.impl.sys.automation.logic.functions.Multiplexer;
import com.zennotec.cp.impl.sys.automation.logic.functions.Nequal;
import com.zennotec.cp.impl.sys.automation.logic.functions.Not;
import com.zennotec.cp.impl.sys.automation.logic.functions.NumberOfInput;
import com.zennotec.cp.impl.sys.automation.logic.functions.OnOffDelayer;
import com.zennotec.cp.impl.sys.automation.logic.functions.OperatingHours;
import com.zennotec.cp.impl.sys.automation.logic.functions.Or;
import com.zennotec.cp.impl.sys.automation.logic.functions.Oscillator;
import com.zennotec.cp.impl.sys.automation.logic.functions.OutOfRange;
import com.zennotec.cp.impl.sys.automation.logic.functions.Power;
import com.zennotec.cp.impl.sys.automation.logic.functions.RSFlipFlop;
import com.zennotec.cp.impl.sys.automation.logic.functions.Random;
import com.zennotec.cp.impl.sys.automation.logic.functions.Range;
import com.zennotec.cp.impl.sys.automation.logic.functions.Root;
import com.zennotec.cp.impl.sys.automation.logic.functions.STokenizer;
import com.zennotec.cp.impl.sys.automation.logic.functions.Sin;
import com.zennotec.cp.impl.sys.automation.logic.functions.Smthan;
import com.zennotec.cp.impl.sys.automation.logic.functions.Smthaneq;
import com.zennotec.cp.impl.sys.automation.logic.functions.Stairlight;
import com.zennotec.cp.impl.sys.automation.logic.functions.StringMatcher;
import com.zennotec.cp.impl.sys.automation.logic.functions.Sub;
import com.zennotec.cp.impl.sys.automation.logic.functions.SunRS;
import com.zennotec.cp.impl.sys.automation.logic.functions.TelegramGenerator;
import com.zennotec.cp.impl.sys.automation.logic.functions.ThresholdWithHysteresis;
import com.zennotec.cp.impl.sys.automation.logic.functions.Xor;
import com.zennotec.cp.sys.automation.InTypeConverter;
import com.zennotec.cp.sys.automation.Time;
import com.zennotec.cp.sys.automation.logic.Function;
import com.zennotec.cp.sys.automation.logic.LogicScheme;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;

public abstract class FunctionImpl implements Function{
	/**
	 * Maps each input id to its source string, after parseFunction has rewritten gate set commands
	 * and numeric constants.
	 */
	protected Hashtable inTable = new Hashtable(20);
	/**
	 * Maps each output id to its LogicCommandInfoImpl; every OUTPUTS key gets an entry, so
	 * setOutput and setChange can find it even when the command is blank.
	 */
	protected Hashtable outTable = new Hashtable(10);
	/**
	 * Stays false until the first evaluate(), so run() treats any input whose source function
	 * exists as changed and the node is evaluated at least once.
	 */
	protected boolean inited = false;
	protected String id;
	/**
	 * Stays -1 until setLevel, which also calls init.
	 */
	protected int level = -1;
	protected LogicSchemeImpl logicScheme;
	protected InTypeConverter typeConverter;
	/**
	 * When true, setOutput skips a value equal to the stored one: no change flag and no command.
	 */
	protected boolean isSendOnDataChangeOnly;
	/**
	 * Type code in the range 1 to 5 used by getObject; log uses it to show inputs converted, and
	 * -1 means none is set.
	 */
	private int intDataType = -1;
	/**
	 * Copy of the config node's properties taken in parseFunction; it is null when the node has no
	 * properties.
	 */
	protected Hashtable properties;

	public FunctionImpl (LogicSchemeImpl logicScheme, ConfigNode funCN){
		this.logicScheme = logicScheme;
		// The converter has to be set before the SEND_ON_CHANGE_ONLY flag is read, because it
		// parses that flag; a null node or a missing property leaves the flag false.
		this.typeConverter = logicScheme.lcp.getInTypeConverter();
		Object o = null;
		if (funCN != null){
			o = funCN.getProperty("SEND_ON_CHANGE_ONLY");
		}
		this.isSendOnDataChangeOnly = (o != null)?this.typeConverter.toBoolean(o).booleanValue():false;
	}
	/**
	 * Picks the subclass from the "OP" property; both graph variants share Graph, which receives
	 * the type string. An unknown type throws IllegalArgumentException before any parsing, so no
	 * partly wired function is returned.
	 */
	public static FunctionImpl createFunction(ConfigNode funCN, LogicSchemeImpl ls){
		String type = (String)funCN.getProperty("OP");
		FunctionImpl function = null;
		if(type.equals(And.type))
			function = new And(ls, funCN);
		else if(type.equals(Or.type))
			function = new Or(ls, funCN);
		else if(type.equals(Xor.type))
			function = new Xor(ls, funCN);
		else if(type.equals(Not.type))
			function = new Not(ls, funCN);
		else if(type.equals(Adder.type))
			function = new Adder(ls, funCN);
		else if(type.equals(Sub.type))
			function = new Sub(ls, funCN);
		else if(type.equals(Mult.type))
			function = new Mult(ls, funCN);
		else if(type.equals(Div.type))
			function = new Div(ls, funCN);
		else if(type.equals(Sin.type))
			function = new Sin(ls, funCN);
		else if(type.equals(Cos.type))
			function = new Cos(ls, funCN);
		else if(type.equals(Root.type))
			function = new Root(ls, funCN);
		else if(type.equals(Exp.type))
			function = new Exp(ls, funCN);
		else if(type.equals(Ln.type))
			function = new Ln(ls, funCN);
		else if(type.equals(Log.type))
			function = new Log(ls, funCN);
		else if(type.equals(Abs.type))
			function = new Abs(ls, funCN);
		
		else if(type.equals("LOG-POWER-1_0"))
			function = new Power(ls, funCN);
		else if(type.equals("LOG-EQUAL-1_0"))
			function = new Equal(ls, funCN);
		else if(type.equals("LOG-GREATER-1_0"))
			function = new Grthan(ls, funCN);
		else if(type.equals("LOG-GREATER-EQUAL-1_0"))
			function = new Grthaneq(ls, funCN);
		else if(type.equals("LOG-SMALLER-1_0"))
			function = new Smthan(ls, funCN);
		else if(type.equals("LOG-SMALLER-EQUAL-1_0"))
			function = new Smthaneq(ls, funCN);
		else if(type.equals("LOG-NOT-EQUAL-1_0"))
			function = new Nequal(ls, funCN);
		else if(type.equals("LOG-IN-RANGE-1_0"))
			function = new Range(ls, funCN);
		else if(type.equals("LOG-OUT-RANGE-1_0"))
			function = new OutOfRange(ls, funCN);
		else if(type.equals("LOG-MIN-1_0"))
			function = new Min(ls, funCN);
		else if(type.equals("LOG-MAX-1_0"))
			function = new Max(ls, funCN);
		else if(type.equals("LOG-MEAN-1_0"))
			function = new Mean(ls, funCN);
		
		else if(type.equals("LOG-GRAPH2-1_0") || type.equals("LOG-GRAPH4-1_0"))
			function = new Graph(ls, type, funCN);
		
		else if(type.equals("LOG-COUNT-1_0"))
			function = new Counter(ls, funCN);
		else if(type.equals("CONV"))
			function = new FormatConverter(ls, funCN);
		else if(type.equals("LOG-DEMULTIPLEX-1_0"))
			function = new Demultiplexer(ls, funCN);
		else if(type.equals("LOG-MULTIPLEX-1_0"))
			function = new Multiplexer(ls, funCN);
		else if(type.equals("LOG-NUMBER-1_0"))
			function = new NumberOfInput(ls, funCN);
		else if(type.equals("LOG-DELAY-1_0"))
			function = new Delayer(ls, funCN);
		else if(type.equals("LOG-ONOFF-DELAY-1_0"))
			function = new OnOffDelayer(ls, funCN);
		else if(type.equals("LOG-DATE-1_0"))
			function = new Date(ls, funCN);
		else if(type.equals("LOG-THRESHOLD-1_0"))
			function = new ThresholdWithHysteresis(ls, funCN);
		else if(type.equals("LOG-RS-1_0"))
			function = new RSFlipFlop(ls, funCN);
		else if(type.equals("LOG-FILTER-1_0"))
			function = new Filter(ls, funCN);
		else if(type.equals("LOG-LOCK-1_0"))
			function = new Lock(ls, funCN);
		else if(type.equals("LOG-RANDOM-1_0"))
			function = new Random(ls, funCN);
		else if(type.equals("LOG-HOURS-1_0"))
			function = new OperatingHours(ls, funCN);
		else if(type.equals("LOG-STAIR-1_0"))
			function = new Stairlight(ls, funCN);
		else if(type.equals("LOG-TOKENIZER-1_0"))
			function = new STokenizer(ls, funCN);
		else if(type.equals("LOG-SMATCHER-1_0"))
			function = new StringMatcher(ls, funCN, ls.lcp.bc);
		else if(type.equals("LOG-TGEN-1_0"))
			function = new TelegramGenerator(ls, funCN);
		else if(type.equals("LOG-OSC-1_0"))
			function = new Oscillator(ls, funCN);
		else if(type.equals("LOG-SUN-1_0"))
			function = new SunRS(ls, funCN);
		else if (type.equals("LOG-CONST-1_0"))
			function = new ConstantValue(null, ls, funCN);
		else
			throw new IllegalArgumentException("The function type "+type+" is not supportable!");
		// Parsing runs after the subclass constructor, so constructors cannot yet see id,
		// properties, inputs or outputs.
		function.parseFunction(funCN, ls);
		return function;
	}
	/**
	 * Fills properties, id, inTable and outTable from the config node. Any RuntimeException is
	 * logged and then rethrown to the caller.
	 */
	private void parseFunction(ConfigNode funCN, LogicSchemeImpl ls){
		try{
			this.properties = extractProperties(funCN);
			this.setId(funCN.getName());
			ConfigNode cn = funCN.getChild("INPUTS");
			Enumeration e = cn.propertyKeys();
			while(e!=null && e.hasMoreElements()){
				String inId = (String)e.nextElement();
				String sInput = (String)cn.getProperty(inId);
				// Sources beginning with "$" are input gates, which are registered with the scheme
				// rather than looked up as functions.
				if(sInput.startsWith("$", 0)) {//it's an inputgate
					// A colon at index 3 or later splits an initial value off the gate. For
					// example, "$abc:5" sets "$abc" to "5" on the scheme and registers the gate
					// "$abc". A colon in the first three characters is not treated as a separator.
					int i = sInput.indexOf(':', 3);//searching from index 3
					if(i!=-1){//there is a set command here
						String dpId = sInput.substring(0,i);
						String value = sInput.substring(i+1);
						logicScheme.setValue(dpId, value, -1);
						sInput = dpId;
					}
					ls.addInputGate(sInput);
				}
				else if (ls.getFunction(sInput) == null){
					// An unknown source without a dot becomes a constant Input node whose id and
					// value are both the text itself.
					if (sInput.indexOf('.') == -1){
						Input constant = new Input(sInput, sInput, logicScheme);
						ls.addFunction(constant);
					}
					else
						try{
							// With a dot, only numeric text becomes a constant. "2.5" registers a
							// Double 2.5 under id "2,5", and the input then points at "2,5", so
							// getValue and run do not split it at the dot. Dotted text that is not
							// a number, such as "f1.OUT0", stays a reference to another function's
							// output.
							Double d = Double.valueOf(sInput);
							sInput = sInput.replace('.', ',');
							Input constant = new Input(sInput, d, logicScheme);
							ls.addFunction(constant);
						}
						catch (NumberFormatException nfe){
							
						}
				}
				// Every input is recorded, including gates and constants, using the rewritten
				// source.
				this.setInput(inId, sInput);
			}

			cn = funCN.getChild("OUTPUTS");
			e = cn.propertyKeys();
			while(e!=null && e.hasMoreElements()){
				String outId = (String)e.nextElement();
				LogicCommandInfoImpl cmdInfo = new LogicCommandInfoImpl();
				String cmd = ((String)cn.getProperty(outId)).trim();
				// Only a non-blank command is registered as an output gate; an output with a blank
				// command still gets an entry in outTable, but setOutput will execute nothing for
				// it.
				if(!"".equals(cmd)) {
					cmdInfo.setCommand(cmd);
					logicScheme.addOutputGate(cmdInfo);
				}
				outTable.put(outId, cmdInfo);
			}
		}
		catch(RuntimeException e){
			Logger.error("Parse exception", e);
			throw e;
		}
	}
	/**
	 * Returns defValue when the node or property is missing, the value is not a Number, or the
	 * narrowed byte is outside [min, max]. The range check runs after byteValue, so an Integer 300
	 * is checked as 44.
	 */
	public static byte getByte(ConfigNode node, String property, int min, int max, byte defValue){
		if (node == null)
			return defValue;
		Object prop = node.getProperty(property);
		if (prop == null)
			return defValue;
		byte result;
		try{
			result = ((Number)prop).byteValue();
		}
		catch (Exception ex){
			ex.printStackTrace();
			result = defValue;
		}
		if (result < min || result > max)
			result = defValue;
		return result;
	}
	/**
	 * Same lookup and fallbacks as getByte, but without a range check.
	 */
	public double getNumerProperty(ConfigNode node, String property, double defValue){
		if (node == null)
			return defValue;
		Object prop = node.getProperty(property);
		if (prop == null)
			return defValue;
		double result;
		try{
			result = ((Number)prop).doubleValue();
		}
		catch (Exception ex){
			ex.printStackTrace();
			result = defValue;
		}
		return result;
	}

	public String getId(){
		return id;
	}
	public void setId(String id){
		this.id = id;
	}
	public String getInputSource(String inId){
		return (String)inTable.get(inId);
	}
	/**
	 * Looks the id up as an input first, then as an output. The input source "f1.OUT2" reads the
	 * scheme value ("f1", "OUT2"), and "f1" reads ("f1", null). An output id returns its stored
	 * value, and an unknown id returns null.
	 */
	public Object getValue(String inOutId){
		String ins = (String)inTable.get(inOutId);
		Object result;
		if(ins!=null){
			String fId;
			String outId = null;
			int i;
			if((i = ins.indexOf('.')) != -1){
				fId = ins.substring(0,i);
				outId = ins.substring(i+1);
			}
			else fId = ins;
			result = logicScheme.getValue(fId, outId);
		}
		else {
			LogicCommandInfoImpl cmdInfo = (LogicCommandInfoImpl)outTable.get(inOutId);
			result = (cmdInfo != null)?cmdInfo.getValue():null;
		}
		return result;
	}
	public Boolean getBoolean (String inOutId){
		return typeConverter.toBoolean(getValue(inOutId));
	}
	public com.zennotec.cp.sys.automation.Date getDate (String inOutId){
		return typeConverter.toDate(getValue(inOutId));
	}
	public Number getNumber (String inOutId){
		return typeConverter.toNumber(getValue(inOutId));
	}
	public String getString (String inOutId){
		return typeConverter.toString(getValue(inOutId));
	}
	public Time getTime (String inOutId){
		return typeConverter.toTime(getValue(inOutId));
	}
	public Object getObject(String inOutId, int type){
		return this.getObject(getValue(inOutId), type);
	}
	/**
	 * Type codes: 1 Boolean, 2 Number, 3 String, 4 Time, 5 Date; any other code throws
	 * IllegalArgumentException.
	 */
	public Object getObject (Object object, int type){
		switch (type){
			case 1:
				return typeConverter.toBoolean(object);
			case 2:
				return typeConverter.toNumber(object);
			case 3:
				return typeConverter.toString(object);
			case 4:
				return typeConverter.toTime(object);
			case 5:
				return typeConverter.toDate(object);
			default:
				throw new IllegalArgumentException("Unsupported data type: "+type);
		}		
	}
	public Enumeration getInputIds(){
		return inTable.keys();
	}
	public void setInput(String inId, String ins){
		inTable.put(inId, ins);
	}
	public int getLevel() {
		return level;
	}
	/**
	 * Assigning a level also calls the init hook, so subclasses can prepare state once their
	 * position in the scheme is known.
	 */
	public void setLevel(int level) {
		this.level = level;
		this.init();
	}
	/**
	 * Throws on an unknown output or a null value. The value is stored, flagged as changed and its
	 * command executed when there was no previous value, when the value differs, or when
	 * send-on-change-only is off. Otherwise nothing happens, and downstream nodes see the output
	 * as unchanged.
	 */
	protected void setOutput(String outId, Object newValue){
		LogicCommandInfoImpl cmdInfo = (LogicCommandInfoImpl)outTable.get(outId);
		if(cmdInfo==null)
			throw new IllegalArgumentException("The functions "+ id + " hasn't output: "+outId);
		if(newValue==null)
			throw new IllegalArgumentException("Try to set NULL to the output: " + this.getId() + "." + outId);
		//check for change
		Object oldValue = cmdInfo.getValue();
		if(oldValue == null || !newValue.equals(oldValue) || !this.isSendOnDataChangeOnly){
			cmdInfo.setValue(newValue);
			this.setChange(outId, true);
			if(cmdInfo.getCommand()!=null){
				logicScheme.lcp.executeCommand(cmdInfo, logicScheme.getApplicationId());
			}
		}
	}
	protected void setOutputAlways(String outId, Object newValue){
		this.setOutputAlways(outId, newValue, true);
	}
	/**
	 * Ignores the send-on-change-only flag. With isSetSameValue true it always publishes; with
	 * false it publishes only when the value differs from what getValue(outId) returns.
	 */
	protected void setOutputAlways(String outId, Object newValue, boolean isSetSameValue){
		LogicCommandInfoImpl cmdInfo = (LogicCommandInfoImpl)outTable.get(outId);
		if(cmdInfo==null)
			throw new IllegalArgumentException("The functions "+ id + " hasn't output: "+outId);
		if(newValue==null)
			throw new IllegalArgumentException("Try to set NULL to the output: " + this.getId() + "." + outId);
		if (isSetSameValue || !newValue.equals(this.getValue(outId))){
			cmdInfo.setValue(newValue);
			this.setChange(outId, true);
			if(cmdInfo.getCommand()!=null){
				logicScheme.lcp.executeCommand(cmdInfo, logicScheme.getApplicationId());
			}
		}
	}
	/**
	 * Whole doubles become Long, so 3.0 is published as Long 3 and 3.5 as Double 3.5. This matters
	 * for the equality check in setOutput, because Long 3 does not equal Double 3.0.
	 */
	protected void setOutput(String outId, double result){
		Number oResult;
		//if it's integer make object to be long integer
		if(result == (long)result)
			oResult = new Long((long)result);
		else
			oResult = new Double(result);
		this.setOutput(outId, oResult);
	}
	public Enumeration getOutputIds(){
		return outTable.keys();
	}
	public void printAll(LogicScheme ls){};
	public boolean run(){
		// Start and finish get the same tick, so a skipped evaluation logs a time of zero.
		this.calculationFinishTime = this.calculationStartTime = com.zalnoren.util.time.Time.getTick();
		Enumeration e = getInputIds();
		boolean isChanged = false;
		// The loop stops at the first changed input; a source whose function is not found in the
		// scheme leaves isChanged as it is.
		while(!isChanged && e.hasMoreElements()){
			String inId = (String)e.nextElement();
			String sInput = (String)inTable.get(inId);
			Function f;
			String fId;
			String outId = null;
			int i;
			if((i = sInput.indexOf('.')) != -1){
				fId = sInput.substring(0,i);
				outId = sInput.substring(i+1);
			}
			else fId = sInput;
			f = logicScheme.getFunction(fId);
			if(f !=null){
				isChanged =  f.isChange(outId);
				isChanged = isChanged || !inited;
			}
		}
		//reset change flags of the outputs
		e = getOutputIds();
		while(e.hasMoreElements()){
			String outId = (String)e.nextElement();
			this.setChange(outId, false);
		}
		return evaluate(isChanged);
	}
	/**
	 * When nothing changed, the node is only logged and returns true without setting inited.
	 */
	public boolean evaluate(boolean isChanged){
		if(isChanged)
			return this.evaluate();
		else{
			log(logicScheme.getLog(), this.properties);
			return true;
		}
	}
	/**
	 * Marks the node as evaluated and records the finish tick, so the TIME line in log covers the
	 * span since run() began.
	 */
	public boolean evaluate(){
		if(!inited) this.inited = true;
		this.calculationFinishTime = com.zalnoren.util.time.Time.getTick();
		log(logicScheme.getLog(), this.properties);
		return true;
	}
	protected BundleContext getBundleContext(){
		return this.logicScheme.lcp.bc;
	}
	/**
	 * Empties both tables, leaving the function with no inputs or outputs.
	 */
	protected void release(){
		if(this.inTable!=null)
			inTable.clear();
		if(this.outTable!=null)
			outTable.clear();
	}
	protected void init(){
		
	}
	public abstract String getType();
	/**
	 * An output id returns its own flag. An input id follows its source, and a source without a
	 * dot defaults to output "OUT0". Anything else, or a source function that is missing, gives
	 * false.
	 */
	public boolean isChange(String inOutId){
		LogicCommandInfoImpl cmdInfo = (LogicCommandInfoImpl)outTable.get(inOutId);
		boolean result;
		if(cmdInfo!=null)
			result = cmdInfo.isChanged;
		else{
			String sInput = (String)inTable.get(inOutId);
			if(sInput!=null) {
				String fId;
				String outputId;
				int i = sInput.indexOf('.');
				if(i!=-1){
					fId = sInput.substring(0,i);
					outputId = sInput.substring(i+1);
				}
				else{
					fId = sInput;
					outputId = "OUT0";
				}
				Function f = logicScheme.getFunction(fId);
				result = f!=null?f.isChange(outputId):false;
			}
			else
				result = false;
		}
		return result;
	}
	/**
	 * Expects outId to be a key of outTable; the lookup result is used without a null check.
	 */
	protected void setChange(String outId, boolean value){
		LogicCommandInfoImpl cmdInfo = (LogicCommandInfoImpl)outTable.get(outId);
		cmdInfo.setChanged(value);
	}
	/**
	 * @return the intDataType
	 */
	public int getInternalDataType() {
		return this.intDataType;
	}
	/**
	 * @param intDataType the intDataType to set
	 */
	protected void setInternalDataType(int intDataType) {
		this.intDataType = intDataType;
	}
	/**
	 * Turns the same type codes as getObject into labels for the trace; any other code gives
	 * "Unsupported type".
	 */
	private String internalDataTypeToString (int intDataType){
		String res;
		switch (intDataType){
			case 1:
				res = "Boolean";
				break;
			case 5:
				res = "Date";
				break;
			case 2:
				res = "Number";
				break;
			case 3:
				res = "String";
				break;
			case 4:
				res = "Time";
				break;
			default:
				res = "Unsupported type";
		}
		return res;
	}

	String separator = " : ";
	String optionalDataStart = " < ";
	String optionalDataEnd = " > ";
	protected long calculationStartTime;
	protected long calculationFinishTime;
	/**
	 * Returns at once when tracing is off. A full log adds SEND_ON_CHANGE_ONLY, the properties,
	 * the runtime type of each value and, if an internal type is set, each input converted to it.
	 * Exceptions are logged rather than thrown, so tracing cannot abort an evaluation.
	 */
	public void log (LogicTracerImpl writer, Hashtable props){
		if (!writer.isLogOn())
			return;
		try{
			writer.newLine();
			writer.newLine();
			writer.write("-------------------  Function " + id + separator + this.getType() + "  ----------------");
			writer.newLine();
			if (writer.isFullLog()){
				writer.write(optionalDataStart + "SEND_ON_CHANGE_ONLY"+separator+isSendOnDataChangeOnly+optionalDataEnd);
				writer.newLine();
				if (props != null){
					Enumeration keys = props.keys();
					while (keys.hasMoreElements()){
						Object key = keys.nextElement();
						Object value = props.get(key);
						writer.write(optionalDataStart + key + separator + value + optionalDataEnd);
						writer.newLine();
					}
				}
			}
			writer.newLine();
			Enumeration e = getInputIds();
			while(e.hasMoreElements()){
				String inId = (String)e.nextElement();
				String fId = this.getInputSource(inId);
				Object data = this.getValue(inId);
				writer.write("     " + id + "." + inId + " = " + fId + separator + data);
				if (writer.isFullLog() && data != null){
					writer.write(optionalDataStart + this.getStringType(data) + optionalDataEnd);
					if (this.getInternalDataType() != -1){
						writer.write(separator + this.getObject(inId, this.getInternalDataType()));
						writer.write(optionalDataStart + this.internalDataTypeToString(this.getInternalDataType())+optionalDataEnd);
					}
				}
				writer.newLine();
			}
			writer.write("===========================================================");
			e = getOutputIds();
			while(e.hasMoreElements()){
				writer.newLine();
				String outId = (String)e.nextElement();
				Object data = getValue(outId);
				writer.write("     " + id + "." + outId + " = " + data);
				if (writer.isFullLog() && data != null)
					writer.write(optionalDataStart + this.getStringType(data) + optionalDataEnd);
			}
			// Elapsed ticks between the run() start and the last evaluate(); the label names the
			// unit as milliseconds.
			writer.write("\tTIME: " + (this.calculationFinishTime - this.calculationStartTime) + " millies");
			writer.newLine();
			writer.write("===========================================================");
			writer.newLine();
		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}
	}
	/**
	 * Known types get fixed names, and anything else gets its simple class name; for example,
	 * java.util.Vector becomes "Vector".
	 */
	private String getStringType (Object argument){
		if (argument instanceof Boolean)
			return "Boolean";
		else if (argument instanceof Number)
			return "Number";
		else if (argument instanceof String)
			return "String";
		else if (argument instanceof Time)
			return "Time";
		else if (argument instanceof com.zennotec.cp.sys.automation.Date)
			return "Date";
		else{
			String clazz = argument.getClass().getName();
			int i = clazz.lastIndexOf('.');
			return clazz.substring(i+1);
		}
	}
	/**
	 * Returns null when the node has no properties. Otherwise the capacity is size × 1.3 + 1, so
	 * 10 properties give 14.
	 */
	public static Hashtable extractProperties (ConfigNode cn){
		Hashtable ht = null;
		int size = cn.propertiesSize();
		if (size > 0){
			int hashSize = (int)((double)size * 1.3) + 1;
			ht = new Hashtable(hashSize);
			Enumeration keys = cn.propertyKeys();
			while (keys.hasMoreElements()){
				String key = (String)keys.nextElement();
				ht.put(key, cn.getProperty(key));
			}
		}
		return ht;
	}
	protected Hashtable getProperties(){
		return this.properties;
	}
	public int getInputNumber(){
		// INPUT_COUNT falls back to 2 when the property is absent.
		Number n = (Number)getProperties().get("INPUT_COUNT");
		return n != null ? n.intValue() : 2;
	}
}
