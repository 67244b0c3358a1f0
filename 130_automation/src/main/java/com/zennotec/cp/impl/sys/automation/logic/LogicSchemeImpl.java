package com.zennotec.cp.impl.sys.automation.logic;

import com.zennotec.cp.impl.sys.automation.Activator;
import com.zennotec.cp.impl.sys.automation.Logger;
import com.zennotec.cp.sys.automation.logic.Function;
import com.zennotec.cp.sys.automation.logic.LogicScheme;
import com.zennotec.cp.sys.automation.logic.LogicSchemeStatistics;
import com.zennotec.cp.sys.automation.logic.LogicSchemeStatus;
import com.zalnoren.util.pool.ObjectPool;
import com.zalnoren.util.time.Time;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Logic scheme that queues incoming values and evaluates its functions level by level on a worker
 * thread. Functions of level n read only outputs of lower levels, so one pass in ascending level
 * order sees every input already computed.
 */
public class LogicSchemeImpl implements LogicScheme, Runnable{
	// contains element of type Vector	
	private  Vector 	levels = new Vector();
	
	//contains elements of type Object[]
	private  Vector inQueue = new Vector();
	//contains element of type Function
	private  Hashtable functions = new Hashtable();

	private boolean isActive = true;
	private boolean isfirstActivation = true;
	public LogicCommandProviderImpl lcp;
	private ObjectPool arrObjPool;

	private String appUniqId;

	long calculationTime;
	
	private LogicTracerImpl logicTracer;	
	
	//contains elements of type String
	private Vector inputGates;
	//contains elements of type LogicCommandInfoImpl
	private Vector outputGates;

	private LSInfo lsInfo;
	
	private LogicCommandInfoImpl tempCommandInfo;
	
	private static final String EVAL_OBJ = "evalObj";

	/**
	 * The pooled arrays are used as triples of source, data and level (indices 0 to 2), as filled
	 * by getObjectArr.
	 */
	public LogicSchemeImpl(String appUniqId, LogicCommandProviderImpl lcp, int functionCount){
		this.lcp = lcp;
		this.appUniqId = appUniqId;

		
		arrObjPool = new ObjectPool(new ArrCreator(), 10, 1);
		
		lsInfo = new LSInfo(appUniqId);
		lsInfo.lsFunctionCount = functionCount;
		lsInfo.setStatus("idle");

		inputGates = new Vector();
		outputGates = new Vector();
				
		logicTracer = lcp.getLogicTracerFactory().getLogicTracer(appUniqId);
	}

	/**
	 * The first activation only starts the timer functions. Every later activation also queues an
	 * evaluation of the whole scheme. Deactivation drops all pending queue entries.
	 */
	public synchronized void setActive(boolean isActive){
		this.isActive = isActive;
		lsInfo.setActive(isActive);
		if (isActive){
			lsInfo.setExecutionNumber(0);
			// addValue runs after isActive is set, so the evaluation entry is queued rather than
			// applied directly.
			if (!isfirstActivation){
				//An activation signal is sent.
				// The activation signal is evaluation of the logic scheme.
				addValue(EVAL_OBJ, null);
			}
			isfirstActivation = false;
			startTimerFunctions();
		}else{
			inQueue.clear();
			stopTimerFunctions();
		}
	}
	

	private void startLogicThread(){
		if (Activator.tpoolMan != null){
			Activator.tpoolMan.execute(this, Thread.MAX_PRIORITY - 1, 
					new StringBuffer("LogicScheme of application: ").
						append(appUniqId).toString());
		}else{
			Thread t = new Thread(this, new StringBuffer("LogicScheme of application: ").
						append(appUniqId).toString());
			t.setPriority(Thread.MAX_PRIORITY - 1);
			t.start();
		}		
	}

	protected synchronized void release(){
		setActive(false);
		
		arrObjPool.clear();

		releaseFunctions();
		
		lcp.getLogicTracerFactory().releaseLog(appUniqId);

		levels.clear();
		inputGates.clear();
		outputGates.clear();

		lcp = null;
	}	

