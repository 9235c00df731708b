/*
 * Robolectric tests of the Player's playlist editing over the three songs from AppHost.threeSongs:
 * the per-song popup, drag mode, remove all, saving and search. Popups are found as the
 * application's latest popup window, so popup() and popupView() must follow the action that opened
 * one. The drag helpers feed raw touch events to the song list at row centres and idle the looper
 * after each, so the list redraws between moves.
 */
package com.alromex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	Player player;
	File[] songs;

	@Before
	public void setUp() {
		songs = AppHost.threeSongs();
		player = AppHost.<Player>launch().get();
	}

	PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	View popupView(int id) {
		return popup().getContentView().findViewById(id);
	}

	/**
	 * Calls the list's long-click listener directly with the row view and returns the popup it
	 * opened.
	 */
	PopupWindow longPress(int position) {
		Player.songList.getOnItemLongClickListener().onItemLongClick(Player.songList, AppHost.row(position), position, position);
		return popup();
	}

	/**
	 * Advances the main looper's clock without real waiting, firing timed closes.
	 */
	void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	@Test
	public void songPopupRemovesRefreshesShowsInfoAndClosesByItself() {
		assertTrue(longPress(0).isShowing());
		idle(5);
		// The song popup closes by itself within five seconds.
		assertFalse(popup().isShowing());

		MusicLibrary.currentIndex = 2;
		longPress(0);
		AppHost.tap(popupView(R.id.btnRemoveSong));
		assertEquals(List.of("1. B - Two", "2. C - Three"), AppHost.rowsShown());
		assertEquals(List.of(songs[1].toString(), songs[2].toString()), MusicLibrary.filePaths);
		// Removing row 0 while index 2 plays shifts the current index down to 1, still C - Three.
		assertEquals(1, MusicLibrary.currentIndex);

		longPress(0);
		AppHost.tap(popupView(R.id.btnRefresh));
		// Refresh brings back all three songs.
		assertEquals(3, AppHost.rowsShown().size());
		longPress(1);
		AppHost.tap(popupView(R.id.btnRemoveSong));
		assertEquals(List.of("1. A - One", "2. C - Three"), AppHost.rowsShown());
		// Removing row 1 leaves A and C, and the index stays 1.
		assertEquals(1, MusicLibrary.currentIndex);
		longPress(1);
		AppHost.tap(popupView(R.id.btnInfo));
		// Info shows artist, title and path in a toast, each followed by a blank line.
		assertEquals("Artist: C\n\nTitle: Three\n\nSong Path: " + songs[2] + "\n\n", ShadowToast.getTextOfLatestToast());

		longPress(0);
		AppHost.tap(popupView(R.id.btnRefresh));
		MusicLibrary.currentIndex = 2;
		longPress(2);
		AppHost.tap(popupView(R.id.btnRemoveSong));
		longPress(0);
		AppHost.tap(popupView(R.id.btnRemoveSong));
		assertEquals(List.of("1. B - Two"), AppHost.rowsShown());
		// From index 2, removing row 2 then row 0 leaves only B, and the index ends at 0.
		assertEquals(0, MusicLibrary.currentIndex);
	}

	void touch(int action, float y) {
		// Events share one timestamp and x = 10; idling after each lets the list act on it, such
		// as redrawing the dragged row.
		long now = SystemClock.uptimeMillis();
		Player.songList.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Vertical middle of the row in list coordinates; a row from 100 to 160 gives 130.
	 */
	int rowCenter(int position) {
		View row = AppHost.row(position);
		return (row.getTop() + row.getBottom()) / 2;
	}

	/**
	 * Moves in four equal steps; from a centre at 30 to one at 150 the moves go to 60, 90, 120 and
	 * 150, then it lifts at the end.
	 */
	void drag(int from, int to) {
		int start = rowCenter(from);
		int end = rowCenter(to);
		touch(MotionEvent.ACTION_DOWN, start);
		for (int step = 1; step <= 4; step++) {
			touch(MotionEvent.ACTION_MOVE, start + (end - start) * step / 4);
		}
		touch(MotionEvent.ACTION_UP, end);
	}

	@Test
	public void dragModeMovesARowAboveOrBelowItsStart() {
		player.findViewById(R.id.slide).performClick();
		AppHost.tap(player.findViewById(R.id.btnDragg));
		// Index 0 (A) is current, so the check below shows where A ends up.
		MusicLibrary.currentIndex = 0;
		int start = rowCenter(2);
		touch(MotionEvent.ACTION_DOWN, start);
		touch(MotionEvent.ACTION_MOVE, rowCenter(1));
		int expanded = RuntimeEnvironment.getApplication().getResources().getDimensionPixelSize(R.dimen.expanded_height);
		boolean gap = false;
		for (int i = 0; i < Player.songList.getChildCount(); i++) {
			gap |= Player.songList.getChildAt(i).getLayoutParams().height == expanded;
		}
		// During the drag some row is stretched to expanded_height as the drop gap.
		assertTrue(gap);
		touch(MotionEvent.ACTION_MOVE, rowCenter(0));
		touch(MotionEvent.ACTION_UP, rowCenter(0));
		assertEquals(List.of("1. C - Three", "2. A - One", "3. B - Two"), AppHost.rowsShown());
		assertEquals(songs[2].toString(), MusicLibrary.filePaths.get(0));
		assertEquals(List.of("C", "A", "B"), MusicLibrary.artists);
		// Dropping C at the top reorders titles, paths and artists together; A moves to index 1
		// and currentIndex follows it.
		assertEquals(1, MusicLibrary.currentIndex);

		drag(0, 2);
		assertEquals(List.of("1. A - One", "2. B - Two", "3. C - Three"), AppHost.rowsShown());
		// Dragging from row 0 down to row 2 puts C back at the end.
		assertEquals(songs[2].toString(), MusicLibrary.filePaths.get(2));

		ShadowWindowManagerImpl windows = Shadow.extract(player.getSystemService(Context.WINDOW_SERVICE));
		int shown = windows.getViews().size();
		touch(MotionEvent.ACTION_DOWN, rowCenter(2));
		touch(MotionEvent.ACTION_MOVE, rowCenter(1));
		touch(MotionEvent.ACTION_CANCEL, rowCenter(1));
		// A cancelled drag leaves the window manager with the same number of views as before.
		assertEquals(shown, windows.getViews().size());
		for (int i = 0; i < Player.songList.getChildCount(); i++) {
			assertEquals(View.VISIBLE, Player.songList.getChildAt(i).getVisibility());
			assertTrue(Player.songList.getChildAt(i).getLayoutParams().height != expanded);
		}
		// After the cancel every row is visible at normal height and the order is unchanged.
		assertEquals("3. C - Three", AppHost.rowsShown().get(2));

		AppHost.tap(player.findViewById(R.id.btnDragg));
		drag(2, 0);
		// Tapping btnDragg again leaves drag mode, so the drag no longer reorders.
		assertEquals("1. A - One", AppHost.rowsShown().get(0));
	}

	@Test
	public void removeAllEmptiesTheListAndRefreshReloadsIt() {
		AppHost.tap(player.findViewById(R.id.btnRemoveAll));
		assertTrue(AppHost.rowsShown().isEmpty());
		AppHost.tap(player.findViewById(R.id.btnRefreshDown));
		// Refresh reloads all three songs from the media store.
		assertEquals(3, AppHost.rowsShown().size());
	}

	@Test
	public void saveWritesANewPlaylistOrOverwritesTheCurrentOneAndCancelWritesNothing() throws Exception {
		AppHost.tap(player.findViewById(R.id.btnSave));
		EditText name = (EditText) popupView(R.id.etSave);
		// The name field starts with the current playlist's name, tempPlaylist.
		assertEquals("tempPlaylist", name.getText().toString());
		name.setText("road");
		AppHost.tap(popupView(R.id.btnSave));
		File road = new File(MusicLibrary.externalStorageDir, "Playlist/road.m3u");
		List<String> paths = List.of(songs[0].toString(), songs[1].toString(), songs[2].toString());
		assertEquals(paths, Files.readAllLines(road.toPath()));
		// Saving as road writes the three paths, one per line, and makes that file the current
		// playlist.
		assertEquals(road.toString(), MusicLibrary.tempPlaylistPath);

		// The third song is dropped from both parallel lists so the saved file changes.
		MusicLibrary.filePaths.remove(2);
		MusicLibrary.displayNames.remove(2);
		AppHost.tap(player.findViewById(R.id.btnSave));
		assertEquals("road", ((EditText) popupView(R.id.etSave)).getText().toString());
		((EditText) popupView(R.id.etSave)).setText("");
		// An empty name overwrites the current playlist, road.m3u, now with two paths.
		AppHost.tap(popupView(R.id.btnSave));
		assertEquals(paths.subList(0, 2), Files.readAllLines(road.toPath()));

		AppHost.tap(player.findViewById(R.id.btnSave));
		((EditText) popupView(R.id.etSave)).setText("other");
		// Cancel closes the popup and writes no file.
		AppHost.tap(popupView(R.id.btnCancel));
		assertFalse(popup().isShowing());
		assertFalse(new File(MusicLibrary.externalStorageDir, "Playlist/other.m3u").exists());
	}

	@Test
	public void searchFiltersByNumberedTitlePlaysResultsAndCloses() {
		AppHost.tap(player.findViewById(R.id.btnSearch));
		EditText text = (EditText) popupView(R.id.etSearch);
		ListView results = (ListView) popupView(R.id.searchList);
		text.setText("tWo");
		assertEquals(List.of("2. B - Two"), MusicLibrary.playlistNames);
		text.setText("3");
		// Matching ignores case and runs over the numbered titles, so "3" finds "3. C - Three".
		assertEquals(List.of("3. C - Three"), MusicLibrary.playlistNames);
		results.performItemClick(null, 0, 0);
		assertEquals(2, MusicLibrary.currentIndex);
		// Tapping a result plays it at its original index 2.
		assertTrue(PlayerTest.loaded(songs[2]));
		text.setText("zzz");
		// No match gives an empty result list.
		assertEquals(0, results.getAdapter().getCount());
		AppHost.tap(popupView(R.id.btnClose));
		assertFalse(popup().isShowing());

		AppHost.tap(player.findViewById(R.id.btnSearch));
		((EditText) popupView(R.id.etSearch)).setText("one");
		// A long press on a result plays it, closes the popup and empties the results.
		PopupWindow search = popup();
		((ListView) popupView(R.id.searchList)).getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
		assertEquals(0, MusicLibrary.currentIndex);
		assertTrue(PlayerTest.loaded(songs[0]));
		assertFalse(search.isShowing());
		assertTrue(MusicLibrary.playlistNames.isEmpty());

		AppHost.tap(player.findViewById(R.id.btnSearch));
		// Left alone, the search popup closes within 60 seconds.
		idle(60);
		assertFalse(popup().isShowing());
	}
}
