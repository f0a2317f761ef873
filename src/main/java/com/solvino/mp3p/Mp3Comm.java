/*
 * Holds the player's shared static state and the routines that fill it. loadSongsList queries
 * MediaStore audio and then video to build songsList and a per-directory foldersList. It then
 * sorts the folders by path, assigns nesting depths and finally prepends the saved playlists read
 * from the SQLite playlist table. playList is the active queue, indexed by playPos, and playFldPos
 * points into foldersList at its source, so loadLastPlayedSongInfo must run after loadSongsList to
 * find matches. savePlayPos and loadLastPlayedSongInfo pair through the MP3P preferences to resume
 * the last song and its offset, while the shuffle helpers reorder playList around the current
 * song.
 */
package com.solvino.mp3p;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Mp3Comm {
	static final String POSITION = "com.solvino.mp3p.position"; 
	/**
	 * Same action string as Mp3WidgetProvider.PLAY_PAUSE.
	 */
	static final String PLAY_PAUSE = "com.solvino.widget.play.pause";
	
	static final int ID_NOTI_PLAYMP3 = 1; // for notification id at bottom tray
	
    static final String PREF_MP3P = "MP3P";
    /**
     * Preference key for the path of the last song; that path is itself used as the key for its
     * resume offset.
     */
    static final String LAST_PLAY_SONG = "LAST_PLAY_SONG";
    /**
     * Preference key for the source's list id: -1 selects a directory list on restore, a positive
     * value a playlist rowid.
     */
    static final String LAST_PLAY_LIST = "LAST_PLAY_LIST";
    
	static Context contextMain; // main activity context
	/**
	 * External storage root with a trailing slash, set by loadSongsList and stripped from folder
	 * paths to form display names.
	 */
	static String SDCARD_DIR;

	static Bitmap[] defaultImage = new Bitmap[5];
	static Bitmap noVideoFrame;
	
	/**
	 * Every audio and video item found in MediaStore, in query order: audio sorted by path, then
	 * video sorted by title.
	 */
	static ArrayList<Song>	songsList	= new ArrayList<Song>();
	/**
	 * Active queue; playPos indexes into it, and -1 means nothing is chosen.
	 */
	static ArrayList<Song>	playList	= new ArrayList<Song>();
	static ArrayList<Song>	showList	= new ArrayList<Song>();

	/**
	 * Directory entries built from song paths, with playlist entries inserted in front after
	 * loading.
	 */
	static ArrayList<Folder>	foldersList	= new ArrayList<Folder>();
	static ArrayList<Folder>	playlistList	= new ArrayList<Folder>();
	/**
	 * Maps an album id as a decimal string to an AlbumArt holding the artist; video entries add
	 * nothing here.
	 */
	static HashMap<String, AlbumArt> hashMap = new HashMap<String, AlbumArt>();
	
	static int	playPos	= -1;
	static int	currentFldPos	= -1;
	/**
	 * Index in foldersList of the folder or playlist the queue came from, or -1 when it is
	 * unknown.
	 */
	static int	playFldPos	= -1;

	static MediaPlayer mp = null;
	static boolean isShuffleOn = false;
	static int repeat_how = 0;

	static int	index;
	/**
	 * Counts the loads that reached the end of loadSongsList.
	 */
	static int loadSongsList = 0;
	static long sleepTime = -1;
	
	static boolean isSleepOn = false;

/**
 * Needs mp to be non-null whenever playPos is non-negative, because the current offset in
 * milliseconds is read from it and stored under the song's path.
 */
static void savePlayPos(Context context)
{
	if (playPos < 0) return;
	Song s = playList.get(playPos);
	int lPos;
	Folder f;
	// With no source folder, the list id is stored as -1, which the restore code treats as a
	// directory list.
	if (playFldPos >= 0)
		f = foldersList.get(playFldPos);
	else
	{
		f = new Folder("", "");
		f.list_id = -1; // unknown or something else
	}
	
	SharedPreferences sharedPreferences = context.getSharedPreferences(Mp3Comm.PREF_MP3P, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPreferences.edit();
	editor.putString(Mp3Comm.LAST_PLAY_SONG, s.data);
	editor.putInt(Mp3Comm.LAST_PLAY_LIST, f.list_id);
	lPos = mp.getCurrentPosition();
	editor.putInt(s.data, lPos);
	
	// commit writes synchronously, so the values are saved before this method returns.
	editor.commit();
	
}

/**
 * Turns each saved playlist into a Folder whose path and display name are both the list name and
 * whose list_id is the table rowid.
 */
static void loadPlaylistList(Context context)
{
  playlistList.clear();
	ProductDBHelper helper = new ProductDBHelper(context);
	SQLiteDatabase db = helper.getWritableDatabase();

	Cursor cursor = db.rawQuery("SELECT rowid, list_name FROM playlist ", null);
	 
	//칼럼 index 모를 시 아래와 같이
	while(cursor.moveToNext()) {
		if (cursor.isFirst())	cursor.moveToFirst();
		int rowid = cursor.getInt	(cursor.getColumnIndexOrThrow("rowid")) ;
		String list_name = cursor.getString	(cursor.getColumnIndexOrThrow("list_name")) ;
		Folder f = new Folder( // songs information
				list_name, list_name);
		f.list_id = rowid;
		playlistList.add(f);
	}
	 
	cursor.close();
	db.close();
	helper.close();
	// Inserted after sorting and depth assignment, so playlists stay first and outside the path
	// sort; this shifts every directory index in foldersList by the playlist count.
	foldersList.addAll(0, playlistList);
}

static void loadSongsList(Context context)
{
	    SDCARD_DIR = Environment.getExternalStorageDirectory().getPath() + "/";
	   
		// Both lists are cleared only when songs were loaded before; on a first load they start
		// empty.
		if (songsList.size() > 0) 
		{
			songsList.clear();
			foldersList.clear();
		}

		ContentResolver contentResolver = context.getContentResolver();
		Uri songUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI; 
		Cursor songCursor = contentResolver.query(songUri, new String[] {
				MediaStore.Audio.Media._ID, // song's index
				MediaStore.Audio.Media.TITLE, // song's name
				MediaStore.Audio.Media.DATA, // song's file path
				MediaStore.Audio.Media.DATE_ADDED,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.ARTIST,
				}, null, null,
				MediaStore.Audio.Media.DATA + " ASC");

		// A null cursor ends the load early, with no videos, no sorting, no playlists and no
		// increment of the counter.
		if (songCursor == null) {
			return;
		}
		
		songCursor.moveToFirst();
		// The do-while runs only when rows exist, since moveToFirst on an empty cursor leaves no
		// row to read.
		if (songCursor.getCount() > 0) 
		{
			do {
				Song song = new Song( // songs information
						songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media._ID)),
						songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
						songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
						songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)),
						songCursor.getInt(songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
						songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)), // album id
						songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))); // artist
				songsList.add(song);
				// A later song with the same album id replaces the entry, so the last artist seen
				// wins.
				hashMap.put(song.albumId + "", new AlbumArt(song.artist));
				loadFoldersList(song.data);
			} 
			while (songCursor.moveToNext());
		}
		
		songCursor.close();
	
		loadMoviesList(context);
	    sortFoldersList();
	    makeFoldersRelativeDepths();
		loadPlaylistList(context);
		loadSongsList++;
}

