/*
 * Stand-in for com.irfaan008:irbottomnavigation (SpaceItem), a library no registry here serves:
 * one item of the bottom bar, a name and an icon.
 */
package com.irfaan008.irbottomnavigation;

public class SpaceItem {
    final String name;
    final int iconRes;

    public SpaceItem(String name, int iconRes) {
        this.name = name;
        this.iconRes = iconRes;
    }
}
