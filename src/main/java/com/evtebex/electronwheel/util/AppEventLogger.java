/*
 * Sets up log4j file logging in the app cache directory. configure calls prepareLogsFolder, which
 * creates "<deviceId>.log" and "<deviceId>.csv" there, and then points log4j at the .log file. All
 * methods share static fields for the folder, the files and a configured flag. scanLogsFolder and
 * flushTempAppLogsFile do nothing until configure has set that flag.
 */
package com.evtebex.electronwheel.util;

import android.content.Context;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AppEventLogger {
	private static final String TAG = AppEventLogger.class.getSimpleName();

	/**
	 * Becomes true once log4j is pointed at the log file and gates scanning and flushing.
	 */
	private static boolean isConfigured = false;

	// this is the directory where the log files are located
	private static File APP_LOG_FOLDER;

	// this is the main application log file
	private static File APP_LOG_FILE;

	// This file contains application parameters from last start.
	// Data is stored in a text CSV format.
	private static File APP_PARAMS_FILE;

	public static void configure(Context c, String deviceId) {
		// call this method before logging anything
		prepareLogsFolder(c, deviceId);

		final LogConfigurator logConfigurator = new LogConfigurator();
		if (null != APP_LOG_FILE) {
			logConfigurator.setFileName(APP_LOG_FILE.getAbsolutePath());

			logConfigurator.setRootLevel(Level.DEBUG);

			// Each line holds a millisecond timestamp, the level, the simple class name and the
			// message.
			logConfigurator
					.setFilePattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%p] [%C{1}] %m%n");
			// Maximum log file size, in bytes.
			logConfigurator.setMaxFileSize(100000L);
			logConfigurator.configure();

			isConfigured = true;
		}
	}

	public static File getAppLogFilePath() {
		return APP_LOG_FILE;
	}

	public static File getAppParamsFile() {
		return APP_PARAMS_FILE;
	}

	public static void prepareLogsFolder(Context c, String deviceId) {
		// The cache dir normally exists already, so the mkdirs branch runs only when it is
		// missing.
		APP_LOG_FOLDER = c.getCacheDir();
		if (APP_LOG_FOLDER.exists() && APP_LOG_FOLDER.isDirectory()) {
			// log might not be configured here
			Log.i(TAG, APP_LOG_FOLDER.getAbsolutePath() + " already exists.");
		} else {
			Log.i(TAG, "Create dir: " + APP_LOG_FOLDER.getAbsolutePath());
			boolean ok = APP_LOG_FOLDER.mkdirs();
			if (!ok) {
				Log.e(TAG, "Error creating dir: "
						+ APP_LOG_FOLDER.getAbsolutePath());
			} else {
				Log.d(TAG, "Created log dirs");
			}
		}

		// Both files are named after the device id, e.g. "abc" gives abc.log and abc.csv in the
		// cache folder.
		APP_LOG_FILE = createFile(deviceId, ".log");
		APP_PARAMS_FILE = createFile(deviceId, ".csv");
	}

	private static File createFile(String name, String ext) {
		File file = new File(APP_LOG_FOLDER, name + ext);
		if (!file.exists()) {
			try {
				// A failed create is only logged; the File object is still returned, so callers
				// cannot assume the file exists.
				file.createNewFile();
			} catch (Exception e) {
				Log.e(TAG, "Error creating new log file");
			}
		} else {
			Log.i(TAG, file.getAbsolutePath() + " already exists.");
		}
		if (!file.canRead())
			Log.w(TAG, file.getAbsolutePath() + " is NOT readable.");
		if (!file.canWrite())
			Log.w(TAG, file.getAbsolutePath() + " is NOT writable.");
		return file;
	}

	public static Logger getLogger(String className) {
		return Logger.getLogger(className);
	}

	public static List<String> scanLogsFolder() {
		List<String> paths;
		if (!isConfigured) {
			paths = new ArrayList<String>(); // empty list
		} else {
			paths = new ArrayList<String>();
			File[] files;
			files = APP_LOG_FOLDER.listFiles();
			for (int i = 0; i < files.length; i++) { 
				String filePath = files[i].getAbsolutePath();
				// Matches ".log" anywhere in the path, not only as the suffix, so e.g. "abc.log.1"
				// is listed too.
				if (filePath.contains(".log")) {
					paths.add(filePath);
				}
			}
			// Sorts lexicographically by full absolute path.
			Collections.sort(paths);
		}
		return paths;
	}
	
	public static void flushTempAppLogsFile() {
		if (isConfigured) {
			List<String> logFiles = scanLogsFolder();
			for (Iterator<String> i = logFiles.iterator(); i.hasNext();) {
				String logFilePath = i.next();
				// Every listed log except the main one, compared by absolute path, is deleted; the
				// delete result is ignored.
				if (!logFilePath.equals(APP_LOG_FILE.getAbsolutePath())) {
					File file = new File(logFilePath);
					file.delete();
				}
			}
			
			// Flush contents of main temp file.
			try {
				// Opening a FileOutputStream without append truncates the file, and closing it at
				// once leaves it empty. The exceptions are swallowed.
				OutputStream out = new BufferedOutputStream(
						new FileOutputStream(APP_LOG_FILE));
				out.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
	}

}
