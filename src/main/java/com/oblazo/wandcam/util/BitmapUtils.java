/*
 * Static bitmap helpers for reading image sizes and EXIF orientation, decoding a downsampled,
 * upright thumbnail, scaling, tinting, drawing gradients and saving to PNG or JPEG.
 * loadDownsampled ties the decoding side together. It gathers the rotation and full size, then
 * decodeThumbnail picks an integer sample size, decodeRegion reads the region into an ARGB_8888
 * copy, and a matrix rotates and scales that copy into a shell of the target size. The decoding
 * helpers return null instead of throwing on exceptions or OutOfMemoryError, so callers must check
 * the result.
 */
package com.oblazo.wandcam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

	/**
	 * Returns false if the file cannot be opened or written; the quality argument has no effect
	 * for lossless PNG.
	 */
	public static boolean saveAsPng(Bitmap bitmap, String filePath) {
		File outputFile = new File(filePath);
		try (OutputStream fos = new FileOutputStream(outputFile)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static int getImageHeight(String filePath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// With inJustDecodeBounds only the header is read and no pixel memory is allocated.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opt);
		return opt.outHeight;
	}

	public static int getMaxDimension(String path) {
		return Math.max(getImageWidth(path), getImageHeight(path));
	}

	public static int getExifRotation(String filePath) {
		int rotation = readExifOrientation(filePath);
		// Only the three plain rotations map to degrees. Normal, missing, flipped or transposed
		// orientations all give 0, so mirroring is never applied.
		switch (rotation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
		}
		return 0;
	}

	public static int getImageWidth(String filePath) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opt);
		return opt.outWidth;
	}

	public static void applyAlpha(Bitmap bitmap, int alpha) {
		// Here alpha is an amount of transparency. 0 leaves the bitmap untouched; otherwise the
		// paint alpha becomes 255-alpha, so 100 gives 155.
		if (alpha == 0) return;
		Paint p = new Paint();
		p.setAlpha(255-alpha);
		// SRC replaces destination pixels instead of blending. The source and destination are the
		// same bitmap, so the result is the image scaled by the paint alpha rather than composited
		// over itself.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		drawBitmapWith(bitmap, bitmap, p);
	}

    public static Bitmap scaleToFit(Bitmap mBitmap, int newmax){

        int W0 = mBitmap.getWidth();
        int H0 = mBitmap.getHeight();
        float aspectratio =((float)W0)/H0;
        int W1, H1;

        // The longer side becomes newmax and the other follows the aspect ratio. For example,
        // 4000x3000 with newmax 1000 gives a ratio of 1.333 and a 1000x750 result, and a square
        // image gets newmax on both sides.
        W1 = (aspectratio>1) ? newmax : (int)(newmax * aspectratio) ;
        H1 = (aspectratio<1) ? newmax : (int)(newmax / aspectratio) ;

        Bitmap b = createBlankBitmap(W1, H1);
        if (b==null) return b;

        drawScaledInto(mBitmap, b);
		return b;
    }

	public static boolean saveAsJpeg(Bitmap bitmap, String filePath, int jpegQuality) {
		File outputFile = new File(filePath);
		try (OutputStream fos = new FileOutputStream(outputFile)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
			fos.flush();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The first argument is drawn with filtering, stretched to fill the whole of the second.
	 */
	public static void drawScaledInto(Bitmap scaledBmp, Bitmap mBitmap){
		Canvas c = new Canvas(mBitmap);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		c.drawBitmap(scaledBmp,
				new Rect(0, 0, scaledBmp.getWidth(), scaledBmp.getHeight()),
				new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
				p);

	}

	private static int readExifOrientation(String filePath) {
        int rotation = 0;
        try {
            // On an IOException the error is logged and 0 is returned, which getExifRotation maps
            // to no rotation.
            ExifInterface exif = new ExifInterface(filePath);
            rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotation;
	}

	public static Bitmap loadDownsampled(String path, int maxDimension) {
		int exifRotation = getExifRotation(path);
		int imageWidth = getImageWidth(path);
		int imageHeight = getImageHeight(path);
		Rect region = new Rect(0, 0, imageWidth, imageHeight);
		return decodeThumbnail(path, region, exifRotation, maxDimension);
	}

    public static Bitmap decodeThumbnail(String filePath, Rect region,
			int rotationDegrees, int maxDimension) {

		Bitmap rt = null;
		int subsamplingFactor;
		// For 90 or 270 degrees the region's stored width ends up vertical in the output, so the
		// target box and sample size are computed with the roles swapped.
		boolean isHorizontalImage = rotationDegrees == 0 || rotationDegrees == 180;

		// Find subsampling factor
		try {
			int w0, h0;
			float aspectRatio = (float)region.width()/region.height();
			int w = region.width();
			if (isHorizontalImage) {
                if (aspectRatio >= 1){
                    w0 = maxDimension;
                    h0 = (int)(maxDimension/aspectRatio);
                } else {
                    w0 = (int)(maxDimension * aspectRatio);
                    h0 = maxDimension;
                }
                // Integer division gives the sample size. A 4000-wide landscape region with
                // maxDimension 1000 gives 4, and a region narrower than w0 gives 0, which the
                // decoder treats as 1.
                subsamplingFactor = w/w0;
            } else {
                // The box is built for the output orientation. A 3000x4000 region (ratio 0.75)
                // with maxDimension 1000 gives w0 1000 and h0 750, and the sample size is 3000/750
                // = 4.
                if (aspectRatio <= 1){
                    w0 = maxDimension;
                    h0 = (int)(maxDimension * aspectRatio);
                } else {
                    w0 = (int)(maxDimension/aspectRatio);
                    h0 = maxDimension;
                }
                // After rotation the region's width becomes the output height
                subsamplingFactor = w/h0;
            }

			// Read region from file
			Bitmap regionBitmap = decodeRegion(filePath, region, subsamplingFactor);
			// The sample size only roughly reaches the target, so resizeFactor scales the longer
			// sampled side to exactly maxDimension. A 4000 side sampled by 4 gives 1000 and a
			// factor of 1.0.
			int originalDim = Math.max(regionBitmap.getWidth(), regionBitmap.getHeight());

			// Make a shell
			Bitmap shell = Bitmap.createBitmap(w0, h0, Bitmap.Config.ARGB_8888);
			float resizeFactor = ((float)maxDimension) / originalDim;

			// Set up matrix
			Matrix mt = new Matrix();
			// The matrix moves the region's centre to the origin, rotates around it, scales, then
			// moves it to the shell's centre. This keeps the rotated image centred in the shell.
			mt.postTranslate(-regionBitmap.getWidth()/2, -regionBitmap.getHeight()/2);
			mt.postRotate(rotationDegrees);
			mt.postScale(resizeFactor, resizeFactor);
			mt.postTranslate(w0/2, h0/2);

			// Apply transformations
			Canvas c = new Canvas(shell);
			Paint p = new Paint();
			p.setFilterBitmap(true);
			c.drawBitmap(regionBitmap, mt, p);
			rt = shell;
		} catch (Exception e) {
		} catch (OutOfMemoryError err){
        }
		return rt;
	}

    public static Bitmap decodeRegion(String filePath, Rect region, int inSampleSize) {
    	Bitmap regionBitmap = null;
		try {
			// Set up options
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			options.inMutable = true;

			// Decode region
    		BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, false);
			Bitmap decoded = decoder.decodeRegion(region, options);
			decoder.recycle();

			// The decoded bitmap is redrawn into a fresh ARGB_8888 bitmap so the result has a
			// known config; if no copy is made, the decoded bitmap is returned as is.
			Bitmap t = createBlankBitmap(decoded.getWidth(), decoded.getHeight());
			if (t!=null) {
				BitmapUtils.drawScaledInto(decoded, t);
				regionBitmap = t;
			} else {
				regionBitmap = decoded;
			}
    	} catch (OutOfMemoryError oom) {
			// Not much we can do
		} catch (Exception e) {
			// Not much we can do
		}
    	return regionBitmap;
    }

    public static Bitmap createBlankBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap createFilledBitmap(int width, int height, int color) {
        Bitmap rt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        rt.eraseColor(color);
        return rt;
    }

    public static Bitmap scaleBitmap(Bitmap mBitmap, int mw, int mh){
        try {
            return Bitmap.createScaledBitmap(mBitmap, mw, mh, true);
        } catch (Exception e) {
            return null;
        } catch (Error e) {
            return null;
        }
    }

    public static void drawBitmapWith(Bitmap src, Bitmap dest, Paint p) {
        Canvas c = new Canvas(dest);
        c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
        		new Rect(0,0,dest.getWidth(), dest.getHeight()), p);
    }

	public static Bitmap brighten(Bitmap mBitmap, int brightness) {
		// The filter multiplies each channel by white, which leaves it unchanged, then adds
		// brightness per channel with clamping. For example, 0x202020 adds 32 to red, green and
		// blue.
		LightingColorFilter filter = new LightingColorFilter(0xFFFFFFFF, brightness);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setColorFilter(filter);

        Bitmap rt = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(rt);
		c.drawBitmap(mBitmap,
				new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()),
				new Rect(0, 0, rt.getWidth(), rt.getHeight()), p);

		return rt;
	}

	public static float[] mapPoints(float[] points, Matrix m, boolean inverse) {
		// Works on a copy of the interleaved x,y pairs, so the caller's array is untouched. With
		// inverse set, the points go through m's inverse, for example from view coordinates back
		// to bitmap coordinates.
		float[] rt = points.clone();
		if (inverse) {
			Matrix mInv = new Matrix();
			m.invert(mInv);
			mInv.mapPoints(rt);
		} else {
			m.mapPoints(rt);
		}
		return rt;
	}

	public static Bitmap createGradient(int width, int height, int color1, int color2, boolean vertical, boolean invert){
		Bitmap rt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		double v;
		double c;

		for (int i=0; i<height; i++) {
			for (int j=0; j<width; j++) {
				if (vertical) {
					// The blend weight follows 1 - cos over a quarter turn, so it changes slowly
					// at the start and fastest at the far edge. With height 100, row 50 gives v of
					// about 29.3, 29 percent of the way from color1 to color2. invert counts from
					// the other end, so row 0 gets color2.
					v = height * (1 - Math.cos((invert ? (height-i) : i) * Math.PI / 2 / height));
					c = Color.alpha(color1) + (Color.alpha(color2) - Color.alpha(color1)) * v / height;
					int alpha = (int)c;
					c = Color.red(color1) + (Color.red(color2) - Color.red(color1)) * v / height;
					int r = (int)c;
					c = Color.green(color1) + (Color.green(color2) - Color.green(color1)) * v / height;
					int g = (int)c;
					c = Color.blue(color1) + (Color.blue(color2) - Color.blue(color1)) * v / height;
					int b = (int)c;
					rt.setPixel(j, i, Color.argb(alpha, r, g, b));
				} else {
					v = width * (1 - Math.cos((invert ? (width-j) : j) * Math.PI / 2 / width));
					c = Color.alpha(color1) + (Color.alpha(color2) - Color.alpha(color1)) * v / width;
					int alpha = (int)c;
					c = Color.red(color1) + (Color.red(color2) - Color.red(color1)) * v / width;
					int r = (int)c;
					c = Color.green(color1) + (Color.green(color2) - Color.green(color1)) * v / width;
					int g = (int)c;
					c = Color.blue(color1) + (Color.blue(color2) - Color.blue(color1)) * v / width;
					int b = (int)c;
					rt.setPixel(j, i, Color.argb(alpha, r, g, b));
				}
			}
		}
		return rt;
	}

    public static Bitmap stackVertically(Bitmap b1, Bitmap b2) {
       int height, width;
       height = b1.getHeight() + b2.getHeight();
       // The result is as wide as the wider input and as tall as both together. Each bitmap is
       // drawn at its own size from the left edge, so the narrower one leaves a transparent strip
       // on the right.
       width = b1.getWidth() > b2.getWidth() ? b1.getWidth() : b2.getWidth();

       Bitmap rt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
       Canvas c = new Canvas(rt);
       c.drawBitmap(b1, null, new Rect(0, 0, b1.getWidth(), b1.getHeight()), null);
       c.drawBitmap(b2, null, new Rect(0, b1.getHeight(), b2.getWidth(), height), null);

       return rt;
    }

}
