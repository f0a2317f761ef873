/*
 * Drives the main player screen under Robolectric. Each test starts the activity, presses its
 * buttons by view id, and reads back both the labels on screen and the static playback state in
 * Mp3Comm. Presses that reach Mp3Service are followed by deliverStarts before that state is read.
 * The library fixture holds four songs: Clip under Movies, Alpha and Beta under Music, and Gamma
 * under Music/Rock.
 */
package com.solvino.mp3p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class Mp3MainActivityTest extends AppTest {

	String text(Mp3MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	void click(Mp3MainActivity main, int id) {
		main.findViewById(id).performClick();
	}

	/** The README's start command: it prints what the main screen shows. */
	@Test
	public void startLoadsLibraryAndLastSongAndShowsIt() {
		// The saved last song is Beta, with no last playlist (-1) and a resume offset of 4000 ms
		// stored under the song's own path as the key.
		app.getSharedPreferences(Mp3Comm.PREF_MP3P, Context.MODE_PRIVATE).edit()
				.putString(Mp3Comm.LAST_PLAY_SONG, path("/Music/Beta.mp3"))
				.putInt(Mp3Comm.LAST_PLAY_LIST, -1)
				.putInt(path("/Music/Beta.mp3"), 4000).commit();

		Mp3MainActivity main = startMain();

		assertEquals(4, Mp3Comm.songsList.size());
		String[] folders = {"Favorites", "Movies", "Music", "Music/Rock"};
		for (int i = 0; i < folders.length; i++)
			assertEquals(folders[i], Mp3Comm.foldersList.get(i).displayName);
		assertEquals(1, Mp3Comm.foldersList.get(3).depths);
		// With LAST_PLAY_LIST at -1 the queue comes from Beta's folder, and Music/Rock stays its
		// own entry one level deeper. Music is folder index 2 and holds Alpha and Beta, so the
		// queue has 2 songs with Beta at position 1. The 4000 ms offset reaches
		// Mp3Service.lastpos.
		assertEquals(2, Mp3Comm.playList.size());
		assertEquals(1, Mp3Comm.playPos);
		assertEquals(2, Mp3Comm.playFldPos);
		assertEquals(4000, Mp3Service.lastpos);
		assertEquals("Beta", text(main, R.id.title));
		assertEquals("Bob", text(main, R.id.artist));
		assertEquals(2, ((android.widget.Gallery) main.findViewById(R.id.gallery)).getAdapter().getCount());

		System.out.println("Main screen: " + text(main, R.id.title) + " / " + text(main, R.id.artist)
				+ " | queue " + Mp3Comm.playList.size() + " songs | " + text(main, R.id.btn_play)
				+ " | " + text(main, R.id.btn_shuffle) + " | " + text(main, R.id.btn_repeat)
				+ " | " + text(main, R.id.btn_timer) + " | library " + Mp3Comm.songsList.size()
				+ " songs in " + Mp3Comm.foldersList.size() + " folders and playlists");
	}

	@Test
	public void withoutPermissionNothingIsLoaded() {
		// Denying READ_MEDIA_AUDIO leaves the library empty and the loadSongsList field at 0.
		shadowOf(app).denyPermissions(android.Manifest.permission.READ_MEDIA_AUDIO);
		startMain();
		assertEquals(0, Mp3Comm.songsList.size());
		assertEquals(0, Mp3Comm.loadSongsList);
	}

	@Test
	public void playPauseStartsThenTogglesThePlayerAndTurnsTheDisc() {
		// Two queued songs played from index 1 put Beta on screen, and the disc animator has a
		// 6000 ms duration when no ROTATE_SPEED has been saved.
		Mp3MainActivity main = startPlaying(2, 1);
		assertTrue(Mp3Comm.mp.isPlaying());
		assertEquals("Pause", text(main, R.id.btn_play));
		assertEquals("Beta", text(main, R.id.title));
		assertTrue(main.discAnimator.isStarted() && !main.discAnimator.isPaused());
		assertEquals(6000, main.discAnimator.getDuration());

		click(main, R.id.btn_play);
		deliverStarts();
		assertFalse(Mp3Comm.mp.isPlaying());
		assertEquals("Play", text(main, R.id.btn_play));
		assertTrue(main.discAnimator.isPaused());
	}

	@Test
	public void previousNextRewindForwardAndExitDriveTheService() {
		Mp3MainActivity main = startPlaying(3, 0);

		// Next sends POSITION 1, which is a step from playPos rather than an index. From 0 it
		// lands on 1, and two previous steps go from 1 to 0 and then wrap to 2.
		click(main, R.id.btn_next);
		assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra(Mp3Comm.POSITION, 0));
		deliverStarts();
		assertEquals(1, Mp3Comm.playPos);
		click(main, R.id.btn_prev);
		click(main, R.id.btn_prev);
		deliverStarts();
		assertEquals("previous wraps to the last song", 2, Mp3Comm.playPos);
		assertEquals("Gamma", text(main, R.id.title));

		// Forward moves 10 s, so from the song's start the player sits at 10000 ms. Pausing and
		// then rewinding 10 s returns to 0 and also resumes playback.
		click(main, R.id.btn_ff);
		deliverStarts();
		assertEquals(10000, Mp3Comm.mp.getCurrentPosition(), 100);
		click(main, R.id.btn_play);
		deliverStarts();
		click(main, R.id.btn_rew);
		deliverStarts();
		assertEquals(0, Mp3Comm.mp.getCurrentPosition(), 100);
		assertTrue(Mp3Comm.mp.isPlaying());
		assertEquals("-10 s from pause plays and shows it", "Pause", text(main, R.id.btn_play));

		// Exit sends CLOSE. Once it is delivered, the activity finishes, the service stops itself,
		// and Gamma, the song that was playing, is saved as the last song.
		click(main, R.id.btn_exit);
		assertEquals(Mp3Service.CLOSE, shadowOf(app).peekNextStartedService().getAction());
		Mp3Service svc = deliverStarts();
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(svc).isStoppedBySelf());
		assertEquals(path("/Music/Rock/Gamma.mp3"), app.getSharedPreferences(Mp3Comm.PREF_MP3P, Context.MODE_PRIVATE)
				.getString(Mp3Comm.LAST_PLAY_SONG, ""));
	}

	@Test
	public void shuffleKeepsTheCurrentSongAndUnshuffleRestoresPathOrder() {
		Mp3MainActivity main = startMain();
		Mp3Comm.playList.addAll(Mp3Comm.songsList);
		Mp3Comm.playPos = 2;
		Song current = Mp3Comm.playList.get(2);
		click(main, R.id.btn_shuffle);
		assertTrue(Mp3Comm.isShuffleOn);
		assertEquals("Shuffle on", text(main, R.id.btn_shuffle));
		assertTrue(current == Mp3Comm.playList.get(2));
		assertEquals(4, Mp3Comm.playList.size());

		// Moving the last song to the front shifts the current song to index 3, and playPos is
		// moved with it to imitate a shuffled order.
		Mp3Comm.playList.add(0, Mp3Comm.playList.remove(3));
		Mp3Comm.playPos = 3;
		click(main, R.id.btn_shuffle);
		assertEquals("Shuffle off", text(main, R.id.btn_shuffle));
		// Unshuffling sorts by path, putting /Movies/Clip.mp4 first and /Music/Rock/Gamma.mp3
		// last. playPos follows the current song to its new index, and the identity check requires
		// the very same Song object.
		assertEquals(path("/Movies/Clip.mp4"), Mp3Comm.playList.get(0).data);
		assertEquals(path("/Music/Rock/Gamma.mp3"), Mp3Comm.playList.get(3).data);
		assertTrue(current == Mp3Comm.playList.get(Mp3Comm.playPos));
	}

	@Test
	public void repeatCyclesThroughItsThreeModes() {
		Mp3MainActivity main = startMain();
		String[] shown = {"Repeat one", "Repeat all", "Repeat off"};
		// repeat_how starts at 0 and each press adds one modulo 3: 1 is repeat one, 2 is repeat
		// all, and 0 is off.
		for (int i = 0; i < 3; i++) {
			click(main, R.id.btn_repeat);
			assertEquals((i + 1) % 3, Mp3Comm.repeat_how);
			assertEquals(shown[i], text(main, R.id.btn_repeat));
		}
	}

	@Test
	public void galleryTapPlaysThatSong() {
		Mp3MainActivity main = startMain();
		Mp3Comm.playList.addAll(Mp3Comm.songsList.subList(0, 3));
		Mp3Comm.playPos = 0;
		main.notiPlayState(0);
		android.widget.Gallery gallery = main.findViewById(R.id.gallery);
		gallery.performItemClick(null, 2, 2);
		deliverStarts();
		assertEquals(2, Mp3Comm.playPos);
		assertTrue(Mp3Comm.mp.isPlaying());
		assertEquals("Gamma", text(main, R.id.title));
	}

	@Test
	public void settingsForScreenAndDiscSpeedApplyOnResume() {
		// SCREEN_ALWAYS_ON must set the keep-screen-on window flag. ROTATE_SPEED is a string
		// holding the disc animator's duration in ms, here 8000.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("SCREEN_ALWAYS_ON", true).putString("ROTATE_SPEED", "8000").commit();
		Mp3MainActivity main = startMain();
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(8000, main.discAnimator.getDuration());
		assertNotNull(((android.widget.ImageView) main.findViewById(R.id.img_disc)).getDrawable());
	}

	@Test
	public void buttonsOpenTheOtherScreensAndTheTimer() {
		Mp3MainActivity main = startMain();
		int[] buttons = {R.id.btn_fld, R.id.btn_search, R.id.btn_playlist, R.id.btn_settings};
		Class<?>[] screens = {FolderListActivity.class, SearchActivity.class, PlayListActivity.class, SettingsActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
		}
		click(main, R.id.btn_timer);
		assertTrue(ShadowDialog.getLatestDialog() instanceof SleepTimerDialog);
	}
}