/**
 * Adds MediaStore video items to songsList with album id -10 and an empty artist, and registers
 * their directories; no AlbumArt entry is made for them.
 */
public static void loadMoviesList(Context context) {
		
    	ContentResolver contentResolver = context.getContentResolver();
		Uri songUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI; 
		Cursor songCursor = contentResolver.query(songUri, new String[] {
				MediaStore.Video.Media._ID, // song's index
				MediaStore.Video.Media.TITLE, // song's name
				MediaStore.Video.Media.DATA, // song's file path
				MediaStore.Video.Media.DATE_ADDED,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE,
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.MIME_TYPE,
				}, null, null,
				MediaStore.Video.Media.TITLE + " ASC");

		if (songCursor == null) {
			return;
		}
		
		songCursor.moveToFirst();
		if (songCursor.getCount() > 0) 
		{
			do {
				Song song = new Song( // songs information
						songCursor.getInt(songCursor.getColumnIndex(MediaStore.Video.Media._ID)),
						songCursor.getString(songCursor.getColumnIndex(MediaStore.Video.Media.TITLE)),
						songCursor.getString(songCursor.getColumnIndex(MediaStore.Video.Media.DATA)),
						songCursor.getString(songCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)),
						songCursor.getInt(songCursor.getColumnIndex(MediaStore.Video.Media.DURATION)),
						-10, // album id
						"");
				songsList.add(song);
				loadFoldersList(song.data);
			} 
			while (songCursor.moveToNext());
		}

		songCursor.close();
	}

/**
 * Rebuilds the queue saved by savePlayPos by matching songs and folders by path or list id, so
 * songsList and foldersList must already be loaded.
 */
