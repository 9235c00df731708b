/*
 * Sets up a simulated device under Robolectric and gives the tests helpers that drive the app.
 * device() must run first: it empties storage, registers MediaStoreProvider under the "media"
 * authority and resets the static state of MusicLibrary and Player, so one test's lists never leak
 * into the next. song() and write() then put files under MusicLibrary.externalStorageDir, and
 * song() also appends to the shared rows that query() serves. launch() goes from the launcher
 * activity through Splash to the next screen, using waitFor() to idle the main looper until
 * background work has posted its result.
 */
package com.alromex.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The device's part of a run (shared/ANDROID-BUILD.md): mounted storage with the files a run makes,
 * a media store that answers from them, the storage permission, media info for playback, and the
 * waits for the app's background tasks. Used by the tests and by the start, StartApp.
 */
public class AppHost {
	/**
	 * Length in milliseconds that every media source reports once device() has run; 215480 ms is
	 * 215 whole seconds, which the tests see as a seek bar maximum of 215 and a total time of
	 * 03:35.
	 */
	public static final int DURATION = 215480;
	/**
	 * Media store rows, each in COLUMNS order; static so the provider instance reads the same list
	 * the test filled, and cleared by device().
	 */
	static final List<String[]> rows = new ArrayList<String[]>();
	/** Every cursor that the media store handed out, so a test can see that each was closed. */
	static final List<Cursor> cursors = new java.util.concurrent.CopyOnWriteArrayList<Cursor>();
	/** The thread of every media store query, so a test can see where the lists were filled. */
	static final List<Thread> queryThreads = new java.util.concurrent.CopyOnWriteArrayList<Thread>();
	/** While set, the media store answers only once it opens, as a slow device's does. */
	static CountDownLatch slowMediaStore;

	/** The media store's part of a device: rows of _id, artist, title, _data, _display_name, is_music. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Order of the values in each row; query() maps a projection name to its index here.
		 */
		static final String[] COLUMNS = {"_id", "artist", "title", "_data", "_display_name", "is_music"};

		/**
		 * Reports the provider as started; it keeps no state of its own.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * Builds a MatrixCursor over exactly the requested projection, which must be non-null and
		 * name only COLUMNS entries, since an unknown name gives index -1 and the row lookup
		 * throws. Only two selection forms are recognised, by substring; any other selection and
		 * the sort order are ignored, so rows come back in insertion order.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			try {
				// Blocks the querying thread until the test counts the latch down, so a query
				// stays pending while the test looks at the app.
				if (slowMediaStore != null) slowMediaStore.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag and answers at once instead of failing the query.
				Thread.currentThread().interrupt();
			}
			MatrixCursor cursor = new MatrixCursor(projection);
			// Recorded before rows are added, so an empty result is tracked as well.
			cursors.add(cursor);
			queryThreads.add(Thread.currentThread());
			for (String[] row : rows) {
				if (selection != null && selection.contains("is_music != 0") && row[5].equals("0")) continue;
				// args[0] is read only when this clause is present, so the caller must then pass
				// at least one argument.
				if (selection != null && selection.contains("_data = ?") && !row[3].equals(args[0])) continue;
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Picks each projected value by its position in COLUMNS; for projection
					// {"_data", "title"} the row gives row[3] then row[2].
					values[i] = row[java.util.Arrays.asList(COLUMNS).indexOf(projection[i])];
				}
				cursor.addRow(values);
			}
			return cursor;
		}

		/**
		 * Type, insert, delete and update are inert: the store changes only through song().
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Mounted, empty storage, a fresh media store and app state, and a duration for every source. */
	public static void device() {
		// Storage starts mounted; a test can switch the state afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deleting and recreating the root leaves it present but empty, with no files from an
		// earlier test.
		delete(MusicLibrary.externalStorageDir);
		MusicLibrary.externalStorageDir.mkdirs();
		rows.clear();
		cursors.clear();
		// A latch left from an earlier test would otherwise block every query.
		slowMediaStore = null;
		// Registers a fresh provider for the "media" authority, replacing whatever a test
		// registered there.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Every data source, file path or URL alike, reports DURATION and a prepare delay of 0, so
		// streams can play too.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// MusicLibrary and Player keep their state in static fields that outlive an activity, so
		// each is set back to what a fresh start would have.
		MusicLibrary.clearLists();
		MusicLibrary.folderNames.clear();
		MusicLibrary.folderPaths.clear();
		MusicLibrary.fileList.clear();
		MusicLibrary.currentIndex = 0;
		MusicLibrary.loaded = false;
		MusicLibrary.playlistDir = null;
		// The temporary playlist lives in the Playlist folder of the new storage root.
		MusicLibrary.tempPlaylistPath = MusicLibrary.externalStorageDir + "/Playlist/tempPlaylist.m3u";
		Player.repeatMode = 0;
		Player.playState = 0;
		Player.paused = false;
		Player.shuffle = false;
		Player.streamPanelShown = false;
		Player.active = false;
		// Clears the shared player so no data source or playing state carries over.
		Player.mediaPlayer.reset();
	}

