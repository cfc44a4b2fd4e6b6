/* Stand-in for the vendor's common logger, which cannot be had: appends log lines to files
   <ispack.log.dir, default java.io.tmpdir/ispack-logs>/<folder>/<cabinet>/<kind>_<yyyyMMdd>.log. Never throws. */
package com.newgen.commonlogger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NGUtil
{
	public static void writeErrorLog(String cab, String folder, Throwable e) { write(cab, folder, "error", null, e); }

	public static void writeErrorLog(String cab, String folder, String msg, Throwable e) { write(cab, folder, "error", msg, e); }

	public static void writeErrorLog(String cab, String folder, String msg) { write(cab, folder, "error", msg, null); }

	public static void writeConsoleLog(String cab, String folder, String msg) { write(cab, folder, "console", msg, null); }

	public static void writeApiConsoleLog(String cab, String folder, String msg) { write(cab, folder, "apiconsole", msg, null); }

	public static void writeXmlLog(String cab, String folder, String msg) { write(cab, folder, "xml", msg, null); }

	public static void writeJSONLog(String cab, String folder, String msg) { write(cab, folder, "json", msg, null); }

	private static synchronized void write(String cab, String folder, String kind, String msg, Throwable e)
	{
		try {
			Date now = new Date();
			File dir = new File(System.getProperty("ispack.log.dir", System.getProperty("java.io.tmpdir") + File.separator + "ispack-logs"));
			for (String part : new String[] {folder, cab})
				if (part != null && !part.isEmpty()) dir = new File(dir, part.replaceAll("[^A-Za-z0-9_-]", "_"));
			dir.mkdirs();
			File file = new File(dir, kind + "_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".log");
			try (PrintWriter w = new PrintWriter(new FileWriter(file, true))) {
				w.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + " " + (msg == null ? "" : msg));
				if (e != null) e.printStackTrace(w);
			}
		} catch (Exception ignored) {
			// a logger that fails must not disturb the caller
		}
	}
}
