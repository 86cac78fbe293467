/*
 * Robolectric tests for the setup preference screen. Most open a preference's dialog, type a value
 * and press OK, then check the toast, the preference's text and what the shared preferences store:
 * a server with a space and a folder that doesn't exist must be refused and not saved, while a
 * host with a port is stored. The partition list must still open when block devices can't be
 * listed.
 */
package com.bravarix.LinuxInstallPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesSetupActivityTest
{
	/**
	 * JUnit makes a new test instance per method, so each test gets a fresh activity.
	 */
	private final ServicesSetupActivity activity = Robolectric.buildActivity(ServicesSetupActivity.class).setup().get();

	/** Types value into the preference's dialog and presses OK. */
	private EditTextPreference enter(String key, String value)
	{
		EditTextPreference preference = (EditTextPreference) activity.findPreference(key);
		preference.performClick(activity.getPreferenceScreen());
		// Typing into the dialog's field stores nothing until OK runs the preference's check.
		preference.getEditText().setText(value);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return preference;
	}

	@Test
	public void serverWithSpaceIsRefusedAndGoodServerStored()
	{
		EditTextPreference server = enter("MirrorServer", "ftp debian.org");
		assertEquals("server contains invalid characters, not saved.", ShadowToast.getTextOfLatestToast());
		// A refused value leaves the default in place.
		assertEquals(ServicesSetupActivity.DEFAULT_SERVER, server.getText());
		// A host with a port passes the check.
		enter("MirrorServer", "deb.example.org:8080");
		assertEquals("deb.example.org:8080", PreferenceManager.getDefaultSharedPreferences(activity).getString("MirrorServer", ""));
	}

	@Test
	public void missingSDPathIsRefused()
	{
		EditTextPreference path = enter("SDPath", "/no/such/folder");
		assertEquals("PATH must exist, not saved.", ShadowToast.getTextOfLatestToast());
		// Null shows nothing was stored for SDPath.
		assertEquals(null, path.getText());
	}

	@Test
	public void partitionListOpensWhenBlockDevicesCantBeListed()
	{
		ListPreference part = (ListPreference) activity.findPreference("SDPart");
		part.performClick(activity.getPreferenceScreen());
		// The dialog must open even though the test host has no block devices to list.
		assertTrue(part.getDialog().isShowing());
	}
}
