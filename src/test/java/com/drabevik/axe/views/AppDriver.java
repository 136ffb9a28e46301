package com.drabevik.axe.views;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevik.axe.MainActivity;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.controls.CustomNumberPicker;
import com.drabevik.axe.settings.SaveAlarmsThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Uses the app as a person does: starts MainActivity as the launcher does, taps what is on the
 * screen and reads it back. It also does the host's part that Robolectric leaves out (drawing
 * frames, the media store, the user's answer to permission requests).
 */
class AppDriver {
	/** View ids of the app's screens that the tests tap. */
	static final int MAIN_ALARMS = 31415901, LIST_NEW = 314159_00, LIST_BACK = 314159_04,
			EDIT_TIMER = 314159003, EDIT_DELETE = 314159004, EDIT_CANCEL = 314159005, EDIT_DONE = 314159006,
			EDIT_REPEAT = 314159008, EDIT_VIBRATE = 314159009, EDIT_SNOOZE = 314159010, EDIT_SOUND = 314159011,
			EDIT_FADE_IN = 314159014, EDIT_RANGE = 314159017, EDIT_FROM = 314159019, EDIT_TO = 314159020,
			EDIT_LIGHT = 314159021, EDIT_STROBE = 314159023, EDIT_COLORS = 314159025, PAD_OK = 3141590,
			SOUND_CANCEL = 314159104, SOUND_DONE = 314159103, SOUND_ALARMS = 314159105,
			SOUND_RINGTONES = 314159106, SOUND_MUSIC = 314159107, SOUND_NONE = 314159108, SOUND_PLAY = 314159901;

	final MainActivity activity;

	AppDriver() throws Exception {
		newProcess();
		// view animations run as the frames are drawn (see idle), as on a device
		ShadowView.setUseRealViewAnimations(true);
		// the user allowed notifications earlier; the host sets the back-callback flag from the manifest
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		ShadowApplication.setEnableOnBackInvokedCallback(true);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		idle();
	}

	/** Starts the app and opens the alarm list from the main screen. */
	static AppDriver openList() throws Exception {
		AppDriver d = new AppDriver();
		d.click(MAIN_ALARMS);
		return d;
	}

