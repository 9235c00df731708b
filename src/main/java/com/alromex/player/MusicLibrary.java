/*
 * Holds the player's media catalogue in static lists that the splash screen fills and other
 * screens read. Track loaders append to parallel lists: filePaths, displayNames and numberedTitles
 * get one entry per playable track, while artists and titles get one per media-store row read.
 * trackNumber keeps numbering across calls until clearLists resets it. Tracks come either from the
 * media store or from a playlist file whose lines are looked up one at a time. folderNames and
 * folderPaths hold a directory listing for browsing, scanFolder gathers matching files into
 * fileList, and ensurePlaylistDir must run before loadPlaylist because it sets playlistDir.
 */
package com.alromex.player;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MusicLibrary {



/**
 * displayNames, numberedTitles and filePaths share indexes, so entry i of each describes the same
 * track.
 */
public static ArrayList<String> displayNames = new ArrayList<String>();
public static ArrayList<String> numberedTitles = new ArrayList<String>();
public static ArrayList<String> filePaths = new ArrayList<String>();
/**
 * Filled for every media-store row read, including rows skipped as unplayable, so these can be
 * longer than filePaths.
 */
public static ArrayList<String> titles = new ArrayList<String>();
public static ArrayList<String> artists = new ArrayList<String>();
public static ArrayList<String> playlistNames = new ArrayList<String>();
public static ArrayList<Integer> trackIndexes = new ArrayList<Integer>();
/**
 * Entry i of folderNames is the label for the path at entry i of folderPaths.
 */
public static ArrayList<String> folderNames = new ArrayList<String>();
public static ArrayList<String> folderPaths = new ArrayList<String>();
/**
 * Flat result of scanFolder's recursion; none of the clearing methods here empties it.
 */
public static ArrayList<File> fileList = new ArrayList<File>();
static ArrayAdapter<String> listAdapter;
static Resources appResources;
static Context appContext;

static final File externalStorageDir = Environment.getExternalStorageDirectory();
static final File dataDir = Environment.getDataDirectory();

 
/**
 * Set only by ensurePlaylistDir and null until then.
 */
static String playlistDir;							
/**
 * Built when the class loads, from the external storage directory at that moment.
 */
static String tempPlaylistPath = externalStorageDir.toString() + "/Playlist/tempPlaylist.m3u";

	static boolean loaded = false;
static int[] shadePalette = {0x66666666, 0xffffffff, 0x66666666};
static int[] highlightPalette = {0x00ffffcc, 0x00666666, 0x00ffffcc};
static int[] dividerPalette = {0xffffffcc, 0x66666666, 0xffffffcc};

static int currentIndex = 0;
/**
 * Last number handed out in numberedTitles; each added track takes the next one.
 */
static int trackNumber = 0;

static String logTag = "PlayerUtils";


public static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
   
    return state.equals(Environment.MEDIA_MOUNTED);
  
}


/**
 * Empties the track lists and restarts numbering at 1; the folder lists and fileList keep their
 * contents.
 */
public static void clearLists() {
    trackNumber = 0;
    // removeAll called with the list itself removes every element.
    displayNames.removeAll(displayNames);
    numberedTitles.removeAll(numberedTitles);
    filePaths.removeAll(filePaths);
    artists.removeAll(artists);
    titles.removeAll(titles);
}

public static void clearList(ArrayList<?> list) {
	list.removeAll(list);
}

/**
 * Case-sensitive suffix test that also accepts the playlist formats .m3u and .pls; "song.MP3", for
 * example, is rejected.
 */
public static boolean isAudioFile(String fileName) {
    return (fileName.endsWith(".mp3") ||
            fileName.endsWith(".m3u") ||
            fileName.endsWith(".ogg") ||
            fileName.endsWith(".wav") ||
            fileName.endsWith(".m4a") ||
            fileName.endsWith(".pls"));
}

/**
 * The adapter shows sourceList and replaces whatever listAdapter held before.
 */
public static void bindList(Context context, ArrayList<String> sourceList, ListView target, int layoutID) {
    listAdapter = new ArrayAdapter<String>(context, layoutID, sourceList);
    target.setAdapter(listAdapter);						
}

/**
 * appContext must be assigned before the first call.
 */
public static void showToast(String message, int duration) {
	Toast.makeText(appContext, message, duration).show();
}

public static char[] stringToChars(String value) {
	return value.toCharArray();
}

