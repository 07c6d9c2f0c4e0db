// Stand-in for the autoimageslider library's slide: one ImageView that calls the listener on click.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public class SliderView {
    final ImageView imageView;

    public SliderView(Context context) {
        imageView = new ImageView(context);
    }

    public void setImageDrawable(int resId) {
        imageView.setImageResource(resId);
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    public void setOnSliderClickListener(final OnSliderClickListener listener) {
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSliderClick(SliderView.this);
            }
        });
    }

    public interface OnSliderClickListener {
        void onSliderClick(SliderView sliderView);
    }
}
