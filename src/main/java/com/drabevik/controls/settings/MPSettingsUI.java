/*
 * Builds a settings screen inside a caller-supplied RelativeLayout: a title bar at the top, an
 * optional separator line under it, and a ScrollView holding a vertical LinearLayout that each add
 * method appends one row view to. Row items are built by the item classes, which receive this
 * object; it exposes the context, Options and Res, plus relay methods that forward clicks and
 * changes to the IMPSettingsCallback. Items kept in the list get onPause, onResume and release
 * passed on to them, while the more-apps rows are released at once and only their views remain.
 * The constructor builds the whole frame, so Options must be filled in before it is called, and
 * nothing should be added after release.
 */
package com.drabevik.controls.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanrano.helper.Res;
import com.drabevik.controls.settings.items.BaseSettingsItem;
import com.drabevik.controls.settings.items.SimpleClickItem;
import com.drabevik.controls.settings.items.SimpleClickItemWithLeftRightIcons;
import com.drabevik.controls.settings.items.SimpleImageItem;
import com.drabevik.controls.settings.items.SingleChoiceItem;
import com.drabevik.controls.settings.items.SwitchButtonItem;
import com.drabevik.controls.switches.ISwitchShape;

import java.util.ArrayList;
import java.util.List;

// основной класс настроек. содержит в себе список итемов и функции для их добавления.

public class MPSettingsUI implements View.OnClickListener
{
	/**
	 * Host layout given by the caller; the title, separator and scroll view are added to it as
	 * siblings positioned with RelativeLayout rules.
	 */
	private RelativeLayout linkedLayout;
	/**
	 * Vertical container inside the scroll view; every row and separator is appended here in call
	 * order.
	 */
	private LinearLayout settLayout;
	private ScrollView scrollView;
	private Context context;
	/**
	 * Only items that must hear onPause, onResume and release are kept here; more-apps rows are
	 * not.
	 */
	private List<BaseSettingsItem> items;
	private IMPSettingsCallback callback;
	private Options options;
	
	/**
	 * Computed once in buildInterface from SEPARATOR_HEIGHT and shared by the title separator and
	 * every row separator.
	 */
	private int separatorHeight;
	
	public MPSettingsUI(Context context, IMPSettingsCallback callback, RelativeLayout layout, Options options){
		items = new ArrayList<BaseSettingsItem>();
		
		this.context = context;
		
		// The callback is checked before buildInterface runs, because getRes goes through it and
		// the build needs Res right away.
		if(callback == null) throw new IllegalArgumentException("[callback] can not be null");
		this.callback = callback;
		
		if(options == null) throw new IllegalArgumentException("[options] can not be null");
		this.options = options;
		
		
		if(layout == null){
			throw new IllegalArgumentException("[layout] can not be null");
		}else{
			this.linkedLayout = layout;
			// The interface is built only after context, callback and options are set, since
			// buildInterface reads all three through the getters.
			buildInterface();
		}
	}
	