	/**
	 * <p>Add new value to the specified input in the graph.
	 * @param source  Specified input formated as:
	 * functionId.outputId
	 * @param data  Specified value.
	 */
	public synchronized void addValue(String source, Object data){
		addValue(source, data, -1);
	}

	/**
	 * A level of -1 means no level is stored, and run then evaluates from level 0. While inactive,
	 * nothing is queued: a String source is written straight into the scheme and marked changed,
	 * with no evaluation.
	 */
	public synchronized void addValue(Object source, Object data, int level){
		if (isActive){
			
			//check for overflows
			int overvlowBhvr = lcp.getOverflowBehaviour();
			int nMaxSize = lcp.getQueueSize();

			if (inQueue.size() < nMaxSize) {
				Object[] arr = getObjectArr(source, data, level);
				inQueue.addElement(arr);
				// The status is switched to "busy" here under this lock before the worker starts, so
				// at most one worker is started while one is draining the queue.
				if (!"busy".equals(lsInfo.getStatus())){
					lsInfo.setStatus("busy");
					startLogicThread();
				}
			}else{
				//overflows
				lsInfo.addQueueOverflow();
				// Behaviour 1, and any value without a case, drops the new value. Behaviour 2
				// drops the oldest entries first. For example, a full queue of 10 with 3 to remove
				// keeps 7 and then appends the new value, giving 8.
				switch (overvlowBhvr){
				case 1: break;
				case 2:
					int removeCount = lcp.getElementsToRemove();
					if (inQueue.size() > removeCount){
						for(int i=0; i<removeCount; i++){
							inQueue.removeElementAt(0);
						}
					}else{
						inQueue.clear();
					}
					Object[] arr = getObjectArr(source, data, level);
					inQueue.addElement(arr);
					if (!"busy".equals(lsInfo.getStatus())){
						lsInfo.setStatus("busy");
						startLogicThread();
					}
					break;
				}
			}
		}else{
			if (source instanceof String){
				setValue((String)source, data, level);
				setChanged((String)source, true);
			}
		}
		
	}

	/**
	 * <p>Add new function to the graph with common function Id.
	 */
	public void addFunction(Function f){
		functions.put(f.getId(), f);
	}

	/**
	 * <p>Get function from the graph with the specified id.
	 * @return Function with the specified id or null if the specified
	 * function doesn't exist.
	 */
	public Function getFunction(String id){
		return (Function)functions.get(id);
	}


	/**
	 * <p>Get all AVAILABLE functions from the specified level.
	 * @param level Specified level
	 * @return Array with functions from the specified level.
	 */
	public Function[] getFunctions(int level){
		Vector v = ((Vector)levels.elementAt(level));
		Function[] functions = new Function[v.size()];
		v.copyInto(functions);
		return functions;
	}

	/**
	 * Assigns levels to every function not yet placed. Input functions are never placed on a
	 * level.
	 */
	protected void calcLevels(){
		Enumeration e = functions.elements();
		Vector v = new Vector();
		while(e.hasMoreElements()){
			Object o = e.nextElement();
			if (o instanceof Input){
				continue;
			}
			FunctionImpl f = (FunctionImpl)o;
			if (f.getLevel()!=-1){
				continue;
			}
			// The path holds only the function being placed, so a function reading its own output
			// is not taken as a cycle.
			v.clear();
			v.addElement(f.getId());
			int level = getLevel(f, v);
			setLevel(f, level);
		}
	}
	
	private void startTimerFunctions(){
		Enumeration e = functions.elements();
		while(e.hasMoreElements()){
			Object o = e.nextElement();
			if (o instanceof TimerFunction){
				((FunctionImpl)o).init();
			}
		}			
	}

