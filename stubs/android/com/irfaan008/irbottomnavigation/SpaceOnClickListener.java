/*
 * Stand-in for com.irfaan008:irbottomnavigation (SpaceOnClickListener), a library no registry
 * here serves: what the bottom bar reports.
 */
package com.irfaan008.irbottomnavigation;

public interface SpaceOnClickListener {
    void onCentreButtonClick();

    void onItemClick(int itemIndex, String itemName);

    void onItemReselected(int itemIndex, String itemName);
}