	private void buildInterface(){
		Context context = getContext();
		Res res = getRes();
		Options options = getOptions();
		
		// These derived fields are written back into the shared Options object, overwriting
		// whatever the caller put there, so items that read them later see the computed values.
		options.defaultMargin = res.s(options.textMargin);
		options.defaultMarginHalf = options.defaultMargin / 2;
		options.rowTextOffsetH = res.s(ROW_OFFSET);
		this.separatorHeight = res.s(SEPARATOR_HEIGHT);
		
		// The material title is used only when both the flag is on and an icon id is given;
		// otherwise the plain FrameLayout title is built, with or without an icon.
		boolean materialTitle = options.useMaterial && options.titleLeftCompoundDrawableId != 0;
		
		// A material title gets a fixed height so the icon can be centred vertically by margins;
		// the plain title wraps its padded text.
		RelativeLayout.LayoutParams _rllp_fpwc = new RelativeLayout.LayoutParams(
				MATCH_PARENT,
				materialTitle ? res.s(options.materialTitleHeight) : WRAP_CONTENT
		);
		_rllp_fpwc.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		ViewGroup titleLayout;
		if(materialTitle){
			titleLayout = new RelativeLayout(context);
		}else{
			titleLayout = new FrameLayout(context);
		}
		// This fixed id is what the separator and scroll view use in their BELOW rules, so it must
		// stay equal in all three places.
		titleLayout.setId(424242);
		titleLayout.setLayoutParams(_rllp_fpwc);
		
		TextView titleTxt = new TextView(context);
		titleTxt.setId(options.titleId);
		res.ts(titleTxt, options.titleSize);
		titleTxt.setText(options.title);
		
		if(materialTitle){
			Drawable srcIco = res.getDrawable(options.titleLeftCompoundDrawableId);
			
			// The icon is placed in a square whose side is the larger of its intrinsic width, its
			// intrinsic height and the configured icon size.
			int s = srcIco.getIntrinsicWidth() > srcIco.getIntrinsicHeight() ? srcIco.getIntrinsicWidth() : srcIco.getIntrinsicHeight();
			
			int sizeHV = res.s(options.materialTitleIconSize);
			
			s = s > sizeHV ? s : sizeHV;
			
			// Padding centres the drawable inside that square: for a 24x24 icon and a square side
			// of 40, po and to are both (40 - 24) / 2 = 8.
			int po = (s - srcIco.getIntrinsicHeight()) / 2;
			int to = (s - srcIco.getIntrinsicWidth()) / 2;
			
			// Equal top and bottom margins centre the square in the title bar: with a bar height
			// of 56 and a side of 40, mo is (56 - 40) / 2 = 8.
			int mo = (res.s(options.materialTitleHeight) - s) / 2;
			
			RelativeLayout.LayoutParams _rllp_wc = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			_rllp_wc.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Subtracting the horizontal padding keeps the drawable's own left edge at the
			// configured icon margin, while the padded square extends to the left of it.
			_rllp_wc.leftMargin = res.s(options.materialTitleIconLeftMargin) - to;
			_rllp_wc.topMargin = mo;
			_rllp_wc.bottomMargin = mo;
			
			ImageView imgV = new ImageView(context);
			imgV.setLayoutParams(_rllp_wc);
			imgV.setImageDrawable(srcIco);
			imgV.setPadding(to, po, to, po);
			
			titleLayout.addView(imgV);
			
			// Icon clicks go to onClick, which hands the view to callback.onTitleClick.
			imgV.setOnClickListener(this);
			imgV.setFocusable(true);
			
			// A pressed colour of 0 means no feedback background; otherwise the icon gets an oval
			// ripple built from that colour.
			if(options.titleBgrPressedColor != 0){
				Res.setBG(imgV, BaseSettingsItem.createRippleDrawable(
							options.titleBgrPressedColor,
							new OvalShape()
				));
			}
			
			RelativeLayout.LayoutParams _rllp_wc_2 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			_rllp_wc_2.addRule(RelativeLayout.CENTER_VERTICAL);
			_rllp_wc_2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			_rllp_wc_2.leftMargin = res.s(options.materialTitleTextLeftMargin);
			
			titleTxt.setLayoutParams(_rllp_wc_2);
		}else{
			// Plain title: the text sits left in a FrameLayout and carries all the spacing as its
			// own padding.
			titleTxt.setLayoutParams(new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT));
			titleTxt.setPadding(
				options.defaultMargin,
				options.defaultMargin,
				options.defaultMargin,
				options.defaultMargin
			);
			
			if(options.titleLeftCompoundDrawableId != 0){
				titleTxt.setCompoundDrawablesWithIntrinsicBounds(
					res.getDrawable(options.titleLeftCompoundDrawableId),
					null,
					null,
					null
				);
				
				titleTxt.setCompoundDrawablePadding(options.defaultMarginHalf);
			}
			
			// Both state drawables carry the same defaultMargin padding as the text view itself.
			if(options.titleBgrPressedColor != 0){
				StateListDrawable bgrDrawable = new StateListDrawable();
				
				ShapeDrawable pressedColor = new ShapeDrawable(new RectShape());
				pressedColor.getPaint().setColor(options.titleBgrPressedColor);
				pressedColor.setPadding(
					options.defaultMargin,
					options.defaultMargin,
					options.defaultMargin,
					options.defaultMargin
				);
				
				ShapeDrawable pressedBlink = new ShapeDrawable(new RectShape());
				pressedBlink.getPaint().setColor(options.titleBgrPressedColor);
				pressedBlink.setPadding(
					options.defaultMargin,
					options.defaultMargin,
					options.defaultMargin,
					options.defaultMargin
				);
				
				// StateListDrawable picks the first matching entry, so the wildcard must come last
				// as the transparent fallback for the normal state.
				bgrDrawable.addState(new int[]{ android.R.attr.state_pressed }, pressedColor);
				bgrDrawable.addState(new int[]{ android.R.attr.state_focused }, pressedBlink);
				bgrDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(0x00000000));
				
				Res.setBG(titleTxt, bgrDrawable);
			}
			
