/*
 * Plays local audio files and http streams from an in-memory playlist and drives every control on
 * the main screen. A user action (row click, search hit, next, previous, play) sets
 * MusicLibrary.currentIndex and playState, then calls playSource. playSource loads the shared
 * static MediaPlayer; its prepared listener starts playback when playState is 1 and begins
 * once-a-second progress ticks, and its completion listener calls playNext, which picks the next
 * index from repeatMode and shuffle. Playlist edits (remove, drag, search, save) go through the
 * MusicLibrary lists and are followed by an adapter refresh. onCreate finds the views and starts a
 * background folder scan. onStart wires the listeners and reloads a non-empty temp playlist file
 * when nothing is in memory; onStop saves the playlist and pauses, unless the folders button
 * opened another screen.
 */
package com.alromex.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Activity that owns playback and the playlist screen. Playback state is kept in static fields so
 * static helpers and listeners can reach it. MusicLibrary.numberedTitles, filePaths and
 * displayNames are parallel lists, and every edit here keeps them the same length and order.
 * MusicLibrary.currentIndex is the index of the current song in them.
 */
public class Player extends Activity implements OnBufferingUpdateListener{
	/**
	 * Carries the once-a-second progress ticks and the library scan's post back to the main
	 * thread.
	 */
	private static Handler mainHandler = new Handler();
	/**
	 * Used only to schedule scrollToCurrent runs, apart from the progress ticks.
	 */
	private static Handler delayHandler = new Handler();
	/**
	 * Holds the single live progress tick, so startProgressUpdates can remove it before it
	 * schedules a new one.
	 */
	private static Runnable progressRunnable;
	private static Runnable scrollRunnable;
	/**
	 * onStart replaces this with a fresh task for each rescan, and onStop cancels whichever one it
	 * holds.
	 */
	private ScanLibraryTask libraryTask;
	private FolderScanTask scanTask;
	/**
	 * One player shared by the whole class; playSource swaps in a new instance for streams, so
	 * code must read this field afresh and not keep an older reference.
	 */
	public static MediaPlayer mediaPlayer = new MediaPlayer();
	public static SongListAdapter songAdapter;
	public static DraggableListview songList;
	public static Animation fadeIn, fadeOut, bounce, marquee, shrink,
	grow, slideInUp, slideInDown, slideInRight, slideOutRight, 
	slideInLeft, slideOutLeft;
	/**
	 * showTime reassigns both of these on every call, so they hold only the last formatted value.
	 */
	public static SimpleDateFormat timeFormat;
	public static Date timeValue;
	/**
	 * playSource sets this to the path it is trying, and the save popup sets it to the file being
	 * written.
	 */
	public static File currentFile;
	private static ImageView btnStop;
	private ImageView btnPrev, btnNext, btnSave, btnRemoveAll,
	songImage, btnFolders, btnRefreshDown, btnSearch;
	private Button btnShuffle, btnAddStream, btnRepeat,
	btnRemoveSong, btnRefreshSong, btnInfo, btnSlide,
	popupSaveButton, popupCancelButton, popupCloseButton;
	private EditText urlInput, saveNameInput, searchInput;
	private RelativeLayout contentAll, topContent,
	middleContent, slidingContent;
	private View popupView;
	private TextView volumeLabel;
	private SeekBar volumeBar;
	private PopupWindow removePopup, savePopup, searchPopup;
	public static ImageView btnPlay, btnPause;
	public static SeekBar seekBar;
	public static TextView totalTimeText, passedTimeText, 
	listItemText;
	public static Button btnDrag;
	/**
	 * repeatMode is 0 for off, 1 for repeat current and 2 for repeat all, cycled by btnRepeat.
	 * playState stays 0 until something is started, and onPrepared starts playback only when it is
	 * 1. duration briefly holds milliseconds, then whole seconds for the seek bar maximum.
	 */
	public static int repeatMode = 0, playState = 0, duration;
	/**
	 * selectedPosition is the row of the open long-press popup. currentVolume is the last music
	 * stream level read, and it decides whether a tap on the volume label mutes or unmutes.
	 */
	private int selectedPosition, searchCount, currentVolume, slidingHeight;

	private AudioManager audioManager;
	/**
	 * paused follows the pause button's toggle and can differ from mediaPlayer.isPlaying();
	 * streamPanelShown tells whether the URL box or the song image is showing.
	 */
	public static boolean paused = false, shuffle = false,
	streamPanelShown = false, active = false;
	/**
	 * dragEnabled reads inverted: true means dragging is off and the next press of btnDrag turns
	 * it on.
	 */
	private boolean dragEnabled = true, topHidden = false;
	private ListView searchList;
	private StartAppAd startAppAd = new StartAppAd(this);

	//Function to run when application is started
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The adapter is made before the views are wired so that onStart can attach it to the
		// list.
		songAdapter = new SongListAdapter();
		
		//Set up widgets
		btnSlide = (Button) findViewById(R.id.slide);
		btnPrev = (ImageView) findViewById(R.id.btnPrev);
		btnPlay = (ImageView) findViewById(R.id.btnPlay);
		btnPause = (ImageView) findViewById(R.id.btnPause);
		btnStop = (ImageView) findViewById(R.id.btnStop);
		btnNext = (ImageView) findViewById(R.id.btnNext);
		btnRepeat = (Button) findViewById(R.id.btnRepeat);
		btnShuffle = (Button) findViewById(R.id.btnShuffle);
		btnRemoveAll = (ImageView) findViewById(R.id.btnRemoveAll);
		btnFolders = (ImageView) findViewById(R.id.btnFolders);
		btnRefreshDown = (ImageView) findViewById(R.id.btnRefreshDown);
		btnSearch = (ImageView) findViewById(R.id.btnSearch);
		btnSave = (ImageView) findViewById(R.id.btnSave);
		btnAddStream = (Button) findViewById(R.id.btnAddStream);
		btnDrag = (Button) findViewById(R.id.btnDragg);
		contentAll = (RelativeLayout) findViewById(R.id.contentAll);
		topContent = (RelativeLayout) findViewById(R.id.topContent);
		slidingContent = (RelativeLayout) findViewById(R.id.slidingContent);
		middleContent = (RelativeLayout) findViewById(R.id.middleContent);
		totalTimeText = (TextView) findViewById(R.id.totalTime);
		passedTimeText = (TextView) findViewById(R.id.passedTime);
		volumeLabel = (TextView) findViewById(R.id.volumeLabel);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		volumeBar = (SeekBar) findViewById(R.id.volume);
		songImage = (ImageView) findViewById(R.id.songImg);
		urlInput = (EditText) findViewById(R.id.etUrl);
		songList = (DraggableListview) findViewById(R.id.listWrapper);
		songList.setDivider(getResources().getDrawable(R.drawable.line_divider));
		songList.setDividerHeight(3);
		songList.setSelector(getResources().getDrawable(R.drawable.line_selector));
		songList.setCacheColorHint(Color.TRANSPARENT);
		songList.setSelected(true);
		listItemText = (TextView) findViewById(R.id.listItem);

