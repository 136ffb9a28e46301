package com.drabevik.controls.settings;

public final class R {
	private R() { }
}
