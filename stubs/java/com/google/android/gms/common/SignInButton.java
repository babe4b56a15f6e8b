/*
 * Stand-in for Google Play services' SignInButton: a plain button-like frame with a word on it.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Only the label's text changes here; the real button restyles its whole look for each size.
 */
public class SignInButton extends FrameLayout {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_ICON_ONLY = 2;

    private final TextView label;

    public SignInButton(Context context) {
        super(context);
        setClickable(true);
        setBackgroundColor(Color.rgb(221, 75, 57));
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setPadding(16, 8, 16, 8);
        addView(label);
        setSize(SIZE_STANDARD);
    }

    public void setSize(int size) {
        label.setText(size == SIZE_ICON_ONLY ? "G+" : "Sign in");
    }
}
