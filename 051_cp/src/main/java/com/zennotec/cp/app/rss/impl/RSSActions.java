/*
 * Operations a view invokes on its controller: feed order, display mode, refresh and read state.
 */
package com.zennotec.cp.app.rss.impl;

public interface RSSActions
{	
	void setOnTop(RSSFeed feed, boolean onTop);
	
	void setFullscreen(RSSFeed feed, boolean fullscreen);
	
	void updateAllFeeds();
	
	void updateFeed(RSSFeed feed);
	
	void setRead(RSSItem item);
	
	void setView(RSSFullScreenView view);
}
