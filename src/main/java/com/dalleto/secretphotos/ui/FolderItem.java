/*
 * Pairs a drawable resource id with a display name for one row shown by FolderListAdapter.
 */
package com.dalleto.secretphotos.ui;

public class FolderItem {

	private int iconRes;
	private String name;
	
	public FolderItem(int iconRes, String name) {
		
		this.iconRes = iconRes;
		this.name = name;
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	public String getName() {
		return name;
	}
}
