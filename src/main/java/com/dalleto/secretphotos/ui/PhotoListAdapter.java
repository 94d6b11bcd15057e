/*
 * Binds PhotoItem values to rows of the itemphotolist layout, showing a thumbnail, the name, a
 * formatted size and an action icon. When thumbnails are enabled, each bind decrypts the file
 * named by basePath, the encrypted name and a "th" suffix, then rotates it and rounds its corners.
 * When thumbnails are off, or decryption yields null, the item's stock drawable is shown instead.
 * Clicks on the action icon are reported as clicks on the whole row of the ListView parent.
 */
package com.dalleto.secretphotos.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalleto.secretphotos.R;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.BitmapTransformer;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class PhotoListAdapter extends ArrayAdapter {
	
	private LayoutInflater inflater;
	private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
	/**
	 * Folder holding the encrypted files; joined with File.separator to each encrypted name.
	 */
	private String basePath = "";
	private Context context = null;
	private boolean useThumbnails = true;
	
	public PhotoListAdapter(Context context, ArrayList<PhotoItem> objects, String basePath, boolean useThumbnails) {
		
		super(context, R.layout.itemphotolist, objects);
		
		this.photos = objects;
		inflater = LayoutInflater.from(context);
		this.basePath = basePath;
		this.context = context;
		this.useThumbnails = useThumbnails;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		
		PhotoViewHolder holder;
		
		// Inflates a row only when no recycled view is given, caching its four child views in a
		// holder kept as the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.itemphotolist, null);
			
			holder = new PhotoViewHolder();
			holder.photoImage = convertView.findViewById(R.id.imgPhotoImage);
			holder.nameText = convertView.findViewById(R.id.txtPhotoName);
			holder.descriptionText = convertView.findViewById(R.id.txtPhotoDescription);
			holder.actionIcon = convertView.findViewById(R.id.imgPhotoAction);
			
			convertView.setTag(holder);
		} else {
			holder = (PhotoViewHolder) convertView.getTag();
		}
		
		//Load the photo thumbnail if thumbnails are enabled
		if (useThumbnails) { 
			//load the thumbnail
			String path = basePath + File.separator + photos.get(position).getEncryptedName();
			// The thumbnail is read from the encrypted name with "th" appended, decoded on the UI
			// thread for every bind.
			String encryptionKey = photos.get(position).getEncryptionKey();
			Bitmap currentThumb = new BitmapLoader().decryptToBitmap(path + "th", encryptionKey);
			
			if (currentThumb != null) {
				//check rotation and fix if necesary
				int rotation = photos.get(position).getRotation();
				Bitmap rotatedBitmap = new BitmapTransformer().rotateBitmap(currentThumb, rotation);
				
				// Corners are rounded after rotation, on the rotated bitmap, with a radius
				// argument of 10.
				rotatedBitmap = new BitmapTransformer().roundCorners(rotatedBitmap, 10);
				
				holder.photoImage.setImageBitmap(rotatedBitmap);
			} else {
				//stock image if thumbnail is not available
				holder.photoImage.setImageResource(photos.get(position).getImageResource());
			} 
		} else {
			//no thumbnail use static image
			holder.photoImage.setImageResource(photos.get(position).getImageResource());
		}
		
		//size format
		long size = photos.get(position).getSize();
				
		// The pattern comes from a string resource and the stored size is formatted without
		// conversion, then the unit label resource is appended after a space.
		String toDisplaySize = new DecimalFormat(context.getString(R.string.photo_size_format)).format(size);
		toDisplaySize = toDisplaySize + " " + context.getString(R.string.action_info_photo_message_kb);
		
		holder.descriptionText.setText(toDisplaySize);
		holder.nameText.setText(photos.get(position).getName());
		holder.actionIcon.setImageResource(photos.get(position).getActionIcon());
		
		// A new listener is set on every bind because a recycled row's icon would otherwise still
		// report its previous position.
		holder.actionIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//redirect click from image to the list item
	            ((ListView) parent).performItemClick(v, position, 0);
			}
		});
		
		return convertView;
	} 

	static class PhotoViewHolder {
		
		ImageView photoImage;
		TextView nameText;
		TextView descriptionText;
		ImageView actionIcon;
	}
}
