/*
 * Draws a possibly multi-line string onto a canvas with a FontStyle or, when given a bounds
 * rectangle, only measures where that text would land after a matrix transform. Positions, text
 * size, stroke width and shadow sizes are all percentages of the bitmap's shorter side, which
 * percentOfSize converts to pixels. draw passes the public offsets and the scale to drawText.
 * drawText sets up one Paint and runs up to two passes through layoutText, fill first and then
 * outline. layoutText either draws each line under the matrix or stores the projected box in
 * bounds.
 */
package com.oblazo.wandcam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.File;

//******************************************************************************

public class TextDrawer {

	// drawing state
	public float offsetX = 0, offsetY = 0;
	/**
	 * Text size as a percentage of minSize, passed to drawText as textSize.
	 */
	float scale = 1;

	// rendering data
	Context context;
	Bitmap bitmap;
	int width, height;
	/**
	 * Reference length for every percentOfSize conversion; for a 1080x1920 bitmap it is 1080.
	 */
	int minSize;

	//**************************************************************************

	public TextDrawer(Context context, Bitmap bitmap) {
		this.context = context;
		this.bitmap = bitmap;
		width = this.bitmap.getWidth();
		height = this.bitmap.getHeight();
		minSize = Math.min(width, height);
	}

	//**************************************************************************

	public void draw(RectF bounds, String text, FontStyle style, int alpha, Canvas canvas, Matrix matrix, boolean fast) {

		drawText(bounds, alpha, canvas, offsetX, offsetY, text, scale, style, matrix, fast);

	}

	//**************************************************************************

	public float percentOfSize(float value) {
		// Converts a percentage of the shorter side to pixels; for example, 10 with minSize 1080
		// gives 108.
		return value * minSize/100;
	}

	//**************************************************************************

	void drawText
	(
		RectF bounds, int alpha,
		Canvas canvas,
		float x, float y,
		String text,
		float textSize,
		FontStyle style,
		Matrix matrix,
		boolean preview
	) {

		// Outline width scales with the text: textSize 10 on a 1080 bitmap gives 10/48 percent,
		// about 2.25 px.
		float strokeWidth = percentOfSize(textSize / 48);

		//draw the text
		Paint textPaint = new Paint();

		try {
			// A load failure is swallowed, so the text still draws with the paint's default
			// typeface.
			if (style.fontId > 0)
				textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), style.getFontPath(style.fontId)));
			else
				textPaint.setTypeface(Typeface.createFromFile(new File(FileUtils.getFontsDir(), style.fontFile)));

		} catch (Exception e) {
		}

		textPaint.setAntiAlias(true);
		textPaint.setTextSize(percentOfSize(textSize));

		if (style.align == FontStyle.ALIGN_LEFT)
			textPaint.setTextAlign(Paint.Align.LEFT);

		if (style.align == FontStyle.ALIGN_CENTER)
			textPaint.setTextAlign(Paint.Align.CENTER);

		if (style.align == FontStyle.ALIGN_RIGHT)
			textPaint.setTextAlign(Paint.Align.RIGHT);

		// The dark shadow uses 4 percent of textSize for its radius and both offsets, so textSize
		// 10 on minSize 1080 gives 4.32 px each; the bright shadow has the same radius but zero
		// offset.
		if (style.shadowType == FontStyle.SHADOW_DARK) {
			float dt = textSize * 0.04f;
			textPaint.setShadowLayer(percentOfSize(dt), percentOfSize(dt), percentOfSize(dt), Color.BLACK); // apply shadow
		} else if (style.shadowType == FontStyle.SHADOW_BRIGHT) {
			float br = textSize * 0.04f;
			float dt = textSize * 0.00f;
			textPaint.setShadowLayer(percentOfSize(br), percentOfSize(dt), percentOfSize(dt), Color.WHITE); // apply shadow
		}

		// Both passes share one Paint, so the fill pass must run first while its shadow is still
		// set.
		if (style.strokeMode != FontStyle.STROKE_SHADOW) {
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			textPaint.setStrokeWidth(strokeWidth);
			textPaint.setColor(style.color);

			layoutText(bounds, alpha, text, x, y, textPaint, bitmap, canvas, matrix, preview);
		}

		if (style.strokeMode != FontStyle.STROKE_NONE) {
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setStrokeWidth(strokeWidth);
			// A strokeColor of 0 falls back to the fill colour.
			textPaint.setColor(style.strokeColor != 0? style.strokeColor: style.color);

			// When a fill pass also ran, the shadow is cleared so only the fill casts it;
			// outline-only mode keeps the shadow on the outline.
			if (style.strokeMode != FontStyle.STROKE_SHADOW)
				textPaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0); // remove shadow!

			layoutText(bounds, alpha, text, x, y, textPaint, bitmap, canvas, matrix, preview);
		}
	}

	//**************************************************************************

	void layoutText
	(
		RectF bounds, int alpha,
		String text,
		float x, float y,
		Paint paint,
		Bitmap bitmap,
		Canvas canvas,
		Matrix matrix,
		boolean preview
	) {

		// Alpha is inverted here: 0 draws fully opaque and 255 fully transparent.
		paint.setAlpha(255 - alpha);

		Rect textBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), textBounds);

		float tx = percentOfSize(x);
		// The first baseline sits below y by the height measured over the whole string, so the
		// glyph tops start near y.
		float ty = percentOfSize(y) + textBounds.height();

		float textHeight = 0;
		float textWidth = 0;

		// With no bounds the call draws, applying the matrix here and undoing it with the restore
		// at the end; with bounds, nothing is drawn and only the extent is measured.
		if (bounds == null) {
			canvas.save();
			canvas.concat(matrix);
		}

		String[] lines = text.split("\n");

		for (int i = 0; i < lines.length; ++i) {
			String lineText = lines[i];
			paint.getTextBounds(lineText, 0, lineText.length(), textBounds);
			textWidth = Math.max(textWidth, textBounds.width());
			// Height grows by one font spacing per line, whether drawing or measuring.
			textHeight += paint.getFontSpacing() * 1.0;

			if (bounds == null) {
				canvas.drawText(lineText, tx, ty, paint);
				ty += paint.getFontSpacing() * 1.0;
			}
		}

		// x1 below is x0 + textWidth - 1, so adding one first makes the box span the full measured
		// width.
		textWidth++;

		float x0 = 0, y0 = 0;
		float x1 = textWidth, y1 = textHeight;

		// The box is placed from the bitmap width and the alignment, not from x: with width 1080
		// and textWidth 400, ox is 340 for centre (box 340 to 739), 540 for left and 140 for
		// right.
		float ox = (width - textWidth)/2;

		if (paint.getTextAlign() == Paint.Align.LEFT)
			ox += textWidth/2;
		else if (paint.getTextAlign() == Paint.Align.RIGHT)
			ox -= textWidth/2;

		x0 += ox; y0 += percentOfSize(y);
		x1 += ox - 1; y1 += percentOfSize(y) - 1;

		// project shape into screen space
		float[] shape = { x0, y0, x1, y0, x1, y1, x0, y1 };
		// The corners go through the same matrix used for drawing, and boundsOf turns the possibly
		// rotated quadrilateral into an axis-aligned rectangle.
		shape = BitmapUtils.mapPoints(shape, matrix, false);

		if (bounds != null)
			bounds.set(ViewUtils.boundsOf(shape));
		else
			canvas.restore();
	}
}
