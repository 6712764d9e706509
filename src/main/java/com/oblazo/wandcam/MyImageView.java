/*
 * A View that draws one bitmap at its natural size, centred horizontally and aligned to the top.
 * setImageBitmap and onSizeChanged both rebuild the translation matrix, which depends on the view
 * width. onDraw then paints the bitmap with that matrix.
 */
package com.oblazo.wandcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MyImageView extends View {

    Bitmap bitmap;
    /**
     * Stays 0 until the first layout with a positive width, and setMatrix does nothing while it is
     * 0.
     */
    int viewWidth = 0;
    Matrix matrix;

    public MyImageView(Context context) {
        super(context);
        initMatrix( context );
    }

    public MyImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        initMatrix( context );
    }

    private void initMatrix(Context context) {
        matrix = new Matrix();
    }


    //Override the onDraw() Method

    @Override
    public void onDraw (Canvas canvas) {

        try {
            // Bitmap filtering smooths the result if the matrix ever scales; errors raised while
            // drawing are caught, so that frame is skipped.
            Paint pnt = new Paint();
            pnt.setFilterBitmap(true);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, matrix, pnt);
            }

        }
        catch (OutOfMemoryError er) {}

        catch (NoClassDefFoundError er) {}

        catch (Exception e) {}
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        try {
            if (w > 0) {
                viewWidth = w;
            }
            setMatrix();
        }

        catch (Exception er) {}
        catch (NoClassDefFoundError er) {}
    }

    public void setImageBitmap(Bitmap bmp) {

        bitmap = bmp;
        setMatrix();

    }

    public void setMatrix() {

        if (viewWidth == 0) {
            return;
        }

        // Reads the bitmap's width, so a bitmap must already be set once the view width is known.
        float bitmapWidth = bitmap.getWidth();

        matrix = new Matrix();
        // Example: a view 1080 wide and a bitmap 800 wide give an x offset of 140. A bitmap wider
        // than the view gets a negative offset and is cropped equally on both sides.
        matrix.postTranslate((viewWidth - bitmapWidth) / 2, 0);
        this.invalidate();

    }

}
