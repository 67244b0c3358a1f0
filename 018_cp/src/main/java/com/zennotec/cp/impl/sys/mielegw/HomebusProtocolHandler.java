package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.cp.impl.sys.mielegw.connection.HomebusMulticastListener;
import com.zennotec.cp.impl.sys.mielegw.connection.HomebusPingManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.mielegw.ActionExecutionInfo;
import com.zennotec.cp.sys.mielegw.HomebusDevice;
import com.zennotec.cp.sys.mielegw.HttpConnection;
import com.zennotec.cp.sys.mielegw.MieleAppliance;
import com.zennotec.cp.sys.mielegw.ServerInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class HomebusProtocolHandler
	implements EventHandler
{
	private HomebusMulticastListener multicastListener;
	private HomebusPingManager pingManager;
	private MieleGatewayImpl gateway;
	private SAXParser saxParser;
	/**
	 * Guards the devices array, the start and stop state, and the listener and ping manager
	 * fields.
	 */
	private Object lock;
	private HomebusDevice[] devices;
	private BundleContext bc;
	private ServiceRegistration listenerReg;
	private boolean isStopped;
	
	/**
	 * Constructs a handler for the Homebus protocol.
	 * 
	 * @param gateway the gateway instance for which the handler is created
	 * @param saxParser the XML SAX parser used for parsing the XML returned by the Miele Gateway
	 * @param bc the bundle context where the handler is implemented
	 * @param lock a lock object to provide synchronized access to the latest devices status
	 */
	public HomebusProtocolHandler(MieleGatewayImpl gateway,
		SAXParser saxParser,BundleContext bc,Object lock)
	{
		super();
		
		this.gateway=gateway;
		this.saxParser=saxParser;
		this.lock=lock;
		multicastListener=null;
		pingManager=null;
		devices=null;
		this.bc=bc;
		isStopped=true;
	}
	
	/**
	 * Loads the list of devices from the XML containing all devices of the Miele Gateway.
	 * 
	 * @exception Exception if the XML cannot be loaded or parsed
	 */
	public void loadDevices()
		throws Exception
	{
		ServerInfo info=gateway.getServerInfo();
		String url=info.generateRootURL();
		
		// A null result leaves devices null, meaning nothing is known.
		MieleAppliance[] appliances=gateway.parse(url,MieleManagerImpl.getLanguage());
		
		HomebusDevice[] devices=null;
		if(appliances!=null)
		{
			devices=new HomebusDevice[appliances.length];
			
			for(int i=0;i<appliances.length;++i)
			{
				devices[i]=loadApplianceDetails(appliances[i]);
			}
		}
		
		// The array is filled completely before being published, so readers never see a partly
		// loaded list.
		synchronized(lock)
		{
			this.devices=devices;
		}
		
		gateway.notifyListenersDevicesUpdated(devices);
	}
	
	/**
	 * Loads the details of an individual appliance from the Miele Gateway.
	 */
	public HomebusDevice loadApplianceDetails(MieleAppliance appliance)
	{
		HomebusDevice device=new HomebusDevice(appliance);
		
		InputStream is=null;
		try
		{
			HttpConnection httpConnection=gateway.getHttpConnection();
			URL url=new URL(appliance.getDetailsURL());
			is=httpConnection.openInputStream(url);

			if(saxParser!=null)
			{
				// One SAXParser is shared, and JAXP parsers are not thread-safe, so parses are
				// serialised on it.
				synchronized(saxParser)
				{
					HomebusDetailsXMLHandler handler=new HomebusDetailsXMLHandler(device);
					saxParser.parse(is,handler);
				}
			}
			else
			{
				Logger.error("XML SAX Parser not found!!!");
			}
		}
		catch(Throwable t)
		{
			Logger.error("Error occurred when appliance details is loaded: "+appliance,t);
		}
		finally
		{
			if(is!=null)
			{
				try
				{
					is.close();
				}
				catch(Exception ex)
				{
				}
			}
		}
		
		return(device);
	}
	
	/**
	 * Returns the latest status of the devices belonging the Miele Gateway
	 * or null if not known yet.
	 */
	public HomebusDevice[] getHomebusDevices()
	{
		return(devices);
	}
	
	/**
	 * Executes an action on device controlled by the Miele Gateway.
	 */
	public ActionExecutionInfo executeAction(String urlStr)
	{
		InputStream is=null;
		
		try
		{
			URL url=new URL(urlStr);
			HttpURLConnection conn=(HttpURLConnection)url.openConnection();
			
			is=conn.getInputStream();
			
			if(saxParser!=null)
			{
				synchronized(saxParser)
				{
					ActionExecutionXMLHandler handler=new ActionExecutionXMLHandler();
					saxParser.parse(is,handler);
					
					return(handler.getInfo());
				}
			}
			
			Logger.error("XML SAX Parser not found!!!");
		}
		catch(Throwable t)
		{
			Logger.error("Error occurred when action is executed: "+urlStr,t);
		}
		finally
		{
			if(is!=null)
			{
				try
				{
					is.close();
				}
				catch(Exception ex)
				{
				}
			}
		}
		
		return(null);
	}
	
	/**
	 * Callback that is called when a data packet is received on the network.
	 * 
	 * @param address the IP address of the sender
	 * @param data the data packet
	 */
	public void packetReceived(String address,String data)
	{
		ServerInfo info=gateway.getServerInfo();
		// Packets from any host other than the configured gateway are ignored.
		if(!info.checkAddress(address))
		{
			return;
		}
		
		// Example: "type=2&id=5&group=1" gives cuType "2" and cuId "5". The id is looked up as
		// "&id=", so it cannot come first.
		int index=data.indexOf("type=");
		if(index>-1)
		{
			int second=data.indexOf("&",index);
			if(second==-1)
			{
				return;
			}
			String cuType=data.substring(index+5,second);
			
			String cuId=getValue("id",data);
			if(cuId==null)
			{
				return;
			}
			String group=getValue("group",data);
			String type=getValue("typeAtr",data);
			String svar=getValue("svar",data);
			
			HomebusDevice modifiedDevice=null;
			
			// Snapshot of the array read without the lock; a concurrent reload or stop may replace
			// the field meanwhile.
			HomebusDevice[] devices=this.devices;
			if(devices!=null)
			for(int i=0;i<devices.length;++i)
			{
				if(cuType.equals(devices[i].getCuType())&&
					cuId.equals(devices[i].getCuId()))
				{
					//variable was modified
					
					modifiedDevice=loadApplianceDetails(devices[i].getOverveiwData());
					modifiedDevice.setModifications(devices[i],svar,type,group);
					
					index=i;
					try
					{
						gateway.notifyListenersDeviceUpdated(modifiedDevice);
					}
					finally
					{
						// Modification marks are cleared even if a listener throws, so they never
						// outlive one notification.
						modifiedDevice.clearModifications();
					}
					
					break;
				}
			}
			
			// An unknown type and id pair triggers a full reload; its failures are dropped so
			// packet handling goes on.
			if(modifiedDevice==null)
			{
				//device was not found -> probably new device added
				try
				{
					loadDevices();
				}
				catch(Throwable t)
				{
					//ignore it
				}
			}
			else
			{
				synchronized(lock)
				{
					// The entry is replaced only if the current array still has that slot and the
					// entry's overview object is unchanged.
					if(this.devices.length>index&&
						devices[index].getOverveiwData()==modifiedDevice.getOverveiwData())
					{
						this.devices[index]=modifiedDevice;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the value of the "&name=" parameter in the packet,
	 * or null if the parameter is not present.
	 */
	private static String getValue(String name,String str)
	{
		int index=str.indexOf("&"+name+"=");
		if(index==-1)
		{
			return(null);
		}
		
		// Skips the '&', the name and the '=', e.g. 4 characters for "&id=". The last parameter
		// runs to the end of the string.
		index+=2+name.length();
		int second=str.indexOf('&',index);
		if(second==-1)
		{
			second=str.length();
		}
		
		return(str.substring(index,second));
	}
	
	private boolean hasNetwork()
	{
		// Reports no network when no firmware service is registered.
		ServiceReference firmwareRef=bc.getServiceReference(FirmwareHandler.class.getName());
		FirmwareHandler firmwareHandler=firmwareRef==null?null:(FirmwareHandler)bc.getService(firmwareRef);
		return(firmwareHandler!=null&&firmwareHandler.checkNetworkState());
	}
	
	/**
	 * Starts listening for network packages and automatically loading
	 * the whole list of devices by timer;
	 */
	public void start(long timeout)
	{
		Dictionary props=new Hashtable(2);
		props.put("event.topics",new String[]{
			"com/zennotec/settings/USER_LANGUAGE",
			"com/zennotec/update",
			"com/zennotec/fwh/lan-up",
			"com/zennotec/fwh/wlan-up"
		});
		listenerReg=bc.registerService(EventHandler.class.getName(),this,props);
		
		synchronized(lock)
		{
			isStopped=false;
			if(hasNetwork())
			try
			{
				(multicastListener=new HomebusMulticastListener(this)).start();
			}
			catch(IOException ex)
			{
				Logger.error(ex.getMessage(),ex);
			}
			
			(pingManager=new HomebusPingManager(this)).start(timeout);
		}
	}
	
	public void stop()
	{
		synchronized(lock)
		{
			// Set first, under the lock, so a concurrent handleEvent sees the stop and cannot
			// restart the listener.
			isStopped=true;
			
			if(listenerReg!=null)
			{
				listenerReg.unregister();
				listenerReg=null;
			}
			
			if(multicastListener!=null)
			{
				multicastListener.stop();
				multicastListener=null;
			}
			
			if(pingManager!=null)
			{
				pingManager.stop();
				pingManager=null;
			}
			
			// Cleared so stale devices are not served after a stop.
			devices=null;
			
			if(saxParser!=null)
			{
				saxParser.reset();
			}
		}
	}

	public void handleEvent(Event event)
	{
		synchronized(lock)
		{
			// Events that arrive after stop are ignored.
			if(isStopped)
			{
				return;
			}
			
			try
			{
				if(multicastListener==null)
				{
					String topic=event.getTopic();
					if("com/zennotec/fwh/lan-up".equals(topic)||
						"com/zennotec/fwh/wlan-up".equals(topic))
					{
						(multicastListener=new HomebusMulticastListener(this)).start();
					}
				}
				else
				{
					multicastListener.handleEvent(event);
				}
			}
			catch(IOException ex)
			{
				Logger.error("Cannot restart multicast listener.",ex);
				// Cleared so the next lan-up or wlan-up event tries again to create the listener.
				multicastListener=null;
			}
			
			if(pingManager!=null)
			{
				pingManager.handleEvent(event);
			}
		}
	}
}
