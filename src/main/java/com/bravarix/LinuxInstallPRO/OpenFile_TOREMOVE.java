/*
 * Opens a file handed in by a view intent inside the installed Linux system's X session. onCreate
 * first sets Paid from the package name. It turns the intent's data into a local path, copying a
 * content URI's stream into the cache folder first, and mounts the distro if needed. As root it
 * checks that the path can be listed and that the distro has an Xsession script, then opens the X
 * server app through an x11 URI and runs xdg-open through the application's x11 helper. Each
 * failure posts a TOAST message through currentInstance to viewUpdateHandler, and the activity
 * finishes at the end of onCreate on every path.
 */
package com.bravarix.LinuxInstallPRO;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.bravarix.LinuxInstallPRO.system.CoreTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class OpenFile_TOREMOVE extends Activity
{
	/**
	 * Dialog ids and message codes; of these, viewUpdateHandler acts only on MESSAGE_NOTIFICATION
	 * and TOAST and just logs any other code.
	 */
	public static final int ID_HEADERTXT = 0;
	public static final int ID_DIALOG_STARTING_INSTALL = 1;
	public static final int ID_DIALOG_STARTING_CREATELOOP = 2;
	public static final int ID_DIALOG_STARTING_FORMATLOOP = 3;
	public static final int ID_DIALOG_STARTING_EXTRACT = 4;
	public static final int ID_DIALOG_SCRIPT_INSTALL = 5;
	public static final int MESSAGE_DOWNLOAD_PROGRESS = 6;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 7;
	public static final int MESSAGE_DOWNLOAD_STARTING = 8;
	public static final int ID_DIALOG_STARTING_FREELOOP = 9;
	public static final int ID_DIALOG_STARTING_FORMATSD = 10;
	public static final int ID_DIALOG_STARTING_FREESD = 11;
	public static final int ID_DIALOG_STARTING_MOUNTSD = 12;
	public static final int ID_DIALOG_STARTING_MOUNTLOOP = 13;
	public static final int MESSAGE_NOTIFICATION = 14;
	public static final int TOAST = 15;
	public static final int POPUPGEN = 16;
	public static final int NOTROOTDIAL = 17;
	public static final int BOOTED = 18;
	/**
	 * Fixed id given to NotificationManager.notify, so each new notification replaces the one
	 * shown before it.
	 */
	private static final int HELLO_ID = 1;
	public final static String MSG_TAG = "LinuxInstaller -> " + OpenFile_TOREMOVE.class.getSimpleName();
	public final static String sdDir = Environment.getExternalStorageDirectory() + "/";
	/**
	 * Set in onCreate before any message is posted; every toast in onCreate is sent through this
	 * reference rather than through this.
	 */
	public static OpenFile_TOREMOVE currentInstance = null;
	private static void setCurrent(OpenFile_TOREMOVE current)
	{
		OpenFile_TOREMOVE.currentInstance = current;
	}
	// Escapes the characters that keep a special meaning inside double quotes in sh
	private static String escapeForShell(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder();
		for (char c : value.toCharArray())
		{
			// Example: a name x$y`z becomes x\$y\`z, so inside the double quotes the shell sees
			// the literal name instead of expanding a variable or running a command.
			if (c == '\\' || c == '"' || c == '$' || c == '`')
			{
				out.append('\\');
			}
			out.append(c);
		}
		return out.toString();
	}
	private LinuxInstallerApplication application = null;
	public SharedPreferences settings = null;
	boolean configured = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(MSG_TAG, "Calling onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
		Log.d(MSG_TAG, newConfig.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Obtained up front so the X server failure branch can fill it in without its own obtain;
		// the other branches obtain a fresh one.
		Message msg = Message.obtain();
		Log.d(MSG_TAG, "Calling onCreate()");
		Log.d(MSG_TAG, "Paid is " + LinuxInstallerApplication.Paid);
		settings = PreferenceManager.getDefaultSharedPreferences(this);
		application = (LinuxInstallerApplication) getApplication();
		super.onCreate(savedInstanceState);
		// Must run before any toast below, since each one is posted through currentInstance.
		setCurrent(this);
		application.InitializeAPP(4);
		// The package name decides Paid, overriding the value logged above; any other package name
		// leaves Paid unchanged.
		if (getPackageName().equals("com.bravarix.LinuxInstall"))
		{
			LinuxInstallerApplication.Paid = false;
		}
		else if (getPackageName().equals("com.bravarix.LinuxInstallPRO"))
		{
			LinuxInstallerApplication.Paid = true;
		}
		if (LinuxInstallerApplication.Paid)
		{
			// Only content and file schemes are handled; any other scheme, or none, goes straight
			// to finish with no message.
			String scheme = getIntent().getScheme();
			if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme))
			{
				// For a file URI this path is the file itself; for a content URI it is replaced
				// just below.
				String file = getIntent().getData().getPath();
				// A content URI's path names no file, so its content is copied to one in the cache
				// folder, named after the URI's last segment without any folder part.
				if (ContentResolver.SCHEME_CONTENT.equals(scheme))
				{
					// Example: a last segment of docs/a.txt gives <cache>/open-a.txt; a null
					// segment gives open-null through String.valueOf.
					file = getCacheDir() + "/open-" + new File(String.valueOf(getIntent().getData().getLastPathSegment())).getName();
					try (InputStream in = getContentResolver().openInputStream(getIntent().getData()); FileOutputStream out = new FileOutputStream(file))
					{
						byte[] buffer = new byte[8192];
						// Copies in 8192-byte chunks until read returns -1 at end of stream.
						for (int count = in.read(buffer); count != -1; count = in.read(buffer))
						{
							out.write(buffer, 0, count);
						}
					}
					catch (Exception e)
					{
						// Both streams are closed by now; drops a partial or earlier copy, so the check below
						// reports the failure.
						new File(file).delete();
						Log.e(MSG_TAG, "Can't copy " + getIntent().getData() + " " + e);
					}
				}
				String cmd = "";
				String text = "";
				// Mounts only when not already mounted, then asks again, so a failed mount leads
				// to the doesn't-work toast.
				boolean Mounted = application.Mounted();
				if (Mounted == false)
				{
					application.Mount();
					Mounted = application.Mounted();
				}
				if (Mounted)
				{
					// The check is whether a root ls of the quoted path succeeds; on failure cmd
					// stays empty, which also sends the next check to the not-installed toast, so
					// two toasts show.
					if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + " ls \"" + escapeForShell(file) + "\""))
					{
						Log.d(MSG_TAG, file + " can be show.");
						cmd = "/usr/bin/xdg-open" + " \"" + escapeForShell(file) + "\"";
					}
					else
					{
						text = file + " can't be show !";
						msg = Message.obtain();
						msg.what = OpenFile_TOREMOVE.TOAST;
						msg.obj = text;
						msg.arg1 = 1;
						msg.arg2 = 0;
						Log.d(MSG_TAG, text);
						OpenFile_TOREMOVE.currentInstance.viewUpdateHandler.sendMessage(msg);
						Log.e(MSG_TAG, text);
					}
					// Both the distro's Xsession script and a non-empty cmd are required to go on.
					if (application.coretask.runRootCommand(CoreTask.DATA_FILE_PATH + "/tmp/file", CoreTask.busybox + " ls " + application.getDistroPath() + "/etc/X11/Xsession")
							&& !cmd.equals(""))
					{
						// Throws ActivityNotFoundException when no app handles the x11 scheme,
						// which leads to the market link below.
						Uri uriUrl = Uri.parse("x11://localhost:6000");
						Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
						try
						{
							startActivity(intent);
							// StartWMBefore defaults to true; the window manager is started in the
							// background before the file's viewer.
							if (settings.getBoolean("StartWMBefore", true))
							{
								application.x11(4, "x-window-manager" + " &");
							}
							// The trailing & puts xdg-open in the background, so the x11 call does
							// not wait for the viewer to close.
							cmd += " &";
							Log.d(MSG_TAG, "cmd=" + cmd);
							application.x11(4, cmd);
							Log.d(MSG_TAG, "Exit now OpenFile");
						}
						catch (android.content.ActivityNotFoundException anfe)
						{
							text = "The XServer application needs to be installed";
							msg.what = OpenFile_TOREMOVE.TOAST;
							msg.obj = text;
							msg.arg1 = 1;
							msg.arg2 = 0;
							Log.d(MSG_TAG, text);
							OpenFile_TOREMOVE.currentInstance.viewUpdateHandler.sendMessage(msg);
							try
							{
								// Replaces the AndroidArchABI token in the link with the device
								// ABI from LinuxInstallerApplication.ARCH.
								Uri uriUrl1 = Uri.parse(this.getString(R.string.MarketXLink).replaceAll("AndroidArchABI", LinuxInstallerApplication.ARCH));
								Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl1);
								startActivity(launchBrowser);
							}
							catch (android.content.ActivityNotFoundException e)
							{
								text = "The Browser application needs to be installed";
								msg = Message.obtain();
								msg.what = OpenFile_TOREMOVE.TOAST;
								msg.obj = text;
								msg.arg1 = 1;
								msg.arg2 = 0;
								Log.d(MSG_TAG, text);
								OpenFile_TOREMOVE.currentInstance.viewUpdateHandler.sendMessage(msg);
							}
						}
					}
					else
					{
						text = "The LinuxInstaller X is not installed !";
						msg = Message.obtain();
						msg.what = OpenFile_TOREMOVE.TOAST;
						msg.obj = text;
						msg.arg1 = 1;
						msg.arg2 = 0;
						Log.d(MSG_TAG, text);
						OpenFile_TOREMOVE.currentInstance.viewUpdateHandler.sendMessage(msg);
					}
				}
				else
				{
					text = "The LinuxInstaller doesn't work !";
					msg = Message.obtain();
					msg.what = OpenFile_TOREMOVE.TOAST;
					msg.obj = text;
					msg.arg1 = 1;
					msg.arg2 = 0;
					Log.d(MSG_TAG, text);
					OpenFile_TOREMOVE.currentInstance.viewUpdateHandler.sendMessage(msg);
				}
			}
		}
		else
		{
			String text = "This version of LinuxInstaller is not full !";
			msg = Message.obtain();
			msg.what = OpenFile_TOREMOVE.TOAST;
			msg.obj = text;
			msg.arg1 = 1;
			msg.arg2 = 0;
			Log.d(MSG_TAG, text);
			OpenFile_TOREMOVE.currentInstance.viewUpdateHandler.sendMessage(msg);
		}
		// Reached on every path, so the activity never stays on screen.
		this.finish();
	}

	@Override
	public void onStart()
	{
		Log.d(MSG_TAG, "Calling onStart()");
		application.InitializeAPP(4);
		super.onStart();
	}

	public void onStop(Bundle savedInstanceState)
	{
		Log.d(MSG_TAG, "Calling onStop()");
		super.onStop();
	}

	public void onDestroy(Bundle savedInstanceState)
	{
		Log.d(MSG_TAG, "Calling onDestroy()");
		super.onDestroy();
	}

	public void onPause(Bundle savedInstanceState)
	{
		Log.d(MSG_TAG, "Calling onPause()");
		super.onDestroy();
	}

	public void onResume(Bundle savedInstanceState)
	{
		Log.d(MSG_TAG, "Calling onResume()");
		super.onResume();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.d(MSG_TAG, "onRestoreInstanceState");
		// Marks the bundle as started before the framework restores from it.
		savedInstanceState.putBoolean("started", true);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.d(MSG_TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean isFinishing()
	{
		Log.d(MSG_TAG, "isFinishing");
		return super.isFinishing();
	}

	@Override
	public void finish()
	{
		Log.d(MSG_TAG, "finish");
		super.finish();
	}

	@Override
	public void onLowMemory()
	{
		Toast.makeText(this, "onLowMemory", Toast.LENGTH_SHORT).show();
		super.onLowMemory();
	}

	/**
	 * Runs on the thread that built the activity; every message from onCreate arrives here.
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
			case MESSAGE_NOTIFICATION:
				// A notification is posted only when arg1 is 1 and obj is non-null and non-empty;
				// tapping it reopens this activity and FLAG_AUTO_CANCEL clears it.
				if (msg.arg1 == 1)
				{
					if (msg.obj != null)
					{
						if (msg.obj.toString().equals("") != true)
						{
							String ns = NOTIFICATION_SERVICE;
							NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
							int icon = R.drawable.icon;
							CharSequence tickerText = "Linux Installer";
							long when = System.currentTimeMillis();
							Notification notification = new Notification(icon, tickerText, when);
							Context context = getApplicationContext();
							CharSequence contentTitle = "Linux Installer";
							CharSequence contentText = msg.obj.toString();
							Intent notificationIntent = new Intent(OpenFile_TOREMOVE.this, OpenFile_TOREMOVE.class);
							PendingIntent contentIntent = PendingIntent.getActivity(OpenFile_TOREMOVE.this, 0, notificationIntent, 0);
							notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
							notification.flags |= Notification.FLAG_AUTO_CANCEL;
							mNotificationManager.notify(OpenFile_TOREMOVE.HELLO_ID, notification);
						}
					}
				}
				break;
			case TOAST:
				// Needs a non-null obj, as toString is called on it; every TOAST sender in this
				// class sets a string.
				Toast.makeText(OpenFile_TOREMOVE.this.getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			default:
				Log.d(MSG_TAG, "Message what: default");
			}
			super.handleMessage(msg);
			System.gc();
		}
	};
}
