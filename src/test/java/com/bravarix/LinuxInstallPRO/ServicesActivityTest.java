/*
 * Robolectric tests for the launcher screen that press its buttons and wait for the worker threads
 * with TestDistro.idleUntil, polling until the status view gets text. Most tests prepare a copy of
 * the test distro tree and point the image preferences at it. They then check the status text and
 * color, the Start button state and files written inside the copy, such as rc.log and dpkg's
 * installed list.
 */
package com.bravarix.LinuxInstallPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ServicesActivityTest
{
	private ServicesActivity activity;
	private TextView status;

	private void open()
	{
		// setup() runs the lifecycle through resume, so onCreate has wired the buttons.
		activity = Robolectric.buildActivity(ServicesActivity.class).setup().get();
		status = activity.findViewById(R.id.StatusTXT);
	}

	@Test
	public void startRunsRcOnThePreparedImage() throws Exception
	{
		File image = TestDistro.prepare();
		open();
		activity.findViewById(R.id.StartBTN).performClick();
		// Disabled at once: WakeLockBTN runs its runnable immediately when called on the UI
		// thread.
		assertFalse(activity.findViewById(R.id.StartBTN).isEnabled());
		TestDistro.idleUntil(() -> status.length() > 0);
		assertEquals(activity.getString(R.string.GoodResult), status.getText().toString());
		assertEquals(ServicesActivity.green, status.getCurrentTextColor());
		// rc must be called with runlevel 2, as StartLinux passes it.
		assertEquals("rc 2\n", TestDistro.read(new File(image, "var/log/rc.log")));
		assertTrue(activity.findViewById(R.id.StartBTN).isEnabled());
	}

	@Test
	public void startWithoutImageFails() throws Exception
	{
		File image = TestDistro.prepare();
		// With the copy deleted nothing can be mounted, so StartLinux fails and the status turns
		// red with BadResult.
		assertEquals(0, new ProcessBuilder("rm", "-r", image.getPath()).start().waitFor());
		open();
		activity.findViewById(R.id.StartBTN).performClick();
		TestDistro.idleUntil(() -> status.length() > 0);
		assertEquals(activity.getString(R.string.BadResult), status.getText().toString());
		assertEquals(ServicesActivity.red, status.getCurrentTextColor());
	}

	@Test
	public void startReleasesTheWakeLockWhenTheDialogIsGone() throws Exception
	{
		File image = TestDistro.prepare();
		open();
		activity.findViewById(R.id.StartBTN).performClick();
		// The progress dialog is dismissed before the start ends; the latest wake lock must still
		// end up released once rc has run.
		activity.dismissDialog(1);
		TestDistro.idleUntil(() -> new File(image, "var/log/rc.log").exists() && ShadowPowerManager.getLatestWakeLock() != null && !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Mounts the image, opens the services dialog, toggles the given entries and presses OK. */
	private ListView chooseServices(int... clicks) throws Exception
	{
		open();
		// Mounted first because the dialog's dpkg -s checks run inside the chroot.
		activity.application.Mount();
		activity.findViewById(R.id.ServicesBTN).performClick();
		// Idled so the dialog is showing before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		for (int position : clicks)
		{
			// Each click flips that entry and the shared states array.
			list.performItemClick(null, position, position);
		}
		// Hands the choices to ServicesOkListener.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TestDistro.idleUntil(() -> status.length() > 0);
		return list;
	}

	@Test
	public void servicesInstallCheckedAndRemoveUnchecked() throws Exception
	{
		File image = TestDistro.prepare();
		File installed = new File(image, "var/lib/dpkg/installed");
		installed.getParentFile().mkdirs();
		// Only apache2 is listed as installed, so it alone starts checked.
		Files.write(installed.toPath(), "apache2\n".getBytes());
		// openssh-server and tightvncserver checked, the installed apache2 unchecked.
		chooseServices(0, 1, 2);
		assertEquals(activity.getString(R.string.GoodResult), status.getText().toString());
		assertEquals(ServicesActivity.green, status.getCurrentTextColor());
		// Expects the installed list to hold exactly the checked packages, in this order.
		assertEquals("openssh-server\ntightvncserver\n", TestDistro.read(installed));
	}

	@Test
	public void servicesInstallRefusedShowsAptError() throws Exception
	{
		File image = TestDistro.prepare();
		// apt's list knows only openssh-server, so samba, the entry at position 3, can't be found.
		Files.write(new File(image, "var/lib/apt/lists/packages").toPath(), "openssh-server\n".getBytes());
		chooseServices(0, 3);
		// BadResult is expected to be followed directly by apt's error line.
		assertEquals(activity.getString(R.string.BadResult) + "E: Unable to locate package samba", status.getText().toString());
		assertEquals(ServicesActivity.red, status.getCurrentTextColor());
	}

	@Test
	public void setupButtonOpensTheSetupScreen()
	{
		open();
		activity.findViewById(R.id.SetupBTN).performClick();
		// Only the started intent's target class is checked.
		assertEquals(ServicesSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
