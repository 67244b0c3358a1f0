/*
 * Serves files from the bundle's own resources to the OSGi HTTP service, takes content types for a
 * few image extensions from a fixed table, and returns true from handleSecurity for every request.
 */
package com.zennotec.cp.impl.app.mobile;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.service.http.HttpContext;

public class HttpContextImpl implements HttpContext {

	private Hashtable mimeMap = null;
	private Bundle bundle = null;
	
	public HttpContextImpl(Bundle bundle) {
		this.bundle = bundle;
		
		mimeMap = new Hashtable();
		mimeMap.put("gif", "image/gif");
		mimeMap.put("jpg", "image/jpeg");
		mimeMap.put("jpe", "image/jpeg");
		mimeMap.put("jpeg", "image/jpeg");
		mimeMap.put("png", "image/png");
	}
	
	/**
	 * Drops everything from the last '#' on, then returns the text after the last '.'. For
	 * example, "img/a.b.png#x" gives "png", and a name with no dot gives null.
	 */
	private String getFileExtention(String fileName) {
		int i = fileName.lastIndexOf('#');
		if (i != -1) fileName = fileName.substring(0, i);
		i = fileName.lastIndexOf('.');
		if (i != -1) return fileName.substring(i + 1);
		return null;
	}
	
	/**
	 * Lookup is case-sensitive, so "PNG" or any extension outside the table returns null without
	 * printing; only a name with no extension is printed.
	 */
	public String getMimeType(String name) {
		String ext = getFileExtention(name);
		if (ext != null) {
			return (String)mimeMap.get(ext);
		} else {
			System.out.println("[HttpContextImpl] Unknown mime for '" + name + "' extention: '" + ext + "'");
		}
		return null;
	}

	/**
	 * Looks the name up in this bundle only, printing the name when nothing is found.
	 */
	public URL getResource(String name) {
		URL ulr = bundle.getResource(name);
		if (ulr == null) System.out.println("[HttpContextImpl] Unknown resource '" + name + "'");
		return ulr;
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return true;
	}

}
