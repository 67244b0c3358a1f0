/*
 * Writes logic trace text to a per-application text file and optionally to the console, with its
 * settings read live from the shared factory. initLog opens the file, write, newLine and writeln
 * append to it, flushLog pushes out buffered text, and close releases it. All file access is
 * synchronized on the tracer. File errors are logged and swallowed, which leaves the tracer
 * writing only to the console.
 */
package com.zennotec.cp.impl.sys.automation.logic;

import com.zennotec.cp.impl.sys.automation.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.StringTokenizer;

public class LogicTracerImpl {

	/**
	 * The storage folder is the bje.cp.logic.storage property, or else the mbs.storage.root
	 * property with /logic/ appended; it is read once, when the class loads.
	 */
	public static final String LOGIC_FOLDER = System.getProperty("bje.cp.logic.storage", System.getProperty("mbs.storage.root") + "/logic/");

	private LogicTracerFactoryImpl factory;
	private BufferedWriter log;
	private String appUniqId;

	public LogicTracerImpl(LogicTracerFactoryImpl factory, String appUniqId) {
		this.factory = factory;
		this.appUniqId = appUniqId;
	}

	/**
	 * Method creates log-file
	 */
	protected synchronized void initLog() {
		if (factory.logOn && log == null) {
			String fileName = new StringBuffer().append(canonizeString(appUniqId, false)).append(".txt").toString();
			try {
				// create directory for <depot>/logic
				File file = new File(LOGIC_FOLDER);
				file.mkdirs();
				file = new File(LOGIC_FOLDER, fileName);
				Logger.debug("Create log file:" + file.getAbsolutePath());
				file.createNewFile();
				// The allCalculations flag is the append flag: true keeps earlier traces, and
				// false truncates the file each time it is opened.
				log = new BufferedWriter(new FileWriter(file.getAbsolutePath(), factory.allCalculations));
				if (log == null) {
					String message = "Can not write in log file : " + file.getAbsolutePath() + " !!! ";
					Logger.error(message, new RuntimeException(message));
				}
			} catch (Throwable t) {
				Logger.error("Error creating logic log file.", t);
			}
		}
	}

	protected synchronized void close() {
		if (log != null) {
			try {
				log.flush();
				log.close();
				// Clearing the writer lets initLog open the file again, because initLog only opens
				// a file while log is null.
				log = null;
			} catch (Throwable e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}

	protected synchronized void flushLog() {
		if (log != null) {
			try {
				log.flush();
			} catch (Throwable e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}

	public boolean isLogOn() {
		return factory.logOn;
	}

	public boolean isFullLog() {
		return factory.fullLog;
	}

	public synchronized void write(String message) {
		try {
			if (log != null)
				log.write(message);
		} catch (Exception e) {
			Logger.error("Error in writing in logic log file.", e);
		}
		if (factory.printOnConsole) {
			System.out.print(message);
		}
	}

	public synchronized void newLine() {
		try {
			if (log != null)
				log.newLine();
		} catch (Exception e) {
			Logger.error("Error in writing in logic log file.", e);
		}
		if (factory.printOnConsole) {
			System.out.println();
		}
	}

	private String canonizeString(String string, boolean cut) {
		if (string == null || string.length() == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();

		// Every listed delimiter character ends a token, and the tokens are rejoined with '_':
		// "app:01/x" gives app_01_x. With cut set, only the first token is kept.
		StringTokenizer parser = new StringTokenizer(string, "\\/:*?\" <>|;&',.@#$%=+-");
		int counts = parser.countTokens();
		int last = counts - 1;
		for (int i = 0; i < counts; i++) {
			buffer.append(parser.nextToken());
			if (i == 0 && cut)
				break;
			if (i != last)
				buffer.append('_');
		}
		// Input made only of delimiters yields no tokens, so the name falls back to Unknown.
		return buffer.length() == 0 ? "Unknown" : buffer.toString();
	}

	public synchronized void writeln(String message) {
		write(message);
		newLine();
	}

}
