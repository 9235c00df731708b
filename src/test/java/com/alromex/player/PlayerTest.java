/*
 * Robolectric tests of the Player screen over three media store songs, A - One, B - Two and C -
 * Three, with AppHost.DeviceAudioManager so a muted stream reads as volume 0. Each test launches
 * through Splash, keeps the activity in controller and player, taps views, then checks the static
 * state in Player and MusicLibrary and the shadow media player's data source. Where playback needs
 * a prepared event it comes from AppHost.prepared(), and timed behaviour is driven by advancing
 * the main looper's clock.
 */
package com.alromex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.DeviceAudioManager.class)
public class PlayerTest {
	ActivityController<Player> controller;
	Player player;
	File[] songs;
	AudioManager audio;

	@Before
	public void setUp() {
		songs = AppHost.threeSongs();
		audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// A known starting volume of 10 for the later volume checks.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
		controller = AppHost.launch();
		player = controller.get();
	}

	View view(int id) {
		return player.findViewById(id);
	}

	/**
	 * True when the shadow player's data source equals the one this path produces, that is, when
	 * this file was the last one loaded; it says nothing about playing.
	 */
	static boolean loaded(File song) {
		return DataSource.toDataSource(song.toString()).equals(shadowOf(Player.mediaPlayer).getDataSource());
	}

