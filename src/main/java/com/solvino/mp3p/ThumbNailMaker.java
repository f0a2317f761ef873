/*
 * Loads video thumbnails into ImageViews off the UI thread through one shared instance that keeps
 * the first Context it was given. loadBitmap asks cancelPotentialWork whether the view already
 * waits on a task for the same id. If it does not, any older task is cancelled, an AsyncDrawable
 * holding a weak reference to the new task is put in the view, and the task starts. The task
 * fetches the MediaStore mini thumbnail, and for paths containing "TED ME" whose pixel at (10,10)
 * is near white it takes the frame at 16 seconds instead. onPostExecute sets the result only if
 * the view's drawable still points at this task.
 */
package com.solvino.mp3p;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

public class ThumbNailMaker {
	private static ThumbNailMaker _instance = null;
	static Context _context;
	
	/**
	 * The context is stored only on the first call, and later callers' contexts are ignored.
	 */
	public static ThumbNailMaker getInstance(Context context) {
		if (_instance == null) {
			_instance = new ThumbNailMaker();
			_context = context;
		}
		return _instance;
	}
	
	public void loadBitmap(int videoId, ImageView imageView, String data) {
		if (cancelPotentialWork(videoId, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, data);
			final AsyncDrawable asyncDrawable =
					new AsyncDrawable(_context.getResources(), null, task);
			imageView.setImageDrawable(asyncDrawable);
			try	{ 
				// If the executor rejects the task, the empty AsyncDrawable stays in the view and
				// no image is set.
				task.execute(videoId); 
			} 
			catch(RejectedExecutionException e) {
			}

		}
	}

	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return (BitmapWorkerTask)bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Returns false when the view's current task has the same id, so no duplicate task starts. The
	 * id is recorded only once doInBackground runs, so a queued task still reads 0 until then.
	 */
	public static boolean cancelPotentialWork(int videoId, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final int bitmapVideoId = bitmapWorkerTask.videoId;
			if (bitmapVideoId != videoId) {
				bitmapWorkerTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	class BitmapWorkerTask extends AsyncTask<Integer, Integer, Bitmap> {
		private final WeakReference imageViewReference;
		private int videoId = 0;
		private String data = "";

		public BitmapWorkerTask(ImageView imageView, String data) {
			imageViewReference = new WeakReference(imageView);
			this.data = data;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			videoId = params[0];
			Bitmap bitmap = getVideoFrameNew(videoId);
			
			try {
				// Each mask keeps alpha plus one color byte and is compared as a signed int. With
				// alpha 0xff, a pixel 0xfff8f8f8 passes all three tests. A null thumbnail throws
				// NullPointerException, which is caught, so null is returned.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ) {
					// TED ME 필터링
					// (10,10) 픽셀의 R, G, B가 모두 0xF0보다 크면(거의 흰색) 16초 위치의 프레임을 다시 가져온다.
					int rgb = bitmap.getPixel(10,10);
					if( data.contains("TED ME") 
					&& ((~0xffff & rgb) > 0xfff00000) && ((~0xff00ff & rgb) > 0xff00f000) && ((rgb & ~0xffff00) > 0xff0000f0)) {
						bitmap = getVideoFrame(data, 16);
					}
				}
			} 
			catch (NullPointerException e) {} 
			catch (IllegalArgumentException e) {}
			
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				return;
			}

			if (imageViewReference != null) {
				ImageView imageView = (ImageView) imageViewReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				if (bitmap != null) {
					// A recycled view now pointing at another task is left alone.
					if (this == bitmapWorkerTask) {
						if (imageView != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				} 
			} // if (imageViewReference != null) {
		}
	} // class BitmapWorkerTask
	  
	public Bitmap getVideoFrameNew(int id) {
		try {
			// MINI_KIND asks MediaStore for its small thumbnail of the video with this id.
			return MediaStore.Video.Thumbnails.getThumbnail(_context.getContentResolver(), id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		} catch (NullPointerException e) {} 
		catch (IllegalArgumentException e) {}
		return null;
	}
	
	public Bitmap getVideoFrame(String uriString, int timeInSec) {   

		MediaMetadataRetriever retriever = new MediaMetadataRetriever();   
		
		try {
			retriever.setDataSource(uriString);
			// Seconds become microseconds: 16 gives 16,000,000. The nearest sync frame is used. A
			// null frame makes the log line throw, which the RuntimeException handler turns into
			// null.
			Bitmap bitmap = retriever.getFrameAtTime(timeInSec*1000L*1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			DLog.d("(width, hight) = " + bitmap.getWidth() + ", " + bitmap.getHeight());
			return bitmap;   
		} 
		catch (IllegalArgumentException ex) {   
			ex.printStackTrace();
			return null;
		} 
		catch (RuntimeException ex) {   
			ex.printStackTrace();
			return null;
		} 
		finally {   
			try {
				// release runs on every path so the retriever is freed even when decoding fails.
				retriever.release();   
			} catch (Exception ex) {}   
		}
	}  
  
}
