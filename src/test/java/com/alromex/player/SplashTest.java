/*
 * Exercises the Splash launcher activity under Robolectric through AppHost helpers, with the
 * device prepared by AppHost.device before each test. Each test seeds media-store rows or playlist
 * files, builds or launches Splash, and checks the permission request, the rationale toast, the
 * intent Splash starts and the rows the player then lists. The main looper is idled by hand. The
 * last test also waits on work running off the main thread.
 */
package com.alromex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Before
	public void setUp() {
		AppHost.device();
	}

	@Test
	public void asksForStorageThenOpensPlayerWithTheMediaStoreRows() {
		AppHost.song("Music/Queen - Bohemian.mp3", "Queen", "Bohemian");
		AppHost.song("Music/rain.wav", "Nature", "Rain");
		AppHost.song("Music/notes.flac", "Someone", "Notes");
		AppHost.song("Music/wind.ogg", "Nature", "Wind");
		// setup() runs create, start and resume, so the permission request is already recorded
		// when the assertions below read it.
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		Splash splash = controller.get();

		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
				shadowOf(splash).getLastRequestedPermission().requestedPermissions);
		assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
		// Two seconds of looper time pass with no grant, and Splash must still not move on while
		// the permission is pending.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertNull(AppHost.nextStarted(splash));

		AppHost.grant();
		Intent intent = AppHost.splashToIntent(splash);
		assertEquals("com.player.PLAYER", intent.getAction());
		AppHost.start(intent);
		// The notes.flac row must be absent, and the rest are numbered from 1 in the order shown.
		assertEquals(List.of("1. Queen - Bohemian", "2. Rain", "3. Wind"), AppHost.rowsShown());
	}

	@Test
	public void aDueRationaleIsShownAndTheRequestStillMade() {
		// The rationale flag is set before Splash is built, so its first request sees it; both the
		// toast and request code 1 are required.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(1, shadowOf(splash).getLastRequestedPermission().requestCode);
		assertEquals("The player needs storage access to find your music.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSavedTempPlaylistMakesTheList() {
		AppHost.song("Music/A - One.mp3", "A", "One");
		AppHost.song("Music/B - Two.mp3", "B", "Two");
		// One playlist line names an existing song and one a missing file; only the existing song
		// may appear, and "A - One" must not appear even though it is in the media store.
		AppHost.write("Playlist/tempPlaylist.m3u", MusicLibrary.externalStorageDir + "/Music/B - Two.mp3\n"
				+ MusicLibrary.externalStorageDir + "/Music/gone.mp3\n");

		AppHost.launch();
		assertEquals(List.of("1. B - Two"), AppHost.rowsShown());
		// At least two cursors were opened, and every one must be closed after launch.
		assertTrue(AppHost.cursors.size() >= 2 && AppHost.cursors.stream().allMatch(Cursor::isClosed));
	}

	@Test
	public void leavingSplashBeforeLoadingEndsOpensPlayerOnlyOnReturn() throws InterruptedException {
		AppHost.song("Music/A - One.mp3", "A", "One");
		// The latch is counted down only after pause and stop, so loading is made to end while
		// Splash is stopped.
		AppHost.slowMediaStore = new CountDownLatch(1);
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		AppHost.grant();
		// 600 ms of looper time after the grant let loading begin before the activity is paused.
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
		controller.pause().stop();
		AppHost.slowMediaStore.countDown();

		// Loading runs off the main thread, so this polls until folderNames fills; the sleep then
		// gives the result time to be posted before the looper is idled.
		AppHost.waitFor(() -> !MusicLibrary.folderNames.isEmpty());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		// While stopped, Splash must not have started the player.
		assertNull(AppHost.nextStarted(controller.get()));

		controller.restart();
		// A one-element array lets the lambda store the intent it finds, since lambdas capture
		// only effectively final locals.
		final Intent[] next = new Intent[1];
		AppHost.waitFor(() -> (next[0] = AppHost.nextStarted(controller.get())) != null);
		assertEquals("com.player.PLAYER", next[0].getAction());
	}
}
