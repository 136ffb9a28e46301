package com.applovin.sdk;

/** Stand-in for the AppLovin SDK: an ad (none is ever served). */
public interface AppLovinAd {
}
