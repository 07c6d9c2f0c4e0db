// Stand-in for the autoimageslider library's slider: a plain view group that stacks its slides.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SliderLayout extends FrameLayout {
    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSliderView(SliderView sliderView) {
        addView(sliderView.imageView);
    }
}
