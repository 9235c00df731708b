/*
 * Copies each audio file from the chosen folder onto AppHost's storage, registering it as a song
 * named from its file name, then launches the app and prints the player's rows.
 */
package com.alromex.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The start: runs the app under Robolectric from its launcher activity, with the audio files of
 * the folder named by -Dmusic put on the device's storage, and prints the rows that the Player's
 * song list shows. Run it with: mvn -B -q test -Dtest=StartApp -Dmusic=FOLDER
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws IOException {
		AppHost.device();
		// listFiles gives null when the path is not a readable directory, and then nothing is
		// copied.
		File[] files = new File(System.getProperty("music", ".")).listFiles();
		if (files != null) {
			// Sorting by path keeps the copy order the same from run to run.
			java.util.Arrays.sort(files);
			for (File file : files) {
				String name = file.getName();
				int dot = name.lastIndexOf('.');
				if (!file.isFile() || dot < 0 || !MusicLibrary.isAudioFile(name)) continue;
				// With limit 2, "Queen - A - B.mp3" gives artist "Queen" and title "A - B", while
				// "rain.wav" gives artist "<unknown>" and title "rain".
				String[] parts = name.substring(0, dot).split(" - ", 2);
				File copy = AppHost.song("Music/" + name, parts.length == 2 ? parts[0].trim() : "<unknown>",
						parts[parts.length - 1].trim());
				Files.copy(file.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		AppHost.launch();
		System.out.println("Player song list:");
		for (String row : AppHost.rowsShown()) {
			System.out.println(row);
		}
	}
}
