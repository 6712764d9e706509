/*
 * Static view helpers: inflate a layout without a parent, switch a view between visible and gone,
 * and compute the axis-aligned box around a set of points.
 */
package com.oblazo.wandcam.util;

import android.content.Context;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;

//******************************************************************************

public class ViewUtils {

	// Inflate layout and return root view
	public static View inflateLayout(Context context, int id) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(id, null, false);
	}

	//**************************************************************************

	// Set View visible or gone
	public static void setVisible(View v, boolean visible) {
		v.setVisibility(visible? View.VISIBLE: View.GONE);
	}

	//**************************************************************************

	public static RectF boundsOf(float[] points) {
		// Points are interleaved x,y pairs; the array needs at least one pair and an even length.
		// Seeding with the first pair avoids sentinel values.
		float minx = points[0];
		float miny = points[1];
		float maxx = points[0];
		float maxy = points[1];

		for (int i = 0; i < points.length; i += 2) {
			float x = points[i+0];
			float y = points[i+1];

			if (x < minx)
				minx = x;
			if (x > maxx)
				maxx = x;
			if (y < miny)
				miny = y;
			if (y > maxy)
				maxy = y;
		}

		return new RectF(minx, miny, maxx, maxy);
	}

}
