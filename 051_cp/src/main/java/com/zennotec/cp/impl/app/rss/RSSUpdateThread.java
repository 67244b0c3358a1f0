/*
 * Runs a background worker that takes feeds from a queue, downloads them again over HTTP and hands
 * changed results to the RSSApplication. addFeedForUpdate queues a feed and wakes the worker, and
 * run loops on getFeedForUpdate, which blocks until a feed arrives or stopUpdates sets the stop
 * flag. readFeed fetches and, where needed, unzips the data, peeks at its first bytes to choose
 * the RSS or Atom parser, and falls back to the cached feed when nothing is decoded.
 */
package com.zennotec.cp.impl.app.rss;

import com.zennotec.cp.app.rss.RSSFeed;
import com.zennotec.cp.app.rss.impl.AtomParser;
import com.zennotec.cp.app.rss.impl.Logger;

import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

public class  RSSUpdateThread implements Runnable{
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Boolean.getBoolean is true only for the value "true"; the static block turns an absent
	 * property into true, so only an explicitly set other value selects synchronous mode.
	 */
	private static boolean ASYNCH_MODE = Boolean.getBoolean("bje.cp.rss.mode");
	
	static {
		if (System.getProperty("bje.cp.rss.mode") == null)
			ASYNCH_MODE = true;
	}
		
	private RSSApplication rssApplication;
	private LinkedList feedsForUpdate;
	/**
	 * Checked after each blocking step, so a stop request ends run without reporting a result.
	 */
	private boolean updateThreadStop;
	private RSSParser rssParser;
	private AtomParser atomParser;
	
	public RSSUpdateThread(RSSApplication rssApplication) {
		this.rssApplication = rssApplication;
		feedsForUpdate = new LinkedList();
	}

	public void addFeedForUpdate(RSSFeed feed) {
		synchronized (feedsForUpdate) {
			int id = feed.getId();
			// A feed whose id is already queued is dropped, keeping the older queued object.
			if (feedsForUpdate.size() > 0)
				for (Iterator i=feedsForUpdate.iterator(); i.hasNext();)
					if (id == ((RSSFeed)i.next()).getId())
						return;
			feedsForUpdate.add(feed);
			feedsForUpdate.notify();
		}		
	}
	
	public void stopUpdates() {
		// Set before notifying so the woken worker sees it in its wait condition.
		updateThreadStop = true;
		synchronized (feedsForUpdate) {
			feedsForUpdate.notify();
		}
	}
	
	private RSSFeed getFeedForUpdate() {
		synchronized (feedsForUpdate) {
			// The loop re-checks after every wake-up, including one ended by an ignored exception
			// from wait.
			while(feedsForUpdate.size() == 0 && !updateThreadStop) {
				try {
					feedsForUpdate.wait();
				} catch (Exception e) {}
			}
			// Stopping wins over queued feeds; any remaining entries are never processed.
			if (updateThreadStop)
				return null;
			return (RSSFeed)feedsForUpdate.removeFirst();
		}		
	}
	
	public void run() {
		RSSFeed feed = null;
		while((feed = getFeedForUpdate()) != null) {
			try {
				RSSFeed newFeed = null;
				// Synchronous mode differs only in holding the cache lock for the whole download
				// and the feedUpdated call.
				if (ASYNCH_MODE) {
					newFeed = readFeed(feed.getTitle(), feed.getLink(), feed.getRefreshInterval(), feed.isTop(), feed.getId(), feed.getConfigIndex(), feed.getDefaultTime());
					if (updateThreadStop)
						return;
					// A null result means not modified or stopped, so nothing is reported.
					if (newFeed != null && !feed.equals(newFeed)) {
						rssApplication.feedUpdated(newFeed, feed.getId());
					}					
				} else {
					synchronized (rssApplication.cache) {
						newFeed = readFeed(feed.getTitle(), feed.getLink(), feed.getRefreshInterval(), feed.isTop(), feed.getId(), feed.getConfigIndex(), feed.getDefaultTime());
						if (updateThreadStop)
							return;
						if (newFeed != null && !feed.equals(newFeed)) {
							rssApplication.feedUpdated(newFeed, feed.getId());
						}						
					}
				}				
			} catch(Exception e) {
				// The failure is logged and the loop moves on to the next queued feed.
				Logger.error(e.getMessage(), e);
			}
		}
	}