	/** A device with three songs in the media store: A - One, B - Two and C - Three. */
	public static File[] threeSongs() {
		device();
		return new File[] {song("Music/A - One.mp3", "A", "One"), song("Music/B - Two.mp3", "B", "Two"),
				song("Music/C - Three.mp3", "C", "Three")};
	}

	/** A file under storage; with a title it is also a media store row, is_music set. */
	public static File song(String relativePath, String artist, String title) {
		File file = write(relativePath, "audio");
		if (title != null) {
			// The _id is one more than the row count, so ids run 1, 2, 3 in insertion order; the
			// final "1" marks the row as music, so the is_music filter keeps it.
			rows.add(new String[] {String.valueOf(rows.size() + 1), artist, title, file.toString(), file.getName(), "1"});
		}
		return file;
	}

	/**
	 * Creates missing parent folders and replaces the file's contents with text; an IOException is
	 * rethrown unchecked. The returned file's path can serve as a playlist line.
	 */
	public static File write(String relativePath, String text) {
		File file = new File(MusicLibrary.externalStorageDir, relativePath);
		file.getParentFile().mkdirs();
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return file;
	}

	/**
	 * Grants READ_EXTERNAL_STORAGE to the application, as accepting the permission screen would;
	 * launch() calls it once Splash is running.
	 */
	public static void grant() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** Idles the main looper until the condition holds, giving background tasks time to post. */
	public static void waitFor(BooleanSupplier condition) {
		// Gives up after ten seconds of wall-clock time with an AssertionError, so a condition
		// that never holds fails instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				// The real sleep lets background threads make progress before the looper runs what
				// they posted.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Runs everything queued on the main looper, where background tasks deliver their
			// results.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next activity that the app started, past the system's permission screen. */
	public static Intent nextStarted(Activity activity) {
		Intent next = shadowOf(activity).getNextStartedActivity();
		while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
			next = shadowOf(activity).getNextStartedActivity();
		}
		return next;
	}

	/** Lets Splash's timer tick and waits for the Intent its InitTask sends. */
	public static Intent splashToIntent(Activity splash) {
		// Advances the main looper's clock by 600 ms, so Splash's delayed work runs with no real
		// waiting.
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
		final Intent[] next = new Intent[1];
		// The lambda stores each polled Intent in the one-element array, since it can only write
		// through an effectively final reference; polling ends at the first non-null Intent.
		waitFor(() -> (next[0] = nextStarted(splash)) != null);
		return next[0];
	}

	/** Starts the activity that the Intent resolves to through the manifest. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> start(Intent intent) {
		PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();
		// The intent must match an activity in the manifest; otherwise resolveActivity returns
		// null and this line throws.
		ActivityInfo info = manager.resolveActivity(intent, 0).activityInfo;
		try {
			// The cast is unchecked, so a wrong T only shows when the caller uses the activity.
			Class<T> type = (Class<T>) Class.forName(info.name);
			// setup() takes the activity through create, start and resume; the idle afterwards
			// runs whatever those steps posted.
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			shadowOf(Looper.getMainLooper()).idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The app from its launcher activity to the screen that Splash opens. */
	public static <T extends Activity> ActivityController<T> launch() {
		// Starting from the launcher intent lets the manifest decide which activity comes first.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = start(launcher).get();
		// Granted only once Splash is running; any permission request Splash started is skipped by
		// nextStarted.
		grant();
		return start(splashToIntent(splash));
	}

	/** The rows that the Player's song list shows. */
	public static List<String> rowsShown() {
		List<String> shown = new ArrayList<String>();
		// Builds each row view fresh from the adapter instead of reading on-screen children, so
		// rows scrolled out of view are included.
		ListAdapter adapter = Player.songList.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			shown.add(((TextView) adapter.getView(i, null, Player.songList).findViewById(R.id.song)).getText().toString());
		}
		return shown;
	}

	/** The device's prepared event for the source that Player.playSource loaded. */
	public static void prepared() {
		shadowOf(Player.mediaPlayer).invokePreparedListener();
	}

	/** The song list's row view at an adapter position. */
	public static View row(int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets a pending layout place the children; child indexes count from the
		// first visible row, and a position that isn't on screen gives null.
		return Player.songList.getChildAt(position - Player.songList.getFirstVisiblePosition());
	}

	/** A finger's press and release on a control. */
	public static void tap(View view) {
		// Both events land at (1, 1) inside the view with times of 0, so the release counts as a
		// click and never as a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** A device's audio service: a muted stream reports volume 0, which Robolectric's does not. */
	@Implements(AudioManager.class)
	public static class DeviceAudioManager extends ShadowAudioManager {
		@Implementation
		protected int getStreamVolume(int streamType) {
			// Checks the mute flag first and otherwise returns the volume Robolectric stored.
			return isStreamMute(streamType) ? 0 : super.getStreamVolume(streamType);
		}
	}

	/**
	 * Removes a file or a whole folder tree depth-first, since a folder must be empty before it
	 * can go; listFiles gives null for a plain file or missing path, which ends the recursion, and
	 * the result of delete() is not checked.
	 */
	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		file.delete();
	}
}
