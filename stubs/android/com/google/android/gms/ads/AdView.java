/*
 * Stand-in for com.google.android.gms.ads.AdView (an ad service): a plain grey box reading "ad".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
        setText("ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
        setPadding(0, 16, 0, 16);
    }

    /** The stand-in serves no ads, so the unit id is not used. */
    public void setAdUnitId(String adUnitId) {
    }
}
