/*
 * Stand-in for com.irfaan008:irbottomnavigation (SpaceNavigationView), a library no registry here
 * serves: a horizontal bar with one button per added item (icon over name) and a centre "+"
 * button in the middle. A tap on an item reports onItemClick, or onItemReselected when it is
 * already the current item; the centre button reports onCentreButtonClick.
 */
package com.irfaan008.irbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SpaceNavigationView extends LinearLayout {
    private final ArrayList<SpaceItem> items = new ArrayList<>();
    private final ArrayList<TextView> itemViews = new ArrayList<>();
    private SpaceOnClickListener listener;
    private int current = 0;

    public SpaceNavigationView(Context context) {
        this(context, null);
    }

    public SpaceNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /** Starts an empty bar with the first item current; the stand-in keeps no saved state. */
    public void initWithSaveInstanceState(Bundle savedInstanceState) {
        items.clear();
        current = 0;
        build();
    }

    public void addSpaceItem(SpaceItem item) {
        items.add(item);
        build();
    }

    public void setSpaceOnClickListener(SpaceOnClickListener listener) {
        this.listener = listener;
    }

    /** Selects an item and reports it as a tap on it would. */
    public void changeCurrentItem(int index) {
        current = index;
        showCurrent();
        if (listener != null) {
            listener.onItemClick(index, items.get(index).name);
        }
    }

    private void build() {
        removeAllViews();
        itemViews.clear();
        for (int i = 0; i < items.size(); i++) {
            if (i == items.size() / 2) {
                addCentreButton();
            }
            final int index = i;
            TextView view = new TextView(getContext());
            view.setText(items.get(i).name);
            view.setGravity(Gravity.CENTER);
            view.setPadding(0, 8, 0, 8);
            view.setCompoundDrawablesWithIntrinsicBounds(0, items.get(i).iconRes, 0, 0);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index == current) {
                        if (listener != null) {
                            listener.onItemReselected(index, items.get(index).name);
                        }
                    } else {
                        changeCurrentItem(index);
                    }
                }
            });
            addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            itemViews.add(view);
        }
        if (items.isEmpty()) {
            addCentreButton();
        }
        showCurrent();
    }

    private void addCentreButton() {
        Button centre = new Button(getContext());
        centre.setText("+");
        centre.setTextSize(24);
        centre.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCentreButtonClick();
                }
            }
        });
        addView(centre, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    private void showCurrent() {
        for (int i = 0; i < itemViews.size(); i++) {
            itemViews.get(i).setTextColor(i == current ? Color.BLACK : Color.GRAY);
        }
    }
}
