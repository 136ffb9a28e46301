/*
 * Fetches a server-provided list of app entries, keeps it as a serialized object in the cache
 * directory, downloads missing icons as one binary stream and reports progress through a message
 * handler. The host calls addDataParam and setNewEntryCB before init(), which starts a background
 * request, and calls load() only after init(); load attaches the data callback and replays any
 * steps already reached. A worker thread runs willMakeDataRequest, which either returns false when
 * the cache is still fresh or performs the request itself and then chains to initImagesRequest.
 * Progress and errors are posted to handler as message codes; handleMessage turns each code into
 * step flags and callback calls, and getImage works only once the images step is flagged.
 */
package com.lanrano.moreapps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Message;

import com.lanrano.connection.SimpleHttpConnection;
import com.lanrano.connection.SimpleHttpParams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreApps {

	/**
	 * Callbacks for load(). On a full run they arrive in the order begin data, data loaded, begin
	 * images, images loaded, and either error callback ends the run. Data errors are reported only
	 * when no cached entries exist.
	 */
	public static interface MADataCB {
		public void onMABeginLoadingData(MoreApps ma);
		public void onMADataLoaded(MoreApps ma, ArrayList<MAEntry> data);
		public void onMADataError(MoreApps ma, int errorCode, Exception e);

		public void onMABeginLoadingImages(MoreApps ma);
		public void onMAImagesLoaded(MoreApps ma);
		public void onMAImagesError(MoreApps ma, int errorCode, Exception e);
	}

	/**
	 * Receives the entries added by one successful data response that were not already in the
	 * stored new-entry map.
	 */
	public static interface MANewEntryCB {
		public void onMAHasNewEntry(MoreApps ma, ArrayList<MAEntry> data);
	}

	/**
	 * Only compared against market: any value other than PRICE_FREE is sent as the 'm' parameter
	 * on both data and image requests.
	 */
	public final static int PRICE_FREE = 1;
	public final static int PRICE_PAID = 2;

	/**
	 * Base name for both the cached list and the new-entry map. getDBName appends the app type,
	 * and the two files share that name but live in the cache directory and the files directory
	 * respectively.
	 */
	private final static String DB_NAME = "__more_apps";

	private final static int CONNECTION_TIMEOUT = 25 * 1000;
	private final static int DATA_TIMEOUT = 25 * 1000;

	/**
	 * In seconds; converted to milliseconds only when stored as checkInterval.
	 */
	private final static int DEFAULT_CACHE_LIFETIME = 2 * 7 * 24 * 3600; // 2 weeks

	private final static int ERROR_MALFORMED_URL = 8;
	private final static int ERROR_CONNECTION = 16;
	private final static int ERROR_PARSE = 32;
	private final static int ERROR_VALUES = 56;

	private final static int MSG_LOAD_DATA = 1;
	private final static int MSG_DATA_LOADED = 2;
	private final static int MSG_LOAD_IMAGES = 3;
	private final static int MSG_IMAGES_LOADED = 4;
	private final static int MSG_DATA_ERROR = 5;
	private final static int MSG_IMAGES_ERROR = 6;
	private final static int MSG_NEW_ENTRY = 7;
	private final static int MSG_IMAGES_INTERNET_ERROR = 8;

	private final boolean isDebug;

	/**
	 * Static caches shared by every instance: -1 means not yet read here, 0 for osVer and null for
	 * manufacturer. Once filled, they are never re-read.
	 */
	private static int versionCode = -1;

	private static String manufacturer = null;
	private static int osVer;

	private final Comparator<MAEntry> entriesCMP;
	private final int type;
	private final int market;
	private final int dpi;

	private final String url;

	/**
	 * Set by any non-automatic request. When a metered network stops an automatic image download,
	 * this flag makes handleMessage restart an image-only request that skips the network check.
	 */
	private boolean forceImages = false;
	private boolean init = false;
	private Context context;

	/**
	 * Cache key for the request inputs: each addDataParam appends key_value_, and
	 * willMakeDataRequest appends the OS version once. For example, addDataParam("x","1") on SDK
	 * 19 gives x_1_19, and a stored value that differs forces a refetch.
	 */
	private StringBuilder changes;

	private boolean dataChangesAdded;

	/**
	 * True from the first initDataRequest until an error or metered-network message clears it. It
	 * is not cleared after success, so later load() calls replay the reached steps instead of
	 * fetching again.
	 */
	private boolean inRequest;

	/**
	 * Extra parameters from addDataParam, already prefixed with '-', copied into every data
	 * request.
	 */
	private SimpleHttpParams dataParams;

	private DB db;

	private MoreAppsHandler handler;

	private MADataCB dataCB;
	private MANewEntryCB newEntryCB;

	/**
	 * Set by handleMessage and replayed by initDataRequest for a callback attached mid-request.
	 */
	private boolean stepLoadingData;
	private boolean stepDataLoaded;

	private boolean stepLoadingImages;
	private boolean stepImagesLoaded;

	/**
	 * Uses CustomComparatorEntries to sort entries after an update; passing null to the other
	 * constructor skips sorting.
	 */
	public MoreApps(final Context context, final int appType, final int dpi, final int market, final boolean isDebug, final String url) {
		this(context, appType, dpi, market, isDebug, url, new CustomComparatorEntries());
	}

	public MoreApps(final Context context, final int appType, final int dpi, final int market, final boolean isDebug, final String url, final Comparator<MAEntry> entriesCMP) {
		this.context = context;
		this.type = appType;
		this.dpi = dpi;
		this.market = market;
		this.isDebug = isDebug;
		this.entriesCMP = entriesCMP;
		this.url = url;

		changes = new StringBuilder();
		handler = new MoreAppsHandler(this);
	}

	/**
	 * Blanks each dot-separated part of pack that matches basePackParts at the same position,
	 * comparing only up to the shorter length. For example, base com.lanrano.game and pack
	 * com.lanrano.other give ..other; uncompressPackage reverses this.
	 */
	private String compressPackage(final String[] basePackParts, final String pack) { // never called with null basePackParts
		String[] packParts = pack.split("\\.", -1);

		int len = basePackParts.length;

		if (len >= packParts.length) {
			len = packParts.length;
		}

		for (int i=0; i<len; i++) {
			if (basePackParts[i].equals(packParts[i])) {
				packParts[i] = null;
			}
		}

		return joinString(packParts, ".");
	}

	private void deleteImage(final Context context, final String pack) {
		getImageFile(context, pack).delete();
	}

	/**
	 * Sorts params with CustomComparator, concatenates only the values, appends a fixed salt and
	 * adds characters 8 to 10 of MD5.digest as 'd'. It must run after every other parameter is
	 * added, because later ones are not covered.
	 */
	private void digestParams(final SimpleHttpParams params) {
		final ArrayList<String[]> paramsArr = params.getParams();
		Collections.sort(paramsArr, new CustomComparator());

		final StringBuilder dv = new StringBuilder();

		for (String[] p : paramsArr) {
			dv.append(p[1]);
		}

		dv.append("DIGEST_SALT_PLACEHOLDER");

		params.addParam("d", MD5.digest(dv.toString()).substring(8, 11));
	}

	private String getDBName() {
		return DB_NAME + "_" + this.type;
	}

	private File getImageFile(final Context context, String pack) {
		return new File(context.getCacheDir(), getImageFileName(pack));
	}

	private String getImageFileName(String pack) {
		return "ma_" + pack;
	}

	/**
	 * Reads Build.MANUFACTURER by reflection, so a missing field falls back to an empty string;
	 * the result is cached in the static field.
	 */
	private String getManufacturer() {
		if (manufacturer != null) return manufacturer;

		try {
			Class<Build> myClass = Build.class;
			Field field = myClass.getField("MANUFACTURER");
			Object valObj = field.get(null);
			manufacturer = (String) valObj;
		} catch(Exception e) {
			manufacturer = "";
		}

		return manufacturer;
	}

	/**
	 * Reads the map of packages already announced as new from the app's private files directory; a
	 * missing or unreadable file yields an empty map. Closing the object stream also closes the
	 * file stream, so only one of them is closed.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<String, Integer> getNewEntries(final Context context) {
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		HashMap<String, Integer> map = null;

		try {
			fis = context.openFileInput(getDBName());
			ois = new ObjectInputStream(fis);

			map = (HashMap<String, Integer>) ois.readObject();
		} catch (Exception e) {
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception ex) {
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
			}
		}

		return (map != null)  ? map : (new HashMap<String, Integer>());
	}

	/**
	 * Reads SDK_INT by reflection and falls back to 3 when the field is absent; the value is
	 * cached once it is positive.
	 */
	private int getOSVersion() {
		if (osVer > 0) return osVer;

		try {
			Field fld = Build.VERSION.class.getDeclaredField("SDK_INT");
			osVer = fld.getInt(null);
		} catch (Exception e) {
			osVer = 3;
		}

		return osVer;
	}

	/**
	 * Returns 0 when the package lookup fails; that 0 is still cached, so the lookup is not
	 * retried.
	 */
	private int getVersionCode(final Context context) {
		if (versionCode > -1) {
			return versionCode;
		}

		int vItem = 0;
		final String pName = context.getPackageName();
		final PackageManager mgr = context.getPackageManager();

		try {
			final PackageInfo info = mgr.getPackageInfo(pName, 0);
			vItem = info.versionCode;
		} catch(Exception e) {
		}

		versionCode = vItem;

		return vItem;
	}

	private void handleMessage(final int msgType) {
		handleMessage(msgType, 0, null);
	}

	/**
	 * Only Wi-Fi and Ethernet count as unlimited; no context, no active network or any exception
	 * counts as metered.
	 */
	private boolean hasUnlimitedData() {
		if (context == null) return false;

		final ConnectivityManager conMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			final NetworkInfo info = conMng.getActiveNetworkInfo();

			if (info != null) {
				final int type = info.getType();

				if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) return true;
			}
		} catch(Exception e) {}

		return false;
	}

	/**
	 * When load() arrives while a request runs, this synchronously replays the messages for steps
	 * already reached so the new callback catches up. For example, after images finished it gets
	 * data loaded, then images loaded.
	 */
	private void initDataRequest(final boolean isAuto, final boolean isData) {
		if (isData && inRequest) {
			if (stepImagesLoaded || stepLoadingImages || stepDataLoaded) {
				handleMessage(MSG_DATA_LOADED);

				if (stepImagesLoaded) {
					handleMessage(MSG_IMAGES_LOADED);
				} else if (stepLoadingImages) {
					handleMessage(MSG_LOAD_IMAGES);
				}
			} else if (stepLoadingData) {
				handleMessage(MSG_LOAD_DATA);
			}
		}

		if (!isAuto) {
			forceImages = true;
		}

		// A second call while a request runs stops here, so only one worker thread exists per
		// instance; the replay and forceImages set above still take effect.
		if (inRequest) return;
		inRequest = true;

		new Thread(new Runnable() {

			public void run() {

				// True means willMakeDataRequest already finished the chain or reported an error.
				// False means the cache is fresh or there is no context, so the images pass runs
				// on the cached entries.
				if (isData && willMakeDataRequest(isAuto)) return;
				initImagesRequest(isAuto, isData);
			}
		}).start();
	}

	/**
	 * Downloads icons for entries whose cache file is unreadable. An automatic run on a metered
	 * network stops with MSG_IMAGES_INTERNET_ERROR instead, while a manual run downloads
	 * regardless.
	 */
	private void initImagesRequest(final boolean isAuto, final boolean isData) {
		final Context context = this.context;

		if (context == null) return;

		// Flags data loaded before any image message so the data step always precedes the images
		// step, and drops a still-queued begin-loading message.
		if (isData) {
			handler.removeMessages(MSG_LOAD_DATA);
			sendMsgType(MSG_DATA_LOADED);
		}

		ArrayList<String> packs = null;

		for (MAEntry entry : db.entries) {
			if (entry.pack == null) continue;
			final File file = getImageFile(context, entry.pack);
			if (file.canRead()) continue;
			if (packs == null) packs = new ArrayList<String>();
			packs.add(entry.pack);
		}

		// Nothing to download: every entry already has a readable image file, or the list is
		// empty.
		if (packs == null) {
			handler.removeMessages(MSG_LOAD_IMAGES);
			sendMsgType(MSG_IMAGES_LOADED);
			return;
		}

		if (isAuto && !hasUnlimitedData()) {
			sendMsgType(MSG_IMAGES_INTERNET_ERROR);
			return;
		}

		sendMsgType(MSG_LOAD_IMAGES);

		final SimpleHttpParams params = new SimpleHttpParams();

		params.addParam("i", "1");

		if (this.market != PRICE_FREE) {
			params.addParam("m", Integer.toString(this.market));
		}

		if (this.dpi != 240) {
			params.addParam("p", Integer.toString(this.dpi));
		}

		final StringBuilder psb = new StringBuilder();

		boolean first = true;

		// Packs are sent uncompressed and comma-separated, in the same order as packs, because
		// response records are matched back to packs by position.
		for (String p : packs) {
			if (first) {
				first = false;
			} else {
				psb.append(",");
			}

			psb.append(p);
		}

		params.addParam("a", psb.toString());

		digestParams(params);

		URL dataURL;

		try {
			dataURL = new URL(this.url);
		} catch (MalformedURLException e) {
			onImagesError(ERROR_MALFORMED_URL, e);
			return;
		}

		final SimpleHttpConnection conn = new SimpleHttpConnection(dataURL, params);
		conn.setConnectionTimeout(CONNECTION_TIMEOUT);
		conn.setReadTimeout(DATA_TIMEOUT);

		final InputStream is = conn.executeStream();

		if (is == null) {
			onImagesError(ERROR_CONNECTION, null);
			return;
		}

		// The response holds one record per requested pack, in request order: a 4-byte header
		// followed by the image bytes. End of stream is accepted only after all packsNum records,
		// and a length of 0 skips that pack without saving.
		try {
			byte[] tmp = new byte[4];
			final ByteBuffer buff = ByteBuffer.wrap(tmp);
			final int packsNum = packs.size();
			int total = 0;

			Field field = null;
			Field densityField = null;

			// If these fields are absent they stay null; setInt below then throws into the empty
			// catch, and the image decodes without density scaling.
			try {
				field = BitmapFactory.Options.class.getField("inTargetDensity");
				densityField = BitmapFactory.Options.class.getField("inDensity");
			} catch(Exception e) {
			}

			while(true) {
				if (!readBytes(is, tmp, 4)) {
					if (total == packsNum) {
						break;
					} else {
						throw new Exception("Invalid images count. Total "+packsNum+", Read: "+total);
					}
				}

				// header: 2 bytes density, 2 bytes unsigned image length
				final short den = buff.getShort(0);
				// ByteBuffer reads big-endian and the length is unsigned. For example, length
				// bytes 0xFF 0xFF read as -1 and become 65535, and density bytes 0x00 0xF0 give
				// 240.
				int len = (int) buff.getShort(2);

				if (len < 0) len += 65536;

				if (den < 120 || len < 0) {
					throw new Exception("Invalid data: "+den+" "+len);
				}

				if (len > 0) {
					final byte[] imgData = new byte[len];

					if (!readBytes(is, imgData, len)) throw new Exception("Could not read all image data");

					Bitmap bmp;

					// With a different density, the server's value goes into inDensity and ours
					// into inTargetDensity, so the bitmap is scaled before saving; for example,
					// 160 to 240 enlarges it by 1.5.
					if (den != this.dpi) {
						final BitmapFactory.Options opt = new BitmapFactory.Options();

						try {
							field.setInt(opt, this.dpi);
							densityField.setInt(opt, den);
						} catch(Exception e) {
						}

						bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(imgData), null, opt);
					} else {
						bmp = BitmapFactory.decodeByteArray(imgData, 0, len);
					}

					// A bitmap that fails to decode is skipped but still counts toward total,
					// which keeps later images aligned with their packs.
					if (bmp != null) {
						final String pack = packs.get(total);
						saveImage(pack, bmp);
						bmp.recycle();
					}
				}

				total++;

				// Stops after the expected count even if more bytes follow.
				if (total == packsNum) break;
			}
		} catch (Exception e) {
			// Images saved before the failure stay cached and are skipped on the next pass.
			onImagesError(ERROR_PARSE, e);
			return;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}

			conn.disconnect();
		}

		handler.removeMessages(MSG_LOAD_IMAGES);
		sendMsgType(MSG_IMAGES_LOADED);
	}

	/**
	 * Null elements become empty strings, and glue goes between every pair of positions, so {null,
	 * null, "other"} joined with "." gives ..other.
	 */
	private String joinString(final String[] arr, final String glue) {
		final int len = arr.length;
		final StringBuilder sb = new StringBuilder();

		for (int i=0; i<len; i++) {
			final String s = arr[i];

			if (s != null) sb.append(s);

			if (i < (len - 1)) sb.append(glue);
		}

		return sb.toString();
	}

	/**
	 * Country matters only for CN and TW because those locales send 'c' with the country instead
	 * of a language.
	 */
	private boolean languageMismatch(final DB db) {
		final Locale loc = Locale.getDefault();

		if (db.lang == null || !db.lang.equals(loc.getLanguage())) return true;

		final String country = loc.getCountry();

		if (country.equals("CN") || country.equals("TW")) {
			if (db.country == null || !db.country.equals(country)) return true;
		}

		return false;
	}

	/**
	 * A missing or unreadable file yields a new object with an empty entry list and empty changes,
	 * so callers never get null.
	 */
	private DB loadDB(Context context) {
		DB db = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;

		if (context != null) {
			try {
				fis = openCacheInput(context, getDBName());
				ois = new ObjectInputStream(fis);
				db = (DB) ois.readObject();
			} catch (Exception e) {
			} finally {
				if (ois != null) {
					try {
						ois.close();
					} catch (Exception ex) {
					}
				} else if (fis != null) {
					try {
						fis.close();
					} catch (Exception ex) {
					}
				}
			}
		}

		if (db == null) {
			db = new DB();
			db.entries = new ArrayList<MAEntry>();
			db.changes = "";
		} else {
			if (db.changes == null) {
				db.changes = "";
			}
		}

		return db;
	}

	/**
	 * When cached entries exist, the error is not reported and the run continues to the images
	 * pass with the cached list; only an empty or discarded list reaches MSG_DATA_ERROR.
	 */
	private void onDataError(final boolean isAuto, final int errorCode, final Exception e) {
		if (db != null && db.entries.size() > 0) {
			initImagesRequest(isAuto, true);
			return;
		}

		final Message msg = Message.obtain();
		msg.what = MSG_DATA_ERROR;
		msg.arg1 = errorCode;
		msg.obj = e;

		handler.sendMessage(msg);
	}

	private void onImagesError(final int errorCode, final Exception e) {
		final Message msg = Message.obtain();
		msg.what = MSG_IMAGES_ERROR;
		msg.arg1 = errorCode;
		msg.obj = e;

		handler.sendMessage(msg);
	}

	private FileInputStream openCacheInput(final Context context, final String fn) throws FileNotFoundException {
		return new FileInputStream(new File(context.getCacheDir(), fn));
	}

	private FileOutputStream openCacheOutput(final Context context, final String fn) throws FileNotFoundException {
		return new FileOutputStream(new File(context.getCacheDir(), fn));
	}

	/**
	 * Continues partial reads at the current offset until exactly len bytes are in buff, and
	 * returns false if the stream ends first.
	 */
	private boolean readBytes(final InputStream is, final byte[] buff, final int len) throws IOException {
		int total = 0;

		while(true) {
			final int l = is.read(buff, total, len - total);

			if (l < 0) {
				return false;
			} else {
				total += l;

				if (total == len) break;
			}
		}

		return true;
	}

	/**
	 * Writes the PNG to the same cache file that getImage and initImagesRequest look for; failures
	 * are ignored.
	 */
	private void saveImage(final String pack, final Bitmap bmp) {
		if (context == null) return;

		FileOutputStream fos = null;

		try {
			fos = openCacheOutput(context, getImageFileName(pack));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (Exception e) {
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Runs on its own thread and writes to the files directory that getNewEntries reads.
	 */
	private void saveNewEntries(final Context ctx, final HashMap<String, Integer> newEntries) {
		new Thread(new Runnable() {

			public void run() {
				ObjectOutputStream oos = null;

				try {
					FileOutputStream fos = ctx.openFileOutput(getDBName(), Context.MODE_PRIVATE);
					oos = new ObjectOutputStream(fos);
					oos.writeObject(newEntries);
				} catch (Exception e) {
				} finally {
					if (oos != null) {
						try {
							oos.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}).start();
	}

	private void sendMsgType(final int msg) {
		handler.sendEmptyMessage(msg);
	}

	/**
	 * o, u and t are required and throw JSONException when absent, while j marks a paid entry by
	 * presence alone. marketId defaults to pack and must be set before marketWebId, which defaults
	 * to it; the description defaults to empty and the category to 1.
	 */
	private void setEntryData(final MAEntry entry, final JSONObject data) throws JSONException {
		entry.order = data.getInt("o");
		entry.modified = data.getLong("u");
		entry.title = data.getString("t");
		entry.isPaid = data.has("j");

		if (data.has("w")) {
			entry.marketId = data.getString("w");
		} else {
			entry.marketId = entry.pack;
		}

		if (data.has("v")) {
			entry.marketWebId = data.getString("v");
		} else {
			entry.marketWebId = entry.marketId;
		}

		if (data.has("s")) {
			entry.desc = data.getString("s");
		} else {
			entry.desc = "";
		}

		if (data.has("h")) {
			entry.category = data.getInt("h");
		} else {
			entry.category = 1;
		}
	}

	/**
	 * Adds no parameter for English, 'c' with the country for CN or TW and otherwise 'l' with the
	 * language. Requests pass only params, so the stored locale changes only after a successful
	 * response.
	 */
	private void setLanguageAndCountry(final DB db, final SimpleHttpParams params) {
		final Locale loc = Locale.getDefault();
		final String lang = loc.getLanguage();
		final String country = loc.getCountry();

		if (db != null) {
			db.lang = lang;
			db.country = country;
		}

		if (params == null) return;
		if (lang.equals("en"))return;

		if (country.equals("CN") || country.equals("TW")) {
			params.addParam("c", country);
		} else {
			params.addParam("l", lang);
		}
	}

	/**
	 * Fills each empty part with the base part at the same position, so ..other with base
	 * com.lanrano.game gives com.lanrano.other.
	 */
	private String uncompressPackage(final String[] basePackParts, final String pack) { // error thrown when basePackParts is null
		final String[] packParts = pack.split("\\.", -1);

		int len = basePackParts.length;

		if (len >= packParts.length) len = packParts.length;

		for (int i=0; i<len; i++) {
			if (packParts[i].equals("")) {
				packParts[i] = basePackParts[i];
			}
		}

		return joinString(packParts, ".");
	}

	/**
	 * Returns false with no request when there is no context, or when the stored list is within
	 * its check interval, matches the locale and was fetched with the same changes string.
	 * Otherwise it requests updates, merges them into db, commits and continues to
	 * initImagesRequest itself, returning true even on errors.
	 */
	private boolean willMakeDataRequest(final boolean isAuto) {
		final Context context = this.context;

		if (context == null) return false;

		boolean freshDB = false;

		// db stays in memory across runs and is loaded here only on the first run or after a value
		// error cleared it.
		if (db == null) {
			db = loadDB(context);
			freshDB = true;
		}

		// ---------- begin prepare request params --------------

		final boolean langMis = languageMismatch(db);
		final int osVer = getOSVersion();

		if (!dataChangesAdded) {
			changes.append(osVer);

			dataChangesAdded = true;
		}

		final String sChanges = changes.toString();

		if (db.checked + db.checkInterval >= System.currentTimeMillis() && !langMis && db.changes.equals(sChanges)) {
			return false;
		}

		if (!freshDB) { // reload the stored db if an earlier request already loaded it
			db = loadDB(context);
		}

		sendMsgType(MSG_LOAD_DATA);

		final SimpleHttpParams params = new SimpleHttpParams();

		if (this.dataParams != null) {
			for (String[] p : this.dataParams.getParams()) {
				params.addParam(p[0], p[1]);
			}
		}

		setLanguageAndCountry(null, params);

		if (this.type > 0) {
			params.addParam("t", Integer.toString(this.type));
		}

		if (this.market != PRICE_FREE) {
			params.addParam("m", Integer.toString(this.market));
		}

		if (this.dpi != 240) {
			params.addParam("p", Integer.toString(this.dpi));
		}

		// The OS version is omitted when it equals GINGERBREAD_MR1 (10), and the manufacturer when
		// it is samsung in any letter case; an empty manufacturer from a failed lookup is still
		// sent.
		if (osVer != Build.VERSION_CODES.GINGERBREAD_MR1) {
			params.addParam("o", Integer.toString(osVer));
		}

		if (this.isDebug) {
			params.addParam("g", "1");
		}

		final String manufacturer = getManufacturer();
		if (!manufacturer.equalsIgnoreCase("samsung")) {
			params.addParam("f", manufacturer);
		}

		params.addParam("v", Integer.toString(getVersionCode(context)));

		if (langMis) {
			// only send 'a' param if we have a language mismatch
			params.addParam("a", "1");
		}

		final String basePack = context.getPackageName();
		params.addParam("n", basePack);

		final String[] basePackParts = basePack.split("\\.", -1);

		// add entries

		for (MAEntry e : db.entries) {
			// Each cached entry goes out as '+' plus its compressed package, valued with its
			// modified time, or modified,imageModified when the two differ, for example 100,90.
			final String pack = e.pack;
			final long modified = e.modified;

			params.addParam("+"+compressPackage(basePackParts, pack), (modified == e.imageModified) ? (Long.toString(modified)) : (modified+","+e.imageModified));
		}

		digestParams(params);

		URL dataURL;

		try {
			dataURL = new URL(this.url);
		} catch (MalformedURLException e) {
			onDataError(isAuto, ERROR_MALFORMED_URL, null);
			return true;
		}

		final SimpleHttpConnection conn = new SimpleHttpConnection(dataURL, params);
		conn.setConnectionTimeout(CONNECTION_TIMEOUT);
		conn.setReadTimeout(DATA_TIMEOUT);

		final String data = conn.execute();

		if (data == null) {
			onDataError(isAuto, ERROR_CONNECTION, null);
			return true;
		}

		JSONObject json = null;

		try {
			json = new JSONObject(data);
		} catch(JSONException e) {
			onDataError(isAuto, ERROR_PARSE, e);
			return true;
		}

		try {
			long expires = 0;

			// e is a number with an optional unit d, w or m, converted to seconds: 3d gives
			// 259200, 2w gives 1209600 and a bare 600 gives 600. Values shorter than two
			// characters, unparsable values and values that are not positive fall back to the
			// two-week default.
			if (json.has("e")) {
				final String sExpires = json.getString("e").trim();
				final int sl = sExpires.length(); // can never be null

				if (sl < 2) {
					expires = DEFAULT_CACHE_LIFETIME;
				} else {
					final int unitPos = sl - 1;

					try {
						final String invl = sExpires.substring(unitPos, sl);

						// hours per unit
						int mlp = 0;

						if (invl.equals("d")) {
							mlp = 24;
						} else if (invl.equals("w")) {
							mlp = 7 * 24;
						} else if (invl.equals("m")) {
							mlp = 30 * 24;
						}

						final long l;

						if (mlp > 0) {
							l = Long.parseLong(sExpires.substring(0, unitPos));
						} else {
							l = Long.parseLong(sExpires);
						}

						expires = mlp * l * 3600;

						if (expires <= 0) {
							if (l > 0) { // no unit given, value is in seconds
								expires = l;
							} else {
								expires = DEFAULT_CACHE_LIFETIME;
							}
						}
					} catch (Exception e) {
						expires = DEFAULT_CACHE_LIFETIME;
					}
				}

				if (expires < 0) {
					throw new JSONException("Expires is " + expires);
				}
			} else {
				expires = DEFAULT_CACHE_LIFETIME;
			}

			// A deleted entry is also removed from this map, so if it is re-added later it is
			// announced again; an entry that stays listed is announced only once.
			final HashMap<String, Integer> newEntries = getNewEntries(context);

			boolean isUpdate = false;
			boolean hasNew = false;
			boolean newRemoved = false;
			ArrayList<MAEntry> addedEntries = null;

			// Keys are compressed packages. A key with 'd' deletes the matching entry and its
			// image, an unknown key without 'd' creates an entry, and a known key updates it; any
			// key at all triggers re-sorting.
			if (json.has("a")) {
				final JSONObject appNames = json.getJSONObject("a");
				final Iterator<?> it = appNames.keys();

				while (it.hasNext()) {
					final String p = (String) it.next();
					JSONObject entryData = appNames.getJSONObject(p);
					final String pack = uncompressPackage(basePackParts, p);

					MAEntry entry = null;

					for (MAEntry ent : db.entries) {
						if (ent.pack.equals(pack)) {
							entry = ent;
							break;
						}
					}

					final boolean delete = entryData.has("d");

					if (entry == null) {
						if (!delete) {
							// create new entry
							entry = new MAEntry();
							entry.pack = pack;
							setEntryData(entry, entryData);

							if (entryData.has("n")) {
								entry.imageModified = entryData.getLong("n");
							}

							db.entries.add(entry);

							if (!newEntries.containsKey(pack)) { // don't include same entry more than once
								newEntries.put(pack, 0);

								if (addedEntries == null) addedEntries = new ArrayList<MAEntry>();

								addedEntries.add(entry);

								hasNew = true;
							}
						}
					} else {
						if (delete) {
							db.entries.remove(entry);
							deleteImage(context, entry.pack);

							if (newEntries.containsKey(entry.pack)) { // remove it from newEntries if it's there
								newEntries.remove(entry.pack);
								newRemoved = true;
							}
						} else {
							setEntryData(entry, entryData);

							// A new image time means the cached icon is stale, and deleting it
							// makes the following images pass download it again.
							if (entryData.has("n")) {
								entry.imageModified = entryData.getLong("n");
								deleteImage(context, entry.pack);
							}
						}
					}

					isUpdate = true;
				}
			}

			// Together with changes, these make the next willMakeDataRequest skip the request
			// until the interval expires.
			db.checked = System.currentTimeMillis();
			db.checkInterval = expires * 1000;
			db.changes = sChanges;

			if (langMis) {
				setLanguageAndCountry(db, null);
			}

			if (isUpdate && entriesCMP != null) {
				Collections.sort(db.entries, entriesCMP);
			}

			commit(context, db);

			// do this only after the db has been sorted & committed

			if (hasNew || newRemoved) {
				saveNewEntries(context, newEntries);

				if (hasNew) {
					final Message msg = Message.obtain();
					msg.what = MSG_NEW_ENTRY;
					msg.obj = addedEntries;

					handler.sendMessage(msg);
				}
			}
		} catch(JSONException e) {
			// A bad value can leave db half-merged, so it is dropped. onDataError then finds no
			// entries and reports the error, and the next run reloads the last committed copy.
			db = null;
			onDataError(isAuto, ERROR_VALUES, e);
			return true;
		}

		initImagesRequest(isAuto, true);

		return true;
	}

	/**
	 * Calls during a running request are ignored silently; any other call after init() throws.
	 */
	public void addDataParam(final String key, final String value) {
		if (inRequest) return;
		if (init) throw new RuntimeException("All params must be added before calling MoreApps->init()");

		if (this.dataParams == null) this.dataParams = new SimpleHttpParams();
		this.dataParams.addParam("-"+key, value);
		this.changes.append(key).append("_").append(value).append("_");
	}

	/**
	 * Only detaches the data callback; the running request continues and the step flags are still
	 * updated.
	 */
	public void cancel() {
		this.dataCB = null;
	}

	/**
	 * Serializes db to the cache file on a new thread for each call; loadDB reads it back.
	 */
	public void commit(final Context ctx, final DB db) {
		new Thread(new Runnable() {

			public void run() {
				ObjectOutputStream oos = null;

				try {
					final FileOutputStream fos = openCacheOutput(ctx, getDBName());
					oos = new ObjectOutputStream(fos);
					oos.writeObject(db);
				} catch (Exception e) {
				} finally {
					if (oos != null) {
						try {
							oos.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Throws until the images step is reached, and returns null when the file is missing or does
	 * not decode.
	 */
	public Bitmap getImage(final String pack) {
		if (!stepImagesLoaded) throw new RuntimeException("Images have not been loaded yet");
		if (context == null) return null;

		Bitmap bmp = null;
		FileInputStream fis = null;

		try {
			fis = openCacheInput(context, getImageFileName(pack));
			bmp = BitmapFactory.decodeStream(fis);
		} catch(Exception e) {
			bmp = null;
		} finally {
			if ( (fis != null) ) {
				try {
					fis.close();
				} catch(Exception ex) {
				}
			}
		}

		return bmp;
	}

	/**
	 * Each step code sets its flag and calls the data callback if one is attached. Both error
	 * codes clear inRequest and the later step flags, and MSG_DATA_LOADED passes the db.entries
	 * list itself.
	 */
	@SuppressWarnings("unchecked")
	public void handleMessage(final int msgType, final int arg1, final Object arg2) {
		switch(msgType) {
			case MSG_LOAD_DATA:
				stepLoadingData = true;

				if (dataCB != null) {
					dataCB.onMABeginLoadingData(this);
				}

				break;

			case MSG_DATA_LOADED:
				stepDataLoaded = true;

				if (dataCB != null) {
					dataCB.onMADataLoaded(this, db.entries);
				}

				break;

			case MSG_LOAD_IMAGES:
				stepLoadingImages = true;

				if (dataCB != null) {
					dataCB.onMABeginLoadingImages(this);
				}

				break;

			case MSG_IMAGES_LOADED:
				stepImagesLoaded = true;

				if (dataCB != null) {
					dataCB.onMAImagesLoaded(this);
				}

				break;

			case MSG_DATA_ERROR:
				inRequest = false;
				stepLoadingData = false;
				stepDataLoaded = false;
				stepLoadingImages = false;
				stepImagesLoaded = false;

				if (dataCB != null) {
					dataCB.onMADataError(this, arg1, (Exception) arg2);
				}

				break;

			case MSG_IMAGES_ERROR:
				inRequest = false;
				stepDataLoaded = false;
				stepLoadingImages = false;
				stepImagesLoaded = false;

				if (dataCB != null) {
					dataCB.onMAImagesError(this, arg1, (Exception) arg2);
				}

				break;

			case MSG_NEW_ENTRY:
				if (newEntryCB != null) {
					newEntryCB.onMAHasNewEntry(this, (ArrayList<MAEntry>) arg2);
				}

				break;

			// After a metered-network stop, a load() that set forceImages restarts an image-only
			// chain with isAuto false, so the network check is skipped.
			case MSG_IMAGES_INTERNET_ERROR:
				inRequest = false;

				if (forceImages) {
					initDataRequest(false, false);
				}

				break;
		}
	}

	/**
	 * Later calls do nothing. Being automatic, this run does not download images on a metered
	 * network.
	 */
	public void init() {
		if (init) return;

		init = true;

		final boolean isAuto = true;

		initDataRequest(isAuto, true);
	}

	/**
	 * As a non-automatic call, this sets forceImages, so images download on any network.
	 */
	public void load(final MADataCB dataCB) {
		if (!init) throw new RuntimeException("MoreApps->init() must be called first");

		final boolean isAuto = false;

		this.dataCB = dataCB;

		initDataRequest(isAuto, true);
	}

	/**
	 * Relies on the package manager throwing NameNotFoundException for unknown packages.
	 */
	public boolean packageExists(final String pName) {
		if (context == null) return false;

		final PackageManager mgr = context.getPackageManager();

		try {
			mgr.getApplicationInfo(pName, 0);
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}

		return true;
	}

	/**
	 * After this, new requests do nothing, getImage returns null and packageExists returns false.
	 */
	public void release() {
		newEntryCB = null;
		cancel();
		context = null;
	}

	public void setNewEntryCB(final MANewEntryCB cb) {
		// The check comes first because the first automatic run may already announce new entries.
		if (init) throw new RuntimeException("New entry callback must be set before calling MoreApps->init()");

		newEntryCB = cb;
	}

}
