package com.google.android.ump;

import android.app.Activity;

/** Stand-in for Google's User Messaging Platform: a consent form that is dismissed at once without error. */
public class ConsentForm {
	public interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}

	ConsentForm() {
	}

	public void show(Activity act, OnConsentFormDismissedListener listener) {
		UserMessagingPlatform.post(() -> listener.onConsentFormDismissed(null));
	}
}
