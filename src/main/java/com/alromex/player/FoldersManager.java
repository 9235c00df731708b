/*
 * Shows a file browser over MusicLibrary's shared folder lists and keeps a play/pause button and
 * artist/title labels in step with the shared Player. Opening a folder, going back, switching
 * roots and picking a search result all follow the same order: MusicLibrary.loadFolder is called
 * for the target directory, reloadEntries rebuilds entries from MusicLibrary.folderPaths, then
 * adapter.notifyDataSetChanged redraws the list. The adapter takes its row count and names from
 * MusicLibrary.folderNames but each row's type and size from entries at the same position. So
 * entries must be rebuilt after every change to the folder lists. Popups are inflated into the
 * shared popupView field and closed by a delayed Handler callback.
 */
package com.alromex.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FoldersManager extends Activity {
	private ListView fileList;
	private Button deleteButton, addFileButton, playFileButton;
	private Button closeButton, playStopButton;
	private ImageView backspaceButton, sdCardButton, reloadButton;
	private ImageView phoneButton, searchButton;
	private EditText searchEdit;
	/**
	 * One FileEntry for each path in MusicLibrary.folderPaths that is an existing file or folder,
	 * in list order; rebuilt by reloadEntries and read by the adapter by position.
	 */
	private ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
	private FileAdapter adapter;
	private LinearLayout topLayout;
	private RelativeLayout contentLayout;
	private ListView searchList;

	/**
	 * Running count shown in the toast each time addToPlaylist queues an audio file; set back to 0
	 * when a file is played from the popup, so later counts start over.
	 */
	private int appendCount = 0;
	/**
	 * Holds the view last inflated by inflatePopup; the file and search handlers look up their
	 * buttons in it right after inflating, before another popup replaces it.
	 */
	private View popupView;
	private PopupWindow filePopup, searchPopup;
	/**
	 * The entry last tapped, or the folder worked out by resolveCurrentDir; the back and delete
	 * handlers reload the list from it.
	 */
	private File currentDir;
	/**
	 * A folder path made from a full path by cutting at its last slash, set by resolveCurrentDir
	 * or setCurrentFolder.
	 */
	private String currentFolder;
	/**
	 * Toggled by the phone button: while true, the next release opens the Playlist folder; while
	 * false, it returns to the storage root.
	 */
	private boolean playlistMode = true;
	/**
	 * Chooses the play or pause image and whether a tap on the play/stop button resumes or pauses.
	 */
	private boolean paused = true;
	private TextView artistText, titleText;
	/**
	 * Runs the repeating now-playing refresh on the main thread; its queue is cleared in
	 * onDestroy.
	 */
	private Handler progressHandler = new Handler();
	private final String tag = "FoldersManager";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.folders);

		// Transparent cache colour lets the list background show while scrolling; the divider and
		// selector drawables style each row.
		fileList = (ListView) findViewById(R.id.allFilesWrapper);
		fileList.setCacheColorHint(Color.TRANSPARENT);
		fileList.setDivider(getResources().getDrawable(R.drawable.line_divider));
		fileList.setDividerHeight(3);
		fileList.setSelector(getResources()
				.getDrawable(R.drawable.line_selector));
		fileList.setScrollbarFadingEnabled(false);

		backspaceButton = (ImageView) findViewById(R.id.btnBackSpace);
		sdCardButton = (ImageView) findViewById(R.id.btnSdCard);
		reloadButton = (ImageView) findViewById(R.id.btnReload);
		phoneButton = (ImageView) findViewById(R.id.btnPhone);
		searchButton = (ImageView) findViewById(R.id.btnSearch);
		playStopButton = (Button) findViewById(R.id.btnPlayStop);

		contentLayout = (RelativeLayout) findViewById(R.id.contentAll);
		topLayout = (LinearLayout) findViewById(R.id.topContent);
		artistText = (TextView) findViewById(R.id.songArtist);
		titleText = (TextView) findViewById(R.id.songTitle);

		adapter = new FileAdapter();

		// The search handler later passes this application context to MusicLibrary.bindList.
		MusicLibrary.appContext = getApplicationContext();

		// If a track is already playing, the button shows pause, the labels show that track and
		// the repeating refresh starts; this is the only place that starts it.
		if (Player.mediaPlayer.isPlaying()) {
			playStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_pause));
			paused = false;
			if (!MusicLibrary.displayNames.isEmpty()) {
				// currentIndex is the index of the current track in displayNames.
				showNowPlaying(MusicLibrary.displayNames.get(MusicLibrary.currentIndex));
			}
			refreshNowPlaying();
		}

		// Without mounted external storage, the SD card button shows its out image from the start.
		if (!MusicLibrary.isExternalStorageMounted()) {
			sdCardButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_sdcard_out));
		}
		
		// Fills entries from the lists MusicLibrary already holds, before onStart attaches the
		// adapter.
		reloadEntries();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The adapter and all listeners are set here, so they are attached again each time the
		// screen becomes visible.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		fileList.startAnimation(Player.slideInUp);
		topLayout.startAnimation(Player.slideInDown);

		fileList.setAdapter(adapter);

		// long press adds the item to the playlist, a tap opens a folder or the file popup
		fileList.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> av, View v, final int position, long id) {
						addToPlaylist(position);
						return true;
					}
				});

		fileList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v,
					final int position, long id) {
				// The tapped position is used as an index into MusicLibrary.folderPaths.
				currentDir = new File(MusicLibrary.folderPaths.get(position));

				File[] children = currentDir.listFiles();
				// Only a directory with at least one child is opened; an empty folder, or one
				// whose listing returns null, leaves the list unchanged.
				if (currentDir.isDirectory() && children != null && children.length != 0) {
					entries.removeAll(entries);
					MusicLibrary.loadFolder(currentDir);
					reloadEntries();

					adapter.notifyDataSetChanged();
				}

				// A tapped audio file opens a popup with delete, play and add buttons near the
				// row: a 480-pixel-wide row gives a popup 275 pixels wide, shown 60 pixels below
				// the row's top.
				if (currentDir.isFile() && MusicLibrary.isAudioFile(currentDir.getName())) {
					inflatePopup(R.layout.popupfile);
					filePopup = new PopupWindow(popupView, v.getWidth() / 2 + 35, v.getHeight(), true);
					filePopup.setAnimationStyle(R.style.Animation_popup);
					filePopup.showAtLocation((View) findViewById(R.id.allFilesWrapper), Gravity.TOP, 0, v.getTop() + 60);

					deleteButton = (Button) popupView.findViewById(R.id.btnDeleteFile);
					addFileButton = (Button) popupView.findViewById(R.id.btnAddFile);
					playFileButton = (Button) popupView.findViewById(R.id.btnPlayFile);

					// Each popup button shows its pressed image on ACTION_DOWN and acts on
					// ACTION_UP; returning false leaves the event unconsumed.
					deleteButton.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								deleteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete_file_pressed));
								break;
							case MotionEvent.ACTION_UP:
								deleteButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete_file));
								filePopup.dismiss();

								// The name and path at this position are removed from both lists
								// before the file is deleted, so the two lists stay parallel.
								File data = new File(MusicLibrary.folderPaths.get(position));
								if (data.isFile()) {
									MusicLibrary.folderNames.remove(position);
									MusicLibrary.folderPaths.remove(position);
									data.delete();
								}
								// The folder is found again from the first remaining path, or from
								// the storage root if none is left, then reloaded.
								resolveCurrentDir(false);
								MusicLibrary.loadFolder(currentDir);
								reloadEntries();
								adapter.notifyDataSetChanged();
								break;
							}
							return false;
						}
					});

					playFileButton.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								playFileButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_play_file_pressed));
								break;
							case MotionEvent.ACTION_UP:
								playFileButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_play_file));
								filePopup.dismiss();

								// Clearing first makes the chosen file the only playlist entry, at
								// index 0, which currentIndex then points to.
								MusicLibrary.clearLists();
								MusicLibrary.loaded = true;
								addToPlaylist(position);
								MusicLibrary.currentIndex = 0;
								// playState is set to 1 before playSource starts the chosen file.
								Player.playState = 1;
								Player.playSource(MusicLibrary.filePaths.get(MusicLibrary.currentIndex));

								showNowPlaying(MusicLibrary.displayNames.get(MusicLibrary.currentIndex));

								playStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_pause));
								paused = false;
								appendCount = 0;
								break;
							}
							return false;
						}
					});

					addFileButton.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								addFileButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_add_file_pressed));
								break;
							case MotionEvent.ACTION_UP:
								addFileButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_add_file));
								filePopup.dismiss();

								addToPlaylist(position);
								break;
							}
							return false;
						}
					});

					// Closes the popup after 4 seconds if no button was used.
					dismissAfterDelay(filePopup, 4000);
				}
			}
		});


		backspaceButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					backspaceButton.setImageResource(R.drawable.btn_backspace_pressed);
					break;
				case MotionEvent.ACTION_UP:
					backspaceButton.setImageResource(R.drawable.btn_backspace);

					// Goes up one level. With first path /mnt/sdcard/Music/a.mp3, the shown folder
					// is /mnt/sdcard/Music and currentDir becomes /mnt/sdcard, which is reloaded.
					resolveCurrentDir(true);

					// With first path /mnt/sdcard/a.mp3, currentDir becomes /mnt. Its length, 4,
					// equals that of "/mnt", so the screen closes instead of listing it.
					if (currentDir.toString().length() != "/mnt".length()) {
						MusicLibrary.loadFolder(currentDir);
						reloadEntries();

						adapter.notifyDataSetChanged();
					} else {
						finish();
						// Setting Player.active before onStop runs keeps playback going after this
						// screen closes.
						Player.active = true;
					}
					break;
				}
				return false;
			}
		});

		searchButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					searchButton.setImageResource(R.drawable.btn_search_pressed);
					break;
				case MotionEvent.ACTION_UP:
					searchButton.setImageResource(R.drawable.btn_search);
					// The search popup takes the full size of the content area and is anchored to
					// its bottom.
					inflatePopup(R.layout.popupsearch);
					searchPopup = new PopupWindow(popupView, contentLayout.getWidth(), contentLayout.getHeight(), true);
					searchPopup.setAnimationStyle(R.style.Animation_popup);
					searchPopup.showAtLocation((View) findViewById(R.id.contentAll),Gravity.BOTTOM, 0, 0);

					searchEdit = (EditText) popupView.findViewById(R.id.etSearch);
					searchList = (ListView) popupView.findViewById(R.id.searchList);
					searchList.setCacheColorHint(Color.TRANSPARENT);
					searchList.setDivider(getResources().getDrawable(R.drawable.line_divider));
					searchList.setDividerHeight(3);
					searchList.setSelector(getResources().getDrawable(R.drawable.line_selector));
					closeButton = (Button) popupView.findViewById(R.id.btnClose);

					searchEdit.addTextChangedListener(new TextWatcher() {
								public void afterTextChanged(Editable arg0) {
								}

								public void beforeTextChanged(CharSequence arg0,int arg1, int arg2,int arg3) {
									
								}

								public void onTextChanged(CharSequence arg0,int arg1, int arg2, int arg3) {
									// Each keystroke rebuilds the results from scratch, so the two
									// result lists never keep matches for older text.
									MusicLibrary.clearList(MusicLibrary.playlistNames);
									MusicLibrary.clearList(MusicLibrary.trackIndexes);

									if (MusicLibrary.fileList.size() != 0) {
										for (int i = 0; i < MusicLibrary.fileList.size(); i++) {
											// Case-insensitive substring match: typing "sos"
											// matches "Abba - SOS.mp3" at fileList index 5, adding
											// that name to playlistNames and 5 to trackIndexes at
											// the same position. Empty text matches every file.
											if (MusicLibrary.fileList.get(i).getName().toLowerCase()
													.contains(searchEdit.getText().toString().toLowerCase())) {
												MusicLibrary.playlistNames.add(MusicLibrary.fileList.get(i).getName());
												MusicLibrary.trackIndexes.add(i);
											}
										}
									}
									MusicLibrary.bindList(MusicLibrary.appContext,MusicLibrary.playlistNames,searchList,R.layout.item_popupsearch);
								}
							});

					// The search popup closes on its own after 60 seconds.
					dismissAfterDelay(searchPopup, 60 * 1000);
					
					searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> av, View v,final int position, long id) {
							// A result's position maps through trackIndexes to its index in
							// fileList; the list then shows the folder that holds that file.
							setCurrentFolder(MusicLibrary.fileList.get(MusicLibrary.trackIndexes.get(position)).toString());
							
							MusicLibrary.loadFolder(new File(currentFolder));
							reloadEntries();
							adapter.notifyDataSetChanged();
						}
					});

					searchList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
								public boolean onItemLongClick(AdapterView<?> av, View v,final int position, long id) {
									// A long press on a result only closes the popup.
									searchPopup.dismiss();
									return false;
								}
							});

					closeButton.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								closeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_close_pressed));
								break;
							case MotionEvent.ACTION_UP:
								closeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_close));
								searchPopup.dismiss();
								break;
							}
							return false;
						}
					});

					dismissAfterDelay(searchPopup, 60 * 1000);
					break;
				}
				return false;
			}
		});

		sdCardButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					sdCardButton.setImageResource(R.drawable.btn_sdcard_pressed);
					break;
				case MotionEvent.ACTION_UP:
					// When storage is mounted, the lists are cleared and refilled through the
					// content resolver; otherwise only the image changes to its out state.
					if (MusicLibrary.isExternalStorageMounted()) {
						sdCardButton.setImageResource(R.drawable.btn_sdcard);
						
						MusicLibrary.clearLists();						
						MusicLibrary.loadSdCardTracks(getContentResolver());
					} else {
						sdCardButton.setImageResource(R.drawable.btn_sdcard_out);
					}
					break;
				}
				return false;
			}
		});

		phoneButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					phoneButton.setImageResource(R.drawable.btn_phone_pressed);
					break;
				case MotionEvent.ACTION_UP:
					phoneButton.setImageResource(R.drawable.btn_phone);

					// Each release alternates between the Playlist folder under external storage
					// and the storage root, flipping playlistMode.
					if (playlistMode) {
						MusicLibrary.loadFolder(new File(MusicLibrary.externalStorageDir.toString() + "/Playlist/"));
						reloadEntries();
						playlistMode = false;
					} else {
						MusicLibrary.loadFolder(MusicLibrary.externalStorageDir);
						reloadEntries();
						playlistMode = true;
					}
					break;
				}
				
				// Sits outside the switch, so it runs for every touch event on this button, press
				// included.
				adapter.notifyDataSetChanged();
				return false;
			}
		});

		reloadButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					reloadButton.setImageResource(R.drawable.btn_reload_pressed);
					break;
				case MotionEvent.ACTION_UP:
					reloadButton.setImageResource(R.drawable.btn_reload);
					
					// Reload always returns to the storage root, whatever folder was shown.
					MusicLibrary.loadFolder(MusicLibrary.externalStorageDir);
					reloadEntries();
					adapter.notifyDataSetChanged();
					break;
				}
				return false;
			}
		});

		playStopButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The pressed image matches the current state: play while paused, pause while
					// playing.
					if (paused) {
						playStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_play_pressed));
					} else {
						playStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_pause_pressed));
					}
					break;
				case MotionEvent.ACTION_UP:
					// A tap resumes playback while paused is true, and pauses it otherwise.
					if (paused) {
						playStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_play));

						Player.resumePlayback(false);
						paused = false;
						playStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_pause));
						
					} else {
						playStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_pause));

						Player.pausePlayback();
						paused = true;
						playStopButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.short_play));
					}

					// After either action, the labels show the current track if the playlist is
					// not empty.
					if (MusicLibrary.displayNames.size() != 0) {
						showNowPlaying(MusicLibrary.displayNames.get(MusicLibrary.currentIndex));
					}
					break;
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The labels' refresh posts itself again each time, so it ends with the screen.
		progressHandler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Leaving the screen pauses playback unless Player.active is set, as the back handler does
		// before finishing.
		if (!Player.active) {
			Player.pausePlayback();
		}
	}

	//add files to playlist
	public void addToPlaylist(int position) {
		// Reads the name at position in MusicLibrary.folderNames; the path always comes from the
		// same position in folderPaths.
		String fileName = MusicLibrary.folderNames.get(position);
		// Duplicates are judged by name only, so a same-named file from another folder is reported
		// as already in the player.
		if (!MusicLibrary.displayNames.contains(MusicLibrary.folderNames.get(position))) {
			// Audio files go into filePaths, displayNames and numberedTitles together. With
			// trackNumber at 3, the title becomes "4. name" and trackNumber is left at 4.
			if (fileName.endsWith(".mp3") || fileName.endsWith(".wav") || fileName.endsWith(".ogg") || fileName.endsWith(".m4a")) {	
				MusicLibrary.numberedTitles.add(++MusicLibrary.trackNumber + ". " + fileName);
				MusicLibrary.filePaths.add(MusicLibrary.folderPaths.get(position));
				MusicLibrary.displayNames.add(MusicLibrary.folderNames.get(position));
				Toast.makeText(getApplicationContext(), "You've appended " + String.valueOf(++appendCount) + " songs in playlist.", Toast.LENGTH_LONG).show();
			}
			// An .m3u file is recorded as tempPlaylistPath and read through
			// MusicLibrary.loadPlaylistFile; a .pls file goes to Player.loadPlaylist. Any other
			// name adds nothing.
			if (fileName.endsWith(".m3u")) {
				MusicLibrary.tempPlaylistPath = MusicLibrary.folderPaths.get(position);
				File file = new File(MusicLibrary.tempPlaylistPath);
				MusicLibrary.loadPlaylistFile(getContentResolver(), file);
				Toast.makeText(getApplicationContext(),"You've added this playlist in the player.", Toast.LENGTH_LONG).show();
			}
			if (fileName.endsWith(".pls")) {
				Player.loadPlaylist(MusicLibrary.folderPaths.get(position));
			}
		} else {
			Toast.makeText(getApplicationContext(),"This song is already in player.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Works out the folder shown from the first path in folderPaths, or from the storage root if
	 * the list is empty, by cutting at the last slash; backTrack cuts once more. For example,
	 * /mnt/sdcard/Music/a.mp3 gives /mnt/sdcard/Music without backTrack and /mnt/sdcard with it.
	 */
	public void resolveCurrentDir(boolean backTrack) {
		if (!MusicLibrary.folderNames.isEmpty()) {
			currentFolder = MusicLibrary.folderPaths.get(0);
		} else {
			currentFolder = MusicLibrary.externalStorageDir.toString();
		}

		int lastPart = currentFolder.lastIndexOf("/");
		currentFolder = currentFolder.subSequence(0, lastPart).toString();

		if (backTrack) {
			int point = currentFolder.lastIndexOf("/");
			currentDir = new File(String.valueOf(currentFolder.subSequence(0, point)));
		} else {
			currentDir = new File(currentFolder);
		}
	}

	/**
	 * Keeps everything before the last slash: /mnt/sdcard/Music/a.mp3 becomes /mnt/sdcard/Music. A
	 * path without a slash gives index -1, and subSequence then throws.
	 */
	public void setCurrentFolder(String path) {
		int lastSlash = path.lastIndexOf("/");
		currentFolder = path.subSequence(0, lastSlash).toString();
	}

	/**
	 * Sizes under 1048576 bytes are shown in kilobytes and larger ones in megabytes, with two
	 * decimals in the default locale. For example, 524288 bytes gives 512.00 Kb and 3145728 bytes
	 * gives 3.00 Mb.
	 */
	public String formatSize(File file) {
		float size = file.length();
		return (size < 1024 * 1024) ? (String.format("%.2f", size / 1024) + " Kb") : (String.format("%.2f", (size / 1024) / 1024) + " Mb");
	}

	//retrieve song artist and title
	public void showNowPlaying(String fileName) {
		// Splits the text from MusicLibrary.stringToChars at each hyphen and fills the labels,
		// trimmed, only when exactly two parts result; with no hyphen or with several, the labels
		// keep their old text.
		char[] ch = MusicLibrary.stringToChars(fileName);
		String[] newValues = String.valueOf(ch).split("-");
		if (newValues.length == 2) {
			artistText.setText(newValues[0].trim());
			titleText.setText(newValues[1].trim());
		}
	}

	//inflate popup windows
	public void inflatePopup(int key) {
		// Replaces popupView with a fresh, unattached view of the given layout, which the caller
		// wraps in a PopupWindow.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		popupView = inflater.inflate(key, null, false);
	}

	/**
	 * Schedules one label update; since each update calls this method again, the single call in
	 * onCreate keeps it going until onDestroy clears the handler.
	 */
	public void refreshNowPlaying() {
		Runnable updateTask = new Runnable() {
			public void run() {
				// The list can be empty while a track plays; the labels then wait for the next run.
				if (!MusicLibrary.displayNames.isEmpty()) {
					showNowPlaying(MusicLibrary.displayNames.get(MusicLibrary.currentIndex));
				}
				refreshNowPlaying();
			}
		};
		// The delay is the time left in the current track, so the labels refresh when it ends. For
		// example, a duration of 180000 ms at position 60000 gives 120000 ms. Each run posts the
		// next one, at least a second later, so an ended track or a stream with no time left does
		// not run it over and over.
		progressHandler.postDelayed(updateTask,Math.max(1000, Player.mediaPlayer.getDuration() - Player.mediaPlayer.getCurrentPosition()));
	}

	//dismiss popup windows
	public static void dismissAfterDelay(final PopupWindow popup, int delay) {
		// A new Handler bound to the calling thread's looper dismisses the popup once after delay
		// milliseconds; the callback is not removed when the user closes the popup first.
		final Runnable r = new Runnable() {
			public void run() {
				popup.dismiss();
			}
		};
		Handler handler = new Handler();
		handler.postDelayed(r, delay);
	}

	private void reloadEntries() {
		// Rebuilds entries from folderPaths in order. Files carry their formatted size and folders
		// an empty size; paths that are neither, such as missing ones, are skipped.
		if (!entries.isEmpty()) {
			entries.removeAll(entries);
		}

		for (String data : MusicLibrary.folderPaths) {
			File fileOfData = new File(data);
			if (fileOfData.isFile()) {
				entries.add(new FileEntry(fileOfData.getName(), "file", formatSize(fileOfData)));
			} else if (fileOfData.isDirectory()) {
				entries.add(new FileEntry(fileOfData.getName(),"folder",""));
				Log.i(tag,data);
			}
		}
	}

	/**
	 * Supplies the browser rows: count and name come from MusicLibrary.folderNames, while icon and
	 * size come from entries at the same position.
	 */
	private class FileAdapter extends BaseAdapter {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		public int getCount() {
			return MusicLibrary.folderNames.size();
		}

		public Object getItem(int position) {
			return MusicLibrary.folderNames.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when no recycled view is offered, and its two text views are
			// cached in a ViewHolder tag, so later rows skip the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_popupfile, null);
				holder = new ViewHolder();
				holder.nameText = (TextView) convertView.findViewById(R.id.fileText);
				holder.sizeText = (TextView) convertView.findViewById(R.id.fileSize);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The generic file icon is set first, so a recycled row does not keep the last row's
			// icon when no branch below replaces it.
			holder.nameText.setCompoundDrawablesWithIntrinsicBounds(
					getResources().getDrawable(R.drawable.file), null, null, null);
			holder.nameText.setText(MusicLibrary.folderNames.get(position));

			String fileType = entries.get(position).getType();
			String fileSize = entries.get(position).getSizeText();
			String fileName = entries.get(position).getName();

			// Folders get the folder icon. Files get an icon by extension, checked in order, with
			// the media icon for other types accepted by MusicLibrary.isAudioFile.
			if (fileType.equals("folder")) {
				holder.sizeText.setText(fileSize);
				holder.nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.folder),null, null, null);
			} else if (fileType.equals("file")) {
				holder.sizeText.setText(fileSize);
				if (fileName.endsWith(".mp3")) {
					holder.nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file_mp3),null, null, null);
				} else if (fileName.endsWith(".m3u")) {
					holder.nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file_m3u),null, null, null);
				} else if (fileName.endsWith(".wav")) {
					holder.nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file_wav),null, null, null);
				} else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
					holder.nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file_jpeg),null, null, null);
				} else if (MusicLibrary.isAudioFile(fileName)) {
					holder.nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file_media),null, null, null);
				} else {
					holder.nameText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.file),null, null, null);
				}
			}
			return convertView;
		}
	}

	/**
	 * Caches a row's name and size views in the row's tag.
	 */
	static class ViewHolder {
		TextView nameText;
		TextView sizeText;
	}
}