	public RSSFeed readFeed(String title, String link, byte refreshInterval, boolean isTop, int id, int configId, long lastModified) throws Exception {
		if (link == null)
			return null;
		RSSFeed decodedFeed = null;
		RSSFeed fromCache = null;
		// Offline, decodedFeed stays null, so the cache fallback below supplies the result.
		if (!rssApplication.isConnected()) {
			rssApplication.error(null, configId, !updateThreadStop);
		} else { // Connected
			InputStream is = null;
			PushbackInputStream pis = null;
			try {
				String fixedLink = link;
				if (!fixedLink.startsWith("http://") && !fixedLink.startsWith("https://"))
					fixedLink = "http://" + fixedLink;
				URL u = new URL(fixedLink);
				HttpURLConnection uc = (HttpURLConnection)u.openConnection();
				// A conditional request lets the server answer 304.
				if (lastModified > 0) {
					uc.setIfModifiedSince(lastModified);
				}
				is = uc.getInputStream();
				int respCode = uc.getResponseCode();
				String respMsg = uc.getResponseMessage();
				rssApplication.debug("URL:" + link + " response: " + respCode + " = " + respMsg);
				if (respCode == 304) {
					rssApplication.debug("Feed '" + link + "' is not modified!");
					return null;
				}
				// Uses Last-Modified, else the Date header; stays 0 when neither is present.
				long feedDate = 0;
				try {
					feedDate = uc.getLastModified();
				} catch (Exception e) {}
				if (feedDate == 0)
					feedDate = uc.getDate();
				
				rssApplication.debug("URL:" + link + " date:" + feedDate + " lastModified:" + lastModified);
				
				// For example lastModified 1000 and feedDate 900 returns null; returns inside try
				// still close the streams in finally.
				if (lastModified > 0 && feedDate > 0 && lastModified >= feedDate) {
					rssApplication.debug("Feed '" + link + "' is not modified!");
					return null;
				}
				
				// Unless that property is "true", a gzip Content-Encoding is unwrapped here.
				if (!Boolean.getBoolean("handler.http.gzip.support")) {
					String enc = uc.getContentEncoding();
				    if (enc != null && enc.equals("gzip")) {
				    	is = new GZIPInputStream(is);
				    }				
				}
				// The pushback capacity equals the peek size, so unreading the whole peek always
				// fits.
				pis = new PushbackInputStream(is, BUFFER_SIZE);
				String content = readString(pis, link);
				// The peeked bytes lack both an XML declaration and a known root tag, so the same
				// bytes are retried as gzip data.
				if (content == null || content.indexOf("<?xml") == -1
						&& content.indexOf("<rss ") == -1 && content.indexOf("<feed ") == -1) {
					is = new GZIPInputStream(pis);
					pis = new PushbackInputStream(is, BUFFER_SIZE);
					content = readString(pis, link);
				}
				
				// The parsers read pis, which still holds the peeked bytes; content with neither
				// tag leaves decodedFeed null and leads to the exception below.
				synchronized (rssApplication.cache) {
					if (content.indexOf("<rss ") != -1) {
						rssApplication.debug("RSS Parser");
						rssParser = new RSSParser(feedDate);
						decodedFeed = rssParser.parse(pis);
					} else if (content.indexOf("<feed ") != -1) {
						rssApplication.debug("Atom Parser");
						atomParser = new AtomParser(feedDate);
						decodedFeed = atomParser.parse(pis);
					}
				}
				
				if (decodedFeed == null) {
					throw new IllegalArgumentException("Invalid XML content of " + link);
				}
			} catch(Throwable e) {
				rssApplication.error(e, configId, !updateThreadStop);
			} finally {
				if (pis != null) {
					try {pis.close();} catch (Throwable t) {}
				}
				if (is != null) {
					try {is.close();} catch (Throwable t) {}
				}
			}
		}
		
		if (updateThreadStop) {
			return null;
		}
		// Uses the cached feed only if its link matches; otherwise an empty RSSFeed(0) is used and
		// the stale entry is removed.
		if (decodedFeed == null) {
			fromCache = rssApplication.cache.readFeed(configId);
			if (fromCache == null || !link.equals(fromCache.getLink())) {
				fromCache = new RSSFeed(0);
				rssApplication.cache.removeFeed(configId);
			}
			decodedFeed = fromCache;
		} else {
			// A freshly parsed feed starts with all items unread.
			decodedFeed.setUnreadItemsCount(decodedFeed.getItemsCount());			
		}
		// Queue metadata overrides parsed values, but a null title keeps the parsed one.
		decodedFeed.setId(id);
		decodedFeed.setRefreshInterval(refreshInterval);
		if (title != null)
			decodedFeed.setTitle(title);
		decodedFeed.setIsTop(isTop);
		decodedFeed.setLink(link);
		decodedFeed.setConfigIndex(configId);
		return decodedFeed;
	}

	// Peeks at up to BUFFER_SIZE bytes of the stream and pushes them back so the parser still sees them
	private String readString(PushbackInputStream pis, String link) throws Exception {
		// Reads until the buffer is full or a read returns no bytes; e.g. 300 bytes then end of
		// stream yields 300 characters' worth, with all 300 bytes pushed back. The bytes are
		// decoded with the platform default charset.
		byte [] buffer = new byte[BUFFER_SIZE];
		int offset = 0;
		int bytesRead = pis.read(buffer, offset, BUFFER_SIZE - offset);
		offset = bytesRead;
		if (bytesRead < 0) {
			// An end of stream before any byte counts as an invalid URL.
			throw new IllegalArgumentException("Invalid URL '" + link + "'");
		}
		while (bytesRead > 0 && offset < BUFFER_SIZE) {
			bytesRead = pis.read(buffer, offset, BUFFER_SIZE - offset);
			if(bytesRead > 0) {
				offset += bytesRead;
			}
		}
		String content = new String(buffer, 0, offset);
		pis.unread(buffer, 0, offset);
		rssApplication.debug("Read stream. size:" + offset);
		return content;
	}
}
