/*
 * Shows the playlists in Mp3Comm.playlistList and lets the user add the current song to one with a
 * tap, rename or delete one with a long press, or create a new one with a button. Each handler
 * opens a writable database through ProductDBHelper, runs one change on the "playlist" or "songs"
 * table, and closes it. On success it then updates the shared lists (playlistList and
 * Mp3Comm.foldersList) and Mp3Comm.playFldPos so the screen and the rest of the player stay in
 * step. The handlers look up Mp3Comm.foldersList by the row position of playlistList, so both
 * lists must hold the same playlists in the same order from index 0.
 */
package com.solvino.mp3p;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PlayListActivity extends Activity {
	PlayListAdapter 	adapter;

    /**
     * Set to the same list object as Mp3Comm.playlistList in onCreate, so adding or removing here
     * also changes that shared list.
     */
    ArrayList<Folder> 	playlistList;
    ProductDBHelper 	mHelper;
    public SQLiteDatabase 	db;
    public SQLiteDatabase 	mDb;
    public Cursor 		cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playlist);

		playlistList = Mp3Comm.playlistList;
        final ListView listView = findViewById(R.id.list);
        listView.setFastScrollEnabled(true);      
        
        adapter = new PlayListAdapter(this, playlistList);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){  
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        	// A negative playPos means no current song, so a tap does nothing and the screen stays
        	// open.
        	if( Mp3Comm.playPos < 0 ) return;
        	Song song = Mp3Comm.playList.get(Mp3Comm.playPos);	// Current Playing
	        mHelper = new ProductDBHelper(getBaseContext());
	        mDb = mHelper.getWritableDatabase();
	        ContentValues values = new ContentValues();
	        // Links the new song row to the tapped playlist, whose list_id is that playlist's
	        // rowid.
	        values.put("list_id",      Mp3Comm.foldersList.get( position ).list_id);
	        values.put("data",         song.data);
	        // insertOrThrow throws on failure, so the close calls, the toast and finish() below
	        // are then skipped.
	        long result = mDb.insertOrThrow("songs", null, values);
	        Log.d("ME", "insert result = " + result + ":" + song.data);
	        mDb.close();
	        mHelper.close();

	        Toast.makeText(getBaseContext(), getResources().getString(R.string.added_playlist), Toast.LENGTH_SHORT).show();
	        finish();
        }
        });
        
        // Update / Delete (Edit name/Delete)
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick( AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(PlayListActivity.this)
				.setTitle(getResources().getString(R.string.playlist))
				.setItems(R.array.sel_playlist_options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("ME", "Selected=" + which);    	        				    	        				
						// which is the index chosen from sel_playlist_options: 0 renames the
						// playlist and any other index deletes it.
						if( which == 0 ) { // Update Playlist name
					        final Folder fld = Mp3Comm.foldersList.get( position );
							final View textEntryView = LayoutInflater.from(PlayListActivity.this).inflate(R.layout.new_playlist_edit, null);
							((EditText)textEntryView.findViewById(R.id.edit)).setText(fld.displayName);
							new AlertDialog.Builder(PlayListActivity.this)
									.setTitle(getResources().getString(R.string.new_playlist)).setView(textEntryView).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
							    	        String newName = ((EditText)textEntryView.findViewById(R.id.edit)).getText().toString();
									        mHelper = new ProductDBHelper(getBaseContext());
									        mDb = mHelper.getWritableDatabase();
									        ContentValues values = new ContentValues();
									        values.put("list_name", newName);
									        // The playlist table is keyed by rowid, the same value
									        // stored as list_id in Folder and in the songs table.
									        String where = "rowid=" + fld.list_id;
									        long result = mDb.update("playlist", values, where, null);
									        Log.d("ME", "update result = " + result + ":" + newName);
									        mDb.close();
									        mHelper.close();
									        
									        // The shown name changes only when the update hit a
									        // row, so a failed rename leaves the list as it was.
									        if( result > 0L ) {
									        	fld.displayName = newName;
									        	adapter.notifyDataSetChanged();
									        }
									    }
									}).setNegativeButton(getResources().getString(R.string.cancel), null).create().show();
						}
						else {
							// Delete songs from playlist /Delete Playlist
							mHelper = new ProductDBHelper(getBaseContext());
					        mDb = mHelper.getWritableDatabase();
					        String where = "list_id=" + Mp3Comm.foldersList.get( position ).list_id;
					        // Removes the playlist's songs before the playlist row, so no song row
					        // is left pointing at a deleted list_id.
					        long result = mDb.delete("songs", where, null);
					        Log.d("ME", "No of Songs Deleted : " + result);
							where = "rowid=" + Mp3Comm.foldersList.get( position ).list_id;
					        result = mDb.delete("playlist", where, null);
					        Log.d("ME", "delete result = " + result);
					        mDb.close();
					        mHelper.close();

					        // result now holds the playlist rows deleted; the in-memory entries
					        // are removed only if the playlist row is gone.
					        if( result > 0 ) { // Delete Playlist
					        	Mp3Comm.foldersList.remove( position ); // Fix Folder List
					        	playlistList.remove( position ); // Update Playlist
					        	adapter.notifyDataSetChanged();
					        	// Keeps playFldPos on the same folder after the removal. For
					        	// example, with folder 3 playing and folder 1 deleted, it becomes
					        	// 2. Deleting the playing folder sets it to -1.
					        	if( Mp3Comm.playFldPos > position ) 		Mp3Comm.playFldPos--;
					        	else if( Mp3Comm.playFldPos == position )	Mp3Comm.playFldPos = -1;
					        }
						}
					}
				}).create().show();
				// Returning true consumes the long press, so the tap listener does not also fire.
				return true;
			}
		});
    
        // New Play List
        findViewById(R.id.btn_newplaylist).setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				final View textEntryView = LayoutInflater.from(PlayListActivity.this).inflate(R.layout.new_playlist_edit, null);
				final AlertDialog dialog = new AlertDialog.Builder(PlayListActivity.this)
					.setTitle(getResources().getString(R.string.new_playlist)).setView(textEntryView).setPositiveButton(getResources().getString(R.string.ok), null).setNegativeButton(getResources().getString(R.string.cancel), null).create();

				// The dialog must be shown first because getButton returns the button only after
				// show().
				dialog.show();
	            // Replaces the default button handler, so the dialog stays open when the name is
	            // empty and closes only through dismiss() below.
	            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
	            	public void onClick(View view) {
	    				String newFolder = ((EditText)textEntryView.findViewById(R.id.edit)).getText().toString().trim();
	    				// trim() means a name made only of spaces counts as empty and is rejected.
	    				if( newFolder.length() == 0 ) {
	    					Toast.makeText(PlayListActivity.this, R.string.enter_name, Toast.LENGTH_LONG).show();
	    					return;
	    				}

				        mHelper = new ProductDBHelper(getBaseContext());
				        mDb = mHelper.getWritableDatabase();
				        ContentValues values = new ContentValues();
				        values.put("list_name",     newFolder);
				        long result = mDb.insertOrThrow("playlist", null, values);
				        Log.d("ME", "insert result = " + result + ":" + newFolder);
				        mDb.close();
				        mHelper.close();
				        
				        // insertOrThrow returns the new rowid, which becomes the playlist's
				        // list_id.
				        if( result > 0 ) {
				        	Folder fld = new Folder(newFolder, newFolder);
				        	fld.list_id = (int)result;
				        	playlistList.add( fld );
				        	adapter.notifyDataSetChanged();
				        	// Shows the list again in case onCreate hid it because there were no
				        	// playlists.
				        	listView.setVisibility(View.VISIBLE);
				        	findViewById(R.id.img_nomedia).setVisibility(View.GONE);
				        	findViewById(R.id.text_nomedia).setVisibility(View.GONE);

				        	// Add to Mp3Comm.foldersList
				        	for( int i=0; i<Mp3Comm.foldersList.size(); i++ ) {
				        		// A negative list_id marks a header entry, so the new playlist
				        		// goes just before the first header. If playFldPos is at or past
				        		// that index, it moves up by one: with the header at 2 and folder
				        		// 4 playing, it becomes 5.
				        		if( Mp3Comm.foldersList.get( i ).list_id < 0 ) {		// Type Header (Playlist)
				        			Mp3Comm.foldersList.add(i,  fld);
				        			if( i <= Mp3Comm.playFldPos ) Mp3Comm.playFldPos++;
				        			break;
				        		}
				        	}
				        }
				        
	                    dialog.dismiss();
	            	}
	            });
        	}});

		// If there are no playlists, show the image and text
		if (playlistList.size() == 0) {
			// With no playlists, the list is replaced by the no-media image and text until the
			// first playlist is created.
			listView.setVisibility(View.GONE);
			findViewById(R.id.img_nomedia).setVisibility(View.VISIBLE );
			findViewById(R.id.text_nomedia).setVisibility(View.VISIBLE );
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	// Adapter 클래스. ArrayAdapter를 상속받음
	class PlayListAdapter extends ArrayAdapter<Folder> {
	
		// 생성자
		public PlayListAdapter(Context context, List<Folder> playlistList) {
			// Passes resource 0 because getView inflates its own row layout and never uses the one
			// ArrayAdapter would.
			super(context, 0, playlistList);
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			LayoutInflater inflater = LayoutInflater.from( getContext() );
			MyDataViewHolder holder;
			final Folder fld = getItem(position);
		
			// null인 경우는 맨 처음 한번만
			if (convertView == null) {
				// Inflates a row only when there is no recycled view. The star icon is the same on
				// every row, so it is set only here.
				convertView = inflater.inflate(R.layout.item_folder, null);
				ImageView iconChk = convertView.findViewById(R.id.image);
				iconChk.setImageResource(R.drawable.btn_star_big_on);
				
				holder = new MyDataViewHolder();
				holder.tvTitle = convertView.findViewById(R.id.title);
				holder.tvCount = convertView.findViewById(R.id.count2);
				holder.tvSpace = convertView.findViewById(R.id.text_space);
				// Stores the holder in the view's tag so recycled rows skip the findViewById
				// lookups.
				convertView.setTag(holder);
			} else {
				holder = (MyDataViewHolder)convertView.getTag();
			}
			
			// Alternates row shading by position parity. It is set on every call because a
			// recycled view still has the colour of its previous position.
			if( position%2 == 0 )	convertView.setBackgroundColor(0xFF383838);
			else					convertView.setBackgroundColor(0xFF1E1E1E);
		
			holder.tvTitle.setText( fld.displayName );
			// Clears the count field, since a recycled row may still hold text from an earlier
			// use.
			holder.tvCount.setText("" );
			return convertView;
		}
		
		/**
		 * Caches a row's text views, found once when the row is inflated.
		 */
		class MyDataViewHolder {
			TextView tvTitle;
			TextView tvCount;
			TextView tvSpace;
        }
	}	
}