		//Load the animations
		fadeIn = AnimationUtils.loadAnimation(Player.this, R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(Player.this, R.anim.fade_out);
		bounce = AnimationUtils.loadAnimation(Player.this, R.anim.bounce);
		marquee = AnimationUtils.loadAnimation(Player.this, R.anim.marquee);
		shrink = AnimationUtils.loadAnimation(Player.this, R.anim.shrink);
		grow = AnimationUtils.loadAnimation(Player.this, R.anim.grow);
		slideInUp = AnimationUtils.loadAnimation(Player.this, R.anim.slide_in_up);
		slideInDown = AnimationUtils.loadAnimation(Player.this, R.anim.slide_in_down);
		slideInRight = AnimationUtils.loadAnimation(Player.this, R.anim.slide_in_right);
		slideOutRight = AnimationUtils.loadAnimation(Player.this, R.anim.slide_out_right);
		slideOutLeft = AnimationUtils.loadAnimation(Player.this, R.anim.slide_out_left);
		slideInLeft = AnimationUtils.loadAnimation(Player.this, R.anim.slide_in_left);

		// The folder scan runs once per activity creation, off the main thread; onStop cancels it
		// if it is still running.
		scanTask = new FolderScanTask();
		scanTask.execute();

		// Created but not started here, so onStop always has a task to cancel; onStart starts a
		// fresh one only when a rescan is needed.
		libraryTask = new ScanLibraryTask();

		// The volume icons and the search list binding read these static copies, since the static
		// code has no activity of its own.
		MusicLibrary.appContext = getApplicationContext();
		MusicLibrary.appResources = getResources();
		// Stays true from creation until onStop.
		active = true;

	} //End of onCreate

