/*
 * Writes a zip archive that ends with a META-INF/manifest.mf entry holding one number. That number
 * is derived from the CRCs of all earlier entries, or is the fixed OK_CRC when CRC export is off.
 * Each entry that passes through putNextEntry is remembered, so the manifest can be built when the
 * stream is finished or closed.
 */
package com.zennotec.cp.impl.app.mobile;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MobileDBZipOutputStream extends ZipOutputStream
{	
	public static final long NUM    = 3903822905193196855L;
	public static final long OK_CRC = 7882539422148211576L;

	private boolean   isFinalized = false;
	private Vector    entries = new Vector();
	private boolean   exportCRC;

	public MobileDBZipOutputStream(OutputStream os, boolean crc)
	{
		super(os);
		exportCRC = crc;
	}

	public void close() throws IOException
	{
		// super.close() calls finish(), which sees isFinalized and does not add a second manifest.
		if(!isFinalized)
		{
			includeManifest();
		}

		super.close();
	}

	public void finish() throws IOException
	{
		if(!isFinalized)
		{
			includeManifest();
		}

		super.finish();
	}

	public void putNextEntry(ZipEntry e) throws IOException
	{
		super.putNextEntry(e);
		entries.add(e);
	}

	private void includeManifest() throws IOException 
	{
		ZipEntry mf = new ZipEntry("META-INF/manifest.mf");
		// Opening the manifest entry closes the previous entry, which fills in its CRC before
		// calculateCrc reads it.
		putNextEntry(mf);
		flush();
		String crcLine = "" + calculateCrc(mf) + "\r\n";
		write(crcLine.getBytes());
		closeEntry();
		isFinalized = true;
	}

	private long calculateCrc(ZipEntry mf) 
	{
		if(!exportCRC) 
		{ 
			return OK_CRC; 
		}
		
		long crc = 0;
		
		for(int i = 0; i < entries.size(); i++) 
		{			
			ZipEntry en = (ZipEntry) entries.elementAt(i);
			
			if(en != mf)
			{
				// The manifest itself is skipped. For example, two entries with CRCs 10 and 20
				// give 30, which is then XORed with NUM.
				crc += en.getCrc();
			}
		}
		
		crc ^= NUM;
		
		return crc;
	}
}
