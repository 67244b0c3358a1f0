package com.zennotec.cp.impl.app.datalogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.cp.app.alarmclock.impl.AlarmClockTest;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.datalogger.DataLoggerApp;
import com.zennotec.cp.app.datalogger.data.ChannelListener;
import com.zennotec.cp.app.datalogger.data.SubChannelData;
import com.zennotec.cp.app.gui.Gui;
import com.zennotec.cp.app.gui.additional.KDataLogger;
import com.zennotec.cp.impl.gui.alarmclock.AlarmClockGUITest;
import com.zennotec.cp.launcher.Panel;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.utils.ConfigDBUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The data logger (CP-LOG, 016) as the launcher starts it, with its screen (111): data point values
 * of a channel's graph are logged, stored and shown.
 */
public class DataLoggerTest {

  /**
   * A one-slot array, so that the anonymous listener can hand the latest data back to the test
   * thread.
   */
  private final SubChannelData[][] shown = new SubChannelData[1][];

  /**
   * Removes the instance after each test, so the next create() builds CP-LOG anew from the saved
   * configuration.
   */
  @After
  public void delete() {
    Panel.service(ApplicationManager.class).deleteApplication("CP-LOG", -1);
  }

  /**
   * CP-LOG with channel 1 ("Temp", one graph) logging data point 2 on group address 1/2/40; data point 1 on
   * 1/2/41 exports the channels to the USB stick.
   */
  public static DataLoggerApp create() throws Exception {
    // Data type 5 is an unsigned byte read as percent; the value byte 153 is 153 of 255, which is
    // the 60 the tests expect.
    ConfigNode config = AlarmClockTest.node("CP-LOG", "$DP1_DATATYPE", Byte.valueOf((byte) 5),
        "$DP2_DATATYPE", Byte.valueOf((byte) 5), "EXPORT_PATH", "USB");
    ConfigNode dps = AlarmClockTest.node("DATA_POINTS");
    dps.addChild(AlarmClockTest.node("DP1", "$ADDR0", "knx://1/2/41", "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)));
    dps.addChild(AlarmClockTest.node("DP2", "$ADDR0", "knx://1/2/40", "$FLAGS", Integer.valueOf(0x04 | 0x10 | 0x40 | 0x03)));
    config.addChild(dps);
    config.addChild(AlarmClockTest.node("CHANNEL1", "CH_NAME", "Temp", "CH_UNIT", "C", "GRAPH_NAME1", "Room"));
    Gui.start();
    // Saved under the key "CP-LOG_-1" before createApplication, because the application is built
    // from this stored configuration.
    ConfigDBUtils.saveConfig(new String[] {"CP-LOG_-1"}, config);
    ApplicationManager manager = Panel.service(ApplicationManager.class);
    manager.createApplication("CP-LOG", -1);
    return (DataLoggerApp) manager.getApplication("CP-LOG", -1);
  }

  @Test
  public void aValueOnTheChannelsDataPointIsLoggedStoredAndShown() throws Exception {
    DataLoggerApp logger = create();
    KDataLogger graph = AlarmClockGUITest.find(AlarmClockGUITest.screen((ApplicationService) logger), KDataLogger.class).get(0);
    assertEquals("Room", logger.getChannels()[0].getSubChannels()[0].getName());
    logger.getChannels()[0].addChannelListener(new ChannelListener() {
      public void channelValuesChanged(SubChannelData[] data, String displayMin, String displayMax) {
        shown[0] = data;
      }
    });

    Panel.service(DPProtocolCommunicator.class).sendGroupValueWrite("1/2/40", new byte[] {(byte) 153}, 3, null, null);
    // Waits up to 50 × 100 ms = 5 s for a non-empty value list, then lets the assert report what
    // arrived.
    for (int i = 0; i < 50 && (shown[0] == null || shown[0][0].values.length == 0); i++) {
      Thread.sleep(100); // the bus echoes on its own thread (the channel's timer shows it too)
    }
    assertArrayEquals(new double[] {60}, shown[0][0].values, 0);
    File db = new File(System.getProperty("mbs.storage.root"), "datalogger/CHANNEL1_GRAPH1_all.db");
    // The channel's graph 1 is stored as a text file whose last line ends with the value after a
    // ';'.
    assertTrue(new String(Files.readAllBytes(db.toPath())).endsWith(";60.0\n"));
    Gui.call(() -> null); // the view takes the values on the GUI thread
    assertArrayEquals(new double[] {60}, graph.getValues(0), 0);
  }

  @Test
  public void dataPoint1ExportsTheChannelAsCsvToTheStick() throws Exception {
    // the USB stick (a device): a folder of the run folder, without an export
    File stick = new File(Panel.context().getProperty("cp.run.dir"), "dev/disk/usbdisk-part1");
    // Earlier exports are deleted first, so a file left by another run cannot satisfy the check.
    stick.mkdirs();
    FilenameFilter exports = (dir, name) -> name.startsWith("loggerData_Temp_") && name.endsWith(".csv");
    for (File f : stick.listFiles(exports)) {
      f.delete();
    }
    create();
    DPProtocolCommunicator bus = Panel.service(DPProtocolCommunicator.class);
    bus.sendGroupValueWrite("1/2/40", new byte[] {(byte) 153}, 3, null, null);
    // The value must be logged before data point 1 starts the export, or the CSV would hold no 60.
    Thread.sleep(500); // the bus echoes on its own thread
    bus.sendGroupValueWrite("1/2/41", new byte[] {1}, 3, null, null);
    String csv = null;
    // Reads the last matching file on each round until it holds the value, for at most 5 s.
    for (int i = 0; i < 50 && (csv == null || !csv.contains(", 60.0")); i++) {
      Thread.sleep(100); // the export runs on the thread pool
      for (File f : stick.listFiles(exports)) {
        csv = new String(Files.readAllBytes(f.toPath()));
      }
    }
    assertTrue(String.valueOf(csv), csv != null && csv.startsWith("Temp Room, Time Stamp, Value\n") && csv.contains(", 60.0"));
  }
}
