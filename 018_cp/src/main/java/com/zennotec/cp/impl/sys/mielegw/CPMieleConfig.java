/*
 * Keeps the gateway's connection settings as a configurable node named CP-MIELE-GW and reports
 * whether the gateway answers. Each configuration change stops the protocol handler and rebuilds
 * address, port, path and polling interval from defaults overlaid by the root node's properties.
 * It then pushes these to the gateway and restarts polling only when an address is set. getState
 * probes the configured URL and reports connected only on a 200 reply with an XML content type.
 */
package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CPMieleConfig
	extends DefaultCPConfigurable
	implements CPState
{
	public static final String CP_MIELE_GW="CP-MIELE-GW";
	
	private MieleGatewayImpl mieleGateway;
	private HomebusProtocolHandler protocolHandler;
	private String address;
	private int port;
	private String path;
	private int pollingInterval; //seconds
	
	public CPMieleConfig(MieleGatewayImpl mieleGateway,HomebusProtocolHandler protocolHandler)
	{
		super(CP_MIELE_GW,-1,false);

		this.mieleGateway=mieleGateway;
		this.protocolHandler=protocolHandler;
		// Runs once at construction, so the gateway gets settings (defaults when no configuration
		// exists yet) before any update arrives.
		configurationUpdated();
	}
	
	protected void configurationUpdated()
	{
		// Stopping first ensures a changed address or interval never leaves the old polling
		// running beside the new one.
		protocolHandler.stop();
		
		address=null;
		port=80;
		path="export";
		pollingInterval=60; //seconds
		
		if(super.root!=null)
		{
			Object val=super.root.getProperty("IP_ADDR");
			if(val!=null)
			{
				address=(String)val;
			}
			
			val=super.root.getProperty("PORT");
			if(val!=null)
			{
				// PORT and POLL_CYCLE accept any Number, so Integer and Long values both work.
				port=((Number)val).intValue();
			}
			
			val=super.root.getProperty("ROOT");
			if(val!=null)
			{
				path=(String)val;
			}
			
			val=super.root.getProperty("POLL_CYCLE");
			if(val!=null)
			{
				pollingInterval=((Number)val).intValue();
			}
		}
		
		mieleGateway.updateConfig(address,port,path,pollingInterval);
		
		if(address!=null)
		{
			// The interval is kept in seconds and converted here to milliseconds; the default 60
			// becomes 60000.
			protocolHandler.start(pollingInterval*1000);
		}
		
		// Tells the gateway whether any configuration node exists, whether or not an address was
		// given.
		mieleGateway.setGatewayConfiguration(super.root!=null);
	}

	public StateNode getState()
	{
		StateNode state=new StateNode();
		((ConfigNode)state).setName(CP_MIELE_GW);
		
		boolean gwConnected=false;
		
		//GW is connected?
		HttpURLConnection urlCon;
		try
		{
			URL url=new URL("http://"+address+":"+port+"/"+path);
			urlCon=(HttpURLConnection)url.openConnection();
			
			int responseCode=urlCon.getResponseCode();
			if(responseCode==HttpURLConnection.HTTP_OK)
			{
				String headerContentType=urlCon.getContentType();
				// The match is case-insensitive and by substring, so "text/xml;
				// charset=iso-8859-1" also counts as connected.
				if(headerContentType!=null&&
					headerContentType.toLowerCase().indexOf("text/xml")!=-1)
				{
					gwConnected=true;
				}
			}
		}
		catch(MalformedURLException e)
		{
			Logger.error("Invalid server settings",e);
		}
		catch(IOException e)
		{
			if(Logger.isDebugOn())
			{
				Logger.debug("Server not reachable");
				e.printStackTrace();
			}
		}
		
		((ConfigNode)state).setProperty("@DS_IS_CONNECTED",gwConnected?Boolean.TRUE:Boolean.FALSE);
		
		return(state);
	}
}
