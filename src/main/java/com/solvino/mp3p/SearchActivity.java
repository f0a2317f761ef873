/*
 * Filters the shared song library in Mp3Comm.songsList by a keyword and shows the matches in a
 * list whose rows load album art in the background. Typing, the search button and the keyboard's
 * search action all run the same case-insensitive filter into searchList, which is both the
 * adapter's backing list and the source copied into Mp3Comm.playList when a song is started. A tap
 * starts playback and opens the main screen. A long press records the row in mPosition and opens
 * managed dialogs that play, show details for or delete that song. Deleting also removes it from
 * the shared library and play queue.
 */
package com.solvino.mp3p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class SearchActivity extends Activity implements TextWatcher {
	SongsListAdapter adapter;
	EditText keyword;
	View btnSearch;
	/**
	 * Row chosen by the last long press, read later by both dialogs; -1 until the first long
	 * press.
	 */
	int mPosition = -1;
	/**
	 * Backing list handed to the adapter, so it is cleared and refilled in place and the adapter
	 * is then notified.
	 */
	ArrayList<Song> searchList = new ArrayList<Song>();

	View.OnClickListener searchListener=new View.OnClickListener() {
		public void onClick(View v) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides the soft keyboard before filtering so the results are not covered.
			inputManager.hideSoftInputFromWindow(keyword.getWindowToken(), 0);
			searchSongs();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_list);

		keyword = findViewById(R.id.keyword);

		ListView lv = findViewById(R.id.list);
		lv.setFastScrollEnabled(true);
		adapter = new SongsListAdapter(this, searchList);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Replaces the shared queue with the current results so that position indexes the
				// same song in both lists.
				Mp3Comm.playList.clear();
				Mp3Comm.playList.addAll(searchList);
				Mp3Comm.playPos = position;
				// Start the service
				Intent svc = new Intent(getBaseContext(), Mp3Service.class);
				startService(svc);

				svc = new Intent(getBaseContext(), Mp3MainActivity.class);
				startActivity(svc);
				// Marks the queue as not coming from a folder before leaving this screen.
				Mp3Comm.playFldPos = -1;
				finish();
			}
		});
		btnSearch = findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(searchListener);
		keyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					searchListener.onClick(btnSearch);
					return true;
				}
				return false;
			}
		});
		keyword.addTextChangedListener(this);
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stored in a field because onCreateDialog receives only the dialog id.
				mPosition = position;
				showDialog(SONG_FILE_OPTION_DLG);
				return true;
			}

		});
	}

	private void searchSongs() {
		String key = keyword.getText().toString();
		key = key.trim();
		// A blank or whitespace-only key leaves the previous results and the no-result label
		// untouched.
		if (key.length() == 0) {
			return;
		}
		searchList.clear();
		findViewById(R.id.no_result).setVisibility(View.GONE);
		// Lowercasing both sides makes the match case-insensitive, so "LOVE" matches a title
		// "Lovely Day".
		key = key.toLowerCase();
		for (int i = 0; i < Mp3Comm.songsList.size(); i++) {
			Song song = Mp3Comm.songsList.get(i);
			// Tests title, file path, display name and artist in that order; each continue stops
			// after the first hit, so a song is added at most once.
			if(song.title.toLowerCase().contains(key)){
				searchList.add(song);
				continue;
			}
			if(song.data.toLowerCase().contains(key)){
				searchList.add(song);
				continue;
			}
			if(song.displayName.toLowerCase().contains(key)){
				searchList.add(song);
				continue;
			}
			// Artist is null-checked here, unlike the three fields above.
			if(song.artist != null && song.artist.toLowerCase().contains(key)){
				searchList.add(song);
				continue;
			}
		}
		if(searchList.size() == 0){
			findViewById(R.id.no_result).setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	private static final int SONG_FILE_OPTION_DLG = 1;
	private static final int FILE_DELETE_ALERT = 2;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == SONG_FILE_OPTION_DLG) {
			// Drops the dialog from the managed cache so the next showDialog call builds it again
			// from the current mPosition instead of reusing the first song's content.
			removeDialog(SONG_FILE_OPTION_DLG);
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case SONG_FILE_OPTION_DLG: {
			Context con = getApplicationContext();
			final Song item = searchList.get(mPosition);
			LayoutInflater factory = (LayoutInflater) con
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View song = factory.inflate(R.layout.info_song, null);
			TextView tv = song.findViewById(R.id.filepath);
			tv.setText(item.data);
			tv = song.findViewById(R.id.artist);
			tv.setText(item.artist);
			ImageView img = song.findViewById(R.id.image);
			// Art is fetched only for songs with a non-negative albumId whose id, as a string key,
			// is present in Mp3Comm.hashMap; otherwise the layout's own image stays.
			if(item.albumId >= 0 && Mp3Comm.hashMap.get(item.albumId + "") != null) {
            	loadBitmap(mPosition, img);
			}

			AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle(item.title).setView(song)
					.setPositiveButton(R.string.play, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Mp3Comm.playList.clear();
							Mp3Comm.playList.addAll(searchList);
							Mp3Comm.playPos = mPosition;
							// Start the service
							Intent svc = new Intent(SearchActivity.this, Mp3Service.class);
							startService(svc);
							Mp3Comm.playFldPos = -1;
							// Stays on this screen and redraws the rows so the title colour moves
							// to the song now playing.
							adapter.notifyDataSetChanged();
						}
					}).setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							showDialog(FILE_DELETE_ALERT);
						}
					}).setNegativeButton(android.R.string.cancel, null).create();

			return dlg;
		}
		case FILE_DELETE_ALERT: {
			final Dialog dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.delete_file)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.del_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							File song = new File(
									searchList.get(mPosition).data);
							// The media-store row and the in-memory lists are changed only if the
							// file existed and was actually deleted.
							if (song.exists() && song.delete()) {
								int del = getContentResolver().delete(
										Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"
												+ searchList.get(
														mPosition).id),
										null, null);

								Log.d("ME", "Delete file count=" + del);

								// Removed from the shared lists before searchList, because the
								// lookups here still read searchList.get(mPosition).
								Mp3Comm.songsList.remove(searchList.get(mPosition));
								int playIndex = Mp3Comm.playList.indexOf(searchList.get(mPosition));
								if(playIndex >= 0){
									Mp3Comm.playList.remove(playIndex);
									// Keeps playPos on the same song when an earlier entry goes,
									// so playPos 5 with playIndex 2 becomes 4.
									if(Mp3Comm.playPos > playIndex){
										Mp3Comm.playPos--;
									}
								}
								searchList.remove(mPosition);
								adapter.notifyDataSetChanged();
							}
						}
					}).setNegativeButton(android.R.string.cancel, null).create();
			return dlg;
		}
		}
		return null;
	}

	/**
	 * Puts a bitmap-less AsyncDrawable in the view first so later calls and the finished task can
	 * tell which task currently owns the view.
	 */
	public void loadBitmap(int position, ImageView imageView) {
	    if (cancelPotentialWork(position, imageView)) {
	        final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
	        task.data = position;
	        task.path = searchList.get(position).data;
	        final AsyncDrawable asyncDrawable =
	                new AsyncDrawable(getResources(), null, task);
	        imageView.setImageDrawable(asyncDrawable);
	        try{
	        	task.execute(position);
	        }catch(RejectedExecutionException rex){
	        	// Ignored
	        }
	    }
	}

	/**
	 * Returns false only when the view already has a task for the same position, so the caller
	 * skips starting a duplicate.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
	    final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

	    if (bitmapWorkerTask != null) {
	        final int bitmapData = bitmapWorkerTask.data;
	        // If bitmapData is not yet set or it differs from the new data
	        if (bitmapData != data) {
	            // Cancel previous task
	            bitmapWorkerTask.cancel(true);
	        } else {
	            // The same work is already in progress
	            return false;
	        }
	    }
	    // No task associated with the ImageView, or an existing task was
	    // cancelled
	    return true;
	}

	/**
	 * Yields null for a null view, for a drawable that is not an AsyncDrawable, or when the task
	 * behind the weak reference is gone.
	 */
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
		/**
		 * Weak so a queued task does not keep a recycled row view alive.
		 */
		private final WeakReference imageViewReference;
		/**
		 * The position and the file it loads, both taken on the UI thread before it is queued.
		 */
		private int data = 0;
		private String path;
	    public BitmapWorkerTask(ImageView iv) {
	        imageViewReference = new WeakReference(iv);
	    }

	    @Override
	    protected Bitmap doInBackground(Integer... position) {
			data = position[0];

	    	// Reads path, which loadBitmap set before execute, rather than the position argument.
	    	return Mp3Comm.getAlbumArt(path);
	    }

		@Override
	    protected void onPostExecute(Bitmap result) {
	    	// A task replaced through cancelPotentialWork must not overwrite the newer image.
	    	if(isCancelled())
	    		return;
	    	if (imageViewReference != null) {
	            ImageView imageView = (ImageView)imageViewReference.get();
	            if(result != null){
	            	// The view may have been recycled for another row since this task started; it
	            	// is updated only if this task is still attached to it.
	            	if (this == getBitmapWorkerTask(imageView)) {
	            		if(imageView != null)
	            			imageView.setImageBitmap(result);
	            	}
	            }else if(imageView != null && this == getBitmapWorkerTask(imageView)){
	            	// With no art found, one of the default images is picked by position modulo 5,
	            	// so position 7 uses entry 2.
	            	imageView.setImageBitmap(Mp3Comm.defaultImage[data % 5]);
	            }
	        }
	    }
	}

	static class AsyncDrawable extends BitmapDrawable {
	    /**
	     * Weak so the placeholder drawable does not keep a finished task alive.
	     */
	    private final WeakReference bitmapWorkerTaskReference;

	    public AsyncDrawable(Resources res, Bitmap bitmap,
	            BitmapWorkerTask bitmapWorkerTask) {
	        super(res, bitmap);
	        bitmapWorkerTaskReference =
	            new WeakReference(bitmapWorkerTask);
	    }

	    public BitmapWorkerTask getBitmapWorkerTask() {
	        return (BitmapWorkerTask)bitmapWorkerTaskReference.get();
	    }
	}

	class SongsListAdapter extends ArrayAdapter<Song> {

		public SongsListAdapter(Context context, List<Song> objects) {
			// getView inflates item_song itself rather than using a layout resource passed here.
			super(context, 0, objects);
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater.from(getContext());
			Song song = getItem(position);

			MyDataViewHolder holder;
			// A recycled row keeps its looked-up child views in the holder tag, avoiding
			// findViewById on every bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_song, null);

				holder = new MyDataViewHolder();
				holder.title = convertView.findViewById(R.id.title);
				holder.filePath = convertView.findViewById(R.id.filepath);
				holder.duration = convertView.findViewById(R.id.size);
				holder.artist = convertView.findViewById(R.id.artist);
				holder.img = convertView.findViewById(R.id.image);

				convertView.setTag(holder);
			} else {
				holder = (MyDataViewHolder) convertView.getTag();
			}

			// Even rows get the lighter background and odd rows the darker one.
			if (position % 2 == 0)
				convertView.setBackgroundColor(0xff383838);
			else
				convertView.setBackgroundColor(0xff1e1e1e);

			holder.title.setText(song.title);
			holder.filePath.setText(song.displayName);
			// Duration is in milliseconds and is passed to getDuration in whole seconds.
			holder.duration.setText(Mp3Comm.getDuration(song.duration / 1000));
			holder.artist.setText(song.artist);

			// Songs whose albumId is -10 are thumbnailed by ThumbNailMaker keyed by song id; all
			// others use this class's album-art task keyed by position.
			if(song.albumId == -10){
				ThumbNailMaker.getInstance(getContext()).loadBitmap(song.id, holder.img, song.data);
			}else{
	            loadBitmap(position, holder.img);
				holder.img.setTag(song.id);
			}

			// The range check stops an out-of-bounds read when playPos is stale or the queue is
			// empty.
			if (Mp3Comm.playPos >= 0 && Mp3Comm.playPos < Mp3Comm.playList.size()){
				// Compares file paths, so the current song is highlighted even though the lists
				// hold their own references.
				if(song.data.equals(Mp3Comm.playList.get(Mp3Comm.playPos).data)){
					holder.title.setTextColor(0xffffff00);
				} else {
					holder.title.setTextColor(0xffffffff);
				}
			} else {
				holder.title.setTextColor(0xffffffff);
			}

			return convertView;
		}
		
		class MyDataViewHolder {
	        TextView title;
	        TextView filePath;
	        TextView duration;
	        TextView artist;
				ImageView img;
	    }
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Re-filters after every edit, so results follow the text as it is typed.
		searchSongs();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