/**
 * One-level listing. Non-hidden subfolders come first, sorted ignoring case, then plain files in
 * listFiles order. A directory with no entries, or one that can't be listed, leaves the previous
 * listing in place.
 */
public static void loadFolder(File directory) {

 
	int j;
	int k;
	int n;
	ArrayList<String> tempPathList = new ArrayList<String>();
	
	if (directory.isDirectory() && directory.listFiles() != null && directory.listFiles().length != 0) {
	
      // Old entries are dropped only after the directory proves non-empty.
      if (!folderNames.isEmpty()) {
          folderNames.removeAll(folderNames);
          folderPaths.removeAll(folderPaths);
      }
      
      File[] files = directory.listFiles();
      if (files != null) {
          for (int i = 0; i < files.length; i++) {
              // Subfolders whose names start with a dot are left out; plain files wait for the
              // second pass.
              if((files[i].isDirectory()) && (!files[i].getName().startsWith("."))) {
                  folderNames.add(files[i].getName());
                  tempPathList.add(files[i].toString());
              }
          }
          // Only the names are sorted, so [rock, Jazz, ambient] becomes [ambient, Jazz, rock]
          // while tempPathList stays in listing order, and the paths are matched back to the names
          // below.
          Collections.sort(folderNames, new Comparator<String>() {
              public int compare(String arg0, String arg1) {
                  return arg0.compareToIgnoreCase(arg1);
              }
          });
          
        // folder paths follow the sorted order of the folder names
        for (j = 0; j < folderNames.size(); j++) {
            String tempString = folderNames.get(j);
        
            // Each path ends with "/" plus its own name, so the suffix test picks out the folder
            // of that name. The bound uses folderNames.size() because at this point it equals the
            // number of collected paths.
            for (k = 0; k < folderNames.size(); k++) {
                if (tempPathList.get(k).endsWith("/" + tempString)) {
                
                	folderPaths.add(tempPathList.get(k));
               
                }
            }
        }  
        // Files are appended after all folders in the order listFiles returned them, with no
        // hidden-name filter.
        for (n = 0; n < files.length; n++) {								
                   if (files[n].isFile()) {
                        folderNames.add(files[n].getName());
                        folderPaths.add(files[n].toString());
                   }
              }
           
       }
		}
	}



/**
 * Collects audio and playlist files under rootPath. With hierarchy set, the top level's matches
 * become the browsing listing, and every deeper match is added to fileList.
 */