	private void stopTimerFunctions(){
		Enumeration e = functions.elements();
		while(e.hasMoreElements()){
			Object o = e.nextElement();
			if (o instanceof TimerFunction){
				((TimerFunction)o).stopTimer();
			}
		}			
	}
	
	private void setLevel(FunctionImpl f, int level){
		f.setLevel(level);
		int levelsSize = levels.size();
		if (level >= levelsSize){
			for(int i=levelsSize; i<=level; i++){
				levels.addElement(new Vector());
			}
		}
		((Vector)levels.elementAt(level)).addElement(f);
	}

	/**
	 * Returns one more than the highest level among the functions feeding f. Sources without a '.'
	 * are skipped, so a function fed only by plain inputs gets level 0. With feeders on levels 0
	 * and 2 the result is 3. A function already on the path means a cycle, and -1 is returned.
	 */
	private int getLevel(Function f, Vector path){
		Enumeration e = f.getInputIds();
		int max = -1;
		while(e.hasMoreElements()){
			String outId = null;
			String inId = (String)e.nextElement();
			String inSrc = f.getInputSource(inId);
			String funId;
			int i;
			if ((i = inSrc.indexOf('.'))!=-1){
				funId  = inSrc.substring(0, i);
				outId  = inSrc.substring(i+1);
			}else{
				funId = inSrc;
			}
			if (outId == null){
				continue;
			}
			// A repeat with a path of size 1 is a self-reference, which is allowed.
			if (path.contains(funId)){
				if (path.size() == 1){
					continue;
				}else{
					//The algorithm can`t calculate the levels beause
					//we have cycle in the graph!!!
					return -1;									
				}
			}
			Function inFun = getFunction(funId);
			if (inFun == null){
				// Every functionId.outputId source must name a function that is already added.
				throw new IllegalArgumentException("The function "+funId+" is NOT AVAILABLE!");
			}
			int level = inFun.getLevel();
			if (level == -1){
				path.addElement(funId);				
				level = getLevel(inFun, path);
				// Feeders are placed as they are found, so later lookups reuse their stored level
				// instead of recursing again.
				if (level >= 0){
					setLevel((FunctionImpl)inFun, level);
				}
				path.removeElement(funId);
			}
			if (max < level){
				max = level;
			}
		}
		return max+1;
	}

	/**
	 * <p>Get levels count.
	 * @return Returns count of the levels.
	 */
	public int getLevelsCount(){
		return levels.size();
	}

	/**
	 * <p>Get value from the specified function with the specified output.
	 * @param functionId Specified function id.
	 * @param outputId Specified function output id.
	 * @return The value from the specified function with specified outuput id
	 * or null if the specified function and/or output doesn`t exist.
	 * @see Function.getValue(String)
	 */
	 public Object getValue(String functionId, String outputId){
		 Object d =  null;
		 Function f = ((Function)functions.get(functionId));
		 if (f != null){
			 d = f.getValue(outputId);
		 }
		 return d;
	 }

	/**
	 * <p>Evaluates all functions from all levels. 
	 * @return Returns true if the schema is successfully evaluated.
	 */
	public boolean evaluate(){
		printInputGates(null);
		return evaluate(0);
	}


	/**
	 * <p>Evaluates all functions from the start level. 
	 * @return Returns true if the schema is successfully evaluated.
	 */
	public boolean evaluate(int startLevel){
		// The result is false if any function's run returns false, or if any Throwable escapes a
		// function. All functions of all levels still run after one returns false.
		try{	
		boolean b = true;
		int level = startLevel;
		FunctionImpl f = null;
		
		try{
			int lCount = getLevelsCount();
			for(level = startLevel; level<lCount; level++){
				if (logicTracer.isLogOn()){
					logicTracer.newLine();
					logicTracer.newLine();
					logicTracer.writeln("***********************************************************");
					logicTracer.writeln("*                                                          ");			
					logicTracer.writeln(new StringBuffer("*                      LEVEL = ").append(level).append("                          ").toString());
					logicTracer.writeln("*                                                          ");			
					logicTracer.writeln("***********************************************************");			
				}
				Function[] functions = getFunctions(level);
				for(int function=0; function<functions.length; function++){
					f = (FunctionImpl)functions[function];
					boolean result= f.run();
					b = b && result;
				}
			}
		}catch(Throwable t){
			Logger.error(new StringBuffer("Evaluation fails! LogicScheme=").
				append(getApplicationId()).
				append("; level=").
				append(level).
				append("; function=").
				append(f != null ? f.getId() : "NULL ").
				toString(), t);
			b = false;
		}
		if(b==false)Logger.debug(new StringBuffer("Evaluation fails! LogicScheme=").append(getApplicationId()).toString());
		return b;
		}
		catch(RuntimeException e){
			Logger.error("Evaluation exception ",e);
			throw e;
		}
	}


