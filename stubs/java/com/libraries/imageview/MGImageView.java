/*
 * Stand-in for the image-view library's MGImageView (com.libraries.imageview, not served here): an
 * ImageView whose picture is clipped to rounded corners.
 */
package com.libraries.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MGImageView extends ImageView {

    private final Path clip = new Path();
    private final RectF bounds = new RectF();
    private int cornerRadius;

    public MGImageView(Context context) {
        super(context);
    }

    public MGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCornerRadius(int radius) {
        this.cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cornerRadius > 0) {
            bounds.set(0, 0, getWidth(), getHeight());
            clip.reset();
            clip.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.onDraw(canvas);
    }
}