public static void loadLastPlayedSongInfo(Context context)
{
 	SharedPreferences sp = context.getSharedPreferences(Mp3Comm.PREF_MP3P, Context.MODE_PRIVATE);
 	String data = sp.getString(LAST_PLAY_SONG, "");
 	int list_id = sp.getInt(LAST_PLAY_LIST, -1);
 	
 	// Skips everything when nothing was saved, in which case the empty default is returned.
 	if (data.length() > 1)
 	{
 		Mp3Service.lastpos = sp.getInt(data, 0);
 		SharedPreferences.Editor ed = sp.edit();
 		// Clears every MP3P preference once read, including all stored offsets, so a save is
 		// restored only once.
 		ed.clear();
 		ed.commit();
 		// For example, /sdcard/Music/a.mp3 gives /sdcard/Music, and the queue becomes every song
 		// in exactly that directory, with subfolders excluded.
 		String folder = data.substring(0, data.lastIndexOf("/"));
 		playList.clear();
 		if (list_id == -1) // folder list
 		{
			for (int i = 0; i < songsList.size(); ++i)
			{
				Song s = songsList.get(i);
				
				if (s.data.substring(0, s.data.lastIndexOf("/")).equals(folder))
				{
					playList.add(s);
					if (s.data.equals(data))
						playPos = playList.size() - 1;
				}
			}
 			
 			for (int i = 0; i < foldersList.size(); ++i)
 				if (folder.equals(foldersList.get(i).data))
 				{	playFldPos = i;	break; }
 		}
 		else if (list_id > 0) // playlist
 		{
 	 		// Reads the playlist rows in position then rowid order and matches each path against
 	 		// songsList, overwriting the matched Song's rowid with the playlist row id. A list id
 	 		// of 0 or one below -1 matches neither branch and leaves playList empty.
 	 		ProductDBHelper helper = new ProductDBHelper(context);
 	 		SQLiteDatabase db = helper.getWritableDatabase();
 	 		
 	 		Cursor cursor = db.rawQuery("SELECT rowid, list_id, data" + 
 	 		 " FROM songs WHERE list_id = " + list_id + " ORDER BY position, rowid ", null);
 	 		 
 	 		while(cursor.moveToNext()) 
 	 		{
 	 			if (cursor.isFirst())	cursor.moveToFirst();
 	 			String songData = cursor.getString	(cursor.getColumnIndexOrThrow("data"));
 	 			
 	 			for (int i = 0; i < songsList.size(); ++i)
 	 			{
 	 				Song s = songsList.get(i);
 	 				if (songData.equals(songsList.get(i).data))
 	 				{
 						s.rowid = cursor.getInt	(cursor.getColumnIndexOrThrow("rowid")) ;
 						playList.add(s);
 						if (s.data.equals(data))
 							playPos = playList.size() - 1;
 	 				}
 	 			}
 	 		}
 	 		
			// Finds playFldPos by list id, since playlist entries carry their table rowid.
			for (int i = 0; i < foldersList.size(); ++i)
 				if (foldersList.get(i).list_id == list_id)
 				{	playFldPos = i;	break; }
 	 		cursor.close();
 	 		db.close();
 	 		helper.close();
 		}
 	}
}

/**
 * Registers the directory of a path in foldersList by exact-path linear scan: an existing entry
 * gets its count incremented, otherwise a new entry is added with SDCARD_DIR removed for display.
 */
public static void loadFoldersList(String data)
{
	if (data == null)
		return;
	if (data.length() == 0)
		return;
	String folder = data.substring(0, data.lastIndexOf("/"));
	if (data.lastIndexOf("/") < 0)	return;
 
	try {
		for (int i = 0; i < foldersList.size(); ++i)
		  if (foldersList.get(i).data.equals(folder))
		  {
			  foldersList.get(i).count += 1;
			  return;
		  }
	  // For example, with SDCARD_DIR set to /storage/emulated/0/, the folder
	  // /storage/emulated/0/Music/Rock is displayed as Music/Rock.
	  foldersList.add(new Folder(folder, 
		  folder.replace(SDCARD_DIR, "")));
	}
	catch (StringIndexOutOfBoundsException e)
	{}
}

/**
 * Sorts through an array with FolderComparator, ignoring case on paths, then refills the list in
 * that order.
 */
private static void sortFoldersList()
{
	// Sort foldersList
	    Folder[] myArr = new Folder[foldersList.size()];
	    foldersList.toArray(myArr);
	    Arrays.sort(myArr, 
	    		new FolderComparator());
	    foldersList.clear();
	    for (int i = 0; i < myArr.length; ++i)
	    	foldersList.add(myArr[i]);
}

/**
 * Gives each directory a depth one greater than the nearest earlier folder whose display name
 * equals its parent part. For example, Music at depth 0 gives Music/Rock depth 1 and
 * Music/Rock/80s depth 2. The backward scan stops at the first depth-0 entry, and names without a
 * slash are skipped.
 */
