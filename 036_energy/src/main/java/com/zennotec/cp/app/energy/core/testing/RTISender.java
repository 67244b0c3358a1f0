/*
 * Lazily created singleton that pushes one RTI_DATA line per call to the remote endpoint named in
 * Settings. send opens a fresh socket each time, turns each cost and consumption pair of the value
 * frame into text, writes them colon-separated and then closes the socket. The id counter numbers
 * the messages and is the only state kept between calls.
 */
package com.zennotec.cp.app.energy.core.testing;

import com.zennotec.cp.app.energy.core.config.Settings;
import com.zennotec.cp.app.energy.core.controller.ValueFrame;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends the RTI data out to an external energy client.
 *
 */
public class RTISender {
    
    /**
     * Message number; starts at 1 and advances only after a send completes, so after an
     * IOException the next message reuses the same number.
     */
    private int id = 1;
    
    private RTISender() {
    }
    
    private static RTISender myReference;
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized RTISender getInstance() {
        if (RTISender.myReference == null)
            RTISender.myReference = new RTISender();
            
        return RTISender.myReference;
    }
    
    public void send(ValueFrame frame, int energyType, int period) {
        
        try {
            
            // Resolved on every call; a host that cannot be resolved raises UnknownHostException,
            // which is an IOException and so is only printed.
            InetAddress inetAddress = InetAddress.getByName(Settings.RTI_REMOTE_IP);
            inetAddress.getAddress();
            int port = Settings.RTI_REMOTE_PORT;
            System.out.println("Sending to :"+inetAddress.getHostAddress()+":"+port);
            
            Socket socket = new Socket(inetAddress, port);
            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            
            String currentMomentaryCosts;
            String currentMomentaryConsumption;
            
            // Momentary validity is a null check, while the other three pairs use isInvalid(); in
            // each case the cost is sent as INVALID together with its consumption, even when the
            // cost value itself is set.
            if (frame.momentaryConsumption == null) {
                currentMomentaryCosts = "INVALID";
                currentMomentaryConsumption = "INVALID";
            } else {
                // Float and Double toString give forms such as "12.5", or "1.0E-4" for a
                // consumption of 0.0001.
                currentMomentaryCosts = Float.valueOf(frame.momentaryCosts).toString();
                currentMomentaryConsumption = Double.valueOf(frame.momentaryConsumption.getValue()).toString();
            }

            String currentTotalCosts;
            String currentTotalConsumption;

            if (frame.totalConsumption.isInvalid()) {
                currentTotalCosts = "INVALID";
                currentTotalConsumption = "INVALID";
            } else {
                currentTotalCosts = Float.valueOf(frame.totalCosts).toString();
                currentTotalConsumption = Double.valueOf(frame.totalConsumption.getValue()).toString();
            }

            String currentPreTotalCosts;
            String currentPreTotalConsumption;

            if (frame.preTotalConsumption.isInvalid()) {
                currentPreTotalCosts = "INVALID";
                currentPreTotalConsumption = "INVALID";
            } else {
                currentPreTotalCosts = Float.valueOf(frame.preTotalCosts).toString();
                currentPreTotalConsumption = Double.valueOf(frame.preTotalConsumption.getValue()).toString();
            }

            String currentPreRelativeCosts;
            String currentPreRelativeConsumption;

            if (frame.preRelativeConsumption.isInvalid()) {
                currentPreRelativeCosts = "INVALID";
                currentPreRelativeConsumption = "INVALID";
            } else {
                currentPreRelativeCosts = Float.valueOf(frame.preRelativeCosts).toString();
                currentPreRelativeConsumption = Double.valueOf(frame.preRelativeConsumption.getValue()).toString();
            }

            // Seventeen fields follow the tag, with no trailing newline; for the first message
            // with energyType 2 and period 0 the line begins "RTI_DATA:1:2:0:".
            wr.write(
                "RTI_DATA:" +
                    id + ":" +
                    energyType + ":" +
                    period + ":" +
                    currentMomentaryCosts + ":" +
                    currentMomentaryConsumption + ":" +
                    currentTotalCosts + ":" +
                    currentTotalConsumption + ":" +
                    frame.tariffIndex + ":" +
                    frame.tariffRate + ":" +
                    frame.tariffTimeout + ":" +
                    frame.tariffTendency + ":" +
                    currentPreTotalCosts + ":" +
                    currentPreTotalConsumption + ":" +
                    currentPreRelativeCosts + ":" +
                    currentPreRelativeConsumption + ":" +
                    frame.consumptionSetpoint + ":" +
                    frame.consumptionRelativeSetpoint);
            // Flushing pushes the buffered text onto the socket before it closes; because no
            // terminator is written, the receiver sees the end of the message only when the
            // connection closes.
            wr.flush();
            
            socket.close();
            
            this.id++;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
