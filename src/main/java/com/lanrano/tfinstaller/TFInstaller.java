/*
 * Detects which of two companion packages is installed and whether its version is new enough, and
 * when it is not, offers an install or update through a market page. getTFInfo produces a TFInfo.
 * showInstallDialog shows a dialog only when the app is missing or outdated, while getInstallView
 * builds the same panel for embedding in a layout. The panel's button opens the market via Market
 * and MarketInfo, and openTF launches the app once it is usable. Only one dialog is tracked, in
 * the static alert field, and showing a new one dismisses the previous one.
 */
package com.lanrano.tfinstaller;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrano.markets.Market;
import com.lanrano.markets.MarketInfo;

public class TFInstaller
{
	public static final String		TF_PAID_PACKAGE			= "com.lanrano.flashlightna";
	public static final String		TF_FREE_PACKAGE			= "com.lanrano.flashlight";
	public static final int			REQUIRED_TF_VERSION		= 154;

	/**
	 * The dialog currently shown, or null. It is cleared on hide and on cancel.
	 */
	private static AlertDialog		alert;

	public static boolean showInstallDialog(Context c, int markets, TFInfo tf, int installIconId,
			int installAnimColor)
	{
		return showInstallDialog(c, markets, tf, installIconId, installAnimColor, null, null);
	}

	public static boolean showInstallDialog(Context c, int markets, TFInfo tf, int installIconId,
			int installAnimColor, DialogInterface.OnCancelListener onCancel,
			DialogInterface.OnClickListener onLaunch)
	{
		// Returns false without showing anything when the app is installed and current, the same
		// test as tf.isAvailable().
		if (tf.isInstalled && !tf.requiresUpdate) return false;

		showDialog(c, tf, markets, installIconId, installAnimColor, onCancel, onLaunch);

		return true;
	}

	public static void openTF(Context c, TFInfo tf, int flags)
	{
		Intent i = new Intent();
		// A flags value of 0 adds no flags.
		if (flags != 0) i.addFlags(flags);
		// The same activity class name is used in both packages. The extra carries the caller's
		// package name.
		i.setClassName(tf.packageName, "com.lanrano.flashlight.MainActivity");
		i.putExtra("tf_load", c.getPackageName());
		c.startActivity(i);
	}

	public static void hideInstallDialog()
	{
		if (alert != null)
		{
			alert.dismiss();
			alert = null;
		}
	}

	public static View getInstallView(Context c, TFInfo tf, int markets, int installIconId,
			int installAnimColor)
	{
		return getInstallView(c, tf, markets, installIconId, installAnimColor, false, null);
	}

