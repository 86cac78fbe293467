package com.bravarix.LinuxInstallPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpenFile_TOREMOVETest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private OpenFile_TOREMOVE open(Uri uri)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Only create runs; idling the main looper lets posted work finish before the test looks.
		OpenFile_TOREMOVE activity = Robolectric.buildActivity(OpenFile_TOREMOVE.class, intent).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Lets only the given intents find an app. */
	private void answer(Intent... intents)
	{
		// With checkActivities on, Robolectric fails startActivity for any intent no registered
		// ResolveInfo matches, so only the intents given here can start.
		shadowOf(app).checkActivities(true);
		for (Intent intent : intents)
		{
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
		}
	}

	@Test
	public void openShowsTheFileInTheXSession() throws Exception
	{
		File image = TestDistro.prepare();
		File file = File.createTempFile("letter", ".txt");
		// A resolvable x11 link makes the X server look installed.
		answer(new Intent(Intent.ACTION_VIEW, Uri.parse("x11://localhost:6000")));
		OpenFile_TOREMOVE activity = open(Uri.fromFile(file));
		File opened = new File(image, "var/log/xdg-open.log");
		File wm = new File(image, "var/log/x-window-manager.log");
		// Polled because the commands run off the main thread.
		TestDistro.idleUntil(() -> opened.exists() && wm.exists());
		assertEquals("DISPLAY=localhost:0 " + file.getPath() + "\n", TestDistro.read(opened));
		// The window manager gets no arguments, so its logged line ends with the space after
		// DISPLAY.
		assertEquals("DISPLAY=localhost:0 \n", TestDistro.read(wm));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedContentIsCopiedAndShown() throws Exception
	{
		File image = TestDistro.prepare();
		Uri uri = Uri.parse("content://media/external/file/report.txt");
		// The content resolver returns these bytes for this URI.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("report".getBytes()));
		answer(new Intent(Intent.ACTION_VIEW, Uri.parse("x11://localhost:6000")));
		open(uri);
		File opened = new File(image, "var/log/xdg-open.log");
		TestDistro.idleUntil(() -> opened.exists());
		// Strips the logged prefix to get the copy's path, so "DISPLAY=localhost:0
		// /tmp/x/report.txt" gives "/tmp/x/report.txt", whose content must be "report".
		assertEquals("report", TestDistro.read(new File(TestDistro.read(opened).trim().substring("DISPLAY=localhost:0 ".length()))));
	}

	@Test
	public void missingFileCantBeShown() throws Exception
	{
		TestDistro.prepare();
		// The file is never created in the fresh folder.
		File file = new File(Files.createTempDirectory("sdcard").toFile(), "gone.txt");
		open(Uri.fromFile(file));
		assertTrue(ShadowToast.showedToast(file.getPath() + " can't be show !"));
	}

	@Test
	public void withoutXServerOffersTheMarketLink() throws Exception
	{
		TestDistro.prepare();
		// Replacing AndroidArchABI in MarketXLink with ARCH gives the store link the app should
		// open.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.MarketXLink).replace("AndroidArchABI", LinuxInstallerApplication.ARCH)));
		// Only the market link resolves, so the X server appears missing.
		answer(market);
		open(Uri.fromFile(File.createTempFile("letter", ".txt")));
		assertEquals("The XServer application needs to be installed", ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(market.getData(), started.getData());
		assertFalse(LinuxInstallerApplication.ARCH.isEmpty());
	}

	@Test
	public void notificationShowsItsText() throws Exception
	{
		// Built without intent data; only the handler is exercised.
		OpenFile_TOREMOVE activity = Robolectric.buildActivity(OpenFile_TOREMOVE.class).create().get();
		Message msg = Message.obtain();
		msg.what = OpenFile_TOREMOVE.MESSAGE_NOTIFICATION;
		msg.arg1 = 1;
		msg.obj = "Debian is ready";
		activity.viewUpdateHandler.sendMessage(msg);
		// Idled so the handler runs before the notification is read.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Debian is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
