/*
 * Handles home-screen widget button broadcasts by acting directly on the shared Mp3Comm.mp player
 * and then redrawing through Mp3Comm.UpdateWidget. Play/pause toggles the player and sends
 * Mp3Service a matching foreground or background action. With no player yet, it starts the service
 * with a PLAY extra instead. Fast forward and rewind seek 5000 ms.
 */
package com.solvino.mp3p;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

public class Mp3WidgetProvider extends AppWidgetProvider
{

	final static String TAG = "ME";
	final static String PLAY_PAUSE = "com.solvino.widget.play.pause";
	final static String FF = "com.solvino.widget.fast.forward";
	final static String REW = "com.solvino.widget.rewind";
	   
    /**
     * Starts false on each receiver instance, so when only the service was started the widget
     * shows the play label.
     */
    boolean isPlaying = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action.equals(PLAY_PAUSE)){
			
			if (Mp3Comm.mp != null)
			{
				if (Mp3Comm.mp.isPlaying()) {
				    Mp3Comm.mp.pause();
				 	isPlaying = false;
				 	Intent svc = new Intent(Mp3Service.ACTION_BACKGROUND);
				 	svc.setClass(context, Mp3Service.class);
				 	context.startService(svc);
				} else {
				    Mp3Comm.mp.start();
				 	isPlaying = true;
				 	Intent svc = new Intent(Mp3Service.ACTION_FOREGROUND);
				 	svc.setClass(context, Mp3Service.class);
				 	context.startService(svc);
				}
			}
			else
			{
			 	Intent svc = new Intent(context, Mp3Service.class);
				svc.putExtra("PLAY", true);
				context.startService(svc);
			}
		    Mp3Comm.UpdateWidget(context, isPlaying);
		} else if (action.equals(FF)){
			if (Mp3Comm.mp != null)
				Mp3Comm.mp.seekTo(Mp3Comm.mp.getCurrentPosition() + 5000);

		}else if (action.equals(REW)){
			if (Mp3Comm.mp != null)
				Mp3Comm.mp.seekTo(Mp3Comm.mp.getCurrentPosition() - 5000);

		}else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
			// handled by super.onReceive
		}
		// Passes every action on to the base class, so framework broadcasts still reach onUpdate
		// and onEnabled.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
		      int[] appWidgetIds) {
	  super.onUpdate(context, appWidgetManager, appWidgetIds);
      Mp3Comm.UpdateWidget(context, Mp3Comm.mp != null && Mp3Comm.mp.isPlaying());
	}
	
	@Override
    public void onEnabled(Context context) {
		
		try {
		context.getPackageManager()
        	 .setComponentEnabledSetting(
        	 new ComponentName(context.getPackageName(),".Mp3WidgetProvider"),
        	 PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        	 PackageManager.DONT_KILL_APP);
		} catch (Exception e) {
		}
		super.onEnabled(context);
	}

	public Bitmap getDefaultAlbumImage() {
		return null;
	}

}
