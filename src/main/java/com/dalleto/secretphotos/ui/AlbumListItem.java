/*
 * Immutable album entry read by the album adapters. id selects the thumbnail query and whether an
 * action icon is shown; imageRes is the fallback image.
 */
package com.dalleto.secretphotos.ui;

public class AlbumListItem {
    private int actionIcon;
    private int imageRes;
    private long id;
    private String description;
    private String name;

    public AlbumListItem(long id, int image, String name,String description, int actionIcon) {
        this.id = id;
        this.imageRes = image;
        this.name = name;
        this.description = description;
        this.actionIcon = actionIcon;
    }

    public int getActionIcon() { return actionIcon; }

    public int getImageRes() { return imageRes; }

    public long getId() { return id; }

    public String getDescription() { return description; }

    public String getName() { return name; }
}
