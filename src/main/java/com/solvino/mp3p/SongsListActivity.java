package com.solvino.mp3p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Shows Mp3Comm.showList for the current folder. A tap replaces the play queue and opens the
 * player. A long press opens a per-song option dialog.
 */
public class SongsListActivity extends Activity   {
	private static final int SONG_FILE_OPTION_DLG = 1;
	private static final int FILE_DELETE_ALERT = 2;
	SongsListAdapter adapter;
	int mPosition = -1;
	static Bitmap defaultCdImage;

	// *Activity가 생성될 때 시스템이 그 onCreate() 메쏘드를 가장 먼저 실행한다.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DLog.d("onCreate");
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);                                     // title bar제거
		setContentView(R.layout.songslist); 										       // Layout 설정

		// Folder Image세팅
		ImageView image = findViewById(R.id.image);
		if( Mp3Comm.currentFldPos >= 0 ) {
			int listId = Mp3Comm.foldersList.get(Mp3Comm.currentFldPos).list_id;
			if( listId >= 0)
				image.setImageResource(R.drawable.btn_star_big_on);
			else
				image.setImageResource(R.drawable.icon_folder_off);
		} else
			image.setImageBitmap(null);

		// A failed decode is swallowed, so defaultCdImage keeps whatever it held before, which is
		// null on the first run.
		try {
			// 디폴트 CD Photo 이미지를 만든다.
			defaultCdImage = BitmapFactory.decodeResource(getResources(), R.drawable.img_cdphoto_95x95); 
		}
		catch(OutOfMemoryError e) {  }
		catch (Exception e) {  }

		final ListView listView = findViewById(R.id.list);
		listView.setFastScrollEnabled(true);

		/** ★★★★★★ ListView Making ★★★★★★★★★★★★★★★★★★★★ */
		adapter = new SongsListAdapter(this, Mp3Comm.showList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// playList 만들기
				Mp3Comm.playList.clear();
				// playList is a copy of showList's elements at tap time. Later edits to showList
				// reach the queue only where the code mirrors them explicitly, as the delete
				// handlers do.
				Mp3Comm.playList.addAll(Mp3Comm.showList);
				Mp3Comm.playPos = position;

				Intent serviceIntent = new Intent(SongsListActivity.this, Mp3Service.class);
				startService(serviceIntent);

				Intent intent = new Intent(SongsListActivity.this, Mp3MainActivity.class);             
				startActivity(intent);

				// Records which folder the queue came from. The delete handlers compare it with
				// currentFldPos to decide whether playList and playPos must be adjusted too.
				Mp3Comm.playFldPos = Mp3Comm.currentFldPos;
				SongsListActivity.this.finish();
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Must be set before showDialog, because onCreateDialog reads mPosition to pick
				// the song.
				mPosition = position;
				showDialog(SONG_FILE_OPTION_DLG);
				return true;
			}
		});

		// 폴더 버튼 기능
		Button button = findViewById(R.id.btn_fld);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SongsListActivity.this, FolderListActivity.class);            
				startActivity(intent);
				SongsListActivity.this.finish();
			}
		});

		// 지금 듣고 있는 song위치를 찾아 자동으로 가깝게 스크롤한다.
		if( Mp3Comm.currentFldPos == Mp3Comm.playFldPos ) {
			listView.setSelection(Mp3Comm.playPos - 3);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		TextView textFld = findViewById(R.id.text_fldname);  // 폴더이름세팅
		if( Mp3Comm.currentFldPos >= 0 && Mp3Comm.foldersList.size() > Mp3Comm.currentFldPos ) {
			textFld.setText(Mp3Comm.foldersList.get(Mp3Comm.currentFldPos).displayName);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case SONG_FILE_OPTION_DLG: // 파일 옵션 팝업
			// ** 다시 그리기 위하여 Dialog를 리모오브 시켜줘야 함.
			removeDialog(SONG_FILE_OPTION_DLG);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case SONG_FILE_OPTION_DLG:

			/** ★★★★★★★ 선택된 파일의 옵션 다이얼로그 ★★★★★★★★★★★★★ */

			// ● Context객체
			Context mContext = this.getApplicationContext();

			// ● 데이터: 선택된 mPosition번째 요소를 가져옴.
			final Song song = Mp3Comm.showList.get(mPosition); 

			// ● 대화상자에 출력할 View
			View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info_song, null);

			// ● 내부 항목 세팅해줌.
			TextView textView = view.findViewById(R.id.filepath);
			textView.setText(song.data);

			textView = view.findViewById(R.id.artist);
			textView.setText(song.artist);

			// ● Album Art Image를 세팅한다.
			ImageView image = view.findViewById(R.id.image);
			if( song.albumId >= 0 ) {
				if( Mp3Comm.hashMap.get(""+song.albumId) != null ) 
					loadBitmap(mPosition, image);
			}

			dialog = new AlertDialog.Builder(this)
			.setTitle(song.title)
			.setView(view)
			.setPositiveButton(R.string.play, new DialogInterface.OnClickListener() { // ● 재생버튼 동작
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					// playList 만들기
					Mp3Comm.playList.clear();
					Mp3Comm.playList.addAll(Mp3Comm.showList);
					Mp3Comm.playPos = mPosition;

					Intent serviceIntent = new Intent(SongsListActivity.this, Mp3Service.class);
					startService(serviceIntent);

					Mp3Comm.playFldPos = Mp3Comm.currentFldPos;

					// Redraws the rows so the new playing title turns yellow.
					adapter.notifyDataSetChanged();
				}
			})
			.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() { // ● 삭제버튼 동작

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// 1) 재생목록이면 DB에서 현재리스트ID + 선택된 item rowid로 삭제함.
					// 2) showList, playList에서 아이템을 삭제해줌.
					// 3) 화면 refresh 
					// 재생목록이 아니면 파일 삭제 알림팝업을 띄운다.

					// 현재리스트ID 구하기
					int nListId = -1;

					// 특수리스트(currentFldPos < 0)는 아무것도 하지 않음.
					if( Mp3Comm.currentFldPos >= 0 ) {
						// A list_id of 0 or more marks a playlist, so only the database row is
						// removed and the file stays. A negative list_id asks before deleting the
						// file itself.
						nListId = Mp3Comm.foldersList.get(Mp3Comm.currentFldPos).list_id;

						// 재생목록에서 삭제하고자 할 때
						if(nListId >= 0) {
							ProductDBHelper mDBHelper;
							SQLiteDatabase mDB;

							mDBHelper = new ProductDBHelper(getBaseContext());
							mDB = mDBHelper.getWritableDatabase();

							String query = null;
							long i = 0;

							query = "list_id=" + nListId + " and rowid=" + song.rowid;
							i = mDB.delete("songs", query, null);
							Log.d("ME", "No of Songs Deleted : " + i);

							mDB.close();
							mDBHelper.close();

							if( i > 0 ) {
								
								if( Mp3Comm.playFldPos == Mp3Comm.currentFldPos ) {
									// 현재 재생목록 변화가 생기므로 이어서 재생하도록 조절
									Mp3Comm.playList.remove(Mp3Comm.showList.get(mPosition));
									if(Mp3Comm.playPos > mPosition) Mp3Comm.playPos--;
								}	

								Mp3Comm.showList.remove(mPosition);

								adapter.notifyDataSetChanged();
							}
						} else
							showDialog(FILE_DELETE_ALERT); // ** 삭제할 것인지 물어보는 알림팝업	
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, null).create();
			break;

		case FILE_DELETE_ALERT: /** ★★★★ 완전파일삭제알림 다이얼로그 ★★★★★★★★★★★★★ */
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.delete_file)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.del_alert)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					File deleteFile = new File(Mp3Comm.showList.get(mPosition).data);
					if( deleteFile.exists() ) {
						if( deleteFile.delete() ) {
							// The MediaStore row is removed only after the file deletion
							// succeeded, addressed as the external audio URI plus the song id.
							int result = getContentResolver().delete(
									Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
											+ "/" + Mp3Comm.showList.get(mPosition).id), null, null);
							Log.d("ME", "Delete file count=" + result);


							Mp3Comm.songsList.remove(Mp3Comm.showList.get(mPosition));


							// Item삭제
							if( Mp3Comm.playFldPos == Mp3Comm.currentFldPos ) {
								// 현재 재생목록 변화가 생기므로 이어서 재생하도록 조절
								Mp3Comm.playList.remove(Mp3Comm.showList.get(mPosition));
								if(Mp3Comm.playPos > mPosition) Mp3Comm.playPos--;
							}
							Mp3Comm.showList.remove(mPosition);

							// The folder at index 0 keeps its count unchanged.
							if(Mp3Comm.currentFldPos > 0)
								Mp3Comm.foldersList.get(Mp3Comm.currentFldPos).count--;

							adapter.notifyDataSetChanged();                       
						}
					}	

				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
			break;
		} // switch
		return dialog;
	} // onCreateDialog()

	// 앨범아트를 백그라운드로 읽어 imageView에 세팅한다.
	public void loadBitmap(int position, ImageView imageView) {
		// The placeholder drawable ties the view to its task, so a recycled row can cancel or skip
		// the older load. If the executor rejects the task, the view keeps the empty placeholder.
		if (cancelPotentialWork(position, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			task.data = position;
			task.path = Mp3Comm.showList.get(position).data;
			final AsyncDrawable asyncDrawable =
					new AsyncDrawable(getResources(), null, task);
			imageView.setImageDrawable(asyncDrawable);
			try	{ task.execute(position); } 
			catch(RejectedExecutionException e) {
			}
		}
	}

	/**
	 * An empty drawable holding only a weak reference to its loading task, so the drawable does
	 * not keep the task alive.
	 */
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
	 * Returns false when the same position is already loading, avoiding a duplicate task. A task
	 * for another position is cancelled first.
	 */
	public static boolean cancelPotentialWork(int data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final int bitmapData = bitmapWorkerTask.data;
			if (bitmapData != data) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled.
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
		/**
		 * The position and the file it loads, both taken on the UI thread before it is queued.
		 */
		private int data = 0;
		private String path;

		public BitmapWorkerTask(ImageView imageView) {
			// Use a WeakReference to ensure the ImageView can be garbage collected
			imageViewReference = new WeakReference(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Integer... params) {
			data = params[0];
			return Mp3Comm.getAlbumArt(path);
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				return;
			}

			if (imageViewReference != null) {
				ImageView imageView = (ImageView) imageViewReference.get();
				// Art is applied only if the view still points at this task. When there is no art,
				// one of five defaults is chosen by position % 5 (position 7 gives
				// defaultImage[2]).
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// Change bitmap only if this process is still associated with it
				if (bitmap != null) {
					if (this == bitmapWorkerTask) {
						if (imageView != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				} else if (imageView != null && this == bitmapWorkerTask) { 
					// 앨범아트가 없으면 디폴트 이미지 중 하나로 세팅
					imageView.setImageBitmap(Mp3Comm.defaultImage[(data % 5)]);
				}

			} // if (imageViewReference != null) {
		}
	} // class BitmapWorkerTask

	// ★★★★★★★★★★★★★★★ Custom Adapter Class ★★★★★★★★★★★★★★★★★★★★★★★★★★★★★
	class SongsListAdapter extends ArrayAdapter<Song> {
		class MyDataViewHolder {
			TextView title;
			TextView filePath;
			TextView duration;
			TextView artist;
			ImageView img;
		}

		public SongsListAdapter(Context context, List<Song> objects) {
			// Resource 0 is fine because getView inflates its own rows. The list is showList
			// itself, so removals show up after notifyDataSetChanged.
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());

			MyDataViewHolder dataViewHolder = null;
			Song song = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_song, null);

				// View Holder Pattern을 적용한다.
				dataViewHolder = new MyDataViewHolder();
				dataViewHolder.title = convertView.findViewById(R.id.title);
				dataViewHolder.filePath = convertView.findViewById(R.id.filepath);
				dataViewHolder.duration = convertView.findViewById(R.id.size);
				dataViewHolder.artist = convertView.findViewById(R.id.artist);
				dataViewHolder.img = convertView.findViewById(R.id.image);

				convertView.setTag(dataViewHolder); // 홀더 생성
			} else {
				dataViewHolder = (MyDataViewHolder) convertView.getTag();
			}

			// Rows alternate between two backgrounds by position parity.
			if( (position % 2) == 0 )
				convertView.setBackgroundColor(0xff383838); // 색구분 light
			else
				convertView.setBackgroundColor(0xff1e1e1e); // 어두운 배경

			// 1. ★★★★★★★★★★★★★★★ Item Setting ★★★★★★★★★★★★★★★★★★★★★★★★★★★
			dataViewHolder.title.setText(song.title);         // Title
			dataViewHolder.filePath.setText(song.displayName);       // Display Name

			// Duration : 초단위 cal
			dataViewHolder.duration.setText(Mp3Comm.getDuration(song.duration / 1000));
			dataViewHolder.artist.setText(song.artist); // artist

			// 2. 이미지 설정하기
			// albumId가 -10이면 비디오 썸네일을 사용한다.
			if( song.albumId == -10 ) {	
				// ThumbNailMaker keys its work by song.id rather than by list position.
				ThumbNailMaker.getInstance(getContext()).loadBitmap(song.id, dataViewHolder.img, song.data);
			}
			else {	
				// Every non-video row starts an art load, whatever its albumId.
				loadBitmap(position, dataViewHolder.img);
				dataViewHolder.img.setTag(song.id);

			}

			// 현재 재생 중인 곡의 제목을 노란색으로 표시한다.
			if( Mp3Comm.playPos >= 0 && Mp3Comm.playPos < Mp3Comm.playList.size()) {
				// The title color is set on every call, because a recycled row keeps its previous
				// color.
				if((Mp3Comm.playPos == position) && (Mp3Comm.currentFldPos == Mp3Comm.playFldPos))
					dataViewHolder.title.setTextColor(0xffffff00);
				else
					dataViewHolder.title.setTextColor(0xffffffff);
			} else
				dataViewHolder.title.setTextColor(0xffffffff);

			return convertView;
		}
	} // class SongsListAdapter

} // public class SongsListActivity extends Activity
