/*
 * Drives the library screens through their real views on top of the AppTest device. It covers the
 * folder list, the song list, search, playlists and the sleep timer dialog. Each test reaches a
 * screen by clicking the main screen's buttons and starting each requested activity with next. It
 * then checks the effects on the shared Mp3Comm lists, the playlist database, the files on disk
 * and the MediaStore rows. Art loading is checked by holding AsyncTask work in a list, so a test
 * can run a load after the list it came from has changed.
 */
package com.solvino.mp3p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LibraryScreensTest extends AppTest {

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static ListView list(android.app.Activity activity) {
		return activity.findViewById(R.id.list);
	}

	static View row(ListView list, int pos) {
		// A null convertView makes the adapter inflate a fresh row.
		return list.getAdapter().getView(pos, null, list);
	}

	static void tap(ListView list, int pos) {
		// Passes no view and uses the position as the id too, enough for listeners that read only
		// the position.
		list.performItemClick(null, pos, pos);
	}

	static AlertDialog longPress(ListView list, int pos) {
		// Calls the listener directly and returns the dialog it opened.
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling afterwards runs whatever the button's handler posted, such as a follow-up dialog
		// or a list refresh.
		idle();
	}

	FolderListActivity folders(Mp3MainActivity main) {
		main.findViewById(R.id.btn_fld).performClick();
		return next(main, FolderListActivity.class);
	}

	SongsListActivity songs(int folder) {
		FolderListActivity folders = folders(startMain());
		// Folder rows are indexed as in the folder list: playlists first, then Movies, Music,
		// Rock.
		tap(list(folders), folder);
		return next(folders, SongsListActivity.class);
	}

	int songRows(int listId) {
		SQLiteDatabase db = new ProductDBHelper(app).getReadableDatabase();
		// Counts the songs rows that belong to a playlist, identified by its rowid.
		Cursor cursor = db.rawQuery("SELECT data FROM songs WHERE list_id = ?", new String[] {"" + listId});
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}

	@Test
	public void folderListShowsPlaylistsThenTheTreeAndATapFillsTheSongList() {
		FolderListActivity folders = folders(startMain());
		ListView list = list(folders);
		// One playlist and the three folders. Folders sort by path ignoring case, so Movies comes
		// before Music, and the Rock subfolder follows its parent with an indent.
		assertEquals(4, list.getAdapter().getCount());
		View playlist = row(list, 0);
		assertEquals("Favorites", text(playlist, R.id.title));
		assertEquals("", text(playlist, R.id.count2));
		View rock = row(list, 3);
		assertEquals("Rock", text(rock, R.id.title));
		assertEquals(" . ", text(rock, R.id.text_space));
		assertEquals("1", text(rock, R.id.count2));
		assertEquals("2", text(row(list, 2), R.id.count2));

		// Tapping Music fills showList with its two songs in path order: Alpha, then Beta.
		tap(list, 2);
		assertEquals(2, Mp3Comm.showList.size());
		assertEquals("Beta", Mp3Comm.showList.get(1).title);
		SongsListActivity songs = next(folders, SongsListActivity.class);
		assertEquals("Music", text(songs.getWindow().getDecorView(), R.id.text_fldname));

		// A playlist entry carries the rowid of its songs row, which is what lets a delete remove
		// exactly that row.
		tap(list, 0);
		assertEquals(1, Mp3Comm.showList.size());
		assertEquals("Beta", Mp3Comm.showList.get(0).title);
		assertEquals(1, Mp3Comm.showList.get(0).rowid);
	}

	void deletePlaylists() {
		SQLiteDatabase db = new ProductDBHelper(app).getWritableDatabase();
		// Only the playlist rows go; their songs rows stay.
		db.execSQL("DELETE FROM playlist");
		db.close();
	}

	/** Art loads wait here until a test runs them, as if the background thread were slow. */
	static List<Runnable> holdArtLoads() {
		List<Runnable> held = new ArrayList<>();
		// Each AsyncTask is added to the list instead of run, so every art load waits until a test
		// runs it.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	@Test
	public void folderListWithoutMediaShowsTheNoMediaImage() {
		// With no audio, no video and no playlist, the screen shows its no-media image and hides
		// the list.
		audio.clear();
		video.clear();
		deletePlaylists();
		FolderListActivity folders = folders(startMain());
		assertEquals(View.VISIBLE, folders.findViewById(R.id.img_nomedia).getVisibility());
		assertEquals(View.VISIBLE, folders.findViewById(R.id.text_nomedia).getVisibility());
		assertEquals(View.GONE, list(folders).getVisibility());
	}

	@Test
	public void songTapQueuesTheFolderAndPlays() {
		// Folder index 2 is Music, and its row 1 is Beta; playing it queues the whole folder and
		// records the folder index in playFldPos.
		SongsListActivity songs = songs(2);
		tap(list(songs), 1);
		next(songs, Mp3MainActivity.class);
		deliverStarts();
		assertEquals(2, Mp3Comm.playList.size());
		assertEquals(2, Mp3Comm.playFldPos);
		assertEquals("Beta", Mp3Comm.playList.get(Mp3Comm.playPos).title);
		assertTrue(Mp3Comm.mp.isPlaying());
		assertTrue(songs.isFinishing());
	}

	@Test
	public void infoDialogShowsTheSongAndPlaysIt() {
		SongsListActivity songs = songs(2);
		// The positive button plays the song the dialog describes, here Alpha, the first row.
		AlertDialog dialog = longPress(list(songs), 0);
		assertEquals(path("/Music/Alpha.mp3"), text(dialog.getWindow().getDecorView(), R.id.filepath));
		assertEquals("Ann", text(dialog.getWindow().getDecorView(), R.id.artist));
		assertNotNull("album art is loaded", ((ImageView) dialog.findViewById(R.id.image)).getDrawable());
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		deliverStarts();
		assertEquals("Alpha", Mp3Comm.playList.get(Mp3Comm.playPos).title);
		assertTrue(Mp3Comm.mp.isPlaying());
	}

	@Test
	public void artLoadsFollowARecycledRowAndKeepTheirSongThroughADelete() {
		List<Runnable> held = holdArtLoads();
		SongsListActivity songs = songs(2);
		// Its image shows a placeholder until the held load runs.
		View row = row(list(songs), 1);
		ImageView image = row.findViewById(R.id.image);
		Drawable loading = image.getDrawable();
		// Reusing the same row for position 0 must replace the placeholder, so a late load cannot
		// leave the wrong song's art behind.
		list(songs).getAdapter().getView(0, row, list(songs));
		assertNotSame("the recycled row loads its new song", loading, image.getDrawable());

		row(list(songs), 1);
		// The last load queued is the one for row 1 (Beta).
		Runnable load = held.get(held.size() - 1);
		// Deleting Alpha through a confirm shrinks showList to one entry, so index 1 no longer
		// exists when the load runs.
		press(longPress(list(songs), 0), AlertDialog.BUTTON_NEUTRAL);
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, Mp3Comm.showList.size());
		// The load reads the song it was queued for, not the list that has shrunk since.
		load.run();
		idle();
	}

	@Test
	public void deleteInAPlaylistRemovesOnlyItsRow() {
		SongsListActivity songs = songs(0);
		// In a playlist the neutral button removes the row at once, with no confirm, and leaves
		// the file on disk.
		press(longPress(list(songs), 0), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, songRows(1));
		assertEquals(0, Mp3Comm.showList.size());
		assertTrue(new File(path("/Music/Beta.mp3")).exists());
	}

	@Test
	public void deleteInAFolderAsksThenRemovesTheFileAndKeepsTheSongPlaying() {
		SongsListActivity songs = songs(2);
		// Plays Beta from Music, so the queue holds Alpha and Beta.
		tap(list(songs), 1);
		songs = songs(2);
		press(longPress(list(songs), 0), AlertDialog.BUTTON_NEUTRAL);
		assertTrue("nothing is deleted before the confirm", new File(path("/Music/Alpha.mp3")).exists());
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		// The confirm deletes the file and its MediaStore row and drops Alpha from songsList (4 to
		// 3) and from the queue (2 to 1), while playPos stays on Beta.
		assertFalse(new File(path("/Music/Alpha.mp3")).exists());
		assertEquals(2, audio.size());
		assertEquals(3, Mp3Comm.songsList.size());
		assertEquals(1, Mp3Comm.playList.size());
		assertEquals("Beta", Mp3Comm.playList.get(Mp3Comm.playPos).title);
	}

	@Test
	public void searchMatchesIgnoringCaseKeepsResultsOnBlankAndShowsNoResult() {
		Mp3MainActivity main = startMain();
		main.findViewById(R.id.btn_search).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		EditText keyword = search.findViewById(R.id.keyword);
		// The keys match in turn an artist, a folder name, a file name and a video title, each in
		// a different case.
		String[] keys = {"BOB", "rock", "alpha.MP3", "clip"};
		String[] found = {"Beta", "Gamma", "Alpha", "Clip"};
		for (int i = 0; i < keys.length; i++) {
			keyword.setText(keys[i]);
			assertEquals(1, list(search).getAdapter().getCount());
			assertEquals(found[i], ((Song) list(search).getAdapter().getItem(0)).title);
		}
		keyword.setText("music");
		// All three songs lie under Music, so the folder part of the path matches them all.
		assertEquals(3, list(search).getAdapter().getCount());
		keyword.setText("  ");
		// A blank keyword leaves the previous results in place.
		assertEquals(3, list(search).getAdapter().getCount());
		keyword.setText("zzz");
		assertEquals(View.VISIBLE, search.findViewById(R.id.no_result).getVisibility());
		assertEquals(0, list(search).getAdapter().getCount());

		keyword.setText("bob");
		tap(list(search), 0);
		next(search, Mp3MainActivity.class);
		deliverStarts();
		assertEquals("Beta", Mp3Comm.playList.get(Mp3Comm.playPos).title);
		// A song played from search belongs to no folder, so playFldPos stays -1.
		assertEquals(-1, Mp3Comm.playFldPos);
	}

	@Test
	public void searchArtLoadKeepsItsSongWhileTheKeywordChanges() {
		List<Runnable> held = holdArtLoads();
		Mp3MainActivity main = startMain();
		main.findViewById(R.id.btn_search).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		EditText keyword = search.findViewById(R.id.keyword);
		keyword.setText("music");
		// Requests row 2 of three results, so its load is queued, and then narrows the results to
		// one before the load runs.
		row(list(search), 2);
		Runnable load = held.get(held.size() - 1);
		keyword.setText("bob");
		// The load reads the song it was queued for, not the results that have changed since.
		load.run();
		idle();
	}

	@Test
	public void searchDeleteRemovesTheFileAfterTheConfirm() {
		Mp3MainActivity main = startMain();
		main.findViewById(R.id.btn_search).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		((EditText) search.findViewById(R.id.keyword)).setText("gamma");
		AlertDialog info = longPress(list(search), 0);
		assertEquals("Cid", text(info.getWindow().getDecorView(), R.id.artist));
		press(info, AlertDialog.BUTTON_NEUTRAL);
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(path("/Music/Rock/Gamma.mp3")).exists());
		// The deleted song also disappears from the search results, while songsList drops from 4
		// to 3.
		assertEquals(0, list(search).getAdapter().getCount());
		assertEquals(3, Mp3Comm.songsList.size());
	}

	PlayListActivity playlists(Mp3MainActivity main) {
		main.findViewById(R.id.btn_playlist).performClick();
		return next(main, PlayListActivity.class);
	}

	AlertDialog nameDialog(PlayListActivity playlists, String name) {
		playlists.findViewById(R.id.btn_newplaylist).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit)).setText(name);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		return dialog;
	}

	@Test
	public void playlistsCreateRenameAndDelete() {
		// Set back to 2 once the screen is open, so the check below sees only the shift caused by
		// adding a playlist.
		Mp3Comm.playFldPos = -1;
		PlayListActivity playlists = playlists(startMain());
		Mp3Comm.playFldPos = 2;
		// A blank name keeps the dialog open and shows a toast.
		assertTrue("a blank name is refused", nameDialog(playlists, "   ").isShowing());
		assertEquals("Enter a name", ShadowToast.getTextOfLatestToast());
		nameDialog(playlists, "Road");
		assertEquals(2, list(playlists).getAdapter().getCount());
		assertEquals("Road", Mp3Comm.foldersList.get(1).displayName);
		assertEquals(2, Mp3Comm.foldersList.get(1).list_id);
		// The new playlist is inserted before the folders in foldersList, so the playing folder's
		// index moves from 2 to 3; its list_id is the new rowid, 2.
		assertEquals("playFldPos follows its folder", 3, Mp3Comm.playFldPos);

		// The first item of the options dialog is rename.
		longPress(list(playlists), 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.edit)).setText("Trip");
		press(rename, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Trip", text(row(list(playlists), 1), R.id.title));
		// Reloaded from the database to show the new name was stored, not only shown.
		Mp3Comm.loadPlaylistList(app);
		assertEquals("Trip", Mp3Comm.playlistList.get(1).displayName);

		// The second item deletes Favorites together with its songs rows, and playFldPos moves
		// back to 2.
		longPress(list(playlists), 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(0, songRows(1));
		assertEquals(1, list(playlists).getAdapter().getCount());
		assertEquals(2, Mp3Comm.playFldPos);
	}

	@Test
	public void playlistCreatedOnAnEmptyScreenIsShown() {
		deletePlaylists();
		PlayListActivity playlists = playlists(startMain());
		// The list starts hidden because there are no playlists; creating one must reveal it and
		// hide the empty-state views.
		assertEquals(View.GONE, list(playlists).getVisibility());
		nameDialog(playlists, "Road");
		assertEquals(View.VISIBLE, list(playlists).getVisibility());
		assertEquals(View.GONE, playlists.findViewById(R.id.img_nomedia).getVisibility());
		assertEquals(View.GONE, playlists.findViewById(R.id.text_nomedia).getVisibility());
	}

	@Test
	public void playlistTapAddsTheCurrentSong() {
		Mp3MainActivity main = startMain();
		Mp3Comm.playList.addAll(Mp3Comm.songsList);
		// Position 2 is Gamma, so the tap adds it to Favorites, which already holds Beta.
		Mp3Comm.playPos = 2;
		PlayListActivity playlists = playlists(main);
		tap(list(playlists), 0);
		assertEquals(2, songRows(1));
		assertEquals("Added to the playlist", ShadowToast.getTextOfLatestToast());
		assertTrue(playlists.isFinishing());
	}

	@Test
	public void sleepTimerDialogStepsWithinItsBoundsAndPausesWhenItFires() {
		Mp3MainActivity main = startPlaying(4, 0);
		main.findViewById(R.id.btn_timer).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText minutes = dialog.findViewById(R.id.txt_minute);
		// Off by default, so the minutes field is hidden and starts at 10.
		assertEquals("10", minutes.getText().toString());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.layout01).getVisibility());
		// 10, then 5, then 0, and the third press clamps at 0.
		for (int i = 0; i < 3; i++)
			dialog.findViewById(R.id.btn_minus).performClick();
		assertEquals("0", minutes.getText().toString());
		minutes.setText("997");
		// 997 + 5 = 1002 is clamped to 999.
		dialog.findViewById(R.id.btn_plus).performClick();
		assertEquals("999", minutes.getText().toString());
		minutes.setText("");
		dialog.findViewById(R.id.btn_minus).performClick();
		assertEquals("an empty field counts as 0", "0", minutes.getText().toString());
		minutes.setText("");
		dialog.findViewById(R.id.btn_plus).performClick();
		assertEquals("5", minutes.getText().toString());
		minutes.setText("");
		// Pressing OK only fixes the text, an empty field to 0 and 1234 to 999, and the dialog
		// stays open.
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("0", minutes.getText().toString());
		minutes.setText("1234");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertEquals("999", minutes.getText().toString());
		assertTrue(dialog.isShowing());

		((android.widget.CheckBox) dialog.findViewById(R.id.chk_active)).setChecked(true);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout01).getVisibility());
		// One minute with the box checked sets sleepTime one minute ahead and closes the dialog.
		minutes.setText("1");
		dialog.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(Mp3Comm.isSleepOn);
		assertEquals("Sleep on", text(main.getWindow().getDecorView(), R.id.btn_timer));

		// Advancing the clock past the minute fires the timer: playback pauses and both the timer
		// and play buttons switch back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertFalse(Mp3Comm.mp.isPlaying());
		assertFalse(Mp3Comm.isSleepOn);
		assertEquals("Sleep off", text(main.getWindow().getDecorView(), R.id.btn_timer));
		assertEquals("Play", text(main.getWindow().getDecorView(), R.id.btn_play));
	}
}
