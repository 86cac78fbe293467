package com.bravarix.LinuxInstallPRO.system;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Runs the root scripts of the app and reads its log files.
 */
public class CoreTask
{
	/** A final static reference to a tag we can use for log messages */
	public final static String MSG_TAG = "LinuxInstaller -> " + CoreTask.class.getSimpleName();
	/** The app's own data folder; set through setPath. */
	public static String DATA_FILE_PATH;
	/** The device's busybox, found on PATH. */
	public static String busybox = "busybox";
	/** The handlers log message codes only above 1. */
	public static int debug = 0;

	public void setPath(String path)
	{
		CoreTask.DATA_FILE_PATH = path;
	}

	/**
	 * Writes command into file and runs it as root. Its output is not read, since a command may end
	 * in & and leave a long-running program behind.
	 */
	public boolean runRootCommand(String file, String command)
	{
		Log.d(MSG_TAG, "Root-Command ==> su -c \"sh " + file + "\" : " + command);
		try
		{
			FileWriter script = new FileWriter(file);
			script.write(command + "\n");
			script.close();
			Process process = Runtime.getRuntime().exec(new String[] { "su", "-c", "sh " + file });
			return process.waitFor() == 0;
		}
		catch (Exception e)
		{
			Log.e(MSG_TAG, "Root-Command error: " + e);
			return false;
		}
	}

	public String readLastLineFromFile(String path)
	{
		String last = "";
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(path));
			String line;
			while ((line = reader.readLine()) != null)
			{
				last = line;
			}
			reader.close();
		}
		catch (Exception e)
		{
			Log.d(MSG_TAG, "Can't read " + path + ": " + e);
		}
		return last;
	}
}