private static void makeFoldersRelativeDepths()
{
	if (foldersList.size() < 2)
		return;
	foldersList.get(0).depths = 0;
	String upper = foldersList.get(0).displayName;
    for (int i = 1; i < foldersList.size(); ++i)
    {   
    	String upper2;
    	try {
    	 upper2 = foldersList.get(i).displayName.substring(0, 
   			foldersList.get(i).displayName.lastIndexOf("/"));
    	} catch (Exception e) {
    		continue;
    	}
    	if (upper2 == null) continue;
    	for (int j = i - 1; j >= 0; --j)
    	{
    		if (upper2.equals(foldersList.get(j).displayName))
    		{
    			foldersList.get(i).depths = foldersList.get(j).depths + 1;
    			break;
    		}
    		else if (foldersList.get(j).depths == 0)
    			break;
    	}
    }
}

/**
 * Pushes the current song's title, the play state and the three button intents to the widget.
 */
public static void UpdateWidget(Context context, boolean isPlaying)
{
	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
	// Leaves the title unchanged when playPos is out of range.
	if (playPos >= 0 && playPos < playList.size())
		views.setTextViewText(R.id.widget_title, playList.get(playPos).title);
	views.setTextViewText(R.id.widget_play, context.getString(isPlaying ? R.string.pause : R.string.play));
	// Buttons, actions and request codes line up by index; the distinct action and request code i
	// keep the three PendingIntents from replacing one another under FLAG_UPDATE_CURRENT.
	int[] ids = {R.id.widget_play, R.id.widget_ff, R.id.widget_rew};
	String[] actions = {Mp3WidgetProvider.PLAY_PAUSE, Mp3WidgetProvider.FF, Mp3WidgetProvider.REW};
	for (int i = 0; i < ids.length; ++i)
	{
		Intent intent = new Intent(actions[i]).setClass(context, Mp3WidgetProvider.class);
		views.setOnClickPendingIntent(ids[i], PendingIntent.getBroadcast(context, i, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
	}
	AppWidgetManager manager = AppWidgetManager.getInstance(context);
	// Applies the same views to every placed instance of the widget.
	manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, Mp3WidgetProvider.class)), views);
}

public static void UpdateWidgetTitle(Context context)
{
}

/**
 * Visits each position except playPos and swaps it with a random index from i to end-1. exch
 * refuses swaps into playPos, so the current song never moves. For example, with size 4, i = 1
 * picks j in 1..3.
 */
public static void shuffle() 
{
    int end = playList.size();
    
   for (int i = 0; i < end;)
    {
    		if (playPos != i)
    			Mp3Comm.exch(i, (int) ((Math.random() * (end - i))) + i);
        i++;
    }
}

/**
 * Swaps two playList entries unless j is the playing index.
 */
public static void exch(int i, int j) 
{
	if (playPos == j) return;
	Song tmp = Mp3Comm.playList.get(i); 
	Mp3Comm.playList.set(i, Mp3Comm.playList.get(j));
	Mp3Comm.playList.set(j, tmp);
}

/**
 * Puts the queue back in path order with SongComparator and moves playPos to where the current
 * song lands; nothing changes when no song is chosen.
 */
public static void unshuffle() 
{
	if (playList == null) return;
	if (playList.size() == 0) return;
	if (playPos < 0) return;
	Song currSong = playList.get(playPos);

	Song[] myArr2 = new Song[playList.size()];
	playList.toArray(myArr2);
	Arrays.sort(myArr2, new SongComparator());
	playList.clear();
	for (int i = 0; i < myArr2.length; ++i)
	{
		playList.add(myArr2[i]);
		if (myArr2[i].data == currSong.data)
			playPos = playList.size() - 1;
	}
}

public static Bitmap getDefaultAlbumImage() {
	return null;
}

/**
 * Looks up whatever key is passed; entries are keyed by album id strings, and the result is null
 * when the key is absent.
 */
public static String getArtist(String data) {
	
	AlbumArt albumArt = hashMap.get(data);
	if (albumArt != null)
		return albumArt.getArtist();
	else
		return null;
}

/**
 * Treats the argument as seconds: 3725 gives 1:02:05 and 125 gives 02:05, with hours shown only
 * from 3600 up.
 */
public static String getDuration(int duration)
{
	if (duration >= 60 * 60)
		return String.format("%d:%02d:%02d", duration / 3600, (duration / 60) % 60, duration % 60);
	else
		return String.format("%02d:%02d", (duration / 60) % 60, duration % 60);
	}

/**
 * Decodes the file's embedded picture into a Bitmap, or returns null when there is none or reading
 * it throws.
 */
public static Bitmap getAlbumArt(String path) {
	    Bitmap result = null;
	    
	    try {
	    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
	    mediaMetadataRetriever.setDataSource(path);

	    // read mp3 tags
	    byte[] art = mediaMetadataRetriever.getEmbeddedPicture();
	    mediaMetadataRetriever.release();
	    if (art != null)
	      result = BitmapFactory.decodeByteArray(art, 0, art.length);
	  } catch (Exception e) {
	       e.printStackTrace();
	  }
	  
	  return result;
	}
	
}
