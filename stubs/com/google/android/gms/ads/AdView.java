package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** Stand-in for Google Mobile Ads: a banner view that never has an ad (empty, never calls its listener). */
public class AdView extends View {
	public AdView(Context ctx) {
		super(ctx);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String id) {
	}

	public void setAdListener(AdListener listener) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
