package com.bravarix.LinuxInstallPRO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: a copy of the stand-in Debian tree as the image, and waits for the app's threads.
 */
class TestDistro
{
	/** Copies stubs/distro to a temporary folder and points SDPath and ImageFile at the copy. */
	static File prepare() throws Exception
	{
		File folder = Files.createTempDirectory("sdcard").toFile();
		assertEquals(0, new ProcessBuilder("cp", "-R", "stubs/distro", folder + "/linux.img").start().waitFor());
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("SDPath", folder.getPath()).putString("ImageFile", "linux.img")
				.commit();
		return new File(folder, "linux.img");
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	static void idleUntil(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static String read(File file) throws Exception
	{
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}
}
