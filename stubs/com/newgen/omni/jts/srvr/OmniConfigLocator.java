/* Stand-in for the vendor transaction-server library, which cannot be had: the locator of the configuration, cache and
   log folders, here read from system properties: ispack.config.dir (default: src/main/resources of the working
   directory if it exists, else the working directory), ispack.cache.dir (default: java.io.tmpdir) and ispack.log.dir. */
package com.newgen.omni.jts.srvr;

import java.io.File;

public class OmniConfigLocator
{
	private static final OmniConfigLocator instance = new OmniConfigLocator();
	private static volatile String config, cache, logs;

	static { loadProperty(); }

	public static OmniConfigLocator getInstance() { return instance; }

	public static void loadProperty()
	{
		File res = new File("src" + File.separator + "main" + File.separator + "resources");
		config = System.getProperty("ispack.config.dir", res.isDirectory() ? res.getAbsolutePath() : new File("").getAbsolutePath());
		cache = System.getProperty("ispack.cache.dir", System.getProperty("java.io.tmpdir"));
		logs = System.getProperty("ispack.log.dir");
	}

	/** True when the configuration folder exists. */
	public boolean getStatus() { return new File(config).isDirectory(); }

	/** True when a log folder is configured (ispack.log.dir). */
	public boolean getStatusOmniLogsLocator() { return logs != null; }

	/** The folder for a key, without a trailing separator (the callers add one), or null for an unknown key. */
	public String getLocation(String key)
	{
		switch (key) {
			case "Omni_Config_Location": return config;
			case "Omni_Cache_Location": return cache;
			case "Omni_Logs_Location": return logs;
			default: return null;
		}
	}
}
