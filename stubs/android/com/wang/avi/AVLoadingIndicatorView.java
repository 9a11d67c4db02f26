/*
 * Stand-in for AVLoadingIndicatorView, a loading view that no registry here serves: a plain
 * spinning ProgressBar that keeps the indicator's name and hides on hide().
 */
package com.wang.avi;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class AVLoadingIndicatorView extends ProgressBar {
    private String indicator = "BallPulseIndicator";

    public AVLoadingIndicatorView(Context context) {
        super(context);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicator(String indicatorName) {
        if (!TextUtils.isEmpty(indicatorName))
            indicator = indicatorName;
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
