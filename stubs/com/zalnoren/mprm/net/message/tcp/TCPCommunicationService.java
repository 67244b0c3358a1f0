/*
 * Stand-in for the maker's remote management message layer (com.zalnoren.mprm.net.message): the
 * CommunicationService over plain TCP sockets. Each socket carries frames
 *   byte kind, int id, UTF type, boolean response, int length, bytes
 * of kind MESSAGE, RESPONSE (answer to the message with the same id, length -1 for none) or
 * CHANNEL (the rest of the socket is then a raw Channel of that type). Incoming messages and
 * channels go to the handlers registered here and to the OSGi MessageHandler services whose
 * "mprm.message.type" property (String or String[]) names the type. A handler that is a
 * CloseListener hears when a connection whose messages it handled closes.
 */
package com.zalnoren.mprm.net.message.tcp;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class TCPCommunicationService implements CommunicationService {

  static final byte MESSAGE = 1;
  static final byte RESPONSE = 2;
  static final byte CHANNEL = 3;

  /** Milliseconds send() waits for a response: setting "mprm.response.timeout". */
  static final int RESPONSE_TIMEOUT = Integer.getInteger("mprm.response.timeout", 30000).intValue();

  private final Map<MessageHandler, String[]> handlers = new HashMap<MessageHandler, String[]>();
  private final ServiceTracker handlerServices;

  public TCPCommunicationService(BundleContext bc) {
    handlerServices = new ServiceTracker(bc, MessageHandler.class.getName(), null);
    handlerServices.open();
  }

  public void close() {
    handlerServices.close();
  }

  public Binding bind(String url) throws IOException {
    InetSocketAddress address = parse(url, System.getProperty("mprm.bind.address", "127.0.0.1"));
    ServerSocket server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(address);
    TCPBinding binding = new TCPBinding(server);
    Thread t = new Thread(binding, "mprm binding " + url);
    t.setDaemon(true);
    t.start();
    return binding;
  }

  public Connection openConnection(String url) throws IOException {
    InetSocketAddress address = parse(url, "127.0.0.1");
    Socket socket = new Socket();
    socket.connect(address, RESPONSE_TIMEOUT);
    return new TCPConnection(socket, address);
  }

  public void registerMessageHandler(MessageHandler handler, String[] types) {
    synchronized (handlers) {
      handlers.put(handler, types);
    }
  }

  public void unregisterMessageHandler(MessageHandler handler) {
    synchronized (handlers) {
      handlers.remove(handler);
    }
  }

  /** @return the handlers of a message type */
  List<MessageHandler> handlersOf(String type) {
    List<MessageHandler> result = new ArrayList<MessageHandler>();
    synchronized (handlers) {
      for (Map.Entry<MessageHandler, String[]> e : handlers.entrySet()) {
        if (e.getValue() != null && Arrays.asList(e.getValue()).contains(type)) {
          result.add(e.getKey());
        }
      }
    }
    ServiceReference[] refs = handlerServices.getServiceReferences();
    for (int i = 0; refs != null && i < refs.length; i++) {
      Object types = refs[i].getProperty("mprm.message.type");
      if (type.equals(types) || types instanceof String[] && Arrays.asList((String[]) types).contains(type)) {
        Object handler = handlerServices.getService(refs[i]);
        if (handler != null) {
          result.add((MessageHandler) handler);
        }
      }
    }
    return result;
  }

  /** Parses "tcp://host:port"; an empty host gives defaultHost. */
  static InetSocketAddress parse(String url, String defaultHost) throws IOException {
    if (url == null || !url.startsWith("tcp://") || url.lastIndexOf(':') < 6) {
      throw new IOException("Bad URL " + url);
    }
    String host = url.substring(6, url.lastIndexOf(':'));
    int port;
    try {
      port = Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    } catch (NumberFormatException e) {
      throw new IOException("Bad port in URL " + url);
    }
    return new InetSocketAddress(InetAddress.getByName(host.length() == 0 ? defaultHost : host), port);
  }

  /** A listening socket; each accepted socket becomes a connection. */
  class TCPBinding implements Binding, Runnable {

    private final ServerSocket server;
    private final List<TCPConnection> accepted = new ArrayList<TCPConnection>();

    TCPBinding(ServerSocket server) {
      this.server = server;
    }

    public void run() {
      while (!server.isClosed()) {
        try {
          Socket socket = server.accept();
          synchronized (accepted) {
            accepted.add(new TCPConnection(socket, null));
          }
        } catch (IOException e) {
          // closed
        }
      }
    }

    public void close() {
      try {
        server.close();
      } catch (IOException e) {
      }
      synchronized (accepted) {
        for (TCPConnection c : accepted) {
          c.close();
        }
        accepted.clear();
      }
    }
  }

  /** One socket carrying frames both ways; a reader thread serves incoming frames. */
  class TCPConnection implements Connection, Runnable {

    private final Socket socket;
    private final InetSocketAddress peer;
    private final DataOutputStream out;
    private final DataInputStream in;
    private final Map<Integer, TCPMessage[]> waiting = new HashMap<Integer, TCPMessage[]>();
    private int nextId = 1;
    private volatile boolean closed;
    private final Set<MessageHandler> served = new LinkedHashSet<MessageHandler>();

    TCPConnection(Socket socket, InetSocketAddress peer) throws IOException {
      this.socket = socket;
      this.peer = peer;
      this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      Thread t = new Thread(this, "mprm connection " + socket.getRemoteSocketAddress());
      t.setDaemon(true);
      t.start();
    }

    public Message createMessage(String type, boolean response) throws IOException {
      if (closed) {
        throw new IOException("Connection closed");
      }
      return new TCPMessage(this, type, response, 0, null);
    }

    public Channel openChannel(String type) throws IOException {
      if (peer == null) {
        throw new IOException("Channels are opened by the connecting side");
      }
      Socket s = new Socket();
      s.connect(peer, RESPONSE_TIMEOUT);
      DataOutputStream o = new DataOutputStream(s.getOutputStream());
      writeFrame(o, CHANNEL, 0, type, false, null);
      o.flush();
      return new TCPChannel(s, s.getInputStream());
    }

    public String getAddress() {
      return socket.getInetAddress().getHostAddress();
    }

    public String getURL() {
      return "tcp://" + getAddress() + ":" + socket.getPort();
    }

    public boolean isClosed() {
      return closed;
    }

    public void close() {
      boolean was = closed;
      closed = true;
      try {
        socket.close();
      } catch (IOException e) {
      }
      synchronized (waiting) {
        waiting.notifyAll();
      }
      if (!was) {
        MessageHandler[] handlers;
        synchronized (served) {
          handlers = served.toArray(new MessageHandler[served.size()]);
        }
        for (MessageHandler h : handlers) {
          if (h instanceof CloseListener) {
            ((CloseListener) h).connectionClosed(this, 0);
          }
        }
      }
    }

    /** Sends a message and, if it waits for one, returns the response. */
    TCPMessage send(TCPMessage message) throws IOException {
      int id;
      TCPMessage[] slot = new TCPMessage[1];
      synchronized (waiting) {
        id = nextId++;
        if (message.response) {
          waiting.put(id, slot);
        }
      }
      synchronized (out) {
        writeFrame(out, MESSAGE, id, message.type, message.response, message.bytes.toByteArray());
        out.flush();
      }
      if (!message.response) {
        return null;
      }
      long end = System.currentTimeMillis() + RESPONSE_TIMEOUT;
      synchronized (waiting) {
        try {
          while (waiting.containsKey(id) && !closed && System.currentTimeMillis() < end) {
            waiting.wait(Math.max(1, end - System.currentTimeMillis()));
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        if (waiting.remove(id) != null) {
          throw new IOException(closed ? "Connection closed" : "No response to " + message.type);
        }
      }
      return slot[0];
    }

    public void run() {
      try {
        while (!closed) {
          byte kind = in.readByte();
          int id = in.readInt();
          String type = in.readUTF();
          boolean response = in.readBoolean();
          int length = in.readInt();
          byte[] data = null;
          if (length >= 0) {
            data = new byte[length];
            in.readFully(data);
          }
          if (kind == RESPONSE) {
            synchronized (waiting) {
              TCPMessage[] slot = waiting.remove(id);
              if (slot != null) {
                slot[0] = data == null ? null : new TCPMessage(this, type, false, id, data);
              }
              waiting.notifyAll();
            }
          } else if (kind == MESSAGE) {
            process(new TCPMessage(this, type, response, id, data));
          } else if (kind == CHANNEL) {
            Channel channel = new TCPChannel(socket, in);
            List<MessageHandler> list = handlersOf(type);
            if (list.isEmpty()) {
              channel.close();
            }
            for (MessageHandler h : list) {
              h.openChannel(this, channel);
            }
            return; // the socket now belongs to the channel
          }
        }
      } catch (IOException e) {
        // peer closed
      }
      close();
    }

    private void process(TCPMessage message) throws IOException {
      TCPPacket packet = new TCPPacket(this);
      for (MessageHandler h : handlersOf(message.type)) {
        synchronized (served) {
          served.add(h);
        }
        try {
          h.processMessage(this, message, packet);
        } catch (RuntimeException e) {
          e.printStackTrace();
        }
      }
      if (message.response) {
        TCPMessage answer = packet.message;
        synchronized (out) {
          writeFrame(out, RESPONSE, message.id, answer == null ? "" : answer.type, false,
              answer == null ? null : answer.bytes.toByteArray());
          out.flush();
        }
      }
    }
  }

  static void writeFrame(DataOutputStream o, byte kind, int id, String type, boolean response, byte[] data)
      throws IOException {
    o.writeByte(kind);
    o.writeInt(id);
    o.writeUTF(type);
    o.writeBoolean(response);
    o.writeInt(data == null ? -1 : data.length);
    if (data != null) {
      o.write(data);
    }
  }

  /** A message to be written or one that was read. */
  static class TCPMessage implements Message {

    final TCPConnection connection;
    final String type;
    final boolean response;
    final int id;
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream output = new DataOutputStream(bytes);
    private final DataInputStream input;

    TCPMessage(TCPConnection connection, String type, boolean response, int id, byte[] data) {
      this.connection = connection;
      this.type = type;
      this.response = response;
      this.id = id;
      this.input = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    public DataOutputStream getOutput() {
      return output;
    }

    public DataInputStream getInput() {
      return input;
    }

    public String getType() {
      return type;
    }

    public Message send() throws IOException {
      return connection.send(this);
    }
  }

  /** Collects the response message a handler begins. */
  static class TCPPacket implements Packet {

    private final TCPConnection connection;
    TCPMessage message;

    TCPPacket(TCPConnection connection) {
      this.connection = connection;
    }

    public Message beginMessage(String type) throws IOException {
      message = new TCPMessage(connection, type, false, 0, null);
      return message;
    }
  }

  /** The raw streams of a socket. */
  static class TCPChannel implements Channel {

    private final Socket socket;
    private final InputStream in;

    TCPChannel(Socket socket, InputStream in) {
      this.socket = socket;
      this.in = in;
    }

    public InputStream getInputStream() {
      return in;
    }

    public OutputStream getOutputStream() {
      try {
        return socket.getOutputStream();
      } catch (IOException e) {
        return OutputStream.nullOutputStream();
      }
    }

    public void close() {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }
}
