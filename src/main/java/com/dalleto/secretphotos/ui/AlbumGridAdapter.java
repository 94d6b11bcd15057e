/*
 * Grid adapter for albums: each cell shows an image, a name and an action icon. With thumbnails
 * on, getView opens PhotoDatabase, using the fake database when FakeDbPrefs says so. It takes the
 * first row of queryRecentPhotos for the album and decrypts that photo's file with the suffix th,
 * using the row's key. It then rotates and rounds the image. With thumbnails off, or when no photo
 * row exists, the item's image resource is shown. A tap on the action icon is forwarded to the
 * GridView as an item click, so the screen's item-click listener handles it.
 */
package com.dalleto.secretphotos.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleto.secretphotos.R;
import com.dalleto.secretphotos.storage.FakeDbPrefs;
import com.dalleto.secretphotos.storage.PhotoDatabase;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.BitmapTransformer;

import java.io.File;
import java.util.ArrayList;

public class AlbumGridAdapter extends ArrayAdapter {

    private ArrayList<AlbumListItem> albums = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Folder of encrypted files. Thumbnail paths are built as folderPath, separator,
     * encryptedname, then th.
     */
    private String folderPath = "";
    private boolean showThumbnails = true;
    Context context;

    public AlbumGridAdapter(Context context, ArrayList<AlbumListItem> albums, String folderPath, boolean showThumbnails) {
        super(context, R.layout.itemalbumgrid, albums);
        this.albums = albums;
        inflater = LayoutInflater.from(context);
        this.folderPath = folderPath;
        this.context = context;
        this.showThumbnails = showThumbnails;
    }

    /**
     * Opens and closes its own database connection on every call. getView calls it for each cell
     * it binds, so scrolling repeats the query and the decryption on the UI thread.
     */
    private Bitmap loadThumbnail(long albumId) {

        Bitmap thumbnail = null;

        PhotoDatabase dbHelper = new PhotoDatabase(context, FakeDbPrefs.isFakeDbActive(context));
        dbHelper.open();

        Cursor c = dbHelper.queryRecentPhotos(albumId);

        // Only the first row is used. An album with no rows returns null, and getView falls back
        // to the item's image resource.
        if (c.moveToFirst()) {
            String encryptedFilePath = folderPath + File.separator + c.getString(c.getColumnIndex("encryptedname"));
            String encryptionKey = c.getString(c.getColumnIndex("encryptionkey"));

            BitmapLoader loader = new BitmapLoader();
            // Example: folderPath "f" and encryptedname "abc" read the file f/abcth.
            thumbnail = loader.decryptToBitmap(encryptedFilePath + "th", encryptionKey);

            int rotation = c.getInt(c.getColumnIndex("rotation"));

            BitmapTransformer transformer = new BitmapTransformer();
            thumbnail = transformer.rotateBitmap(thumbnail, rotation);
        }

        // Reached on both branches, so each call leaves no open cursor or database.
        c.close();
        dbHelper.close();

        return thumbnail;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Uses AlbumListAdapter's holder class; its description field is never set here.
        AlbumListAdapter.ViewHolder holder;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.itemalbumgrid, null);
            holder = new AlbumListAdapter.ViewHolder();

            holder.image = convertView.findViewById(R.id.imgAlbumImage);
            holder.name = convertView.findViewById(R.id.txtAlbumName);
            holder.action = convertView.findViewById(R.id.imgAlbumAction);

            convertView.setTag(holder);
        } else {
            holder = (AlbumListAdapter.ViewHolder) convertView.getTag();
        }

        if(showThumbnails) {

            Bitmap thumbnail = loadThumbnail(albums.get(position).getId());

            if(thumbnail != null) {
                BitmapTransformer transformer = new BitmapTransformer();
                // Corner radius 10, the same as in the list and photo adapters.
                thumbnail = transformer.roundCorners(thumbnail, 10);

                holder.image.setImageBitmap(thumbnail);
            } else {
                holder.image.setImageResource(albums.get(position).getImageRes());
            }
        } else {
            holder.image.setImageResource(albums.get(position).getImageRes());
        }

        holder.name.setText(albums.get(position).getName());

        // Album id 1 never gets an action button. Views are recycled, so a cell that held
        // album 1 shows the button again when reused for another album.
        if(albums.get(position).getId() != 1) {
            holder.action.setEnabled(true);
            holder.action.setVisibility(View.VISIBLE);
            holder.action.setImageResource(albums.get(position).getActionIcon());
            // A new listener is attached on each bind and captures the current position, so a
            // recycled cell reports its new position.
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((GridView) parent).performItemClick(v, position, 0L);
                }
            });
        } else {
            holder.action.setEnabled(false);
            holder.action.setVisibility(View.GONE);
        }
        return convertView;
    }
}
