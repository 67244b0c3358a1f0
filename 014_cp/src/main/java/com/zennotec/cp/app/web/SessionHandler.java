package com.zennotec.cp.app.web;

import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.welnetra.services.webfw.channel.Channel;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;

/**
 * Holds the current users' session.
 * 
 *
 */
public class SessionHandler
	implements HttpSessionBindingListener
{
	private static SessionHandler instance = null;
	private HttpSession currentSession = null;	
	private Vector listeners;
	private Channel channel;
	private boolean sessionReady = false;
	
	private SessionHandler()
	{

	}
	
	/**
	 * Returns the instance of {@link SessionHandler}
	 * @return the session handler instance.
	 */
	public static SessionHandler getInstance()
	{
		// A single shared instance is created lazily on first use.
		if( instance == null )
		{
			instance = new SessionHandler();
		}
		return instance;
	}
			
	/**
	 * Adds a listener for login action.
	 * @param listener the login listener.
	 */
	public void addLoginListener(LoginListener listener)
	{
		if( listeners == null )
		{
			listeners = new Vector(2);
		}
		listeners.addElement(listener);
	}
	
	/**
	 * Removes a login listener.
	 * @param listener the listener to be removed.
	 */
	public void removeLoginListener(LoginListener listener)
	{
		if( listeners != null )
		{
			listeners.removeElement(listener);
		}
	}

	/**
	 * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueBound(HttpSessionBindingEvent e)
	{
	}
	
	/**
	 * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
	 */
	public void valueUnbound(HttpSessionBindingEvent event)
	{
		// sessionReady is false during setCurrentSession, so unbinding the old session while it is
		// replaced does not clear the new state here; releaseCurrentSession clears it instead.
		if( isTheSame( event.getSession() ) && sessionReady )
		{
			if( com.zennotec.cp.impl.app.web.Logger.isDebugOn() )
			{
				System.out.println("["+currentSession.getId()+"] Session invalidated.");
			}
			currentSession = null;
			channel = null;
		}
	}

	private boolean isTheSame( HttpSession newSession )
	{
		if( currentSession == null )
		{
			return false;
		}
		return currentSession.getId().equals( newSession.getId() );		
	}

	/**
	 * Sets the current session.
	 * @param newSession the current web session.
	 * @param username the logged user name.
	 */
	public void setCurrentSession( HttpSession newSession, String username )
	{
		try
		{
			// Keeps valueUnbound from acting while the session is being switched.
			sessionReady = false;
			// Re-setting the same session keeps it alive; only a different session causes the old
			// one to be released and invalidated.
			if( !isTheSame( newSession ) )
			{
				releaseCurrentSession();
			}
			// Binding this object as a session attribute makes the container call valueUnbound
			// when the session expires or is invalidated.
			newSession.setAttribute("sessionHandler", this);
			currentSession = newSession;
	
			// The channel comes from the session's "channel" attribute and may be null.
			channel = (Channel)currentSession.getAttribute("channel");
			//now notify all listeners
			if( listeners != null )
			{
				// Every listener gets the same login, or an empty string if the session has none.
				String loginObject = getLogin();
				for( int i = 0; i < listeners.size(); i++ )
				{
					LoginListener listener = (LoginListener)listeners.elementAt(i);
					listener.loggedIn(loginObject);
				}
			}
			sessionReady = true;
			if( com.zennotec.cp.impl.app.web.Logger.isDebugOn() )
			{
				System.out.println("["+currentSession.getId()+"] New session ready.");
			}
		}
		catch(Exception e)
		{
			// Any failure leaves sessionReady false, so valueUnbound ignores this session.
			e.printStackTrace();
		}
	}

	/**
	 * Returns the login of this session.
	 * @return the user's login, or an empty string if none is available.
	 */
	public String getLogin()
	{
		if( currentSession != null )
		{
			try
			{
				String login = (String)currentSession.getAttribute("bjelogin");
				if(login != null)
				{
					return login;
				}
			}
			catch(Exception e)
			{
				// no usable login; fall back to the empty login
			}
		}
		// An empty string stands for "no login", also when the attribute is missing or not a
		// String.
		return "";
	}

	/**
	 * Retrieves the current session.
	 * @return the current session.
	 */
	public HttpSession getCurrentSession()
	{
		return currentSession;
	}

	/**
	 * Invalidates the current session.
	 */
	public void invalidateCurrentSession()
	{
		releaseCurrentSession();
	}

	/**
	 * Retrieves the current channel.
	 * @return the current channel.
	 */
	public Channel getChannel()
	{
		return channel;
	}

	/**
	 * Releases the channel if destroyed.
	 */
	public void releaseChannel()
	{
		if ( com.zennotec.cp.impl.app.web.Logger.isDebugOn() ) 
		{
			System.out.println("Realse destoryed channel");
		}
		channel = null;
	}
	
	private void releaseCurrentSession()
	{
		if(currentSession != null)
		{
			try
			{
				if( com.zennotec.cp.impl.app.web.Logger.isDebugOn() )
				{
					System.out.println("["+currentSession.getId()+"] Release previous session");
				}
				// Order matters here: the login is removed and subscriptions are dropped before
				// the reload script is sent, and the channel field is cleared only afterwards,
				// because sendToChannel reads it through getInstance().
				currentSession.removeAttribute("bjelogin");
				if(channel != null)
				{
					channel.unsubscribeAll();
				}
				// Sends the old browser page back to the main alias ("/web").
				String reload = "<script>top.document.location=\""+CPWebAccess.BJE_ALIAS+"\";</script>";
				sendToChannel(reload);
			}
			catch(Exception e)
			{
				if( com.zennotec.cp.impl.app.web.Logger.isDebugOn() )
				{
					System.out.println("["+currentSession.getId()+"] FAILED to relase."+e.getMessage());
				}
			}
			
			try
			{
				if( com.zennotec.cp.impl.app.web.Logger.isDebugOn() )
				{
					System.out.println("["+currentSession.getId()+"] Invalidate previous session");
				}
				// Invalidation triggers valueUnbound, which ignores it because isTheSame and
				// sessionReady do not both hold during a switch.
				currentSession.invalidate();
			}
			catch(Exception e)
			{
				if( com.zennotec.cp.impl.app.web.Logger.isDebugOn() )
				{
					System.out.println("["+currentSession.getId()+"] FAILED to invalidate."+e.getMessage());
				}
			}
			channel = null;
			currentSession = null;
		}
	}
	
	/**
	 * Sends a script to the web channel.
	 * @param script the script to be sent.
	 */
	public static void sendToChannel(String script)
	{
		Channel channel = getInstance().getChannel();
		if(channel != null)
		{
			try
			{
				if( com.zennotec.cp.impl.app.web.Logger.isDebugOn() )
				{
					System.out.println("Send to channel: "+script);
				}
				// An IllegalStateException is taken to mean the channel is destroyed, so it is
				// dropped. Other failures keep the channel.
				channel.sendHTMLEvent(script);
			}
			catch ( IllegalStateException ex )
			{
				getInstance().releaseChannel();
			}
			catch(Exception e)
			{
				if( com.zennotec.cp.impl.app.web.Logger.isDebugOn() )
				{
					System.out.println("Failed to send to channel: "+script);
				}
			}
		}
	}
	
	/**
	 * Subscirbes for CP events from <i>page</i>.
	 * @param page the page for event.
	 */
	public static void subscribeChannel(String page)
	{
		Channel channel = getInstance().getChannel();
		if(channel != null)
		{
			channel.subscribe(page);
		}
	}
	
	/**
	 * Unsubscribes for CP events posted by <i>page</i>.
	 * @param page the page for event.
	 */
	public static void unsubscribeChannel(String page)
	{
		Channel channel = getInstance().getChannel();
		if(channel != null)
		{
			channel.unsubscribe(page);
		}
	}
	
	private static boolean isValid( WebEvent event )
	{
		boolean isValid = false; 
		String sessionId = event.getSessionId();
		HttpSession session = getInstance().getCurrentSession();
		if( session != null )
		{
			// An event belongs to the current session only if its session id equals the current
			// session's id; with no current session, every event is invalid.
			isValid = sessionId.equals(session.getId());
		}
		return isValid;
	}
	
	/**
	 * Checks if the current {@link WebEvent} belongs to the current
	 * session.
	 * @param event the current web event.
	 * @return true if the web event is for the current session and false otherwise.
	 */
	public static boolean isValidSession( ActionEvent event )
	{
		if ( !( isValid(event) ) )
		{
			if( com.zennotec.cp.impl.app.web.Logger.isDebugOn() )
			{
				System.out.println("INVALID SESSION redirect...");
			}
			// Invalid events are forwarded to "/web/redirect" instead of being handled.
			event.setForwardView(CPWebAccess.BJE_ALIAS+"/redirect");
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if the current {@link WebEvent} belongs to the current
	 * session.
	 * @param event the current web event.
	 * @return true if the web event is for the current session and false otherwise.
	 */
	public static boolean isValidSession( ChangeEvent event )
	{
		if ( !( isValid(event) ) )
		{
			if( com.zennotec.cp.impl.app.web.Logger.isDebugOn() )
			{
				System.out.println("INVALID SESSION redirect...");
			}
			event.setForwardView(CPWebAccess.BJE_ALIAS+"/redirect");
			return false;
		}
		return true;
	}
}
