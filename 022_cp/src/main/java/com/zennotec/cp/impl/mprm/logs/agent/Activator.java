/*
 * Publishes a log-collection service for a remote peer over the messaging layer. The activator
 * registers itself as the message handler for one message type on every tracked
 * CommunicationService. A message of that type gets a reply naming the debug archive. When the
 * peer opens a channel, processChannel runs on a pooled or new thread. It regenerates the archive
 * with an external script, checks the file name the peer sends, streams the file back, then closes
 * the channel and deletes the archive.
 */
package com.zennotec.cp.impl.mprm.logs.agent;

import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.Packet;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements MessageHandler, BundleActivator, ServiceTrackerCustomizer {

    /**
     * Message type this handler registers for in addingService, and the type processMessage uses
     * to begin its reply.
     */
    private static final String messageType = "mprm.logex.msg"; //$NON-NLS-1$
    private static final int BUFFER_SIZE = 1024;

    private BundleContext bc;
    private Logger log = null;

    /**
     * Uses this object as customizer, so addingService and removedService register and unregister
     * the handler as communication services appear and vanish.
     */
    private ServiceTracker tracker = null;
    private ServiceTracker threadPoolTracker;

    /**
     * The thread-pool tracker is opened before the communication tracker, because openChannel uses
     * threadPoolTracker without a null check once the handler is registered.
     */
    public void start(BundleContext bc) {
        this.bc = bc;
        this.log = new Logger(bc);
        threadPoolTracker = new ServiceTracker(bc, ThreadPoolManager.class.getName(), null);
        threadPoolTracker.open();
        tracker = new ServiceTracker(bc, CommunicationService.class.getName(), this);
        tracker.open();
    }

    /**
     * Closing the tracker calls removedService for each tracked service, which unregisters the
     * handler before the logger is closed.
     */
    public void stop(BundleContext bc) {
        tracker.close();
        tracker = null;
        if(threadPoolTracker != null) { threadPoolTracker.close(); }
        log.close();
        log = null;
    }

    /**
     * Only announces the archive name and does not create the file. The path comes from a system
     * property or defaults to the storage root plus debug-info.tgz; with no properties set that is
     * <cwd>/storage/debug-info.tgz. The reply is true followed by a one-element array holding just
     * "debug-info.tgz".
     */
    public void processMessage(Connection connection, Message message, Packet response) {
        String debugLogFile = System.getProperty("bje.cp.debuglogs.file");
        if(debugLogFile == null) {
            debugLogFile = new File(System.getProperty(
            "mbs.storage.root", "storage"), "debug-info.tgz").getAbsolutePath();
        }

        File f = new File(debugLogFile);
        try {
            Message respMsg = response.beginMessage(messageType);
            DataOutputStream out = respMsg.getOutput();
            try {
                out.writeBoolean(true);
                StringStreamer.writeStringArray(out, new String[]{f.getName()});
            } catch (Exception e) {
                Logger.error("Error processing logs message", e);
                writeError(out, e.getMessage());
            }
        } catch (IOException e) {
            Logger.error("Error creating message", e);
        }
    }

    /**
     * Moves script execution and upload off the calling thread; if no ThreadPoolManager is
     * tracked, a plain thread is started instead.
     */
    public void openChannel(Connection connection, Channel channel) {
        ThreadPoolManager threadPool = (ThreadPoolManager)threadPoolTracker.getService();
        ChannelProcessor chP = new ChannelProcessor(this, channel);
        if (threadPool != null) {
            threadPool.execute(chP, "mPRM Log Files Uploader"); //$NON-NLS-1$
        } else {
            new Thread(chP).start();
        }
    }

    /**
     * Channel protocol: read a name, then reply with byte 1 and the raw archive bytes, or byte 0
     * and an error string. No length is sent, so the peer sees the end of the data when the stream
     * closes.
     */
    void processChannel(Channel channel) {
        String debugLogFile = System.getProperty("bje.cp.debuglogs.file");
        if(debugLogFile == null) {
            debugLogFile = new File(System.getProperty(
            "mbs.storage.root", "storage"), "debug-info.tgz").getAbsolutePath();
        }
        File logs = new File(debugLogFile);

        // Removes an archive left by an earlier run, so the file sent below was produced by this
        // request's script.
        if (logs.exists()) {
            Logger.info("Delete previous logs"); //$NON-NLS-1$
            logs.delete();
        }

        // If generation fails, the error goes to the peer and the channel is closed before any
        // file name is read.
        try {
            createDebugLogFile(debugLogFile);
        } catch (Exception e) {
            Logger.error(new StringBuffer().append("Error creating ").append(debugLogFile).toString(), e); //$NON-NLS-1$
            writeError(channel.getOutputStream(), e.getMessage());
            channel.close();
            return;
        }

        File f = new File(debugLogFile);

        try {
            InputStream channelInput = channel.getInputStream();
            // The peer must send the bare name that processMessage reported. A mismatch gets an
            // error reply, and the outer finally still closes the channel and deletes the archive.
            String fileName = StringStreamer.readString(channelInput);
            if (!fileName.equals(f.getName())) {
                Logger.error("Requested file is wrong!"); //$NON-NLS-1$
                writeError(channel.getOutputStream(), "Requested file is wrong!"); //$NON-NLS-1$
                return;
            }
            InputStream in = null;
            OutputStream out = channel.getOutputStream();
            try {
                in = new FileInputStream(f);
                out.write(1);
                byte[] buff = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buff, 0, buff.length)) != -1) {
                    out.write(buff, 0, len);
                }
                out.flush();
            } catch (Exception e) {
                Logger.error("Error uploading logs", e); //$NON-NLS-1$
                writeError(out, e.getMessage());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception exc) {
                    }
                }
                try {
                    out.close();
                } catch (Exception exc) {
                }
            }
        } catch (Exception e) {
            Logger.error("Error processing channel", e); //$NON-NLS-1$
        } finally {
            // The archive is deleted after every request, whether it succeeded or not, so the next
            // channel always regenerates it.
            channel.close();
            f.delete();
        }
    }

    /**
     * Create debug-logs file using operating system specific script
     * for collecting debug logs.
     */
    private void createDebugLogFile(final String debugLogFile) throws Exception {
        if (Logger.isDebugOn()) { Logger.debug("createDebugLogFile("+debugLogFile+")"); }

        try {
            // The script writes to the target path plus ".tmp". The script path defaults to
            // /static/scripts/cp-debug.sh unless the property overrides it.
            String[] args = {
                    System.getProperty("bje.cp.debuglogs.script", "/static/scripts/cp-debug.sh"),
                    debugLogFile + ".tmp"};
            TerminalMonitoredProcess process = new TerminalMonitoredProcess(args, 50L, false, null);
            ((MonitoredProcess) process).waitFor();

            File logs = new File(debugLogFile + ".tmp");
            // The archive appears under its final name only after the script completes.
            logs.renameTo(new File(debugLogFile));

        } catch (Exception e) {
            // something went wrong - delete partially created files
            Logger.info("Delete partially created files...");
            File f = new File(debugLogFile + ".tmp");
            if (f.exists() && f.isFile()) {
                f.delete(); // delete temporary debug logs file
            }
            f = new File(debugLogFile);
            if (f.exists() && f.isFile()) {
                f.delete(); // delete debug logs file
            }
            // The original exception is not chained; only its message reaches processChannel,
            // which forwards it to the peer.
            throw new Exception("Failed to create debug log files. Reason: " + e.getMessage());
        }
    }

    /**
     * Error frame format: a 0 byte, then the message via StringStreamer. Write failures are logged
     * and swallowed so callers can still close their streams.
     */
    private void writeError(OutputStream out, String message) {
        try {
            out.write(0);
            StringStreamer.writeString(out, message);
        } catch (Exception e) {
            Logger.error("Error writing output", e); //$NON-NLS-1$
        }
    }

    /**
     * Returning the service makes the tracker keep tracking it; removedService later receives it
     * back.
     */
    public Object addingService(ServiceReference ref) {
        Object service = bc.getService(ref);
        if (service instanceof CommunicationService) {
            CommunicationService cs= (CommunicationService) service;
            cs.registerMessageHandler(this, new String[] {messageType});
        }
        return service;
    }

    public void modifiedService(ServiceReference ref, Object service) {
    }

    /**
     * ungetService releases the reference obtained by bc.getService in addingService.
     */
    public void removedService(ServiceReference ref, Object service) {
        if (service instanceof CommunicationService) {
            CommunicationService cs= (CommunicationService) service;
            cs.unregisterMessageHandler(this);
        }
        bc.ungetService(ref);
    }

}