public static void scanFolder(String rootPath, boolean hierarchy) {

       	// Only a top-level call with hierarchy set clears the folder lists; the recursive calls
       	// pass false.
       	if (hierarchy && folderNames.isEmpty() == false){
             	folderNames.removeAll(folderNames);
             	folderPaths.removeAll(folderPaths);
            
        	}
        
        File folder = new File(rootPath);
        
        	File[] files = folder.listFiles();
        	if (files != null) {

				for (int j = 0; j < files.length; j++) {
            		String thisFile = null;
					
					if (files[j].isFile()) {
               			thisFile = files[j].toString();
               			// Suffixes are checked on the whole path and are case-sensitive, as in
               			// isAudioFile.
               			if (thisFile.endsWith(".wav") || thisFile.endsWith(".mp3") || 
                  				thisFile.endsWith(".m4a")|| thisFile.endsWith(".ogg") ||
									thisFile.endsWith(".m3u") || thisFile.endsWith(".pls"))
               			{
               
                  			if (hierarchy == false) {
                        		fileList.add(files[j]);
                       
                  			} else {
                        		folderNames.add(files[j].getName());
                        		folderPaths.add(files[j].toString());
                  
                  			}
               			}
            		} else if(files[j].isDirectory()) {
         
               			// Every subfolder, hidden or not, is searched to any depth with hierarchy
               			// off.
               			scanFolder(files[j].toString(), false);
            		}
        				}
        				
    				}
				}

	
	/**
	 * A saved temporary playlist in playlistDir takes precedence over the media store, and both
	 * branches start from empty track lists because loadPlaylistFile clears them too.
	 */
	public static void loadPlaylist(ContentResolver resolver) {
		File tempFile = new File(playlistDir + "/tempPlaylist.m3u");
		if (tempFile.exists()) {
			loadPlaylistFile(resolver, tempFile);
		} else {
			clearLists();
			loadSdCardTracks(resolver);
		    } 
	}
	
	/**
	 * Appends every music row of the external media store to the track lists, numbering from the
	 * current trackNumber; call clearLists first for a fresh list.
	 */
	public static void loadSdCardTracks(ContentResolver resolver) {
		Uri audioUri =  MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    
    	final String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME
            };
    	

        String fileName;
        String artist, title;
        
        // Only rows that the media store flags as music are read.
        String where = "is_music != 0";
        
		Log.i(logTag, "SdCard");
		Cursor cursor = resolver.query(audioUri, projection, where, null, null);
		// Without a media store answer, such as while storage is unavailable, no track is added.
		if (cursor == null) {
			return;
		}
		// On an empty result the cursor is already after the last row, so the loop body never
		// runs.
		cursor.moveToFirst();

         
		while (!cursor.isAfterLast()) {
            
            fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            // An .mp3 row is labelled with artist and title: with trackNumber 2, artist A and
            // title T it adds "3. A - T", and the other accepted formats get "3. T".
            if (fileName.endsWith(".mp3")) {
					filePaths.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
					trackNumber++;
					numberedTitles.add(String.valueOf(trackNumber) + ". " + artist + " - " + title);
					displayNames.add(artist + " - " + title);
				} else if ((fileName.endsWith(".wav") || fileName.endsWith(".ogg") || fileName.endsWith(".m4a")) ) {
					filePaths.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
					trackNumber++;
					numberedTitles.add(String.valueOf(trackNumber) + ". " + title);
					displayNames.add(artist + " - " + title);
					
					
				}
			    artists.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
				titles.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
						cursor.moveToNext();
        	}
		cursor.close();
        	       
        
        }
	
	/**
	 * Adds the track whose stored path equals filePath, using only the first matching row; when
	 * nothing matches, no list changes and trackNumber stays.
	 */
	public static void loadTrack(ContentResolver resolver, String filePath) {
		String where = "_data = ?";
        
		Log.i(logTag, "SdCard");
		String[] projection = new String[] {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME
            };
		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, where, new String[] { filePath }, null);
		String fileName;
        String artist, title;
        if (cursor != null && cursor.getCount() > 0) {
        	
			cursor.moveToFirst();
            
            fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            // The .mp3 test uses the requested path, while the other formats are tested on the
            // display name; the labels follow the same two patterns as loadSdCardTracks.
            if (filePath.endsWith(".mp3")) {
					filePaths.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
					trackNumber++;
					numberedTitles.add(String.valueOf(trackNumber) + ". " + artist + " - " + title);
					displayNames.add(artist + " - " + title);
				} else if ((fileName.endsWith(".wav") || fileName.endsWith(".ogg") || fileName.endsWith(".m4a")) ) {
					filePaths.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
					trackNumber++;
					numberedTitles.add(String.valueOf(trackNumber) + ". " + title);
					displayNames.add(artist + " - " + title);
					
					
				}
				Log.i(logTag, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
			    artists.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
				titles.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
						
        	}
		if (cursor != null) {
			cursor.close();
		}
        	       
        
        }
	
	/**
	 * Replaces the track lists with the tracks named in the playlist file, in file order.
	 */
	public static void loadPlaylistFile(ContentResolver resolver, File playlistFile) {
        clearLists();
        
        try { 
        FileInputStream fileInputStream = new FileInputStream(playlistFile);
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        while (true) {
            String readFiles = bufferedReader.readLine();
            if (readFiles == null) {
                break;
            }
            
            if (readFiles != null) {
                // Each line is taken as a file path with single quotes removed; lines that match
                // no media-store row, such as #EXTM3U headers, add nothing.
                loadTrack(resolver,readFiles.replace("'", ""));
               
                
            }
        }
        bufferedReader.close();
        inputStreamReader.close();
        fileInputStream.close();
       
    } catch (FileNotFoundException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    } 
}
	
	
	/**
	 * Returns the byte length at the path, or 0 when nothing exists there.
	 */
	public static long fileSize(String directory) {
		long size = 0;
		File f = new File(directory);
		
		if(f.exists())
			size = f.length();
		
		return size;
	}
	
	public static boolean ensurePlaylistDir() {
		boolean created = false;
		// The folder is Playlist directly under the external storage directory, the same folder
		// tempPlaylistPath points into.
		File playlistDirFile = new File(externalStorageDir + "/Playlist");
		
		
		// Returns true only when the directory was just created. playlistDir is assigned either way.
		if (playlistDirFile.exists() == false) {
			playlistDirFile.mkdir();
			created = true;
			playlistDir = playlistDirFile.toString();
		} else { playlistDir = playlistDirFile.toString(); }
		return created;
	}
}
