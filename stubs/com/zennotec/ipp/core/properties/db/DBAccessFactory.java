// Stand-in for the project editor's (host program) DBAccessFactory: its database of localized texts
// is read here from the folder the path names, as files <dir>/<cfgName>_<locale>.properties.
package com.zennotec.ipp.core.properties.db;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.LocalizationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DBAccessFactory {
	private static final String EXT = ".properties";

	public static IDBAccess getDao(final String path, int version) {
		return new IDBAccess() {
			public List<UTF8Properties> getAll(String cfgName, String locale) {
				List<UTF8Properties> res = new ArrayList<UTF8Properties>();
				File[] dirs = new File(path).listFiles();
				if (dirs == null)
					return res;
				Arrays.sort(dirs);
				for (File dir : dirs) {
					String[] names = dir.list();
					if (names == null)
						continue;
					Arrays.sort(names);
					for (String name : names) {
						int sep = name.lastIndexOf('_');
						if (sep < 0 || !name.endsWith(EXT))
							continue;
						String cfg = name.substring(0, sep);
						String loc = name.substring(sep + 1, name.length() - EXT.length());
						if ((cfgName == null || cfgName.isEmpty() || cfgName.equals(cfg))
								&& (locale == null || locale.isEmpty() || locale.equals(loc))) {
							UTF8Properties props = new UTF8Properties();
							LocalizationUtil.loadProps(props, new File(dir, name));
							props.cfgName = cfg;
							props.locale = loc;
							props.dir = dir.getName();
							res.add(props);
						}
					}
				}
				return res;
			}

			public void close() {
			}
		};
	}
}
