package com.dalleto.secretphotos.ui;

/**
 * Album choice for the move-to-album dialogs; icon is a drawable resource id.
 */
public class AlbumItem {
    private long albumId;
    private int icon;
    private String label;

    public AlbumItem(long albumId, int icon, String label) {
        this.albumId = albumId;
        this.icon = icon;
        this.label = label;
    }

    public long getAlbumId() { return albumId; }

    public int getIcon() { return icon; }

    public String getLabel() { return label; }
}
