package com.zennotec.cp.sys.automation.logic;

import com.zennotec.cp.sys.automation.Date;
import com.zennotec.cp.sys.automation.Time;

import java.util.Enumeration;

/**
 * A block in a logic scheme with named inputs and outputs. Input and output ids are the IN and OUT
 * constants below; type ids name the kind of block.
 */
public interface Function {

	/**
	 * Level used by the scheme to group functions, see LogicScheme.getFunctions(int).
	 */
	public abstract int getLevel();

	public abstract String getId();

	/**
	 * Returns the source wired to the given input.
	 */
	public abstract String getInputSource(String inputId);

	public abstract Object getValue(String outputId);

	/**
	 * Returns the value related to the output from the function with the
	 * specified id as {@code Number} Object.Caller must know that the output is
	 * numeric type. Otherwise the casting operation will fail with run-time
	 * {@code ClassCastException}.
	 * 
	 * @param outputId
	 * @return {@code Number} or null if no such output.
	 */
	public abstract Number getNumber(String outputId);

	/**
	 * Returns the value related to the output from the function with the
	 * specified id as {@code Boolean} Object.Caller must know that the output
	 * is boolean type. Otherwise the casting operation will fail with run-time
	 * {@code ClassCastException}.
	 * 
	 * @param outputId
	 * 
	 * @return {@code Boolean} object or {@code null} if no such out.
	 */
	public abstract Boolean getBoolean(String outputId);

	/**
	 * Returns the output value as a String; the caller must know the output has that type.
	 */
	public abstract String getString(String outputId);

	public abstract Time getTime(String outputId);

	public abstract Date getDate(String outputId);

	/**
	 * Enumerations of input and output ids, untyped.
	 */
	public abstract Enumeration getInputIds();

	public abstract Enumeration getOutputIds();

	/**
	 * Evaluates the value of the outputs. This method can be accessed
	 * multitimes because the logic schema can be sequential and the output of
	 * the function can be changed which will effect the inputs of other
	 * function. If so, the others have to evaluate their values.
	 * 
	 * @return {@code true} if the output is evaluated(calculated), {@code false}
	 *         otherwise.
	 */
	public abstract boolean evaluate();

	/**
	 * Returns {@code true} if the value of the output from the function with
	 * the specified id is changed. This method allows the functions that have
	 * sequential outputs(i.e. timer based functions) will be evaluated multitime
	 * without any trouble.<br>
	 * 
	 * The following example demonstrate using this method:
	 * 
	 * <pre>
	 * .
	 * .
	 * if(f1.evaluate()){
	 * 	f2.evaluate();
	 *            f3.evaluate();
	 *            format.evaluate();
	 *          }
	 * 
	 * if(format.isChange(output0)){
	 *            format.evaluate();
	 *            f3.evaluate();
	 *            f1.evaluate();
	 *            f2.evaluate();
	 * }  
	 * .
	 * .
	 * </pre>
	 * 
	 * 
	 * @param gate
	 */
	public abstract boolean isChange(String gate);

	/**
	 * One of the TYPE_ constants, 1 to 5.
	 */
	public abstract int getInternalDataType();

	/**
	 * Input count of this function; input ids run from IN0 up to IN16.
	 */
	public abstract int getInputNumber();

	/**
	 * Function input
	 */
	public static final String IN0 = "IN0";
	public static final String IN1 = "IN1";
	public static final String IN2 = "IN2";
	public static final String IN3 = "IN3";
	public static final String IN4 = "IN4";
	public static final String IN5 = "IN5";
	public static final String IN6 = "IN6";
	public static final String IN7 = "IN7";
	public static final String IN8 = "IN8";
	public static final String IN9 = "IN9";
	public static final String IN10 = "IN10";
	public static final String IN11 = "IN11";
	public static final String IN12 = "IN12";
	public static final String IN13 = "IN13";
	public static final String IN14 = "IN14";
	public static final String IN15 = "IN15";
	public static final String IN16 = "IN16";
	/**
	 * Function ouput
	 */
	public static final String OUT0 = "OUT0";
	public static final String OUT1 = "OUT1";
	public static final String OUT2 = "OUT2";
	public static final String OUT3 = "OUT3";
	public static final String OUT4 = "OUT4";
	public static final String OUT5 = "OUT5";
	public static final String OUT6 = "OUT6";
	public static final String OUT7 = "OUT7";
	public static final String OUT8 = "OUT8";
	public static final String OUT9 = "OUT9";
	public static final String OUT10 = "OUT10";
	public static final String OUT11 = "OUT11";
	public static final String OUT12 = "OUT12";
	public static final String OUT13 = "OUT13";
	public static final String OUT14 = "OUT14";
	public static final String OUT15 = "OUT15";
	public static final String OUT16 = "OUT16";
	public static final String OUT17 = "OUT17";
	public static final String OUT18 = "OUT18";
	public static final String OUT19 = "OUT19";
	public static final String OUT20 = "OUT20";
	public static final String OUT21 = "OUT21";
	public static final String OUT22 = "OUT22";
	/**
	 * Extra outputs beside OUTn that flag arithmetic errors.
	 */
	public static final String OVERFLOW = "OVERFLOW";
	public static final String DIV_BY_ZERO = "DIV_BY_ZERO";

