/*
 * Wraps the text in an ACTION_SEND plain-text intent, with the title as both subject and chooser
 * heading, and starts the chooser from ctx.
 */
package com.lanrano.share;

import android.content.Context;
import android.content.Intent;

/**
 * Shares a text through the system's share chooser.
 */
public class Share {
	public static void share(Context ctx, String title, String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, text);
		ctx.startActivity(Intent.createChooser(send, title));
	}
}
