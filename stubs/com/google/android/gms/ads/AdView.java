/*
 * Unlike the SDK's AdView, which is a ViewGroup, this stub is a TextView, and loadAd ignores its
 * request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the mobile ads SDK's banner view. The ad service is not rebuilt: once asked to
 * load, the view shows a solid placeholder banner with a word on it.
 */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0x37, 0x47, 0x4F));
        setTextColor(Color.WHITE);
        setText("AD");
    }
}
