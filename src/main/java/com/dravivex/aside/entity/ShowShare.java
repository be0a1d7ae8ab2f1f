/*
 * An immutable value built in code rather than from JSON: the constructor takes all three values,
 * and only getters read them back. Unlike the entities, it is not Serializable.
 */
package com.dravivex.aside.entity;

/**
 * One cell of the share grid: icon, label and the ShareUtil.SHARE_* code the click handlers
 * switch on.
 */
public class ShowShare {

    private int icon;
    private String title;
    private int type;

    public ShowShare(int icon, String title, int type) {
        this.icon = icon;
        this.title = title;
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }
}
