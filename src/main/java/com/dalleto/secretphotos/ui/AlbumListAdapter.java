/*
 * List adapter for albums: each row shows an image, a name, a description and an action icon. With
 * thumbnails on, getView looks up the album's first recent photo through PhotoDatabase, using the
 * fake database when FakeDbPrefs is active. It decrypts that photo's th file with the stored key,
 * rotates it and rounds its corners. It falls back to the item's image resource when thumbnails
 * are off or no row exists. A tap on the action icon is forwarded to the ListView as an item
 * click, so one item-click listener handles both row and icon taps.
 */
package com.dalleto.secretphotos.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalleto.secretphotos.R;
import com.dalleto.secretphotos.storage.FakeDbPrefs;
import com.dalleto.secretphotos.storage.PhotoDatabase;
import com.dalleto.secretphotos.util.BitmapLoader;
import com.dalleto.secretphotos.util.BitmapTransformer;

import java.io.File;
import java.util.ArrayList;

public class AlbumListAdapter extends ArrayAdapter {

    /**
     * Also used by AlbumGridAdapter; description is filled only by this adapter.
     */
    static class ViewHolder {
        ImageView image;
        TextView name;
        TextView description;
        ImageView action;
    }

    private ArrayList<AlbumListItem> albums = new ArrayList<>();
    private LayoutInflater inflater;
    private String folderPath = "";
    private boolean showThumbnails = true;
    Context context;

    public AlbumListAdapter(Context context, ArrayList<AlbumListItem> albums, String folderPath, boolean showThumbnails) {
        super(context, R.layout.itemalbumlist, albums);
        this.albums = albums;
        inflater = LayoutInflater.from(context);
        this.folderPath = folderPath;
        this.context = context;
        this.showThumbnails = showThumbnails;
    }

    /**
     * Each call opens its own PhotoDatabase and closes it before returning. A bound row therefore
     * costs one query and one decryption, repeated whenever the row is rebound while scrolling.
     */
    private Bitmap loadThumbnail(long albumId) {

        Bitmap thumbnail = null;

        PhotoDatabase dbHelper = new PhotoDatabase(context, FakeDbPrefs.isFakeDbActive(context));
        dbHelper.open();

        Cursor c = dbHelper.queryRecentPhotos(albumId);

        // An album with no photo rows skips decryption, so null is returned and the row shows the
        // item's image resource.
        if (c.moveToFirst()) {
            String encryptedFilePath = folderPath + File.separator + c.getString(c.getColumnIndex("encryptedname"));
            String encryptionKey = c.getString(c.getColumnIndex("encryptionkey"));

            BitmapLoader loader = new BitmapLoader();
            // The thumbnail file is the encrypted file's name with th appended, e.g. f/abc becomes
            // f/abcth.
            thumbnail = loader.decryptToBitmap(encryptedFilePath + "th", encryptionKey);

            int rotation = c.getInt(c.getColumnIndex("rotation"));

            BitmapTransformer transformer = new BitmapTransformer();
            thumbnail = transformer.rotateBitmap(thumbnail, rotation);
        }

        // Closing on both paths keeps repeated binds from leaking cursors or connections.
        c.close();
        dbHelper.close();

        return thumbnail;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.itemalbumlist, null);
            holder = new ViewHolder();

            holder.image = convertView.findViewById(R.id.imgAlbumImage);
            holder.name = convertView.findViewById(R.id.txtAlbumName);
            holder.description = convertView.findViewById(R.id.txtAlbumDescription);
            holder.action = convertView.findViewById(R.id.imgAlbumAction);

            convertView.setTag(holder);
        } else {
            // A recycled row carries its holder in the tag, so the view lookups run once per
            // inflated row.
            holder = (ViewHolder) convertView.getTag();
        }

        if(showThumbnails) {

            Bitmap thumbnail = loadThumbnail(albums.get(position).getId());

            if(thumbnail != null) {
                BitmapTransformer transformer = new BitmapTransformer();
                // Rounding is applied after rotation inside loadThumbnail, with a radius of 10.
                thumbnail = transformer.roundCorners(thumbnail, 10);

                holder.image.setImageBitmap(thumbnail);
            } else {
                holder.image.setImageResource(albums.get(position).getImageRes());
            }
        } else {
            holder.image.setImageResource(albums.get(position).getImageRes());
        }

        holder.name.setText(albums.get(position).getName());
        // Set on every bind because a recycled row still shows the previous album's description.
        holder.description.setText(albums.get(position).getDescription());

        // Id 1 gets no action; rows are recycled, so the other albums show theirs again.
        if(albums.get(position).getId() != 1) {
            holder.action.setEnabled(true);
            holder.action.setVisibility(View.VISIBLE);
            holder.action.setImageResource(albums.get(position).getActionIcon());
            // Each bind attaches a new listener holding the current position, so the click reports
            // the row now displayed and not the row's earlier album.
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ListView) parent).performItemClick(v, position, 0L);
                }
            });
        } else {
            holder.action.setEnabled(false);
            holder.action.setVisibility(View.GONE);
        }
        return convertView;
    }
}
