/*
 * Every update succeeds, ignoring parameters and failure listener; the real service queries a
 * server and can fail.
 */
package com.google.android.ump;

import android.app.Activity;

/** Stand-in for Google's User Messaging Platform: consent state, updated by a request that always succeeds. */
public class ConsentInformation {
	public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	private PrivacyOptionsRequirementStatus privacyOptionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

	ConsentInformation() {
	}

	public void requestConsentInfoUpdate(Activity act, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
		UserMessagingPlatform.post(() -> {
			privacyOptionsStatus = PrivacyOptionsRequirementStatus.REQUIRED;
			success.onConsentInfoUpdateSuccess();
		});
	}

	public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
		return privacyOptionsStatus;
	}
}
