package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google's User Messaging Platform (consent service): updates succeed, the form is
 * dismissed at once without error, and privacy options are then reported as required. Callbacks
 * run on the main thread, as the service's do.
 */
public class UserMessagingPlatform {
	private static ConsentInformation consentInformation;

	public interface OnConsentFormLoadSuccessListener {
		void onConsentFormLoadSuccess(ConsentForm form);
	}

	public interface OnConsentFormLoadFailureListener {
		void onConsentFormLoadFailure(FormError error);
	}

	public static synchronized ConsentInformation getConsentInformation(Context ctx) {
		if (consentInformation == null)
			consentInformation = new ConsentInformation();
		return consentInformation;
	}

	public static void loadAndShowConsentFormIfRequired(Activity act, ConsentForm.OnConsentFormDismissedListener listener) {
		new ConsentForm().show(act, listener);
	}

	public static void loadConsentForm(Context ctx, OnConsentFormLoadSuccessListener success, OnConsentFormLoadFailureListener failure) {
		post(() -> success.onConsentFormLoadSuccess(new ConsentForm()));
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
