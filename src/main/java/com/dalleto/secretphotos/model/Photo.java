package com.dalleto.secretphotos.model;

/**
 * One row of the photos table; the import constructor leaves the id at 0 and the rename
 * constructor holds only the id and the new name.
 */
public class Photo {

	private long photoId;
	private String originalName;
	private String originalType;
	private String encryptedName;
	private String encryptionPath;
	private String encryptionKey;
	private long size;
	private int width;
	private int height;
	private long dateAdded;
	private int mediaType;
	private int rotation;
	private long albumId;
	
	public Photo(long photoId, String originalName, String originalType, String encryptedName,
			String encryptionPath, String encryptionKey, long size, int width, int height,
			long dateAdded, int mediaType, int rotation, long albumId) {
		
		this(originalName, originalType, encryptedName, encryptionPath, encryptionKey, size,
				width, height, dateAdded, mediaType, rotation, albumId);
		this.photoId = photoId;
	}
	
	public Photo(String originalName, String originalType, String encryptedName,
			String encryptionPath, String encryptionKey, long size, int width, int height,
			long dateAdded, int mediaType, int rotation, long albumId) {
		
		this.originalName = originalName;
		this.originalType = originalType;
		this.encryptedName = encryptedName;
		this.encryptionPath = encryptionPath;
		this.encryptionKey = encryptionKey;
		this.size = size;
		this.width = width;
		this.height = height;
		this.dateAdded = dateAdded;
		this.mediaType = mediaType;
		this.rotation = rotation;
		this.albumId = albumId;
	}
	
	public Photo(long photoId, String originalName) {
		
		this.photoId = photoId;
		this.originalName = originalName;
	}
	
	public long getPhotoId() {
		
		return photoId;
	}
	
	public String getOriginalName() {
		
		return originalName;
	}
	
	public String getOriginalType() {
		
		return originalType;
	}
	
	public String getEncryptedName() {
		
		return encryptedName;
	}
	
	public String getEncryptionPath() {
		
		return encryptionPath;
	}
	
	public String getEncryptionKey() {
		
		return encryptionKey;
	}
	
	public long getSize() {
		
		return size;
	}
	
	public int getWidth() {
		
		return width;
	}
	
	public int getHeight() {
		
		return height;
	}
	
	public long getDateAdded() {
		
		return dateAdded;
	}
	
	public int getMediaType() {
		
		return mediaType;
	}
	
	public int getRotation() {
		
		return rotation;
	}
	
	public void setRotation(int rotation) {
		
		this.rotation = rotation;
	}
	
	public long getAlbumId() {
		
		return albumId;
	}
}
