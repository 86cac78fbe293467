/*
 * Starts the Linux system on a worker thread through application.StartLinux, holding a dim wake
 * lock while the Lockable setting is on. The button is then reset through WakeLockBTN(false). The
 * result goes out as a green or red message to ServicesActivity's handler, but only while the
 * progress dialog is still showing.
 */
package com.bravarix.LinuxInstallPRO;

import android.content.Context;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

class ServicesStartRunnable implements Runnable
{
	final ServicesActivity activity;

	ServicesStartRunnable(ServicesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LinuxInstallerApplication");
		if (this.activity.settings.getBoolean("Lockable", true))
		{
			wl.acquire();
		}
		boolean result;
		// The lock is released even if the start throws or the progress dialog is gone.
		try
		{
			// If StartLinux throws, the exception leaves run after the lock is released, so the
			// button reset and result message are skipped.
			result = activity.application.StartLinux();
		}
		finally
		{
			if (wl != null)
			{
				if (wl.isHeld())
				{
					wl.release();
				}
			}
		}
		// Runs whether or not the dialog is still showing.
		activity.WakeLockBTN(false);
		// The dialog dismissal and result message happen only while the progress dialog is still
		// showing.
		if (activity.progressDialog.isShowing())
		{
			try
			{
				// Throws IllegalArgumentException if dialog 1 was never shown through showDialog;
				// the result message is still sent.
				activity.dismissDialog(1);
			}
			catch (IllegalArgumentException e)
			{
				Log.e(ServicesActivity.MSG_TAG, "no dialog with id 1 " + e);
			}
			if (result == true)
			{
				Log.d(ServicesActivity.MSG_TAG, "ChrootON=ok");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = activity.getString(R.string.GoodResult);
				// arg1 is 1 on success and 0 on failure; arg2 carries the colour.
				msg.arg1 = 1;
				msg.arg2 = ServicesActivity.green;
				ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			}
			else
			{
				Log.e(ServicesActivity.MSG_TAG, "ChrootON=ERROR !");
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = activity.getString(R.string.BadResult);
				msg.arg1 = 0;
				msg.arg2 = ServicesActivity.red;
				ServicesActivity.currentInstance.viewUpdateHandler.sendMessage(msg);
			}
		}
	}
}
