/*
 * Tests the firmware-update control unit by registering a proxy FirmwareHandler at the highest
 * service ranking, so the unit hands the image to it instead of the panel's handler. The proxy
 * records the path it gets and reads that file's bytes, then returns the code held in result. Each
 * test invokes "update.firmware" with a file URI and checks the recorded path and bytes, the
 * thrown error, or which files remain in the storage folder. Teardown removes the proxy and
 * registers the panel's handler again.
 */
package com.zennotec.cp.impl.mprm.update.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.firmware.FirmwareHandler;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.welnetra.services.cu.spi.ManagedControlUnit;

/**
 * The firmware-update control unit, driven as the remote management side does: the image is
 * downloaded from the URL into the storage folder and handed to the FirmwareHandler (here one that
 * records the image instead of flashing it).
 */
public class FirmwareUpdateCUTest {

    /**
     * JUnit 4 makes a new instance per test method, so these fields start as null and 0 in every
     * test.
     */
    private ServiceRegistration handlerReg;
    private String flashedPath;
    private byte[] flashedBytes;
    /**
     * Code the proxy returns from updateOSImage; left at 0 except in the failed-flash test, which
     * sets 3.
     */
    private int result;

    @Before
    public void registerHandler() {
        Hashtable props = new Hashtable();
        // Integer.MAX_VALUE ranking puts this registration above any other FirmwareHandler when
        // the unit looks one up.
        props.put(Constants.SERVICE_RANKING, Integer.valueOf(Integer.MAX_VALUE));
        FirmwareHandler handler = (FirmwareHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {FirmwareHandler.class}, (proxy, method, args) -> {
                    // Only updateOSImage is recorded; any other method called on the proxy returns
                    // null.
                    if (method.getName().equals("updateOSImage")) {
                        flashedPath = (String) args[0];
                        // The bytes are read during the call, because the failed-flash case
                        // deletes the image afterwards.
                        flashedBytes = Files.readAllBytes(new File(flashedPath).toPath());
                        return Integer.valueOf(result);
                    }
                    return null;
                });
        handlerReg = Panel.context().registerService(FirmwareHandler.class.getName(), handler, props);
    }

    /** The file browser, the import and the settings keep the handler added last: the panel's is added again. */
    @After
    public void unregisterHandler() {
        handlerReg.unregister();
        // Panel.service runs after the proxy is unregistered, so it resolves to the panel's own
        // handler.
        Panel.context().registerService(FirmwareHandler.class.getName(), Panel.service(FirmwareHandler.class), null);
    }

    @Test
    public void updateFirmwareDownloadsTheImageAndFlashesIt() throws Exception {
        byte[] image = new byte[5000];
        for (int i = 0; i < image.length; i++) {
            // The cast wraps i to a repeating 0..255 byte pattern, for example 200 becomes -56 and
            // 256 becomes 0, so a shifted or truncated copy fails the array comparison.
            image[i] = (byte) i;
        }
        File source = File.createTempFile("os-image", ".bin");
        Files.write(source.toPath(), image);
        try {
            // A successful update returns null; the argument is the source file's "file:" URI
            // string.
            assertNull(unit().invokeAction("update.firmware", source.toURI().toString()));
            // The handler must get the downloaded copy in the storage folder, not the source file.
            assertEquals(imageFile().getAbsolutePath(), flashedPath);
            assertArrayEquals(image, flashedBytes);
        } finally {
            source.delete();
            // After success the image stays in the storage folder, so the test removes it itself.
            imageFile().delete();
        }
    }

    @Test
    public void aFailedFlashDeletesTheImage() throws Exception {
        File source = File.createTempFile("os-image", ".bin");
        Files.write(source.toPath(), new byte[] {1, 2, 3});
        // A non-zero code from the handler is expected to turn into an exception naming that code.
        result = 3;
        try {
            unit().invokeAction("update.firmware", source.toURI().toString());
            fail("no error for result code 3");
        } catch (Exception e) {
            assertEquals("Firmware update finished with code: 3", e.getMessage());
        } finally {
            source.delete();
        }
        // A recorded path shows the flash was really attempted before the image was removed.
        assertNotNull(flashedPath);
        assertFalse(imageFile().exists());
    }

    @Test
    public void aFailedDownloadLeavesNoImage() throws Exception {
        // The nanoTime suffix makes the name very unlikely to exist, so the download fails.
        File missing = new File(System.getProperty("java.io.tmpdir"), "no-such-image-" + System.nanoTime());
        try {
            unit().invokeAction("update.firmware", missing.toURI().toString());
            fail("no error for a missing image");
        } catch (Exception e) {
            // The handler must not be reached when the download fails.
            assertNull(flashedPath);
        }
        assertFalse(imageFile().exists());
        // The test expects neither the image nor a ".tmp" file beside it after a failed download.
        assertFalse(new File(imageFile().getPath() + ".tmp").exists());
    }

    @Test
    public void unknownActionsAndArgumentsAreRefused() throws Exception {
        ManagedControlUnit unit = unit();
        assertEquals("FirmwareUpdate", unit.getId());
        assertEquals("osgi.firmware.update", unit.getType());
        try {
            unit.invokeAction("reboot", "x");
            fail();
        } catch (IllegalArgumentException e) {
            // The refusal message must name the unknown action.
            assertTrue(e.getMessage().contains("reboot"));
        }
        try {
            // The URL argument must be a String; an Integer is refused with this exact message.
            unit.invokeAction("update.firmware", Integer.valueOf(1));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Argument must be a string", e.getMessage());
        }
        // the refused argument does not leave the unit busy
        try {
            unit.invokeAction("update.firmware", Integer.valueOf(1));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Argument must be a string", e.getMessage());
        }
    }

    private static ManagedControlUnit unit() throws Exception {
        BundleContext bc = Panel.context();
        // The filter picks the unit by its control id; getServiceReferences returns null, not an
        // empty array, when nothing matches.
        ServiceReference[] refs = bc.getServiceReferences(ManagedControlUnit.class.getName(),
                "(mbs.control.id=FirmwareUpdate)");
        assertNotNull("firmware update control unit not registered", refs);
        return (ManagedControlUnit) bc.getService(refs[0]);
    }

    /** Where the agent puts the downloaded image. */
    private static File imageFile() {
        // Defaults are the working directory and "imageFile"; the absolute form matches the
        // absolute path the handler receives.
        return new File(System.getProperty("mbs.storage.root", "."),
                System.getProperty("os.image.update.filename", "imageFile")).getAbsoluteFile();
    }
}
