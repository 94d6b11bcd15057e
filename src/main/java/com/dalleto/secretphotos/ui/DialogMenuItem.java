/*
 * Immutable pair of an icon resource and a label.
 */
package com.dalleto.secretphotos.ui;

public class DialogMenuItem {
    private int icon;
    private String text;

    public DialogMenuItem(int icon, String text) {

        this.icon = icon;
        this.text = text;
    }

    public int getIcon() { return icon; }

    public String getText() { return text; }
}
