/*
 * On bundle start, builds a non-validating, namespace-unaware SAX parser and hands it to a
 * MieleGatewayImpl, together with the bundle context and this activator as the HTTP connection
 * source. The gateway is then registered under both the MieleManager and MieleGateway interfaces.
 * On stop, the gateway is unregistered and disposed, and the logger is closed.
 */
package com.zennotec.cp.impl.sys.mielegw;

import com.zennotec.cp.sys.mielegw.HttpConnection;
import com.zennotec.cp.sys.mielegw.MieleGateway;
import com.zennotec.cp.sys.mielegw.MieleManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator
	implements BundleActivator, HttpConnection
{
	private Logger logger=null;
	
	private MieleGatewayImpl mieleGateway;
	private ServiceRegistration serviceReg;
	private SAXParser xmlParserService;
	
	public void start(BundleContext bc)
		throws Exception
	{
		logger=new Logger(bc);
		
		ServiceReference sRef=bc.getServiceReference(SAXParserFactory.class.getName());
		// the platform's XML parser service if there is one, else the JDK's parser
		SAXParserFactory saxFactory=sRef!=null?(SAXParserFactory)bc.getService(sRef):SAXParserFactory.newInstance();
		saxFactory.setValidating(false);
		saxFactory.setNamespaceAware(false);
		
		xmlParserService=saxFactory.newSAXParser();
		
		mieleGateway=new MieleGatewayImpl(xmlParserService,bc,this);
		
		String clazzes[]={
			MieleManager.class.getName(),
			MieleGateway.class.getName()
		};
		serviceReg=bc.registerService(clazzes,mieleGateway,null);
	}

	public void stop(BundleContext bc)
		throws Exception
	{
		// If start failed before registering, serviceReg is null, so dispose runs only for a
		// gateway that was actually registered.
		if(serviceReg!=null)
		{
			serviceReg.unregister();
			serviceReg=null;
			mieleGateway.dispose();
			mieleGateway=null;
		}
		
		logger.close();
		logger=null;
	}

	/**
	 * Opens the URL through MieleGWConnection and rejects any reply whose content is not XML, so
	 * the SAX parsers fed by this stream only see XML. The caller owns the returned stream and
	 * must close it.
	 */
	public InputStream openInputStream(URL url)
		throws IOException
	{
		MieleGWConnection connection=new MieleGWConnection(url,null);
		if(!connection.isXMLContent())
		{
			throw new IOException("Not XML content ('"+connection.getContentType()+
				"') from Miele homebus "+url);
		}
		
		return(connection.getInputStream());
	}
}
