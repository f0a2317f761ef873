package com.solvino.mp3p;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {
    private Context mContext;
    
    public ImageAdapter(Context c) {
        mContext = c;
    }

    @Override
    public int getCount() {
        return Mp3Comm.playList.size();
    }

    @Override
    public Object getItem(int i) {
        // The position serves as the item; the data itself is read straight from Mp3Comm.playList.
        return i;
    }

    @Override
    public long getItemId(int i) {
    	return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Use entity as ViewHolder
    	MyDataViewHolder holder;
    	LayoutInflater inflater = LayoutInflater.from(mContext);
    	
    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.item_gallery, null);
    		holder = new MyDataViewHolder();
    		holder.img = convertView.findViewById(R.id.albumart);
    		convertView.setTag(holder);
    	} else {
    		holder = (MyDataViewHolder) convertView.getTag();
    	}
    	
    	// Get album cover
    	Bitmap albumCover = Mp3Comm.getAlbumArt(Mp3Comm.playList.get(position).data);
    	if (albumCover == null) { // Use default cover
    		// Without album art, the shared counter Mp3Comm.index cycles through defaultImage slots 0
    		// to 4, so neighbouring covers differ. At least five default images are needed.
    		albumCover = Mp3Comm.defaultImage[Mp3Comm.index++];
    		if (Mp3Comm.index >= 5) Mp3Comm.index = 0;
    	}
    	holder.img.setImageBitmap(albumCover);

    	// size setting
    	ViewGroup.LayoutParams param = parent.getLayoutParams();
    	// Each item is square, with its side equal to the gallery's height.
    	Gallery.LayoutParams newparam = new Gallery.LayoutParams(param.height,param.height);
    	convertView.setLayoutParams(newparam); 
    	
    	return convertView;
    }
    
    class MyDataViewHolder { // Entity for data in adapter
        ImageView img;
    }
}
