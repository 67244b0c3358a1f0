/*
 * Runs the linphonec child process through MonitoredProcess and splits its stdout and stderr into
 * lines. The monitor callback drains the available bytes with readLine and hands each line to the
 * callback, and stdout lines are also published as lastLine under ioSync. write sends bytes to the
 * child's stdin; when a wait is given, it blocks on ioSync until a line is published or the time
 * runs out, and returns that line. After publishing, the monitor pauses so the waiting writer can
 * take the line before the next one replaces it. The inherited stream getters throw, so all I/O
 * goes through these methods.
 */
package com.zennotec.cp.impl.sys.linphone;

import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.MonitoredProcessCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * extend monitored process with linefeed support
 */
public class LinphoneProcess extends MonitoredProcess{
	private final Object ioSync=new Object();
	/**
	 * Static, so sendPrompt changes it for every instance.
	 */
	static boolean sendPrompt=false;
	private final OutputStream in;
	private final InputStream out;
	private final InputStream err;
	private final StringBuffer outBuf;
	private final StringBuffer errBuf;
	private long lastReadTime=0L;
	private String lastLine=null;
	/**
	 * Set by write to its wait in ms; while it is positive, monitor pauses after each stdout line.
	 */
	private long waitResponse;
	private final LinphoneProcessCallback callback;
	
	public interface LinphoneProcessCallback extends MonitoredProcessCallback{
		public void onOutLine(String line, LinphoneProcess cps);
		public void onErrLine(String line, LinphoneProcess cps);
	}

	public LinphoneProcess(String[] cmd, long monitorDelay, boolean gcAfterRun, LinphoneProcessCallback callback) throws IOException{
		this(cmd, null, null, monitorDelay, gcAfterRun, callback);
	}
	public LinphoneProcess(String[] cmd, File path, long monitorDelay, boolean gcAfterRun, LinphoneProcessCallback callback) throws IOException{
		this(cmd, null, path, monitorDelay, gcAfterRun, callback);
	}
	public LinphoneProcess(String[] cmd, String[] vars, File path, long monitorDelay, boolean gcAfterRun, LinphoneProcessCallback callback) throws IOException{
		super(cmd, vars, path, monitorDelay, gcAfterRun, callback);
		
		// The names follow the child's view: in is its stdin and out is its stdout.
		in=super.process.getOutputStream();
		out=super.process.getInputStream();
		err=super.process.getErrorStream();
		
		outBuf=new StringBuffer(80);
		errBuf=new StringBuffer(80);
		
		this.callback=callback;
	}
	
	public final long getLastReadTime(){
		return lastReadTime;
	}
	
	/**
	 * Blocks until no output has been read for ms milliseconds, counting from the call if nothing
	 * has been read yet; for example, with ms=500 and the last read 200 ms ago, it waits at least
	 * 300 ms more. It stops early on an interrupt or when the process has exited.
	 */
	public final void skipLines(long ms){
		long started=System.currentTimeMillis();
		while(System.currentTimeMillis()-(this.lastReadTime==0?started:this.lastReadTime)<ms){
			if(!swait(ioSync, ms))break;
			if(!isRunning())break;
		}
	}
	public final void write(String c) throws IOException{
		write(c.getBytes(), -1L);
	}
	public final String write(String c, long wait) throws IOException{
		return write(c.getBytes(), wait);
	}
	public void sendPrompt(boolean yes){
		sendPrompt=yes;
	}
	/**
	 * A failed write destroys the process before the exception is rethrown; when wait is not
	 * positive, null is returned right away.
	 */
	public final String write(byte[] c, long wait) throws IOException{
		String ret=null;
		synchronized(ioSync){
			try{
				in.write(c);
				in.flush();
			}catch(IOException e){
				destroy(1000);
				throw e;
			}catch(RuntimeException e){
				destroy(1000);
				throw e;
			}
			waitResponse=wait;
			if(wait>0){
				// Cleared first so an earlier line is not returned as the reply; ret stays null if
				// no line arrives within wait.
				lastLine=null;
				swait(ioSync, wait);
				ret=lastLine;
				waitResponse=0;
				// Wakes the monitor, which is paused in swait until the writer has taken the line.
				ioSync.notifyAll();
			}
		}
		return ret;
	}
	public OutputStream getOutputStream(){
		throw new RuntimeException("disaled");
	}
	public InputStream getErrorStream(){
		throw new RuntimeException("disabled");
	}
	protected void monitor() throws Exception{
		while(out.available()>0){
			//a line is terminated by:
			//a password prompt
			//\n\r|\r\n acting as generic eol
			//\r or \n alone
			//end of stream
			//control characters other than TAB are dropped
			lastReadTime=System.currentTimeMillis();
			String line=readLine(out, outBuf);
			if(callback!=null){
				callback.onOutLine(line, this);
			}
			
			synchronized(ioSync){
				lastLine=line;
				ioSync.notifyAll();
				// The pause gives the waiting writer up to waitResponse ms to read lastLine before
				// the next line replaces it.
				if(waitResponse>0){
					swait(ioSync, waitResponse);
				}
			}
		}
		
		while(err!=null&&err.available()>0){
			lastReadTime=System.currentTimeMillis();
			String line=readLine(err, errBuf);
			if(callback!=null){
				callback.onErrLine(line, this);
			}
		}
	}
	
	/**
	 * Builds a line in sb and keeps tab and every char of 32 or above while dropping other control
	 * chars. It returns on LF, CR or end of stream, or as soon as a ':' completes text that starts
	 * with "Password for", since that prompt has no end of line.
	 */
	final static String readLine(InputStream in, StringBuffer sb) throws IOException{
		int next;
		String p="Password for";
		String prompt="linphonec> ";
		
		while(true){
			int c;
			// An eol char left in sb by the lookahead is an empty line of its own.
			if(sb.length()==1&&(sb.charAt(0)==10||sb.charAt(0)==13)){
				c=sb.charAt(0);
				sb.setLength(0);
			}else{
				c=in.read();
			}
			if(c==10||c==13||c==9||c>=32||c==-1){
				next=0;
				if(c==10){
					next=13;
				}else if(c==13){
					next=10;
				}else if(c==-1){
					//EOF 
				}else{
					sb.append((char)c);
					if(c==':'){
						boolean found=true;
						for(int i=0;i<p.length()&&found;i++){
							found=p.charAt(i)==sb.charAt(i);
						}
						if(found){
							String ret=sb.toString();
							sb.setLength(0);
							return ret;
						}
					}
					continue;
				}
				break;
			}
		}
		String ret=sb.toString();
		
		sb.setLength(0);
			
		// One char of lookahead merges CRLF or LFCR into a single end of line, and any other char
		// is kept in sb; for "a\n\n", "a" is returned, the second LF is kept, and the next call
		// returns an empty line.
		if(next!=0&&in.available()>0){
			int c=in.read();
			
			if(c!=next&&c!=-1)
				sb.append((char)c);
		}
		
		return ret;
	}
	/**
	 * Returns false only when interrupted; a timeout and a notify both return true.
	 */
	static final boolean swait(Object sync, long wms){
		synchronized(sync){
			try {
				sync.wait(wms);
				return true;
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
