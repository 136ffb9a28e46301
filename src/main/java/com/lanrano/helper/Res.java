/*
 * Loads drawables at a chosen screen density and bundles static helpers that reach newer View,
 * Drawable and LayerDrawable methods through cached reflection, doing nothing on older OS
 * versions. getDrawable chooses the density, then uses Resources.getDrawableForDensity when it
 * exists. Otherwise it decodes the raw resource through a second Resources whose density is
 * switched per request, and caches the bitmaps per resource id. After a switch, resourcesUpdated
 * holds that dpi until a message posted to the main looper resets it, so repeated loads at one dpi
 * skip reconfiguration.
 */
package com.lanrano.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Res implements HN.HNCallback {
	/**
	 * Fills all nine colour slots of the chunks built by createNinePatchChunk.
	 */
	private static final int NO_COLOR = 0x00000001;

	public static final int PADDING_MODE_NEST = 0;
	public static final int PADDING_MODE_STACK = 1;

	private static Method methSetLayerType;
	private static boolean checkMethSetLayerType;

	private static Method methSetBackground;

	private final int defaultDpi;
	private final float defaultDensity;
	private Resources resources;
	private Resources modifiedRes;

	private static Method setAutoMirrored;

	private static Method setPaddingMode;

	private static Method setElevation;

	private static Method getElevation;

	private HN modifiedResHandler;
	/**
	 * Holds the dpi that modifiedRes was last switched to, or 0 once onHNMessage or getDrawable
	 * has reset it.
	 */
	private int resourcesUpdated = 0;

	/**
	 * Holds one entry per resource id with the bitmap and the dpi it was decoded at, and is used
	 * only when getDrawableForDensity is unavailable.
	 */
	private LRU<Integer, BitmapData> drawableCache;
	private Method getDrawableForDensity;
	private boolean canHasCustomDpi;

	private TypedValue typedValue;

	/**
	 * A negative defaultDpi, or an OS version of 4 or lower, forces defaultDpi to 0. This means
	 * "use the device density", so defaultDensity then comes from ScreenInfo.getDensity(). The
	 * handler runs on the main looper, so the reset of resourcesUpdated always happens there.
	 */
	public Res(Context context, int defaultDpi) {

		ScreenInfo.init(context);

		resources = context.getResources();

		canHasCustomDpi = EnvInfo.getOSVersion() > 4;

		if (defaultDpi < 0 || !canHasCustomDpi) {
			defaultDpi = 0;
		}
		this.defaultDpi = defaultDpi;

		if (defaultDpi > 0) {
			defaultDensity = ScreenInfo.getDensityFromDpi(defaultDpi);
		} else {
			defaultDensity = ScreenInfo.getDensity();
		}

		modifiedResHandler = new HN(Looper.getMainLooper(), this);
	}

	/**
	 * Prefers a hardware layer through setLayerType, looked up once. When that method is absent it
	 * falls back to the drawing cache, and uncacheView undoes it the same way.
	 */
	@SuppressLint("NewApi")
	public static void cacheView(View view) {
		initMethSetLayerType();
		if (methSetLayerType != null) {
			try {
				methSetLayerType.invoke(view, View.LAYER_TYPE_HARDWARE, null);
			} catch (Exception e) {
			}
		} else {
			view.setDrawingCacheEnabled(true);
		}
	}

	/**
	 * Returns null when opening or decoding fails; the stream is closed in every case.
	 */
	public static Bitmap getBitmapCache(Context context, String bitmapId) {
		InputStream is = null;
		try {
			is = EnvInfo.openCacheInput(context, bitmapId);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			return bitmap;
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e1) {
				}
			}
		}
		return null;
	}

	/**
	 * Returns 0 below OS version 21 or when the reflective call fails.
	 */
	@SuppressLint("NewApi")
	public static float getElevation(View view) {
		if (EnvInfo.getOSVersion() >= 21) {
			try {
				if (getElevation == null) {
					getElevation = View.class.getMethod("getElevation");
				}
				return (Float) getElevation.invoke(view);
			} catch (Exception e) {
			}
		}
		return 0;
	}

	/**
	 * Runs its lookups only while both fields are null. When getDrawableForDensity is missing it
	 * builds a second Resources on the same assets, with a copied configuration and display
	 * metrics set to the main ones, so later density changes leave the main Resources alone.
	 */
	private void initCustomDensityLoading() {
		if (getDrawableForDensity == null && modifiedRes == null) {
			try {
				getDrawableForDensity = Resources.class.getMethod("getDrawableForDensity", int.class, int.class);
			} catch (Exception e1) {
				try {
					modifiedRes = new Resources(resources.getAssets(), new DisplayMetrics(), new Configuration(
							resources.getConfiguration()));
					modifiedRes.getDisplayMetrics().setTo(resources.getDisplayMetrics());
				} catch (Exception e2) {
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private static void initMethSetLayerType() {
		if (!checkMethSetLayerType) {
			checkMethSetLayerType = true;
			try {
				methSetLayerType = View.class.getMethod("setLayerType", int.class, Paint.class);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reconfigures modifiedRes only when the requested dpi differs from resourcesUpdated. For
	 * example, two loads at 240 in one main-loop turn switch density once, while a load at 160
	 * between them switches it again. The TypedValue is created lazily and reused across calls.
	 */
	private Bitmap loadBitmapForDensity(int resId, int dpi) {
		if (dpi != resourcesUpdated) {
			updateModifiedRes(dpi);
			resourcesUpdated = dpi;
			// resourcesUpdated is reset once the main looper handles this message
			modifiedResHandler.sendEmptyMessageDelayed(0, 1);
		}

		if (typedValue == null) {
			typedValue = new TypedValue();
		}

		Bitmap bitmap = null;

		InputStream is = modifiedRes.openRawResource(resId, typedValue);
		if (is != null) {
			bitmap = BitmapFactory.decodeStream(is, null, null);
			try {
				is.close();
			} catch (Exception e1) {
			}
		}

		return bitmap;
	}

	/**
	 * Writes PNG at quality 100 and returns false only when opening or compressing throws; the
	 * stream is closed in finally.
	 */
	private static boolean saveBitmapCache(final Context context, final Bitmap bitmap, String bitmapId) {
		FileOutputStream os = null;
		try {
			os = EnvInfo.openCacheOutput(context, bitmapId);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		} catch (Exception e) {
			return false;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e1) {
				}
			}
		}
		return true;
	}

	/**
	 * In async mode it returns true at once, before the write runs, so the result says nothing
	 * about success.
	 */
	public static boolean saveBitmapCache(final Context context, final Bitmap bitmap, final String bitmapId,
			boolean async) {
		if (async) {
			new Thread(new Runnable() {
				public void run() {
					saveBitmapCache(context, bitmap, bitmapId);
				}
			}).start();
			return true;
		} else {
			return saveBitmapCache(context, bitmap, bitmapId);
		}
	}

	@SuppressLint("NewApi")
	public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
		if (EnvInfo.getOSVersion() >= 19) {
			try {
				if (setAutoMirrored == null) {
					setAutoMirrored = Drawable.class.getMethod("setAutoMirrored", boolean.class);
				}
				setAutoMirrored.invoke(drawable, mirrored);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Tries setBackground first and falls back to setBackgroundDrawable. The found Method is kept
	 * in a static field, and failures from the call are swallowed.
	 */
	@SuppressWarnings("deprecation")
	public static void setBG(View view, Drawable bg) {
		if (methSetBackground == null) {
			try {
				methSetBackground = View.class.getMethod("setBackground", Drawable.class);
			} catch (Exception e2) {
				try {
					methSetBackground = View.class.getMethod("setBackgroundDrawable", Drawable.class);
				} catch (Exception e3) {
				}
			}
		}
		try {
			methSetBackground.invoke(view, bg);
		} catch (Exception e1) {
		}
	}

	@SuppressLint("NewApi")
	public static void setBG(View view, Drawable bg, int bgPadding) {
		setBG(view, bg);
		view.setPadding(bgPadding, bgPadding, bgPadding, bgPadding);
	}

	/**
	 * Below OS version 21 it does nothing. For a Button the call is posted to the view's queue, so
	 * it runs after the current message; for other views it runs at once.
	 */
	@SuppressLint("NewApi")
	public static void setElevation(final View view, final float elevation) {
		if (EnvInfo.getOSVersion() >= 21) {
			try {
				if (setElevation == null) {
					setElevation = View.class.getMethod("setElevation", float.class);
				}
				if (view instanceof Button) {
					view.post(new Runnable() {
						public void run() {
							try {
								setElevation.invoke(view, elevation);
							} catch (Exception e1) {
							}
						}
					});
				} else {
					setElevation.invoke(view, elevation);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Passes PADDING_MODE_NEST or PADDING_MODE_STACK straight to the platform, which needs OS
	 * version 21 or higher.
	 */
	@SuppressLint("NewApi")
	public static void setPaddingMode(LayerDrawable l, int paddingMode) {
		if (EnvInfo.getOSVersion() >= 21) {
			try {
				if (setPaddingMode == null) {
					setPaddingMode = LayerDrawable.class.getMethod("setPaddingMode", int.class);
				}
				setPaddingMode.invoke(l, paddingMode);
			} catch (Exception e) {
			}
		}
	}

	@SuppressLint("NewApi")
	public static void uncacheView(View view) {
		initMethSetLayerType();
		if (methSetLayerType != null) {
			try {
				methSetLayerType.invoke(view, View.LAYER_TYPE_NONE, null);
			} catch (Exception e) {
			}
		} else {
			view.setDrawingCacheEnabled(false);
		}
	}

	/**
	 * Changes only the density in modifiedRes's metrics, and passes a null configuration so that
	 * the current configuration is kept.
	 */
	private void updateModifiedRes(int dpi) {
		DisplayMetrics metrics = modifiedRes.getDisplayMetrics();
		metrics.density = ScreenInfo.getDensityFromDpi(dpi);
		modifiedRes.updateConfiguration(null, metrics);
	}

	public BitmapDrawable createBitmapDrawable(Resources res, Bitmap bitmap) {

		return new BitmapDrawable(res, bitmap);
	}

	public BitmapDrawable createBitmapDrawable(Bitmap bitmap) {

		return createBitmapDrawable(resources, bitmap);
	}

	/**
	 * Builds a serialized nine-patch chunk with one stretchable band per axis, between stretchLeft
	 * and stretchRight and between stretchTop and stretchBottom. Its size is 4 header bytes plus
	 * 7, 4 and 9 ints, giving 4 + 28 + 16 + 36 = 84 bytes. The nine colours cover the 3 by 3 grid
	 * that the two x and two y divisions create, and the buffer uses native byte order.
	 */
	public byte[] createNinePatchChunk(int stretchLeft, int stretchTop, int stretchRight, int stretchBottom) {

		ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
		buffer.put((byte) 1); // wasDeserialized
		buffer.put((byte) 2); // numXDivs
		buffer.put((byte) 2); // numYDivs
		buffer.put((byte) 9); // numColors

		buffer.putInt(0); // div offsets, padding, colors offset
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);

		// The method parameters are ordered left, top, right, bottom, but the chunk needs both x
		// divisions before both y divisions, so they are written in a different order.
		buffer.putInt(stretchLeft); // xDivs
		buffer.putInt(stretchRight);
		buffer.putInt(stretchTop); // yDivs
		buffer.putInt(stretchBottom);

		buffer.putInt(NO_COLOR); // colors
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);
		buffer.putInt(NO_COLOR);

		return buffer.array();
	}

	private NinePatchDrawable createNinePatchDrawable(Resources res, Bitmap bitmap, byte[] chunk) {
		// Passes an empty padding Rect and a null source name.
		return new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);
	}

	public NinePatchDrawable createNinePatchDrawable(Bitmap bitmap, byte[] chunk) {
		return createNinePatchDrawable(resources, bitmap, chunk);
	}

	/**
	 * A bitmap that carries a valid nine-patch chunk becomes a NinePatchDrawable, any other bitmap
	 * becomes a plain BitmapDrawable, and null gives null.
	 */
	private Drawable createDrawableFromBitmap(Bitmap bitmap) {
		if (bitmap != null) {

			byte[] chunk = bitmap.getNinePatchChunk();

			if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
				return createNinePatchDrawable(resources, bitmap, chunk);
			} else {
				return createBitmapDrawable(bitmap);
			}
		}

		return null;
	}

	/**
	 * A width or height of 0 or less takes the drawable's intrinsic size; for example, width 0
	 * with an intrinsic width of 48 gives a bitmap 48 pixels wide. The drawable is drawn onto a
	 * new ARGB_8888 bitmap stretched to its bounds, so it needs a positive size from one source or
	 * the other.
	 */
	public BitmapDrawable expandDrawable(Drawable drawable, int width, int height) {

		if (width <= 0) {
			width = drawable.getIntrinsicWidth();
		}

		if (height <= 0) {
			height = drawable.getIntrinsicHeight();
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

		Canvas canvas = new Canvas(bitmap);
		drawable.draw(canvas);

		return createBitmapDrawable(bitmap);
	}

	public int getDefaultDpi() {
		return defaultDpi;
	}

	public int getDensityDpi() {
		if (defaultDpi > 0) {
			return defaultDpi;
		} else {
			return ScreenInfo.getDpi();
		}
	}

	public Drawable getDrawable(int resId) {
		return getDrawable(resId, -1);
	}

	/**
	 * Resolves dpi in order. When custom dpi is unsupported it becomes 0; otherwise -1 becomes
	 * defaultDpi, so with defaultDpi 320 a call with -1 loads at 320. Any dpi of 0 skips to the
	 * native path, as does any failure of the custom paths.
	 */
	public Drawable getDrawable(int resId, int dpi) {
		
		if (!canHasCustomDpi) {
			dpi = 0;
		}
		
		if (dpi < 0) {
			dpi = defaultDpi;
		}

		if (dpi > 0) {
			initCustomDensityLoading();
			if (getDrawableForDensity != null) {
				try {
					return (Drawable) getDrawableForDensity.invoke(resources, resId, dpi);
				} catch (Exception e) {
				}
			} else {
				if (drawableCache == null) {
					drawableCache = new LRU<Integer, BitmapData>(20);
				}

				BitmapData data = drawableCache.get(resId);

				// A cached entry is used only when its dpi matches. On a mismatch the entry's
				// bitmap is replaced in place rather than a second entry being added, and a failed
				// decode leaves the entry untouched.
				if (data != null && data.dpi == dpi) {

					return createDrawableFromBitmap(data.bitmap);

				} else {

					Bitmap bitmap = loadBitmapForDensity(resId, dpi);

					if (bitmap != null) {
						if (data != null) {
							data.bitmap = bitmap;
							data.dpi = dpi;
						} else {
							data = new BitmapData(bitmap, dpi);
							drawableCache.put(resId, data);
						}

						return createDrawableFromBitmap(bitmap);
					}
				}
			}
		}

		// Before the normal load it restores the main Resources configuration if a density switch
		// is still marked, then clears the mark.
		if (resourcesUpdated != 0) {
			resources.updateConfiguration(null, resources.getDisplayMetrics());
			resourcesUpdated = 0;
		}

		return resources.getDrawable(resId);
	}

	/**
	 * The result is mutated only when getDrawableForDensity exists or no default dpi is set;
	 * otherwise d is returned as obtained.
	 */
	public Drawable getDrawable(int resId, boolean mutate) {
		Drawable d = getDrawable(resId);
		if (mutate && (getDrawableForDensity != null || defaultDpi <= 0)) {
			return d.mutate();
		} else {
			return d;
		}
	}

	/**
	 * Passes dpi 0, which always takes the native density path.
	 */
	public Drawable getDrawableNative(int resId) {
		return getDrawable(resId, 0);
	}

	public Drawable getDrawableNative(int resId, boolean mutate) {
		Drawable d = getDrawableNative(resId);
		if (mutate) {
			return d.mutate();
		} else {
			return d;
		}
	}

	@Override
	public void onHNMessage(Message msg, int index) {
		resourcesUpdated = 0;
	}

	/**
	 * Passes size to ScreenInfo.s together with defaultDensity.
	 */
	public int s(int size) {
		return ScreenInfo.s(size, defaultDensity);
	}

	public void ts(TextView textView, int size) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, s(size));
	}

	/**
	 * The size is applied in pixels. It is scaled by ScreenInfo.s(size) when scaleByNativeDpi is
	 * true, and by the default density otherwise.
	 */
	public void ts(TextView textView, int size, boolean scaleByNativeDpi) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleByNativeDpi ? ScreenInfo.s(size)
				: s(size));
	}
}
