// Stand-in for the JitPack widget SimpleRatingBar's ScaleRatingBar (not served by Maven Central): the framework's
// RatingBar, which holds the rating and draws its stars (android:numStars sets how many).
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class ScaleRatingBar extends RatingBar {
    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
