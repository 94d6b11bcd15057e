/*
 * Grid adapter for photos. Unlike the album adapters, each PhotoItem already holds its encrypted
 * name, key and rotation, so getView decrypts the photo's th file without a database query. It
 * then rotates the image and rounds its corners. When thumbnails are off or decryption gives null,
 * it shows the item's image resource. A tap on the action icon is forwarded to the GridView as an
 * item click.
 */
package com.dalleto.secretphotos.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleto.secretphotos.R;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.BitmapTransformer;

import java.io.File;
import java.util.ArrayList;

public class PhotoGridAdapter extends ArrayAdapter {

    private ArrayList<PhotoItem> photos = new ArrayList<>();
    private LayoutInflater inflater;
    private String folderPath;
    private boolean showThumbnails = true;

    public PhotoGridAdapter(Context context, ArrayList<PhotoItem> photos, String folderPath, boolean showThumbnails) {
        super(context, R.layout.itemphotogrid, photos);
        this.photos = photos;
        this.folderPath = folderPath;
        inflater = LayoutInflater.from(context);
        this.showThumbnails = showThumbnails;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Uses PhotoListAdapter's holder class.
        PhotoListAdapter.PhotoViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.itemphotogrid, null);
            holder = new PhotoListAdapter.PhotoViewHolder();

            holder.photoImage = convertView.findViewById(R.id.imgPhotoImage);
            holder.nameText = convertView.findViewById(R.id.txtPhotoName);
            holder.actionIcon = convertView.findViewById(R.id.imgPhotoAction);

            convertView.setTag(holder);
        } else {
            holder = (PhotoListAdapter.PhotoViewHolder) convertView.getTag();
        }

        if(showThumbnails) {
            // Example: folderPath "f" and encrypted name "abc" decrypt f/abcth.
            String encryptedFilePath = folderPath + File.separator + photos.get(position).getEncryptedName();
            String encryptionKey = photos.get(position).getEncryptionKey();

            BitmapLoader loader = new BitmapLoader();
            Bitmap thumbnail = loader.decryptToBitmap(encryptedFilePath + "th", encryptionKey);

            // Rotation and rounding run only on a decoded bitmap; null falls back to the item's
            // resource.
            if(thumbnail != null) {
                int rotation = photos.get(position).getRotation();

                BitmapTransformer transformer = new BitmapTransformer();
                thumbnail = transformer.rotateBitmap(thumbnail, rotation);
                thumbnail = transformer.roundCorners(thumbnail,  10);

                holder.photoImage.setImageBitmap(thumbnail);
            } else {
                holder.photoImage.setImageResource(photos.get(position).getImageResource());
            }
        } else {
            // With thumbnails off, no file is read at all.
            holder.photoImage.setImageResource(photos.get(position).getImageResource());
        }

        holder.nameText.setText(photos.get(position).getName());

        // No photo is excluded, so the action icon is set on every cell, unlike the album
        // adapters' id 1 case.
        holder.actionIcon.setImageResource(photos.get(position).getActionIcon());
        // A new listener is attached per bind with the current position, so a reused cell reports
        // the photo it now shows.
        holder.actionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GridView) parent).performItemClick(v, position, 0L);
            }
        });

        return convertView;
    }
}