	/**
	 * Drains the queue until it is empty or the scheme is deactivated. The status becomes "idle"
	 * under the same lock that addValue checks, so a value added afterwards starts a new worker.
	 */
	public void run(){
		Object[] aObject = null;
		while(true){
			synchronized(this){
				if ((!isActive)||(inQueue.size() == 0)){
					lsInfo.setStatus("idle");
					return;
				}
			
				lsInfo.setStatus("busy");
				// Only the dequeue is locked. Evaluation runs outside the lock so that addValue
				// callers are not blocked.
				aObject = (Object[])inQueue.remove(0);
			}
		
			logicTracer.initLog();
			
			if (aObject != null){
				calculationTime = Time.getTick();
				lsInfo.setExecutionNumber(lsInfo.getExecutionNumber() + 1);
				Object o = aObject[0];
				// A null level means evaluation starts from level 0.
				int level = (aObject[2]!=null)? ((Integer)aObject[2]).intValue():0;
				
				if (EVAL_OBJ.equals(o)){
					evaluate();
				}else if (o instanceof String[]){
					int size = ((String[])aObject[0]).length;
					for(int k=0; k<size; k++){
						String source = ((String[])aObject[0])[k];

						Object data = ((Object[])aObject[1])[k];
						// Changed flags are raised before evaluation and cleared after it, so
						// functions see which sources triggered this pass.
						setValue(source, data, level); 
						setChanged(source, true);
					}
					printInputGates(o);
					evaluate(level);				
					for(int k=0; k<size; k++){
						String source = ((String[])aObject[0])[k];

						setChanged(source, false);
					}
				}else{
					String source = (String)aObject[0];
					Object data = aObject[1];
					setValue(source, data, level); 
					setChanged(source, true);
					printInputGates(o);
					evaluate(level);				
					setChanged(source, false);
				}
			
				// The array goes back to the pool only after its contents have been read.
				releaseObjectArr(aObject);
			
				if (logicTracer.isLogOn()){
					long t = Time.getTick()-calculationTime;
					logicTracer.writeln(new StringBuffer("Schema calculation time:").append(t).append(" millies").toString());
					printOutputGates();
					logicTracer.newLine();
					logicTracer.flushLog();
				}
						
				// An optional pause between queue entries, in milliseconds.
				long timeout = lcp.getTimeOut();
				if (timeout>0){
					try {
						Thread.sleep(timeout);
					}catch (InterruptedException e) {
					}
				}
			}
		}
		
	}
	
