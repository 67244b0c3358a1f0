/*
 * A ZipOutputStream that records each entry given to putNextEntry; the first finish or close adds
 * META-INF/manifest.mf with a Config-Checksum line and a Panel-Version line taken from the
 * constructor, each ending in CRLF. The checksum sums the recorded CRCs with long wraparound and
 * XORs the result with NUM, or is OK_CRC when exportCRC is false.
 */
package com.zennotec.cp.sys.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CPZipOutputStream2 extends ZipOutputStream {

	private boolean isFinalized = false;

	private static final long NUM = 6879525576774035121L, OK_CRC = -6554500159631137264L;
	
	private Vector entries = new Vector();

	private boolean exportCRC;

	private String version;
	
	public CPZipOutputStream2(OutputStream out, boolean exportCRC, String ver) {
		super(out);
		this.exportCRC = exportCRC;
		version = ver;
	}

	public CPZipOutputStream2(OutputStream out, String ver) {
		this(out, true, ver);
	}

	public void close() throws IOException {
		if (!isFinalized)
			includeChecksum();
		super.close();
	}

	public void finish() throws IOException {
		if (!isFinalized)
			includeChecksum();
		super.finish();
	}
	
	public void putNextEntry(ZipEntry e) throws IOException {
		super.putNextEntry(e);
		entries.add(e);
	}
	
	private void includeChecksum() throws IOException {
		ZipEntry mf = new ZipEntry("META-INF/manifest.mf");
		// putNextEntry closes the last data entry so that its CRC is set before the sum; the
		// manifest entry is skipped in the sum because its own CRC is not yet set.
		putNextEntry(mf);
		flush();
		String mfLine = "Config-Checksum: " + calculateCrc(mf) + "\r\n";
		write(mfLine.getBytes());
		String verLine = "Panel-Version: " + version + "\r\n";
		write(verLine.getBytes());
		closeEntry();
		isFinalized=true;
	}

	private long calculateCrc(ZipEntry mf) {
		
		if (!exportCRC)
			return OK_CRC;
		
		long crc = 0;
		for (int i=0;i<entries.size();i++) {
			ZipEntry en = (ZipEntry)entries.elementAt(i);
			if (en!=mf)
				crc+=en.getCrc();
		}
		crc^=NUM;
		return crc;
	}

}
