/*
 * Holds the settings TextDrawer reads to style one piece of text (font id or file name, fill and
 * outline colours, outline mode, shadow type, alignment), along with a fixed table of 35
 * selectable fonts. The constructor builds that table first and then applies defaults: font 811,
 * white fill, dark shadow, stroke mode 1 with a black outline, centred. A font id above zero is
 * looked up in the table and loaded from the app's assets. Otherwise fontFile names a file in
 * FileUtils.getFontsDir(). renderPreview uses the same rule to draw a small sample of a font into
 * a bitmap.
 */
package com.oblazo.wandcam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;

//******************************************************************************

public class FontStyle {
	/**
	 * File name under FileUtils.getFontsDir(), used only when fontId is zero or below.
	 */
	public String fontFile;
	public int fontId;
	public int color;

	/**
	 * Compared against STROKE_NONE and STROKE_SHADOW in TextDrawer; any other value, such as the
	 * default 1, draws both a fill pass and an outline pass.
	 */
	public int strokeMode;
	/**
	 * Outline colour; zero makes the outline pass reuse color.
	 */
	public int strokeColor;

	public int align;
	public int shadowType;
	// fill only, no outline
	public static final int STROKE_NONE = 0;
	// outline only, keeping the shadow
	public static final int STROKE_SHADOW = 2;

	/**
	 * TextDrawer matches these alignment and shadow codes by exact value; an unmatched align keeps
	 * the paint's default alignment, and an unmatched shadowType draws no shadow.
	 */
	public static final int ALIGN_LEFT = 805;
	public static final int ALIGN_CENTER = 806;
	public static final int ALIGN_RIGHT = 807;
	public static final int SHADOW_DARK = 801;
	public static final int SHADOW_BRIGHT = 802;
	/**
	 * Length of the three parallel arrays below; initFonts fills indices 0 to 34 and getFontPath
	 * scans this many entries, so it must equal the number of addFont calls.
	 */
	public int fontCount = 35;
	public int[] fontIds; // holds font ids
	public String[] fontNames;
	String[] fontPaths;

	//**************************************************************************

	public FontStyle() {
		initFonts();
		setStyle(811, "", Color.WHITE, SHADOW_DARK, 1, Color.BLACK, ALIGN_CENTER);
	}

	//**************************************************************************

	void initFonts() {
		// fontIds, fontNames and fontPaths are parallel arrays: one index describes one font.
		fontIds = new int[fontCount];
		fontNames = new String[fontCount];
		fontPaths = new String[fontCount];

		// The first argument is the array position; the second is the value stored in
		// FontStyle.fontId and searched for by getFontPath.
		addFont(0, 811, "Default", null);
		addFont(1, 812, "Adine", "fonts/adine-kirnberg.regular.ttf");
		addFont(2, 821, "Beneg", "fonts/beneg___.ttf");
		addFont(3, 813, "Coming", "fonts/coming-soon.regular.ttf");
		addFont(4, 814, "Dosis", "fonts/dosis.extralight.ttf");
		addFont(5, 815, "Hand", "fonts/jr-hand.regular.ttf");
		addFont(6, 816, "Libsuit", "fonts/libel-suit.libelsuit-regular.ttf");
		addFont(7, 822, "Monog", "fonts/monogb__.ttf");
		addFont(8, 817, "Neuro", "fonts/neuropol-x-free.neuropolxrg-regular.ttf");
		addFont(9, 818, "Segment", "fonts/Segment14.otf");
		addFont(10, 824, "Slugfest", "fonts/SlugfestNF.otf");
		addFont(11, 819, "Suigen", "fonts/sui-generis-free.suigenerisrg-regular.ttf");
		addFont(12, 820, "Texgy", "fonts/texgyreadventor-bold.otf");
		addFont(13, 823, "Typerold", "fonts/rm_typerighter_old.ttf");

		addFont(14, 825, "PTSans", "fonts/PTC55F.ttf");
		addFont(15, 826, "Rushin", "fonts/RUSHIN.TTF");
		addFont(16, 827, "IntroconB", "fonts/IntroCondBlackFree.otf");
		addFont(17, 828, "IntroconL", "fonts/IntroCondLightFree.otf");

		addFont(18, 829, "Android", "fonts/android_7.ttf");
		addFont(19, 830, "Astron", "fonts/astron_boy.ttf");
		addFont(20, 831, "Chunk", "fonts/chunk.otf");
		addFont(21, 832, "Faraday", "fonts/faraday.ttf");
		addFont(22, 833, "Gemelli", "fonts/gemelli.ttf");
		addFont(23, 834, "GoodTime", "fonts/good_times.ttf");
		addFont(24, 835, "Jungle", "fonts/jungle.otf");
		addFont(25, 836, "NeoGoth", "fonts/neo_gothis.otf");
		addFont(26, 837, "NeonL", "fonts/neon_lights.ttf");
		addFont(27, 838, "Pacific", "fonts/pacifico.ttf");
		addFont(28, 839, "Perfogram", "fonts/perfograma.otf");
		addFont(29, 840, "PilsenPlk", "fonts/pilsen_plakat.ttf");
		addFont(30, 841, "Rounds", "fonts/rounds.otf");
		addFont(31, 842, "SenangB", "fonts/senang_banyol.otf");
		addFont(32, 843, "SoftTest", "fonts/software_tester_7.ttf");
		addFont(33, 844, "Station", "fonts/station.ttf");
		addFont(34, 845, "TurkeyF", "fonts/turkeyface.otf");
	}

	private void addFont(int index, int fontId, String name, String path) {
		this.fontIds[index] = fontId;
		this.fontNames[index] = name;
		this.fontPaths[index] = path;
	}

	//**************************************************************************

	public String getFontPath(int fontId) {
		// Linear search over the table; an id not in it, such as 0 or a negative value, returns an
		// empty string rather than null.
		for (int i = 0; i < fontCount; i++)
			if (fontIds[i] == fontId)
				return fontPaths[i];

		return "";
	}

	//**************************************************************************

	public void setStyle(
		int fontId, String fontFile, int color, int shadowType, int strokeMode,
		int strokeColor, int align
	) {
		this.fontId = fontId;
		this.fontFile = fontFile;
		this.color = color;
		this.shadowType = shadowType;
		this.strokeColor = strokeColor;
		this.strokeMode = strokeMode;
		this.align = align;
	}

	//**************************************************************************

	public Bitmap renderPreview(Context context, int fontId, String fontFile) {
		// Fixed 128x96 transparent bitmap with two rows of white sample text at baselines 40 and
		// 75, text size 32.
		Bitmap bitmap = BitmapUtils.createFilledBitmap(128, 96, Color.TRANSPARENT);
		if (bitmap != null) {
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			try {
				// Same rule as TextDrawer: positive ids load from assets, others from the fonts
				// directory; any load failure is swallowed and the paint keeps its default
				// typeface, so a preview is still drawn.
				if (fontId > 0) {
					String fontPath = getFontPath(fontId);
					if (fontPath != null)
						paint.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
				} else
					paint.setTypeface(Typeface.createFromFile(new File(FileUtils.getFontsDir(), fontFile)));
			} catch (Exception e) {
			}

			paint.setTextAlign(Paint.Align.LEFT);
			paint.setAntiAlias(true);
			paint.setTextSize(32);
			paint.setColor(Color.WHITE);
			canvas.drawText("ABCdef", 0, 40, paint);
			canvas.drawText("012345", 0, 75, paint);
		}
		return bitmap;
	}
}
