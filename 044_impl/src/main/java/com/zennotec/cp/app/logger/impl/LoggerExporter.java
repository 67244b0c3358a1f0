package com.zennotec.cp.app.logger.impl;

import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class LoggerExporter {

	Activator activator;
	LoggerWrapper wrapper;
	OutputStream os;
	FSMount mount;

	LoggerExporter(Activator activator, LoggerWrapper wrapper) {
		this.activator = activator;
		this.wrapper = wrapper;
	}

	OutputStream getExportStream(String shareName, String fileName, 
			String prefix, boolean deleteOld) throws IOException {
		
		// A stream and mount left from a previous export are released first; failures are ignored
		// so a new export can still start.
		if (os != null) try {
			os.close();
		} catch (Exception e) { }
		
		if (mount != null) try {
			mount.unmount();
			mount = null;
		} catch (Exception e) { }
		
		FSMountManager fsmm = activator.getMountManager();
		if (fsmm == null) 
			throw new IOException("Mount manager not available!");

		// "USB" and "SD" map to local storage in any letter case; any other name is looked up as a
		// network share in the file browser properties.
		if (shareName.equalsIgnoreCase("USB")) {
			mount = fsmm.mountUSBStorage(Activator.APP_TYPES[0]);
		}
		else if (shareName.equalsIgnoreCase("SD")) {
			mount = fsmm.mountSDCardStorage(Activator.APP_TYPES[0]);
		}
		else {

			String shareFullName = wrapper.getPropertyFromFileBrowser(shareName,
			"NET_SHARE_PATH");

			String userName = wrapper.getPropertyFromFileBrowser(shareName,
			"NET_SHARE_USER");

			String password = wrapper.getPropertyFromFileBrowser(shareName,
			"NET_SHARE_PWD");

			mount = fsmm.mountNetShare(shareFullName, userName, password,
					Activator.APP_TYPES[0]);
		}
		
		// Deletes only plain files in the export file's parent folder whose names start with
		// prefix, before the new file is opened.
		if (deleteOld) {
			File lp = mount.getLocalPath();
			File exportFile = new File(lp, fileName);
			File parent = exportFile.getParentFile();
			if (parent.isDirectory()) {
				File[] files = parent.listFiles();
				// listFiles can return null on an I/O error even for a directory.
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile() && files[i].getName().startsWith(
							prefix)) {
						files[i].delete();
					}
				}
			}
		}
		
		// The stream and the mount are kept so close or the next export call can release them.
		os = mount.openOutput(fileName);
		return os;
	}

	void close() {
		if (os != null) try {
			os.close();
		} catch (IOException ex) { }
		
		// The mount field is cleared only when unmounting succeeds, so a failed unmount is retried
		// next time.
		if (mount != null) try {
			mount.unmount();
			mount = null;
		} catch (IOException ex1) { 
			Logger.error("Error unmounting export drive!", ex1);
		}
	}
}