			titleTxt.setOnClickListener(this);
			titleTxt.setFocusable(true);
		}
		
		titleLayout.addView(titleTxt);
		
		// A title-specific typeface wins over the general one; with neither set, the TextView
		// keeps its default.
		if(options.titleTypeFace != null){
			titleTxt.setTypeface(options.titleTypeFace);
		}else if(options.typeface != null){
			titleTxt.setTypeface(options.typeface);
		}
		
		titleTxt.setTextColor(options.titleColor);
		
		// A colour value of 0 is treated as no background, so a fully transparent black cannot be
		// set this way.
		if(options.titleBackgroundColor != 0){
			Res.setBG(titleLayout, new ColorDrawable(options.titleBackgroundColor));
		}
		
		linkedLayout.addView(titleLayout);
		
		// The separator is added only for a non-zero colour, and it takes titleSeparatorId so the
		// scroll view can be placed below it.
		if(options.titleSeparatorColor != 0){
			View titleSeparator = new View(context);
			titleSeparator.setId(options.titleSeparatorId);
			
			RelativeLayout.LayoutParams _rllp_fpfc = new RelativeLayout.LayoutParams(MATCH_PARENT, separatorHeight);
			_rllp_fpfc.addRule(RelativeLayout.BELOW, 424242);
			titleSeparator.setLayoutParams(_rllp_fpfc);
			
			titleSeparator.setBackgroundColor(options.titleSeparatorColor);
			
			linkedLayout.addView(titleSeparator);
		}
		
		scrollView = new ScrollView(context);
		RelativeLayout.LayoutParams _rllp_fpfp = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		
		// The scroll view hangs below the separator when there is one, else directly below the
		// title layout.
		if(options.titleSeparatorColor != 0){
			_rllp_fpfp.addRule(RelativeLayout.BELOW, options.titleSeparatorId);
		}else{
			_rllp_fpfp.addRule(RelativeLayout.BELOW, 424242);
		}
		
		scrollView.setLayoutParams(_rllp_fpfp);
		
		// Match-parent content hides the vertical scroll bar; otherwise half a margin of side
		// padding is added and the bar is drawn over that padding.
		if(options.isScrollViewContentMatchParent){
			scrollView.setVerticalScrollBarEnabled(false);
		}else{
			scrollView.setPadding(options.defaultMarginHalf, 0, options.defaultMarginHalf, 0);
			scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		}
		
		linkedLayout.addView(scrollView);
		
		settLayout = new LinearLayout(context);
		FrameLayout.LayoutParams _fllp_fpfp = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		settLayout.setLayoutParams(_fllp_fpfp);
		settLayout.setOrientation(LinearLayout.VERTICAL);
		
		// ScrollView takes a single child, so all rows go into settLayout rather than into the
		// scroll view directly.
		scrollView.addView(settLayout);
	}
	
	// менячем иконку "других приложений"
	public static void changeMoreAppsIcon(View moreAppsView, int resId, Res res, MPSettingsUI settingsUI){
		// Finds the key text view by the id that the more-apps add methods assign; a view without
		// it is left unchanged.
		View viewKey = moreAppsView.findViewById(ID_MORE_APPS_TEXT_KEY);
		
		if(viewKey == null) return;
		
		TextView textViewKey = (TextView)viewKey;
		Options options = settingsUI.getOptions();
		textViewKey.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(resId), null, null, null);
		textViewKey.setCompoundDrawablePadding(options.defaultMarginHalf);
	}
	
	/**
	 * Builds a full-width line of the given height and colour; it gets no id, so
	 * changeLayoutFocusability skips it.
	 */
	private static View createSeparator(Context context, int height, int color){
		View v = new View(context);
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		v.setBackgroundColor(color);
		
		return v;
	}
	
	// прячем/показываем индикатор новых "других приложений"
	public static void hideShowMoreAppsNewIndicator(View moreAppsView, boolean show){
		// The indicator is looked up by this fixed id inside the given row; if no view has it,
		// nothing happens.
		View viewStar = moreAppsView.findViewById(159357);
		
		if(viewStar == null) return;
		
		// INVISIBLE keeps the indicator's space, so the row layout does not shift when it is
		// toggled.
		viewStar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}
	
	// добавляем "другие приложения"
	public View addMoreAppsView(int keyId, CharSequence keyTxt, int resIdIco){
		// Built like a simple click row, but the item serves only to produce a view.
		SimpleClickItem simpleItem = new SimpleClickItem(keyId, this);
		
		View v = simpleItem.createView(resIdIco, keyTxt);
		
		// Clears the row's click listener, so taps on this row are not passed on as simple item
		// clicks by this view.
		v.setOnClickListener(null);
		
		TextView keyTextViev = simpleItem.getKeyTextView();
		
		// The fixed id lets changeMoreAppsIcon find this text view later.
		if(keyTextViev != null) keyTextViev.setId(ID_MORE_APPS_TEXT_KEY);
		
		settLayout.addView(v);
		
		// The item is released straight away and not added to items, so only the returned view
		// lives on; pause, resume and release never reach it.
		simpleItem.release();
		
		return v;
	}
	
	// добавляем дополнительное "другие приложения"
	public View addMoreAppsViewWithLeftRightIcons(int keyId, String keyTxt,
			CharSequence valueText,
			int startIco, int endIco, int shapeNewIndicator, int sizeHVEndIcon,
			boolean showNewIndicator
	){
		SimpleClickItemWithLeftRightIcons simpleWithLeftRightItem =
				new SimpleClickItemWithLeftRightIcons(keyId, this);
		
		View v = simpleWithLeftRightItem.createView(
				startIco,
				endIco,
				shapeNewIndicator,
				keyTxt,
				valueText,
				sizeHVEndIcon,
				showNewIndicator
		);
		
		// As in addMoreAppsView, the row's click listener is cleared, the key text gets the fixed
		// id, and the item is released once its view is built.
		v.setOnClickListener(null);
		
		TextView keyTextViev = simpleWithLeftRightItem.getKeyTextView();
		
		if(keyTextViev != null) keyTextViev.setId(ID_MORE_APPS_TEXT_KEY);
		
		settLayout.addView(v);
		
		simpleWithLeftRightItem.release();
		
		return v;
	}
	
	// добавдяем линию-разделитель
	public void addRowSeparator(){
		// Appends a line using the shared separator height and the row separator colour from
		// Options.
		Context context = getContext();
		Options options = getOptions();
		
		settLayout.addView(createSeparator(
				context,
				separatorHeight,
				options.rowSeparatorColor
		));
	}
	
	// добавдяем итем с картинкой, как простую кнопку-итем
	public BaseSettingsItem addSimpleClickImageInViewItem(int keyId, int resId,
			FrameLayout.LayoutParams layParam
	){
		// The image is laid out with FrameLayout parameters, unlike addSimpleClickImageItem, which
		// takes LinearLayout parameters.
		SimpleImageItem imageItem = new SimpleImageItem(keyId, this);
		
		View v = imageItem.createView(resId, layParam);
		
		// fillViewport makes settLayout stretch to at least the scroll view's height; once set it
		// stays on for every later row.
		if(!scrollView.isFillViewport()){
			scrollView.setFillViewport(true);
		}
		
		settLayout.addView(v);
		
		items.add(imageItem);
		
		return imageItem;
	}
	
	// добавдяем итем с картинкой, как простую кнопку-итем
	public BaseSettingsItem addSimpleClickImageItem(int keyId, int resId,
			LinearLayout.LayoutParams layParam
	){
		// Same as the in-view variant, except that fillViewport is left as it is.
		SimpleImageItem imageItem = new SimpleImageItem(keyId, this);
		
		View v = imageItem.createView(resId, layParam);
		
		settLayout.addView(v);
		
		items.add(imageItem);
		
		return imageItem;
	}
	
	// добавдяем итем, как простую кнопку-итем
	public BaseSettingsItem addSimpleClickItem(int keyId, CharSequence keyTxt, int resIdIco){
		// A resIdIco of 0 is what the shorter overload passes for a row with no icon.
		SimpleClickItem simpleItem = new SimpleClickItem(keyId, this);
		
		View v = simpleItem.createView(resIdIco, keyTxt);
		
		settLayout.addView(v);
		
		items.add(simpleItem);
		
		return simpleItem;
	}
	
	// добавдяем итем, как простую кнопку-итем
	public BaseSettingsItem addSimpleClickItem(int keyId, String keyTxt){
		// Delegates with icon id 0.
		return addSimpleClickItem(keyId, keyTxt, 0);
	}
	
	// добавдяем итем, как список итемов
	public void addSingleChoiceItem(int keyId, CharSequence keyTxt, int idResIco, CharSequence value,
			String dialogTitle, String[] values, int[] taps, int defPos
	){
		// The dialog title, values, taps and default position go to the item; the returned view
		// shows the key text and current value.
		SingleChoiceItem choiceItem = new SingleChoiceItem(keyId, dialogTitle, this, values, taps, defPos);
		
		View v = choiceItem.createView(idResIco, keyTxt, value);
		
		settLayout.addView(v);
		
		items.add(choiceItem);
	}
	
	// добавдяем итем, как список итемов
	public void addSingleChoiceItem(int keyId, CharSequence keyTxt, CharSequence value,
			String dialogTitle, String[] values, int[] taps, int defPos
	){
		addSingleChoiceItem(keyId, keyTxt, 0, value, dialogTitle, values, taps, defPos);
	}
	
	// добавдяем кнопку со "свичем"
	public void addSwitchButtonItem(int keyId, CharSequence keyTxt, int keyIco,
			ISwitchShape swShape, boolean isChecked
	){
		// The initial checked state is given here; later changes come back through
		// onSwitchButtonChanged.
		SwitchButtonItem switchButtonItem = new SwitchButtonItem(keyId, this);
		
		View v = switchButtonItem.createView(keyIco, keyTxt, swShape, isChecked);
		
		settLayout.addView(v);
		
		items.add(switchButtonItem);
	}
	
	// добавдяем кнопку со "свичем"
	public void addSwitchButtonItem(int keyId, CharSequence keyTxt, ISwitchShape swShape, boolean isChecked){
		addSwitchButtonItem(keyId, keyTxt, 0, swShape, isChecked);
	}
	
	// меняем фокусабильность
	public void changeLayoutFocusability(boolean isFocusable){
		// After release settLayout is null, so this returns without effect.
		if(settLayout == null) return;
		
		for(int i = 0, l = settLayout.getChildCount(); i < l; i++){
			View child = settLayout.getChildAt(i);
			
			// Only children with an id are changed; separators from createSeparator have no id and
			// are skipped.
			if(child.getId() != View.NO_ID) child.setFocusable(isFocusable);
		}
	}
	
	public Context getContext(){ return context; }
	
	public Options getOptions(){ return this.options; }
	
	/**
	 * Res always comes from the callback, so after release this returns null.
	 */
	public Res getRes(){
		if(callback != null) return callback.getRes();
		
		return null;
	}
	
	/**
	 * Set by onBeforeAnimation and cleared by onAfterAnimation; this class only stores the flag
	 * and exposes it through the getter.
	 */
	private boolean isInAnimation = false;
	public boolean isInAnimation(){ return isInAnimation; }
	
	public void onAfterAnimation(){ isInAnimation = false; }
	
	public void onBeforeAnimation(){ isInAnimation = true; }
	
	@Override
	public void onClick(View v){
		// Receives clicks from the title text or material icon, the only views given this listener
		// here.
		if(callback != null) callback.onTitleClick(v);
	}
	
	// на паузе передаем дальше итемам
	public void onPause(){
		// Items is null after release, and this guard makes a late call harmless.
		if(items == null) return;
		
		for(BaseSettingsItem item : items) item.onPause();
	}
	
	// при возобновлении передаем дальше итемам
	public void onResume(){
		if(items == null) return;
		
		for(BaseSettingsItem item : items) item.onResume();
	}
	
	// костыль для вызова callback-а
	public void onSimpleItemClick(int keyId){
		if(callback != null) callback.onSimpleItemClick(keyId);
	}
	
	// костыль для вызова callback-а
	public void onSingleChoice(int choiceTxtResId, int keyId, IMPSettingsValue impSettValue){
		// The value object is passed through so the receiver can update the row's shown text.
		if(callback != null){
			callback.onSingleChoice(choiceTxtResId, keyId, impSettValue);
		}
	}
	
	// костыль для вызова callback-а
	public void onSwitchButtonChanged(int keyId, boolean isChecked){
		if(callback != null) callback.onSwitchButtonChanged(keyId, isChecked);
	}
	
	/**
	 * Releases every kept item, then drops all view and callback references; Options is kept, and
	 * no add method may be called afterwards.
	 */
	public void release(){
		if(items != null){
			for(BaseSettingsItem item : items) item.release();
			items.clear();
		}
		
		// With callback null, every relay method and getRes quietly become no-ops.
		this.context = null;
		this.items = null;
		this.callback = null;
		this.linkedLayout = null;
		this.settLayout = null;
		this.scrollView = null;
	}

	/**
	 * Implemented by the screen's owner; it supplies Res and receives title clicks and row events
	 * keyed by the ids given to the add methods.
	 */
	public interface IMPSettingsCallback {
		public Res getRes();
		
		public void onTitleClick(View v);
		
		public void onSimpleItemClick(int keyId);
		
		public void onSingleChoice(int choiceTxtResId, int keyId, IMPSettingsValue impSettValue);
		
		public void onSwitchButtonChanged(int keyId, boolean isChecked);
	}
	
	public static class Options
	{
		// все возможные опции и их дефолтные знечения
		public int defaultMarginHalf;
		/**
		 * defaultMargin, defaultMarginHalf and rowTextOffsetH are filled in by buildInterface, so
		 * values set before construction are overwritten.
		 */
		public int defaultMargin;
		public int rowTextOffsetH;
		
		/**
		 * NO_ID leaves the title text without an id.
		 */
		public int titleId = View.NO_ID;
		public String title;
		public int titleSize = TITLE_SIZE;
		public int titleColor;
		public Typeface titleTypeFace;
		public int titleSeparatorId = View.NO_ID;
		public int titleSeparatorColor;
		public int titleLeftCompoundDrawableId;
		public int titleBackgroundColor = 0;
		public int titleBgrPressedColor = 0;
		
		public int rowTextColorKey;
		public int rowTextColorValue;
		public int rowTextColorDisabled;
		public int rowTextSize = ROW_TEXT_SIZE;
		public int textMargin = DEFAULT_MARGIN;
		public int rowSelectorColor;
		public int rowSeparatorColor;
		
		public Typeface typeface;
		
		public boolean useMaterial = false;
		
		/**
		 * Material title sizes, used only when useMaterial is on and a title icon id is set; they
		 * are passed through Res before use.
		 */
		public int materialTitleHeight = 48;
		public int materialTitleTextLeftMargin = 72;
		public int materialTitleIconSize = 62;
		public int materialTitleIconLeftMargin = 16;
		
		/**
		 * When true, the scroll view gets no side padding and no vertical scroll bar.
		 */
		public boolean isScrollViewContentMatchParent = false;
		
		/**
		 * Returns this so setters can be chained before the Options object is passed to the
		 * constructor.
		 */
		public Options setTitle(int id, String title, int leftCompoundDrawable, int color){
			this.titleId = id;
			this.title = title;
			this.titleLeftCompoundDrawableId = leftCompoundDrawable;
			this.titleColor = color;
			
			return this;
		}
		
		/**
		 * A non-zero colour turns on the separator, and the scroll view is then anchored to this
		 * id.
		 */
		public Options setTitleSeparator(int titleSeparatorId, int titleSeparatorColor){
			this.titleSeparatorId = titleSeparatorId;
			this.titleSeparatorColor = titleSeparatorColor;
			
			return this;
		}
	}
	
	// констрейны
	public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	/**
	 * Shorthands for the platform layout constants, used when building layout params in this
	 * class.
	 */
	public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
	
	/**
	 * Defaults copied into Options fields and the base values for derived sizes such as the
	 * margins and separator height.
	 */
	public static final int TITLE_SIZE = 21;
	public static final int DEFAULT_MARGIN = 18;
	public static final int ROW_OFFSET = 5;
	public static final int ROW_TEXT_SIZE = 17;
	public static final int SEPARATOR_HEIGHT = 1;
	
	// дополнительные ID-шники итемов
	public static final int ID_MORE_APPS_TEXT_KEY = 314;

	// интерфейс для выставления значений
	public interface IMPSettingsValue {
		/**
		 * Lets a single-choice callback change the value text shown on its row.
		 */
		public void setValueText(String newValue);
	}
}
