/*
 * Carries the fields of one photo that PhotoListAdapter needs to draw a list row: ids, names,
 * decryption inputs, size, dimensions, rotation and the two icon resources.
 */
package com.dalleto.secretphotos.ui;

public class PhotoItem {

	private long id;
	/**
	 * Drawable shown in place of the decrypted thumbnail when thumbnails are off or cannot be
	 * loaded.
	 */
	private int imageResource;
	private String name;			
	private String originalType;
	private String encryptedName;
	/**
	 * Passed with encryptedName to the thumbnail decryption in PhotoListAdapter.
	 */
	private String encryptionKey;
	private long size;
	/**
	 * Applied to the decoded thumbnail before it is displayed.
	 */
	private int rotation;
	private int width;
	private int height;
	/**
	 * Stored as given; nothing in this class converts or formats it.
	 */
	private long dateAdded;
	private int mediaType;
	/**
	 * Drawable for the row's action icon, whose clicks PhotoListAdapter forwards to the list item.
	 */
	private int actionIcon;
			
	/**
	 * encryptionPath and albumId are accepted but not stored.
	 */
	public PhotoItem(long id, int imageResource, String name, String originalType, 
			String encryptedName, String encryptionPath, String encryptionKey, 
			long size, int width, int height, long dateAdded, int mediaType, int rotation, 
			long albumId, int actionIcon) {
		
		this.id = id;		
		this.imageResource = imageResource;	
		this.name = name;			
		this.originalType = originalType;
		this.encryptedName = encryptedName;
		this.encryptionKey = encryptionKey;
		this.size = size;
		this.width = width;
		this.height = height;
		this.dateAdded = dateAdded;
		this.mediaType = mediaType;
		this.rotation = rotation;
		this.actionIcon = actionIcon;
	}
	
	public int getActionIcon() {
		return actionIcon;
	}
	
	public long getDateAdded() {
		return dateAdded;
	}
	
	public int getMediaType() {
		return mediaType;
	}

	public String getEncryptedName() {
		return encryptedName;
	}
	
	public String getEncryptionKey() {
		return encryptionKey;
	}
	
	public int getHeight() {
		return height;
	}

	public int getImageResource() {
		return imageResource;
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getOriginalType() {
		return originalType;
	}
	
	public int getRotation() {
		return rotation;
	}
	
	public long getSize() {
		return size;
	}
	
	public int getWidth() {
		return width;	
	}
}
