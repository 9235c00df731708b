/*
 * Robolectric tests of the FoldersManager screen, opened from a running Player through its folders
 * button. setUp builds a fixed storage tree of two songs under Music, an empty folder, a text file
 * under zeta, two .m3u playlists, a .pls with one stream and a 2 MB big.mp3, then launches the
 * app, so every test starts on the Player screen. open() taps the folders button, starts the
 * resulting intent and stops the Player as leaving it would. Rows are found by name through
 * MusicLibrary.folderNames, whose indexes the tests use as adapter positions.
 */
package com.alromex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
	ActivityController<Player> playerController;
	ActivityController<FoldersManager> controller;
	FoldersManager folders;
	ListView list;
	/**
	 * The two songs in the media store, kept to compare paths.
	 */
	File one, two;

	@Before
	public void setUp() throws Exception {
		AppHost.device();
		one = AppHost.song("Music/A - One.mp3", "A", "One");
		two = AppHost.song("Music/B - Two.wav", "B", "Two");
		// Created with nothing inside, so tapping it must leave the listing as it was.
		new File(MusicLibrary.externalStorageDir, "empty").mkdirs();
		// A folder holding only a non-audio file.
		AppHost.write("zeta/note.txt", "text");
		// The one playlist the phone button lists; its single line is the full path of one.
		AppHost.write("Playlist/road.m3u", one + "\n");
		AppHost.write("list.m3u", one + "\n");
		AppHost.write("radio.pls", "[playlist]\n; File list\nFile1=localhost:8000/live\nTitle1=Radio\n");
		// Extends an empty file to 2 * 1024 * 1024 bytes, so its size text reads 2.00 Mb.
		try (RandomAccessFile big = new RandomAccessFile(AppHost.write("big.mp3", ""), "rw")) {
			big.setLength(2 * 1024 * 1024);
		}
		playerController = AppHost.launch();
	}

	void open() {
		// The Player screen must be showing; the tap starts FoldersManager through an intent that
		// nextStarted returns.
		AppHost.tap(playerController.get().findViewById(R.id.btnFolders));
		controller = AppHost.start(AppHost.nextStarted(playerController.get()));
		// Stopping the Player as leaving it would lets tests check what happens to playback while
		// folders is in front.
		playerController.pause().stop();
		folders = controller.get();
		list = (ListView) folders.findViewById(R.id.allFilesWrapper);
	}

	void playFirstSong() {
		// The prepared event is delivered by hand after the click, so the song is playing when
		// this returns.
		Player.songList.performItemClick(AppHost.row(0), 0, 0);
		AppHost.prepared();
	}

	View row(String name) {
		// indexOf gives -1 for a name not listed, so the name must be on the current screen.
		return list.getAdapter().getView(MusicLibrary.folderNames.indexOf(name), null, list);
	}

	void tapRow(String name) {
		list.performItemClick(row(name), MusicLibrary.folderNames.indexOf(name), 0);
	}

	void longPress(String name) {
		int position = MusicLibrary.folderNames.indexOf(name);
		list.getOnItemLongClickListener().onItemLongClick(list, row(name), position, position);
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	int icon(View row) {
		// The left compound drawable of fileText is the row's type icon; this returns the resource
		// it was made from.
		return shadowOf(((TextView) row.findViewById(R.id.fileText)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	View popupButton(int id) {
		// Looks in the most recently shown popup, so it must follow the tap that opened one.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	String label(int id) {
		return ((TextView) folders.findViewById(id)).getText().toString();
	}

	@Test
	public void listsFoldersSortedThenFilesAndEntersOnlyFoldersWithEntries() {
		open();
		// Folders come first, sorted without regard to case ("empty" before "Music"); the three
		// root files follow in no fixed order, hence the set.
		assertEquals(List.of("empty", "Music", "Playlist", "zeta"), MusicLibrary.folderNames.subList(0, 4));
		assertEquals(Set.of("list.m3u", "radio.pls", "big.mp3"), new HashSet<>(MusicLibrary.folderNames.subList(4, 7)));
		assertEquals(R.drawable.folder, icon(row("Music")));
		assertEquals(R.drawable.file_mp3, icon(row("big.mp3")));
		// 2097152 bytes divided by 1024 twice gives 2.00 in the Mb format.
		assertEquals("2.00 Mb", text(row("big.mp3"), R.id.fileSize));
		assertEquals(R.drawable.file_m3u, icon(row("list.m3u")));
		// list.m3u is one short line, far below a megabyte, so it is shown in Kb.
		assertTrue(text(row("list.m3u"), R.id.fileSize).endsWith(" Kb"));

		tapRow("empty");
		// Tapping an empty folder does not enter it: all seven root entries stay listed.
		assertEquals(7, MusicLibrary.folderNames.size());
		tapRow("Music");
		// Inside Music only the two songs appear.
		assertEquals(Set.of("A - One.mp3", "B - Two.wav"), new HashSet<>(MusicLibrary.folderNames));
		assertEquals(R.drawable.file_wav, icon(row("B - Two.wav")));
	}

	@Test
	public void filePopupPlaysAddsDeletesAndClosesByItself() {
		open();
		tapRow("Music");
		tapRow("A - One.mp3");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// After four seconds of looper time the file popup has closed with no tap.
		shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
		assertFalse(popup.isShowing());

		tapRow("A - One.mp3");
		AppHost.tap(popupButton(R.id.btnPlayFile));
		AppHost.prepared();
		// Play replaces the playlist with the tapped file alone.
		assertEquals(List.of(one.toString()), MusicLibrary.filePaths);
		assertTrue(PlayerTest.loaded(one) && Player.mediaPlayer.isPlaying());
		assertEquals("A", label(R.id.songArtist));
		// The labels come from the file name split at " - ": artist A and title One.mp3, extension
		// kept.
		assertEquals("One.mp3", label(R.id.songTitle));
		// The folders screen's own play/stop control stops the shared player.
		AppHost.tap(folders.findViewById(R.id.btnPlayStop));
		assertFalse(Player.mediaPlayer.isPlaying());

		tapRow("B - Two.wav");
		AppHost.tap(popupButton(R.id.btnAddFile));
		assertEquals(List.of(one.toString(), two.toString()), MusicLibrary.filePaths);
		// Add appends one path and reports the count in a toast.
		assertEquals("You've appended 1 songs in playlist.", ShadowToast.getTextOfLatestToast());

		tapRow("B - Two.wav");
		AppHost.tap(popupButton(R.id.btnDeleteFile));
		// Delete removes the file from storage and the refreshed listing drops it; the remaining
		// row keeps its mp3 icon.
		assertFalse(two.exists());
		assertEquals(List.of("A - One.mp3"), MusicLibrary.folderNames);
		assertEquals(R.drawable.file_mp3, icon(row("A - One.mp3")));
	}

	@Test
	public void longPressAppendsOnceLoadsM3uAndPlaysPlsStreams() {
		open();
		longPress("big.mp3");
		// The Player started with A and B, so the appended file is the third entry, numbered 3.
		assertEquals("3. big.mp3", MusicLibrary.numberedTitles.get(2));
		longPress("big.mp3");
		assertEquals(3, MusicLibrary.filePaths.size());
		// A second long press finds the path already present and adds nothing.
		assertEquals("This song is already in player.", ShadowToast.getTextOfLatestToast());

		longPress("list.m3u");
		// A long-pressed .m3u replaces the playlist with its entries; its one line is one's path,
		// which the media store names A - One.
		assertEquals(List.of("1. A - One"), MusicLibrary.numberedTitles);
		// The loaded .m3u becomes the temporary playlist path.
		assertEquals(new File(MusicLibrary.externalStorageDir, "list.m3u").toString(), MusicLibrary.tempPlaylistPath);

		longPress("radio.pls");
		assertEquals(List.of("http://localhost:8000/live/"), MusicLibrary.filePaths);
		shadowOf(Looper.getMainLooper()).idle();
		// The stream starts once the main looper runs after the long press.
		assertTrue(Player.mediaPlayer.isPlaying());
	}

	@Test
	public void backspaceGoesUpAndAtAFourCharacterPathClosesWithPlaybackGoingOn() {
		// Something plays first so the end of the test can show that playback outlives the folders
		// screen.
		playFirstSong();
		open();
		AppHost.tap(folders.findViewById(R.id.btnBackSpace));
		// One backspace moves from the storage root to its parent, so the first listed path shares
		// the root's parent.
		assertEquals(MusicLibrary.externalStorageDir.getParent(), new File(MusicLibrary.folderPaths.get(0)).getParent());
		// Each tap climbs one level; the loop stops once the screen finishes and is capped at
		// eight taps.
		for (int i = 0; i < 8 && !folders.isFinishing(); i++) {
			AppHost.tap(folders.findViewById(R.id.btnBackSpace));
		}
		assertTrue(folders.isFinishing());
		assertTrue(Player.active);
		controller.pause().stop();
		// Player stays active, and stopping the folders screen leaves the song playing.
		assertTrue(Player.mediaPlayer.isPlaying());
	}

	@Test
	public void searchListsMatchingFilesAndOpensTheFolderOfATappedOne() {
		// Waits until the Player's background scan has listed six files, so search has data to
		// match.
		AppHost.waitFor(() -> MusicLibrary.fileList.size() == 6);
		open();
		AppHost.tap(folders.findViewById(R.id.btnSearch));
		((EditText) popupButton(R.id.etSearch)).setText("ONE");
		// Matching ignores case: "ONE" finds A - One.mp3.
		assertEquals(List.of("A - One.mp3"), MusicLibrary.playlistNames);
		((ListView) popupButton(R.id.searchList)).performItemClick(null, 0, 0);
		// Tapping a result opens its folder, Music, listing both songs.
		assertEquals(Set.of("A - One.mp3", "B - Two.wav"), new HashSet<>(MusicLibrary.folderNames));
		assertEquals(R.drawable.file_wav, icon(row("B - Two.wav")));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		AppHost.tap(popupButton(R.id.btnClose));
		assertFalse(popup.isShowing());

		AppHost.tap(folders.findViewById(R.id.btnSearch));
		popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) popupButton(R.id.searchList)).getOnItemLongClickListener().onItemLongClick(null, null, 0, 0);
		// A long press on a result closes the search popup.
		assertFalse(popup.isShowing());
	}

	@Test
	public void sdCardReloadsTracksOnlyWhenMountedAndPhoneSwitchesToPlaylists() {
		open();
		// The lists are cleared before each tap, so what follows shows only what that tap loaded.
		MusicLibrary.clearLists();
		AppHost.tap(folders.findViewById(R.id.btnSdCard));
		// A mounted card reloads the tracks from the media store.
		assertEquals(List.of("1. A - One", "2. Two"), MusicLibrary.numberedTitles);
		// With the media authority unregistered the reload gets no rows, so the lists stay empty.
		ShadowContentResolver.registerProviderInternal("media", null);
		MusicLibrary.clearLists();
		AppHost.tap(folders.findViewById(R.id.btnSdCard));
		assertTrue(MusicLibrary.numberedTitles.isEmpty());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MusicLibrary.clearLists();
		ImageView sdCard = (ImageView) folders.findViewById(R.id.btnSdCard);
		AppHost.tap(sdCard);
		// Unmounted storage switches the button to its card-out image and loads nothing.
		assertEquals(R.drawable.btn_sdcard_out, shadowOf(sdCard.getDrawable()).getCreatedFromResId());
		assertTrue(MusicLibrary.numberedTitles.isEmpty());

		AppHost.tap(folders.findViewById(R.id.btnPhone));
		// The phone button lists only the Playlist folder's files.
		assertEquals(List.of("road.m3u"), MusicLibrary.folderNames);
		assertEquals(R.drawable.file_m3u, icon(row("road.m3u")));
		AppHost.tap(folders.findViewById(R.id.btnPhone));
		// A second tap returns to the seven root entries.
		assertEquals(7, MusicLibrary.folderNames.size());
		AppHost.tap(folders.findViewById(R.id.btnPhone));
		AppHost.tap(folders.findViewById(R.id.btnReload));
		// After a third tap and a reload, the listing shows Music as a folder again.
		assertEquals(R.drawable.folder, icon(row("Music")));
	}

	@Test
	public void playStopPausesAndResumesLabelsFollowTheSongAndLeavingPauses() {
		playFirstSong();
		open();
		// The labels follow the playing song's title from the media store.
		assertEquals("One", label(R.id.songTitle));
		View playStop = folders.findViewById(R.id.btnPlayStop);
		AppHost.tap(playStop);
		assertFalse(Player.mediaPlayer.isPlaying());
		AppHost.tap(playStop);
		// The second tap starts again, which loads the source and needs the prepared event.
		AppHost.prepared();
		assertTrue(Player.mediaPlayer.isPlaying());

		// Advancing the clock past DURATION plus a second lets the song complete, moving to index
		// 1, and the screen's labels show B - Two.
		shadowOf(Looper.getMainLooper()).idleFor(AppHost.DURATION + 1000, TimeUnit.MILLISECONDS);
		assertEquals(1, MusicLibrary.currentIndex);
		assertEquals("B", label(R.id.songArtist));
		assertEquals("Two", label(R.id.songTitle));

		controller.pause().stop();
		// Unlike leaving the Player for this screen, stopping the folders screen pauses playback.
		assertFalse(Player.mediaPlayer.isPlaying());
	}

	@Test
	public void labelsRefreshSkipsAnEmptyListAndEndsWithTheScreen() {
		playFirstSong();
		// Remove all empties the playlist before the folders screen opens.
		AppHost.tap(playerController.get().findViewById(R.id.btnRemoveAll));
		open();
		AppHost.tap(folders.findViewById(R.id.btnPlayStop));
		shadowOf(Looper.getMainLooper()).idleFor(AppHost.DURATION, TimeUnit.MILLISECONDS);
		// Play/stop with an empty list plays nothing, and a full song length of label refreshes
		// passes without failing.
		assertFalse(Player.mediaPlayer.isPlaying());

		controller.pause().stop().destroy();
		MusicLibrary.displayNames.add("X - Gone");
		shadowOf(Looper.getMainLooper()).idleFor(AppHost.DURATION, TimeUnit.MILLISECONDS);
		// After the screen is destroyed, a name added to the list never reaches the labels, so the
		// refresh ended with the screen.
		assertNotEquals("Gone", label(R.id.songTitle));
	}
}
