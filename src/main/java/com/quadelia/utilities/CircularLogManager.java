/*
 * Keeps a rolling CSV log of at most maxlines entries in one file and rereads the file before each
 * read or write. init chooses the folder: it keeps the default path when external storage is
 * mounted, and otherwise uses the app's data directory. It then creates an empty file or loads the
 * existing lines. log appends one line, drops the oldest lines beyond the cap and rewrites the
 * whole file. getLines returns whatever init just loaded. The static string codes tag the request
 * type of an entry, and the integer FILTER values grade its severity.
 */
package com.quadelia.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CircularLogManager {
	static public String REGISTRATION_CODE = "1";
	static public String LOGIN_CODE = "2";
	static public String CREATESESSION_CODE = "3";
	static public String GETCONTACTS_CODE = "4";
	static public String GETMESSAGES_CODE = "5";
	static public String GETRECENTMESSAGE_CODE = "6";
	static public String GETOLDERMESSAGES_CODE = "7";
	static public String GETNOTIFICATIONS_CODE = "8";
	static public String SENDMESSAGE_CODE = "9";
	static public String INTERNALERROR_CODE = "10";
	static public String CONTACT_REQUEST = "11";
	static public int FILTER_INFO = 100;
	static public int FILTER_WARNING = 101;
	static public int FILTER_CRITICAL = 102;
	static public int FILTER_FATAL = 103;
	private static CircularLogManager instance = new CircularLogManager(CircularLogManager.ctxstatic);
	private String onMemory = "";
	private String onDisk = "";
	private String filePath = "/data/data/com.quadelia.app";
	private String fileName = "omtlog.csv";
	private Context ctx;
	private static Context ctxstatic;
	private List<String> lines = new ArrayList<>();
	private int maxlines = 50;

	/**
	 * Stores the context both on this instance and in the shared static field.
	 */
	public CircularLogManager(Context ctx) {
		super();
		this.ctx = ctx;
		ctxstatic = ctx;
	}

	/**
	 * Calls init first, so the list reflects the file on disk rather than a cached copy.
	 */
	public List<String> getLines() {
		init();
		return lines;
	}

	public void setLines(List<String> lines) {
		this.lines = lines;
	}

	public static CircularLogManager getInstance() {

		return instance;
	}

	public void init() {
		try {

			Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
			if (isSDPresent) {
				// yes SD-card is present
				Log.d("SDCARDSTATUS", "SDCARDSTATUS:PRESENT");


			} else {
				PackageManager m = ctx.getPackageManager();
				String s = ctx.getPackageName();
				try {
					PackageInfo p = m.getPackageInfo(s, 0);
					s = p.applicationInfo.dataDir;
				} catch (PackageManager.NameNotFoundException e) {
					Log.w("SDCARDSTATUS", "SDCARDSTATUS:Error Package name not found ", e);
				}
				Log.d("SDCARDSTATUS", "SDCARDSTATUS:MISSING>" + s);

				// Not present
				filePath = s;

				File temp = new File(filePath, fileName);
			}

			// The in-memory list is cleared before reloading, so lines set earlier through
			// setLines are dropped.
			lines.clear();
			File file = new File(filePath, fileName);
			if (!file.exists()) {
				FileWriter out;
				try {
					out = new FileWriter(file);
					out.write("");
					out.close();
				} catch (IOException e) {
					Log.e("WRITE ERROR", "CircularLogManager WRITE ERROR: " + e.getMessage());
				}
			} else {
				loadFile();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Appends one csv line (time, microtime, level, type, filter, timestamp, message) to the file;
	 * past maxlines lines the oldest one goes.
	 */
	public void log(int loglevel, String message, String type, int filter, long timeStamp) {
		init();
		// Newlines in the message become spaces, so each entry stays on a single CSV line.
		String line = getTime() + "," + getMicrotime() + "," + loglevel + "," + type + "," + filter + "," + timeStamp + "," + message.replace("\n", " ");
		onMemory = line;
		lines.add(line);
		// Trims from the front, so that with 50 stored lines a new entry pushes out the oldest one
		// and the count stays at 50.
		while (lines.size() > maxlines) {
			lines.remove(0);
		}
		StringBuilder text = new StringBuilder();
		for (String l : lines) {
			text.append(l);
			text.append('\n');
		}
		try {
			// Overwrites rather than appends, because the file must hold exactly the trimmed list.
			FileWriter out = new FileWriter(new File(filePath, fileName), false);
			out.write(text.toString());
			out.close();
			onDisk = text.toString();
		} catch (IOException e) {
			Log.e("WRITE ERROR", "CircularLogManager WRITE ERROR: " + e.getMessage());
		}
	}

	/**
	 * Joins whole seconds and the leftover milliseconds as text, without padding: 12345 ms gives
	 * "12" and "345", which makes "12345".
	 */
	private String getMicrotime() {
		String result = "";
		long mstime = System.currentTimeMillis(); //get the current timestamp in milliseconds
		long seconds = mstime / 1000; //convert it to seconds

		float decimalstime = 0;

		decimalstime = mstime - (seconds * 1000); //get the excess milliseconds
		decimalstime = decimalstime / 1000;

		decimalstime = (float) (decimalstime * 1000);


		result = "" + seconds + (long) decimalstime;


		return result;
	}

	/**
	 * Builds text such as "Mar 5 1:07:9:42pm": month name, day, 12-hour clock, seconds and
	 * milliseconds. The seconds and milliseconds are not zero-padded.
	 */
	private String getTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat month_date = new SimpleDateFormat("MMM");
		String month_name = month_date.format(cal.getTime());

		String meridian = "am";
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (cal.get(Calendar.HOUR_OF_DAY) > 11) {
			meridian = "pm";
		}
		if (cal.get(Calendar.HOUR_OF_DAY) > 12) {
			hour = hour - 12;
		}
		String minute = "";
		if (cal.get(Calendar.MINUTE) < 10) {
			minute = "0" + cal.get(Calendar.MINUTE);
		} else {
			minute = cal.get(Calendar.MINUTE) + "";
		}
		String seconds = "" + cal.get(Calendar.SECOND);


		String time = month_name + " " + cal.get(Calendar.DATE) + " " + hour + ":" + minute + ":" + seconds + ":" + cal.get(Calendar.MILLISECOND) + meridian;
		return time;

	}

	public String getOnMemory() {
		return onMemory;
	}

	public void setOnMemory(String onMemory) {
		this.onMemory = onMemory;
	}

	public String getOnDisk() {
		return onDisk;
	}

	public void setOnDisk(String onDisk) {
		this.onDisk = onDisk;
	}

	/**
	 * Fills lines from the file. Only the file is emptied when it holds more than maxlines lines,
	 * while the loaded list is kept. The next log call then trims that list to maxlines and writes
	 * it back, so the newest 50 entries survive.
	 */
	private void loadFile() {
		try {
			StringBuilder text = new StringBuilder();
			File file = new File(filePath, fileName);
			FileWriter out;
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				lines.clear();

				while ((line = br.readLine()) != null) {
					text.append(line);
					text.append('\n');
					lines.add(line);
				}
				br.close();
				Log.e("WRITE TRYING", "CircularLogManager LINES.SIZE: " + lines.size());
				// once the log grows past maxlines, it is truncated
				if (lines.size() > maxlines) {
					try {
						Log.e("WRITE TRYING", "CircularLogManager CREATING NEW FILE: " + filePath);
						out = new FileWriter(file, false);
						out.write("");
						out.close();
					} catch (IOException e) {
						Log.e("WRITE ERROR", "CircularLogManager CREATING NEW FILE ERROR: " + e.getMessage());
					}
				}


			} catch (IOException e) {
			}
		} catch (Exception e) {

		}
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
