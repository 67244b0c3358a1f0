/*
 * Reads newline-terminated text commands from standard input on its own thread and applies them to
 * a KWebView. The first space-separated word of each line selects the command, and later words are
 * parameters. Most actions are handed to the Qt event thread with invokeAndWait, so the reply sent
 * through KWebViewMain follows only after the widget has acted. The loop polls rather than blocks,
 * so interrupt() or a quit command ends it within about 50 ms. Unknown commands produce an error
 * reply, and any exception is logged while the loop keeps running.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Responsible for interpreting commands from the Browser.
 *
 */
public class CommandInterpreter implements Runnable {

	/**
	 * Set by interrupt(), by the quit command or by an interrupted sleep, and checked once per
	 * pass of the loop.
	 */
	private boolean interrupted = false;
	
	private BufferedReader reader;
	
	KWebView webView;
	
	public CommandInterpreter(KWebView webView) {
		this.webView = webView;
		reader = new BufferedReader(new InputStreamReader(System.in));
	}
	
	public void run() {
		
		String line = "";
		String command = ""; 
		
		while(!interrupted) {
			try {
				// ready() is checked before readLine so the read never blocks, which keeps the
				// interrupted flag checked even when no input arrives.
				line = reader.ready()? reader.readLine(): null;
				if(line == null || line.length() == 0) {
					try {
						// An absent or empty line waits 50 ms before polling again.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						interrupted = true;
					}
					continue;
				}
				command = getCommand(line);
				if("quit".equals(command)) {
					// quit stops the watchdog, ends this loop and asks the Qt event loop to exit
					// with status 0 before replying.
					KWebViewMain.stopWatchdog();
					interrupted = true;
					QCoreApplication.exit(0);
					KWebViewMain.sendResponse(command);
				} else if("show".equals(command)) {
					// The first parameter is optional; with no parameter the system property keeps
					// its previous value.
					final String isRTL = getParam(line, 0);
					if(isRTL != null) {
						System.setProperty("bje.cp.rtl.user", isRTL);
					}
					QCoreApplication.invokeAndWait(new QTRunnable() {

						@Override
						public void safeRun() {
							// The show event carries the native window id, and the watchdog starts
							// only after the view is shown.
							webView.showWebView();
							KWebViewMain.sendEvent("show " +webView.winId());	
				    		KWebViewMain.startWatchdog();
						}
					});
					KWebViewMain.sendResponse(command);
		    		
				} else if("hide".equals(command)) {
					
					// Boolean.valueOf yields true only for "true" (ignoring case), so a missing
					// parameter means a plain hide without closing().
					final boolean closing = Boolean.valueOf(getParam(line, 0));
					QCoreApplication.invokeAndWait(new QTRunnable() {

						@Override
						public void safeRun() {
							if (closing) {
								webView.closing();
							}
							webView.hide();
						}
					});
					KWebViewMain.sendResponse(command);
					// Stopping the watchdog after hiding pairs with its start in the show command.
					KWebViewMain.stopWatchdog();
					
				} else  if (command.equals("geometry")) {
					// The parameter has the form WxH+X+Y; for example "800x600+10+20" gives w=800,
					// h=600, x=10, y=20. A missing or malformed value throws and is caught by the
					// catch-all below.
					String param = getParam(line, 0);
					KWebViewMain.sendEvent("geometry param: "+param);
					int start = 0;
					int end = param.indexOf('x', start);
					final int w = Integer.parseInt(param.substring(start, end));
					
					start = end + 1;
					end = param.indexOf('+', start);
					final int h = Integer.parseInt(param.substring(start, end));
					
					start = end + 1;
					end = param.indexOf('+', start);
					final int x = Integer.parseInt(param.substring(start, end));
					
					start = end + 1;
					
					final int y = Integer.parseInt(param.substring(start));
					QCoreApplication.invokeAndWait(new QTRunnable() {

						@Override
						public void safeRun() {
							webView.setGeometry(x, y, w, h);
						}
					});
					KWebViewMain.sendResponse(command);
					
				} else if(command.equals("url")) {
					final String url = getParam(line, 0);
					QCoreApplication.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							if(webView != null) {
								webView.load(url);
							}
						}
					});
					KWebViewMain.sendResponse(command);

				} else if(command.equals("back")) {
					QCoreApplication.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							webView.back();
						}
					});
					KWebViewMain.sendResponse(command);
					
				} else if(command.equals("forward")) {
					QCoreApplication.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							webView.forward();
						}
					});
					KWebViewMain.sendResponse(command);
					
				} else if(command.equals("zoom")) {
					final String factor = getParam(line, 0);
					// "auto" turns autofit on with zoom(-1); any other value must parse as a
					// double, otherwise the exception is logged by the catch-all.
					final double value = "auto".equals(factor) ? 0 : Double.parseDouble(factor);
					QCoreApplication.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							if("auto".equals(factor)) {
								webView.setAutofit(true);
								webView.zoom(-1);
							} else {
								webView.setAutofit(false);
								webView.zoom(value);
							}
						}
					});
					KWebViewMain.sendResponse(command);
					
				} else if(command.equals("reload")) {
					QCoreApplication.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							webView.reload();
						}
					});
					KWebViewMain.sendResponse(command);
					
				} else if(command.equals("stop")) {
					QCoreApplication.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							webView.stop();
						}
					});
					KWebViewMain.sendResponse(command);
					
				} else if(command.equals("bookmarks")) {
					final String path = getParam(line, 0);
					QCoreApplication.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							webView.loadBookmarks(path, true);
						}
					});
					KWebViewMain.sendResponse(command);
				} else if (command.equals("user-agent")) {
					// The command word is ten characters long, so this keeps everything after it,
					// including spaces inside the agent string.
					final String userAgent = line.substring(10).trim(); 
					QCoreApplication.invokeAndWait(new Runnable() {

						@Override
						public void run() {
							webView.setUserAgent(userAgent);
						}
					});
					KWebViewMain.sendResponse(command);
				} else {
					KWebViewMain.sendError(command);
				}
			} catch (Throwable t) {
				// command still holds the last parsed word, so the log names the command that
				// failed.
				System.err.println("[WEBVIEW] Error executing command: "+command);
				t.printStackTrace();
			}
		}
		
	}

	/**
	 * Extracts the first element from the supplied line, which it's expected to be
	 * the command.
	 * 
	 * @param line
	 * @return the command
	 */
	private String getCommand(String line) {
		// Without a space, the whole line is the command.
		int end = line.indexOf(' ');
		if(end == -1) {
			return line;
		} else {
			return line.substring(0, end);
		}
	}

	/**
	 * Returns the space-separated word at position index after the command (0 is the first
	 * parameter), or null when there are too few spaces or the line starts with one. For "show
	 * true" and index 0, start moves to 4 and then 5, no further space is found, and "true" is
	 * returned. Two consecutive spaces yield an empty string.
	 */
	private String getParam(
			String line, 
			int index) {
		int start = 0;
		
		for(int i=0; i<=index; i++) {
			start = line.indexOf(' ', start);
			if(start<=0) {
				return null;
			}
			start++;
		}
		
		int end = line.indexOf(' ', start);
		if(end == -1) {
			return line.substring(start);
		} else {
			return line.substring(start, end);
		}
	}

	/**
	 * Only sets the flag; the loop stops on its next pass and any current sleep is not woken.
	 */
	public void interrupt() {
		interrupted = true;
	}
	
}
