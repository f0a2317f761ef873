/*
 * Drives Mp3Service directly rather than through the screens. Inputs are start intents (plain,
 * with a POSITION step, or with an action), completion of the shadow MediaPlayer, the
 * media-session callback, audio-focus changes, media-button and headset broadcasts through
 * RemoteControlReceiver, and the home-screen widget. Most paths end in deliverStarts or idle
 * before the shared state in Mp3Comm is checked. The helpers build on one another: play queues
 * songs and calls start, action wraps start with an action string, and playing reads the title at
 * playPos.
 */
package com.solvino.mp3p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media.MediaBrowserServiceCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class Mp3ServiceTest extends AppTest {

	/** The library loaded as the service does it, with the three Music songs queued at pos. */
	Mp3Service play(int pos) {
		// Loads the library straight into Mp3Comm with no screen involved; its first three songs
		// are Alpha, Beta and Gamma in that order.
		Mp3Comm.loadSongsList(app);
		Mp3Comm.playList.addAll(Mp3Comm.songsList.subList(0, 3));
		Mp3Comm.playPos = pos;
		return start(new Intent(app, Mp3Service.class));
	}

	Mp3Service start(Intent intent) {
		app.startService(intent);
		return deliverStarts();
	}

	Mp3Service action(String action) {
		return start(new Intent(app, Mp3Service.class).setAction(action));
	}

	String playing() {
		return Mp3Comm.playList.get(Mp3Comm.playPos).title;
	}

	void complete() {
		shadowOf(Mp3Comm.mp).invokeCompletionListener();
		deliverStarts();
	}

	@Test
	public void plainStartPlaysTheQueuedSongAndThePositionExtraWraps() {
		// POSITION is a step from playPos that wraps around the queue. From Gamma at 2, +1 gives
		// Alpha at 0, and -1 from there gives Gamma again.
		play(2);
		assertTrue(Mp3Comm.mp.isPlaying());
		assertEquals(DataSource.toDataSource(path("/Music/Rock/Gamma.mp3")), shadowOf(Mp3Comm.mp).getDataSource());
		start(new Intent(app, Mp3Service.class).putExtra(Mp3Comm.POSITION, 1));
		assertEquals("Alpha", playing());
		start(new Intent(app, Mp3Service.class).putExtra(Mp3Comm.POSITION, -1));
		assertEquals("Gamma", playing());
	}

	@Test
	public void songEndFollowsTheRepeatMode() {
		Mp3Service svc = play(2);
		// repeat_how 1 replays the same song and 2 wraps from the last song to the first. With 0,
		// playback moves on until the last song, where the service stops itself instead of
		// wrapping.
		Mp3Comm.repeat_how = 1;
		complete();
		assertEquals("repeat one", "Gamma", playing());
		assertTrue(Mp3Comm.mp.isPlaying());
		Mp3Comm.repeat_how = 2;
		complete();
		assertEquals("repeat all wraps", "Alpha", playing());
		Mp3Comm.repeat_how = 0;
		complete();
		assertEquals("Beta", playing());
		Mp3Comm.playPos = 2;
		complete();
		assertEquals("no repeat stays on the last song", "Gamma", playing());
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}

	@Test
	public void playPauseRewindForwardAndClose() {
		play(0);
		// FORWARD on a paused player starts it again as well as seeking to 10000 ms; REWIND then
		// goes back 10 s to 0.
		action(Mp3Service.PLAY_PAUSE);
		assertFalse(Mp3Comm.mp.isPlaying());
		action(Mp3Service.FORWARD);
		assertTrue(Mp3Comm.mp.isPlaying());
		assertEquals(10000, Mp3Comm.mp.getCurrentPosition(), 100);
		action(Mp3Service.REWIND);
		assertEquals(0, Mp3Comm.mp.getCurrentPosition(), 100);
		Mp3Comm.mp.seekTo(30000);
		idle();
		// CLOSE sets playPos to -1 and stores the current offset, 30000 ms, in the shared
		// preferences under the song's path as the key.
		Mp3Service svc = action(Mp3Service.CLOSE);
		assertTrue(shadowOf(svc).isStoppedBySelf());
		assertEquals(-1, Mp3Comm.playPos);
		assertEquals(30000, app.getSharedPreferences(Mp3Comm.PREF_MP3P, Context.MODE_PRIVATE)
				.getInt(path("/Music/Alpha.mp3"), 0), 100);
	}

	@Test
	public void savedPositionIsRestoredOnTheNextStart() {
		play(1);
		Mp3Comm.mp.seekTo(50000);
		idle();
		action(Mp3Service.CLOSE);
		// Zero is the loadSongsList value seen when nothing has been loaded. With it cleared, a
		// plain start resumes Beta at its saved 50000 ms, even though CLOSE had set playPos to -1.
		Mp3Comm.loadSongsList = 0;
		start(new Intent(app, Mp3Service.class));
		assertEquals("Beta", playing());
		assertEquals(50000, Mp3Comm.mp.getCurrentPosition(), 100);
	}

	@Test
	public void notificationHasThreeActionsThatReachTheMediaButtonReceiver() {
		Mp3Service svc = play(0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The foreground notification needs a registered channel. Its three actions, in order,
		// carry previous, play-pause and next key events to RemoteControlReceiver, and handing the
		// third one to the receiver steps from Alpha to Beta.
		Notification notification = shadowOf(svc).getLastForegroundNotification();
		assertNotNull(notification);
		assertNotNull(nm.getNotificationChannel(notification.getChannelId()));
		assertEquals("Alpha", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(3, notification.actions.length);

		int[] keys = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT};
		for (int i = 0; i < 3; i++) {
			Intent sent = shadowOf(notification.actions[i].actionIntent).getSavedIntent();
			assertEquals(RemoteControlReceiver.class.getName(), sent.getComponent().getClassName());
			KeyEvent key = sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			assertEquals(keys[i], key.getKeyCode());
		}
		new RemoteControlReceiver().onReceive(app, shadowOf(notification.actions[2].actionIntent).getSavedIntent());
		deliverStarts();
		assertEquals("Beta", playing());
	}

	@Test
	public void wakeLockIsTakenOnceAndReleasedWhenTheServiceEnds() {
		Mp3Service svc = play(1);
		// The first lock is kept aside. A +1 step from Beta reaches Gamma, the last song, so the
		// completion that follows stops the service. On destroy, both that lock and whatever
		// svc.wl then holds must be released.
		PowerManager.WakeLock lock = svc.wl;
		start(new Intent(app, Mp3Service.class).putExtra(Mp3Comm.POSITION, 1));
		complete();
		assertTrue(shadowOf(svc).isStoppedBySelf());
		service.destroy();
		assertFalse(lock.isHeld());
		assertFalse(svc.wl.isHeld());
	}

	@Test
	public void browserClientsBindAndSessionCallbacksSkipPauseAndPlayFromMediaId() throws Exception {
		Mp3Service svc = play(0);
		// The session callback is a private field, so it is read by reflection and called without
		// a media controller.
		Field field = Mp3Service.class.getDeclaredField("mMediaSessionCallback");
		field.setAccessible(true);
		MediaSessionCompat.Callback callback = (MediaSessionCompat.Callback) field.get(svc);
		callback.onSkipToNext();
		idle();
		assertEquals("Beta", playing());
		callback.onSkipToPrevious();
		callback.onSkipToPrevious();
		idle();
		assertEquals("Gamma", playing());
		callback.onPause();
		assertFalse(Mp3Comm.mp.isPlaying());

		MediaPlayer used = Mp3Comm.mp;
		// As on a device, a player that has a song refuses another data source.
		shadowOf(used).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Every data source now reports a 1000 ms duration and no preparation delay, so a fresh
		// player can reach PREPARED.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A drawable resource id is passed as the media id. The service must replace the used
		// player with a new one, which ends up prepared.
		callback.onPlayFromMediaId("" + R.drawable.icon_meplayer, null);
		assertNotSame(used, Mp3Comm.mp);
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(Mp3Comm.mp).getState());
		assertNotNull(svc.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
	}

	@Test
	public void playButtonTakesFocusWhoseLossPausesAndOnlyATransientLossResumes() {
		startPlaying(3, 0);
		Mp3Service svc = service.get();
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(Mp3Comm.mp.isPlaying());
		svc.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(Mp3Comm.mp.isPlaying());
		// Ducking lowers the volume to 0.3 instead of pausing, and the next gain restores 1.0.
		svc.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(0.3f, shadowOf(Mp3Comm.mp).getLeftVolume(), 0.01f);
		svc.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals("full volume after a duck", 1f, shadowOf(Mp3Comm.mp).getLeftVolume(), 0.01f);
		svc.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		svc.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(Mp3Comm.mp.isPlaying());
	}

	/** One press of a media key: its down event, then its up event. */
	void press(int code) {
		RemoteControlReceiver receiver = new RemoteControlReceiver();
		receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
		receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code)));
		deliverStarts();
	}

	@Test
	public void mediaKeysActOncePerPressAndStopShowsPaused() {
		Mp3MainActivity main = startPlaying(3, 0);
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(Mp3Comm.mp.isPlaying());
		// Previous from Alpha at 0 wraps to Gamma and starts the paused player; next then wraps
		// back to Alpha.
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals("Gamma", playing());
		assertTrue(Mp3Comm.mp.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals("Alpha", playing());
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		assertFalse(Mp3Comm.mp.isPlaying());
		assertEquals("Play", ((TextView) main.findViewById(R.id.btn_play)).getText().toString());
	}

	@Test
	public void headsetUnplugPausesOnlyWithTheSettingOn() {
		play(0);
		RemoteControlReceiver receiver = new RemoteControlReceiver();
		// The one Intent is reused, and each putExtra replaces state: 1 for plugged, 0 for
		// unplugged.
		Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
		// With the setting off, unplugging leaves playback running; with it on, the same plug and
		// unplug pauses.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("STOP_HEADSET_PLUG_OFF", false).commit();
		receiver.onReceive(app, plug.putExtra("state", 1));
		receiver.onReceive(app, plug.putExtra("state", 0));
		assertTrue(Mp3Comm.mp.isPlaying());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("STOP_HEADSET_PLUG_OFF", true).commit();
		receiver.onReceive(app, plug.putExtra("state", 1));
		receiver.onReceive(app, plug.putExtra("state", 0));
		assertFalse(Mp3Comm.mp.isPlaying());
	}

	@Test
	public void widgetAddedWhilePlayingShowsTheSongAndItsButtonsAct() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		play(0);
		// The widget is created after playback has begun, so its first update must already show
		// the current song and a Pause label.
		int id = widgets.createWidget(Mp3WidgetProvider.class, R.layout.widget);
		View view = widgets.getViewFor(id);
		assertEquals("Alpha", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());
		assertEquals("Pause", ((TextView) view.findViewById(R.id.widget_play)).getText().toString());

		// Widget forward and rewind step by 5000 ms, half the 10 s used by the screen and the
		// service actions.
		view.findViewById(R.id.widget_ff).performClick();
		idle();
		assertEquals(5000, Mp3Comm.mp.getCurrentPosition(), 100);
		view.findViewById(R.id.widget_rew).performClick();
		idle();
		assertEquals(0, Mp3Comm.mp.getCurrentPosition(), 100);
		view.findViewById(R.id.widget_play).performClick();
		idle();
		assertFalse(Mp3Comm.mp.isPlaying());
		view = widgets.getViewFor(id);
		assertEquals("Play", ((TextView) view.findViewById(R.id.widget_play)).getText().toString());
	}
}
