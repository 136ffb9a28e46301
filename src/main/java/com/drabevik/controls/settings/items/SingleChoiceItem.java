/*
 * Shows a row with a key label and a value label, and on click opens an AlertDialog offering a
 * single choice among string items, with icons in some cases. The dialog is created once and
 * cached. A choice stores the index, dismisses the dialog and reports the id and index to the
 * builder's onSingleChoice, passing this item so the builder can call setValueText. onPause and
 * release dismiss and drop the dialog, so the next click rebuilds it from the current choice.
 */
package com.drabevik.controls.settings.items;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrano.helper.EnvInfo;
import com.lanrano.helper.Res;
import com.drabevik.controls.settings.MPSettingsUI;

import java.lang.ref.WeakReference;

public class SingleChoiceItem extends BaseSettingsItem implements MPSettingsUI.IMPSettingsValue {
	/**
	 * Index of the checked entry, read when the dialog is built and updated by onChoice.
	 */
	private int chosenItem;
	private final String title;
	private final String[] items;
	private AlertDialog dlg;
	private ItemsAdaptor adaptor;
	private TextView tvValue;
	
	public SingleChoiceItem(int _id, String _title, MPSettingsUI _b, String[] _items, int[] _iconIDs, int _chosenItem) {
		super(_id, _b);
		title=_title;
		chosenItem=_chosenItem;
		// Icons are used only when EnvInfo.getOSVersion() is 11 or more and icon ids are given. In
		// that case the strings live only in the adapter and items stays null.
		if(EnvInfo.getOSVersion()>=11 && _iconIDs!=null) {
			items=null;
			adaptor=new ItemsAdaptor(_b.getContext(), -1, _items, _iconIDs, _b.getRes());
		} else {
			items= _items;
		}
	}
	
	public View createView(int iconID, CharSequence displayName, CharSequence displayValue) {
		final LinearLayout layout=createRowLayout();
		layout.addView(createTextView(iconID, displayName, true));
		tvValue=createTextView(0, displayValue, false);
		layout.addView(tvValue);
		return layout;
	}
	@Override
	protected void onClickPerformed(View clickedView) {
		// The dialog is built on the first click and reused afterwards, so its initially checked
		// entry comes from chosenItem at build time.
		if(null==dlg) {
			final  Context ctx=builder.getContext();
			final AlertDialog.Builder bld=new AlertDialog.Builder(ctx);
			bld.setTitle(title);
			if(adaptor!=null) {
				bld.setSingleChoiceItems(adaptor, chosenItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onChoice(which);
					}
				});
			} else {
				bld.setSingleChoiceItems(items, chosenItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onChoice(which);
					}
				});
			}
			dlg=bld.create();
		}
		dlg.show();
	}
	/**
	 * Receives the list position tapped in the dialog.
	 */
	void onChoice(int _values) {
		chosenItem=_values;
		if(dlg!=null) dlg.dismiss();
		if(builder!=null) builder.onSingleChoice(id, chosenItem, this);
	}
	@Override
	public void release() {
		if(null!=dlg){
			dlg.dismiss();
			dlg=null;
		}
		tvValue=null;
		adaptor=null;
		super.release();
	}
	@Override
	public void onPause() {
		if(null!=dlg){
			dlg.dismiss();
			dlg=null;
		}
		super.onPause();
	}
	@Override
	public void setValueText(String valueText) {
		if(tvValue!=null) tvValue.setText(valueText);
	}
	private static class ItemsAdaptor extends ArrayAdapter<String> {
		private final WeakReference<Res> ref;
		private final int[] iconIDs;

		public ItemsAdaptor(Context context, int resource, String[] _items, int[] _iconIDs, Res r) {
			super(context, resource, _items);
			ref=new WeakReference<Res>(r);
			iconIDs=_iconIDs;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Res r=ref.get();
			// Once the Res has been collected, rows are neither created nor filled.
			if(null!=r) {
				if(convertView==null) {
					// New rows are CheckedTextViews that use the theme's single-choice indicator
					// as their check mark, text size 18 via Res.ts, and padding from r.s(7) and
					// r.s(10). Recycled rows skip this setup.
					final CheckedTextView tv=new CheckedTextView(getContext());
					convertView=tv;
					tv.setGravity(Gravity.CENTER_VERTICAL);
					
					final int[] attrs = { android.R.attr.listChoiceIndicatorSingle };
					final TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs);
					tv.setCheckMarkDrawable(typedArray.getDrawable(0));
					typedArray.recycle();
					
					r.ts(tv, 18);
					int hSP=r.s(7);
					int sP=r.s(10);
					tv.setPadding(hSP, sP, hSP, sP);
					tv.setCompoundDrawablePadding(sP);
				}
				CheckedTextView tv=(CheckedTextView)convertView;
				tv.setText(getItem(position));
				// iconIDs is indexed by position, so it needs an entry for every item.
				tv.setCompoundDrawablesWithIntrinsicBounds(r.getDrawable(iconIDs[position]), null, null, null);
			}
			return convertView;
		}
	}
}
