/*
 * Preference screen for the services settings. onCreate loads the screen from a resource, fills
 * SDPart with the entries of /dev/block, and attaches one validator to five keys. The validator
 * picks a check by key and, if the check returns a non-empty message, shows it as a toast and
 * refuses the new value. Each check returns an empty string on success.
 */
package com.bravarix.LinuxInstallPRO;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.bravarix.LinuxInstallPRO.system.CoreTask;

import java.io.File;

public class ServicesSetupActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final String DEFAULT_SERVER = "ftp.debian.org";
	public static final String DEFAULT_PORT = "80";
	public static final String DEFAULT_PATH = "debian";

	/** A final static reference to a tag we can use for log messages */
	public final static String MSG_TAG = "LinuxInstaller -> " + ServicesSetupActivity.class.getSimpleName();
	private ListPreference SDPart;
	private EditTextPreference VNCGeometryX, VNCGeometryY;
	public CoreTask coretask = null;
	private LinuxInstallerApplication application = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The root path given to CoreTask is the parent of the app's files folder.
		this.coretask = new CoreTask();
		this.coretask.setPath(getApplicationContext().getFilesDir().getParent());
		this.application = (LinuxInstallerApplication) getApplication();
		addPreferencesFromResource(R.layout.servicessetupview);
		SDPart = (ListPreference) findPreference("SDPart");
		updateBlockList();
		// A value that fails its validate method is refused, with the method's message.
		Preference.OnPreferenceChangeListener validator = new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				String key = preference.getKey();
				String msg = "";
				if (key.equals("SDPath"))
					msg = validateSDPATH(newValue.toString());
				else if (key.equals("ImageFile"))
					msg = validateFileName(newValue.toString());
				else if (key.equals("SDPart"))
					msg = validateSDDevice("/dev/block/" + newValue);
				else if (key.equals("MirrorServer"))
					msg = validateServer(newValue.toString());
				else if (key.equals("MirrorPath"))
					msg = validatePATH(newValue.toString());
				if (msg.length() > 0)
				{
					displayToastMessage(msg);
					return false;
				}
				return true;
			}
		};
		// Each of these keys must exist in the loaded resource, since findPreference's result is
		// used without a null check.
		for (String key : new String[] { "SDPath", "ImageFile", "SDPart", "MirrorServer", "MirrorPath" })
		{
			findPreference(key).setOnPreferenceChangeListener(validator);
		}
	}

	public void displayToastMessage(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	public void updateBlockList()
	{
		File DevD = new File("/dev/block");
		// list() gives null if /dev/block cannot be read, which leaves the list empty; the names
		// come in no guaranteed order.
		String[] Devs = DevD.list();
		if (Devs == null)
		{
			Devs = new String[0];
		}
		SDPart.setEntries(Devs);
		SDPart.setEntryValues(Devs);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
	}

	/**
	 * The empty check comes after the character loop, so it overrides its message. Example: de
	 * bian gives "PATH contains invalid characters, not saved."
	 */
	public String validatePATH(String input)
	{
		String msg = "";
		String validchar = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_./-+";
		int i;
		for (i = 0; i < input.length(); i++)
		{
			if (!validchar.contains(input.substring(i, i + 1)))
			{
				msg = "PATH contains invalid characters";
			}
		}
		if (input.equals(""))
		{
			msg = "New PATH cannot be empty";
		}
		if (msg.length() > 0)
		{
			msg = msg + ", not saved.";
		}
		return msg;
	}

	public String validateFileName(String input)
	{
		String msg = "";
		// Same set as the path check without '/', so any value with a folder part is refused.
		String validchar = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_.-+";
		int i;
		for (i = 0; i < input.length(); i++)
		{
			if (!validchar.contains(input.substring(i, i + 1)))
			{
				msg = "File name contains invalid characters";
			}
		}
		if (input.equals(""))
		{
			msg = "File name cannot be empty";
		}
		if (msg.length() > 0)
		{
			msg = msg + ", not saved.";
		}
		return msg;
	}

	public String validateServer(String input)
	{
		String msg = "";
		// Adds ':' to the path set, so a host:port value passes; an empty value is accepted, as
		// there is no empty check.
		String validchar = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_./-+:";
		int i;
		for (i = 0; i < input.length(); i++)
		{
			if (!validchar.contains(input.substring(i, i + 1)))
			{
				msg = "server contains invalid characters";
			}
		}
		if (msg.length() > 0)
		{
			msg = msg + ", not saved.";
		}
		return msg;
	}

	public String validateSDPATH(String input)
	{
		String msg = "";
		String validchar = "ABCDEFGHIJKLMONPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_./-+";
		int i;
		for (i = 0; i < input.length(); i++)
		{
			if (!validchar.contains(input.substring(i, i + 1)))
			{
				msg = "PATH contains invalid characters";
			}
		}
		if (input.equals(""))
		{
			msg = "New PATH cannot be empty";
		}
		// Checked last, so a missing path reports only "PATH must exist", even when it also had
		// invalid characters.
		File f = new File(input);
		if (!f.exists())
		{
			msg = "PATH must exist";
		}
		if (msg.length() > 0)
		{
			msg = msg + ", not saved.";
		}
		return msg;
	}

	public String validateSDDevice(String input)
	{
		File f = new File(input);
		String msg = "";
		// Returns its message without the ", not saved." suffix the other checks add.
		if (!f.exists())
		{
			msg = "This device doesn't exist !";
		}
		return msg;
	}

	/**
	 * Holds an id, name and abbreviation; toString gives name (abbrev), so name Alpha and abbrev A
	 * show as "Alpha (A)".
	 */
	public class State
	{
		public int id = 0;
		public String name = "";
		public String abbrev = "";

		public State(int _id, String _name, String _abbrev)
		{
			id = _id;
			name = _name;
			abbrev = _abbrev;
		}

		@Override
		public String toString()
		{
			return name + " (" + abbrev + ")";
		}
	}
}
