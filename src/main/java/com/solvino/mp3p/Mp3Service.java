/*
 * Runs music playback as a media browser service that shares one MediaPlayer with the rest of the
 * app through Mp3Comm.mp, mirrored in the static mp3p. Start intents reach handleCommand, which
 * either handles a transport action (play/pause, rewind, forward, close, foreground/background) or
 * moves Mp3Comm.playPos by the POSITION extra and calls playSong. playSong loads the playlist
 * entry at playPos, and its completion listener picks the next entry by Mp3Comm.repeat_how. The
 * media session created in registerRemoteClient routes system and notification controls to
 * mMediaSessionCallback. showNotification republishes the session state and keeps the service in
 * the foreground. Audio focus changes pause, duck or resume playback, and a static Handler runs
 * the sleep timer.
 */
package com.solvino.mp3p;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Registers itself as the audio focus listener in every requestAudioFocus call, so focus changes
 * arrive in onAudioFocusChange.
 */
public class Mp3Service extends MediaBrowserServiceCompat implements
        AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "MEPL";
    /**
     * Assigned in onCreate and static so the static hideNotification can reach it; it is null
     * until the service has been created once.
     */
    static NotificationManager nm;
    /**
     * Points at the running service instance once onCreate has run, so static methods and the
     * notification builder have a Context.
     */
    static Context mContext;

    /**
     * Alias of Mp3Comm.mp; initMediaPlayer assigns both together and playSong re-reads Mp3Comm.mp.
     * clearData nulls only Mp3Comm.mp, so after StopMp3Service this field still holds the released
     * player.
     */
    public static MediaPlayer mp3p;
    /**
     * True when a transient focus loss paused a player that was playing; the next focus gain
     * resumes only in that case and then clears it.
     */
    static boolean isPlayingAtRing = false;
    /**
     * Position in milliseconds to seek to once a song is prepared; onPrepared resets it to 0 after
     * use so later songs start from the beginning.
     */
    static int lastpos = 0;
    /**
     * onCommand matches this case-insensitively, but the matching branch does nothing.
     */
    public static final String COMMAND_EXAMPLE = "command_example";
    public static MediaSessionCompat mMediaSession;
    /**
     * Intent actions compared in handleCommand; CLOSE is also checked in onStartCommand to choose
     * the restart mode.
     */
    static final String ACTION_BACKGROUND = "com.solvino.mp3p.BACKGROUND";
    static final String ACTION_FOREGROUND = "com.solvino.mp3p.FOREGROUND";
    static final String PLAY_PAUSE = "PLAY_PAUSE";
    static final String REWIND = "REWIND";
    static final String FORWARD = "FORWARD";
    static final String CLOSE = "CLOSE";

    /**
     * Parameter lists used in onCreate to look up startForeground(int, Notification) and
     * stopForeground(boolean) by reflection.
     */
    private static final Class[] mStartForegroundSignature = new Class[] {
            int.class, Notification.class};
    private static final Class[] mStopForegroundSignature = new Class[] {
            boolean.class};
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * Argument arrays reused by each startForegroundCompat and stopForegroundCompat call instead
     * of being allocated every time.
     */
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];

    /**
     * Registered at most once, on the first start request that reaches the playback path, and
     * unregistered in onDestroy.
     */
    RemoteControlReceiver myReceiver;
    /**
     * Partial wake lock created and acquired by handleCommand on the playback path and released in
     * StopMp3Service or onDestroy.
     */
    PowerManager.WakeLock wl;
    /**
     * Assigned in registerRemoteClient and used for the focus requests in handleCommand and for
     * abandoning focus in onDestroy.
     */
    AudioManager am;
    /**
     * Fetched lazily in registerRemoteClient for media button receiver registration; onDestroy
     * unregisters the remote client only when this is set.
     */
    private AudioManager mAudioManager;
    private ComponentName remoteControlReceiver;
    boolean audioFocusGranted = false;

    /**
     * Transport controls from the session built in registerRemoteClient land here, whether they
     * come from the notification buttons or from other controllers.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback =
            new MediaSessionCompat.Callback() {

                @Override
                public void onPlay( ){
                    DLog.d("mMediaSessionCallback : onPlay");
                    super.onPlay();

                    // If the system refuses focus the request is ignored and the player stays as
                    // it is.
                    if( !successfullyRetrievedAudioFocus( ) )
                    {
                        return;
                    }

                    // The session is activated and marked playing before the player starts, so
                    // controllers see the new state by the time audio begins.
                    mMediaSession.setActive(true);
                    setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

                    mp3p.start( );

                    showNotification();
                }

                @Override
                public void onPause( )
                {
                    DLog.d("mMediaSessionCallback : onPause");
                    super.onPause();

                    // Only a playing player is paused, so a pause request while idle neither
                    // changes the reported state nor rebuilds the notification.
                    if(mp3p.isPlaying())
                    {
                        mp3p.pause();
                        setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                        showNotification();
                    }
                }

                @Override
                public void onPlayFromMediaId( 
                        String id, Bundle extras ) 
                {
                    DLog.d("mMediaSessionCallback : onPlayFromMediaId id= "+id);
                    super.onPlayFromMediaId( id, extras );
                    try {
                        // The media id has to be the decimal text of a raw resource id; it is
                        // parsed and opened as an asset descriptor over the packaged resource.
                        AssetFileDescriptor afd = getResources().openRawResourceFd(Integer.valueOf(id));
                        if (afd == null) return;
                        try {
                            // Offset and length limit the player to this resource's bytes within
                            // the descriptor.
                            mp3p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                        } catch (IllegalStateException e) {
                            mp3p.release();
                            Mp3Comm.mp = null;
                            initMediaPlayer(); // quick recovery
                            mp3p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        }

                        // Closed once the data source is set; the fixed placeholder metadata is
                        // published before the synchronous prepare.
                        afd.close();
                        initMediaSessionMetadata();
                        mp3p.prepare();
                    } catch (IOException ex) {
                        // An IOException from opening, setting or preparing ends the request
                        // silently, leaving the session state unchanged.
                        return;
                    }
                }

                @Override
                public void onCommand(
                        String command, Bundle extras, ResultReceiver cb ) 
                {
                    DLog.d("mMediaSessionCallback : onCommand= "+command);
                    super.onCommand( command, extras, cb );
                    if( COMMAND_EXAMPLE.equalsIgnoreCase( command ) ) {
                        //Custom command here
                    }
                }

                @Override
                public void onSeekTo( long pos )
                {
                    DLog.d("mMediaSessionCallback : onSeekTo= "+pos);
                    // Position is in milliseconds and cast to int, which holds positions up to
                    // roughly 24 days.
                    mp3p.seekTo((int) pos);

                    showNotification();
                }

                @Override
                public void onSkipToPrevious()
                {
                    DLog.d("mMediaSessionCallback : onSkipToPrevious= ");

                    // Loads the song list and last-played info on first use when nothing has
                    // loaded them yet.
                    if (Mp3Comm.loadSongsList == 0) {
                        Mp3Comm.loadSongsList(mContext);
                        Mp3Comm.loadLastPlayedSongInfo(mContext);
                    }

                    // Steps back with wrap-around: with 5 songs, playPos 0 becomes -1 and wraps to
                    // 4. A playPos of -1 is left as is, so playSong then stops the service.
                    if (Mp3Comm.playPos >= 0) {
                        Mp3Comm.playPos--;
                        if (Mp3Comm.playPos < 0)
                            Mp3Comm.playPos = Mp3Comm.playList.size() - 1;
                        else {
                            // Covers a playPos left past the end, for example after the list
                            // shrank, by restarting at 0.
                            if (Mp3Comm.playPos >= Mp3Comm.playList.size())
                                Mp3Comm.playPos = 0;
                        }
                    }
                    playSong(true);
                    super.onSkipToPrevious();
                }

                @Override
                public void onSkipToNext() {
                    DLog.d("mMediaSessionCallback : onSkipToNext= ");
                    if (Mp3Comm.loadSongsList == 0) {
                        Mp3Comm.loadSongsList(mContext);
                        Mp3Comm.loadLastPlayedSongInfo(mContext);
                    }

                    // Steps forward with wrap-around: with 5 songs, playPos 4 becomes 5 and wraps
                    // to 0; -1 again stays put so playSong stops the service.
                    if (Mp3Comm.playPos >= 0) {
                        Mp3Comm.playPos++;
                        if (Mp3Comm.playPos < 0)
                            Mp3Comm.playPos = Mp3Comm.playList.size() - 1;
                        else {
                            if (Mp3Comm.playPos >= Mp3Comm.playList.size())
                                Mp3Comm.playPos = 0;
                        }
                    }
                    playSong(true);
                    super.onSkipToPrevious();

                    super.onSkipToNext();
                }
            };

    /**
     * Sets the current playback state on the media session.
     */
    private void setMediaPlaybackState(int state) {
        DLog.d("setMediaPlaybackState : state= "+state);
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        if (state == PlaybackStateCompat.STATE_PLAYING) {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE);
        } else {
            playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY);
        }
        playbackstateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_PLAY);
        // Position is reported as unknown and speed as 0, so controllers show no progress from
        // this state alone.
        playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mMediaSession.setPlaybackState(playbackstateBuilder.build());
    }


    /**
     * Asks for indefinite music focus each time; only AUDIOFOCUS_REQUEST_GRANTED counts as
     * success, so a failed request returns false.
     */
    private boolean successfullyRetrievedAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );

        int result = audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN );

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DLog.d( "Service onCreate");
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mContext = this;
        // From Android O a notification needs its channel to exist; the low-importance channel
        // here is the one every notification in showNotification is posted to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(getString(R.string.default_notification_channel_id),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

        try {
            // getMethod finds these public Service methods; if either lookup fails both stay null
            // and the compat methods below fall back to plain notify and cancel.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStopForeground = mStartForeground = null;
        }

        // The player is created before the session so callbacks arriving from the session find
        // mp3p set.
        initMediaPlayer();
        registerRemoteClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    private void initMediaPlayer() {
        // Keeps a single shared player; an existing one is left untouched and mp3p is not
        // reassigned here.
        if (Mp3Comm.mp != null) return;

        Mp3Comm.mp = new MediaPlayer();
        mp3p = Mp3Comm.mp;
        // Lets the player hold a partial wake lock while it plays, which needs the WAKE_LOCK
        // permission.
        mp3p.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp3p.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp3p.setVolume(1.0f, 1.0f);
    }

    private void initMediaSession() {
        DLog.d("initMediaSession");
        ComponentName mediaButtonReceiver =
                new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSession =
                new MediaSessionCompat(getApplicationContext(), "MEPLAYER", mediaButtonReceiver, null);

        mMediaSession.setCallback(mMediaSessionCallback);
        mMediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent mbrIntent =
                PendingIntent.getBroadcast(this, 0, mediaButtonIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mMediaSession.setMediaButtonReceiver(mbrIntent);

        mMediaSession.setActive(true);
        mMediaSession.getSessionToken();
    }

    /**
     * Publishes fixed placeholder strings as track 1 of 1; setMediaInfo later replaces them with
     * the real song's metadata.
     */
    private void initMediaSessionMetadata() {
        DLog.d("initMediaSessionMetadata");
        MediaMetadataCompat.Builder metadataBuilder = new
                MediaMetadataCompat.Builder();

        // To provide most control over how an item is displayed set the
        // display fields in the metadata
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "Display Title");
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "Display Subtitle");
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);

        mMediaSession.setMetadata(metadataBuilder.build());

    }

    /**
     * Registers the media button receiver with AudioManager and builds the session that all
     * transport controls use, with its callback, flags and button PendingIntent. setSessionToken
     * hands that session to MediaBrowserServiceCompat so browser clients can connect. Any
     * exception is printed and the remaining steps are skipped.
     */
    private void registerRemoteClient() {
        DLog.d("registerRemoteClient");
        try {
            if (mAudioManager == null)
                mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            remoteControlReceiver = new ComponentName(
                    this, RemoteControlReceiver.class);
            mAudioManager.registerMediaButtonEventReceiver(remoteControlReceiver);
            am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            mMediaSession =
                    new MediaSessionCompat(this, "MEPLAYER", remoteControlReceiver, null);
            mMediaSession.setCallback(mMediaSessionCallback);
            mMediaSession.setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            // Media button broadcasts are sent explicitly to RemoteControlReceiver; FLAG_IMMUTABLE
            // is needed for PendingIntents on newer Android releases.
            mediaButtonIntent.setComponent(remoteControlReceiver);

            PendingIntent mbrIntent =
                    PendingIntent.getBroadcast(this, 0, mediaButtonIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT |PendingIntent.FLAG_IMMUTABLE);
            mMediaSession.setMediaButtonReceiver(mbrIntent);
            mMediaSession.setActive(true);
            setSessionToken(mMediaSession.getSessionToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Releases the session and undoes the media button registration; any exception is printed and
     * swallowed so onDestroy can finish.
     */
    private void unregisterRemoteClient() {
        try {
            mMediaSession.release();
            mAudioManager.unregisterMediaButtonEventReceiver(remoteControlReceiver);
            remoteControlReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoadChildren(
            String parentId,
            Result<List<MediaBrowserCompat.MediaItem>> result) {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        this.handleCommand(intent);
        DLog.d("mp3p Service onStart");
    }


    /**
     * Resumes if paused and restores full volume, which also undoes ducking; the main activity is
     * told to show the playing state when it exists, otherwise the notification is rebuilt.
     * Exceptions are swallowed.
     */
    public void playbackNow() {
        try {
            if (mp3p != null) {
                if ( !mp3p.isPlaying())
                    mp3p.start();

                mp3p.setVolume(1.0f, 1.0f);
                // change ui
                if (Mp3Comm.contextMain != null)
                    ((Mp3MainActivity) Mp3Comm.contextMain).notiPlayState(1);
                else showNotification();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Pauses and reports state 0 to the activity, or rebuilds the notification when no activity is
     * registered; exceptions are swallowed.
     */
    public void pausePlayback() {
        try {
            if (mp3p != null) {
                mp3p.pause();
                if (Mp3Comm.contextMain != null) {
                    ((Mp3MainActivity) Mp3Comm.contextMain).notiPlayState(0);
                } else showNotification();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads and prepares the playlist entry at Mp3Comm.playPos and installs listeners for
     * preparation and completion; haveToStart decides whether playback begins or the song stays
     * prepared. A negative playPos stops the whole service instead.
     */
    public void playSong(final boolean haveToStart) {

        // Re-reads the shared player because other code may have replaced or nulled it; when it is
        // null, initMediaPlayer creates it and sets mp3p.
        mp3p = Mp3Comm.mp;
        if (mp3p == null) {
            initMediaPlayer();
        }

        if (Mp3Comm.playPos < 0) {
            StopMp3Service();
            return;
        }

        try {
            // reset returns the player to idle so it accepts a new data source even if it already
            // held a song.
            mp3p.reset();
            mp3p.setDataSource(Mp3Comm.playList.get(Mp3Comm.playPos).data);
            // prepare is synchronous, so the song is ready when this returns; a bad path ends in
            // the IOException handler below.
            mp3p.prepare();
            mp3p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mediaplayer) {
                    // Resumes a saved position first, so the song does not start playing from 0
                    // and then jump.
                    if (lastpos > 0)
                        mp3p.seekTo(lastpos);

                    if (haveToStart)
                        mp3p.start();
                    DLog.d( "svc lastpos=" + lastpos);
                    lastpos = 0;
                    if (Mp3Comm.contextMain != null) {
                        ((Mp3MainActivity) Mp3Comm.contextMain).notiPlayState(1);
                    } else showNotification();
                    Mp3Comm.UpdateWidget(Mp3Service.this, haveToStart);
                    Song song = Mp3Comm.playList.get(Mp3Comm.playPos);
                    // Publishes the song's metadata to the session, which also rebuilds the
                    // notification.
                    setMediaInfo(song, PlaybackStateCompat.STATE_PLAYING);
                }
            });

            mp3p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // A negative playPos means playback was cleared, so completion does nothing.
                    if (Mp3Comm.playPos < 0) return;
                    // repeat_how 1 replays the same song. 0 plays through once: with 3 songs,
                    // finishing playPos 2 gives 3, which is reset to 2, rewound to 0 and the
                    // service stops. 2 loops: 2 becomes 3 and wraps to 0.
                    switch (Mp3Comm.repeat_how) {
                        case 1:
                            playSong(true);
                            break;
                        case 0:
                            if (++Mp3Comm.playPos >= Mp3Comm.playList.size()) {
                                Mp3Comm.playPos = Mp3Comm.playList.size() - 1;
                                mp3p.seekTo(0);
                                if (Mp3Comm.contextMain != null)
                                    ((Mp3MainActivity) Mp3Comm.contextMain).notiPlayState(0);
                                stopForegroundCompat(Mp3Comm.ID_NOTI_PLAYMP3);
                                Mp3Comm.UpdateWidget(Mp3Service.this, false);
                                stopSelf();
                            } else {
                                playSong(true);
                            }
                            break;
                        case 2:
                            if (++Mp3Comm.playPos >= Mp3Comm.playList.size()) {
                                Mp3Comm.playPos = 0;
                            }
                            playSong(true);
                            break;
                    }
                }
            });

            // Persists the current playlist position once the song is loaded and the listeners are
            // set.
            Mp3Comm.savePlayPos(this);
        } catch (IOException e) {
            DLog.d( "error1:" + e.getMessage());
            Mp3Comm.UpdateWidget(this, false);
            StopMp3Service();
        } catch (IllegalStateException e) {
            DLog.d( "error2:" + e.getMessage());
            Mp3Comm.UpdateWidget(this, false);
            StopMp3Service();
        }
    }


    /**
     * Releases the wake lock and the player, resets the shared playback state (playPos -1,
     * Mp3Comm.mp null), then stops the service.
     */
    public void StopMp3Service() {
        // The lock is released and the player freed before clearData nulls the shared reference,
        // then the service stops.
        if (wl != null)
            wl.release();
        if (Mp3Comm.mp != null)
            Mp3Comm.mp.release();
        clearData();
        stopSelf();
    }

    /**
     * Looks up album art from the song's data path and uses the first default image when none is
     * found; the duration comes from the song's durationL. It then publishes the metadata and
     * rebuilds the notification.
     */
    public void setMediaInfo(Song song, int state) {
        DLog.d("setMediaInfo : "+song.title);
        Bitmap bitmap = Mp3Comm.getAlbumArt(song.data);
        if (bitmap == null) {
            bitmap = Mp3Comm.defaultImage[0];
        }
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.displayName)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.durationL)
                .build();

        mMediaSession.setMetadata(metadata);
        showNotification();
    }
    /**
     * Relies on nm having been set by onCreate.
     */
    public static void hideNotification(){
        nm.cancel(Mp3Comm.ID_NOTI_PLAYMP3);
    }

    /**
     * Publishes a state with actions for controllers, then posts the media-style notification and
     * keeps the service foreground under the same id, so only one notification is shown. It
     * returns early when there is no player or the playlist is empty, and otherwise needs playPos
     * to index playList.
     */
    private void  showNotification() {
        DLog.d("showNotification");
        if (Mp3Comm.mp == null) return;
        if (Mp3Comm.playList.size() == 0) return;

        Intent notificationIntent = new Intent(Mp3Service.this, Mp3MainActivity.class);
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        PlaybackStateCompat.Builder builder =  new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_PLAY |
                        PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SEEK_TO |

                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT
        )
                .setState(mp3p.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        mp3p.getCurrentPosition(), 1.0f);
        mMediaSession.setPlaybackState(builder.build());

        Notification notification = new NotificationCompat.Builder(mContext, getString(R.string.default_notification_channel_id))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.icon_meplayer) // 작은 이미지 아이콘
                        .addAction(R.drawable.ic_media_previous, "Previous", MediaButtonReceiver.buildMediaButtonPendingIntent(mContext, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                        .addAction(mp3p.isPlaying()?R.drawable.ic_media_pause:R.drawable.ic_media_play, "Pause", MediaButtonReceiver.buildMediaButtonPendingIntent(mContext, PlaybackStateCompat.ACTION_PLAY_PAUSE))
                        .addAction(R.drawable.ic_media_next, "Next", MediaButtonReceiver.buildMediaButtonPendingIntent(mContext, PlaybackStateCompat.ACTION_SKIP_TO_NEXT))

                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(1) // 일시중지버튼을 노티피케이션바에 표시
                                .setMediaSession(mMediaSession.getSessionToken()))
                        .setContentTitle(Mp3Comm.playList.get(Mp3Comm.playPos).title) // 제목
                        .setContentText(Mp3Comm.playList.get(Mp3Comm.playPos).displayName)
                        .setLargeIcon(Mp3Comm.getAlbumArt(Mp3Comm.playList.get(Mp3Comm.playPos).data)) // Album Arts
                        .setContentIntent(pendingActivityIntent)
                        .build();
        NotificationManagerCompat.from(this).notify(Mp3Comm.ID_NOTI_PLAYMP3, notification);
        // Uses the same id as notify above, so the foreground notification replaces the posted one
        // instead of adding a second.
        startForegroundCompat(Mp3Comm.ID_NOTI_PLAYMP3, notification);

    }

    /**
     * Resets the shared playback state; with Mp3Comm.mp null, the next initMediaPlayer builds a
     * new player.
     */
    public void clearData(){
        isPlayingAtRing = false;
        lastpos = 0;
        Mp3Comm.playPos = -1;
        Mp3Comm.currentFldPos = -1;
        Mp3Comm.playFldPos = -1;
        Mp3Comm.mp = null;
    }

    @Override
    public BrowserRoot onGetRoot( String clientPackageName, int clientUid, Bundle rootHints ) {
        // Browsing is allowed only for clients from this app's own package; returning null makes
        // the framework refuse any other client.
        if( TextUtils.equals( clientPackageName, getPackageName() ) ) {
            return new MediaBrowserServiceCompat.BrowserRoot(getString(R.string.app_name), null);
        }

        return null;
    }

    /**
     * Static so the sleep timer can call it; it acts only when a shared player exists and is
     * playing, then updates the widget and activity and removes the notification.
     */
    public static void stopMusic() {
        // if playing, pause the MP.
        if (Mp3Comm.mp != null && Mp3Comm.mp.isPlaying()) {

            Mp3Comm.mp.pause();
            Mp3Comm.UpdateWidget(mContext, false);
            if (Mp3Comm.contextMain != null)
                ((Mp3MainActivity) Mp3Comm.contextMain).notiPlayState(0);
            hideNotification();
        }
    }
    /**
     * Created on first class load with no explicit Looper, so it posts to the looper of the thread
     * that initialises this class.
     */
    static Handler handler = new Handler();
    public static void stopMusicWithTimer(int milliSec){
        // Each call schedules another run; removeSleepTime removes every pending run of
        // stopRunnable at once.
        handler.postDelayed(stopRunnable, milliSec);
    }
    public static void removeSleepTime(){
        handler.removeCallbacks(stopRunnable);
    }
    /**
     * When the timer fires it pauses playback, clears the sleep flags in Mp3Comm, and refreshes
     * the timer icon when the activity exists.
     */
    static Runnable stopRunnable= new Runnable() {
        @Override
        public void run() {
            stopMusic();
            Mp3Comm.isSleepOn = false;
            Mp3Comm.sleepTime = -1;
            if (Mp3Comm.contextMain != null) {
                ((Mp3MainActivity) Mp3Comm.contextMain).setTimerImage();
            }
        }
    };

    /**
     * CLOSE returns START_NOT_STICKY so the system does not recreate the service after it stops
     * itself; any other start is sticky, and a restart brings a null intent that handleCommand
     * ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.handleCommand(intent);
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (CLOSE.equals(action)) {
                    return START_NOT_STICKY;
                }
            }
        }
        return START_STICKY;
    }
    /**
     * Runs a transport action and returns; an intent with no recognised action goes down the
     * playback path, which acquires the wake lock, registers the receiver, moves playPos by the
     * POSITION extra and calls playSong. An exception in the transport branches is printed and
     * control continues to the checks below, so the intent is then treated as a start request.
     */
    void handleCommand(Intent intent) {
        if(intent== null)
            return;
        DLog.d( "handleCommand ="+intent.getAction());
        try {
            if (PLAY_PAUSE.equals(intent.getAction())) {
                // Toggles on the player's live state, then rebuilds the notification, asks for
                // focus and reports the new state to the widget and activity.
                if (mp3p.isPlaying()) {
                    mp3p.pause();
                } else {
                    mp3p.start();
                }
                showNotification();
                DLog.d( "requestAudioFocus : " + am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
                Mp3Comm.UpdateWidget(this, mp3p.isPlaying());
                if (Mp3Comm.contextMain != null)
                    ((Mp3MainActivity) Mp3Comm.contextMain).notiPlayState(mp3p.isPlaying() ? 1 : 0);

                return;
            } else if (REWIND.equals(intent.getAction())) {
                // Jumps 10 seconds back, or forward in the FORWARD branch, and always leaves the
                // player running.
                mp3p.seekTo(mp3p.getCurrentPosition() - 10000);
                if(!mp3p.isPlaying())
                    mp3p.start();
                showNotification();
                DLog.d( "requestAudioFocus : "+ am.requestAudioFocus(this,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
                Mp3Comm.UpdateWidget(this, true);
                if (Mp3Comm.contextMain != null)
                    ((Mp3MainActivity) Mp3Comm.contextMain).notiPlayState(1);
                return;
            } else if (FORWARD.equals(intent.getAction())) {
                mp3p.seekTo(mp3p.getCurrentPosition() + 10000);
                if(!mp3p.isPlaying())
                    mp3p.start();
                showNotification();
                DLog.d( "requestAudioFocus : "+ am.requestAudioFocus(this,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
                Mp3Comm.UpdateWidget(this, true);
                if (Mp3Comm.contextMain != null)
                    ((Mp3MainActivity) Mp3Comm.contextMain).notiPlayState(1);
                return;
            } else if (CLOSE.equals(intent.getAction())) {
                DLog.d( "CLOSE ="+intent.getAction());
                Mp3Comm.savePlayPos(this);
                hideNotification();
                // Stopped before StopMp3Service releases the player and stops the service; the
                // position is saved first so it can be restored later.
                mp3p.stop();
                StopMp3Service();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // FOREGROUND shows the notification, which also starts foreground mode; BACKGROUND leaves
        // foreground mode without changing playback.
        if (ACTION_FOREGROUND.equals(intent.getAction())) {
            showNotification();
            DLog.d( "requestAudioFocus : "+ am.requestAudioFocus(this,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
            return;
        }else if (ACTION_BACKGROUND.equals(intent.getAction())) {
            stopForegroundCompat(Mp3Comm.ID_NOTI_PLAYMP3);
            DLog.d( "requestAudioFocus : "+ am.requestAudioFocus(this,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
            return;
        }
        // The lock is acquired only when not already held, so repeated starts do not stack
        // acquisitions.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // One lock per service instance, so a later start does not drop a held one.
        if (wl == null)
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
        if (wl != null && !wl.isHeld()) {
            wl.acquire();
        }
        // Headset plug and media button broadcasts go to one receiver, registered only on the
        // first start request.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(1000);
        if (myReceiver == null) {
            myReceiver = new RemoteControlReceiver();
            this.registerReceiver(myReceiver, filter);
        }
        if (Mp3Comm.loadSongsList == 0) {
            Mp3Comm.loadSongsList(this);
            Mp3Comm.loadLastPlayedSongInfo(this);
        }
        // Defaults to playing when the extra is absent; false only loads the song.
        boolean isplay = intent.getBooleanExtra("PLAY", true);

        //button back is clickced position will be -1
        //button next is clicked set position 1
        int position = intent.getIntExtra(Mp3Comm.POSITION, 0);
        // Moves and wraps like the skip callbacks: with 4 songs, playPos 0 plus -1 gives 3, and 3
        // plus 1 gives 0. A negative playPos is left unchanged, so playSong stops the service.
        if (Mp3Comm.playPos >= 0) {
            Mp3Comm.playPos += position;
            if (Mp3Comm.playPos < 0)
                Mp3Comm.playPos = Mp3Comm.playList.size() - 1;
            else {
                if (Mp3Comm.playPos >= Mp3Comm.playList.size())
                    Mp3Comm.playPos = 0;
            }
        }
        // Focus is requested only when playback will actually start.
        if (isplay)
            DLog.d( "requestAudioFocus : "+ am.requestAudioFocus(this,AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN));
        playSong(isplay);
    }

    /**
     * Invokes the reflected startForeground when it was found; otherwise only posts the
     * notification. Invocation errors are printed and not rethrown.
     */
    void startForegroundCompat(int id, Notification notification) {
        // If we have the new startForeground API, then use it.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                mStartForeground.invoke(this, mStartForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                e.getTargetException().printStackTrace();
            } catch (IllegalAccessException e) {
                // Should not happen.
                e.printStackTrace();
            }
            return;
        }
        // Fall back on the old API.
        nm.notify(id, notification);
    }
    /**
     * Passes true so the foreground notification is removed too; on the reflected path the id is
     * not used, and the fallback only cancels it.
     */
    void stopForegroundCompat(int id) {
        // If we have the new stopForeground API, then use it.
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);
            } catch (InvocationTargetException e) {
                // Should not happen.
                Log.w("ME", "Unable to invoke stopForeground", e);
            } catch (IllegalAccessException e) {
                // Should not happen.
                Log.w("ME", "Unable to invoke stopForeground", e);
            }
            return;
        }
        // Fall back on the old API.
        nm.cancel(id);
    }

    /**
     * Leaves foreground, releases a held wake lock, gives up audio focus and unregisters the
     * receivers; unregister errors are printed so the rest still runs.
     */
    @Override
    public void onDestroy() {
        stopForegroundCompat(Mp3Comm.ID_NOTI_PLAYMP3);
        if (wl != null && wl.isHeld())
            wl.release();
        if (am != null)
            am.abandonAudioFocus(this);
        try {
            if (myReceiver != null)
                this.unregisterReceiver(myReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mAudioManager != null)
            unregisterRemoteClient();
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                DLog.d( "onAudioFocusChange =AUDIOFOCUS_GAIN");
                if (isPlayingAtRing)
                    this.playbackNow();
                else if (mp3p != null)
                    mp3p.setVolume(1.0f, 1.0f);
                isPlayingAtRing = false;
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time.
                // Pause playback
                DLog.d( "onAudioFocusChange =AUDIOFOCUS_LOSS");
                this.pausePlayback();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                DLog.d( "onAudioFocusChange =AUDIOFOCUS_LOSS_TRANSIENT");
                // Records whether audio was playing before pausing, so the next gain can tell
                // whether to resume.
                isPlayingAtRing = mp3p != null && mp3p.isPlaying();
                this.pausePlayback();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                DLog.d( "onAudioFocusChange =AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // Ducks to 30% volume; the next gain sets it back to 1.0.
                if (mp3p != null) mp3p.setVolume(0.3f, 0.3f);
                break;
        }
    }
}
