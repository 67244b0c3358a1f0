/*
 * Listens on the fixed TCP port 7654 in its own thread and accepts SQI connections one after
 * another, starting an SQIReader thread for each. Each reader splits the incoming characters at
 * zero characters and passes every complete message to the shared SQIObserver. stopThread clears
 * running, kills the latest reader and closes the server socket, so a blocked accept fails and the
 * loop ends.
 */
package com.zennotec.cp.app.energy.core.comm;

import com.zennotec.cp.app.energy.core.error.ErrorHandler;
import com.zennotec.cp.app.energy.core.util.MyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Opens a Socket in a Server Mode, and listens to it.<br>
 * Incoming SQI messages are handed to the observer.
 */
public class SQIReceiver extends Thread {
  private MyLogger logger;

  private ServerSocket srv;

  private volatile boolean running;

  public SQIObserver observer;

  /**
   * Sets the observer and the thread name <br>
   * 
   * @param observer
   */
  public SQIReceiver(SQIObserver observer) {
    super();
    super.setName("[EnergyCore] - SQIReceiver");
    logger=MyLogger.getInstance();
    this.observer = observer;
    running = false;
  }

  /**
   * Stops the thread by terminating it's loop.<br>
   */
  public synchronized void stopThread() {
    logger.finest("SQIReceiver","Stop SQIReceiver");
    running = false;
    // Killing the reader closes its socket, so its blocking read returns with an exception and its
    // thread ends.
    if (reader != null) {
      try {
        reader.kill();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      reader = null;
    }
    // Closing srv makes a blocked accept in run throw; running is already false, so that exception
    // is not logged and the accept loop exits.
    if (srv != null) {
      try {
        srv.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      srv = null;
    }
  }

  /**
   * Most recently started reader; it is replaced on each accepted connection and stopThread kills
   * only this one.
   */
  protected SQIReader reader = null;

  /**
   * Incremented before each reader is built, so the first reader gets id 1; it only names reader
   * threads and log sources.
   */
  protected volatile int nextID = 0;

  /**
   * Opens the SQI socket (with error handling if not successfully).<br>
   */
  public void run() {
    running = true;
    Socket socket;

    try {
      logger.fine("SQIReceiver","Opening server socket (port 7654)...");
      // If the port cannot be bound, the SocketException is reported through ErrorHandler and the
      // thread ends without accepting anything.
      srv = new ServerSocket(7654);
      while (running) {
        logger.fine("SQIReceiver","Waiting for incoming SQI connection on port "+srv.getLocalPort());
        if (!srv.isClosed()) {
          socket = null;
          try {
            socket = srv.accept();
            if (reader != null && reader.isStillAlive()) {
              logger.severe("SQIReceiver","Got incoming SQI connection while SQI reader is still alive, kill old one");
            }
            nextID++;
            reader = new SQIReader(socket, observer, nextID);
          } catch (Exception e) {
            // Closes the accepted socket so a connection whose reader could not be created does
            // not stay open.
            if (socket != null) {
              try {
                socket.close();
              } catch(Exception e2) {}
            }

            if (running) {
              logger.severe("SQIReceiver",e.getMessage());
            }
          }
        }
      }
    } catch (SocketException eS) {
      if ((ErrorHandler.getInstance()) != null) {
        ErrorHandler.getInstance().reportError(
            "Unable to establish network connection. [" + eS.getMessage() + "]");
      }
    } catch (Exception e){
      e.printStackTrace();
    } finally {
      try {
        if (srv != null) srv.close();
      } catch (IOException e2) {
        e2.printStackTrace();
      }
    }
  }
  
  /**
   * Reads the messages of one incoming SQI connection in its own thread.
   */
  class SQIReader implements Runnable {
    protected Socket socket = null;

    protected SQIObserver observer = null;

    protected Thread thread = null;

    protected int id = -1;

    public SQIReader(Socket s, SQIObserver o, int idx) {
      socket = s;
      observer = o;
      id = idx;
      thread = new Thread(this);
      thread.setName("[EnergyCore] - SQIReader "+id);
      thread.start();
    }
    
    /**
     * These readers may be called to die while they are waiting for a network
     * operation to complete
     */
    public void kill() {
      logger.finest("SQIReader "+this.id,"Killing reader thread!");
      // alive is cleared before closing the socket, so the exception raised in the interrupted
      // read is not logged as an error.
      alive = false;
      try {
        socket.close();
      } catch(Exception e) {}
    }

    protected volatile boolean alive = true;

    public boolean isStillAlive() {
      return alive;
    }

    public void run() {
      StringBuffer inbuf = new StringBuffer();
      int c=-1;
      // If the timeout cannot be set this is only logged and reading goes on without the 60 second
      // limit.
      try {
        // reads time out after 60 seconds
        socket.setSoTimeout(60000);
      } catch (SocketException se) {
        logger.severe("SQIReader "+id,"Unable to set SQI receive timout : " + se.getMessage());
      }

      logger.fine("SQIReader "+id,"Incoming SQI connection established. Receiving data from " + socket.getRemoteSocketAddress() +":"+ socket.getPort());
      try {
        BufferedReader rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        try{
          while(alive) {
            inbuf = new StringBuffer();
            // messages are terminated by a zero character
            while((c=rd.read())>0) {
              inbuf.append((char)c);
              System.out.print((char)c);
            }
            // The inner loop stops only on 0 or -1; for "TIME:5", 0, "ERR:x" and then end of
            // stream, only "TIME:5" is delivered and the unterminated "ERR:x" is dropped.
            if(c==-1) {
              logger.finest("SQIReceiver","Connection closed by MUC-C.");
              break;
            }
            if (c==0) {
              // handleMessage is synchronized on the observer, so messages from concurrent readers
              // are handled one at a time, on the reading thread.
              observer.handleMessage(inbuf.toString());
            }
          }
        } catch(SocketTimeoutException ste) { 
          // Sixty seconds without any character ends this reader and closes the connection.
          logger.severe("SQIReader "+id,"Timeout while reading incoming SQI connection");
        } catch (Exception e) { 
          if (alive) {
            logger.severe("SQIReader "+id,"Exception while reading incoming SQI connection"+e.getMessage());
          }
        }
  
      } catch (IOException io) { 
        logger.severe("SQIReader"+id,"unable to get input stream: " + io.getMessage());
      } finally {
        try { 
          socket.close();
        } catch (Exception e) { 
          }
        alive = false;
      }
      logger.finest("SQIReader "+id,"SQIReader ended");
    }
  }
}
