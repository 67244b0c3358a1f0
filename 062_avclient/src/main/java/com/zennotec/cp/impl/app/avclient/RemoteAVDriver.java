/*
 * Registers this bundle as a NetworkCameraDriver service and hands out RemoteAVClient instances. A
 * static table, shared by all clients, maps each connection that is currently streaming video to
 * its application name; RemoteAVClient adds to it after getVideoURL succeeds, removes on close,
 * and asks whether it is non-empty to allow one stream at a time. The table exists from
 * construction until release sets it to null.
 */
package com.zennotec.cp.impl.app.avclient;

import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraDriver;
import com.zalnoren.mprm.net.message.Connection;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RemoteAVDriver implements NetworkCameraDriver {
    public static final int LOG_LEVEL        = 2;
    public static final int CAMERA_TYPE_INDEX = 3;

    private BundleContext bc                    = null;
    private ServiceRegistration driverReg       = null;
    private static Hashtable avClients          = null;//Connection to client -> Application name
    public RemoteAVDriver(BundleContext bc){
        this.bc = bc;
        avClients = new Hashtable();
        activateClient();
    }
    /**
     * Unregisters the service first, then drops the table and context; the static helpers need the
     * table, so they must not run after this.
     */
    public void release(){
        deactivateClient();
        avClients = null;
        bc = null;
    }
    private void activateClient(){
        // The guard keeps a repeated call from registering the service twice.
        if(driverReg == null){
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "Activate AV client.");
            }
            Hashtable props = new Hashtable();
            // Service properties let consumers pick this driver by camera type and index; the
            // index equals what getCameraTypeIndex returns.
            props.put("cameraType", "INTERNAL");
            props.put("cameraTypeIndex", new Integer(CAMERA_TYPE_INDEX));
            driverReg = bc.registerService(NetworkCameraDriver.class.getName(), this, props);
        }
    }
    private void deactivateClient(){
        if(driverReg != null){
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "Deactivate AV client.");
            }
            driverReg.unregister();
            driverReg = null;
        }
    }
    public NetworkCameraControl createNetworkCameraControl(String host, int port, String username, String password, String application){
        // the given port is replaced by the configured one
        port = Integer.getInteger("bje.cp.ncc.rm.port", 2340);
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "Create RemoteCameraControl "+host+":"+port);            
        }
        return new RemoteAVClient(bc, host, port, username, password, application);
    }
    public int getCameraTypeIndex(){
        return CAMERA_TYPE_INDEX;
    }
    
    /**
     * Null connections are ignored; putting an existing connection again just replaces its
     * application name.
     */
    protected static void registerRemoteAVClient(String application, Connection connection){
        if(connection == null)
            return;
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "Register AVClient. Application: "+application+" Connection: "+connection.getURL()+" {"+connection.hashCode()+"}");            
        }
        avClients.put(connection, application);
    }
    protected static void unregisterRemoteAVClient(String application, Connection connection){
        if(connection == null)
            return;
        // Removal is keyed by connection only; the application argument is used just for logging.
        if(avClients.containsKey(connection)){
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "Unregister AVClient. Application: "+application+" Connection: "+connection.getURL()+" {"+connection.hashCode()+"}");            
            }
            avClients.remove(connection);
        }
    }
    protected static boolean hasRegisteredRemoteAVClient(){
        if(avClients.size() == 0)
            return false;
        // Lists every registered entry when debugging is on; the result depends only on the table
        // size.
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "HAS registered AVClient:"+avClients.size());            
            Enumeration e = avClients.keys();
            while(e.hasMoreElements()){
                Connection connection = (Connection)e.nextElement();
                String application = (String)avClients.get(connection);
                Logger.debug(LOG_LEVEL, "Application: "+application+" Connection: "+connection.getURL()+" {"+connection.hashCode()+"}");            
            }
        }
        return true;
    }
}
