/*
 * Lists the shared Mp3Comm.foldersList, then fills Mp3Comm.showList and opens SongsListActivity
 * when a row is tapped. A row with a negative list_id is a disk folder, and its songs are taken
 * from Mp3Comm.songsList by parent path. Any other row is a favourite list, read from the songs
 * table and matched back to songsList by path. Mp3Comm.currentFldPos records the tapped row and
 * sets the scroll position when the screen is next created. Mp3Comm.playFldPos marks which row is
 * drawn highlighted.
 */
package com.solvino.mp3p;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class FolderListActivity extends Activity {
	FolderListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DLog.d("onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.folderlist);

		ListView listView = findViewById(R.id.list);
		listView.setFastScrollEnabled(true);
		// ArrayAdapter keeps a reference to the shared list itself, so the rows show
		// Mp3Comm.foldersList directly.
		adapter = new FolderListAdapter(this, Mp3Comm.foldersList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView,
					int currentFldPos, long itemId) {

				// list clear old data
				Mp3Comm.showList.clear();

				// A negative list_id (the Folder constructors default it to -1) selects the folder
				// branch; any other value is a favourite list id.
				int list_id = Mp3Comm.foldersList.get(currentFldPos).list_id;
				Mp3Comm.currentFldPos = currentFldPos;

				if (list_id < 0) {
					String data = Mp3Comm.foldersList.get(currentFldPos).data;

					for (int i = 0; i < Mp3Comm.songsList.size(); i++) {
						Song song = Mp3Comm.songsList.get(i);
						// The parent path is everything before the last '/', so
						// "/sdcard/Music/a.mp3" matches the folder "/sdcard/Music". Songs in
						// subfolders do not match, and each song.data must contain a '/'.
						if (song.data.substring(0,
								song.data.lastIndexOf("/")).equals(data)) {
							Mp3Comm.showList.add(song);
						}
					}
				} else {
					// favorite list
					ProductDBHelper dbHelper = new ProductDBHelper(
							getBaseContext());
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					// list_id is an int joined straight into the SQL. Rows with equal position
					// keep rowid order.
					Cursor cursor = db.rawQuery("SELECT rowid, data FROM songs"
							+ " WHERE list_id = " + list_id
							+ " ORDER BY position, rowid ", null);
					// The activity then deactivates and closes the cursor along with its own
					// lifecycle.
					startManagingCursor(cursor);

					while (cursor.moveToNext()) {
						if (cursor.isFirst()) {
							cursor.moveToFirst();
						}
						String data = cursor.getString(cursor
								.getColumnIndexOrThrow("data"));

						// Every song in songsList whose path equals this row's data is added with
						// the row's rowid. A path absent from songsList adds nothing, so showList
						// follows the query order.
						for (int i = 0; i < Mp3Comm.songsList.size(); i++) {
							Song song = Mp3Comm.songsList.get(i);
							if (data.equals(Mp3Comm.songsList.get(i).data)) {
								song.rowid = cursor.getInt(cursor
										.getColumnIndexOrThrow("rowid"));
								Log.d("ME","song rowid="+song.rowid);
								Mp3Comm.showList.add(song);
							}
						}
					}
				}

				Intent intent = new Intent(FolderListActivity.this,
						SongsListActivity.class);
				startActivity(intent);
			}
		});

		// With no folders at all, the list is hidden and the no-media image and text are shown
		// instead.
		if (Mp3Comm.foldersList.size() == 0) {
			listView.setVisibility(View.GONE);
			findViewById(R.id.img_nomedia).setVisibility(View.VISIBLE);
			findViewById(R.id.text_nomedia).setVisibility(View.VISIBLE);
		}

		// set pos
		if (Mp3Comm.currentFldPos > 0) {
			// This scrolls so the last tapped folder sits about five rows below the top; for
			// example, currentFldPos 12 selects row 7.
			listView.setSelection(Mp3Comm.currentFldPos - 5);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	class FolderListAdapter extends ArrayAdapter<Folder> {

		public FolderListAdapter(Context context, List<Folder> objects) {
			super(context, 0, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyDataViewHolder holder;
			LayoutInflater inflater = LayoutInflater.from(getContext());
			Folder item = getItem(position);

			// Each row layout is inflated only once; later calls reuse it and get its views from
			// the holder stored in the tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_folder, null);
				holder = new MyDataViewHolder();
				holder.tvTitle = convertView.findViewById(R.id.title);
				holder.tvCount = convertView.findViewById(R.id.count2);
				holder.tvSpace = convertView.findViewById(R.id.text_space);
				holder.image = convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (MyDataViewHolder) convertView.getTag();
			}

			// Even rows get the lighter grey and odd rows the darker one, giving striped rows.
			if (position % 2 == 0) {
				convertView.setBackgroundColor(0xFF383838);
			} else {
				convertView.setBackgroundColor(0xFF1E1E1E);
			}

			// display name
			holder.tvTitle.setText(item.displayName.substring(item.displayName
					.lastIndexOf("/") + 1));
			// Only the part after the last '/' is shown, so "/sdcard/Music/Rock" shows "Rock".
			holder.tvCount.setText(Integer.toString(item.count));

			// tree view
			String sptree = "";
			// One " . " is added per depth level, so depths 2 gives " .  . " as the indent.
			for (int i = 0; i < item.depths; i++) {
				sptree += " . ";
			}
			holder.tvSpace.setText(sptree);

			// current pos
			if (Mp3Comm.playFldPos >= 0
					&& Mp3Comm.playFldPos < Mp3Comm.foldersList.size()) {
				// The playing folder's row turns yellow and the others white. If playFldPos is out
				// of range, colours stay as the recycled view had them.
				if (Mp3Comm.playFldPos == position) {
					holder.tvTitle.setTextColor(0xFFFFFF00);
					holder.tvCount.setTextColor(0xFFFFFF00);
				} else {
					holder.tvTitle.setTextColor(0xFFFFFFFF);
					holder.tvCount.setTextColor(0xFFFFFFFF);
				}
			}

			// folder list or favorite
			if (Mp3Comm.foldersList.get(position).list_id < 0) {
				holder.image.setImageResource(R.drawable.fld_selector);
			} else {
				// Favourite lists show a star and a blank count instead of the song number.
				holder.image.setImageResource(R.drawable.btn_star_big_on);
				holder.tvCount.setText("");
			}

			return convertView;
		}

		/**
		 * Caches one row's views so getView avoids repeated findViewById calls.
		 */
		class MyDataViewHolder {
			TextView tvTitle;
			TextView tvCount;
			TextView tvSpace;
			ImageView image;
		}

	}
}
