/*
 * Controls a remote AV server as a network camera over a message Connection from the
 * CommunicationService. Each request opens the connection on demand, sends a message of topic
 * RMCAM holding a one-byte opcode and the application name, and passes the reply through
 * sendMessage. getVideoURL switches to persistent mode: the connection stays open, is registered
 * in RemoteAVDriver's shared table, watched by a RemoteAVServerTracker and paired with half
 * duplex, until stopTransmitting or connectionBroken clear the flag and close it. The request
 * methods are synchronized on the instance and share the connection field.
 */
package com.zennotec.cp.impl.app.avclient;

import com.zennotec.cp.sys.ncc.ConnectionStatusListener;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zennotec.cp.sys.snd.HalfDuplex;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class RemoteAVClient implements NetworkCameraControl {
    public static final int LOG_LEVEL                 = 2;

    public static final String ERROR_RESPONSE_TOPIC   = "ERROR_RES";
    public static final String MESSAGE_TOPIC          = "RMCAM";

    /**
     * Single connection used by every request; opened lazily by openConnection and set to null by
     * closeConnection0.
     */
    private Connection connection   = null;
    private BundleContext bc        = null;
    private String host;
    private int    port;
    private String username;
    private String password;
    private String application;
    /**
     * While true, closeConnection does nothing, so the connection opened by getVideoURL survives
     * the finally blocks of other requests; getVideoURL sets it on success, and stopTransmitting,
     * connectionBroken and getVideoURL's failure path clear it.
     */
    private boolean persistentConnection;
    /**
     * Vector accepts the same listener twice, in which case it is notified twice and removeElement
     * drops only one copy.
     */
    private Vector listeners        = null;
    /**
     * Created on the first successful getVideoURL and discarded again by closeConnection.
     */
    private RemoteAVServerTracker avServerTracker = null;
    /**
     * Only stores settings; no connection is made until a request method runs. username and
     * password are kept but no request here sends them.
     */
    public RemoteAVClient(BundleContext bc, String host, int port, String username, String password, String application){
        this.bc             = bc;
        this.host           = host;
        this.port           = port;
        this.username       = username;
        this.password       = password;
        this.application    = application;
        persistentConnection = false;
        listeners           = new Vector(1);
    }
    public void addConnectionStatusListener(ConnectionStatusListener listener){
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "Add ConnectionStatusListener: "+listener.getClass().getName());            
        }
        listeners.addElement(listener);
    }
    public void removeConnectionStatusListener(ConnectionStatusListener listener){
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "Remove ConnectionStatusListener: "+listener.getClass().getName());            
        }
        listeners.removeElement(listener);
    }
    
    /**
     * Sends opcode 1 with the application name and returns the int the server replies with; every
     * failure, from opening to reading, is logged and returns 3 instead of throwing.
     */
    public synchronized int getStatus(){
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "["+application+"] getStatus()");            
        }
        if(!openConnection())
            return 3;
        try{
            Message message         = null;
            Message responseMessage = null;
            try{
                message = connection.createMessage(RemoteAVClient.MESSAGE_TOPIC, true);
                DataOutputStream out = message.getOutput();
                out.writeByte(1);
                out.writeUTF(application);
            }catch(Exception ex){
                Logger.error(LOG_LEVEL, "Failed to create message!", ex);
                return 3;
            }
            try{
                responseMessage = sendMessage(message, true);
            }catch(Exception ex){
                Logger.error(LOG_LEVEL, "Failed to send message!", ex);
                return 3;
            }
            try{
                DataInputStream in  = responseMessage.getInput();
                return in.readInt();
            }catch(Exception ex){
                Logger.error(LOG_LEVEL, "Failed to read response!", ex);
                return 3;
            }
        }finally {
            // While streaming, persistentConnection makes this a no-op, so the status query reuses
            // the video connection and leaves it open.
            closeConnection();
        }
    }

    /**
     * Sends opcode 2 and reads an int length followed by that many image bytes. Open failure
     * throws code 5, message or read failures code 0, and send errors pass through with the code
     * chosen by sendMessage.
     */
    public synchronized byte[] captureSnapshot() throws NetworkCameraException{
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "["+application+"] captureSnapshot()");            
        }
        if(!openConnection())
            throw new NetworkCameraException("Failed to open connection!", (byte) 5);
        try{
            Message message = null;
            try{
                message = connection.createMessage(RemoteAVClient.MESSAGE_TOPIC, true);
                DataOutputStream out = message.getOutput();
                out.writeByte(2);
                out.writeUTF(application);
            }catch(Exception ex){
                throw new NetworkCameraException("Failed to create message! Reason: " + ex.getMessage(), (byte) 0);
            }
            Message responseMessage = sendMessage(message, true);
            try{
                DataInputStream in  = responseMessage.getInput();
                int size            = in.readInt();
                return readBytes(in, size);
            }catch(Exception ex){
                throw new NetworkCameraException("Failed to read response!", (byte) 0);
            }
        }finally{
            closeConnection();
        }
    }
    
    /**
     * Reads exactly size bytes in chunks of up to 8192, since one read may return fewer bytes than
     * asked. For size 20000 with full reads it copies 8192, 8192 and 3616; size 0 returns an empty
     * array; a negative size or an early end of stream throws.
     */
    private static byte[] readBytes(DataInputStream in, int size) throws IOException{
        if(size < 0)
            throw new IOException("Invalid snapshot size: "+size);
        // Initial capacity is capped so a large claimed size does not allocate its whole length
        // before any data arrives.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[8192];
        int remaining = size;
        while(remaining > 0){
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if(n < 0)
                throw new EOFException();
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * The noAudio flag has no effect; the call behaves exactly like getVideoURL().
     */
    public String getVideoURL(boolean noAudio) throws NetworkCameraException{
        return getVideoURL();
    }

    /**
     * Starts a stream: sends opcode 3, reads the video URL and keeps the connection open as a
     * persistent, registered, tracked connection with half duplex started. Only one stream is
     * allowed across all clients, checked through RemoteAVDriver's table.
     */
    public synchronized String getVideoURL() throws NetworkCameraException{
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "["+application+"] getVideoURL()");            
        }
        // only one AV client may be connected at a time
        if(RemoteAVDriver.hasRegisteredRemoteAVClient())
            throw new NetworkCameraException("Already connected AV client.", (byte) 7);
        if(persistentConnection && isConnectionOpened())
            throw new IllegalStateException("Connection already opened.");
        if(!openConnection())
            throw new NetworkCameraException("Failed to open connection!", (byte) 5);
        Message message = null;
        Message responseMessage = null;
        try{
            message = connection.createMessage(RemoteAVClient.MESSAGE_TOPIC, true);
            DataOutputStream out = message.getOutput();
            out.writeByte(3);
            out.writeUTF(application);
        }catch(Exception ex){
            throw new NetworkCameraException("Failed to create message! Reason: " + ex.getMessage(), (byte) 0);
        }
        // A send or read failure closes the connection here; persistentConnection is false at
        // that point so closeConnection() really closes it.
        try{
            responseMessage = sendMessage(message, true);
        }catch(NetworkCameraException ex){
            closeConnection();
            throw ex;
        }
        try{
            DataInputStream in  = responseMessage.getInput();
            String videoUrl     = in.readUTF();
            // Set before registering and tracking so that any later closeConnection call, such as
            // the one in getStatus, leaves the stream's connection open.
            persistentConnection = true;
            // track server connection
            RemoteAVDriver.registerRemoteAVClient(application, connection);
            if(avServerTracker == null)
                avServerTracker = new RemoteAVServerTracker(bc, this, connection);
            avServerTracker.startTracking();
            startHalfDuplex();
            return videoUrl;
        }catch(Exception ex){
        	ex.printStackTrace();
            // Clearing the flag first lets closeConnection really close, which also undoes the
            // registration, tracker and half duplex started above.
            persistentConnection = false;
            closeConnection();
            throw new NetworkCameraException("Failed to read response!", (byte) 0);
        }
    }
    /**
     * Ends a stream: clears the persistent flag, then, if a connection is open, sends opcode 4
     * expecting no reply; the finally block closes even when the server answers unexpectedly and
     * sendMessage throws.
     */
    public synchronized void stopTransmitting() throws NetworkCameraException{
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "["+application+"] stopTransmitting()");            
        }
        persistentConnection = false;
        // With no open connection there is nothing to tell the server, but the flag is still
        // cleared.
        if(!isConnectionOpened())
            return;
        try{
            Message message = null;
            try{
                message = connection.createMessage(RemoteAVClient.MESSAGE_TOPIC, false);
                DataOutputStream out = message.getOutput();
                out.writeByte(4);
                out.writeUTF(application);
            }catch(Exception ex){
                throw new NetworkCameraException("Failed to create message! Reason: " + ex.getMessage(), (byte) 0);
            }
            sendMessage(message, false);
        }finally{
            closeConnection();
        }
    }

    
    /**
     * The step and zoom methods, setCurrentProfile and setCurrentResolution throw code 6; the
     * getters report no PTZ, empty lists and null current values.
     */
    public void stepUp() throws NetworkCameraException{
        throw new NetworkCameraException("Not supported", (byte) 6);
    }
    public void stepDown() throws NetworkCameraException{
        throw new NetworkCameraException("Not supported", (byte) 6);
    }
    public void stepLeft() throws NetworkCameraException{
        throw new NetworkCameraException("Not supported", (byte) 6);
    }
    public void stepRight() throws NetworkCameraException{
        throw new NetworkCameraException("Not supported", (byte) 6);
    }
    public void zoomIn() throws NetworkCameraException{
        throw new NetworkCameraException("Not supported", (byte) 6);
    }
    public void zoomOut() throws NetworkCameraException{
        throw new NetworkCameraException("Not supported", (byte) 6);
    }
    public boolean hasPTZ() throws NetworkCameraException{
        return false;
    }
    public ArrayList listProfiles() throws NetworkCameraException{
        return new ArrayList();
    }
    public String getCurrentProfile() throws NetworkCameraException{
        return null;
    }
    public void setCurrentProfile(String profile) throws NetworkCameraException{
        throw new NetworkCameraException("Not supported", (byte) 6);
    }
    public ArrayList listResolutions() throws NetworkCameraException{
        return new ArrayList();
    }
    public String getCurrentResolution() throws NetworkCameraException{
        return null;
    }
    public void setCurrentResolution(String resolution) throws NetworkCameraException{
        throw new NetworkCameraException("Not supported", (byte) 6);
    }
    /**
     * Accepted and ignored rather than rejected.
     */
    public void setPreferedResolution(String resolution) throws NetworkCameraException{
    }

    /**
     * Called when the tracked connection closes. The null check stops a second notification once
     * the connection is already closed; otherwise the flag is cleared so closeConnection tears
     * everything down, and then each listener is told, with a failing listener logged without
     * stopping the others.
     */
    protected void connectionBroken(){
        if(connection == null)
            return;
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "serverDisconnected()");            
        }
        persistentConnection = false;
        closeConnection();
        ConnectionStatusListener listener = null;
        for(int i=0; i<listeners.size(); i++){
            listener = (ConnectionStatusListener)listeners.elementAt(i);
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "Notify "+listener.getClass().getName()+" connection broken!");            
            }
            try{
                listener.connectionBroken();
            }catch(Exception ex){
                Logger.error(LOG_LEVEL, "Failed to notify listener "+listener.getClass().getName(), ex);
            }
        }
    }
    /**
     * Looks up the CommunicationService and opens a tcp URL built from host and port. A missing
     * service throws, while a failed open logs only when debugging and returns null;
     * openConnection turns both outcomes into false.
     */
    protected Connection openConnection0() throws Exception{
        CommunicationService commService = getCommunicationService();
        if(commService == null)
            throw new Exception("No comunication service!");
        String url = "tcp://"+host+":"+port;
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "Open connection to: "+url);            
        }
        Connection newConnection = null;
        try{
            newConnection = commService.openConnection(url);
        }catch(Exception ex){
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.error(LOG_LEVEL, "Failed to open connection to: "+url+". Reason: "+ex.getMessage(), ex);            
            }
            return null;
        }
        if(Logger.isDebugOn(LOG_LEVEL)){
            Logger.debug(LOG_LEVEL, "New connection opened: "+newConnection.getURL()+" {"+newConnection.hashCode()+"}");
        }
        return newConnection;
    }
    /**
     * Unregisters from the driver table before closing, so hasRegisteredRemoteAVClient stops
     * counting this stream; does nothing when no connection exists.
     */
    private void closeConnection0(){
        if(connection != null){
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "Close connection: "+connection.getURL()+" {"+connection.hashCode()+"}");
            }
            RemoteAVDriver.unregisterRemoteAVClient(application, connection);
            connection.close();
            connection = null;
        }
    }
    /**
     * Used by RemoteAVServerTracker to describe the connection in its service properties.
     */
    protected Connection getMyConnection(){
    	return connection;
    }
    /**
     * A non-null connection that reports closed counts as not opened, so openConnection replaces
     * it.
     */
    private boolean isConnectionOpened(){
        if(connection != null && !connection.isClosed())
            return true;
        return false;
    }
    /**
     * Reuses an open connection, otherwise opens a new one; returns false instead of throwing so
     * each caller picks its own failure handling.
     */
    private boolean openConnection(){
        if(!isConnectionOpened()){
            try{
                connection = openConnection0();
                if(connection != null)
                    return true;
                else
                    return false;
            }catch(Exception ex){
                Logger.error(LOG_LEVEL, ex.getMessage());
                return false;
            }
        }else
            return true;
    }
    /**
     * Skipped entirely while persistentConnection is true. Otherwise stops half duplex and the
     * tracker, and drops the tracker so the next stream creates a new one, before closeConnection0
     * unregisters and closes.
     */
    private void closeConnection(){
        if(persistentConnection)
            return;
        stopHalfDuplex();
        if(avServerTracker != null){
            avServerTracker.stopTracking();
            avServerTracker = null;
        }
        closeConnection0();
    }
    
    /**
     * Looks the service up on every call, so a service registered later is picked up; null when
     * none is registered.
     */
    private CommunicationService getCommunicationService(){
        ServiceReference ref = bc.getServiceReference(CommunicationService.class.getName());
        if(ref != null)
            return (CommunicationService)bc.getService(ref);
        return null;
    }
    /**
     * Checks the reply against the expected shape. An ERROR_RES reply throws with its first byte
     * as code, or 0 if that byte cannot be read. Otherwise, with mustReceiveResponse true a reply
     * is required and returned; with false any reply is an error and null is returned. Send
     * failures throw code 0.
     */
    private Message sendMessage(Message message, boolean mustReceiveResponse) throws NetworkCameraException{
        if(message == null)
            throw new NetworkCameraException("Can not send null message", (byte) 0);
        Message responseMessage = null;
        try{
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "Send message with topic ["+message.getType()+"]");
            }
            // send message
            responseMessage = message.send();
        }catch(Exception ex){
            throw new NetworkCameraException("Failed to send message with topic ["+message.getType()+"]! Reason: "+ex.getMessage(), (byte) 0);
        }
        if(responseMessage != null && RemoteAVClient.ERROR_RESPONSE_TOPIC.equals(responseMessage.getType())){
            byte errorCode = 0;
            try{
                errorCode = responseMessage.getInput().readByte();
            }catch(Exception ex){
            }
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "Received error response message for message with topic ["+message.getType()+"]. ErrorCode("+errorCode+")");
            }
            throw new NetworkCameraException("Received error response message for message with topic ["+message.getType()+"]. ErrorCode("+errorCode+")", errorCode);
        }
        if(mustReceiveResponse){
            if(responseMessage == null)
                throw new NetworkCameraException("No server response message for message with topic ["+message.getType()+"]", (byte) 0);
            return responseMessage;
        }
        if(responseMessage != null)
            throw new NetworkCameraException("Server response is not excepted for message with topic ["+message.getType()+"]. Response topic ["+responseMessage.getType()+"]", (byte) 0);
        return null;
    }
    /**
     * Like getCommunicationService, a fresh lookup on each call; null means no half duplex service
     * is present.
     */
    private HalfDuplex getHalfDuplex(){
        ServiceReference ref = bc.getServiceReference(HalfDuplex.class.getName());
        if(ref != null)
            return (HalfDuplex)bc.getService(ref);
        return null;
    }
    /**
     * Half duplex is optional: with no service this only logs.
     */
    protected void startHalfDuplex(){
        HalfDuplex halfDuplex = getHalfDuplex();
        if(halfDuplex != null){
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "Start half duplex.");
            }
            halfDuplex.startHalfDuplex(); 
        }else{
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "No half duplex.");
            }
        }
    }
    protected void stopHalfDuplex(){
        HalfDuplex halfDuplex = getHalfDuplex();
        if(halfDuplex != null){
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "Stop half duplex.");
            }
            halfDuplex.stopHalfDuplex(); 
        }else{
            if(Logger.isDebugOn(LOG_LEVEL)){
                Logger.debug(LOG_LEVEL, "No half duplex.");
            }
        }
    }
}
