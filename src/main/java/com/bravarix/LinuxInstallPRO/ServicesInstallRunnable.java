/*
 * Applies a package choice from a multi-choice dialog to the chrooted distro with apt-get, on a
 * worker thread. Each checked title is installed and each unchecked one removed, followed by
 * autoremove, all as root commands that append to Console.out and Console.err. A dim wake lock is
 * held while the Lockable setting is on. The result goes out as a green or red message through the
 * owner's msg to ServicesActivity's handler, and dialog 1 is dismissed at the end.
 */
package com.bravarix.LinuxInstallPRO;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.bravarix.LinuxInstallPRO.system.CoreTask;

class ServicesInstallRunnable implements Runnable
{
	final ServicesOkListener owner;
	final DialogInterface dialog;

	ServicesInstallRunnable(ServicesOkListener owner, DialogInterface dialog)
	{
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void run()
	{
		PowerManager pm = (PowerManager) this.owner.activity.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LinuxInstallerApplication");
		if (this.owner.activity.settings.getBoolean("Lockable", true))
		{
			wl.acquire();
		}
		// Base command run inside the distro's chroot; -y and --force-yes keep apt-get from
		// stopping at prompts.
		String cmd = LinuxInstallerApplication.chroot + this.owner.activity.application.getDistroPath() + " apt-get -y -q --force-yes";
		SparseBooleanArray checked = ((AlertDialog) this.dialog).getListView().getCheckedItemPositions();
		int i;
		String removeList = "";
		boolean toRemove = false;
		String installList = "";
		boolean toInstall = false;
		// Loops over states.length but reads titles, so titles must be at least that long.
		// Example: titles a, b, c with only b checked give install list " b" and remove list " a
		// c".
		for (i = 0; i != this.owner.states.length; i++)
		{
			if (checked.get(i))
			{
				toInstall = true;
				installList += " " + this.owner.titles[i];
				Log.d(ServicesActivity.MSG_TAG, "Boxs " + this.owner.titles[i] + "=oui");
			}
			else
			{
				toRemove = true;
				removeList += " " + this.owner.titles[i];
				Log.d(ServicesActivity.MSG_TAG, "Boxs " + this.owner.titles[i] + "=non");
			}
		}
		// A side with nothing to do counts as success, so only a failed install or remove gives
		// the red result.
		boolean Iok = false;
		boolean Rok = false;
		if (toInstall)
		{
			if (this.owner.activity.application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", cmd + " install " + installList + " >> " + CoreTask.DATA_FILE_PATH
					+ "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err"))
			{
				Iok = true;
			}
		}
		else
			Iok = true;
		if (toRemove)
		{
			if (this.owner.activity.application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", cmd + " remove " + removeList + " >> " + CoreTask.DATA_FILE_PATH
					+ "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err"))
			{
				// Runs only after a successful remove; its own result is not checked.
				this.owner.activity.application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", cmd + " autoremove >> " + CoreTask.DATA_FILE_PATH
						+ "/log/Console.out 2>> " + CoreTask.DATA_FILE_PATH + "/log/Console.err");
				Rok = true;
			}
		}
		else
			Rok = true;
		if ((Rok == true) && (Iok == true))
		{
			this.owner.activity.application.ServicesActivityUpdateScreenEnable(false);
			Log.d(ServicesActivity.MSG_TAG, "All cmd are OK");
			this.owner.msg.what = 0;
			this.owner.msg.obj = this.owner.activity.getString(R.string.GoodResult);
			this.owner.msg.arg1 = 0;
			this.owner.msg.arg2 = ServicesActivity.green;
			ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(this.owner.msg);
		}
		else
		{
			this.owner.activity.application.ServicesActivityUpdateScreenEnable(false);
			Log.e(ServicesActivity.MSG_TAG, "cmd ERROR !");
			this.owner.msg.what = 0;
			// The failure text ends with the last line of Console.err, the most recent error that
			// apt-get appended.
			this.owner.msg.obj = this.owner.activity.getString(R.string.BadResult)
					+ this.owner.activity.application.coretask.readLastLineFromFile(CoreTask.DATA_FILE_PATH + "/log/Console.err");
			this.owner.msg.arg1 = 0;
			this.owner.msg.arg2 = ServicesActivity.red;
			ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(this.owner.msg);
		}
		if (wl != null)
		{
			if (wl.isHeld())
			{
				wl.release();
			}
		}
		try
		{
			// Throws IllegalArgumentException if dialog 1 was never shown through showDialog; that
			// case is only logged.
			this.owner.activity.dismissDialog(1);
		}
		catch (IllegalArgumentException e)
		{
			Log.e(ServicesActivity.MSG_TAG, "no dialog with id 1 was ever shown via Activity#showDialog");
		}
	}
}
