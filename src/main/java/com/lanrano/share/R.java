package com.lanrano.share;

public final class R {
	private R(){}
}
