package com.solvino.mp3p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

/**
 * Handles headset plug changes and media button broadcasts for the player.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
	/**
	 * The last plug state, kept across broadcasts in the process. It starts at 0, so an unplug is
	 * acted on only after a plug-in has been seen.
	 */
	static int plug_st_old = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		DLog.d("RemoteControlReceiver : " + intent.getAction() );
		if( intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) ) { // Stop the music at headphone disconnection
			int plug_st = intent.getIntExtra("state", -1);
			// Stops only on a change from plugged (1) to unplugged (0), while the setting
			// STOP_HEADSET_PLUG_OFF is on. A missing state reads as -1.
			if( plug_st == 0 && plug_st_old == 1
					&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("STOP_HEADSET_PLUG_OFF", true) ) {
				if( Mp3Comm.mp != null ) {
					if( Mp3Comm.mp.isPlaying() ) {
                        Mp3Service.stopMusic();
					}
				}
			}
			plug_st_old = plug_st;
		}

		if( intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON) ) {
	        KeyEvent event	= intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT); 
	        if( event == null )	return;
	        int		 keycode	= event.getKeyCode();
	        // Only the press (ACTION_DOWN) acts; the release is only logged.
	        int      action 	= event.getAction();
        	DLog.d("event=" + keycode + " Action=" + action);
        	if( action != KeyEvent.ACTION_DOWN )	return;
        	switch( keycode ) {
        	case KeyEvent.KEYCODE_MEDIA_PLAY:         // ( 126 )
        	case KeyEvent.KEYCODE_MEDIA_PAUSE:        // ( 127 )
        	case KeyEvent.KEYCODE_HEADSETHOOK:        // ( 79 )  
        	case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:    // ( 85 )
        		// Toggles through the main screen when it exists, otherwise asks the service to do
        		// it. The pause key acts only while playing, the play key only while paused.
        		if( (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE || keycode == KeyEvent.KEYCODE_MEDIA_PLAY)
        				&& (Mp3Comm.mp != null && Mp3Comm.mp.isPlaying()) != (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE) )
        			break;
        		if( Mp3Comm.contextMain != null ) {
        			((Mp3MainActivity)Mp3Comm.contextMain).startStop();
        		} else {
        			Intent playIntent = new Intent(context, Mp3Service.class);
        			playIntent.setAction( Mp3Service.PLAY_PAUSE );
        			context.startService(playIntent);
        		}
        		break;	
        	case KeyEvent.KEYCODE_MEDIA_PREVIOUS:     // ( 88 )
        	case KeyEvent.KEYCODE_MEDIA_REWIND:        // ( 89 )
        		if( Mp3Comm.playPos < 0 )	return;
        		
        		// Set Previous Song
        		Mp3Comm.playPos--;
        		// Wraps from the first song to the last. With 5 songs, 0 becomes 4.
        		if( Mp3Comm.playPos < 0 )	Mp3Comm.playPos = Mp3Comm.playList.size() - 1;
        			
        		// Service Restart
        		Intent previousIntent = new Intent(context, Mp3Service.class);
        		previousIntent.putExtra("PLAY", true);
        		context.startService(previousIntent);
        		break;
        	case KeyEvent.KEYCODE_MEDIA_NEXT:          // ( 87 )
        	case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:  // ( 90 )
        		if( Mp3Comm.playPos < 0 )	return;
        		
        		// Set Next Song
        		Mp3Comm.playPos++;
        		// Wraps from the last song to the first.
        		if( Mp3Comm.playPos >= Mp3Comm.playList.size() )
        			Mp3Comm.playPos = 0;

        		// Service Restart
        		Intent nextIntent = new Intent(context, Mp3Service.class);
        		nextIntent.putExtra("PLAY", true);
        		context.startService(nextIntent);
        		break;
        	case KeyEvent.KEYCODE_MEDIA_STOP:          // ( 86 )
        		if( Mp3Comm.mp != null ) {
        			if( Mp3Comm.mp.isPlaying() )  Mp3Comm.mp.pause();

        			if( Mp3Comm.contextMain != null )
        				((Mp3MainActivity)Mp3Comm.contextMain).notiPlayState(0);
        		}
        		break;
        	}   

        	// Headset hook: after start/stop, keep the player state and refresh the main screen
        	if( keycode == KeyEvent.KEYCODE_HEADSETHOOK && Mp3Comm.mp != null ) {
        		// The switch has already toggled playback for this key, so this step only
        		// re-applies the player's current state.
        		if( Mp3Comm.mp.isPlaying() )	Mp3Comm.mp.start();
        		else							Mp3Comm.mp.pause();
        		if( Mp3Comm.contextMain != null )
        			((Mp3MainActivity)Mp3Comm.contextMain).notiPlayState(1);
        	}
		}

	}
}
