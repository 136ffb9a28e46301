package com.lanrano.ads;

@SuppressWarnings("unused")
public final class R {
	private R() {}
}
