/*
 * Tests the debug-log export over a real TCP connection of the panel's communication service,
 * bound and reached on one free loopback port. Set-up writes a small shell script and points the
 * two system properties at it and at the archive path. A client first asks for the archive's name
 * with a request message, then opens a channel of the same type. It writes that name and reads a
 * status byte, followed either by the archive bytes or by an error string. The properties are
 * process-wide, so teardown clears them again.
 */
package com.zennotec.cp.impl.mprm.logs.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.Channel;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Connection;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.util.externalizable.StringStreamer;
import com.zennotec.cp.launcher.Panel;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The debug-log export, asked for as the remote management side does: the "mprm.logex.msg"
 * message names the archive, then a channel of that type streams it. The archive is made by the
 * script that the setting "bje.cp.debuglogs.script" names (here a small one of the test's).
 */
public class LogExportTest {

    /**
     * One type string serves both the name request message and the streaming channel.
     */
    private static final String TYPE = "mprm.logex.msg";

    private File dir;
    private File archive;
    private Binding binding;
    private Connection connection;

    @Before
    public void connect() throws Exception {
        // Script and archive share one temporary directory; teardown deletes only the script, so
        // the directory can only be removed if the archive is already gone.
        dir = Files.createTempDirectory("logex").toFile();
        archive = new File(dir, "debug-info.tgz");
        File script = new File(dir, "cp-debug.sh");
        // The script writes one line into the path given as its first argument; the export test
        // expects exactly this line, with its newline, as the streamed content.
        Files.write(script.toPath(), "#!/bin/sh\necho \"logs of the panel\" > \"$1\"\n".getBytes());
        // Without the execute bit the script file could not be started directly by its path.
        script.setExecutable(true);
        System.setProperty("bje.cp.debuglogs.file", archive.getAbsolutePath());
        System.setProperty("bje.cp.debuglogs.script", script.getAbsolutePath());

        CommunicationService cs = Panel.service(CommunicationService.class);
        int port;
        // Port 0 lets the system choose a free port; the socket is closed at once so the service
        // can bind that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The connection targets the loopback address on the port just bound, so the test talks to
        // the panel's own service.
        binding = cs.bind("tcp://:" + port);
        connection = cs.openConnection("tcp://127.0.0.1:" + port);
    }

    @After
    public void close() {
        connection.close();
        binding.close();
        System.clearProperty("bje.cp.debuglogs.file");
        System.clearProperty("bje.cp.debuglogs.script");
        // The archive is not deleted here: the tests assert it is already gone, and File.delete on
        // a non-empty directory just returns false.
        new File(dir, "cp-debug.sh").delete();
        dir.delete();
    }

    @Test
    public void exportSendsTheDebugLogs() throws Exception {
        // The name must match before the channel is asked for it, since a different name is
        // refused.
        assertEquals(archive.getName(), askName());

        Channel channel = connection.openChannel(TYPE);
        // The request on the channel is just the file name, written in StringStreamer's string
        // format.
        StringStreamer.writeString(channel.getOutputStream(), archive.getName());
        InputStream in = channel.getInputStream();
        // Status byte 1 means success; everything after it up to the end of the stream is the
        // archive.
        assertEquals(1, in.read());
        assertEquals("logs of the panel\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        channel.close();
        // The archive is removed after the transfer, possibly later than the channel close, so
        // this polls.
        waitDeleted();
    }

    @Test
    public void aWrongFileNameIsRefused() throws Exception {
        Channel channel = connection.openChannel(TYPE);
        StringStreamer.writeString(channel.getOutputStream(), "other.tgz");
        InputStream in = channel.getInputStream();
        // Status byte 0 is followed by the error text instead of file data.
        assertEquals(0, in.read());
        assertEquals("Requested file is wrong!", StringStreamer.readString(in));
        channel.close();
        waitDeleted();
    }

    @Test
    public void aFailingScriptGivesAnError() throws Exception {
        // The setting is changed after set-up, so this test expects the script setting to be read
        // when the request arrives; teardown clears it anyway.
        System.setProperty("bje.cp.debuglogs.script", new File(dir, "missing.sh").getAbsolutePath());
        Channel channel = connection.openChannel(TYPE);
        StringStreamer.writeString(channel.getOutputStream(), archive.getName());
        // Only the failure status is checked, and no archive may have been made.
        assertEquals(0, channel.getInputStream().read());
        channel.close();
        assertFalse(archive.exists());
    }

    private String askName() throws Exception {
        // send returns the response message, whose input stream holds the reply fields in order.
        Message response = connection.createMessage(TYPE, true).send();
        DataInputStream in = response.getInput();
        // Reply layout: a success flag, a count that must be 1, then the one file name.
        assertTrue(in.readBoolean());
        assertEquals(1, in.readInt());
        return StringStreamer.readString(in);
    }

    private void waitDeleted() throws InterruptedException {
        // A three-second deadline checked every 20 ms, about 150 checks at most.
        long end = System.currentTimeMillis() + 3000;
        while (archive.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The final check runs after the loop, so a deadline hit with the file present fails with
        // this message.
        assertFalse("archive left behind", archive.exists());
    }
}
