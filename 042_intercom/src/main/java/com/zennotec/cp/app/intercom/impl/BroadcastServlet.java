/*
 * Serves one broadcast audio file, set through setBroadcastFile, to every HTTP GET request as
 * audio/x-wav. The file is held in a single field shared by all requests, and reset clears it.
 * With no file set, doGet answers 403. Otherwise returnResponse sets the headers, streams the file
 * through sendBroadcastFile, and turns a missing file into 404 and other read or write failures
 * into 500.
 */
package com.zennotec.cp.app.intercom.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet dealing with incoming requests from remote Intercom controllers
 * to get Intercom broadcast messge
 * 
 */
public class BroadcastServlet extends HttpServlet {
	
	public static final int LOG_LEVEL = 3;
	
	/**
	 * Current broadcast file
	 */
	private File broadcastFile = null;
	
	// ============= PUBLIC =============

	public BroadcastServlet() {
		super();
		this.broadcastFile = null;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse response)
			throws ServletException, IOException {

		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "[BroadcastServlet] =============== New request from: "+
				req.getRemoteAddr()+" "+req.getRequestURI());
		
		// Check if we have broadcast file available.
		if (this.broadcastFile==null) {
			if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "[BroadcastServlet] Broadcast file is not available");
			// 403 is sent both before any file has been set and after reset.
			response.sendError(403);
			return;
		}
		
		returnResponse(response);
	}


	// ============= PRIVATE =============

	/**
	 * Return broadcast wav file
	 */
	private void returnResponse(HttpServletResponse response) {
		try {
			response.setContentType("audio/x-wav");
			// File.length() returns 0 for a missing file, so this header is set before
			// sendBroadcastFile finds that the file is missing.
			response.addHeader("Content-Length", Long.toString(this.broadcastFile.length()));
			ServletOutputStream out = response.getOutputStream();
			
			try {
				// A missing file returns at once and skips the flush and close below. An
				// IOException sends 500 and then still reaches them.
				sendBroadcastFile(this.broadcastFile, out);
			} catch (FileNotFoundException fnfe) {
				if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "[BroadcastServlet] FileNotFoundException.");
				try {
					response.sendError(404);
				} catch (Exception ignored) {}
				return;
			} catch (IOException ioe) {
				Logger.error("[BroadcastServlet] IOException while sending file.", ioe);
				try {
					response.sendError(500);
				} catch (Exception ignored) {}
			}
			try {
				if (out!=null)
					out.flush();
			} catch (Exception ignored) {
			} finally {
				try {
					out.close();						
				} catch (Exception ignored) {}
			}
			
		} catch (Exception e) {
			// Failures outside the inner handlers, such as getOutputStream throwing, are only
			// logged, and no status is sent from here.
			Logger.error( "[BroadcastServlet] Exception while return response.", e);
		}
	}
	
	
	
	/**
	 * Send broadcast file
	 */
	private void sendBroadcastFile(File f, OutputStream out) throws FileNotFoundException, IOException  {
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "[BroadcastServlet] START sending "+f);
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			// The file is copied in 4096-byte chunks. Each chunk is flushed after it is written,
			// so the client gets data while the rest of the file is still being read.
			byte[] buffer = new byte[4096];
			int read = -1;
			while ((read=fis.read(buffer))!=-1) {
				out.write(buffer, 0, read);
				out.flush();
			}
		} finally {
			// The input stream is closed even when a write fails, and the exception then goes up
			// to returnResponse.
			if (fis!=null)
				fis.close();
		}
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "[BroadcastServlet] FINISHED sending.");
	}
	
	// ============= PROTECTED =============
	
	/**
	 * Set broadcast file to be sent on all requests
	 */
	protected void setBroadcastFile(File broadcastFile) {
		if (Logger.isDebugOn(LOG_LEVEL)) Logger.debug(LOG_LEVEL, "[BroadcastServlet] SET broadcast file: "+broadcastFile);
		// This file is served to each later request until reset or another call replaces it.
		this.broadcastFile = broadcastFile;
	}
	
	/**
	 * Just set broadcast file to null
	 */
	protected void reset() {
		this.broadcastFile = null;
	}
	

}