	/**
	 * Reads the named AsyncTask field of the activity by reflection; the field must exist and be
	 * set, or the cast or getStatus fails.
	 */
	boolean finished(String task) {
		return ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(player, task)).getStatus() == AsyncTask.Status.FINISHED;
	}

	/**
	 * Clicks the row, then delivers the prepared event, so the tapped song is playing when this
	 * returns.
	 */
	void tapRow(int position) {
		Player.songList.performItemClick(AppHost.row(position), position, position);
		AppHost.prepared();
	}

	@Test
	public void tappingASongPlaysItAndSkipsAMissingFile() {
		TimeZone zone = TimeZone.getDefault();
		// The tap runs under a zone whose offset is not a whole hour, and the default zone comes
		// back in finally even on failure; 03:35 must still appear, so the time text does not
		// shift with the zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			tapRow(1);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(1, MusicLibrary.currentIndex);
		assertTrue(loaded(songs[1]) && Player.mediaPlayer.isPlaying());
		assertEquals("03:35", Player.totalTimeText.getText().toString());
		// DURATION of 215480 ms gives 215 whole seconds: 3 minutes 35 seconds and a seek bar
		// maximum of 215.
		assertEquals(215, Player.seekBar.getMax());
		View title = Player.songList.getAdapter().getView(1, null, Player.songList).findViewById(R.id.song);
		// The playing row uses the line_selector background.
		assertEquals(R.drawable.line_selector, shadowOf(title.getBackground()).getCreatedFromResId());

		songs[0].delete();
		tapRow(0);
		// With the first file gone, tapping it leaves the index and source on the second song.
		assertEquals(1, MusicLibrary.currentIndex);
		assertTrue(loaded(songs[1]));
	}

	@Test
	public void playPauseAndStop() {
		AppHost.tap(view(R.id.btnPlay));
		AppHost.prepared();
		assertTrue(loaded(songs[0]) && Player.mediaPlayer.isPlaying());

		AppHost.tap(view(R.id.btnPause));
		assertFalse(Player.mediaPlayer.isPlaying());
		AppHost.tap(view(R.id.btnPause));
		// Pause toggles: the first tap pauses, the second resumes the same source with no new
		// prepared event.
		assertTrue(Player.mediaPlayer.isPlaying());

		Player.seekBar.setProgress(40);
		AppHost.tap(view(R.id.btnStop));
		assertFalse(Player.mediaPlayer.isPlaying());
		assertEquals(0, Player.mediaPlayer.getCurrentPosition());
		// Stop puts both the player position and the seek bar back to 0.
		assertEquals(0, Player.seekBar.getProgress());

		AppHost.tap(view(R.id.btnPlay));
		// Play after stop runs at once with the same source, without a new prepared event.
		assertTrue(loaded(songs[0]) && Player.mediaPlayer.isPlaying());
	}

	@Test
	public void nextAndPrevWrapAtTheEndsAndACompletedSongPlaysTheNext() {
		AppHost.tap(view(R.id.btnPrev));
		// Prev from the first song wraps to the last, index 2.
		assertEquals(2, MusicLibrary.currentIndex);
		assertTrue(loaded(songs[2]));

		AppHost.tap(view(R.id.btnNext));
		assertEquals(0, MusicLibrary.currentIndex);
		// With repeat off, Next from the last song sets the index back to 0 while the loaded
		// source stays songs[2].
		assertTrue(loaded(songs[2]));

		AppHost.tap(view(R.id.btnRepeat));
		AppHost.tap(view(R.id.btnRepeat));
		// Two taps select Repeat All (Off, then Repeat 1, then Repeat All); Prev then Next moves 0
		// to 2 and back to 0, loading songs[0].
		AppHost.tap(view(R.id.btnPrev));
		AppHost.tap(view(R.id.btnNext));
		assertEquals(0, MusicLibrary.currentIndex);
		assertTrue(loaded(songs[0]));

		AppHost.prepared();
		shadowOf(Player.mediaPlayer).invokeCompletionListener();
		// Completing the prepared song moves to index 1 and loads it.
		assertEquals(1, MusicLibrary.currentIndex);
		assertTrue(loaded(songs[1]));
	}

	@Test
	public void repeatCyclesAndRepeatOneReplaysTheSongEvenAtTheEnd() {
		Button repeat = (Button) view(R.id.btnRepeat);
		AppHost.tap(view(R.id.btnShuffle));
		assertTrue(Player.shuffle);
		AppHost.tap(repeat);
		assertEquals("Repeat 1", repeat.getText().toString());
		// Choosing Repeat 1 turns shuffle off.
		assertFalse(Player.shuffle);

		tapRow(1);
		AppHost.tap(view(R.id.btnNext));
		assertEquals(1, MusicLibrary.currentIndex);
		// In Repeat 1, Next replays the current song.
		assertTrue(loaded(songs[1]));
		MusicLibrary.currentIndex = 2;
		AppHost.tap(view(R.id.btnNext));
		assertEquals(2, MusicLibrary.currentIndex);
		// At the last index Repeat 1 still stays on index 2 instead of wrapping.
		assertTrue(loaded(songs[2]));
		AppHost.tap(view(R.id.btnShuffle));
		for (int i = 0; i < 10; i++) {
			AppHost.tap(view(R.id.btnNext));
			// With shuffle on again under Repeat 1, each of ten Next taps stays on index 2.
			assertEquals(2, MusicLibrary.currentIndex);
		}
		AppHost.tap(view(R.id.btnShuffle));

		AppHost.tap(repeat);
		assertEquals("Repeat All", repeat.getText().toString());
		AppHost.tap(repeat);
		assertEquals("Repeat Off", repeat.getText().toString());
		AppHost.tap(view(R.id.btnShuffle));
		AppHost.tap(view(R.id.btnShuffle));
		assertFalse(Player.shuffle);
	}

	@Test
	public void shuffleReachesEverySongAndNeverRunsPastTheEnd() {
		// Sixty shuffled Next taps: an index past the end would make songs[index] throw, and the
		// set must reach all three.
		AppHost.tap(view(R.id.btnShuffle));
		Set<Integer> played = new HashSet<Integer>();
		for (int i = 0; i < 60; i++) {
			AppHost.tap(view(R.id.btnNext));
			assertTrue(loaded(songs[MusicLibrary.currentIndex]));
			played.add(MusicLibrary.currentIndex);
		}
		assertEquals(Set.of(0, 1, 2), played);
	}

	@Test
	public void seekBarPausesSeeksResumesAndFollowsThePosition() {
		tapRow(0);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(Player.seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(Player.seekBar);
		// Starting to drag the bar pauses playback.
		assertFalse(Player.mediaPlayer.isPlaying());
		Player.seekBar.setProgress(75);
		// Progress is in seconds: 75 shows as 01:15.
		assertEquals("01:15", Player.passedTimeText.getText().toString());
		listener.onStopTrackingTouch(Player.seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Player.mediaPlayer.isPlaying());
		// Releasing seeks to 75 × 1000 = 75000 ms and resumes.
		assertEquals(75000, Player.mediaPlayer.getCurrentPosition());

		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		// Three seconds of looper time later the bar has followed the position to at least 77.
		assertTrue(Player.seekBar.getProgress() >= 77);

		AppHost.tap(view(R.id.btnPause));
		listener.onStartTrackingTouch(Player.seekBar);
		Player.seekBar.setMax(4000);
		Player.seekBar.setProgress(3725);
		// With the maximum raised to 4000, 3725 s shows as 1:02:05, one hour, 2 minutes and 5
		// seconds, so an hour field appears.
		assertEquals("1:02:05", Player.passedTimeText.getText().toString());
		listener.onStopTrackingTouch(Player.seekBar);
		// Releasing while paused keeps the player paused.
		assertFalse(Player.mediaPlayer.isPlaying());
	}

	@Test
	public void volumeBarSetsTheVolumeAndTheLabelMutesAndUnmutes() {
		TextView label = (TextView) view(R.id.volumeLabel);
		SeekBar volume = (SeekBar) view(R.id.volume);
		volume.setProgress(5);
		// The volume bar writes its progress straight into STREAM_MUSIC.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.sound_low, shadowOf(label.getBackground()).getCreatedFromResId());
		volume.setProgress(12);
		// Progress 5 picks sound_low and 12 picks sound_high.
		assertEquals(R.drawable.sound_high, shadowOf(label.getBackground()).getCreatedFromResId());

		label.performClick();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.sound_mute, shadowOf(label.getBackground()).getCreatedFromResId());
		label.performClick();
		// Clicking the label mutes and shows sound_mute; clicking again unmutes.
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void anHttpStreamBecomesThePlaylistAndOtherTextIsIgnored() {
		EditText url = (EditText) view(R.id.etUrl);
		AppHost.tap(view(R.id.btnAddStream));
		assertEquals(View.VISIBLE, url.getVisibility());
		url.setText("ftp://localhost/live");
		AppHost.tap(view(R.id.btnAddStream));
		assertEquals(View.INVISIBLE, url.getVisibility());
		// The first tap shows the URL field; a second tap with a non-http URL hides it and keeps
		// the three songs.
		assertEquals(3, MusicLibrary.filePaths.size());

		AppHost.tap(view(R.id.btnAddStream));
		url.setText("http://localhost/live");
		AppHost.tap(view(R.id.btnAddStream));
		// An http URL replaces the playlist with that single entry.
		assertEquals(List.of("1. http://localhost/live"), AppHost.rowsShown());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Player.mediaPlayer.isPlaying());
		// The stream starts once the looper runs, and the seek bar is disabled for it.
		assertFalse(Player.seekBar.isEnabled());
	}

	@Test
	public void slideHidesAndShowsTheTopContent() {
		// Each click toggles topContent between GONE and VISIBLE.
		view(R.id.slide).performClick();
		assertEquals(View.GONE, view(R.id.topContent).getVisibility());
		view(R.id.slide).performClick();
		assertEquals(View.VISIBLE, view(R.id.topContent).getVisibility());
	}

	@Test
	public void backRemovesTheBannerThenFinishesAfterTheInterstitial() {
		// A long press opens the row popup before going back.
		Player.songList.getOnItemLongClickListener().onItemLongClick(Player.songList, AppHost.row(0), 0, 0);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		player.onBackPressed();
		assertNull(view(R.id.banner_container));
		// The first back removes the banner container from the layout and does not finish.
		assertFalse(player.isFinishing());
		player.onBackPressed();
		assertTrue(player.isFinishing());
		// The second back finishes the activity and closes the popup.
		assertFalse(popup.isShowing());
	}

	@Test
	public void leavingSavesTheTempPlaylistAndPausesButNotForTheFolderScreen() throws Exception {
		// device() pointed tempPlaylistPath at this file.
		File temp = new File(MusicLibrary.externalStorageDir, "Playlist/tempPlaylist.m3u");
		tapRow(0);
		AppHost.tap(view(R.id.btnFolders));
		Intent intent = AppHost.nextStarted(player);
		// The folders button uses the com.player.CLEARSCREEN action.
		assertEquals("com.player.CLEARSCREEN", intent.getAction());
		AppHost.start(intent);
		controller.pause().stop();
		assertFalse(temp.exists());
		// Stopping the Player for the folders screen neither writes the temporary playlist nor
		// pauses.
		assertTrue(Player.mediaPlayer.isPlaying());

		controller.restart().resume().pause().stop();
		// Coming back and then leaving writes the three paths, one per line.
		assertEquals(List.of(songs[0].toString(), songs[1].toString(), songs[2].toString()), Files.readAllLines(temp.toPath()));
		// That ordinary leave also pauses playback.
		assertFalse(Player.mediaPlayer.isPlaying());
	}

	@Test
	public void openingPlayerScansStorageAndComingBackToAnEmptyListRescansTheTempPlaylist() {
		AppHost.waitFor(() -> MusicLibrary.fileList.size() == 3);
		assertTrue(MusicLibrary.fileList.contains(songs[2]));
		// Waits for the storage scan to list all three songs and for scanTask to finish, so later
		// steps don't race it.
		AppHost.waitFor(() -> finished("scanTask"));

		// The temporary playlist holds C then A, so a rescan of it shows them in that order.
		AppHost.write("Playlist/tempPlaylist.m3u", songs[2] + "\n" + songs[0] + "\n");
		Throwable[] thrown = new Throwable[1];
		boolean[] changed = new boolean[1];
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// An exception on any thread is captured instead of lost; the previous handler is restored
		// in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		Player.songList.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				// Any adapter change marks the rescan's results reaching the list.
				changed[0] = true;
			}
		});
		try {
			// Done twice, so the return to an empty list must rescan again after a first rescan
			// has run.
			for (int i = 0; i < 2; i++) {
				changed[0] = false;
				// Cleared each pass so only this pass's queries are checked.
				AppHost.queryThreads.clear();
				AppHost.tap(view(R.id.btnRemoveAll));
				AppHost.tap(view(R.id.btnFolders));
				ActivityController<FoldersManager> folders = AppHost.start(AppHost.nextStarted(player));
				controller.pause().stop();
				folders.get().onBackPressed();
				folders.pause().stop().destroy();
				// Empty the list, open folders, stop Player, go back, destroy folders and resume
				// Player: the resume with an empty list starts the rescan.
				controller.restart().resume();
				// Ends on a list change or on an uncaught exception, which the next line reports.
				AppHost.waitFor(() -> changed[0] || thrown[0] != null);
				assertNull(thrown[0]);
				assertEquals(List.of("1. C - Three", "2. A - One"), AppHost.rowsShown());
				// Every media store query in the pass ran on the main looper's thread.
				assertTrue(AppHost.queryThreads.stream().allMatch(thread -> thread == Looper.getMainLooper().getThread()));
				// The pass ends only after libraryTask has finished.
				AppHost.waitFor(() -> finished("libraryTask"));
			}
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
