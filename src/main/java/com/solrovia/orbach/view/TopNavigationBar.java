/*
 * Builds the bar in code as a horizontal row of left image, title and right image. The title's
 * weight of 1 gives it all the width the images leave. Clicks on either image go to the hosting
 * BaseActivity, so the bar must sit in a BaseActivity's layout, or the cast in onClick fails.
 */
package com.solrovia.orbach.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrovia.orbach.activity.BaseActivity;

/**
 * The screens' top bar: a left image, the title and a right image, which reach the BaseActivity's
 * onTopLeftClick and onTopRightClick. Left and right stay as named in a mirrored layout too.
 */
public class TopNavigationBar extends LinearLayout implements View.OnClickListener {
    private final ImageView mLeftImage = new ImageView(getContext());
    private final TextView mTitle = new TextView(getContext());
    private final ImageView mRightImage = new ImageView(getContext());

    public TopNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setBackgroundColor(0xFF1E3A5F);
        mTitle.setTextColor(Color.WHITE);
        mLeftImage.setOnClickListener(this);
        mRightImage.setOnClickListener(this);
        addView(mLeftImage, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        addView(mTitle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(mRightImage, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    public void setLeftImage(int drawable, int color) {
        mLeftImage.setImageResource(drawable);
        // The colour tints the drawable through a colour filter, so one drawable can serve several
        // colours.
        mLeftImage.setColorFilter(color);
    }

    public void setRightImage(int drawable, int color) {
        mRightImage.setImageResource(drawable);
        mRightImage.setColorFilter(color);
    }

    public void setTitle(String text) {
        mTitle.setText(text);
    }

    @Override
    public void onClick(View view) {
        // Only the two images carry this listener, so any view other than the left image is the
        // right one.
        if (view == mLeftImage) {
            ((BaseActivity) getContext()).onTopLeftClick(view);
        } else {
            ((BaseActivity) getContext()).onTopRightClick(view);
        }
    }
}
