/*
 * Shows the current song, turns a disc image while music plays and shows the play queue as a
 * gallery, but never touches the player itself: every button and gallery tap starts Mp3Service
 * with either an action or a POSITION step. The service plays from state shared in Mp3Comm
 * (playList, playPos, mp, shuffle and repeat modes), and notiPlayState redraws this screen from
 * that same state. onCreate registers the screen in Mp3Comm.contextMain, which onDestroy clears.
 * It then asks for the media permissions, and only after they are granted does it load the song
 * list. onResume reapplies the preferences and the play state each time the screen returns.
 */
package com.solvino.mp3p;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.util.ArrayList;

/**
 * The launcher screen: the current song, the play queue as a gallery of covers, the disc image
 * that turns while playing, and the buttons that drive Mp3Service and open the other screens.
 */
public class Mp3MainActivity extends Activity implements View.OnClickListener {
	/**
	 * The disc image, cached. SettingsActivity recycles and nulls it when the image changes.
	 */
	static Bitmap defaultAlbumBmp;
	/**
	 * Decoded in this order into Mp3Comm.defaultImage by index, so that array needs at least as
	 * many slots as there are entries here.
	 */
	static final int[] DEFAULT_COVERS = {R.drawable.default_album0, R.drawable.default_album1,
			R.drawable.default_album2, R.drawable.default_album3, R.drawable.default_album4};

	TextView textTitle;
	TextView textArtist;
	Gallery gallery;
	ImageAdapter adapter;
	ImageView imgDisc;
	Button btnPlay;
	/**
	 * Built once in onCreate and given its duration on every resume; while stopped it is paused
	 * rather than cancelled, so the disc keeps its angle.
	 */
	ObjectAnimator discAnimator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Published for code outside this activity; onDestroy sets it back to null, so anything
		// reading it must allow for null.
		Mp3Comm.contextMain = this;

		// Covers of their own for songs without art; defaultAlbumBmp may be recycled.
		for (int i = 0; i < DEFAULT_COVERS.length; i++)
			Mp3Comm.defaultImage[i] = BitmapFactory.decodeResource(getResources(), DEFAULT_COVERS[i]);

