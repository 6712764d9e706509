/*
 * A TextureView that shrinks its measured size to match a requested width-to-height ratio.
 * setAspectRatio stores the ratio and requests a new layout. onMeasure then passes the size
 * offered by the parent through computeFitSize, records the result in the public measured fields,
 * and applies it. A ratio with either term zero leaves the offered size unchanged.
 */
package com.oblazo.wandcam;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    /**
     * Ratio terms that stay zero until setAspectRatio is called; zero in either term turns fitting
     * off.
     */
    private int aspectWidth = 0;
    private int aspectHeight = 0;

    /**
     * Public copies of the size last set in onMeasure, which other code can read after layout.
     */
    public int measuredWidth = 0;
    public int measuredHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Keeps the full height when the width allows it, otherwise keeps the full width, and rounds
     * the other side up to an even value. Example: 1080x1920 at 3:4 gives preferredWidth 1440,
     * which is more than 1080, so the height becomes 1080*4/3 = 1440 and the result is 1080x1440.
     */
    public static Size computeFitSize(int width, int height, int aspectWidth, int aspectHeight) {

        Size computedSize;

        if (aspectWidth == 0 || aspectHeight == 0) {
            computedSize = new Size( width, height );
        }

        else {

            int preferredWidth = (height * aspectWidth) / aspectHeight;

            if (width < preferredWidth) {
                int preferredHeight = (width * aspectHeight) / aspectWidth;
                // Integer division truncates, and an odd result is then raised by one, so the
                // fitted side can differ from the exact ratio by a pixel.
                if (preferredHeight % 2 == 1) { preferredHeight += 1; }
                computedSize = new Size( width, preferredHeight );
            }

            else {
                if (preferredWidth % 2 == 1) { preferredWidth += 1; }
                computedSize = new Size( preferredWidth, height );
            }

        }

        return computedSize;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The size computed by super.onMeasure is replaced by the setMeasuredDimension call below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        Size size = computeFitSize( width, height, aspectWidth, aspectHeight );

        measuredWidth = size.getWidth();
        measuredHeight = size.getHeight();

        setMeasuredDimension(measuredWidth, measuredHeight);

    }

    public void setAspectRatio(int width, int height) {
        // Negative terms are rejected, while zero is accepted and turns fitting off.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

}
