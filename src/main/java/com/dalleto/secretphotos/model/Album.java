/*
 * Value object for one album row: its database id and display name.
 */
package com.dalleto.secretphotos.model;

public class Album {

	private long albumId;
	private String albumName;
	
	public Album(long albumId, String albumName) {
		
		this.albumId = albumId;
		this.albumName = albumName;
	}
	
	/**
	 * Leaves albumId at 0, for inserts where SQLite assigns the id.
	 */
	public Album(String albumName) {
		
		this.albumName = albumName;
	}
	
	public long getAlbumId() {
		
		return albumId;
	}
	
	public String getAlbumName() {
		
		return albumName;
	}
}
