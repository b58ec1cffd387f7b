/*
 * Appends timestamped log lines to one text file per day, in a directory fixed by init. The static
 * init, log and close methods are synchronized on the class and forward to one shared instance.
 * log does nothing before init or after close. writeLine opens the file lazily and checks the date
 * before each write; when the day has changed it closes the file, so the next line starts that
 * day's file.
 */
package com.lanrenor.audio;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志写文件
 */
public class FileLogger {
	static final String TAG = "FileLogger";
	static final SimpleDateFormat fileDateFormat = new SimpleDateFormat(
			"yyyy_MM_dd");
	static final SimpleDateFormat lineDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	private static FileLogger instance = null;

	boolean opened = false;
	String currentDate = "";
	Writer writer;

	String dir;

	FileLogger(String dir0) {
		dir = dir0;
	}

	/**
	 * A second init with another directory is ignored until close clears the instance.
	 */
	public synchronized static void init(String dir){
		if (instance == null){
			instance = new FileLogger(dir);
		}
	}

	public synchronized static void close() {
		if (instance != null) {
			instance.closeFile();
			instance = null;
		}
	}

	public synchronized static void log(String cat, String message) {
		if (instance != null) {
			instance.writeLine(cat, message);
		}
	}

	void closeFile() {
		if (opened) {
			try {
				writer.flush();
				writer.close();
			} catch (Exception ex) {
				Log.w(TAG, "close file logger failed", ex);
			}

			opened = false;
		}
	}

	void writeLine(String cat, String message) {
		if (opened) {
			String newDate = fileDateFormat.format(new Date());
			if (!newDate.equals(currentDate)) {
				// 必须换文件
				closeFile();
			}
		}
		// Every call is also echoed to logcat, whether or not the file can be opened.
		Log.w(TAG, "tag:" +cat+ ", msg:" +message+ ", mIsOpened:" + opened);
		if (!opened) {
			openFile();
		}

		// If opening failed, the line is dropped, and the next call tries to open the file again.
		if (opened) {
			try {
				// Lines look like [date time.millis:cat]message and are flushed after each write.
				writer.write(String.format("[%s:%s]%s\n",
						lineDateFormat.format(new Date()), cat, message));
				writer.flush();
			} catch (Exception ex) {
				Log.w(TAG, "write log failed", ex);
			}
		}
	}

	boolean openFile() {
		try {
			currentDate = fileDateFormat.format(new Date());
			// Opened in append mode, so reopening on the same day keeps that day's earlier lines.
			FileOutputStream stream = new FileOutputStream(new File(dir,
					"flog_" + currentDate + ".txt"), true);
			writer = new OutputStreamWriter(stream);
			opened = true;
		} catch (Exception ex) {
			Log.w(TAG, "open file log failed", ex);
			opened = false;
		}

		return opened;
	}
}
