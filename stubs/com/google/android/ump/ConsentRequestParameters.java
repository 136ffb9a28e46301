package com.google.android.ump;

/** Stand-in for Google's User Messaging Platform: consent request parameters (the stand-in needs none). */
public class ConsentRequestParameters {
	public static class Builder {
		public Builder setTagForUnderAgeOfConsent(boolean underAge) {
			return this;
		}

		public ConsentRequestParameters build() {
			return new ConsentRequestParameters();
		}
	}
}