		textTitle = findViewById(R.id.title);
		textArtist = findViewById(R.id.artist);
		imgDisc = findViewById(R.id.img_disc);
		btnPlay = findViewById(R.id.btn_play);
		// All of these share onClick, which tells them apart by view id.
		int[] buttons = {R.id.btn_play, R.id.btn_prev, R.id.btn_next, R.id.btn_rew, R.id.btn_ff,
				R.id.btn_exit, R.id.btn_shuffle, R.id.btn_repeat, R.id.btn_timer, R.id.btn_fld,
				R.id.btn_search, R.id.btn_playlist, R.id.btn_settings};
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);

		adapter = new ImageAdapter(this);
		gallery = findViewById(R.id.gallery);
		gallery.setAdapter(adapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A plain start with no action and no POSITION extra, the same intent startStop
				// sends when no player exists yet, so the tapped position becomes the song to
				// play.
				Mp3Comm.playPos = position;
				startService(new Intent(Mp3MainActivity.this, Mp3Service.class));
			}
		});

		// One turn takes ROTATE_SPEED ms, set in onResume.
		discAnimator = ObjectAnimator.ofFloat(imgDisc, "rotation", 0f, 360f);
		// Infinite repeats with a linear interpolator keep the speed constant and let the 360 to 0
		// wrap go unseen.
		discAnimator.setRepeatCount(ValueAnimator.INFINITE);
		discAnimator.setInterpolator(new LinearInterpolator());

		// From API 33 the storage permission is split into per-media permissions, so audio and
		// video are asked for separately there.
		String[] permissions = Build.VERSION.SDK_INT >= 33
				? new String[] {Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO}
				: new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};
		new TedPermission(this).setPermissionListener(new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				// The load runs only while Mp3Comm.loadSongsList is still 0, so a screen created
				// again does not reload.
				if (Mp3Comm.loadSongsList == 0) {
					Mp3Comm.loadSongsList(Mp3MainActivity.this);
					Mp3Comm.loadLastPlayedSongInfo(Mp3MainActivity.this);
				}
			}

			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {
				Toast.makeText(Mp3MainActivity.this, getString(R.string.permission_denied) + "\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
			}
		}).setPermissions(permissions).check();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (pref.getBoolean("SCREEN_ALWAYS_ON", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Read from the preferences as a string, in milliseconds per full turn; 6000 when unset.
		discAnimator.setDuration(Integer.parseInt(pref.getString("ROTATE_SPEED", "6000")));
		// The settings screen may have replaced (and recycled) the disc image.
		imgDisc.setImageBitmap(getDefaultAlbumImage(this));
		setTimerImage();
		showModes();
		// Passes 1 only if a player exists and is playing, so on return the button and the disc
		// match what the service is doing.
		notiPlayState(Mp3Comm.mp != null && Mp3Comm.mp.isPlaying() ? 1 : 0);
	}

	@Override
	protected void onDestroy() {
		// Stopped so the endless animator no longer drives a view that is going away.
		discAnimator.cancel();
		Mp3Comm.contextMain = null;
		super.onDestroy();
	}

	/**
	 * The saved default_album_img.png, else the built-in disc image.
	 */
	static Bitmap getDefaultAlbumImage(Context context) {
		// Decoded once and cached; SettingsActivity nulling the field is what triggers a fresh
		// decode here.
		if (defaultAlbumBmp == null) {
			File file = context.getFileStreamPath("default_album_img.png");
			if (file.exists())
				defaultAlbumBmp = BitmapFactory.decodeFile(file.getPath());
			// Also catches a file that exists but fails to decode, because decodeFile then returns
			// null.
			if (defaultAlbumBmp == null)
				defaultAlbumBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_cdphoto_95x95);
		}
		return defaultAlbumBmp;
	}

	/**
	 * 1 shows playing, 0 paused, and the song at playPos.
	 */
	void notiPlayState(int state) {
		// The string shown names the action the button performs next: Pause while playing, Play
		// otherwise.
		btnPlay.setText(state == 1 ? R.string.pause : R.string.play);
		if (state == 1) {
			// After a pause, resume continues from the current angle, and start is used only the
			// first time, so a second call while spinning changes nothing.
			if (discAnimator.isPaused())
				discAnimator.resume();
			else if (!discAnimator.isStarted())
				discAnimator.start();
		} else
			discAnimator.pause();

		// The gallery shows playList, which shuffling or the service may have reordered.
		adapter.notifyDataSetChanged();
		// playPos is -1 before anything is queued, and the list may be empty, so the labels are
		// only updated for a valid index.
		if (Mp3Comm.playPos >= 0 && Mp3Comm.playPos < Mp3Comm.playList.size()) {
			Song song = Mp3Comm.playList.get(Mp3Comm.playPos);
			textTitle.setText(song.title);
			textArtist.setText(song.artist);
			gallery.setSelection(Mp3Comm.playPos);
		}
	}

	/**
	 * Plays or pauses through the service; with no player yet the service starts the song at
	 * playPos.
	 */
	void startStop() {
		Intent svc = new Intent(this, Mp3Service.class);
		// With no player there is nothing to toggle, so a plain start asks the service to begin
		// the song at playPos.
		if (Mp3Comm.mp != null)
			svc.setAction(Mp3Service.PLAY_PAUSE);
		startService(svc);
	}

	/**
	 * repeat_how indexes the repeat_modes array directly, so that array needs one entry for each
	 * value repeat_how can take.
	 */
	void showModes() {
		((Button) findViewById(R.id.btn_shuffle)).setText(Mp3Comm.isShuffleOn ? R.string.shuffle_on : R.string.shuffle_off);
		((Button) findViewById(R.id.btn_repeat)).setText(getResources().getStringArray(R.array.repeat_modes)[Mp3Comm.repeat_how]);
	}

	void setTimerImage() {
		((Button) findViewById(R.id.btn_timer)).setText(Mp3Comm.isSleepOn ? R.string.timer_on : R.string.timer_off);
	}

	@Override
	public void onClick(View v) {
		Intent svc = new Intent(this, Mp3Service.class);
		switch (v.getId()) {
			case R.id.btn_play:
				startStop();
				break;
			case R.id.btn_prev:
				// POSITION carries a step relative to the current song: -1 for previous, 1 for
				// next.
				startService(svc.putExtra(Mp3Comm.POSITION, -1));
				break;
			case R.id.btn_next:
				startService(svc.putExtra(Mp3Comm.POSITION, 1));
				break;
			case R.id.btn_rew:
				startService(svc.setAction(Mp3Service.REWIND));
				break;
			case R.id.btn_ff:
				startService(svc.setAction(Mp3Service.FORWARD));
				break;
			case R.id.btn_exit:
				// The service is told to close before this screen finishes, so playback does not
				// outlive the app.
				startService(svc.setAction(Mp3Service.CLOSE));
				finish();
				break;
			case R.id.btn_shuffle:
				Mp3Comm.isShuffleOn = !Mp3Comm.isShuffleOn;
				if (Mp3Comm.isShuffleOn)
					Mp3Comm.shuffle();
				else
					Mp3Comm.unshuffle();
				showModes();
				adapter.notifyDataSetChanged();
				break;
			case R.id.btn_repeat:
				// Cycles through 0, 1 and 2, for example 2 becomes (2 + 1) % 3 = 0.
				Mp3Comm.repeat_how = (Mp3Comm.repeat_how + 1) % 3;
				showModes();
				break;
			case R.id.btn_timer:
				new SleepTimerDialog(this).show();
				break;
			case R.id.btn_fld:
				startActivity(new Intent(this, FolderListActivity.class));
				break;
			case R.id.btn_search:
				startActivity(new Intent(this, SearchActivity.class));
				break;
			case R.id.btn_playlist:
				startActivity(new Intent(this, PlayListActivity.class));
				break;
			case R.id.btn_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
		}
	}
}
