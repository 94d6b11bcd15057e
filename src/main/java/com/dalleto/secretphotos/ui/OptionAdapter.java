/*
 * Binds AlbumItem entries to the icon and label of an itemaddelement row, using its own
 * ViewHolder. Rows are reused through the view tag. The items list is also handed to ArrayAdapter,
 * which supplies the item count.
 */
package com.dalleto.secretphotos.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalleto.secretphotos.R;

import java.util.ArrayList;

public class OptionAdapter extends ArrayAdapter {

    /**
     * Holds the row's two views, so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder{
        ImageView icon;
        TextView label;
    }
    private ArrayList<AlbumItem> items = new ArrayList<>();
    private LayoutInflater inflater;

    public  OptionAdapter(Context context, ArrayList<AlbumItem> items) {
        super(context, R.layout.itemaddelement, items);

        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OptionAdapter.ViewHolder holder;

        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.itemaddelement, null);
            holder = new OptionAdapter.ViewHolder();

            holder.icon = convertView.findViewById(R.id.imgMenuIcon);
            holder.label = convertView.findViewById(R.id.txtMenuItem);

            convertView.setTag(holder);
        }
        else
        {
            holder = (OptionAdapter.ViewHolder) convertView.getTag();
        }

        // Icon and label are reset on every bind, so a reused row shows only the current item.
        holder.icon.setImageResource(items.get(position).getIcon());
        holder.label.setText(items.get(position).getLabel());

        return convertView;
    }

}
