/*
 * Binds a list of FolderItem values to rows built from the selectpathelement layout, showing each
 * item's icon and name.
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

public class FolderListAdapter extends ArrayAdapter {

	private LayoutInflater inflater;
	private ArrayList<FolderItem> folders = new ArrayList<FolderItem>();
	
	public FolderListAdapter(Context context, ArrayList<FolderItem> objects) {
		
		super(context, 
				R.layout.selectpathelement, 
				objects);
    	
		// Keeps the same list the superclass was given, so changes to it are seen by both getCount
		// and getView.
		this.folders = objects;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		FolderViewHolder holder;
		
		// A new row is inflated only when no recycled view is offered; its view lookups are cached
		// in a holder stored as the view's tag, and recycled rows reuse that holder.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.selectpathelement, null);
			holder = new FolderViewHolder();
			holder.icon = convertView.findViewById(R.id.imgFolderIcon);
			holder.nameText = convertView.findViewById(R.id.txtFolderName);
			
			convertView.setTag(holder);
		} else {
			holder = (FolderViewHolder) convertView.getTag();
		}
		
		holder.icon.setImageResource(folders.get(position).getIconRes());
		holder.nameText.setText(folders.get(position).getName());
		
		return convertView;
	}
	
	static class FolderViewHolder {
		
		ImageView icon;
		TextView nameText;
	}
	
}