	/**
	 * Function type ids. All but CONVERTER end in a version suffix, so a new version of a block
	 * needs a new id rather than a changed one.
	 */
	public static final String AND = "LOG-AND-1_0";
	public static final String OR = "LOG-OR-1_0";
	public static final String XOR = "LOG-XOR-1_0";
	public static final String NOT = "LOG-NOT-1_0";
	public static final String ADDER = "LOG-ADDER-1_0";
	public static final String SUB = "LOG-SUBTRACT-1_0";
	public static final String MULT = "LOG-MULTIPLY-1_0";
	public static final String DIV = "LOG-DIVIDE-1_0";
	public static final String SIN = "LOG-SINE-1_0";
	public static final String COS = "LOG-COSINE-1_0";
	public static final String POWER = "LOG-POWER-1_0";
	public static final String EXP = "LOG-EXP-1_0";
	public static final String LOG = "LOG-LOG-1_0";
	public static final String LN = "LOG-LN-1_0";
	public static final String ROOT = "LOG-ROOT-1_0";
	public static final String ABS = "LOG-ABS-1_0";
	public static final String EQUAL = "LOG-EQUAL-1_0";
	public static final String GRTHAN = "LOG-GREATER-1_0";
	public static final String GRTHANEQ = "LOG-GREATER-EQUAL-1_0";
	public static final String SMTHAN = "LOG-SMALLER-1_0";
	public static final String SMTHANEQ = "LOG-SMALLER-EQUAL-1_0";
	public static final String NEQUAL = "LOG-NOT-EQUAL-1_0";
	public static final String RANGE = "LOG-IN-RANGE-1_0";
	public static final String OUTOFRANGE = "LOG-OUT-RANGE-1_0";
	public static final String THVALHYST = "LOG-THRESHOLD-1_0";
	public static final String MIN = "LOG-MIN-1_0";
	public static final String MAX = "LOG-MAX-1_0";
	public static final String MEAN = "LOG-MEAN-1_0";
	public static final String GRAPH2 = "LOG-GRAPH2-1_0";
	public static final String GRAPH4 = "LOG-GRAPH4-1_0";
	public static final String RANDOM = "LOG-RANDOM-1_0";
	public static final String CONST = "LOG-CONST-1_0";
	public static final String COUNTER = "LOG-COUNT-1_0";
	public static final String TELEGRAMGEN = "LOG-TGEN-1_0";
	public static final String OSCILLATOR = "LOG-OSC-1_0";
	public static final String CONVERTER = "CONV";
	public static final String DEMUX = "LOG-DEMULTIPLEX-1_0";
	public static final String MUX = "LOG-MULTIPLEX-1_0";
	public static final String NUMINPUT = "LOG-NUMBER-1_0";
	public static final String DELAYER = "LOG-DELAY-1_0";
	public static final String ON_OFF_DELAYER = "LOG-ONOFF-DELAY-1_0";
	public static final String RS_FLIP_FLOP = "LOG-RS-1_0";
	public static final String FILTER = "LOG-FILTER-1_0";
	public static final String LOCK = "LOG-LOCK-1_0";
	public static final String STAIRLIGHT = "LOG-STAIR-1_0";
	public static final String SMATCHER = "LOG-SMATCHER-1_0";
	public static final String TOKENIZER = "LOG-TOKENIZER-1_0";
	public static final String DATE = "LOG-DATE-1_0";
	public static final String HCOUNTER = "LOG-HOURS-1_0";
	public static final String SUN_R_S = "LOG-SUN-1_0";

	/**
	 * Data type codes, starting at 1; no code is 0.
	 */
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_TIME = 4;
	public static final int TYPE_DATE = 5;

	/**
	 * Switching modes. The first part is the action on one edge and the second on the other, with
	 * an underscore for no action, so ON_OFF switches on and then off and _TOGGLE only toggles on
	 * the second edge.
	 */
	public static final int ON_ = 1;
	public static final int _OFF = 2;
	public static final int ON_OFF = 3;
	public static final int TOGGLE_ = 4;
	public static final int _TOGGLE = 5;
	public static final int TOGGLE_TOGGLE = 6;

	/**
	 * Element names for the inputs and outputs lists in the XML configuration.
	 */
	public static final String XML_INPUTS = "INPUTS";
	public static final String XML_OUTPUTS = "OUTPUTS";

	/**
	 * Property keys of function settings.
	 */
	public static final String PROP_OP = "OP";
	public static final String PROP_INPUT_COUNT = "INPUT_COUNT";
	public static final String PROP_OUTPUT_COUNT = "OUTPUT_COUNT";
	public static final String PROP_ANGLE_TYPE = "ANGLE_TYPE";
	public static final String PROP_EXPONENT = "EXPONENT";
	public static final String PROP_OPERATING_MODE = "OPERATING_MODE";
	public static final String PROP_SEND_ON_CHANGE_ONLY = "SEND_ON_CHANGE_ONLY";
	public static final String PROP_INT_DATA_TYPE = "INT_DATA_TYPE";
	public static final String PROP_SMALLEST_INDEX = "SMALLEST_INDEX";
	public static final String PROP_OUT_VALUE = "OUT_VALUE";
	public static final String PROP_OUT_DATA_TYPE = "OUT_DATA_TYPE";
	public static final String PROP_LOW_VALUE = "LOW_VALUE";
	public static final String PROP_HIGH_VALUE = "HIGH_VALUE";
	public static final String PROP_CYCLE_TIME = "CYCLE_TIME";
	public static final String PROP_RANGE_MIN = "RANGE_MIN";
	public static final String PROP_RANGE_MAX = "RANGE_MAX";
	public static final String PROP_RESTART_TIMER = "RESTART_TIMER";
	public static final String PROP_PREAMBLE = "PREAMBLE";
	public static final String PROP_POSTAMBLE = "POSTAMBLE";
	public static final String PROP_TERMINATION = "TERMINATION";
	public static final String PROP_SEPARATOR = "SEPARATOR";
	public static final String PROP_PARAM_COUNT = "PARAM_COUNT";
	public static final String PROP_FILTER_STRING = "FILTER_STRING";
	public static final String PROP_OPERATION_MODE = "OPERATION_MODE";
}
