/*
 * Holds what all screens share: a CoreTask that writes each shell command into the script
 * DATA_FILE_PATH/tmp/file and runs it as root, plus helpers for the distro kept under
 * DATA_FILE_PATH/distro. InitializeAPP must run before anything else, because every path here
 * starts from the data folder it hands to CoreTask. Mount attaches the image or partition with
 * proc and dev, Mounted checks it, StartLinux mounts if needed and runs the runlevel scripts in a
 * chroot, and x11 runs one command in that chroot against display localhost:0.
 */
package com.bravarix.LinuxInstallPRO;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravarix.LinuxInstallPRO.system.CoreTask;

import java.io.File;

/**
 * Holds what every screen shares: the root task runner and the distro's mount, start and X calls.
 */
public class LinuxInstallerApplication extends Application
{
	/** A final static reference to a tag we can use for log messages */
	public final static String MSG_TAG = "LinuxInstaller -> " + LinuxInstallerApplication.class.getSimpleName();
	public static boolean Paid = false;
	/**
	 * Empty until InitializeAPP copies Build.CPU_ABI into it.
	 */
	public static String ARCH = "";
	/**
	 * Built once when the class loads, ending in a space so callers append the root folder and
	 * then the command, as in "busybox chroot <distro> /etc/init.d/rc 2".
	 */
	public static String chroot = CoreTask.busybox + " chroot ";
	public CoreTask coretask = new CoreTask();

	/**
	 * caller is only logged.
	 */
	public void InitializeAPP(int caller)
	{
		Log.d(MSG_TAG, "InitializeAPP called by " + caller);
		// Must come before the mkdirs calls: DATA_FILE_PATH is null until set, and the folders
		// would then be built under a path starting with "null".
		this.coretask.setPath(getFilesDir().getParent());
		new File(CoreTask.DATA_FILE_PATH + "/tmp").mkdirs();
		new File(CoreTask.DATA_FILE_PATH + "/log").mkdirs();
		new File(getDistroPath()).mkdirs();
		LinuxInstallerApplication.ARCH = Build.CPU_ABI;
	}

	public String getDistroPath()
	{
		return CoreTask.DATA_FILE_PATH + "/distro";
	}

	public boolean Mounted()
	{
		// True only when the script exits 0, which mountpoint -q does only for a mount point; any
		// exception also gives false.
		return this.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + " mountpoint -q " + getDistroPath());
	}

	public void Mount()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String part = settings.getString("SDPart", "");
		String source;
		// A partition named in the setup screen takes the place of the loop image.
		if (part.equals(""))
		{
			// With SDPath "/mnt/sd" and ImageFile "linux.img" the source is "-o loop
			// /mnt/sd/linux.img".
			source = "-o loop " + settings.getString("SDPath", OpenFile_TOREMOVE.sdDir) + "/" + settings.getString("ImageFile", "linux.img");
		}
		else
		{
			// SDPart "mmcblk0p2" gives "/dev/block/mmcblk0p2".
			source = "/dev/block/" + part;
		}
		// The && chain mounts proc and dev only after the root mount succeeds; the result is
		// dropped, so callers check with Mounted.
		this.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + " mount " + source + " " + getDistroPath() + " && " + CoreTask.busybox
				+ " mount -t proc proc " + getDistroPath() + "/proc && " + CoreTask.busybox + " mount -o bind /dev " + getDistroPath() + "/dev");
	}

	public boolean StartLinux()
	{
		if (!Mounted())
		{
			Mount();
		}
		// Checked again because Mount reports nothing; false when the image still isn't attached.
		if (!Mounted())
		{
			Log.e(MSG_TAG, "The distro isn't mounted");
			return false;
		}
		// rc output is appended to the log folder's Console files; the result is rc's exit status
		// as seen through su.
		return this.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", chroot + getDistroPath() + " /etc/init.d/rc 2 >> " + CoreTask.DATA_FILE_PATH
				+ "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err");
	}

	public boolean x11(int caller, String cmd)
	{
		Log.d(MSG_TAG, "x11 called by " + caller);
		// DISPLAY is exported in the same script before chroot so the chrooted command inherits
		// it; cmd is appended as given.
		return this.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", "export DISPLAY=localhost:0; " + chroot + getDistroPath() + " " + cmd);
	}

	public void ServicesActivityUpdateScreenEnable(boolean busy)
	{
		// Null until a ServicesActivity has been created.
		if (ServicesActivity.currentInstance != null)
		{
			ServicesActivity.currentInstance.WakeLockBTN(busy);
		}
	}
}
