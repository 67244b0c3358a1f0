/*
 * Manual test that sends one colon-separated command frame to a fixed meter endpoint through an
 * SQIHandler and prints the data frames that come back. The constructor does all the work and
 * registers this object as the ProtocolRegistrar, so notify_Data is the only callback with output,
 * while the error, inband error and time callbacks do nothing.
 */
package com.zennotec.cp.app.energy.core.testing;

import com.zennotec.cp.app.energy.core.comm.DataFrame;
import com.zennotec.cp.app.energy.core.comm.ProtocolHandler;
import com.zennotec.cp.app.energy.core.comm.ProtocolRegistrar;
import com.zennotec.cp.app.energy.core.comm.SQIHandler;
import com.zennotec.cp.app.energy.core.error.ErrorHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Simple tester class.
 *
 */
public class PlainMUCTestbench implements ProtocolRegistrar {

    public static void main(String args[]) {
        new PlainMUCTestbench();
    }

    public PlainMUCTestbench() {
        String myIP = "";

        try {
            // The local address goes into each command frame as the reply target, together with
            // port 7654; it stays empty if the lookup fails.
            myIP = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        String mucAddress = "10.0.0.2";
        int mucPort = 7801;

        final String obisUEKCode = "100010801FF";

        final String uekSensAddress = "31.30.32.30.31.30.30.30.30.32.32.33.30.36.35.38";

        final String RANGE = "RANGE:1:1:"+uekSensAddress+":operator:operator:" + myIP + ":7654:0x0:0xFFFFFFFF:8181C78610FF:"+obisUEKCode;
        final String LAST = "LAST:1:1:"+uekSensAddress+":operator:operator:" + myIP + ":7654";
        final String TIMER = "TIMER:1:1:operator:operator:" + myIP + ":7654:on:10";


        // Set proper command here!
        String frame = LAST;

        // Registers the ErrorHandler singleton without an EnergyService, so the extractors'
        // reportError calls find an instance to log through.
        new ErrorHandler(null);
        ProtocolHandler isiHandler = new SQIHandler(/* ip */mucAddress, /* port */mucPort);
        isiHandler.register(this);

        System.out.println("Sending data...");
        isiHandler.sendData(frame);
    }

    public void notify_Data(DataFrame frame) {
        System.out.println("DATA_FRAME: " + frame);
    }

    public void notify_Error(String obisErrorNumber, String obisErrorText, String internalErrorNumber, String InternalErrorText) {
    }

    public void notify_InbandError(String internalErrorNumber, String InternalErrorText) {
    }

    public void notify_MucTime(String time) {
    }
}
