/*
 * Binds each DialogMenuItem to the icon and label of an itemaddelement row. Inflated rows are
 * reused through a holder stored in the view tag. The items list is passed to ArrayAdapter too, so
 * the base class reports the item count.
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

/**
 * Shows DialogMenuItem entries using the same row layout as OptionAdapter.
 */
public class MenuAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    private ArrayList<DialogMenuItem> items = new ArrayList<>();

    public MenuAdapter(Context context, ArrayList<DialogMenuItem> items) {
        super(context, R.layout.itemaddelement, items);

        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MenuAdapter.ViewHolder holder;

        // A row is inflated only when none is offered for reuse, so the two view lookups run once
        // per inflated row.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.itemaddelement, null);
            holder = new MenuAdapter.ViewHolder();

            holder.icon = convertView.findViewById(R.id.imgMenuIcon);
            holder.label = convertView.findViewById(R.id.txtMenuItem);

            convertView.setTag(holder);
        } else {
            holder = (MenuAdapter.ViewHolder) convertView.getTag();
        }

        // Both fields are set on every bind, so a reused row never keeps a previous item's icon or
        // text.
        holder.icon.setImageResource(items.get(position).getIcon());
        holder.label.setText(items.get(position).getText());

        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView label;
    }
}
