/*
 * Stands in for the device under Robolectric for every screen test that extends it. Before each
 * test it resets the static state in Mp3Comm, Mp3Service, Mp3MainActivity and
 * RemoteControlReceiver, because static fields outlive a single test. It then builds a library:
 * real empty files under external storage, each registered with ShadowMediaPlayer so it can be
 * prepared, and served as MediaStore rows by MediaProvider from the static audio and video lists.
 * It also adds one playlist to the database. The helpers start screens the way Android would and
 * route queued service starts to a single Mp3Service.
 */
package com.solvino.mp3p;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plays the device's part for the app: a small library of files in two folders with their
 * MediaStore rows, a playlist, granted media permissions, and the delivery of started services.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static because Robolectric creates MediaProvider itself, and the provider reads these lists.
	 * Each row maps a MediaStore column name to its value.
	 */
	static final List<Map<String, Object>> audio = new ArrayList<>();
	static final List<Map<String, Object>> video = new ArrayList<>();

	Application app;
	String root;
	/**
	 * Built on the first start and then reused, so every start reaches one service instance, as it
	 * would on a device.
	 */
	ServiceController<Mp3Service> service;
	/**
	 * Increases with each delivered start, so every startCommand gets a new id.
	 */
	int startId;

	@Before
	public void setUpDevice() throws Exception {
		Mp3Comm.loadSongsList = 0;
		Mp3Comm.songsList.clear();
		Mp3Comm.foldersList.clear();
		Mp3Comm.playList.clear();
		Mp3Comm.showList.clear();
		Mp3Comm.playPos = Mp3Comm.currentFldPos = Mp3Comm.playFldPos = -1;
		Mp3Comm.mp = null;
		Mp3Comm.contextMain = null;
		Mp3Comm.isShuffleOn = Mp3Comm.isSleepOn = false;
		Mp3Comm.repeat_how = 0;
		Mp3Comm.sleepTime = -1;
		Mp3Service.lastpos = 0;
		Mp3MainActivity.defaultAlbumBmp = null;
		RemoteControlReceiver.plug_st_old = 0;
		audio.clear();
		video.clear();

		// Frames run only when a test idles, so the turning disc does not move the clock on.
		ShadowChoreographer.setPaused(true);
		app = RuntimeEnvironment.getApplication();
		// Grants the two permissions asked for on API 33 and up, so the permission check succeeds
		// at once and the songs load while the main screen is created.
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
		// Registered under the MediaStore authority, so the app's media queries and deletes reach
		// MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		root = Environment.getExternalStorageDirectory().getPath();
		// Two songs in Music and one in its Rock subfolder, plus a video in Movies, give three
		// folders sorted as Movies, Music, Rock.
		addAudio(1, "Alpha", "/Music/Alpha.mp3", 1, "Ann");
		addAudio(2, "Beta", "/Music/Beta.mp3", 2, "Bob");
		addAudio(3, "Gamma", "/Music/Rock/Gamma.mp3", 3, "Cid");
		Map<String, Object> clip = media(4, "Clip", "/Movies/Clip.mp4");
		video.add(clip);

		// The playlist gets rowid 1 and holds Beta at position 0.
		SQLiteDatabase db = new ProductDBHelper(app).getWritableDatabase();
		db.execSQL("INSERT INTO playlist (list_name) VALUES ('Favorites')");
		db.execSQL("INSERT INTO songs (list_id, data, position) VALUES (1, ?, 0)", new Object[] {path("/Music/Beta.mp3")});
		db.close();
	}

	String path(String name) {
		return root + name;
	}

	Map<String, Object> media(int id, String title, String name) throws Exception {
		File file = new File(path(name));
		file.getParentFile().mkdirs();
		file.createNewFile();
		// Declares a 200,000 ms duration and no preparation delay, so the player prepares on the
		// next idle.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(200000, 0));
		// A TreeMap keyed by column name lets the provider pick values by projection name.
		Map<String, Object> row = new TreeMap<>();
		row.put(MediaStore.MediaColumns._ID, id);
		row.put(MediaStore.MediaColumns.TITLE, title);
		row.put(MediaStore.MediaColumns.DATA, file.getPath());
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		row.put(MediaStore.MediaColumns.DURATION, 200000);
		return row;
	}

	void addAudio(int id, String title, String name, int albumId, String artist) throws Exception {
		Map<String, Object> row = media(id, title, name);
		row.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
		row.put(MediaStore.Audio.Media.ARTIST, artist);
		audio.add(row);
	}

	Mp3MainActivity startMain() {
		// setup runs create, start and resume, so onCreate's permission callback has already
		// loaded the songs.
		return Robolectric.buildActivity(Mp3MainActivity.class).setup().get();
	}

	/** The main screen after its play button, with the first count songs queued at pos. */
	Mp3MainActivity startPlaying(int count, int pos) {
		Mp3MainActivity main = startMain();
		// songsList is loaded by the main screen, so the queue can only be filled after it starts.
		Mp3Comm.playList.addAll(Mp3Comm.songsList.subList(0, count));
		Mp3Comm.playPos = pos;
		// With no player yet, the click queues a plain service start, which deliverStarts then
		// runs.
		main.findViewById(R.id.btn_play).performClick();
		deliverStarts();
		return main;
	}

	/** Starts the activity that the given one asked for, as Android would. */
	<T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once if the screen opened is of another type, instead of building the wrong
		// activity.
		if (!intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + intent.getComponent());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Delivers every service start that is waiting to the one Mp3Service, then lets it prepare. */
	Mp3Service deliverStarts() {
		Intent intent;
		// Drains the queue in order; the first intent also creates the service.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(Mp3Service.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
		}
		idle();
		// Null when nothing was started, because then no service was ever built.
		return service == null ? null : service.get();
	}

	/** Runs one frame: the layout pass lifts its barrier, then the player's events run. */
	static void idle() {
		// Advancing by exactly one frame delay runs the paused Choreographer's frame and whatever
		// the looper has due by then.
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	/** MediaStore as the device serves it: the rows exactly as given. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		List<Map<String, Object>> table(Uri uri) {
			// MediaStore video URIs have a video segment in their path; every other URI is treated
			// as audio.
			return uri.getPath().contains("/video/") ? video : audio;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Selection, arguments and sort order are ignored, and a column a row lacks comes back
			// null.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Map<String, Object> row : table(uri)) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// The id is the last path segment; every row whose _ID matches is removed, and their
			// number is returned.
			long id = ContentUris.parseId(uri);
			int count = 0;
			for (Iterator<Map<String, Object>> it = table(uri).iterator(); it.hasNext(); )
				if (((Integer) it.next().get(MediaStore.MediaColumns._ID)) == id) {
					it.remove();
					count++;
				}
			return count;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
