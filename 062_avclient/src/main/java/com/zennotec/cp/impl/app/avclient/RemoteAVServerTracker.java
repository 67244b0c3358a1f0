/*
 * Watches the connection of a streaming RemoteAVClient and tells the client when that connection
 * closes. startTracking registers this object as a MessageHandler service tagged with the AVTRACK
 * message type and a label for the client's current connection; stopTracking unregisters it and
 * forgets the connection. Incoming channels and messages are ignored; only connectionClosed acts,
 * and only while tracking and for the exact connection given at construction.
 */
package com.zennotec.cp.impl.app.avclient;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class RemoteAVServerTracker implements MessageHandler, CloseListener {
    public static final int LOG_LEVEL                       = 2;
    public static final String MESSAGE_TOPIC                = "AVTRACK";

    private BundleContext bc                                = null;
    private RemoteAVClient avClient                         = null;
    private ServiceRegistration messageHandlerReg           = null;
    /**
     * Makes start and stop idempotent and gates connectionClosed.
     */
    private boolean tracking                                = false;
    private Connection trackedConnection                    = null;
    public RemoteAVServerTracker(BundleContext bc, RemoteAVClient avClient, Connection trackedConnection){
        this.bc                 = bc;
        this.avClient           = avClient;
        this.trackedConnection  = trackedConnection;
    }
    public void startTracking(){
        if(tracking)
            return;
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "[Tracker] Start tracking my connection: "+trackedConnection.getURL()+" {"+trackedConnection.hashCode()+"}");            
        }
        Hashtable props = new Hashtable();
        props.put("mprm.message.type", MESSAGE_TOPIC);
        Connection connection = avClient.getMyConnection();
        // The property is a text label of URL and hash, or " no connection" when the client has
        // none.
        props.put("connection", (connection != null ? (connection.getURL() + " {"+connection.hashCode()+"}") : " no connection") );
        messageHandlerReg = bc.registerService(MessageHandler.class.getName(), this, props);
        tracking = true;
    }
    /**
     * RemoteAVClient drops its reference after calling this and creates a fresh tracker on the
     * next getVideoURL.
     */
    public void stopTracking(){
        if(!tracking)
            return;
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "[Tracker] Stop tracking my connection: "+trackedConnection.getURL()+" {"+trackedConnection.hashCode()+"}");            
        }
        if(messageHandlerReg != null){
            messageHandlerReg.unregister();
            messageHandlerReg = null;
        }
        tracking = false;
        trackedConnection = null;
    }
    public void openChannel(Connection connection, Channel channel){
        // ignore
    }
    public void processMessage(Connection connection, Message message, Packet packet){
        // ignore
    }
    public void connectionClosed(Connection connection, int reason){
        if(!tracking)
            return;
        // Identity comparison, so a close reported for any other connection is skipped.
        if(trackedConnection != connection)
            return;
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "[Tracker] My connection closed: "+trackedConnection.getURL()+"{"+trackedConnection.hashCode()+"}");
        }
        // The client then clears its persistent flag and closes and unregisters everything, which
        // also stops this tracker, before notifying its listeners.
        avClient.connectionBroken();
    }
}
