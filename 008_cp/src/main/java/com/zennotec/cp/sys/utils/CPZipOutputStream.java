/*
 * A ZipOutputStream that records every entry passed to putNextEntry and, on the first finish or
 * close, appends a META-INF/manifest.mf entry holding a Config-Checksum line. The checksum is the
 * sum of the recorded entries' CRCs, wrapping on long overflow and XORed with NUM, or the constant
 * OK_CRC when exportCRC is false.
 */
package com.zennotec.cp.sys.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CPZipOutputStream extends ZipOutputStream {

	private boolean isFinalized = false;

	private static final long NUM = 2182931844201001696L, OK_CRC = 2182931254289320570L;
	
	private Vector entries = new Vector();

	private boolean exportCRC;
	
	public CPZipOutputStream(OutputStream out, boolean exportCRC) {
		super(out);
		this.exportCRC = exportCRC;
	}

	public CPZipOutputStream(OutputStream out) {
		this(out, true);
	}

	public void close() throws IOException {
		// isFinalized stops a second manifest, since ZipOutputStream.close itself calls finish.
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
		// Opening the manifest entry first closes the previous entry, which fills in its CRC
		// before calculateCrc reads it.
		putNextEntry(mf);
		flush();
		String mfLine = "Config-Checksum: " + calculateCrc(mf);
		write(mfLine.getBytes());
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
