/*
 * Web page that uses the view's userAgent field whenever it is non-null, checked on every call, so
 * a later change affects later requests; otherwise uses WebKit's default.
 */
package com.zennotec.cp.impl.gui.browser.widget;

import com.trolltech.qt.core.QObject;
import com.trolltech.qt.core.QUrl;
import com.trolltech.qt.webkit.QWebPage;

class UserAgentPage extends QWebPage {
	private final KWebView view;
	
	UserAgentPage(KWebView kWebView, QObject parent) {
		super(parent);
		this.view = kWebView;
	}

	@Override
	protected String userAgentForUrl(QUrl url) {
		if (this.view.userAgent != null) {
			return this.view.userAgent;
		}
		return super.userAgentForUrl(url);
	}
}
