/*
 * Handles OK in the services dialog: it obtains a fresh message, shows progress dialog 1, locks
 * the screen's buttons through the application and starts ServicesInstallRunnable on a new thread.
 * states is the array the dialog toggled, so it holds the user's final choices.
 */
package com.bravarix.LinuxInstallPRO;

import android.content.DialogInterface;
import android.os.Message;

/**
 * The OK button of the services dialog: applies the choices with ServicesInstallRunnable.
 */
class ServicesOkListener implements DialogInterface.OnClickListener
{
	final ServicesActivity activity;
	final String[] titles;
	final boolean[] states;
	/**
	 * Replaced on each click.
	 */
	Message msg;

	ServicesOkListener(ServicesActivity activity, String[] titles, boolean[] states)
	{
		this.activity = activity;
		this.titles = titles;
		this.states = states;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		this.msg = Message.obtain();
		this.activity.showDialog(1);
		this.activity.application.ServicesActivityUpdateScreenEnable(true);
		new Thread(new ServicesInstallRunnable(this, dialog)).start();
	}
}
