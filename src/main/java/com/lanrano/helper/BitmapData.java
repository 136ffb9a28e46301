package com.lanrano.helper;

import android.graphics.Bitmap;

/**
 * A decoded bitmap and the density it was decoded for.
 */
class BitmapData {
	Bitmap bitmap;
	int dpi;

	BitmapData(Bitmap bitmap, int dpi) {
		this.bitmap = bitmap;
		this.dpi = dpi;
	}
}