	/**
	 * In a dialog the panel fills the width with 20 dp padding and no background. Otherwise it is
	 * centred with a rounded gradient, 10 dp padding and a width chosen from the screen's smaller
	 * side: 400 dp or more gives 370 dp, 360 to 399 gives 330 dp, and anything smaller gives 290
	 * dp.
	 */
	private static View getInstallView(final Context c, final TFInfo tf, final int markets,
			int installIconId, int installAnimColor, boolean inDialog, final Runnable onLaunch)
	{
		final RelativeLayout l = new RelativeLayout(c);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				inDialog ?
						LayoutParams.MATCH_PARENT :
						CustomAnimationView.s(c, CustomAnimationView.getScreenSize(c) >= 400 ?
								370 :
								CustomAnimationView.getScreenSize(c) >= 360 ? 330 : 290),
				LayoutParams.WRAP_CONTENT);
		if (!inDialog) p.addRule(RelativeLayout.CENTER_IN_PARENT);
		l.setLayoutParams(p);
		if (!inDialog)
		{
			GradientDrawable shape = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {
					0xff424242, 0xff515151 });
			shape.setCornerRadius(CustomAnimationView.s(c, 8));
			l.setBackgroundDrawable(shape);
		}
		int pad = CustomAnimationView.s(c, inDialog ? 20 : 10);
		// The bottom padding also serves as the button's top margin.
		int bot = inDialog ? pad : pad * 2;
		l.setPadding(0, 0, 0, bot);

		final CustomAnimationView a = new CustomAnimationView(c, installIconId, installAnimColor);
		l.addView(a);
		p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, CustomAnimationView.s(
				c, 48));
		p.setMargins(pad, pad, pad, 0);
		a.setLayoutParams(p);
		// Ids let the BELOW rules place the text under the animation and the button under the
		// text.
		a.setId(0x961737);

		final TextView t = new TextView(c);
		p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.BELOW, a.getId());
		p.rightMargin = pad;
		p.leftMargin = pad;
		p.topMargin = CustomAnimationView.s(c, 10);
		t.setLayoutParams(p);
		t.setTextSize(17);
		t.setTextColor(0xfffafafa);
		t.setGravity(Gravity.CENTER_HORIZONTAL);
		t.setId(0x3ab0be);
		l.addView(t);

		final String but = c.getString(R.string.tfp_g) + "    ";
		final Button b = new Button(c);
		b.setTextColor(Color.WHITE);
		b.setBackgroundResource(R.drawable.i_but_bg);
		b.setPadding(0, 0, 0, 0);
		p = new RelativeLayout.LayoutParams(CustomAnimationView.s(c, 200),
				CustomAnimationView.s(c, 35));
		p.addRule(RelativeLayout.BELOW, t.getId());
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.setMargins(pad, bot, pad, 0);
		b.setLayoutParams(p);
		// The label is padded by four spaces on each side. On click the leading spaces become a
		// check mark, so the width stays about the same.
		b.setText("    " + but);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				b.setText("\u2713 " + but);
				// The 200 ms delay lets the check mark show before onLaunch runs and the market
				// opens.
				b.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (onLaunch != null) onLaunch.run();
						openMarket(c, markets, tf);
					}
				}, 200);
			};
		});
		l.addView(b);

		// Text depends only on installation: a missing app gets the install message, an installed
		// one gets the update message.
		if (!tf.isInstalled)
		{
			t.setText(R.string.tfp_req);
		}
		else
		{
			t.setText(R.string.tfp_req_u);
		}
		return l;
	}

	private static void showDialog(final Context c, final TFInfo tf, final int markets,
			int installIconId, int installAnimColor, final DialogInterface.OnCancelListener onCancel,
			final DialogInterface.OnClickListener onLaunch)
	{
		// Dismisses any earlier dialog so the static field tracks a single dialog.
		hideInstallDialog();

		Builder b = new Builder(c);
		// On launch the dialog is dismissed first, then the caller's listener receives
		// BUTTON_POSITIVE with a null dialog.
		b.setView(getInstallView(c, tf, markets, installIconId, installAnimColor, true,
				new Runnable()
				{
					@Override
					public void run()
					{
						hideInstallDialog();
						if (onLaunch != null) onLaunch.onClick(null,
								DialogInterface.BUTTON_POSITIVE);
					}
				}));
		// Without a cancel listener the dialog cannot be cancelled. With one, the stored dialog is
		// cleared before the caller is told.
		if (onCancel != null)
		{
			b.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					alert = null;
					onCancel.onCancel(dialog);
				}
			});
		}
		else
		{
			b.setCancelable(false);
		}
		alert = b.show();
	}

	/**
	 * Looks for a paid listing only for the paid app and falls back to the free one.
	 * getMarketInfoPaid returns null for every id, so the result comes from getMarketInfoFree.
	 */
	private static MarketInfo getMarketInfo(int id, boolean paid)
	{
		MarketInfo mi = null;
		if (paid) mi = getMarketInfoPaid(id);
		if (mi == null) mi = getMarketInfoFree(id);
		return mi;
	}

	public static MarketInfo getMarketInfoPaid(int id)
	{
		return null;
	}

	/**
	 * Ids 1 and 2 both point at the free package; any other id yields null.
	 */
	public static MarketInfo getMarketInfoFree(int id)
	{
		switch (id)
		{
			case 1:
			{
				return new MarketInfo(1, TF_FREE_PACKAGE, null, null);
			}
			case 2:
			{
				return new MarketInfo(2, TF_FREE_PACKAGE, null, null);
			}
			default:
			{
				return null;
			}
		}
	}

	public static void openMarket(Context c, int markets, TFInfo tf)
	{
		// The markets value is passed on as the market id.
		new Market(getMarketInfo(markets, tf.isPaid)).openMarketPage(c, true);
	}

	public static TFInfo getTFInfo(Context c)
	{
		return getTFInfo(c, REQUIRED_TF_VERSION);
	}

	public static TFInfo getTFInfo(Context c, int requiredVersion)
	{
		PackageManager pm = c.getPackageManager();
		// The paid package is checked first, so when both are installed the paid one is reported.
		for (String tfp : new String[] { TF_PAID_PACKAGE, TF_FREE_PACKAGE })
		{
			try
			{
				PackageInfo pi = pm.getPackageInfo(tfp, 0);
				// For example, versionCode 150 against the required 154 sets requiresUpdate.
				return new TFInfo(true, pi.versionCode < requiredVersion, tfp,
						tfp.equals(TF_PAID_PACKAGE));
			}
			catch (Exception e)
			{
				// not installed, try the next package
			}
		}

		// Neither package was found, so the free package is reported as not installed and the
		// market opens its free listing.
		return new TFInfo(false, false, TF_FREE_PACKAGE, false);
	}
}