	/**
	 * Lets the main looper and the app's worker threads run until things settle, drawing a frame
	 * each step as a device's screen does (Robolectric draws none by itself): animations, wheels
	 * and the removal of screens that slid away move on as frames are drawn.
	 */
	void idle() {
		for (int i = 0; i < 12; i++) {
			ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
			try { Thread.sleep(15); } catch (InterruptedException e) { }
			frame(activity.getWindow().getDecorView());
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing()) frame(d.getWindow().getDecorView());
		}
	}

	private Bitmap frame;

	private void frame(View root) {
		try {
			Field info = View.class.getDeclaredField("mAttachInfo");
			info.setAccessible(true);
			Object ai = info.get(root);
			Field time = ai.getClass().getDeclaredField("mDrawingTime");
			time.setAccessible(true);
			time.setLong(ai, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		if (frame == null) frame = Bitmap.createBitmap(root.getResources().getDisplayMetrics().widthPixels,
				root.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
	}

	/** Waits for pending saves, then loads the alarms from storage as a restarted app does. */
	List<Alarm> saved() throws Exception {
		idle();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof SaveAlarmsThread) t.join();
		newProcess();
		return TheHive.get().getAlarmsCopy(activity);
	}

	/** As in a new process, the alarms are not loaded yet (the next use loads them from storage). */
	private static void newProcess() throws Exception {
		Field f = TheHive.class.getDeclaredField("hive");
		f.setAccessible(true);
		f.set(null, null);
	}

	Alarm saved(String name) throws Exception {
		for (Alarm a : saved())
			if (name.equals(a.getName())) return a;
		return null;
	}

	/** The screen on top. */
	BaseView screen() {
		return top(activity.getWindow().getDecorView());
	}

	private static BaseView top(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof BaseView) return (BaseView) v;
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
				BaseView b = top(((ViewGroup) v).getChildAt(i));
				if (b != null) return b;
			}
		return null;
	}

	/** Shown views of a kind under root, in screen order. */
	static <T extends View> List<T> all(View root, Class<T> c) {
		List<T> out = new ArrayList<>();
		collect(root, c, out);
		return out;
	}

	private static <T extends View> void collect(View v, Class<T> c, List<T> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, out);
	}

	/** What a person reads under root: the shown texts joined with '|'. */
	static String text(View root) {
		StringBuilder sb = new StringBuilder();
		for (TextView tv : all(root, TextView.class)) sb.append(tv.getText()).append('|');
		return sb.toString();
	}

	String text() {
		return text(screen());
	}

	static TextView byText(View root, String t) {
		for (TextView tv : all(root, TextView.class))
			if (t.contentEquals(tv.getText())) return tv;
		throw new AssertionError("no " + t + " in " + text(root));
	}

	ListView list() {
		return all(screen(), ListView.class).get(0);
	}

	List<CustomNumberPicker> wheels(View root) {
		return all(root, CustomNumberPicker.class);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static View dialogView() {
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	/** A tap: a disabled view takes it without acting, as on a device. */
	void click(View view) {
		if (view.isEnabled()) view.performClick();
		idle();
	}

	void click(int id) {
		View view = screen().findViewById(id);
		if (view == null) throw new AssertionError("no view " + id + " on " + text());
		click(view);
	}

	void click(String text) {
		click(byText(screen(), text));
	}

	/** Taps a dialog's button or key (the pad's keys come after its display of the same digits). */
	void clickInDialog(String text) {
		TextView key = null;
		for (TextView tv : all(dialogView(), TextView.class))
			if (text.contentEquals(tv.getText())) key = tv;
		if (key == null) throw new AssertionError("no " + text + " in " + text(dialogView()));
		click(key);
	}

	/** Taps a dialog list's row (repeat days, colours, actions). */
	void clickRow(AlertDialog d, int position) {
		ListView lv = d.getListView();
		lv.performItemClick(lv.getChildAt(position), position, position);
		idle();
	}

	void longClickRow(int position) {
		ListView lv = list();
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
		idle();
	}

	void clickRow(int position) {
		ListView lv = list();
		lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
		idle();
	}

	/** Taps a wheel's row below (steps > 0) or above the middle one, once per step. */
	void turn(CustomNumberPicker wheel, int steps) {
		for (int i = 0; i < Math.abs(steps); i++) {
			float y = steps > 0 ? wheel.getHeight() - 2 : 2;
			long t = SystemClock.uptimeMillis();
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, y, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, wheel.getWidth() / 2f, y, 0));
			idle();
		}
	}

	void type(String s) {
		all(screen(), EditText.class).get(0).setText(s);
		idle();
	}

	/** The user answers the last permission request. */
	void answerPermission(boolean allow) {
		org.robolectric.shadows.ShadowActivity.PermissionsRequest r = Shadows.shadowOf(activity).getLastRequestedPermission();
		if (allow) Shadows.shadowOf(activity.getApplication()).grantPermissions(r.requestedPermissions);
		activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] { allow ? 0 : -1 });
		idle();
	}

	/** From the list: a new alarm (or timer) with this name, saved with Done. */
	void create(boolean timer, String name) {
		click(LIST_NEW);
		if (timer) click(EDIT_TIMER);
		type(name);
		click(EDIT_DONE);
	}

	void png(String name) throws Exception {
		png(activity.getWindow().getDecorView(), name);
	}

	static void png(View root, String name) throws Exception {
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream fo = new FileOutputStream("target/screens/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
	}

	/**
	 * The device's media store (the host's part). Robolectric's own keeps the internal and external
	 * volumes in one table, so each would list the other's sounds; here each volume answers for its
	 * own rows, with the limit and offset of query arguments as MediaStore takes them.
	 */
	public static class Media extends ContentProvider {
		private SQLiteDatabase db;

		/** Adds a sound the device can play; kind is "is_alarm", "is_ringtone" or "is_music". */
		static Uri add(String volume, String title, String kind) {
			Context c = RuntimeEnvironment.getApplication();
			if (!(ShadowContentResolver.getProvider(MediaStore.Audio.Media.INTERNAL_CONTENT_URI) instanceof Media))
				Robolectric.setupContentProvider(Media.class, "media");
			ContentValues v = new ContentValues();
			v.put("title", title);
			v.put("title_key", title.toLowerCase());
			v.put("_display_name", title.replace(' ', '_') + ".ogg");
			v.put(kind, 1);
			Uri u = c.getContentResolver().insert(MediaStore.Audio.Media.getContentUri(volume), v);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, u), new ShadowMediaPlayer.MediaInfo(60000, 0));
			return u;
		}

		@Override public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table audio (_id integer primary key, volume text, title text, title_key text,"
					+ " _display_name text, artist text, is_alarm int default 0, is_ringtone int default 0, is_music int default 0)");
			return true;
		}

		@Override public Uri insert(Uri uri, ContentValues values) {
			values.put("volume", uri.getPathSegments().get(0));
			return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
		}

		@Override public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
			Bundle a = args != null ? args : Bundle.EMPTY;
			String limit = a.containsKey(ContentResolver.QUERY_ARG_LIMIT)
					? a.getInt(ContentResolver.QUERY_ARG_OFFSET) + "," + a.getInt(ContentResolver.QUERY_ARG_LIMIT) : null;
			String[] sort = a.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS);
			SQLiteQueryBuilder q = new SQLiteQueryBuilder();
			q.setTables("audio");
			q.appendWhere("volume = ");
			q.appendWhereEscapeString(uri.getPathSegments().get(0));
			if (uri.getPathSegments().size() > 3)
				q.appendWhere(" and _id = " + ContentUris.parseId(uri));
			return q.query(db, projection, a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
					a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null,
					sort != null ? sort[0] : a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit);
		}

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return query(uri, projection, ContentResolver.createSqlQueryBundle(selection, args, sort), null);
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
