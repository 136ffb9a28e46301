/*
 * A full-screen view that lists the user's alarms and timers, with a title bar that leads back to
 * the main view or on to the edit view. onBuildInterface builds the bar and either the list or a
 * centered "new alarm" button; onBeforeAnimation swaps between the two each time the view is about
 * to be shown. Alarm data comes from TheHive. Long-press dialogs and deletions go through the
 * hive, then the row fades out and the remaining rows slide into place. Running timers are redrawn
 * once a second by posting message 200 to the base view's handler, which is stopped again in
 * onPause.
 */
package com.drabevik.axe.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.drabevik.axe.MainActivity;
import com.drabevik.axe.R;
import com.drabevik.axe.alarms.Alarm;
import com.drabevik.axe.alarms.TheHive;
import com.drabevik.axe.notifications.NotificationUtils;
import com.drabevik.axe.utils.FontUtils;
import com.drabevik.axe.utils.Utils;
import com.drabevik.axe.views.AlarmListAdapter.RowHolderId;

import java.util.HashMap;
import java.util.List;

public class AlarmsListView extends BaseView
implements View.OnClickListener,
CompoundButton.OnCheckedChangeListener,
AdapterView.OnItemClickListener,
AdapterView.OnItemLongClickListener
{

    /**
     * View ids for the title-bar widgets. onClick switches on them, and the list and separator are
     * positioned relative to them through RelativeLayout rules.
     */
    private static final int ID_TITLE_TEXT = 314159_04;
    private static final int ID_NEW_ALARM = 314159_00;
    private static final int ID_TITLE_VIEW = 314159_01;
    private static final int ID_SEPARATOR_0 = 314159_02;
    private static final int ID_NEW_ALARM_BTN = 314159_03;

    /**
     * Top pixel offset of each visible row, keyed by alarm id and taken just before a row is
     * removed. moveRows refills it and then reads it in the next pre-draw pass to work out how far
     * each row moved.
     */
    private final HashMap<Long, Integer> itemIdTopMap = new HashMap<>();

    /**
     * The list, its adapter, and btnNew exist in turn. When there are alarms, alarmsListView and
     * listAdapter are set and btnNew is null. When there are none, the first two are null and
     * btnNew holds the centered button.
     */
    private AlarmListAdapter listAdapter;
    private AlertDialog dlgAlarm;
    private ListView alarmsListView;
    /**
     * Set whenever this cycle has already handed a fresh alarm list to the adapter, in
     * onBuildInterface or onBeforeAnimation. onResume then skips its own refresh and clears the
     * flag.
     */
    private boolean hasInitialList = false;
    private TextView btnNew;

    /*
     * Constructor
     * */

    public AlarmsListView(Context context){
        super(context);
    }


    /**
     * Saves the alarms only when the hive reports that missed alarms were cleared. The
     * missed-alarm notification is cancelled either way.
     */
    private void clearMissedAlarms(){
        if(TheHive.get().clearMissedAlarms(
            getContext()))
                getActivity().saveAlarms();
        NotificationUtils.cancelMissedNotification(getContext());
    }

    /*
     * Dismiss alarm dialog, if is the case
     * */

    private void closeAlarmDlg(){
        if(dlgAlarm != null){
            dlgAlarm.dismiss();
            dlgAlarm = null;
        }
    }

    /*
     * Create list view and add it to the main navigator
     * */

    private void createAlarmsList(List<Alarm> alarms){
        Context context = getContext();
        Res res = getRes();
        // Half of the scaled 18 units on the left and on the right.
        int padding = res.s(18) / 2; // lateral padding

        alarmsListView = new ListView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);

        // Anchors the list under the horizontal separator, so ID_SEPARATOR_0 must already be
        // added, as onBuildInterface does before calling this.
        lp.addRule(RelativeLayout.BELOW, ID_SEPARATOR_0);

        alarmsListView.setLayoutParams(lp);
        alarmsListView.setPadding(padding, 0, padding, 0);
        alarmsListView.setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        alarmsListView.setDivider(new ColorDrawable(0xFF2A2A2A)); // dark gray separator
        alarmsListView.setDividerHeight(res.s(1));
        alarmsListView.setOnItemClickListener(this);
        alarmsListView.setOnItemLongClickListener(this);

        // set new (or old) selector
        if(Utils.isMaterial())
            alarmsListView.setSelector(Utils.createRippleDrawable(
                ENABLED_STATE_SET, null, new ShapeDrawable(
                    new RectShape()), 0x3DFFFFFF));
        else
            alarmsListView.setSelector(Utils.getSelectorDrawable());

        // The adapter gets this view as well, so its row controls can report back to the listener
        // methods here.
        listAdapter = new AlarmListAdapter(context, this, alarms, res);
        alarmsListView.setAdapter(listAdapter);
        addView(alarmsListView);
    }

    /*
     * Get requested row if it is visible
     * */

    @SuppressWarnings("boxing")
    private View getViewFromPosition(int position){
        // Only visible rows have child views, and child 0 is the first visible position. With
        // first = 3 and position = 5, child index 2 is returned. Positions outside first..last
        // give null.
        int first = alarmsListView.getFirstVisiblePosition();
        int last = alarmsListView.getLastVisiblePosition();
        if(position >= first && position <= last)
            return alarmsListView.getChildAt(position - first);
        return null;
    }

    /*
     * Initialize row colors
     * */

    @SuppressWarnings("boxing")
    private void initAlarmRowColors(RowHolderId ch, Alarm a){
        // Can be reached after the last alarm removed the list. Rows that are scrolled off screen
        // are skipped, because the adapter will colour them again when it binds them.
        if(alarmsListView == null)
            return;

        View v = getViewFromPosition(ch.getPosition());
        if(v == null)
            return;

        final boolean active = a.isActive();
        ((TextView)v.findViewById(314159100)) // time
            .setTextColor(active ? 0xFFC6C6C6 : 0xFF4E4E4E); // light or dark gray

        ((TextView) v.findViewById(314159101)) // recurrence
            .setTextColor(active ? 0xFF0A9DD0 : 0xFF0B4A62); // bright or dim blue


        TextView tvALSO = (TextView)v.findViewById(314159102);
        tvALSO.setTextColor(active ? 0xFFC6C6C6 : 0xFF4B5052); // light or dark gray

        /*
         * Timers also have hour, minute and seconds
         * */

        if(!a.isTimer()){
            // For non-timers the tag holds two prepared strings. Index 0 is shown while the alarm
            // is active and index 1 while it is not; any other tag shape leaves the text as it is.
            Object obj = tvALSO.getTag();
            if(obj != null){
                SpannableString[] strings = (SpannableString[]) obj;
                if(strings != null && strings.length == 2)
                    tvALSO.setText(active ? strings[0] : strings[1]);
            }
        }else if(!active){
            // A timer that was switched off stops ticking, so it is taken off the adapter's update
            // list.
            tvALSO.setText("00:00:00"); // canceled, reset
            listAdapter.removeUpdateTimer(a.getId());
        }else{
            // add to timer list
            listAdapter.addUpdateTimerId(ch);

            // set initial timer time
            int h = a.getHours();
            int m = a.getMinutes();
            // Zero-pads both fields and starts the seconds at zero. For h = 1 and m = 5 this gives
            // "01:05:00", until updateTimerTimes writes the real remaining time.
            String t = ( h < 10 ? "0":"" ) + h + ":" + ( m < 10 ? "0":"" ) + m + ":00";
            tvALSO.setText(t);

            // A chain of tick messages is already running when other timers are in the list, so
            // only the first timer starts one. The delay lands on the next whole second: at a
            // clock reading ending in 234 ms it is 766 ms.
            if(listAdapter.getUpdateTimersCount() == 1) // start ticking with the first timer
                sendMessageToHandler(200, null, 1000 - (System.currentTimeMillis() % 1000));
        }
    }

    /*
     * Show "Add Alarm" button when there are no alarms to display
     * */

    private void showAddAlarmButton(boolean fade){
        Context context = getContext();
        Res res = getRes();
        int padding = res.s(20);
        int paddingLarge = res.s(30);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Centered in the whole view. It replaces the list and stays until onBeforeAnimation finds
        // alarms again.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        btnNew = new TextView(context);
        btnNew.setId(ID_NEW_ALARM_BTN);
        btnNew.setText(context.getString(R.string.alarms_list_create_new).toUpperCase());
        btnNew.setTextColor(0xFF0A9DD0);
        btnNew.setGravity(Gravity.CENTER);
        btnNew.setLayoutParams(lp);
        res.ts(btnNew, 26);
        FontUtils.setTypeface(context, btnNew, 1);
        btnNew.setPadding(padding, paddingLarge, padding, paddingLarge);
        // The large plus icon sits above the text.
        btnNew.setCompoundDrawablesWithIntrinsicBounds(null,
            res.getDrawable(R.drawable.plus_blue_big), null, null);
        btnNew.setCompoundDrawablePadding(res.s(18));

        if(Utils.isMaterial())
            Res.setBG(btnNew,
                Utils.createRippleDrawable(
                    ENABLED_STATE_SET, new ColorDrawable(0xFF000000),
                    new ShapeDrawable(new RectShape()), 0x3DFFFFFF));
        else{
            // first build pressed background
            float cornerRadius = res.s(5);
            RoundRectShape rectShape = new RoundRectShape(
                new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null, null);

            ShapeDrawable backgroundPressed = new ShapeDrawable(rectShape);
            backgroundPressed.getPaint().setColor(0xFF252525);
            backgroundPressed.setPadding(padding, paddingLarge, padding, paddingLarge);

            // then focused
            rectShape = new RoundRectShape(
                new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null, null);

            ShapeDrawable backgroundFocused = new ShapeDrawable(rectShape);
            backgroundFocused.getPaint().setColor(0xFF252525);
            backgroundFocused.setPadding(padding, paddingLarge, padding, paddingLarge);

            // idle
            rectShape = new RoundRectShape(
                new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius }, null, null);

            ShapeDrawable backgroundIdle = new ShapeDrawable(rectShape);
            backgroundIdle.getPaint().setColor(0xFF000000);
            backgroundIdle.setPadding(padding, paddingLarge, padding, paddingLarge);

            // finally set button background
            StateListDrawable arr = new StateListDrawable();
            // StateListDrawable uses the first state that matches. Pressed and focused must
            // therefore come before WILD_CARD, which matches everything and serves as the idle
            // background.
            arr.addState(new int[] { android.R.attr.state_pressed }, backgroundPressed);
            arr.addState(new int[] { android.R.attr.state_focused }, backgroundFocused);
            arr.addState(StateSet.WILD_CARD, backgroundIdle);
            Res.setBG(btnNew, arr);
        }
        btnNew.setOnClickListener(this);
        btnNew.setFocusable(true);
        addView(btnNew);

        // Only the path that deletes the last alarm asks for the fade. Building the interface and
        // switching views show the button at once.
        if(fade){ // fade it in
            @SuppressWarnings("deprecation")
            AlphaAnimation alpha = new AlphaAnimation(0, 1.0f);
            alpha.setDuration(500);
            btnNew.startAnimation(alpha);
        }
    }

    /*
     * Show alarm actions dialog
     * */

    private void showAlarmActionsDialog(final View v, final long id){

        // Only one actions dialog is kept in dlgAlarm, so any earlier one is dismissed first.
        // onPause relies on the same field to close it.
        closeAlarmDlg();
        Context context = getContext();

        final String[] choiceList = context.getResources().getStringArray(R.array.array_alarm_actions);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alarms_list_cmenu_title)
               .setItems(choiceList, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which){

                            // Item 0 is edit. Any other index opens the delete confirmation, which
                            // first refuses alarms that are used by a widget.
                            if(which == 0) // edit
                                openEditAlarmView((int) id);
                            else // make sure not in widget first
                                showDeleteConfirmationDialog(v, id);
                   }
               });

        dlgAlarm = builder.create();
        dlgAlarm.show();
    }

    /*
     * Open and initialize alarm edit view
     * */

    void openEditAlarmView(int id){
        // The alarm id travels in the bundle under this key. Creating a new alarm, in onClick,
        // goes to the same edit view with a null bundle instead.
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("com.drabevik.axe.bdl_aid", id);
        getActivity().animateViews(MainActivity.ID_VIEW_ALARM_LIST, MainActivity.ID_VIEW_EDIT_ALARM, dataBundle);
    }

    /*
     * Delete alarm and sync. data
     * */

    @SuppressWarnings("boxing")
    void deleteAlarm(final View v, final long id){
        Context context = getContext();
        TheHive myHive = TheHive.get();
        // Works on a copy from the hive. Nothing happens when no alarm has that id.
        Alarm alarm = myHive.getAlarmCopy(context, (int) id);
        if(alarm != null){
            // remove alarm
            myHive.deleteAlarm(getContext(), alarm);

            // remove from listview
            hideAlarmRow(v, id);
            // A deleted timer must stop appearing in the tick loop of updateTimerTimes.
            if(alarm.isTimer())
                listAdapter.removeUpdateTimer(alarm.getId());

            getActivity().saveAndStartAlarms(null);
            // With the hive empty, the list and adapter are dropped and the centered button fades
            // in, returning to the no-alarms layout.
            if(myHive.getAlarmsCount(context) == 0){ // we removed the last alarm, remove listview
                removeView(alarmsListView);
                listAdapter.notifyDataSetInvalidated();
                alarmsListView = null;
                listAdapter = null;
                showAddAlarmButton(true);
            }

            // Runs after every successful delete, whether or not the list was removed.
            Utils.notifyThirdPartyWidgets(context, null);
        }
    }

    /*
     * Hide delete alarm
     * */

    void hideAlarmRow(final View v, final long id){
        if(v == null)
            return;

        // The list stays disabled from now until moveRows re-enables it after the shift animation,
        // or at once when nothing remains. This blocks clicks on rows whose positions are
        // changing.
        alarmsListView.setEnabled(false); // disable clicking
        @SuppressWarnings("deprecation")
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0);
        alpha.setDuration(200);

        // wait for alpha animation to finish
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation){}
            @Override
            public void onAnimationEnd(Animation animation){
                // The row is removed from the adapter only once it is fully faded, so the fade
                // plays on the old row before the layout changes.
                moveRows(id); // when row is hidden, move other rows
            }
            @Override
            public void onAnimationRepeat(Animation animation){}
        });

        v.startAnimation(alpha);
    }

    /*
     * Move rows after alarm has been removed
     * */

    @SuppressWarnings("boxing")
    void moveRows(final long id){
        // Takes the on-screen child count; with firstVisible it maps each child i to adapter
        // position firstVisible + i.
        int firstVisible = alarmsListView.getFirstVisiblePosition();
        int lastPosition = alarmsListView.getChildCount();
        final int deletedTop;

        itemIdTopMap.clear();
        int deleteTop = 0;
        // Records the pre-removal top of every visible row except the deleted one. Its own top is
        // kept separately so rows that scroll into view can be placed on the correct side of it.
        for(int i = 0; i < lastPosition; ++i){
            View child = alarmsListView.getChildAt(i);
            long id2 = listAdapter.getItemId(firstVisible + i);
            if(id2 != id)
                itemIdTopMap.put(id2, child.getTop());
            else
                deleteTop = child.getTop();
        }
        deletedTop = deleteTop;
        // Changes the adapter data. The list lays out again before its next draw, which is when
        // the listener below reads the new positions.
        listAdapter.remove((int)id);

        // make sure we still have list items
        if(listAdapter.getCount() <= 0){
            alarmsListView.setEnabled(true);
            return;
        }

        // register observer to move rows
        final ViewTreeObserver observer = alarmsListView.getViewTreeObserver();
        // The layout after removal is read here, before it is first drawn. Each row can then be
        // started at its old offset, so nothing jumps.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @SuppressWarnings("boxing")
            @Override
            public boolean onPreDraw(){
                // Unregisters at once so this runs for the single frame after removal, not on
                // every later draw.
                observer.removeOnPreDrawListener(this);
                int firstVisiblePositionNew = alarmsListView.getFirstVisiblePosition();
                int lastPositionNew = alarmsListView.getChildCount();
                boolean firstAnimation = true; // end listener goes to the first animated row only
                for( int i = 0; i < lastPositionNew; ++i ){
                    final View child = alarmsListView.getChildAt(i);
                    long id2 = listAdapter.getItemId(firstVisiblePositionNew + i);
                    Integer oldTop = itemIdTopMap.get(id2);
                    int newTop = child.getTop();

                    // row was not visible before, estimate its old position
                    if(oldTop == null){
                        int rowHeight = child.getHeight() + alarmsListView.getDividerHeight();
                        oldTop = deletedTop <= newTop ? newTop + rowHeight : newTop - rowHeight;
                    }
                    // The translation runs from y = delta back to 0, with newTop reused as the end
                    // offset. Using the example numbers, the row starts 101 px lower and slides up
                    // into its new slot.
                    int delta = oldTop.intValue() - newTop;
                    newTop = 0;
                    if(delta != 0){
                        TranslateAnimation anim = new TranslateAnimation(0, 0, delta, newTop);

                        // re-enable the list when the first animation ends
                        if(firstAnimation){
                           anim.setAnimationListener(new Animation.AnimationListener() {
                               @Override
                               public void onAnimationStart(Animation animation){}

                               @Override
                               public void onAnimationEnd(Animation animation){
                                   // Posted so the list is enabled after the animation callback
                                   // returns, not from inside it.
                                   child.post(new Runnable() {
                                       @Override
                                       public void run(){
                                           alarmsListView.setEnabled(true);
                                       }
                                   });
                               }

                               @Override
                               public void onAnimationRepeat(Animation animation){}
                           });
                        }
                        anim.setDuration(200);
                        child.startAnimation(anim);
                        firstAnimation = false;
                    }
                }

                // No row moved, for example when the deleted row was the last visible one. The
                // list is then re-enabled directly, otherwise it would stay disabled.
                if(firstAnimation)
                    alarmsListView.post(new Runnable() {
                        @Override
                        public void run(){
                            alarmsListView.setEnabled(true);
                        }
                    });
                // Returning true lets the current frame draw, with the animations already started.
                return true;
            }
        });
    }

    /*
     * Present confirmation dialog for alarm deletion
     * */

    void showDeleteConfirmationDialog(final View v, final long id){
        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // An alarm used by a widget cannot be deleted here. The user gets only an OK message and
        // nothing changes.
        if(TheHive.get().isInWidget(context, (int)id)){
            builder.setMessage(R.string.widget_delete_alarm_in_use_msg)
                   .setPositiveButton(android.R.string.ok, null);
                builder.create().show();
                return;
        }

        builder.setMessage(R.string.dlg_delete_q)
               .setNegativeButton(android.R.string.cancel, null)
               .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which){
                       // Runs only after explicit confirmation; cancel does nothing.
                       deleteAlarm(v, id);
                   }
               });

        builder.create().show();
    }

    /*
     * Update timer times (running timers)
     * */

    @SuppressWarnings("boxing")
    void updateTimerTimes(){
        // Null when the list has been torn down, which happens when no alarms are left.
        List<RowHolderId> updateTimers = listAdapter != null ?
                listAdapter.getUpdateTimers() : null;
        if(updateTimers != null && updateTimers.size() > 0){
            boolean stillUpdate = false;
            Context context = getContext();
            TheHive myHive = TheHive.get();

            // update live views
            for(RowHolderId ch : updateTimers){
                Alarm a = myHive.getAlarmCopy(context, ch.getAlarmId());
                if(a != null){
                    if(a.isActive() && a.isTimer()){
                        // Only visible rows are redrawn, and only they can keep the ticking alive.
                        View v = getViewFromPosition(ch.getPosition()); // check first if it is visible
                        if(v != null){
                            long currentTime = System.currentTimeMillis();
                            long execTime = a.getExecutionTime();
                            // Remaining whole seconds until the timer fires; a time already passed
                            // gives zero or less.
                            long diff = (execTime - currentTime) / 1000;

                            // set new time
                            TextView tv = (TextView) v.findViewById(314159102);
                            if(diff <= 0)
                                tv.setText("00:00:00");
                            else{
                                // Splits the seconds into h:m:s. For diff = 3725 this gives hrs 1,
                                // mins 2, secs 5, shown as "01:02:05". Hours are not limited to
                                // 24.
                                int secs = (int)(diff % 60);
                                int mins = (int)((diff / 60) % 60);
                                int hrs = (int)(diff / 3600);

                                tv.setText(
                                    (hrs < 10 ? "0" : "") + hrs + ":" +
                                    (mins < 10 ? "0" : "") + mins + ":" +
                                    (secs < 10 ? "0" : "") + secs);
                                stillUpdate = true;
                            }
                        }
                    }
                }
            }
            
            // The next tick is scheduled only while some visible timer still has time left, again
            // on the next whole second. Otherwise the update list is emptied, which ends the loop
            // until initAlarmRowColors adds a timer again.
            if(stillUpdate)
                sendMessageToHandler(200, null, 1000 - (System.currentTimeMillis() % 1000));
            else
                updateTimers.clear();
        }
    }

    /* ************************************************************************** */

    @Override
    public void onClick(View v){
        switch(v.getId()){
            // add new alarm
            case ID_NEW_ALARM:
            // The title-bar NEW button and the centered button both open the edit view, with no
            // bundle.
            case ID_NEW_ALARM_BTN:
                getActivity().animateViews(MainActivity.ID_VIEW_ALARM_LIST, MainActivity.ID_VIEW_EDIT_ALARM, null);
                break;

            // back out to main menu
            case ID_TITLE_TEXT:
                // ID_TITLE_TEXT is on the back icon in the Material layout and on the title text
                // otherwise. Leaving this screen clears missed alarms first, the same as back.
                clearMissedAlarms();
                getActivity().animateViews(MainActivity.ID_VIEW_ALARM_LIST, MainActivity.ID_VIEW_MAIN, null);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked){

        // The adapter tags each row's switch with its RowHolderId; a switch without a tag is
        // ignored.
        Object obj = button.getTag();
        if(obj != null){
            RowHolderId ch = (RowHolderId) obj;
            Context context = getContext();
            int id = ch.getAlarmId();

            // A null result means the hive made no change, so nothing is saved or refreshed.
            Alarm a = TheHive.get().alarmActivation(context, id, checked);
            if(a != null){
                getActivity().saveAndStartAlarms(null);
                // refresh data
                Alarm copy = TheHive.get().getAlarmCopy(context, id);

                // modify row
                initAlarmRowColors(ch, copy);
                if(listAdapter != null) // update exec time cache
                    listAdapter.updateAlarmExecTime(copy.getId(), copy.getExecutionTime());

                // update widget, if in one of our own widgets
                if(a.isInWidget())
                    Utils.notifyAlarmWidgets(context,
                        new int[] { id });

                // update third party widgets
                Utils.notifyThirdPartyWidgets(context, null);
            }
        }
    }

    @Override
    public boolean onBackPressed(){
        // Does the same as tapping the title-bar back control. Returning true means the press was
        // handled here.
        clearMissedAlarms();
        getActivity().animateViews(MainActivity.ID_VIEW_ALARM_LIST, MainActivity.ID_VIEW_MAIN, null);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // On Android TV a click toggles the row's switch instead of opening the editor.
        if(Utils.isAndroidTV(getContext())){
            CompoundButton cb = (CompoundButton) view.findViewById(314159103);
            cb.toggle();
        }else
            openEditAlarmView((int) id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
        // show update - delete dialog
        showAlarmActionsDialog(view, id);
        return true;
    }

    @Override
    public void onDestroy(){
        // The adapter is released before the base view is torn down. It may be null when no alarms
        // exist.
        if(listAdapter != null)
            listAdapter.release();
        super.onDestroy();
    }

    @Override
    public void onHNMessage(Message msg, int delayFromSend){
        // Tick messages that arrive after the view has stopped being live are dropped, which ends
        // the timer loop.
        if(isLive() && msg.what == 200)
            updateTimerTimes();
    }

    @Override
    public void onBeforeAnimation(){
        super.onBeforeAnimation();

        // Only runs when the view was hidden, that is when it is about to be shown. Alarms may
        // have been added, edited or deleted in the edit view in the meantime.
        if(getVisibility() != View.VISIBLE){
            TheHive myHive = TheHive.get();
            Context context = getContext();

            // may have changed from edit alarms
            if(myHive.getAlarmsCount(context) > 0){
                // get copy of alarm list
                List<Alarm> l = myHive.getAlarmsCopy(context);

                // Switches from the empty-state button to a new list.
                if(alarmsListView == null){
                    if(btnNew != null){
                        removeView(btnNew);
                        btnNew = null;
                    }

                    // alarms list
                    createAlarmsList(l);
                    hasInitialList = true;
                }else if(listAdapter != null){
                    // An existing adapter is given the new list to compare with its own.
                    listAdapter.notifyIfNeeded(l);
                    hasInitialList = true;
                }
            }else{ // no alarms, destroy listview and show button
                // Goes back to the empty state. The adapter is invalidated before both references
                // are dropped.
                if(alarmsListView != null){
                    removeView(alarmsListView);
                    listAdapter.notifyDataSetInvalidated();
                    alarmsListView = null;
                    listAdapter = null;
                }

                // show button
                if(btnNew == null)
                    showAddAlarmButton(false);
            }

            // show
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAfterAnimation(boolean hidden){
        // hide when out of screen
        if(hidden)
            setVisibility(View.GONE);
        super.onAfterAnimation(hidden);
    }

    @Override
    public void onPause(){
        closeAlarmDlg();
        // Cancels any pending tick so the timer loop stops while paused; onResume starts it again.
        removeMessagesFromHandler(200);
        super.onPause();
    }

    @Override
    public int getViewTypeId(){
        return MainActivity.ID_VIEW_ALARM_LIST;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Nothing to refresh when only the empty-state button is shown.
        if(listAdapter != null){
            if(!hasInitialList){
                List<Alarm> l = TheHive.get().getAlarmsCopy(getContext());
                listAdapter.notifyIfNeeded(l);
            }
            // Posted so the refresh runs after the list has laid out its rows, since
            // updateTimerTimes only redraws visible children.
            alarmsListView.post(new Runnable() {
                @Override
                public void run(){
                    if(isLive())
                        updateTimerTimes();
                }
            });
        }
        // Cleared so that later resumes without a view switch reload the alarm list.
        hasInitialList = false;
    }

    @Override
    public boolean onBuildInterface(){
        // When the base class returns true, this view's widgets are not built again.
        if(super.onBuildInterface())
            return true;

        Context context = getContext();
        Res res = getRes();

        // view settings
        int txtPadding = res.s(18);
        int separatorHeight = res.s(1);
        setDefaultBackground();

        // typical navigation bar title
        boolean isMaterial = Utils.isMaterial();
        // With Material the title bar is 56 scaled units tall; otherwise it wraps its content.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            isMaterial ? res.s(56) :
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        RelativeLayout title = new RelativeLayout(context);
        title.setId(ID_TITLE_VIEW);
        title.setLayoutParams(lp);
        addView(title);

        RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

        lpText.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        TextView tvTitle = new TextView(context);
        tvTitle.setText( context.getString(R.string.alarms_list_title).toUpperCase() );
        tvTitle.setGravity(Gravity.LEFT);
        FontUtils.setTypeface(context, tvTitle, 1);
        res.ts(tvTitle, 21);
        tvTitle.setTextColor(0xFFDEDEDE); // light gray
        
        if(isMaterial){
            // Leaves room for the 56-unit back button that starts 16 units from the left edge.
            lpText.leftMargin = res.s(72); // 16 + 56
            lpText.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            
            // build home icon
            Drawable icon = res.getDrawable(R.drawable.clock_white_s_actv);

            // add imageview back button
            int minSize = Math.max(
                Math.max(icon.getIntrinsicWidth(), icon.getIntrinsicHeight()),
                res.s(68));
            
            // Padding centers the icon in that square. mgn turns negative when the square is
            // taller than the 56-unit bar: a 68-unit square gives -6 top and bottom, so it
            // overhangs the bar evenly.
            int vp = (minSize - icon.getIntrinsicHeight())/2;
            int hp = (minSize - icon.getIntrinsicWidth())/2;
            int mgn = (res.s(56) - minSize)/2;
            
            RelativeLayout.LayoutParams ivParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
            
            ivParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            // Takes the horizontal padding off the 16-unit margin so the icon itself, not its
            // touch area, sits 16 units from the edge.
            ivParams.leftMargin = res.s(16) - hp;
            ivParams.topMargin = mgn;
            ivParams.bottomMargin = mgn;

            ImageView ivBack = new ImageView(context);
            ivBack.setId(ID_TITLE_TEXT);
            ivBack.setLayoutParams(ivParams);
            ivBack.setImageDrawable(icon);
            ivBack.setPadding(hp, vp, hp, vp);
            Res.setBG(ivBack, Utils.createRippleDrawableCircle(
                ENABLED_STATE_SET, 0x3DFFFFFF));
            ivBack.setOnClickListener(this);
            ivBack.setFocusable(true);
            title.addView(ivBack);
            
        }else{ // old
            // Without Material the title text, with its clock icon, is itself the back control, so
            // it takes ID_TITLE_TEXT.
            tvTitle.setId(ID_TITLE_TEXT);
            tvTitle.setPadding(txtPadding, txtPadding, txtPadding, txtPadding);
            
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(
                res.getDrawable( R.drawable.clock_white_s_actv ), null, null, null);
            tvTitle.setCompoundDrawablePadding(txtPadding / 2);
            tvTitle.setOnClickListener(this);
            tvTitle.setFocusable(true);
            Res.setBG(tvTitle, Utils.getSelectorDrawableWithPadding(
                txtPadding, txtPadding, txtPadding, txtPadding));
        }
        tvTitle.setLayoutParams(lpText);
        title.addView(tvTitle);

        
        // plus sign
        RelativeLayout.LayoutParams lpRight = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);

        // When EnvInfo reports OS version 3, a fixed top margin is used instead of vertical
        // centering; the vertical separator below does the same.
        if(EnvInfo.getOSVersion() == 3)
            lpRight.topMargin = res.s(9);
        else
            lpRight.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lpRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        TextView tvRight = new TextView(context);
        tvRight.setId(ID_NEW_ALARM);
        tvRight.setText( context.getString(R.string.alarms_list_new).toUpperCase() );
        tvRight.setLayoutParams(lpRight);
        tvRight.setGravity(Gravity.CENTER);
        tvRight.setTextColor(0xFF0A9DD0);
        FontUtils.setTypeface(context, tvRight, 1);
        res.ts(tvRight, 15);
        tvRight.setCompoundDrawablesWithIntrinsicBounds(null,
            res.getDrawable( R.drawable.plus_blue), null, null);
        tvRight.setCompoundDrawablePadding( res.s(5) );
        tvRight.setOnClickListener(this);
        tvRight.setFocusable(true);
        tvRight.setPadding(txtPadding, res.s(1), txtPadding, 0);
        if(isMaterial)
            Res.setBG(tvRight, Utils.createRippleDrawable(
                ENABLED_STATE_SET, null,
                new ShapeDrawable(new RectShape()),
                0x3DFFFFFF));
        else
            Res.setBG(tvRight, Utils.getSelectorDrawableWithPadding(
                txtPadding, separatorHeight, txtPadding, 0));

        title.addView(tvRight);

        // separator line
        RelativeLayout.LayoutParams lpVertical = new RelativeLayout.LayoutParams(
            separatorHeight, res.s(32));
        // The short vertical line sits just left of the NEW button, so that button must be added
        // first.
        lpVertical.addRule(RelativeLayout.LEFT_OF, ID_NEW_ALARM);
        if(EnvInfo.getOSVersion() == 3)
            lpVertical.topMargin = res.s(11);
        else
            lpVertical.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        View vSep = new View(context);
        vSep.setLayoutParams(lpVertical);
        vSep.setBackgroundColor(0xFF2A2A2A);
        title.addView(vSep);

        // separator
        View separator = new View(context);
        // The list and the empty-state button are laid out against this horizontal line, which is
        // placed under the title bar.
        separator.setId(ID_SEPARATOR_0);
        RelativeLayout.LayoutParams sepLP = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        sepLP.addRule(RelativeLayout.BELOW, ID_TITLE_VIEW);
        sepLP.height = separatorHeight;
        separator.setLayoutParams(sepLP);
        separator.setBackgroundColor(0xFF4A4A4A);
        addView(separator);

        // list
        TheHive myHive = TheHive.get();
        // Picks the first content: the centered button when there are no alarms, otherwise the
        // list. hasInitialList stops the next onResume from reloading the same data.
        if(myHive.getAlarmsCount(context) == 0)
            showAddAlarmButton(false);
        else{
            // get copy of alarm list
            List<Alarm> l = myHive.getAlarmsCopy(context);
            createAlarmsList(l);
            hasInitialList = true;
        }

        updateViewInsets();
        return false;
    }

}
