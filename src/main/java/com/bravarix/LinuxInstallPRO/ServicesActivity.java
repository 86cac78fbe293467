/*
 * The launcher screen registers itself in currentInstance, initializes the application and wires
 * three buttons. Start shows progress dialog 1, locks the buttons and runs ServicesStartRunnable
 * on a new thread. Services asks dpkg in the chroot which listed packages are installed, then
 * shows a multi-choice dialog whose OK passes titles and the same states array to
 * ServicesOkListener. Setup opens ServicesSetupActivity. Worker threads report back through
 * viewUpdateHandler, where message 0 sets the status text and color, and through WakeLockBTN.
 */
package com.bravarix.LinuxInstallPRO;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravarix.LinuxInstallPRO.system.CoreTask;

/**
 * The launcher screen: starts Linux, installs or removes services and opens the setup screen.
 */
public class ServicesActivity extends Activity
{
	/** A final static reference to a tag we can use for log messages */
	public final static String MSG_TAG = "LinuxInstaller -> " + ServicesActivity.class.getSimpleName();
	/**
	 * Status colors that can arrive in a message's arg2; the tests compare the status view against
	 * them.
	 */
	public static int green = Color.GREEN;
	public static int red = Color.RED;
	/**
	 * Set in onCreate so the application can reach the live screen; nothing here clears it.
	 */
	public static ServicesActivity currentInstance = null;
	public SharedPreferences settings = null;
	public LinuxInstallerApplication application = null;
	public ProgressDialog progressDialog = null;
	private TextView StatusTXT;
	private Button StartBTN, ServicesBTN, SetupBTN;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(MSG_TAG, "Calling onCreate()");
		ServicesActivity.currentInstance = this;
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		application = (LinuxInstallerApplication) getApplication();
		// Must run before any root command, since it sets the data path they use.
		application.InitializeAPP(1);
		setContentView(R.layout.servicesview);
		StatusTXT = (TextView) findViewById(R.id.StatusTXT);
		StartBTN = (Button) findViewById(R.id.StartBTN);
		ServicesBTN = (Button) findViewById(R.id.ServicesBTN);
		SetupBTN = (Button) findViewById(R.id.SetupBTN);
		StartBTN.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Dialog 1 comes from onCreateDialog and cannot be cancelled by the user.
				showDialog(1);
				WakeLockBTN(true);
				new Thread(new ServicesStartRunnable(ServicesActivity.this)).start();
			}
		});
		ServicesBTN.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String[] titles = getResources().getStringArray(R.array.ServicesList);
				boolean[] states = new boolean[titles.length];
				int i;
				// An entry starts checked when its package is installed in the distro.
				for (i = 0; i < titles.length; i++)
				{
					// dpkg -s exits 0 only for an installed package, so the entry starts checked;
					// each entry is a separate root call made on the UI thread before the dialog
					// appears.
					states[i] = application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", LinuxInstallerApplication.chroot + application.getDistroPath()
							+ " dpkg -s " + titles[i]);
				}
				// With a null listener the dialog still writes each toggle into states, so the OK
				// listener sees the final choices through the shared array.
				new AlertDialog.Builder(ServicesActivity.this).setTitle(R.string.ServicesBTN).setMultiChoiceItems(titles, states, null)
						.setPositiveButton(android.R.string.ok, new ServicesOkListener(ServicesActivity.this, titles, states)).setNegativeButton(android.R.string.cancel, null).show();
			}
		});
		SetupBTN.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(ServicesActivity.this, ServicesSetupActivity.class));
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 1)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.Wait));
			progressDialog.setIndeterminate(true);
			// Kept on screen until code dismisses it.
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		// Any id other than 1 gives no dialog.
		return null;
	}

	/**
	 * Disables the Start and Services buttons while locked. The runnables call it from their own
	 * threads, so it runs on the UI thread.
	 */
	public void WakeLockBTN(final boolean locked)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				StartBTN.setEnabled(!locked);
				ServicesBTN.setEnabled(!locked);
			}
		});
	}

	/**
	 * Created during field setup on the UI thread, so messages sent from worker threads are
	 * handled on the main looper.
	 */
	public Handler viewUpdateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (CoreTask.debug > 1)
				Log.d(MSG_TAG, "Message what: " + msg.what);
			switch (msg.what)
			{
			case 0:
				// Case 0 needs a non-null obj, which becomes the status text; arg2 is the color.
				StatusTXT.setText(msg.obj.toString());
				StatusTXT.setTextColor(msg.arg2);
				break;
			default:
				Log.d(MSG_TAG, "Message what: default");
			}
			super.handleMessage(msg);
		}
	};
}
