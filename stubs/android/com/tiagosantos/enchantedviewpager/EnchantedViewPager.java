/*
 * Stand-in for com.tiagosantos:enchantedviewpager (EnchantedViewPager), a library no registry
 * here serves: a ViewPager whose neighbouring pages are scaled down (useScale) and faded unless
 * removeAlpha was called.
 */
package com.tiagosantos.enchantedviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class EnchantedViewPager extends ViewPager {
    private boolean scale;
    private boolean alpha = true;

    public EnchantedViewPager(Context context) {
        this(context, null);
    }

    public EnchantedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float away = Math.min(1f, Math.abs(position));
                float size = scale ? 1f - 0.15f * away : 1f;
                page.setScaleX(size);
                page.setScaleY(size);
                page.setAlpha(alpha ? 1f - 0.5f * away : 1f);
            }
        });
    }

    public void useScale() {
        scale = true;
    }

    public void removeAlpha() {
        alpha = false;
    }
}
