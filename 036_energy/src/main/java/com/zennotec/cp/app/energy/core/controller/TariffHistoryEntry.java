/*
 * Stores one tariff snapshot: a timestamp and an array of rates, kept by reference. It is written
 * and read in a binary layout of the timestamp millis as a long, the rate count as an int, then
 * each rate as a double. The streams passed in must be DataOutputStream or DataInputStream, or the
 * cast throws ClassCastException. readTariffHistory builds an empty instance through the private
 * constructor and fills it with readObject.
 */
package com.zennotec.cp.app.energy.core.controller;

import com.zalnoren.util.io.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class TariffHistoryEntry implements Externalizable {
	
	private Date timeStamp;
	private double[] rates;
	
	private TariffHistoryEntry() {
	}
	
	public TariffHistoryEntry(Date timeStamp, double[] rates) {
		this.timeStamp = timeStamp;
		this.rates = rates;
	}
	
	/**
	 * Rates {0.2, 0.15} print as "[ 0.200 0.150 ]".
	 */
	public String toString() {
		DecimalFormat f3 = new DecimalFormat("0.000");
		String returnee = "[ ";
		for (int i=0; i<this.rates.length;i++) {
			returnee = returnee+f3.format(this.rates[i])+" ";
		}
		returnee = returnee+"]";
		return returnee;
	}
	
	public Date getTimeStamp() {
		return this.timeStamp;
	}
	
	/**
	 * The index is 1-based: index 1 returns rates[0], and 0 throws ArrayIndexOutOfBoundsException.
	 */
	public double getSingleRate(int index) {
		return this.rates[index-1];
	}
	
	public int getRatesCount() {
		return this.rates.length;
	}
	
	public static TariffHistoryEntry readTariffHistory(InputStream is) throws IOException {
		TariffHistoryEntry returner = new TariffHistoryEntry();
		returner.readObject(is);
		return returner;
	}

	public void writeObject(OutputStream os) throws IOException {
		DataOutputStream dos = (DataOutputStream)os;
		dos.writeLong(this.timeStamp.getTime());
		dos.writeInt(this.rates.length);
		for (int i=0;i<this.rates.length;i++) {
			dos.writeDouble(this.rates[i]);
		}
	}

	public void readObject(InputStream is) throws IOException {
		DataInputStream dis = (DataInputStream)is;
		this.timeStamp = new Date(dis.readLong());
		int length = dis.readInt();
		this.rates = new double[length];
		for (int i=0;i<this.rates.length;i++) {
			this.rates[i] = dis.readDouble();
		}
	}
}
