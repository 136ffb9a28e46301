package com.google.android.gms.ads.initialization;

/** Stand-in for Google Mobile Ads: initialization result, carrying no adapter state. */
public interface InitializationStatus {
}
