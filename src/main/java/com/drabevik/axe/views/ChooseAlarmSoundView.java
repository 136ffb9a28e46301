/*
 * Builds and runs a screen for picking an alarm sound: a title bar, a bottom Cancel/Done bar, and
 * a scrolling list with a no-sound row and three collapsible sections for alarms, ringtones and
 * music. Alarm and ringtone rows are loaded on GetSounds threads from the internal and external
 * MediaStore audio tables, while music arrives in pages of LIMIT_SONGS from FilterMusic threads,
 * filtered by the search box and extended when the scroll view reaches its bottom. The threads
 * hand their lists back as handler messages 10 to 13, and onHNMessage turns them into rows.
 * Tapping a row updates chosenUri and its title and filename, play buttons preview through one
 * MediaPlayer, and Done writes the choice into the bundle from onSetBundle before going back to
 * the alarm editor.
 */
package com.drabevik.axe.views;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.lanrano.helper.ScreenInfo;
import com.drabevik.axe.MainActivity;
import com.drabevik.axe.R;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements click, MediaPlayer error and bottom-of-scroll callbacks on the view itself. Because
 * of this, onClick has to tell its sources apart by view ID, onError stops any preview, and
 * onBottomReached asks for the next music page.
 */
public class ChooseAlarmSoundView extends BaseView implements View.OnClickListener, MediaPlayer.OnErrorListener,
        CustomScrollView.OnBottomReachedListener {
    /**
     * The dark colour marks rows that are not chosen. The light colour marks the chosen row, the
     * section headers and the Cancel label, and setChosenMelody and hideChosenView switch a row's
     * title between the two.
     */
    private static final int COLOR_TEXT_DARK = 0xFF757575;
    private static final int COLOR_TEXT_LIGHT = 0xFFC6C6C6;
    /**
     * Fixed IDs let onClick dispatch on getId() and let the RelativeLayout rules place views
     * relative to the title, separator and bottom bar. The two ID_INNER_SONG values are repeated
     * in every sound row, so they are only ever looked up with findViewById on one row's own
     * layout.
     */
    private static final int ID_CANCEL_SOUND = 314159104;
    private static final int ID_INNER_SONG_PLAY = 314159901;
    private static final int ID_INNER_SONG_TITLE = 314159900;
    private static final int ID_PERSISTENCE_LAYOUT = 314159102;
    private static final int ID_SAVE_SOUND = 314159103;
    private static final int ID_SEPARATOR_0 = 314159101;
    private static final int ID_TITLE_TEXT = 314159109;
    private static final int ID_TITLE_VIEW = 314159100;
    private static final int ID_TV_ALARMS = 314159105;
    private static final int ID_TV_MUSIC = 314159107;
    private static final int ID_TV_NO_SOUND = 314159108;
    private static final int ID_TV_RINGTONES = 314159106;

    /**
     * Sentinel stored in chosenUri and written to the bundle when the user picks silence. A null
     * or empty chosenUri is treated the same way by every no-sound check in this class.
     */
    public static final String NO_SOUND_KEY = "/*NOSOUND*/";

    /**
     * Static, so every instance shares one permission state. The constructor and checkPermisson
     * overwrite it, and setHasExternalStoragePermisson lets outside code update it, for example
     * after a permission result.
     */
    private static boolean hasReadExternalStoragePermission;

    /**
     * Set only when populateSounds managed to build the section from a non-null list. A failed
     * query leaves the flag false, so opening the section again starts a new load.
     */
    private boolean hasLoadedAlarms, hasLoadedRingtones;
    /**
     * Becomes true once the rationale dialog has been dismissed. After that, checkPermisson goes
     * straight to the system request instead of showing the explanation again.
     */
    private boolean isExplained;
    private TextView tvAlarms;
    private TextView tvRingtones;
    private TextView tvMusic;
    private LinearLayout scrollLayout;
    private LinearLayout layoutAlarms;
    private LinearLayout layoutRingtones;

    private EditText musicAutoComplete;
    private LinearLayout layoutInnerMusic;
    private LinearLayout layoutMusic;

    private CustomScrollView scrollView;
    /**
     * The pending choice: the content URI string (or NO_SOUND_KEY), the title and the display
     * name. These are copied from a row's tag in setChosenMelody and written to the bundle only
     * when Done is pressed.
     */
    private String chosenUri, chosenUriTitle, chosenFilename;
    /**
     * chosenView is the row layout currently highlighted as chosen. shownView is the one expanded
     * section; closeShownView and showView keep at most one section visible at a time.
     */
    private View chosenView, shownView;
    private TextView shownTextView;
    private MediaPlayer mediaPlayer;
    private ProgressBar progressBar;
    private TextView noSound;
    /**
     * URI of the preview that is playing. playMusicControl compares a play button's tag against it
     * to decide whether a tap stops the preview or starts a new one.
     */
    private Uri playingUri;
    /**
     * Bundle handed over by onSetBundle. Done writes the choice into this same object, and every
     * way back passes it to animateViews.
     */
    private Bundle initialBundle;

    /**
     * Used to hide the keyboard of the music search box whenever a header or the no-sound row is
     * tapped, and on pause.
     */
    private final InputMethodManager inputMethodManager;

    /**
     * Page size for music queries. It is used both as the query limit and as the threshold for
     * detecting the last page: a page with fewer rows than this ends paging.
     */
    private static final int LIMIT_SONGS = 15;
    /**
     * Row offset of the next music query. It goes back to 0 for each new search and grows by
     * LIMIT_SONGS for each extra page, for example 0, 15, 30.
     */
    private int currentMusicOffset = 0;
    /**
     * isUpdatingMusic blocks overlapping page requests from onBottomReached until a 12 or 13
     * message arrives. isMusicEnd stops paging once a short page has been seen.
     */
    private boolean isUpdatingMusic = false, isMusicEnd = false;

    /**
     * Records the permission state at construction time. Before the API level checked by
     * MainActivity.isMarsh, permission is taken as granted, because runtime checks only exist from
     * that level on.
     */
    public ChooseAlarmSoundView(Context context) {
        super(context);

        if(MainActivity.isMarsh()) {
            hasReadExternalStoragePermission = getContext().checkSelfPermission(getAudioPermissionName()) == PackageManager.PERMISSION_GRANTED;
        }else {
            hasReadExternalStoragePermission = true;
        }


        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Builds the Cancel and Done bar and pins it to the bottom. It must exist before the scroll
     * view is laid out, because the scroll view is placed above ID_PERSISTENCE_LAYOUT.
     */
    private void buildPersistenceLayout(Context context, Res res) {
        boolean isMaterial = Utils.isMaterial();

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        LinearLayout persistentLayout = new LinearLayout(context);
        persistentLayout.setId(ID_PERSISTENCE_LAYOUT);
        persistentLayout.setOrientation(LinearLayout.HORIZONTAL);
        persistentLayout.setLayoutParams(params);

        // Buttons get the vertical padding from res.s(2) on TV and from res.s(12) otherwise.
        // Non-material backgrounds receive the same padding through createPersistenceButtonBgr.
        int buttonPadding = res.s(ScreenInfo.isTV() ? 2 : 12);


        TextView cancelView = new TextView(context);
        cancelView.setId(ID_CANCEL_SOUND);
        cancelView.setText(android.R.string.cancel);
        res.ts(cancelView, 21);
        cancelView.setTextColor(COLOR_TEXT_LIGHT);
        cancelView.setPadding(0, buttonPadding, 0, buttonPadding);
        FontUtils.setTypeface(context, cancelView, 1);
        cancelView.setGravity(Gravity.CENTER);
        // Zero width with weight 1.0 on both buttons splits the bar into two equal halves,
        // whatever the label lengths.
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1.0f);
        cancelView.setLayoutParams(cancelParams);
        cancelView.setOnClickListener(this);
        cancelView.setFocusable(true);

        // Material styling uses a ripple over a solid colour. Otherwise createPersistenceButtonBgr
        // supplies a state list with the same colour scheme.
        if (isMaterial) {
            Res.setBG(cancelView, Utils.createRippleDrawable(
                    View.ENABLED_STATE_SET,
                    new ColorDrawable(0xFF232323),
                    new ShapeDrawable(new RectShape()),
                    0x3DFFFFFF));
        }else {
            Res.setBG(cancelView, createPersistenceButtonBgr(true, buttonPadding));
        }

        persistentLayout.addView(cancelView);


        TextView okView = new TextView(context);
        okView.setId(ID_SAVE_SOUND);
        okView.setText(R.string.done);
        res.ts(okView, 21);
        // Dark text on the blue Done background, as opposed to the light text on the grey Cancel
        // button.
        okView.setTextColor(0xFF071B1C);
        okView.setPadding(0, buttonPadding, 0, buttonPadding);
        FontUtils.setTypeface(context, okView, 1);
        okView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1.0f);
        okView.setLayoutParams(okParams);
        okView.setOnClickListener(this);
        okView.setFocusable(true);

        if (isMaterial) {
            Res.setBG(okView, Utils.createRippleDrawable(
                    View.ENABLED_STATE_SET,
                    new ColorDrawable(0xFF0099CB),
                    new ShapeDrawable(new RectShape()),
                    0x3DFFFFFF));
        }else {
            Res.setBG(okView, createPersistenceButtonBgr(false, buttonPadding));
        }

        persistentLayout.addView(okView);

        addView(persistentLayout);
    }

    /**
     * Builds the top bar with a back control, the title text and a small loading spinner, then the
     * one-line separator that the scroll view hangs below.
     */
    private void buildTitle(Context context, Res res, int sideMargin, int sizeSeparator0) {
        final boolean isMaterial = Utils.isMaterial();

        // Material gets a fixed bar height of res.s(56). Otherwise the bar wraps its padded title
        // text.
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                isMaterial
                    ? res.s(56)
                    : LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Only a right margin is applied here. Left spacing comes from the icon and text margins
        // in each branch below.
        params.rightMargin = sideMargin;


        RelativeLayout titleLayout = new RelativeLayout(context);
        titleLayout.setId(ID_TITLE_VIEW);
        titleLayout.setLayoutParams(params);
        addView(titleLayout);

        boolean isTimer = false;

        // Without a bundle, the alarm title is always used.
        if (initialBundle != null) {
            // Timer alarms use a different title
            int alarmRepeat = initialBundle.getInt("com.drabevik.axe.bdl_arepeat");
            isTimer = (alarmRepeat == 128 || alarmRepeat == 256);
        }

        RelativeLayout.LayoutParams timerTextParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        timerTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        TextView textTime = new TextView(context);
        textTime.setText(context.getString(isTimer ? R.string.sound_title_timer : R.string.sound_title_alarm).toUpperCase());
        FontUtils.setTypeface(context, textTime, 1);
        res.ts(textTime, 21);
        textTime.setTextColor(0xFFDEDEDE);

        // In material mode the back control is a separate round-ripple icon, and the title text is
        // shifted right by res.s(72) and centred vertically.
        if (isMaterial) {
            timerTextParams.leftMargin = res.s(72);
            timerTextParams.addRule(RelativeLayout.CENTER_VERTICAL);

            Drawable drawableIcon = res.getDrawable(R.drawable.sound_icon);

            // The icon is placed in a square whose side is the largest of its intrinsic width, its
            // intrinsic height and res.s(68), so the ripple circle drawn behind it has a fixed
            // minimum size.
            int maxBounds = Math.max(Math.max(
                    drawableIcon.getIntrinsicWidth(),
                    drawableIcon.getIntrinsicHeight()),
                    res.s(68));

            // Half of the spare space on each axis becomes padding, which centres the icon inside
            // the square. For example, a 48x48 icon in a 136 square gets 44 on every side.
            int diffH = (maxBounds - drawableIcon.getIntrinsicHeight()) / 2;
            int diffW = (maxBounds - drawableIcon.getIntrinsicWidth()) / 2;
            // Negative whenever the square is taller than the res.s(56) bar. The resulting equal
            // negative top and bottom margins keep the square centred on the bar while it
            // overflows. With a 136 square and a bar of 112 it comes to -12.
            int diffSize = (res.s(56) - maxBounds) / 2;


            LayoutParams imageParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The left margin is reduced by the horizontal padding, so the visible icon itself
            // starts res.s(16) from the edge. If res.s(16) were 32 and diffW 44, the margin would
            // be -12.
            imageParams.leftMargin = res.s(16) - diffW;
            imageParams.topMargin = diffSize;
            imageParams.bottomMargin = diffSize;

            ImageView iconView = new ImageView(context);
            // Gets ID_TITLE_TEXT, so onClick treats a tap on the icon as going back. In the other
            // branch the text view carries this ID instead, so only one of them ever holds it.
            iconView.setId(ID_TITLE_TEXT);
            iconView.setLayoutParams(imageParams);

            iconView.setImageDrawable(drawableIcon);
            iconView.setPadding(diffW, diffH, diffW, diffH);

            Res.setBG(iconView,
                    Utils.createRippleDrawableCircle(
                            View.ENABLED_STATE_SET,
                            0x3DFFFFFF));

            iconView.setOnClickListener(this);
            iconView.setFocusable(true);

            titleLayout.addView(iconView);


        }else {

            // Without material styling the title text itself is the back control, with the sound
            // icon drawn to its left.
            textTime.setId(ID_TITLE_TEXT);
            textTime.setPadding(sideMargin, sideMargin, sideMargin, sideMargin);

            textTime.setCompoundDrawablesWithIntrinsicBounds(
                    res.getDrawable(R.drawable.sound_icon), null, null, null);
            textTime.setCompoundDrawablePadding(sideMargin / 2);

            textTime.setOnClickListener(this);
            textTime.setFocusable(true);

            Res.setBG(textTime, Utils.getSelectorDrawableWithPadding(sideMargin, sideMargin, sideMargin, sideMargin));
        }


        textTime.setLayoutParams(timerTextParams);
        titleLayout.addView(textTime);

        /* * * Loading Indicator * * */

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // On OS version 3 the spinner is pushed down by a fixed top margin; on other versions it
        // is centred vertically in the bar.
        if (EnvInfo.getOSVersion() == 3) {
            progressParams.topMargin = res.s(20);
        }else {
            progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
        }

        // Stays invisible until showAlarmSounds or showRingtones starts a load. Messages 10 and 11
        // and onPause hide it again.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setLayoutParams(progressParams);
        progressBar.setVisibility(View.INVISIBLE);

        titleLayout.addView(progressBar);


        // Bottom Line
        View separatorView0 = new View(context);
        separatorView0.setId(ID_SEPARATOR_0);

        LayoutParams separatorParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // The scroll view is placed below ID_SEPARATOR_0, so this line sits between the title and
        // the list.
        separatorParams.addRule(RelativeLayout.BELOW, ID_TITLE_VIEW);
        separatorParams.height = sizeSeparator0;

        separatorView0.setLayoutParams(separatorParams);
        separatorView0.setBackgroundColor(0xFF4A4A4A);

        addView(separatorView0);
    }

    /**
     * Refreshes the static permission flag and, if the permission is missing, either explains why
     * it is needed or asks for it. The explanation is shown only when the system says a rationale
     * should be shown and it has not been shown yet.
     */
    private void checkPermisson() {
        if(MainActivity.isMarsh()) {
            hasReadExternalStoragePermission = getContext().checkSelfPermission(getAudioPermissionName()) == PackageManager.PERMISSION_GRANTED;

            if(!hasReadExternalStoragePermission) {
                if(getActivity().shouldShowRequestPermissionRationale(getAudioPermissionName()) && !isExplained) {
                    explainToUser();
                }else {
                    // Asks for the audio permission with request code 123. The answer is delivered
                    // to the activity; this view only re-reads the flag on a later check or
                    // through setHasExternalStoragePermisson.
                    getActivity().requestPermissions(new String[]{getAudioPermissionName()}, 123);
                }
            }
        }else {
            hasReadExternalStoragePermission = true;
        }
    }

    /**
     * Hides the currently expanded section and turns its header arrow back to the left-pointing
     * one. Returns true only when the section it closed is sourceView, so a second tap on the same
     * header collapses it instead of reopening it.
     */
    private boolean closeShownView(View sourceView) {

        View viewToClose = shownView;

        // Worked through: with alarms open, tapping alarms gives true (close only), while tapping
        // ringtones gives false, so the caller opens ringtones after alarms has closed. With
        // nothing open the result is false.
        boolean isShown = viewToClose != null && viewToClose == sourceView;

        if (viewToClose != null) {
            viewToClose.setVisibility(View.GONE);
            shownView = null;

            // shownTextView is set together with shownView in showView, and both are cleared here.
            if (shownTextView != null) {
                // Show Arrow Left
                shownTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getRes().getDrawable(R.drawable.arr_left), null);
                shownTextView = null;
            }

        }

        return isShown;
    }

    /**
     * Builds the silent row. It shows the check mark when the chosen URI passed in is null, empty
     * or NO_SOUND_KEY.
     */
    private static TextView createNoSoundTextView(Context context, int sizePadding, int sizePadding2, Res res, String chosenUri) {

        TextView textView = new TextView(context);
        textView.setTextColor(COLOR_TEXT_LIGHT);
        textView.setPadding(sizePadding, sizePadding2, sizePadding, sizePadding2);
        FontUtils.setTypeface(context, textView, 1);
        res.ts(textView, 17);

        textView.setText(context.getString(R.string.edit_silent).toUpperCase());

        // Check if no sound is selected
        if (TextUtils.isEmpty(chosenUri) || NO_SOUND_KEY.equals(chosenUri)) {
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    res.getDrawable(R.drawable.check), null);
        }

        return textView;
    }

    /**
     * Builds a state list for the non-material bottom buttons: a lighter shade while pressed or
     * focused, the base shade otherwise. Each shape carries the vertical padding so the button
     * height stays the same in every state.
     */
    public static Drawable createPersistenceButtonBgr(boolean isCancelButton, int padding) {

        StateListDrawable stateListDrawable = new StateListDrawable();

        ShapeDrawable focusedShape = new ShapeDrawable(new RectShape());
        focusedShape.getPaint().setColor(isCancelButton ? 0xFF333333 : 0xFF00ACE0);
        focusedShape.setPadding(0, padding, 0, padding);

        ShapeDrawable normalShape = new ShapeDrawable(new RectShape());
        normalShape.getPaint().setColor(isCancelButton ? 0xFF232323 : 0xFF0099CB);
        normalShape.setPadding(0, padding, 0, padding);

        ShapeDrawable pressedShape = new ShapeDrawable(new RectShape());
        pressedShape.getPaint().setColor(isCancelButton ? 0xFF333333 : 0xFF00ACE0);
        pressedShape.setPadding(0, padding, 0, padding);

        // StateListDrawable uses the first entry that matches, so pressed and focused must be
        // added before the wildcard. A wildcard added first would match every state.
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedShape);
        stateListDrawable.addState(new int[] {android.R.attr.state_focused}, focusedShape);
        stateListDrawable.addState(StateSet.WILD_CARD, normalShape);

        return stateListDrawable;

    }

    /**
     * Thin horizontal divider between list sections, given a LinearLayout height because it is
     * added to scrollLayout.
     */
    private static View createSeparator(Context context, int height) {

        View separatorView = new View(context);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, height);
        separatorView.setLayoutParams(separatorParams);
        separatorView.setBackgroundColor(0xFF2A2A2A);

        return separatorView;
    }

    /**
     * Creates a collapsible section header with a left arrow, which showView and closeShownView
     * switch between left and down.
     */
    private TextView createTextViewCategory(Context context, Res res, int categoryTextId, int sizePadding, int sizePadding2) {

        TextView textView = new TextView(context);
        textView.setTextColor(COLOR_TEXT_LIGHT);
        textView.setPadding(sizePadding2, sizePadding, sizePadding2, sizePadding);
        FontUtils.setTypeface(context, textView, 1);
        res.ts(textView, 17);

        textView.setText(context.getString(categoryTextId).toUpperCase());

        // Show Arrow Left
        textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                res.getDrawable(R.drawable.arr_left), null);

        // On OS version 3 the header is returned without a background or listener. The caller
        // wraps it in a FrameLayout that carries the ID, click listener and focus instead.
        if (EnvInfo.getOSVersion() == 3) {
            return textView;
        }

        if (Utils.isMaterial()) {
            Res.setBG(textView, Utils.createRippleDrawable(
                    View.ENABLED_STATE_SET,
                    null,
                    new ShapeDrawable(new RectShape()),
                    0x3DFFFFFF));
        }else {
            Res.setBG(textView, Utils.getSelectorDrawable());
        }

        textView.setOnClickListener(this);
        textView.setFocusable(true);

        return textView;
    }


    /**
     * Shows the rationale dialog. Both OK and any other dismissal mark it as explained, and the
     * dismiss listener calls checkPermisson again, which then goes straight to the system request.
     */
    private void explainToUser(){

        AlertDialog.Builder b = new AlertDialog.Builder(getContext());

        b.setTitle(getContext().getString(R.string.permission_explanation_title));
        b.setMessage(getContext().getString(R.string.permission_explanation_message));

        b.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isExplained = true;
                dialog.dismiss();
            }
        });

        // Tapping OK dismisses the dialog, which also runs this listener, so the permission
        // request follows OK as well as a back press.
        b.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isExplained = true;
                checkPermisson();
            }
        });

        AlertDialog alert = b.create();
        alert.show();
    }

    /**
     * Starts a background query for one music page at currentMusicOffset. The thread reports back
     * with message 12 when the offset is 0 and 13 otherwise, so callers must set the offset before
     * calling this.
     */
    private void filteredMusic(String filter) {
        FilterMusic filterMusic = new FilterMusic(filter, currentMusicOffset, this);
        filterMusic.start();
    }

    /**
     * Devices at API 33 and above use the media-audio permission; older ones use external storage
     * read access.
     */
    private String getAudioPermissionName() {
        if(Build.VERSION.SDK_INT >= 33) {
            return "android.permission.READ_MEDIA_AUDIO";
        }

        return "android.permission.READ_EXTERNAL_STORAGE";
    }

    /**
     * Replaces any current preview with a looping one of uri. On failure the player is released,
     * so the mediaPlayer field is null afterwards; playMusicControl relies on this to detect that
     * nothing is playing.
     */
    private void playUri(Uri uri) {

        destroyMediaPlayer();
        mediaPlayer = new MediaPlayer();

        // Below API 26 the alarm stream type is set. Newer versions rely only on the audio
        // attributes below.
        if (Build.VERSION.SDK_INT < 26) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        }

        mediaPlayer.setOnErrorListener(this);

        AudioAttributes.Builder builderAA = new AudioAttributes.Builder();
        // Previews use alarm usage, so they follow the alarm volume, except on TV, where media
        // usage is used.
        builderAA.setUsage(ScreenInfo.isTV() ? AudioAttributes.USAGE_MEDIA : AudioAttributes.USAGE_ALARM);
        builderAA.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
        mediaPlayer.setAudioAttributes(builderAA.build());


        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setLooping(true);
            // prepare runs synchronously on the UI thread before start. Any exception from
            // opening, preparing or starting lands in the catch.
            mediaPlayer.prepare();
            mediaPlayer.start();
        }catch (Exception e) {
            // A preview that cannot be opened or prepared releases its player
            destroyMediaPlayer();
        }
    }

    /**
     * Adds one entry per cursor row, reading columns 0, 1 and 2 in the order of the _ID, TITLE,
     * DISPLAY_NAME projection used by both queries. A null or empty cursor adds nothing.
     */
    private static void populateSounds(List<String[]> listSounds, Cursor cursor, Uri uri) {
        if(cursor != null) {
            // create a row for each ringtone / song / whatever
            if (cursor.moveToFirst()) {

                do {

                    // The row ID is appended to the collection URI the cursor came from. For
                    // example, ID 42 from the external table becomes that table's content URI with
                    // /42 on the end, which is the string stored as the entry's first element.
                    Uri songUri = ContentUris.withAppendedId(
                            uri, cursor.getLong(0));

                    listSounds.add(new String[]{songUri.toString(),
                            cursor.getString(1), cursor.getString(2)});

                } while (cursor.moveToNext());
            }
        }
    }

    /**
     * Builds one row per {uri, title, filename} entry into vg. It returns false only for a null
     * list, which messages 10 and 11 store as not loaded. An empty list adds nothing and still
     * returns true.
     */
    private boolean populateSounds(ViewGroup vg, Object list, boolean isMusic) {

        if (list == null) {
            return false;
        }

        Context context = getContext();

        Res res = getRes();

        int sizePadding5 = res.s(5);

        Typeface tfRegular = FontUtils.getRobotoRegular(context);

        // Every list delivered here comes from GetSounds or FilterMusic, so the unchecked cast
        // matches the message payloads.
        List<String[]> listSounds = (List<String[]>) list;

        int sizeLS = listSounds.size();

        for (int i = 0; i < sizeLS; i++) {

            String[] songEntry = listSounds.get(i);
            LinearLayout songLayout = new LinearLayout(context);

            songLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            songLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The row whose URI equals chosenUri becomes chosenView: its title is drawn light and
            // its play button is visible. All other rows get a dark title and a hidden play
            // button.
            boolean isNowPlaying = !TextUtils.isEmpty(songEntry[0]) && songEntry[0].equals(chosenUri);

            if (isNowPlaying) {
                chosenView = songLayout;
            }

            TextView songTextView = new TextView(context);
            songTextView.setId(ID_INNER_SONG_TITLE);

            songTextView.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
            res.ts(songTextView, 15);
            songTextView.setTypeface(tfRegular);
            songTextView.setTextColor(isNowPlaying ? COLOR_TEXT_LIGHT : COLOR_TEXT_DARK);
            songTextView.setGravity(Gravity.CENTER_VERTICAL);
            // The whole entry is the tag, so setChosenMelody can read the URI, title and filename
            // from the tapped view without any lookup.
            songTextView.setTag(songEntry);
            songTextView.setText(songEntry[1]);
            songTextView.setOnClickListener(musicOnClickListener);
            songTextView.setFocusable(true);

            if (Utils.isMaterial()) {
                Res.setBG(songTextView, Utils.createRippleDrawable(
                        View.ENABLED_STATE_SET,
                        null,
                        new ShapeDrawable(new RectShape()),
                        0x3DFFFFFF));
            }else {
                Res.setBG(songTextView, Utils.getSelectorDrawable());
            }

            songLayout.addView(songTextView);

            ImageView playSong = new ImageView(context);
            playSong.setId(ID_INNER_SONG_PLAY);

            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            playSong.setLayoutParams(buttonParams);
            playSong.setPadding(sizePadding5, sizePadding5, sizePadding5, sizePadding5);
            // The play button's tag is the parsed Uri. playMusicControl compares it with
            // playingUri and passes it to the player.
            playSong.setTag(Uri.parse(songEntry[0]));
            playSong.setImageResource(R.drawable.play);
            playSong.setOnClickListener(playMusicOnClickListener);
            // INVISIBLE rather than GONE keeps the space reserved, so the title width does not
            // change when a row becomes chosen.
            playSong.setVisibility(isNowPlaying ? View.VISIBLE : View.INVISIBLE);
            songLayout.addView(playSong);

            vg.addView(songLayout);


            // Only on the last row of the final music page is focus sent down to the Done button.
            // isMusicEnd is already updated by onHNMessage before this runs.
            if (isMusic && i == sizeLS - 1 && isMusicEnd) {
                // Put next focus because last item
                songTextView.setNextFocusDownId(ID_SAVE_SOUND);
                playSong.setNextFocusDownId(ID_SAVE_SOUND);
            }
        }

        return true;
    }

    /*
     * Statics
     */

    public static void setHasExternalStoragePermisson(boolean hasExternalStoragePermisson) {
        // Overwrites the permission flag shared by all instances. Header taps read it before
        // loading anything.
        ChooseAlarmSoundView.hasReadExternalStoragePermission = hasExternalStoragePermisson;
    }

    /*
     * Private Static class
     */

    private static class GetSounds extends Thread {

        /**
         * Thread that loads either alarms or ringtones. It holds the view only weakly, so a screen
         * that is gone can be collected while the query runs.
         */
        private final WeakReference<ChooseAlarmSoundView> ref;
        private String soundType;
        private int msgType;

        public GetSounds(int msgType, String soundType, ChooseAlarmSoundView view) {
            super();
            this.soundType = soundType;
            this.msgType = msgType;
            ref = new WeakReference<ChooseAlarmSoundView>(view);
        }

        /**
         * Merges matching rows from the internal and, when storage is mounted, the external audio
         * tables, then sorts them by title. Any exception returns null, which the view treats as a
         * failed load.
         */
        private static List<String[]> getSounds(String soundType, Context context) {

            ArrayList<String[]> listSounds = new ArrayList<String[]>();
            Cursor cursorInternal = null;
            Cursor cursorExternal = null;

            try {

                /*
                 * Cursor System Music / Ringtones / Alarm
                 */
                cursorInternal = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                        new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME},
                        soundType + " != 0", null, null);

                // The external table is queried only when storage is mounted, read-write or
                // read-only. Otherwise only system sounds are listed.
                String extStorageState = Environment.getExternalStorageState();
                if (extStorageState.equals(Environment.MEDIA_MOUNTED) || extStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

                    /*
                     * Cursor External Music / Ringtones / Alarm
                     */

                    cursorExternal = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME},
                            soundType + " != 0", null, null);
                }

                // Internal rows go in first, but the sort that follows reorders the two sources
                // together.
                populateSounds(listSounds, cursorInternal, MediaStore.Audio.Media.INTERNAL_CONTENT_URI);
                populateSounds(listSounds, cursorExternal, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

                // String.compareTo is case-sensitive, so for example "Zen" sorts before "alarm".
                // Entries that are not three elements long compare as equal, although
                // populateSounds only ever creates three-element entries.
                Collections.sort(listSounds, new Comparator<String[]>() {
                    @Override
                    public int compare(String[] strA, String[] strB) {
                        if (strA.length == 3 && strB.length == 3) { // Order by title
                            return strA[1].compareTo(strB[1]);
                        }else {
                            return 0;
                        }
                    }
                });

            }catch (Exception e) {
                // The finally block still closes both cursors before this null result is returned.
                return null;
            }finally {

                if (cursorInternal != null) {
                    cursorInternal.close();
                }

                if(cursorExternal != null){
                    cursorExternal.close();
                }
            }

            return listSounds;
        }

        @Override
        public void run() {
            // Nothing is posted if the view has been collected or is no longer live, so the result
            // is dropped.
            ChooseAlarmSoundView view = ref.get();
            if(view != null) {
                List<String[]> listSounds = getSounds(soundType, view.getContext());

                if(view.isLive()) {
                    // msgType is 11 for alarms and 10 for ringtones, which onHNMessage uses to
                    // pick the target section.
                    view.sendMessageToHandler(msgType, listSounds, 0);
                }
            }
        }
    }

    private static class FilterMusic extends Thread {

        /**
         * Thread that fetches one page of external music matching the search text. Results are
         * posted as message 12 for a first page and 13 for a later page.
         */
        private final WeakReference<ChooseAlarmSoundView> ref;
        private String text;
        private int from;

        public FilterMusic(String text, int from, ChooseAlarmSoundView view) {
            super();
            this.text = text;
            this.from = from;
            this.ref = new WeakReference<ChooseAlarmSoundView>(view);
        }

        /**
         * Returns an empty list when external storage is not mounted and null on any exception.
         * Only rows flagged as music are included.
         */
        private List<String[]> getFilteredMusic(String text, Context context) {

            List<String[]> listSongs = new ArrayList<String[]>();
            Cursor queryCursor = null;

            try {

                // Music partition
                String where, order;

                Uri uri;


                // Splitting on single whitespace characters can give empty pieces, for example
                // from double spaces; the blank check below skips them.
                String[] filterWords = text == null ? null : text.split("\\s");

                String extStorageState = Environment.getExternalStorageState();
                // When external storage is not mounted, no query runs and the empty list leads to
                // isMusicEnd becoming true.
                if (extStorageState.equals(Environment.MEDIA_MOUNTED) || extStorageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                    where = MediaStore.Audio.Media.IS_MUSIC + " != ?";

                    List<String> whereArgs = new ArrayList<String>();

                    whereArgs.add("0");

                    if (filterWords != null) {
                        for (String str : filterWords) {
                            // Each word narrows the results: it must appear in the title or the
                            // artist. For "love song" the selection becomes the music check plus
                            // two AND groups, with arguments "0", "%love%", "%love%", "%song%",
                            // "%song%".
                            if (!TextUtils.isEmpty(str) && !"".equals(str.trim())) {
                                where += " and (" + MediaStore.Audio.Media.TITLE + " LIKE ? or "
                                        + MediaStore.Audio.Media.ARTIST + " LIKE ?)";
                                whereArgs.add("%" + str + "%");
                                whereArgs.add("%" + str + "%");
                            }
                        }
                    }

                    order = MediaStore.Audio.Media.DEFAULT_SORT_ORDER;

                    // From API R on, selection, sort, offset and limit are passed as
                    // query-argument bundle keys. Older versions append a "limit=from,count"
                    // encoded query to the URI instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                        Bundle queryArgs = new Bundle();
                        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, where);
                        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, whereArgs.toArray(new String[whereArgs.size()]));
                        queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[] {order});

                        // Sort direction
                        queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_ASCENDING);

                        // Limit and pagination
                        queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, from);
                        // The limit is put under both the plain and the SQL limit keys, and the
                        // offset under QUERY_ARG_OFFSET, so the same page size applies through
                        // either key.
                        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, LIMIT_SONGS);
                        queryArgs.putInt(ContentResolver.QUERY_ARG_SQL_LIMIT, LIMIT_SONGS);

                        queryCursor = context.getContentResolver().query(uri,
                                new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME}, queryArgs, null);

                    }else {
                        // For offset 30 the URI ends in limit=30,15, asking for rows 31 to 45 in
                        // default sort order.
                        queryCursor = context.getContentResolver().query(
                                uri.buildUpon().encodedQuery("limit=" + from + "," + LIMIT_SONGS).build(),
                                new String[] {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DISPLAY_NAME}, where, whereArgs.toArray(new String[whereArgs.size()]), order);
                    }

                    // Rows come from the external table, so their URIs are built on the external
                    // collection URI.
                    populateSounds(listSongs, queryCursor, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                }
            } catch (Exception e) {
                // A null result reaches onHNMessage, which then clears isUpdatingMusic but leaves
                // the list and isMusicEnd unchanged.
                return null;
            }finally {
                if(queryCursor != null){
                    queryCursor.close();
                }
            }

            return listSongs;
        }

        @Override
        public void run() {
            ChooseAlarmSoundView view = ref.get();
            if(view != null){
                List<String[]> listSongs = getFilteredMusic(text, view.getContext());
                if(view.isLive()) {
                    // The offset decides the message: 0 replaces the list (12), while any later
                    // page appends (13).
                    view.sendSingleMessage(from == 0 ? 12 : 13, listSongs);
                }
            }
        }
    }

    private static class MyWatcher implements TextWatcher {

        /**
         * Search-box watcher. Every finished edit starts a fresh search from offset 0; the weak
         * reference avoids keeping the view alive through the EditText.
         */
        private final WeakReference<ChooseAlarmSoundView> ref;

        public MyWatcher(ChooseAlarmSoundView view) {
            ref = new WeakReference<ChooseAlarmSoundView>(view);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            ChooseAlarmSoundView view = ref.get();
            if(view != null) {
                // Each edit starts its own FilterMusic thread, so results arrive as separate 12
                // messages, each of which clears and refills the list.
                view.newFilteredMusic(s.toString());
            }
        }
    }

    /*
     * Public Methods
     */

    void destroyMediaPlayer() {
        // Resets and releases the preview player and nulls the field. Callers use mediaPlayer ==
        // null to mean nothing is playing.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public int getViewTypeId() {
        return MainActivity.ID_VIEW_CHOOSE_SOUNDS;
    }

    /**
     * Returns the currently chosen row to the unchosen look: dark title, play icon restored and
     * hidden. It does not clear chosenView; setChosenMelody replaces it right afterwards.
     */
    void hideChosenView() {
        if (chosenView != null) {
            TextView chosenTitle = (TextView) chosenView.findViewById(ID_INNER_SONG_TITLE);
            chosenTitle.setTextColor(COLOR_TEXT_DARK);

            ImageView imagePlay = (ImageView) chosenView.findViewById(ID_INNER_SONG_PLAY);
            imagePlay.setImageResource(R.drawable.play);
            imagePlay.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Restarts music paging from the first page for new search text.
     */
    void newFilteredMusic(String text) {
        currentMusicOffset = 0;
        filteredMusic(text);
    }

    @Override
    public void onAfterAnimation(boolean isShow) {
        super.onAfterAnimation(isShow);

    }

    /**
     * Back goes to the alarm editor with the bundle as it stands, so a choice is kept only if Done
     * already wrote it.
     */
    @Override
    public boolean onBackPressed() {
        getActivity().animateViews(MainActivity.ID_VIEW_CHOOSE_SOUNDS, MainActivity.ID_VIEW_EDIT_ALARM, initialBundle);
        return true;
    }

    @Override
    public void onBeforeAnimation() {
        super.onBeforeAnimation();
    }

    @Override
    public void onBottomReached(CustomScrollView which) {
        // Another page is loaded only while the music section is open, no page request is in
        // flight and the last page has not been reached.
        if (layoutInnerMusic.getVisibility() == View.VISIBLE & !isUpdatingMusic && !isMusicEnd) {
            isUpdatingMusic = true;
            // Moves to the next page before the query starts, for example from 15 to 30. The
            // search box text is used again, so paging stays within the current filter.
            currentMusicOffset += LIMIT_SONGS;
            Editable editable = musicAutoComplete.getText();
            filteredMusic(editable == null ? null : editable.toString());
        }
    }

    /**
     * Builds the whole screen. A true result from the base class ends building here and is passed
     * on. The layout order is title, bottom bar, then a scroll view between them holding the
     * no-sound row, then headers and containers for alarms, ringtones and music.
     */
    @Override
    public boolean onBuildInterface() {
        if (super.onBuildInterface()) {
            return true;
        }

        final Context context = getContext();

        Res res = getRes();

        final boolean isMaterial = Utils.isMaterial();

        final int sideMargin = res.s(18);
        final int sizeSeparator0 = res.s(1);
        final int sizePadding2 = res.s(5);
        final int sizePadding3 = res.s(15);

        setDefaultBackground();

        // A fresh build has empty section containers, so both lists must be loaded again the first
        // time each section is opened.
        hasLoadedAlarms = false;
        hasLoadedRingtones = false;

        // Title
        buildTitle(context, res, sideMargin, sizeSeparator0);

        // Persistence Layout
        buildPersistenceLayout(context, res);

        /*
         * Scroll View
         */

        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The scroll view fills the space between the title separator and the bottom bar, which is
        // why both of those views carry IDs.
        scrollParams.addRule(RelativeLayout.BELOW, ID_SEPARATOR_0);
        scrollParams.addRule(RelativeLayout.ABOVE, ID_PERSISTENCE_LAYOUT);

        scrollView = new CustomScrollView(context);
        scrollView.setLayoutParams(scrollParams);
        scrollView.setPadding(sideMargin / 2, 0, sideMargin / 2, 0);
        scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // This registers onBottomReached, which drives music paging.
        scrollView.setOnBottomReachedListener(this);
        addView(scrollView);

        scrollLayout = new LinearLayout(context);

        scrollLayout.setOrientation(LinearLayout.VERTICAL);
        scrollLayout.setLayoutParams(new ViewGroup.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        scrollView.addView(scrollLayout);

        /*
         * Item No Sound
         */

        // Check if no sound is selected
        noSound = createNoSoundTextView(context, sizePadding2, sideMargin, res, chosenUri);

        // On OS version 3 each clickable row is wrapped in a FrameLayout, and the frame carries
        // the ID, listener, focus and selector. The alarm, ringtone and music headers below repeat
        // the same pattern, so onClick receives the same IDs in both variants.
        if (EnvInfo.getOSVersion() == 3) {
            FrameLayout fl = new FrameLayout(context);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            fl.setLayoutParams(lparams);
            fl.setId(ID_TV_NO_SOUND);
            fl.setOnClickListener(this);
            fl.setFocusable(true);
            noSound.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            fl.addView(noSound);
            Res.setBG(fl, Utils.getSelectorDrawable());
            scrollLayout.addView(fl);
        }else {
            noSound.setId(ID_TV_NO_SOUND);
            noSound.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            noSound.setOnClickListener(this);
            noSound.setFocusable(true);

            if (isMaterial) {
                Res.setBG(noSound, Utils.createRippleDrawable(
                        View.ENABLED_STATE_SET,
                        null,
                        new ShapeDrawable(new RectShape()),
                        0x3DFFFFFF));
            }else {
                Res.setBG(noSound, Utils.getSelectorDrawable());
            }

            scrollLayout.addView(noSound);
        }

        /*
         * Separator
         */

        scrollLayout.addView(createSeparator(context, sizeSeparator0));

        /*
         * Alarms
         */
        tvAlarms = createTextViewCategory(context,
                res, R.string.sound_alarms, sideMargin, sizePadding2);

        if (EnvInfo.getOSVersion() == 3) {
            FrameLayout fl = new FrameLayout(context);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            fl.setLayoutParams(lparams);
            fl.setId(ID_TV_ALARMS);
            fl.setOnClickListener(this);
            fl.setFocusable(true);
            tvAlarms.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            fl.addView(tvAlarms);
            Res.setBG(fl, Utils.getSelectorDrawable());
            scrollLayout.addView(fl);
        }else {
            tvAlarms.setId(ID_TV_ALARMS);
            tvAlarms.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            scrollLayout.addView(tvAlarms);
        }


        // Setup LinearLayout Alarms
        LinearLayout.LayoutParams alarmsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Section rows are indented by res.s(15) under their header.
        alarmsParams.leftMargin = sizePadding3;

        layoutAlarms = new LinearLayout(context);
        layoutAlarms.setLayoutParams(alarmsParams);
        layoutAlarms.setOrientation(LinearLayout.VERTICAL);
        scrollLayout.addView(layoutAlarms);

        /*
         * Separator
         */

        scrollLayout.addView(createSeparator(context, sizeSeparator0));

        /*
         * Ringtones
         */
        tvRingtones = createTextViewCategory(context,
                res, R.string.sound_ringtones, sideMargin, sizePadding2);

        if (EnvInfo.getOSVersion() == 3) {
            FrameLayout fl = new FrameLayout(context);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            fl.setLayoutParams(lparams);
            fl.setId(ID_TV_RINGTONES);
            fl.setOnClickListener(this);
            fl.setFocusable(true);
            tvRingtones.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            fl.addView(tvRingtones);
            Res.setBG(fl, Utils.getSelectorDrawable());
            scrollLayout.addView(fl);

        }else {
            tvRingtones.setId(ID_TV_RINGTONES);
            tvRingtones.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            scrollLayout.addView(tvRingtones);
        }


        // Setup LinearLayout Ringtones
        LinearLayout.LayoutParams ringtonesParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ringtonesParams.leftMargin = sizePadding3;

        layoutRingtones = new LinearLayout(context);
        layoutRingtones.setLayoutParams(ringtonesParams);
        layoutRingtones.setOrientation(LinearLayout.VERTICAL);
        scrollLayout.addView(layoutRingtones);

        /*
         * Separator
         */

        scrollLayout.addView(createSeparator(context, sizeSeparator0));

        /*
         * Music
         */

        tvMusic = createTextViewCategory(context,
                res, R.string.sound_music, sideMargin, sizePadding2);

        if (EnvInfo.getOSVersion() == 3) {
            FrameLayout fl = new FrameLayout(context);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            fl.setLayoutParams(lparams);
            fl.setId(ID_TV_MUSIC);
            fl.setOnClickListener(this);
            fl.setFocusable(true);
            tvMusic.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            fl.addView(tvMusic);
            Res.setBG(fl, Utils.getSelectorDrawable());
            scrollLayout.addView(fl);

        }else {
            tvMusic.setId(ID_TV_MUSIC);
            tvMusic.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            scrollLayout.addView(tvMusic);
        }

        LinearLayout.LayoutParams musicParentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layoutInnerMusic = new LinearLayout(context);
        // Music stays collapsed until its header is tapped. onBottomReached checks this visibility
        // before paging.
        layoutInnerMusic.setVisibility(View.GONE);
        layoutInnerMusic.setOrientation(LinearLayout.VERTICAL);
        layoutInnerMusic.setLayoutParams(musicParentParams);

        scrollLayout.addView(layoutInnerMusic);

        // Search box
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        editTextParams.leftMargin = sizePadding3;
        editTextParams.bottomMargin = sizePadding2;

        musicAutoComplete = new EditText(context);

        musicAutoComplete.setLayoutParams(editTextParams);
        musicAutoComplete.setHint(R.string.sound_search);
        musicAutoComplete.setSingleLine(true);
        // Keeps the keyboard from taking over the screen with a full-screen extract editor, so the
        // results stay visible while typing.
        musicAutoComplete.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // The watcher starts a new search after every edit.
        musicAutoComplete.addTextChangedListener(new MyWatcher(this));
        layoutInnerMusic.addView(musicAutoComplete);

        // Music list
        // Setup LinearLayout
        LinearLayout.LayoutParams musicParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        musicParams.leftMargin = sizePadding3;

        layoutMusic = new LinearLayout(context);
        layoutMusic.setLayoutParams(musicParams);
        layoutMusic.setOrientation(LinearLayout.VERTICAL);
        layoutInnerMusic.addView(layoutMusic);


        // From the music header, focus moves down to Done, skipping the collapsed search box and
        // list.
        tvMusic.setNextFocusDownId(ID_SAVE_SOUND);

        updateViewInsets();

        // False reports that this call did the build, as opposed to the early true from the base
        // class.
        return false;
    }

    /**
     * Dispatches on the IDs set in the builders. Header taps need the permission first; without it
     * they run checkPermisson instead of opening the section.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_TITLE_TEXT:
                getActivity().animateViews(MainActivity.ID_VIEW_CHOOSE_SOUNDS, MainActivity.ID_VIEW_EDIT_ALARM, initialBundle);
                break;
            // Done copies each non-empty part of the choice into the bundle, then falls through to
            // the Cancel case for the shared navigation back. Empty title and filename, as set for
            // no sound, are not written, so the bundle keeps whatever it had under those keys.
            case ID_SAVE_SOUND:
                if(initialBundle != null) {

                    if (!TextUtils.isEmpty(chosenUri)) {
                        initialBundle.putString("com.drabevik.axe.bdl_amelody", chosenUri);
                    }

                    if (!TextUtils.isEmpty(chosenUriTitle)) {
                        initialBundle.putString("com.drabevik.axe.bdl_amelody_title", chosenUriTitle);
                    }

                    if (!TextUtils.isEmpty(chosenFilename)) {
                        initialBundle.putString("com.drabevik.axe.bdl_amelody_filename", chosenFilename);
                    }
                }
            // Cancel leaves the bundle untouched and returns to the alarm editor.
            case ID_CANCEL_SOUND:
                getActivity().animateViews(MainActivity.ID_VIEW_CHOOSE_SOUNDS, MainActivity.ID_VIEW_EDIT_ALARM, initialBundle);
                break;
            case ID_TV_NO_SOUND:
                // Check if no sound is selected
                if (TextUtils.isEmpty(chosenUri) || NO_SOUND_KEY.equals(chosenUri)) {
                    // Tapping silence again when it is already selected does nothing.
                    return;
                }

                // Choosing silence stops any preview, removes the highlight from the chosen row
                // and collapses the open section before the sentinel is stored.
                inputMethodManager.hideSoftInputFromWindow(musicAutoComplete.getWindowToken(), 0);

                destroyMediaPlayer();

                // Hide chosen view
                hideChosenView();

                // Close shown view
                closeShownView(shownView);

                if (shownView != null) {
                    shownView.setVisibility(View.GONE);
                    shownView = null;
                }

                // The sentinel replaces the URI, and title and filename are set to empty strings,
                // which the Done branch then skips.
                chosenUri = NO_SOUND_KEY;
                chosenUriTitle = "";
                chosenFilename = "";

                // Check if no sound is selected
                noSound.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getRes().getDrawable(R.drawable.check), null);
                break;
            case ID_TV_ALARMS:
                // Opening alarms starts the one-time load if needed and scrolls to the top of the
                // list.
                if (hasReadExternalStoragePermission) {
                    inputMethodManager.hideSoftInputFromWindow(musicAutoComplete.getWindowToken(), 0);

                    // Close if already show this view
                    if (!closeShownView(layoutAlarms)) {
                        // The load runs in the background. The section is shown at once, and its
                        // rows appear when message 11 arrives.
                        showAlarmSounds();

                        // Show this view
                        showView(layoutAlarms, 0, tvAlarms);
                    }
                }else {
                    checkPermisson();
                }
                break;
            case ID_TV_RINGTONES:
                if (hasReadExternalStoragePermission) {
                    inputMethodManager.hideSoftInputFromWindow(musicAutoComplete.getWindowToken(), 0);

                    // Close if already show this view
                    if (!closeShownView(layoutRingtones)) {
                        showRingtones();

                        // Calculate view y location
                        int heightTVAlarms = tvAlarms.getHeight();
                        // The scroll target is the alarms header height plus res.s(1). With a
                        // 60-pixel header and res.s(1) of 2, the view scrolls to 62.
                        int scrollY = getRes().s(1) + heightTVAlarms;

                        // Show this view
                        showView(layoutRingtones, scrollY, tvRingtones);
                    }
                }else {
                    checkPermisson();
                }
                break;
            case ID_TV_MUSIC:
                if(hasReadExternalStoragePermission) {
                    inputMethodManager.hideSoftInputFromWindow(musicAutoComplete.getWindowToken(), 0);

                    // Close if already show this view
                    if (!closeShownView(layoutInnerMusic)) {
                        showMusic();

                        // Calculate view y location
                        int heightTVAlarms = tvAlarms.getHeight();
                        int heightTVRingtones = tvRingtones.getHeight();
                        // Adds both header heights above music plus res.s(2). With 60-pixel
                        // headers and res.s(2) of 4, the target is 124.
                        int scrollY = getRes().s(2) + heightTVAlarms + heightTVRingtones;

                        // Show this view
                        showView(layoutInnerMusic, scrollY, tvMusic);
                    }
                }else {
                    checkPermisson();
                }
                break;
        }
    }

    /**
     * Releases the broken preview. Returning true marks the error as handled, so MediaPlayer does
     * not go on to call a completion listener.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        destroyMediaPlayer();
        return true;
    }

    /**
     * Results that arrive after the view has stopped being live are ignored.
     */
    @Override
    public void onHNMessage(Message msg, int flags) {

        if (!isLive()) {
            return;
        }

        // 12 and 13 are music pages, 11 alarms and 10 ringtones, matching the codes sent by
        // FilterMusic and GetSounds.
        switch (msg.what) {
            case 12:
            case 13:
                // 12 refills the song list, 13 appends the next page
                if (msg.what == 12) {
                    layoutMusic.removeAllViews();
                }
                isUpdatingMusic = false;
                if(msg.obj != null) {
                    List<String[]> songs = (List<String[]>) msg.obj;
                    // A page shorter than LIMIT_SONGS ends paging: 15 rows keep it going, while 7
                    // rows, or an empty result, set isMusicEnd. This is set before populateSounds
                    // so the last row can link its focus to Done.
                    isMusicEnd = songs.size() < LIMIT_SONGS;
                    populateSounds(layoutMusic, songs, true);
                }
                break;
            case 11:
                // A null list, from a failed query, leaves the flag false, so opening the section
                // again retries. The spinner is hidden either way.
                hasLoadedAlarms = populateSounds(layoutAlarms, msg.obj, false);
                progressBar.setVisibility(View.INVISIBLE);
                break;
            case 10:
                hasLoadedRingtones = populateSounds(layoutRingtones, msg.obj, false);
                progressBar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Stops playback and drops any queued results, so no rows are added while paused. The spinner
     * is hidden because its pending result was removed.
     */
    @Override
    public void onPause() {

        destroyMediaPlayer();

        // The four codes here are the only message types handled in onHNMessage.
        removeMessagesFromHandler(12);
        removeMessagesFromHandler(13);
        removeMessagesFromHandler(11);
        removeMessagesFromHandler(10);
        progressBar.setVisibility(View.INVISIBLE);

        inputMethodManager.hideSoftInputFromWindow(musicAutoComplete.getWindowToken(), 0);

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the paging guards, so a request whose result was removed in onPause cannot leave
        // paging blocked.
        isUpdatingMusic = false;
        isMusicEnd = false;
    }

    /**
     * Must get a non-null bundle. The URI read here is what the build marks as chosen in the
     * no-sound row and in the list rows, so this is expected to run before onBuildInterface.
     */
    @Override
    public void onSetBundle(Bundle bundle) {
        initialBundle = bundle;

        chosenUri = bundle.getString("com.drabevik.axe.bdl_amelody");
    }

    private void showAlarmSounds() {
        // Starts at most one load at a time: a visible spinner means a load of alarms or ringtones
        // is already running, so both sections share this guard.
        if (!hasLoadedAlarms && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            // Start thread to load alarm sounds
            GetSounds getSounds = new GetSounds(11, MediaStore.Audio.AudioColumns.IS_ALARM, this);
            getSounds.start();
        }
    }

    private void showMusic() {
        currentMusicOffset = 0;
        filteredMusic(null);
    }

    /**
     * Same one-time, spinner-guarded load as showAlarmSounds, filtering the audio tables on the
     * ringtone flag and reporting with message 10.
     */
    private void showRingtones() {
        if (!hasLoadedRingtones && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            GetSounds getSounds = new GetSounds(10, MediaStore.Audio.AudioColumns.IS_RINGTONE, this);
            getSounds.start();
        }
    }

    /**
     * Expands a section, records it and its header for closeShownView, switches the header arrow
     * to point down, and scrolls so the section comes into view.
     */
    private void showView(View showView, int scrollY, TextView showTextView) {

        // Show the requested view
        showView.setVisibility(View.VISIBLE);
        shownView = showView;

        // Show Arrow Down
        showTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                getRes().getDrawable(R.drawable.arr_down), null);

        // Kept so that closeShownView can later restore this header's left arrow.
        shownTextView = showTextView;

        // Ensure the requested view is visible
        scrollView.scrollTo(0, scrollY);
    }

    /**
     * Row-title taps choose that sound; play-button taps toggle a preview. Both listeners are
     * shared by all rows.
     */
    private OnClickListener musicOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setChosenMelody(v);
        }
    };

    private OnClickListener playMusicOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            playMusicControl(v);
        }
    };

    /**
     * Toggles the preview for a play button. A tap on the button of the Uri already playing stops
     * it; otherwise the new Uri starts and the icon switches to stop.
     */
    void playMusicControl(View v) {
        // Check if there is a song
        Object object = v.getTag();
        if (object == null) {
            return;
        }

        ImageView playMusic = (ImageView) v;

        // Check if stop click
        if (mediaPlayer != null && object.equals(playingUri)) {
            // Stopping restores the play icon and clears playingUri, so the next tap starts
            // playback again.
            destroyMediaPlayer();
            playMusic.setImageResource(R.drawable.play);
            playingUri = null;
            return;
        }

        // Change Uri
        playingUri = (Uri) object;

        playUri(playingUri);

        // playUri leaves the player null when it fails, so the state is rolled back and the icon
        // keeps showing play.
        if (mediaPlayer == null) {
            playingUri = null;
            return;
        }

        // Change Play icon to Stop icon
        playMusic.setImageResource(R.drawable.stop);
    }

    /**
     * Handles a tap on a row title. A different sound becomes the pending choice and its row is
     * highlighted; tapping the already chosen row toggles its preview through the row's play
     * button.
     */
    void setChosenMelody(View v) {
        // Check if there is Melodys
        Object object = v.getTag();
        if (object == null) {
            return;
        }

        // Check if the song exists
        String[] songEntry = (String[]) object;

        // The tag's first element is the URI string, compared with the current choice to tell a
        // new pick from a repeat tap.
        boolean isNowPlaying = songEntry[0].equals(chosenUri);

        // Check if the song exists and is changed
        if (songEntry.length > 1 && !isNowPlaying) {

            // Check if no sound is selected
            if (TextUtils.isEmpty(chosenUri) || NO_SOUND_KEY.equals(chosenUri)) {
                // When the previous choice was silence, the check mark is removed from the
                // no-sound row.
                noSound.setCompoundDrawables(null, null, null, null);
            }

            // Destroy also playing song
            destroyMediaPlayer();


            // Only the pending fields change here; the bundle is written later, when Done is
            // pressed.
            chosenUri = songEntry[0];
            chosenUriTitle = songEntry[1];
            chosenFilename = songEntry[2];

            // Hide
            hideChosenView();

            // Change TextView into chosen TextView
            View parent = (View) v.getParent();
            // The title and play button are looked up on the tapped row's parent layout, since
            // every row reuses the same inner IDs.
            TextView chosenTitle = (TextView) parent.findViewById(ID_INNER_SONG_TITLE);
            chosenTitle.setTextColor(COLOR_TEXT_LIGHT);

            // Show the play button of the chosen song
            parent.findViewById(ID_INNER_SONG_PLAY).setVisibility(View.VISIBLE);

            // The new row is recorded so the next choice, or choosing silence, can restore it
            // through hideChosenView.
            chosenView = parent;
        } else if (isNowPlaying) {
            // Song already chosen, toggle its playback
            playMusicControl(((View) v.getParent()).findViewById(ID_INNER_SONG_PLAY));
        }
    }
}