	//Function to run when application loads
	@Override
	public void onStart() {
		super.onStart();
		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		// Cleared on every start, so the next onStop saves and pauses again unless the folders
		// button sets it.
		MusicLibrary.loaded = false;
		middleContent.startAnimation(slideInUp);
		// Attaching the adapter again rebuilds every row from the lists, which may have changed
		// while the activity was stopped.
		songList.setAdapter(songAdapter); 
		// Even a 0 delay posts the scroll to the handler's queue, so it runs after onStart returns
		// and not inside it.
		scrollToCurrent(0);

		// Rescan only when a temp playlist file has content but nothing is loaded in memory. Each
		// rescan takes a new task, since onStop cancels the last one and a task runs only once.
		if(MusicLibrary.fileSize(MusicLibrary.tempPlaylistPath) != 0 && 
				MusicLibrary.filePaths.size() == 0) {
			libraryTask = new ScanLibraryTask();
			libraryTask.execute();
		}

		// Playback may still be running from before the stop, for example after the folders screen
		// was shown, so the play image and the progress ticks are restored.
		if(mediaPlayer.isPlaying()){ //Check for song playing
			btnPlay.setImageResource(R.drawable.btn_play_pressed);
			startProgressUpdates();
		}

		// Every onStart registers the listeners below again; each setter replaces the listener set
		// before, so they do not pile up. This one shows or hides the top panel, and topHidden
		// also shifts where the song popup appears.
		btnSlide.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {

				slidingHeight = slidingContent.getHeight();

				if(!topHidden){
					btnSlide.setBackgroundDrawable(getResources().getDrawable(R.drawable.br_down));
					topContent.setVisibility(View.GONE);
					topHidden = true;
				}
				else {
					btnSlide.setBackgroundDrawable(getResources().getDrawable(R.drawable.br_up));
					topContent.setVisibility(View.VISIBLE);
					topHidden = false;
				}
			}
		});

		//Long press listener for 'songList'
		songList.setOnItemLongClickListener(new OnItemLongClickListener() {
			// Opens a remove, refresh and info popup for the pressed row. The popup is half the
			// row's width plus 35 px and the row's height plus 35 px, offset vertically from the
			// centre of the list; with the top panel hidden its height is also subtracted.
			public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {

				selectedPosition = position;

				inflatePopup(R.layout.popupsong);

				removePopup = new PopupWindow(popupView, v.getWidth()/2+35, 
						v.getHeight()+35, true);
				removePopup.setAnimationStyle(R.style.Animation_popup);
				if(!topHidden){
					removePopup.showAtLocation((View) findViewById(R.id.listWrapper), 
							Gravity.CENTER, 0, v.getTop()-v.getHeight());
				}
				else {
					removePopup.showAtLocation((View) findViewById(R.id.listWrapper), 
							Gravity.CENTER, 0, v.getTop()-v.getHeight()-topContent.getHeight());
				}

				btnRemoveSong = (Button) popupView.findViewById(R.id.btnRemoveSong);
				btnRefreshSong = (Button) popupView.findViewById(R.id.btnRefresh);
				btnInfo = (Button) popupView.findViewById(R.id.btnInfo);

				btnRemoveSong.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()) {

						case MotionEvent.ACTION_DOWN: 
							btnRemoveSong.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete_pressed));
							break;

						case MotionEvent.ACTION_UP: 
							btnRemoveSong.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete));

							String prevName;
							int i, count = 0;

							// The current song's name is read before removal, because the rows
							// shift afterwards and currentIndex must be found again by name.
							prevName = MusicLibrary.displayNames.get(MusicLibrary.currentIndex);
							removePopup.dismiss();

							// The same position is removed from every list, which keeps them
							// aligned row for row.
							MusicLibrary.numberedTitles.remove(selectedPosition);
							MusicLibrary.filePaths.remove(selectedPosition);
							MusicLibrary.displayNames.remove(selectedPosition);
							MusicLibrary.artists.remove(selectedPosition);
							MusicLibrary.titles.remove(selectedPosition);

							// Renumber every row from 1 so numbering stays consecutive.
							// currentIndex moves to the last row whose name contains the old
							// current name (case-insensitive and trimmed). A currentIndex left
							// past the end moves to the last row.
							i = MusicLibrary.displayNames.size();
							// Example: rows "A", "B", "C" with currentIndex 2 ("C"); removing row
							// 0 leaves "B", "C", the loop matches "C" at 1, so currentIndex
							// becomes 1 and the titles become "1. B" and "2. C".
							for(int x = 0; x < i; x++){
								if(MusicLibrary.displayNames.get(x).toLowerCase().trim().contains(prevName.toLowerCase().trim())){
									MusicLibrary.currentIndex = x;
								}

								MusicLibrary.numberedTitles.remove(x);
								MusicLibrary.numberedTitles.add(x, ++count + ". " + MusicLibrary.displayNames.get(x));
							}
							if(MusicLibrary.currentIndex >= i && i > 0) {
								MusicLibrary.currentIndex = i - 1;
							}

							// Re-attaching the adapter redraws all rows, so the highlight moves to
							// the new currentIndex.
							songList.setAdapter(songAdapter); 
							scrollToCurrent(0);
							break;
						case MotionEvent.ACTION_CANCEL: 
							break;
						}

						return false;
					}
				});

				btnRefreshSong.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN: 
							btnRefreshSong.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_refresh_pressed));
							break;
						case MotionEvent.ACTION_UP: 
							btnRefreshSong.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_refresh));
							removePopup.dismiss();

							// Refresh discards every in-memory edit and reloads the playlist
							// through the content resolver.
							MusicLibrary.clearLists();
							MusicLibrary.loadPlaylist(getContentResolver());
							songAdapter.notifyDataSetChanged();
							break;
						case MotionEvent.ACTION_CANCEL: 
							break;
						}
						return false;
					}
				});

				btnInfo.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN: 
							btnInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_info_pressed));
							break;
						case MotionEvent.ACTION_UP: 
							btnInfo.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_info));
							removePopup.dismiss();

							// The first toast shows only the row position; the second shows that
							// row's artist, title and path.
							MusicLibrary.showToast("" + selectedPosition, Toast.LENGTH_SHORT);
							MusicLibrary.showToast("Artist: " + MusicLibrary.artists.get(selectedPosition) + "\n\nTitle: " +
									MusicLibrary.titles.get(selectedPosition) + "\n\nSong Path: " +
									MusicLibrary.filePaths.get(selectedPosition) + "\n\n", Toast.LENGTH_LONG);
							break;
						case MotionEvent.ACTION_CANCEL: 
							break;
						}
						return false;
					}
				});

				// The popup closes on its own after 5000 ms if no button is pressed.
				dismissAfter(removePopup, 5000);

				// Returning true consumes the long press, so the list's item click does not fire
				// as well.
				return true;
			}
		});


		//Change to drag listener
		btnDrag.setOnTouchListener(new OnTouchListener() {
			// The drag mode changes only on ACTION_UP; setting the listeners to null switches
			// dragging off in the list.
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_UP:
					if(dragEnabled){
						btnDrag.setBackgroundResource(R.drawable.drag_pressed);
						songList.setDropListener(dropListener); 
						songList.setDragListener(dragListener); 
						dragEnabled = false;
					}
					else {
						btnDrag.setBackgroundResource(R.drawable.drag);
						songList.setDropListener(null); 
						songList.setDragListener(null); 
						dragEnabled = true;
					}
					break;
				}
				// Returning false leaves the event to the view's own handling, as every touch
				// listener here does.
				return false;
			}
		});

		//Set up button in top bar for adding streams via the "url" box
		btnAddStream.setOnTouchListener(new OnTouchListener() {
			// The first press swaps the song image for the URL box; the second swaps back and adds
			// what was typed as a stream.
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnAddStream.setBackgroundResource(R.drawable.add_stream_pressed);
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				case MotionEvent.ACTION_UP:
					btnAddStream.setBackgroundResource(R.drawable.add_stream);

					if(!streamPanelShown){
						songImage.startAnimation(slideOutRight);
						urlInput.startAnimation(slideInLeft);
						urlInput.setVisibility(View.VISIBLE);
						songImage.setVisibility(View.INVISIBLE);
						streamPanelShown = true;
					}
					else {
						songImage.startAnimation(slideInRight);
						urlInput.startAnimation(slideOutLeft);
						urlInput.setVisibility(View.INVISIBLE);
						songImage.setVisibility(View.VISIBLE);
						streamPanelShown = false;

						if(urlInput.getText().length() > 7){
							if(urlInput.getText().toString().startsWith("http://"))
								addStream(urlInput.getText().toString());
						}
					}
					break;
				}
				return false;
			}
		});

		//Play a song from the list when it is clicked
		songList.setOnItemClickListener(new OnItemClickListener() {
			// Plays the clicked row straight away, starting it as soon as it is prepared.
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				// Set currentIndex before playSource, because playSource may advance it past
				// missing files.
				MusicLibrary.currentIndex = position;
				playState = 1;
				playSource(MusicLibrary.filePaths.get(MusicLibrary.currentIndex));
				btnPlay.setImageResource(R.drawable.btn_play_pressed);
				v.setBackgroundResource(R.drawable.btn_play_file);

				MusicLibrary.showToast(MusicLibrary.numberedTitles.get(MusicLibrary.currentIndex), 
						Toast.LENGTH_SHORT);

				// Refreshing the rows moves the highlight to the new currentIndex.
				songAdapter.notifyDataSetChanged();
				scrollToCurrent(0);
			}
		});

		btnRemoveAll.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {

				case MotionEvent.ACTION_DOWN: 
					btnRemoveAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete_down_pressed));
					break;
				case MotionEvent.ACTION_UP: 
					btnRemoveAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_delete_down));

					// Only the lists are cleared; a song that is already loaded keeps playing.
					MusicLibrary.clearLists();
					songList.setAdapter(songAdapter); 
					scrollToCurrent(0);
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				}
				return false;
			}
		});

		btnRefreshDown.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					btnRefreshDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_refresh_down_pressed));
					break;
				case MotionEvent.ACTION_UP: 
					btnRefreshDown.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_refresh_down));

					// Same reload as the popup's refresh button, covering the whole playlist.
					MusicLibrary.clearLists();
					MusicLibrary.loadPlaylist(getContentResolver());
					songAdapter.notifyDataSetChanged();
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				}
				return false;
			}
		});

		btnFolders.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:  
					btnFolders.setImageResource(R.drawable.btn_add_down_pressed);
					break;
				case MotionEvent.ACTION_UP: 
					btnFolders.setImageResource(R.drawable.btn_add_down);
					Intent intent = new Intent("com.player.CLEARSCREEN");
					// Setting loaded first makes onStop skip the temp save and the pause, so
					// playback continues while the screen named by this action string is open.
					MusicLibrary.loaded = true;
					startActivity(intent);
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				}
				return false;
			}
		});

		//Set up button to show 'Save Playlist' popup window
		btnSave.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Runs on every touch event, before the switch, so the playlist folder exists
				// before anything is saved.
				MusicLibrary.ensurePlaylistDir();

				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					btnSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_save_down_pressed));
					break;
				case MotionEvent.ACTION_UP:
					btnSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_save_down));

					inflatePopup(R.layout.popupsave);
					// A fixed 320 by 160 px popup, shown 60 px above the list's horizontal centre
					// line.
					savePopup = new PopupWindow(popupView, 320, 160, true);
					savePopup.setAnimationStyle(R.style.Animation_popup);
					savePopup.showAtLocation((View) findViewById(R.id.listWrapper), Gravity.CENTER_HORIZONTAL, 0, -60);

					popupSaveButton = (Button) popupView.findViewById(R.id.btnSave);
					popupCancelButton = (Button) popupView.findViewById(R.id.btnCancel);
					saveNameInput = (EditText) popupView.findViewById(R.id.etSave);

					// Prefills the current playlist's name: a tempPlaylistPath of
					// "dir/Playlist/road.m3u" gives "road".
					if(MusicLibrary.tempPlaylistPath.length() != 0){
						int charIndex = MusicLibrary.tempPlaylistPath.lastIndexOf("/");
						saveNameInput.setText(MusicLibrary.tempPlaylistPath.substring(charIndex+1,
								MusicLibrary.tempPlaylistPath.length()).replace(".m3u", ""));
					}

					popupSaveButton.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction()) {
							case MotionEvent.ACTION_DOWN: 
								popupSaveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_save_pressed));
								break;
							case MotionEvent.ACTION_UP:
								popupSaveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_save));

								File file;
								int charIndex;
								String tempName;

								charIndex = MusicLibrary.tempPlaylistPath.lastIndexOf("/");
								tempName = MusicLibrary.tempPlaylistPath.substring(charIndex+1,
										MusicLibrary.tempPlaylistPath.length());
								tempName = tempName.replace(".m3u", "");

								// Three cases: an empty name or the current name overwrites
								// tempPlaylistPath; any other name writes a new file in the
								// Playlist folder.
								if(saveNameInput.getText().length() == 0){
									file = new File(MusicLibrary.tempPlaylistPath);
									savePlaylist(file, savePopup);
								}
								else {
									if(tempName.trim().equals(saveNameInput.getText().toString().trim())){
										currentFile = new File(MusicLibrary.tempPlaylistPath);
										savePlaylist(currentFile, savePopup);
									}
									else {
										currentFile = new File(MusicLibrary.externalStorageDir + 
												"/Playlist/" + saveNameInput.getText() + ".m3u");

										// The new path also becomes tempPlaylistPath, so the next
										// save prefills this name and onStart checks this file.
										MusicLibrary.tempPlaylistPath = MusicLibrary.externalStorageDir + 
												"/Playlist/" + saveNameInput.getText() + ".m3u";

										savePlaylist(currentFile, savePopup);
									}
								}

								break;
							case MotionEvent.ACTION_CANCEL: 
								break;
							}
							return false;
						}
					});

					popupCancelButton.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction()) {
							case MotionEvent.ACTION_DOWN: 
								popupCancelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_cancel_pressed));
								break;
							case MotionEvent.ACTION_UP:
								popupCancelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_cancel));
								savePopup.dismiss();
								break;
							case MotionEvent.ACTION_CANCEL: 
								break;
							}
							return false;
						}
					});
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				}
				return false;
			}
		});

		//Set up button to show 'Search Playlist' popup window
		btnSearch.setOnTouchListener(new OnTouchListener() { 
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					btnSearch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_search_down_pressed));
					break;
				case MotionEvent.ACTION_UP:
					btnSearch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_search_down));
					inflatePopup(R.layout.popupsearch);

					// The search popup takes the full size of the main layout and sits at the
					// bottom of the screen.
					searchPopup = new PopupWindow(popupView, contentAll.getWidth(),
							contentAll.getHeight(), true);

					searchPopup.setAnimationStyle(R.style.Animation_popup);
					searchPopup.showAtLocation((View) findViewById(R.id.listWrapper), 
							Gravity.BOTTOM, 0, 0);

					searchInput = (EditText) popupView.findViewById(R.id.etSearch);
					searchList = (ListView) popupView.findViewById(R.id.searchList);
					searchList.setCacheColorHint(Color.TRANSPARENT);
					searchList.setDivider(getResources().getDrawable(R.drawable.line_divider));
					searchList.setDividerHeight(3);
					searchList.setSelector(getResources().getDrawable(R.drawable.line_selector));
					popupCloseButton = (Button) popupView.findViewById(R.id.btnClose);

					// Each keystroke rebuilds the results from scratch. The number prefix is part
					// of the searched text, so a query of "3." matches row 3 and also rows 13 and
					// 23.
					searchInput.addTextChangedListener(new TextWatcher() {
						public void onTextChanged(CharSequence s, int start, int before, int count) {

							// Removing a list's own contents from itself empties it.
							MusicLibrary.playlistNames.removeAll(MusicLibrary.playlistNames);
							MusicLibrary.trackIndexes.removeAll(MusicLibrary.trackIndexes);
							// The size of displayNames bounds the index into numberedTitles, which
							// works because the lists always have the same length.
							searchCount = MusicLibrary.displayNames.size();

							for(int i = 0; i < searchCount; i++){ 
								if(MusicLibrary.numberedTitles.get(i).toLowerCase().contains(searchInput.getText().toString().toLowerCase())){
									MusicLibrary.playlistNames.add(MusicLibrary.numberedTitles.get(i));
									// trackIndexes maps each filtered row to its index in the full
									// lists; the click handlers below rely on it.
									MusicLibrary.trackIndexes.add(i);
								}
							}

							// Binds the filtered names to the popup's list.
							MusicLibrary.bindList(MusicLibrary.appContext, MusicLibrary.playlistNames, 
									searchList, R.layout.item_popupsearch);
						}

						public void afterTextChanged(Editable s) {
						}

						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
					});

					// A short click plays the match and moves the main list behind it but leaves
					// the popup open for further picks.
					searchList.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

							String filePath;

							// Translate the filtered row position into a full-list index before
							// using filePaths or currentIndex.
							filePath = MusicLibrary.filePaths.get(MusicLibrary.trackIndexes.get(position));
							MusicLibrary.currentIndex = MusicLibrary.trackIndexes.get(position);

							songList.setSelection(MusicLibrary.currentIndex);
							playState = 1;
							playSource(filePath);
						}
					});

					// A long click plays the match, closes the popup and empties the filtered
					// lists so the next search starts fresh.
					searchList.setOnItemLongClickListener(new OnItemLongClickListener() {
						public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {
							String filePath;

							filePath = MusicLibrary.filePaths.get(MusicLibrary.trackIndexes.get(position));
							MusicLibrary.currentIndex = MusicLibrary.trackIndexes.get(position);
							playState = 1;
							playSource(filePath);
							btnPlay.setImageResource(R.drawable.btn_play_pressed);
							btnPause.setImageResource(R.drawable.btn_pause);

							searchPopup.dismiss();
							MusicLibrary.playlistNames.clear();
							MusicLibrary.trackIndexes.clear();
							return false;
						}
					});

					popupCloseButton.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction()) {
							case MotionEvent.ACTION_DOWN: 
								popupCloseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_close_pressed));
								break;
							case MotionEvent.ACTION_UP: 
								popupCloseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_close));
								searchPopup.dismiss();
								MusicLibrary.playlistNames.clear();
								MusicLibrary.trackIndexes.clear();
								break;
							case MotionEvent.ACTION_CANCEL: 
								break;
							}
							return false;
						}
					});

					// The search popup closes on its own after 60000 ms, one minute.
					dismissAfter(searchPopup, 60000);
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				}
				return false;
			}
		});

		//Repeat mode switcher, turns off shuffle if activated
		btnRepeat.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch(event.getAction()) {

				case MotionEvent.ACTION_DOWN: 
					btnRepeat.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tog_pressed));
					break;
				case MotionEvent.ACTION_UP: 
					btnRepeat.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_tog));

					// Cycles 0, 1, 2 and back: from 2 the increment reaches 3, which resets to 0
					// and "Repeat Off".
					repeatMode++;

					if(repeatMode < 3) {
						switch(repeatMode){
						case 1:
							btnRepeat.setText("Repeat 1");
							// Entering Repeat 1 turns shuffle off and resets the shuffle button's
							// background; playNext ignores shuffle in that mode anyway.
							shuffle = false;
							btnShuffle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shuffle)); //normal
							MusicLibrary.showToast("Repeating the current song.", Toast.LENGTH_SHORT);
							break;
						case 2:
							btnRepeat.setText("Repeat All");
							MusicLibrary.showToast("Repeating all songs.", Toast.LENGTH_SHORT);
							break;
						}
					} else {
						repeatMode = 0;
						btnRepeat.setText("Repeat Off");
						MusicLibrary.showToast("Repeating is off.", Toast.LENGTH_SHORT);
					}

					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				}
				return false;
			}
		});

		//Shuffle mode switcher
		btnShuffle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					btnShuffle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shuffle_pressed));
					break;
				case MotionEvent.ACTION_UP: 
					// Toggles shuffle; playNext reads the flag the next time it advances.
					if(!shuffle){
						btnShuffle.setTextColor(Color.parseColor("#2C9CBF"));
						btnShuffle.setTypeface(Typeface.DEFAULT_BOLD);
						btnShuffle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shuffle_pressed)); //Pressed
						MusicLibrary.showToast("Shuffle is on.", Toast.LENGTH_SHORT);
						shuffle = true;
					}
					else {
						btnShuffle.setTextColor(Color.parseColor("#738191"));
						btnShuffle.setTypeface(Typeface.DEFAULT);
						btnShuffle.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shuffle)); //Normal
						MusicLibrary.showToast("Shuffle is off.", Toast.LENGTH_SHORT);
						shuffle = false;
					}
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				}
				return false;
			}
		});

		btnPrev.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					btnPrev.setImageResource(R.drawable.btn_prev_pressed);
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				case MotionEvent.ACTION_UP:
					btnPrev.setImageResource(R.drawable.btn_prev);
					playPrevious();
					break;
				}
				return false;
			}
		});

		btnPlay.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					btnPlay.setImageResource(R.drawable.btn_play_pressed);
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				case MotionEvent.ACTION_UP:
					btnPlay.setImageResource(R.drawable.btn_play);

					// With playState 0 nothing has been started, so the current index is loaded
					// first; later presses start the already loaded player.
					if(playState == 0) {
						playState = 1;
						resumePlayback(false); //Start playing the current song from the playlist
					}
					else { //Resume the loaded song
						resumePlayback(true);
					}

					break;
				}
				return false;
			}
		});

		btnPause.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					btnPause.setImageResource(R.drawable.btn_pause_pressed);
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				case MotionEvent.ACTION_UP: 
					btnPause.setImageResource(R.drawable.btn_pause);

					// paused becomes true only if something was actually playing, so a press while
					// stopped changes nothing.
					if(paused == false) { //If actual playback 'isn't' paused
						if(mediaPlayer.isPlaying()){ //If actual playback 'is' playing
							pausePlayback();
							paused = true;
						}
					}
					else { //If actual playback 'is' paused
						resumePlayback(true);
						paused = false;
					} 

					break;
				}
				return false;
			}
		});

		btnStop.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					btnStop.setImageResource(R.drawable.btn_stop_pressed);
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				case MotionEvent.ACTION_UP: 
					btnStop.setImageResource(R.drawable.btn_stop);
					// Stops by rewinding and pausing; see stopPlayback.
					stopPlayback();
					break;
				}
				return false;
			}
		});

		btnNext.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: 
					btnNext.setImageResource(R.drawable.btn_next_pressed);
					break;
				case MotionEvent.ACTION_CANCEL: 
					break;
				case MotionEvent.ACTION_UP: 
					btnNext.setImageResource(R.drawable.btn_next);
					playNext();
					break;
				}
				return false;
			}
		});

		// The seek bar counts whole seconds, matching the maximum set in onPrepared.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			boolean wasPlaying;

			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Also fires for the progress ticks, so the passed time follows both dragging and
				// playback; a progress of 75 shows "01:15".
				showTime(passedTimeText, (bar.getProgress() * 1000));
			}

			public void onStartTrackingTouch(SeekBar bar) {
				// Remembers whether a song was playing, because pausePlayback below would
				// otherwise hide it.
				wasPlaying = mediaPlayer.isPlaying();
				pausePlayback();
			}

			public void onStopTrackingTouch(SeekBar bar) {
				// Progress in seconds is turned back into the milliseconds that seekTo expects.
				mediaPlayer.seekTo(bar.getProgress() * 1000);

				// Resume only if the song was playing when the drag began.
				if(wasPlaying) {
					resumePlayback(true);
				}
			}
		});

		volumeLabel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// currentVolume is refreshed only in onStart and setMuted, so this choice rests on
				// the last level read there.
				if(currentVolume > 0)
					setMuted(true);
				else
					setMuted(false);
			}

		});

		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The bar's range is 0 to the music stream's own maximum, so a progress value is a stream
		// level.
		volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(currentVolume);

		volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			int lastVolume;

			public void onProgressChanged(SeekBar bar, int progress,
					boolean fromUser) {
				// FLAG_SHOW_UI makes the system volume panel appear. Level 0 shows the mute
				// icon, 1 to 7 the low icon, and anything higher the high icon.
				lastVolume = progress;
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, AudioManager.FLAG_SHOW_UI);

				if(lastVolume != 0) {
					if(progress <= 7){
						volumeLabel.setAnimation(fadeOut);
						volumeLabel.setVisibility(View.INVISIBLE);
						volumeLabel.setBackgroundDrawable(MusicLibrary.appResources.getDrawable(R.drawable.sound_low));
						volumeLabel.setAnimation(fadeIn);
						volumeLabel.setVisibility(View.VISIBLE);	
					}
					else {
						volumeLabel.setAnimation(fadeOut);
						volumeLabel.setVisibility(View.INVISIBLE);
						volumeLabel.setBackgroundDrawable(MusicLibrary.appResources.getDrawable(R.drawable.sound_high));
						volumeLabel.setAnimation(fadeIn);
						volumeLabel.setVisibility(View.VISIBLE);
					}
				}
				else {
					volumeLabel.setAnimation(fadeOut);
					volumeLabel.setVisibility(View.INVISIBLE);
					volumeLabel.setBackgroundDrawable(MusicLibrary.appResources.getDrawable(R.drawable.sound_mute));
					volumeLabel.setAnimation(fadeIn);
					volumeLabel.setVisibility(View.VISIBLE);
				}

			}

			public void onStartTrackingTouch(SeekBar bar) {
				// Starting a drag unmutes the stream and drops it to 0; the progress callback then
				// sets the real level as the thumb moves.
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
			}

			public void onStopTrackingTouch(SeekBar bar) {
				// lastVolume holds the final level set during the drag.
				MusicLibrary.showToast("Volume: " + String.valueOf(lastVolume), Toast.LENGTH_LONG);
			}
		});

	} //End of onStart()

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skipped when the folders button opened another screen, so playback carries on there.
		if(!MusicLibrary.loaded){
			saveTempPlaylist();
			pausePlayback();
		}

		// cancel(true) also interrupts a scan that is still running in the background.
		libraryTask.cancel(true);
		scanTask.cancel(true);
		active = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads the level back after the mute change and moves the bar to it, so currentVolume and the
	 * bar match what the stream reports.
	 */
	public void setMuted(boolean state) {
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, state);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeBar.setProgress(currentVolume);
	}

	/**
	 * Formats a millisecond value as mm:ss, with the whole hours in front from an hour on.
	 */
	public static void showTime(TextView view, int time) {
		// A new format is built on every call; the "mm" field wraps at 60 minutes, so the hours
		// are added separately below.
		timeFormat = new SimpleDateFormat("mm:ss");
		// A duration is no time of day, so the device's time zone stays out of it.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeValue = new Date(time);
		// Example: 3725000 ms gives "1:" plus "02:05", so "1:02:05"; 75000 ms gives just "01:15".
		view.setText((time >= 3600000 ? time / 3600000 + ":" : "") + timeFormat.format(timeValue));
	}

	//Loads the given file or stream URL into the 'mediaPlayer' object and sets up its listeners;
	//missing local files are skipped
	public static void playSource(final String path){
		// This changes the shared fadeIn animation for every later use, including the volume
		// label.
		fadeIn.setDuration(2000);
		currentFile = new File(path);

		// A missing local file is skipped by recursing to the next index. At the last index
		// nothing is loaded and currentIndex stays there.
		if(!currentFile.exists() && !path.contains("http://")) {
			if(MusicLibrary.currentIndex < MusicLibrary.filePaths.size()-1) {
				playSource(MusicLibrary.filePaths.get(++MusicLibrary.currentIndex));
				Log.i("TAG", "File " + currentFile.getName());
			}
		}
		else {
			// Resetting the adapter redraws the highlight for the new currentIndex.
			songList.setAdapter(songAdapter); 
			scrollToCurrent(0);

			// reset returns the player to its idle state, so a new data source can be set on it.
			mediaPlayer.reset();
			try{
				// A stream gets a new player prepared asynchronously, which keeps the main thread
				// free while the network responds; a local file is prepared synchronously on the
				// existing player.
				if(path.startsWith("http")) {
					mediaPlayer.release();
					mediaPlayer = new MediaPlayer();
					Uri uri = Uri.parse(path);
					mediaPlayer.setDataSource(MusicLibrary.appContext, uri);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.prepareAsync();
				} else {
					mediaPlayer.setDataSource(path);
					mediaPlayer.prepare();
				}
			}catch(IllegalArgumentException e){ e.printStackTrace(); }
			catch(IllegalStateException e){ e.printStackTrace(); }
			catch(IOException e){ e.printStackTrace(); }

			// Example: a 185900 ms song shows a total of "03:05", and the integer division gives a
			// seek bar maximum of 185 before the round is applied.
			mediaPlayer.setOnPreparedListener(new OnPreparedListener(){
				public void onPrepared(MediaPlayer mPlayer){
					duration = mPlayer.getDuration();
					showTime(totalTimeText, duration);
					duration = Math.round(duration/1000);
					seekBar.setMax(duration);
					
					if(playState == 1)
						resumePlayback(true);
					
					// Streams get no progress ticks and a disabled seek bar; a local file
					// re-enables it.
					if(!path.startsWith("http")) {
						startProgressUpdates();
						if(!seekBar.isEnabled())
							seekBar.setEnabled(true);
					}
					else {
						if(seekBar.isEnabled())
							seekBar.setEnabled(false);
					}
				}
			});

			mediaPlayer.setOnCompletionListener(new OnCompletionListener(){ //Listen for end of playback
				@Override
				public void onCompletion(MediaPlayer mPlayer) {
					// This is how playback advances to the next song on its own.
					playNext();
				}
			});

			mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
				}
			});
		}
	} //End of playSource()

	public static void startProgressUpdates(){
		// Removing the old tick first means only one chain of ticks runs, however often this is
		// called.
		mainHandler.removeCallbacks(progressRunnable);
		progressRunnable = new Runnable() {
			public void run() {
				// The chain ends once the position passes the duration; while paused it keeps
				// rescheduling without touching the bar or the text.
				if(mediaPlayer.getCurrentPosition() <= mediaPlayer.getDuration()){
					if(mediaPlayer.isPlaying()){
						seekBar.setProgress(mediaPlayer.getCurrentPosition() / 1000);
						showTime(passedTimeText, mediaPlayer.getCurrentPosition());
					}

					// The tick reschedules itself every 1000 ms on the main handler.
					mainHandler.postDelayed(progressRunnable, 1000);
				}
				else {
					mainHandler.removeCallbacks(progressRunnable);
				}
			}
		};
		mainHandler.post(progressRunnable);

	}

	public static void pausePlayback() {
		// Acts only while playing, then shows the paused state on the three buttons.
		if(mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			btnPlay.setImageResource(R.drawable.btn_play);
			btnPause.setImageResource(R.drawable.btn_pause_pressed);
			btnStop.setImageResource(R.drawable.btn_stop);
		}
	}

	public static void resumePlayback(boolean playerState) {
		// Does nothing on an empty playlist or while already playing. With playerState true the
		// loaded player starts; with false the current index is loaded, and onPrepared starts it
		// when playState is 1.
		if(MusicLibrary.filePaths.size() != 0) {
			if(!mediaPlayer.isPlaying()){
				if(playerState){
					mediaPlayer.start();
				} else {
					playSource(MusicLibrary.filePaths.get(MusicLibrary.currentIndex));
				}

				btnPlay.setImageResource(R.drawable.btn_play_pressed);
				btnPause.setImageResource(R.drawable.btn_pause);
				btnStop.setImageResource(R.drawable.btn_stop);
			}
		}
	}

	public static void stopPlayback() {
		// Rewinds and pauses instead of calling stop(), so the player stays prepared and
		// resumePlayback(true) can play it again from the start.
		if(mediaPlayer.isPlaying()){
			mediaPlayer.seekTo(0);
			seekBar.setProgress(0);
			mediaPlayer.pause();
			btnPlay.setImageResource(R.drawable.btn_play);
			btnPause.setImageResource(R.drawable.btn_pause);
			btnStop.setImageResource(R.drawable.btn_stop_pressed);
		}
	}

	//Parses a playlist file for 'File' lines, then joins their URL's into one string separated by '#'
	public static String readStreamUrls(File playlistFile) {
		// Collects every stream URL in the file into one string, each entry followed by "#"; a
		// file that cannot be read gives whatever was gathered so far.
		String streamUrls = "";

		try{
			FileInputStream fis = new FileInputStream(playlistFile);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			String lineText = "";

			while ((lineText = br.readLine()) != null) {
				// Only a line with a value after "=" names a stream.
				if(lineText.contains("File") && lineText.split("=").length > 1){
					String urlStr[] = lineText.split("=");

					if (!urlStr[1].endsWith("/")) { 
						urlStr[1] += "/";
					}

					if(!urlStr[1].startsWith("http://")) {
						urlStr[1] = "http://" + urlStr[1];
					}

					streamUrls += urlStr[1] + "#";
				}
			}

			// The readers are closed only on the normal path; an exception while reading leaves
			// them open.
			fis.close();
			isr.close();
			br.close();
		} catch (FileNotFoundException e) { e.printStackTrace();
		} catch (IOException e) { e.printStackTrace(); }

		Log.i("TAG", "Domain " + streamUrls);
		return streamUrls;
	} 

	public static void addStream(String url) {
		// The whole playlist is replaced by this one stream, which then plays at once.
		MusicLibrary.clearLists();
		playState = 1;
		MusicLibrary.numberedTitles.add(++MusicLibrary.trackNumber + ". " + url);
		MusicLibrary.filePaths.add(url);
		MusicLibrary.displayNames.add(url);
		songList.setAdapter(songAdapter); 
		scrollToCurrent(0);

		if(MusicLibrary.filePaths.size() != 0) {
			MusicLibrary.currentIndex = 0;
			playSource(MusicLibrary.filePaths.get(MusicLibrary.currentIndex));
		}
	}

	public static void loadPlaylist(String playlistPath) {
		MusicLibrary.clearLists();
		// split drops the trailing empty piece, so the final "#" adds no extra row.
		String[] filePaths = readStreamUrls(new File(playlistPath)).split("#");

		for(String s: filePaths) {
			MusicLibrary.numberedTitles.add(++MusicLibrary.trackNumber + ". " + s);
			MusicLibrary.filePaths.add(s);
			MusicLibrary.displayNames.add(s);
		}

		Log.i("TAG", "Fill " + MusicLibrary.filePaths.get(0));
		songList.setAdapter(songAdapter); 
		scrollToCurrent(0);

		if(MusicLibrary.filePaths.size() != 0) {
			MusicLibrary.currentIndex = 0;
			playState = 1;
			playSource(MusicLibrary.filePaths.get(MusicLibrary.currentIndex));
		}
	}

	//Plays next song in list
	public static void playNext() {
		if(MusicLibrary.filePaths.size() != 0) {
			playState = 1;

			// Shuffle sets currentIndex one below a random index, which the increment below
			// then reaches. Repeat 1 keeps the current song instead.
			if(shuffle && repeatMode != 1) {
				// Example: with 5 songs and a random value of 0.62, the index becomes 3 - 1 = 2,
				// and the increment below makes it 3.
				MusicLibrary.currentIndex = (int) (Math.random()*MusicLibrary.filePaths.size()) - 1;
			}

			MusicLibrary.currentIndex++;

			// Past the last song, currentIndex returns to 0, but playback continues only in
			// Repeat All. Repeat 1 replays the last song instead.
			if(MusicLibrary.currentIndex >= MusicLibrary.filePaths.size() && repeatMode != 1) { //If at the end of the list

				// Example with 5 songs in Repeat Off: index 4 becomes 5, then 0, and nothing is
				// played, so playback stops after the last song.
				MusicLibrary.currentIndex = 0;

				if(repeatMode == 2) { //If in 'Repeat All' mode
					playSource(MusicLibrary.filePaths.get(MusicLibrary.currentIndex));
					Log.v("TAG", "It work");
				}
			} else { //Not end of the list
				switch(repeatMode){
				case 0: playSource(MusicLibrary.filePaths.get(MusicLibrary.currentIndex)); break;
				// In Repeat 1 the pre-decrement undoes the increment above, so the same song plays
				// again.
				case 1: playSource(MusicLibrary.filePaths.get(--MusicLibrary.currentIndex)); break;
				case 2: playSource(MusicLibrary.filePaths.get(MusicLibrary.currentIndex)); break;
				}

				// The toast shows the numbered title of the row now playing.
				MusicLibrary.showToast(String.valueOf(songList.getItemAtPosition(MusicLibrary.currentIndex)), Toast.LENGTH_SHORT);
			}
		}
	}

	//Plays previous song in list
	public void playPrevious() {
		if(MusicLibrary.filePaths.size() != 0) {
			playState = 1;
			MusicLibrary.currentIndex--;

			// Example with 5 songs: index -1 is set to 5, then pre-decremented to 4, the last
			// song.
			if(MusicLibrary.currentIndex < 0) {
				MusicLibrary.currentIndex = MusicLibrary.filePaths.size();
				playSource(MusicLibrary.filePaths.get(--MusicLibrary.currentIndex));
				MusicLibrary.showToast(String.valueOf(songList.getItemAtPosition(MusicLibrary.currentIndex)), Toast.LENGTH_SHORT);
			}
			else {
				playSource(MusicLibrary.filePaths.get(MusicLibrary.currentIndex));
				MusicLibrary.showToast(String.valueOf(songList.getItemAtPosition(MusicLibrary.currentIndex)), Toast.LENGTH_SHORT);
			}
		}
	}

	//Saves to the playlist to a file (previous to this function, the playlist already exists in memory)
	public void savePlaylist(File playlist, PopupWindow window) {
		// Writes one file path per line, one line per playlist row. The popup closes before the
		// write, so a failed write is only logged.
		if(!playlist.exists()) {
			try {
				playlist.createNewFile();
				window.dismiss();

				FileOutputStream filoutput = new FileOutputStream(playlist);
				OutputStreamWriter outwriter = new OutputStreamWriter(filoutput);

				for(int i = 0; i < MusicLibrary.displayNames.size(); i++){
					outwriter.write(MusicLibrary.filePaths.get(i) + "\n");
				}

				outwriter.flush();
				outwriter.close();
				filoutput.close();
			} catch (IOException e) { e.printStackTrace(); }
		}
		else {
			// An existing file is deleted and recreated, so no earlier contents survive in it.
			playlist.delete();
			try {
				playlist.createNewFile();
				window.dismiss();

				FileOutputStream filoutput = new FileOutputStream(playlist);
				OutputStreamWriter outwriter = new OutputStreamWriter(filoutput);

				for(int i = 0; i < MusicLibrary.displayNames.size(); i++){
					outwriter.write(MusicLibrary.filePaths.get(i) + "\n");
				}

				outwriter.flush();
				outwriter.close();
				filoutput.close();
			} catch (IOException e) { e.printStackTrace(); }
		}
	}

	//Saves the current temp playlist to a file when the application exits
	public void saveTempPlaylist() {
		MusicLibrary.ensurePlaylistDir();
		// Always the same fixed file in the playlist folder, fully replaced on each save.
		File playlist = new File(MusicLibrary.playlistDir + "/tempPlaylist.m3u");

		if(playlist.exists())
			playlist.delete();

		try {
			playlist.createNewFile();

			FileOutputStream filoutput = new FileOutputStream(playlist);
			OutputStreamWriter outwriter = new OutputStreamWriter(filoutput);

			for(int i = 0; i < MusicLibrary.displayNames.size(); i++){
				outwriter.write(MusicLibrary.filePaths.get(i) + "\n");
			}

			outwriter.flush();
			outwriter.close();
			filoutput.close();

		} catch (IOException e) { e.printStackTrace();
		}
	}

	//Inflates a popup window's layout into 'popupView'
	public void inflatePopup(int layoutID) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call replaces popupView; the callers look up the popup's buttons right after
		// inflating, before any other popup can replace it.
		popupView = inflater.inflate(layoutID, null, false);
	}

	//Scrolls the song list to the current song after the given delay
	public static void scrollToCurrent(int delay) {
		// Each call replaces scrollRunnable, but runs posted earlier still execute.
		scrollRunnable = new Runnable() {
			@Override
			public void run() {
				if(MusicLibrary.currentIndex == 0) {
					// Index 0 simply goes to the top, with no centring.
					songList.setSelection(0);
				} else {
					// Roughly centre the current row: currentIndex minus half the visible rows,
					// plus 1. With currentIndex 20 and 10 rows on screen, selection goes to 16.
					songList.setSelection(MusicLibrary.currentIndex - songList.getChildCount() / 2 + 1);
				}
			}
		};

		delayHandler.postDelayed(scrollRunnable, delay);
	}

	private DraggableListview.DropListener dropListener = new DraggableListview.DropListener() {
		public void onItemDropped(int old_pos, int new_pos) {
			// The first visible row is kept so the list can return to the same scroll position
			// after the refresh.
			int firstVisiblePos = songList.getFirstVisiblePosition();
			moveSong(old_pos, new_pos);
			songAdapter.notifyDataSetChanged();
			songList.setSelection(firstVisiblePos);
			Log.i("Player", "from " + old_pos + " to " + new_pos);
		}
	};

	private DraggableListview.DragListener dragListener = new DraggableListview.DragListener() {
		public void onItemDragged(int from, int to) {
		}
	};

	private ArrayList<String> moveItemInList(int from, int to, ArrayList<String> list) {
		// The item ends at index "to" of the final list: moving 0 to 2 in [a, b, c, d] removes a,
		// giving [b, c, d], then inserts it at 2, giving [b, c, a, d].
		list.add(to, list.remove(from));
		Log.i("Player", " from " + from);
		return list;
	}

	private void moveSong(int from, int to) {
		// Update lists
		MusicLibrary.displayNames = moveItemInList(from, to, MusicLibrary.displayNames);
		MusicLibrary.filePaths = moveItemInList(from, to, MusicLibrary.filePaths);
		// artists and titles move too where they reach both rows; songs added on the folder screen
		// have no entry there.
		if(Math.max(from, to) < MusicLibrary.artists.size()) {
			MusicLibrary.artists = moveItemInList(from, to, MusicLibrary.artists);
			MusicLibrary.titles = moveItemInList(from, to, MusicLibrary.titles);
		}
		// currentIndex follows the current song, which the rows between from and to shift past.
		if(MusicLibrary.currentIndex == from) {
			MusicLibrary.currentIndex = to;
		} else if(from < MusicLibrary.currentIndex && MusicLibrary.currentIndex <= to) {
			MusicLibrary.currentIndex--;
		} else if(to <= MusicLibrary.currentIndex && MusicLibrary.currentIndex < from) {
			MusicLibrary.currentIndex++;
		}
		// The numbered titles are rebuilt from displayNames, counting from 1, so the numbers
		// follow the new order.
		MusicLibrary.numberedTitles.removeAll(MusicLibrary.numberedTitles);

		int x = 1;
		for(String d: MusicLibrary.displayNames) {
			MusicLibrary.numberedTitles.add(x + ". " + d);
			x++;
		}
	}

	/**
	 * Reads MusicLibrary.numberedTitles live, so notifyDataSetChanged must follow any change to
	 * it. The row at currentIndex is highlighted.
	 */
	private class SongListAdapter extends BaseAdapter {
		private LayoutInflater inflater = (LayoutInflater)getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);

		public int getCount() {
			return MusicLibrary.numberedTitles.size();
		}

		public Object getItem(int position) {
			return MusicLibrary.numberedTitles.get(position);
		}

		public long getItemId(int position) {
			// Row ids are just their positions, so an id changes whenever rows move.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View vi = convertView;

			// A new row is inflated only when there is no recycled view to reuse.
			if(convertView == null){
				vi = inflater.inflate(R.layout.item_song, null);
				holder = new ViewHolder();
				holder.songTitle = (TextView) vi.findViewById(R.id.song);
				vi.setTag(holder);
			} 
			else {
				holder = (ViewHolder) vi.getTag();
			}

			holder.songTitle.setText(MusicLibrary.numberedTitles.get(position));

			if(position == MusicLibrary.currentIndex) {
				holder.songTitle.setBackgroundResource(R.drawable.line_selector);
			}
			else {
				// Recycled rows must have their background cleared, or a highlight from an earlier
				// position would stay visible.
				holder.songTitle.setBackgroundColor(Color.TRANSPARENT); //Disable color
			}

			return vi;
		}
	}

	/**
	 * Caches a row's title TextView in its tag, so recycled rows skip the findViewById lookup.
	 */
	static class ViewHolder {
		TextView songTitle;
	}

	/**
	 * In the background it only checks storage and creates the playlist folder; the list filling
	 * is posted back to the main thread.
	 */
	private class ScanLibraryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... v) {
			return scanLibrary(v);
		}

		protected Void scanLibrary(Void... v) {
			if(Looper.myLooper() == null) Looper.prepare();
			if(MusicLibrary.isExternalStorageMounted()) {
				MusicLibrary.ensurePlaylistDir();
				// The lists feed the list's views, which belong to the main thread, so they are
				// filled and the list told of the change there.
				mainHandler.post(new Runnable() {
					public void run() {
						MusicLibrary.loadPlaylist(getContentResolver());
						MusicLibrary.loadFolder(MusicLibrary.externalStorageDir);
						songAdapter.notifyDataSetChanged();
					}
				});
			}

			Looper.myLooper().quit();
			Looper.loop();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// onTaskFinished only forwards to the base onPostExecute.
			onTaskFinished(v);
		}

		protected void onTaskFinished(Void v) {
			super.onPostExecute(v);
		}
	}

	/**
	 * Static, so it holds no reference to the activity; it walks the whole external storage folder
	 * off the main thread.
	 */
	public static class FolderScanTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... v) {
			return scanFolderInBackground(v);
		}

		protected Void scanFolderInBackground(Void... v) {
			// Same Looper setup as ScanLibraryTask: the looper is quit before loop(), so loop()
			// returns and the task ends, and the tasks queued after it on AsyncTask's serial
			// executor run. A pool thread keeps the looper that an earlier task made there.
			if(Looper.myLooper() == null) Looper.prepare();
			if(MusicLibrary.isExternalStorageMounted()) {
				MusicLibrary.scanFolder(MusicLibrary.externalStorageDir.toString(), false);
			}

			Looper.myLooper().quit();
			Looper.loop();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			onTaskFinished(v);
		}

		protected void onTaskFinished(Void v) {
			super.onPostExecute(v);
		}
	}

	public void onBufferingUpdate(MediaPlayer arg0, int arg1) {
	}

	/**
	 * new Handler() binds to the calling thread's looper, so this must be called on a thread that
	 * has one, here the main thread. The dismiss runs even if the popup was closed earlier,
	 * because the runnable keeps this exact window.
	 */
	public static void dismissAfter(final PopupWindow popupWindow, int duration) {
		final Handler handler = new Handler();
		final Runnable runnable = new Runnable() {
			public void run() {
				popupWindow.dismiss();
			}
		};


		handler.postDelayed(runnable, duration);
	}

	@Override
	public void onBackPressed() {

		// While a banner is present, back only removes it and the activity stays open; once it is
		// gone, back shows an interstitial whose callback finishes the activity and closes any
		// open popups.
		if(findViewById(R.id.banner_container) != null) { //Remove the ad banner if it is shown
			RelativeLayout bannerContainer = (RelativeLayout) findViewById(R.id.banner_container);
			bannerContainer.removeAllViews();
			// The banner is detached from the first child of the activity's content root.
			ViewGroup bannerContainerParents = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
			bannerContainerParents.removeView(bannerContainer);
		}

		else {
			MobileCore.showInterstitial(this, new CallbackResponse() {
				public void onConfirmation(MobileCore.AD_UNIT_TRIGGER arg0, com.ironsource.mobilcore.CallbackResponse.TYPE arg1) {
					finish();
				}
			});

			if(removePopup != null && removePopup.isShowing()) {
				removePopup.dismiss();
			}
			if(savePopup != null && savePopup.isShowing()) {
				savePopup.dismiss();
			}
			if(searchPopup != null && searchPopup.isShowing()) {
				searchPopup.dismiss();
			}
		}

	}

} //End of class Player
