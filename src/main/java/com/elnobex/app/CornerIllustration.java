/*
 * Shows a decorative image decoded from a raw resource and runs its animation only while the view
 * is visible and system animations are enabled.
 */
package com.elnobex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

final class CornerIllustration extends ImageView {
    CornerIllustration(Context context) {
        super(context);
        // Kept out of accessibility, since the image carries no information.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setScaleType(ScaleType.FIT_CENTER);
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(getResources(),
                    R.raw.little_prince_corner);
            setImageDrawable(ImageDecoder.decodeDrawable(source));
        } catch (IOException error) {
            // 插画只是装饰，加载失败时仅记录日志。
            Log.w("CornerIllustration",
                    "Unable to load the home illustration", error);
        }
    }

    /**
     * ImageDecoder yields an AnimatedImageDrawable for animated sources, and any other drawable is
     * left alone. The animation stops when the view becomes hidden or when the animator duration
     * scale turns animators off.
     */
    @Override
    public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        Drawable drawable = getDrawable();
        if (!(drawable instanceof AnimatedImageDrawable)) return;
        AnimatedImageDrawable animation = (AnimatedImageDrawable) drawable;
        if (visible && ValueAnimator.areAnimatorsEnabled()) {
            animation.start();
        } else {
            animation.stop();
        }
    }

    /**
     * Stops the animation on leaving the window so it does not keep running for a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        Drawable drawable = getDrawable();
        if (drawable instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) drawable).stop();
        }
        super.onDetachedFromWindow();
    }
}