	private void printInputGates(Object o){
		if (logicTracer.isLogOn()){
			logicTracer.newLine();
			logicTracer.writeln(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			logicTracer.writeln("                      INPUT GATES ");			

			for(int i=0; i<inputGates.size(); i++){
				String source = (String)inputGates.elementAt(i);
				boolean isChanged = isChangedGate(source, o);

				if (isChanged){
					logicTracer.write(" > ");
				}else{
					logicTracer.write("   ");
				}
				//print gate value
				logicTracer.write(new StringBuffer(source).
						append(" = ").
						append(getValue(source, null)).
						toString());
				if (isChanged){
					logicTracer.writeln(" < ");	
				}else{
					logicTracer.writeln("   ");
				}
			}
			logicTracer.writeln(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		}
	}

	private void printOutputGates(){
		if (logicTracer.isLogOn()){
			logicTracer.newLine();			
			logicTracer.writeln("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
			logicTracer.writeln("                      OUTPUT GATES ");			

			for(int i=0; i<outputGates.size(); i++){
				LogicCommandInfoImpl cmdInfo = (LogicCommandInfoImpl)outputGates.elementAt(i);
				boolean isChanged = cmdInfo.isChanged();
				if (isChanged){
					logicTracer.write(" > ");
				}else{
					logicTracer.write("   ");
				}
				//print gate value
				logicTracer.write(new StringBuffer(cmdInfo.getCommand()).
						append(" = ").
						append(cmdInfo.getValue()).
						toString());
				if (isChanged){
					logicTracer.writeln(" < ");	
				}else{
					logicTracer.writeln("   ");
				}
			}
			logicTracer.writeln("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
			logicTracer.newLine();			
		}		
	}
	
	/**
	 * <p>Checks if the source is among changed gates.
	 * @param source Gate source.
	 * @param change Object which consists changed gates.
	 * @return Returns true if the source is among changed gates,
	 * otherwise returns false.
	 */
	private boolean isChangedGate(String source, Object change){
		// For a batch, suffix matching is used. A gate counts as changed if its name ends with any
		// changed source.
		boolean result = false;
		if (change != null){
			if (change instanceof String[]){
				String[] arr = (String[])change;
				for(int i=0; i<arr.length; i++){
					if (source.endsWith(arr[i])){
						result = true;
						break;
					}
				}
			}else{
				result = source.equals(change);
			}
		}
		return result; 
	}

	/**
	 * <p>Set change to the specified output directly without change
	 * the output value.
	 * @param source Specified output as functionId.outputId, or a
	 * function id for its OUT0 output.
	 * @param value Specified change value.
	 */
	protected void setChanged(String source, boolean value){
		// A source without a '.' refers to that function's OUT0 output. The function must exist.
		int i = source.indexOf('.');
		if (i==-1){
			FunctionImpl f = (FunctionImpl)getFunction(source);
			f.setChange("OUT0", value);			
		}else{
			String functionName = source.substring(0, i);
			String outputId = source.substring(i+1);
			FunctionImpl f = (FunctionImpl)getFunction(functionName);
			f.setChange(outputId, value);
		}
	}
	
	/**
	 * <p>Sets the value of the specified source. For a level above 0
	 * the output of the existing function is set, otherwise the input
	 * with the source id is set or created.
	 * @param source Specified source.
	 * @param data Specified value.
	 * @param level Specified level.
	 */
	protected void setValue(String source, Object data, int level){
		// Levels above 0 write the output of an existing function, and the source must contain a
		// '.'. Otherwise an Input function named by the whole source is created on first use and
		// updated after that.
		if (level > 0){
			int i = source.indexOf('.');
			FunctionImpl f = (FunctionImpl)getFunction(source.substring(0, i));
			f.setOutput(source.substring(i+1), data);
		}else{
			// generate input!
			Input input = (Input)functions.get(source);
			if (input == null){
				input = new Input(source, data, this);
				addFunction(input);
			}else{
				input.setValue(data);
			}
		}		
	}
	
	/**
	 * References are cleared so that pooled arrays do not keep old data alive.
	 */
	private void releaseObjectArr(Object[] aObject){
		aObject[0] = null;
		aObject[1] = null;
		aObject[2] = null;
		arrObjPool.releaseObject(aObject);
	}

	private Object[] getObjectArr(Object source, Object data, int level){
		Object[] arr = (Object[])arrObjPool.getObject();
		arr[0] = source;	
		arr[1] = data;				
		// Only levels of 0 or more are stored. -1 becomes null.
		arr[2] = (level > -1)? new Integer(level):null;
		return arr;
	}
	
	/* (non-Javadoc)
	 * @see com.zennotec.cp.sys.automation.logic.LogicScheme#getApplicationId()
	 */
	public String getApplicationId() {
		return appUniqId;
	}

	private void releaseFunctions(){
		Enumeration e = functions.elements();
		while (e.hasMoreElements()){
			FunctionImpl f = (FunctionImpl)e.nextElement();
			f.release();
		}
		functions.clear();
	}

	public LogicTracerImpl getLog(){
		return logicTracer;
	}

	protected void addInputGate(String inGate){
		if (!inputGates.contains(inGate)){
			inputGates.addElement(inGate);			
		}
	}

	protected void addOutputGate(Object outGate){
		if (!outputGates.contains(outGate)){
			outputGates.addElement(outGate);			
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.sys.automation.logic.LogicScheme#getInputGates()
	 */
	public Enumeration getInputGates() {
		return inputGates.elements();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.sys.automation.logic.LogicScheme#getOutputGates()
	 */
	public Enumeration getOutputGates() {
		return outputGates.elements();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.sys.automation.logic.LogicScheme#getStatistics()
	 */
	public LogicSchemeStatistics getStatistics() {
		return (LogicSchemeStatistics)lsInfo;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.cp.sys.automation.logic.LogicScheme#getStatus()
	 */
	public LogicSchemeStatus getStatus() {
		return (LogicSchemeStatus)lsInfo;
	}

	public void addOverflow(String id){
		lsInfo.addOverflow(id);
		sendOverflow(id);
	}
	
	public void addError(String id){
		sendError(id);
	}
	
    /**
     * 
     * <p>Send overflow command.</p>
     * 
     * @param overflowedOutId
     */
	protected void sendOverflow(String overflowedOutId){
		// The number is read from three characters after the '$' and offset by 10000. For example,
		// "$DP5" becomes "$DP10005". The same command info object is reused for every call.
		Logger.debug("Overflow is occured: "	+ overflowedOutId);
		int i = overflowedOutId.indexOf("$");
		if (i != -1){
			String sCmdIdx = overflowedOutId.substring(i+3).trim();
			// A non-numeric tail throws NumberFormatException to the caller.
			int iCmdIdx = Integer.parseInt(sCmdIdx);
			int iOverflowCmdIdx = iCmdIdx + 10000;
			String overflowCommandId = new StringBuffer("$DP").append(iOverflowCmdIdx).toString();
			if (tempCommandInfo == null){
				tempCommandInfo = new LogicCommandInfoImpl();
			}
			tempCommandInfo.setCommand(overflowCommandId);
			tempCommandInfo.setValue(Boolean.TRUE);
			tempCommandInfo.isChanged = true;
            
			//execute command directly 
			// without validity check in the logic command provider
			lcp.executeCommand(tempCommandInfo, getApplicationId());
		}
	}
	
    /**
     * 
     * <p>Send error command.</p>
     * 
     * @param ipEvent
     */
	protected void sendError(String ipEvent){
		// Same as sendOverflow but with an offset of 20000, so "$DP5" becomes "$DP20005".
		Logger.debug("Error is occured: " + ipEvent);
		int i = ipEvent.indexOf("$");
		if (i != -1){
			String sCmdIdx = ipEvent.substring(i+3).trim();
			int iCmdIdx = Integer.parseInt(sCmdIdx);
			int iOverflowCmdIdx = iCmdIdx + 20000;
			String errorCommandId = new StringBuffer("$DP").append(iOverflowCmdIdx).toString();
			if (tempCommandInfo == null){
                tempCommandInfo = new LogicCommandInfoImpl();
			}
			tempCommandInfo.setCommand(errorCommandId);
			tempCommandInfo.setValue(Boolean.TRUE);
			tempCommandInfo.isChanged = true;
			lcp.executeCommand(tempCommandInfo, getApplicationId());
		}
	}

}
