package com.drabevik.axe.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class BitmapUtils {
	/**
	 * A new bitmap on every call (drawers recycle what they scale from it), or null when the asset
	 * can't be read.
	 */
	public static Bitmap getBitmapFromAssets(Context ctx, String assetPath) {
		try {
			InputStream in = ctx.getAssets().open(assetPath);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch(Exception e) {
			return null;
		}
	}
}
