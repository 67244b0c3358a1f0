/*
 * Opens a TCP socket with a bounded connect wait by running the blocking connect on a daemon
 * thread and joining it for at most timeout milliseconds. While a connect to a host is pending,
 * even after its caller timed out, further connects to that host fail at once, and each factory
 * caps its pending connects at maxThreads.
 */
package com.zennotec.cp.sys.ncc;

import java.io.IOException;
import java.net.Socket;
import java.util.HashSet;

public class ConnectTimeOutSocketFactory {

    /**
     * Static, so a host still stalled in one factory's thread is refused by every other factory
     * until that thread ends.
     */
    private static HashSet hosts = new HashSet(5);
    private HashSet runners = new HashSet(5);
    protected long timeout;
    protected int maxThreads = 10;

    public ConnectTimeOutSocketFactory(long timeout) {
      this.timeout = timeout;
    }

    public ConnectTimeOutSocketFactory(long timeout, int maxThreads) {
      this.timeout = timeout;
      this.maxThreads = maxThreads;
    }

    public Socket createSocket(String host, int port) throws IOException {
      SocketRunner runner = new SocketRunner();
      synchronized (hosts) {
        if (hosts.contains(host)) {
          throw new IOException("Host not reachable.");
        }
        if (runners.size() >= maxThreads) {
          throw new IOException("Too many socket threads created.");
        }
        hosts.add(host);
        runner.host = host;
        runner.port = port;
        runners.add(runner);
      }
      Thread r = new Thread(runner, "Thread for socket host: " + host
                          + " port: " + port);
      r.setDaemon(true);
      r.start();
      try {
        // Waits at most timeout ms, e.g. 2000 when called from CameraHttpConnection; a timeout of
        // 0 makes join wait with no limit.
        r.join(timeout);
      } catch (InterruptedException ie) {
        r.interrupt();
      }
      if (runner.socketError != null) {
        throw runner.socketError;
      }
      if (runner.socket == null) {
        // Tells the still-running thread to close a socket that connects only after the caller
        // gave up.
        runner.hasTimedOut = true;
        throw new IOException("Socket connection timed out: " + host + ":"
                              + port);
      }

      return runner.socket;
    }

    class SocketRunner implements Runnable {
      Socket socket;
      String host;
      int port;
      IOException socketError;
      boolean hasTimedOut = false;
      public void run() {
        try {
          socket = new Socket(host, port);
	} catch (IOException ioe) {
          socketError = ioe;
        }
	if (hasTimedOut && (socket != null)) {
          try {
            socket.close();
          } catch (IOException ioe) {
          }
          socket = null;
          socketError = null;
        }
	// Removing the host from the shared set allows new connects to it.
	synchronized (hosts) {
          hosts.remove(host);
          runners.remove(this);
        }
      }
    }
}
